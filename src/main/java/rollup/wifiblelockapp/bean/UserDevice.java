/*
 * Mutable description of one account device, with a getter and setter per field, passed between
 * screens as a Parcelable. The Parcel constructor and writeToParcel move the twelve fields in one
 * fixed order, with strings and ints interleaved. CREATOR rebuilds instances from that stream.
 */
package rollup.wifiblelockapp.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device of the account (gateway or lock) as the server lists it; equals stays identity.
 */
public class UserDevice implements Parcelable {
    private String addr;
    private String name;
    private int type;
    private String token;
    private int masterUserId;
    private String deviceVersion;
    private String deviceModel;
    private int feature;
    /**
     * Starts as an empty string on a new instance; a null that was parcelled comes back null,
     * since readString returns what writeString wrote.
     */
    private String boundGwSn = "";
    /**
     * Same empty-string default as boundGwSn, with the same parcelling behaviour.
     */
    private String shareOwner = "";
    private int isOnline;
    private int picState;

    public UserDevice() {
    }

    /**
     * Must read in exactly the order writeToParcel writes; reading a string slot as an int, or the
     * reverse, misreads every field after it.
     */
    protected UserDevice(Parcel in) {
        addr = in.readString();
        name = in.readString();
        type = in.readInt();
        token = in.readString();
        masterUserId = in.readInt();
        deviceVersion = in.readString();
        deviceModel = in.readString();
        feature = in.readInt();
        boundGwSn = in.readString();
        shareOwner = in.readString();
        isOnline = in.readInt();
        picState = in.readInt();
    }

    /**
     * Rebuilds instances from parcels, for example when a UserDevice is taken back out of an
     * Intent extra.
     */
    public static final Creator<UserDevice> CREATOR = new Creator<UserDevice>() {
        @Override
        public UserDevice createFromParcel(Parcel in) {
            return new UserDevice(in);
        }

        @Override
        public UserDevice[] newArray(int size) {
            return new UserDevice[size];
        }
    };

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getMasterUserId() {
        return masterUserId;
    }

    public void setMasterUserId(int masterUserId) {
        this.masterUserId = masterUserId;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public int getFeature() {
        return feature;
    }

    public void setFeature(int feature) {
        this.feature = feature;
    }

    public String getBoundGwSn() {
        return boundGwSn;
    }

    public void setBoundGwSn(String boundGwSn) {
        this.boundGwSn = boundGwSn;
    }

    public String getShareOwner() {
        return shareOwner;
    }

    public void setShareOwner(String shareOwner) {
        this.shareOwner = shareOwner;
    }

    public int getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(int isOnline) {
        this.isOnline = isOnline;
    }

    public int getPicState() {
        return picState;
    }

    public void setPicState(int picState) {
        this.picState = picState;
    }

    @Override
    public int describeContents() {
        // 0, because nothing special such as a file descriptor is written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the stream order the constructor above reads; change both
        // together.
        dest.writeString(addr);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeString(token);
        dest.writeInt(masterUserId);
        dest.writeString(deviceVersion);
        dest.writeString(deviceModel);
        dest.writeInt(feature);
        dest.writeString(boundGwSn);
        dest.writeString(shareOwner);
        dest.writeInt(isOnline);
        dest.writeInt(picState);
    }
}
