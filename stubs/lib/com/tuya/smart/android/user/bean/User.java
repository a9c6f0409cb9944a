// Stands in for the Tuya SDK's user bean.
package com.tuya.smart.android.user.bean;

public class User {
    public String uid;

    public String getUid() {
        return uid;
    }
}
