/*
 * Holds one password record with id, name, value, start and end time strings and an int
 * isPermanent, accessed through getters and setters and made Parcelable for passing between
 * components.
 */
package rollup.wifiblelockapp.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class PsdBean implements Parcelable {
    private int id;
    private String name;
    private String psd;
    private String startTime;
    private String endTime;
    private int isPermanent;

    /**
     * Leaves ints at 0 and strings null until setters run.
     */
    public PsdBean() {
    }

    /**
     * Stores all six fields as given, with no checks, so any string may be null.
     */
    public PsdBean(int id, String name, String psd, String startTime, String endTime, int isPermanent) {
        this.id = id;
        this.name = name;
        this.psd = psd;
        this.startTime = startTime;
        this.endTime = endTime;
        this.isPermanent = isPermanent;
    }

    /**
     * Must read in exactly the order writeToParcel writes: id, name, psd, startTime, endTime,
     * isPermanent; the int and string reads would misalign if either order changed.
     */
    public PsdBean(Parcel in) {
        id = in.readInt();
        name = in.readString();
        psd = in.readString();
        startTime = in.readString();
        endTime = in.readString();
        isPermanent = in.readInt();
    }

    /**
     * Used by the Parcelable machinery to rebuild instances and arrays; newArray returns an array
     * of null slots.
     */
    public static final Creator<PsdBean> CREATOR = new Creator<PsdBean>() {
        @Override
        public PsdBean createFromParcel(Parcel in) {
            return new PsdBean(in);
        }

        @Override
        public PsdBean[] newArray(int size) {
            return new PsdBean[size];
        }
    };

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPsd(String psd) {
        this.psd = psd;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setIsPermanent(int isPermanent) {
        this.isPermanent = isPermanent;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPsd() {
        return psd;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public int getIsPermanent() {
        return isPermanent;
    }

    /**
     * 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(psd);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeInt(isPermanent);
    }
}
