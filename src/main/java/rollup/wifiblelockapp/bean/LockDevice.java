/*
 * Mutable holder of the lock in use, with a getter and setter per field, that can travel between
 * screens as a Parcelable. writeToParcel and the Parcel constructor handle the eight fields in one
 * fixed order: address, name, userIMEI, feature, status, battery, picState, position. CREATOR
 * rebuilds an instance from that stream.
 */
package rollup.wifiblelockapp.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The lock being worked on (copied from a UserDevice); userIMEI is the token the lock checks.
 */
public class LockDevice implements Parcelable {
    private String deviceAddr;
    private String deviceName;
    private String userIMEI;
    private int feature;
    private int status;
    /**
     * Stays -1 until a battery value is set, and that value survives parcelling unchanged.
     */
    private int battery = -1;
    private int picState;
    private String position;

    public LockDevice() {
    }

    /**
     * Reads must mirror writeToParcel one for one; moving a line would put later values into the
     * wrong fields, for example status read as feature.
     */
    protected LockDevice(Parcel in) {
        deviceAddr = in.readString();
        deviceName = in.readString();
        userIMEI = in.readString();
        feature = in.readInt();
        status = in.readInt();
        battery = in.readInt();
        picState = in.readInt();
        position = in.readString();
    }

    /**
     * Used by Parcel and Intent extras to rebuild instances; newArray only allocates an empty
     * array of the given size.
     */
    public static final Creator<LockDevice> CREATOR = new Creator<LockDevice>() {
        @Override
        public LockDevice createFromParcel(Parcel in) {
            return new LockDevice(in);
        }

        @Override
        public LockDevice[] newArray(int size) {
            return new LockDevice[size];
        }
    };

    public String getDeviceAddr() {
        return deviceAddr;
    }

    public void setDeviceAddr(String deviceAddr) {
        this.deviceAddr = deviceAddr;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getUserIMEI() {
        return userIMEI;
    }

    public void setUserIMEI(String userIMEI) {
        this.userIMEI = userIMEI;
    }

    public int getFeature() {
        return feature;
    }

    public void setFeature(int feature) {
        this.feature = feature;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getPicState() {
        return picState;
    }

    public void setPicState(int picState) {
        this.picState = picState;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    @Override
    public int describeContents() {
        // 0, because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must stay in step with the Parcel constructor; a new field has to be added at
        // the same place in both.
        dest.writeString(deviceAddr);
        dest.writeString(deviceName);
        dest.writeString(userIMEI);
        dest.writeInt(feature);
        dest.writeInt(status);
        dest.writeInt(battery);
        dest.writeInt(picState);
        dest.writeString(position);
    }
}
