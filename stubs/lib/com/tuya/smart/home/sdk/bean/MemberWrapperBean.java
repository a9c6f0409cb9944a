// Stands in for the Tuya SDK's add-member request.
package com.tuya.smart.home.sdk.bean;

public class MemberWrapperBean {
    public String account;
    public String nickName;
    public long homeId;
    public int role;
    public boolean admin;
    public boolean autoAccept;

    public static class Builder {
        private final MemberWrapperBean bean = new MemberWrapperBean();

        public Builder setAccount(String account) {
            bean.account = account;
            return this;
        }

        public Builder setAdmin(boolean admin) {
            bean.admin = admin;
            return this;
        }

        public Builder setAutoAccept(boolean autoAccept) {
            bean.autoAccept = autoAccept;
            return this;
        }

        /** The stand-in cloud knows accounts without a country, so the code is not kept. */
        public Builder setCountryCode(String countryCode) {
            return this;
        }

        public Builder setHomeId(long homeId) {
            bean.homeId = homeId;
            return this;
        }

        public Builder setNickName(String nickName) {
            bean.nickName = nickName;
            return this;
        }

        public Builder setRole(int role) {
            bean.role = role;
            return this;
        }

        public MemberWrapperBean build() {
            return bean;
        }
    }
}
