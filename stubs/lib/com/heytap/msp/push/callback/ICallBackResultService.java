// Stand-in for the OPPO HeyTap push SDK: registration result callback (responseCode 0 is success).
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
    void onRegister(int responseCode, String registerID);
}
