// Stands in for the Tuya SDK's home-member manager.
package com.tuya.smart.home.sdk.api;

import com.tuya.smart.home.sdk.bean.MemberBean;
import com.tuya.smart.home.sdk.bean.MemberWrapperBean;
import com.tuya.smart.home.sdk.callback.ITuyaGetMemberListCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.standin.TuyaCloud;

public class ITuyaHomeMember {
    public void addMember(MemberWrapperBean bean, ITuyaDataCallback<MemberBean> callback) {
        TuyaCloud.addMember(bean, callback);
    }

    public void queryMemberList(long homeId, ITuyaGetMemberListCallback callback) {
        TuyaCloud.queryMemberList(homeId, callback);
    }

    public void removeMember(long memberId, IResultCallback callback) {
        TuyaCloud.removeMember(memberId, callback);
    }

    public void processInvitation(long homeId, boolean accept, IResultCallback callback) {
        TuyaCloud.processInvitation(homeId, accept, callback);
    }
}
