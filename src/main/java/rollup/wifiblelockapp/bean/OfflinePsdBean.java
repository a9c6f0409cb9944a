/*
 * Offline password record with public fields, made Parcelable so it can be passed in Intents or
 * Bundles.
 */
package rollup.wifiblelockapp.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class OfflinePsdBean implements Parcelable {
    public String psd;
    public String startTime;//生效时间
    public int type;
    public int count;//限制次数

    /**
     * Leaves fields at null or 0 for the caller to fill.
     */
    public OfflinePsdBean(){
    }

    /**
     * Reads psd, startTime, type, count in the same order writeToParcel writes them; both orders
     * must change together.
     */
    public OfflinePsdBean(Parcel in) {
        psd = in.readString();
        startTime = in.readString();
        type = in.readInt();
        count = in.readInt();
    }

    /**
     * Lets Parcelable rebuild instances through the Parcel constructor.
     */
    public static final Creator<OfflinePsdBean> CREATOR = new Creator<OfflinePsdBean>() {
        @Override
        public OfflinePsdBean createFromParcel(Parcel in) {
            return new OfflinePsdBean(in);
        }

        @Override
        public OfflinePsdBean[] newArray(int size) {
            return new OfflinePsdBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(psd);
        dest.writeString(startTime);
        dest.writeInt(type);
        dest.writeInt(count);
    }
}
