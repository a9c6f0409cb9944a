/*
 * Receives push-service callbacks, and every callback except the notification click/clear one only
 * logs its name. For a click or clear result, it splits the title and content on spaces into a
 * device name, message text, date and time. It then marks the entry as a battery notice or an
 * alarm, attaches the account (or email) and an optional sn taken from the activity URI, and
 * stores it with DBUtils.addMsg. Nothing is stored when the title or the content has too few
 * space-separated parts.
 */
package rollup.wifiblelockapp.receiver;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.tencent.android.tpush.NotificationAction;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.net.URLDecoder;

import rollup.wifiblelockapp.bean.MsgBean;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.database.DBUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.SpUtils;

/**
 * 继承XGPushBaseReceiver的广播接收者，
 * 用于接收反馈信息，和通知到达的消息（通知消息被点击后触发的相应）。
 */

public class MsgReceiver extends XGPushBaseReceiver {
    private static final String TAG = "MsgReceiver";

    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message) {
        MyLog.d(TAG, "onRegisterResult:");
    }

    @Override
    public void onUnregisterResult(Context context, int errorCode) {
        MyLog.d(TAG, "onUnregisterResult:");
    }

    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {
        MyLog.d(TAG, "onSetTagResult:");
    }

    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {
        MyLog.d(TAG, "onDeleteTagResult:");
    }

    @Override
    public void onSetAccountResult(Context context, int errorCode, String tagName) {
        MyLog.d(TAG, "onSetAccountResult:");
    }

    @Override
    public void onDeleteAccountResult(Context context, int errorCode, String tagName) {
        MyLog.d(TAG, "onDeleteAccountResult:");
    }

    @Override
    public void onSetAttributeResult(Context context, int errorCode, String tagName) {
        MyLog.d(TAG, "onSetAttributeResult:");

    }

    @Override
    public void onQueryTagsResult(Context context, int errorCode, String s, String s1) {
        MyLog.d(TAG, "onQueryTagsResult:");
    }

    @Override
    public void onDeleteAttributeResult(Context context, int errorCode, String tagName) {
        MyLog.d(TAG, "onDeleteAttributeResult:");
    }

    @Override//透传消息
    public void onTextMessage(Context context, XGPushTextMessage xgPushTextMessage) {
        MyLog.d(TAG, "onTextMessage:");
    }

    /**
     * 通知打开或删除时回调
     */
    @Override//接收到广播的通知
    public void onNotificationClickedResult(Context context, XGPushClickedResult xgPushClickedResult) {
        MyLog.d(TAG, "广播接收到通知:" + xgPushClickedResult.toString());

        String title= xgPushClickedResult.getTitle();
        // For example, the title "Alarm FrontDoor" splits into ["Alarm", "FrontDoor"], so the
        // device name is the second word and any later words are dropped.
        String titles[]= title.split(" ");
        if(titles.length > 1){//保证title中设备名不为空
            String devName= titles[1];

            String content= xgPushClickedResult.getContent();
            // For example, the content "Unlocked D T" gives message Unlocked, date D and time T; a
            // message text that itself contains a space would be cut at its first word, shifting
            // date and time.
            String contents[]= content.split(" ");
            if(contents.length > 2){//保证至少3个部分：一句话信息+日期+时间
                String msgContent= contents[0];
                String msgDate= contents[1];
                String msgTime= contents[2];

                MsgBean msgBean= new MsgBean();
                msgBean.devName= devName;
                msgBean.content= msgContent;
                msgBean.date= msgDate;
                msgBean.time= msgTime;
                msgBean.unread  = 0;

                // The account identifies the user only when it is non-empty and not the literal
                // text "null"; otherwise the saved email is used as the user key.
                if(SpUtils.getAccount(context) != null && SpUtils.getAccount(context).length()>0 && !SpUtils.getAccount(context).equals("null")){
                    msgBean.user= SpUtils.getAccount(context);
                }else {
                    msgBean.user= SpUtils.getEmail(context);//邮箱
                }

                // Type 1 marks a battery notice when the first content word contains 电量; anything
                // else is stored as type 0, an ordinary alarm.
                if(msgContent != null && msgContent.contains("电量")){
                    msgBean.type= 1;//电量提醒
                }else {
                    msgBean.type= 0;//正常报警消息
                }

                // 解析uri里的sn参数
                String uri= xgPushClickedResult.getActivityName();
                if(uri != null){
                    // The activity name is URL-decoded before parsing so that an encoded query
                    // becomes readable by getQueryParameter; when there is no sn parameter, devSn
                    // is left unset.
                    String decodeUriStr= URLDecoder.decode(uri);
                    Uri parse = Uri.parse(decodeUriStr);
                    String sn= parse.getQueryParameter("sn");
                    Log.i(TAG,"解析Uri sn ="+parse.getQueryParameter("sn"));
                    if(sn != null){
                        msgBean.devSn= sn;
                    }
                }

                // The message is stored whether the notification was opened or cleared, because
                // the action type is only examined in the log that follows.
                DBUtils.addMsg(context,msgBean);//本地存储新来的消息

                MyLog.i(TAG,"成功增加一条消息");

                MyLog.i(TAG,"存储成功！msgBean"+
                        " msgBean.user = " +msgBean.user+
                        " msgBean.content = " +msgBean.content+
                        " msgBean.time = " +msgBean.time+
                        " msgBean.date = " +msgBean.date+
                        " msgBean.type = " +msgBean.type+
                        " msgBean.devName = " +msgBean.devName+
                        " msgBean.devSn = " +msgBean.devSn+
                        " msgBean.devId = " +msgBean.devId+
                        " msgBean.unread = " +msgBean.unread);
            }
        }

        // At most one of the two labels matches, so the log shows the open text, the clear text,
        // or neither for any other action type.
        MyLog.d(TAG, "广播接收到通知:" +
                (xgPushClickedResult.getActionType() == NotificationAction.clicked.getType() ? "通知被打开 :"+ xgPushClickedResult:"")+
                (xgPushClickedResult.getActionType() == NotificationAction.delete.getType() ? "通知被清除 :"+ xgPushClickedResult:""));

    }

    /**
     * Returns the index of the last device in RunStatus.userInfo.devices whose address equals mac,
     * or -1 when mac is null or no address matches. The loop does not stop at the first hit, so
     * duplicate addresses resolve to the highest index.
     */
    private int position(String mac) {
        int i,position=-1;
        for (i=0;mac != null && i < RunStatus.userInfo.devices.size();i++){
            if (mac.equals(RunStatus.userInfo.devices.get(i).getAddr())){
                position=i;
            }
        }
        return position;
    }

    @Override
    public void onNotificationShowedResult(Context context, XGPushShowedResult xgPushShowedResult) {
        MyLog.d(TAG, "onNotificationShowedResult:");
    }



}
