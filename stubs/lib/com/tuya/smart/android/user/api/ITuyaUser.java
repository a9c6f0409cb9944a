// Stands in for the Tuya SDK's user manager.
package com.tuya.smart.android.user.api;

import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.standin.TuyaCloud;

public class ITuyaUser {
    /** Never null: the uid is null while nobody is logged in. */
    public User getUser() {
        User user = new User();
        user.uid = TuyaCloud.uid();
        return user;
    }

    /** Registers an unknown uid with the password, logs a known one in. */
    public void loginOrRegisterWithUid(String countryCode, String uid, String password, boolean createHome, IUidLoginCallback callback) {
        TuyaCloud.login(uid, password, callback);
    }

    public void logout(ILogoutCallback callback) {
        TuyaCloud.logout(callback);
    }
}
