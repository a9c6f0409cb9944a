/*
 * Mutable account record with public fields and no methods.
 */
package rollup.wifiblelockapp.bean;

import java.util.ArrayList;

/**
 * The logged-in account (RunStatus.userInfo); fields are read and written directly.
 */
public class UserInfo {
    public int id;
    public String account;
    public String email;
    public String psd;
    public String city;
    public int deviceCount;
    public boolean allowshare;
    public boolean hasNewShare;
    public String loginToken;
    public String tuyaAcc;
    public String tuyaPsd;
    /**
     * Both lists start empty rather than null, so code can add to them or iterate them before any
     * load.
     */
    public ArrayList<UserDevice> devices = new ArrayList<>();
    public ArrayList<TuyaHjjdDevBean> tuyaHjjdDevBeans = new ArrayList<>();
}
