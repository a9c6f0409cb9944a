// Stands in for the Tuya SDK's home-member bean (role 2 owner, 1 admin, 0 member).
package com.tuya.smart.home.sdk.bean;

public class MemberBean {
    public long memberId;
    public long homeId;
    public String account;
    public String nickName;
    public int role;
    public boolean accepted;

    public long getMemberId() {
        return memberId;
    }

    public long getHomeId() {
        return homeId;
    }

    public String getAccount() {
        return account;
    }

    public int getRole() {
        return role;
    }
}
