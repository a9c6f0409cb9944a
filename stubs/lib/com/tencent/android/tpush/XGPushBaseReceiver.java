// Stand-in for the TPNS (XG) push SDK: the receiver an app extends to hear operation results and
// notification events; onReceive turns the broadcasts that are sent here (registration and account
// results, opened notifications) into the callbacks below.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Only onRegisterResult, onSetAccountResult and onNotificationClickedResult are ever called here,
 * and a click always carries the clicked action type. The TPNS SDK also calls onTextMessage for
 * pass-through messages and onNotificationShowedResult when a notification is shown, but this stub
 * never calls either of them.
 */
public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    /** Results of operations: extras EXTRA_OPERATION, EXTRA_ERROR_CODE, EXTRA_DATA. */
    public static final String ACTION_FEEDBACK = "com.tencent.android.xg.vip.action.FEEDBACK";
    /** A notification opened: EXTRA_TITLE, EXTRA_CONTENT, EXTRA_ACTIVITY. */
    public static final String ACTION_NOTIFICATION_CLICKED = "com.tencent.android.xg.vip.action.NOTIFICATION_CLICKED";

    public static final String EXTRA_OPERATION = "operation";
    public static final String EXTRA_ERROR_CODE = "errorCode";
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_ACTIVITY = "activity";

    public static final int OP_REGISTER = 1, OP_SET_ACCOUNT = 5;

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_NOTIFICATION_CLICKED.equals(action)) {
            onNotificationClickedResult(context, new XGPushClickedResult(intent.getStringExtra(EXTRA_TITLE),
                    intent.getStringExtra(EXTRA_CONTENT), intent.getStringExtra(EXTRA_ACTIVITY),
                    NotificationAction.clicked.getType()));
        } else if (ACTION_FEEDBACK.equals(action)) {
            int code = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
            switch (intent.getIntExtra(EXTRA_OPERATION, 0)) {
                case OP_REGISTER:
                    onRegisterResult(context, code, new XGPushRegisterResult());
                    break;
                case OP_SET_ACCOUNT:
                    onSetAccountResult(context, code, intent.getStringExtra(EXTRA_DATA));
                    break;
            }
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onSetAccountResult(Context context, int errorCode, String account);

    public abstract void onDeleteAccountResult(Context context, int errorCode, String account);

    public abstract void onSetAttributeResult(Context context, int errorCode, String attribute);

    public abstract void onDeleteAttributeResult(Context context, int errorCode, String attribute);

    public abstract void onQueryTagsResult(Context context, int errorCode, String data, String operateName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotificationClickedResult(Context context, XGPushClickedResult result);

    public abstract void onNotificationShowedResult(Context context, XGPushShowedResult result);
}
