/*
 * Holds one device's sharing data: sn, name, type, shareAccess, owner, tuyaUser and two user
 * lists, plus the showOtherItemControls flag, read and written through getters and setters.
 */
package rollup.wifiblelockapp.bean;

import java.util.ArrayList;

public class ShareDeviceListBean {


    /**
     * Not set by either constructor, so it starts false.
     */
    private boolean showOtherItemControls;//是否显示行内其他控件
    private String sn;//设备序列号
    private String deviceName;//设备昵称
    private int type;//设备类型
    private boolean shareAccess;//true： 有权限     false：无权限
    private String tuyaUser;
    private String owner;//为空：你是访客，否则，为你的主人
    private ArrayList<String> tuyaUserList;//sn绑定的用户列表
    private ArrayList<String> userList;//sn绑定的用户列表

    /**
     * Leaves strings and lists null, type 0 and both flags false.
     */
    public ShareDeviceListBean() {
    }

    /**
     * Sets every field except showOtherItemControls; the lists are stored by reference, so later
     * changes by the caller show through here.
     */
    public ShareDeviceListBean(String sn, String deviceName, int type, boolean shareAccess, String tuyaUser, String owner, ArrayList<String> tuyaUserList, ArrayList<String> userList) {
        this.sn = sn;
        this.deviceName = deviceName;
        this.type = type;
        this.shareAccess = shareAccess;
        this.tuyaUser = tuyaUser;
        this.owner = owner;
        this.tuyaUserList = tuyaUserList;
        this.userList = userList;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getSn() {
        return sn;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setShareAccess(boolean shareAccess) {
        this.shareAccess = shareAccess;
    }

    public boolean getShareAccess() {
        return shareAccess;
    }

    public void setTuyaUser(String tuyaUser) {
        this.tuyaUser = tuyaUser;
    }

    public String getTuyaUser() {
        return tuyaUser;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getOwner() {
        return owner;
    }

    /**
     * Replaces the list reference; null is accepted.
     */
    public void setUserList(ArrayList<String> userList) {
        this.userList = userList;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this bean.
     */
    public ArrayList<String> getUserList() {
        return userList;
    }

    public void setTuyaUserList(ArrayList<String> tuyaUserList) {
        this.tuyaUserList = tuyaUserList;
    }

    /**
     * Also returns the stored list itself, not a copy.
     */
    public ArrayList<String> getTuyaUserList() {
        return tuyaUserList;
    }

    public boolean isShowOtherItemControls() {
        return showOtherItemControls;
    }

    public void setShowOtherItemControls(boolean showOtherItemControls) {
        this.showOtherItemControls = showOtherItemControls;
    }
}
