// Stand-in for the TPNS (XG) push SDK: the receiver an app extends to hear operation results and
// notification events; onReceive turns the SDK's broadcasts into the callbacks below.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    /** Results of operations: extras EXTRA_OPERATION, EXTRA_ERROR_CODE, EXTRA_DATA (and EXTRA_DATA2). */
    public static final String ACTION_FEEDBACK = "com.tencent.android.xg.vip.action.FEEDBACK";
    /** A pass-through message: extras EXTRA_TITLE, EXTRA_CONTENT. */
    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.xg.vip.action.PUSH_MESSAGE";
    /** A notification shown: extras EXTRA_TITLE, EXTRA_CONTENT. */
    public static final String ACTION_NOTIFICATION_SHOWED = "com.tencent.android.xg.vip.action.NOTIFICATION_SHOWED";
    /** A notification opened or cleared: EXTRA_TITLE, EXTRA_CONTENT, EXTRA_ACTIVITY, EXTRA_ACTION_TYPE (long). */
    public static final String ACTION_NOTIFICATION_CLICKED = "com.tencent.android.xg.vip.action.NOTIFICATION_CLICKED";

    public static final String EXTRA_OPERATION = "operation";
    public static final String EXTRA_ERROR_CODE = "errorCode";
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_DATA2 = "data2";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_ACTIVITY = "activity";
    public static final String EXTRA_ACTION_TYPE = "actionType";

    public static final int OP_REGISTER = 1, OP_UNREGISTER = 2, OP_SET_TAG = 3, OP_DELETE_TAG = 4,
            OP_SET_ACCOUNT = 5, OP_DELETE_ACCOUNT = 6, OP_SET_ATTRIBUTE = 7, OP_DELETE_ATTRIBUTE = 8,
            OP_QUERY_TAGS = 9;

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String title = intent.getStringExtra(EXTRA_TITLE);
        String content = intent.getStringExtra(EXTRA_CONTENT);
        if (ACTION_PUSH_MESSAGE.equals(action)) {
            onTextMessage(context, new XGPushTextMessage(title, content));
        } else if (ACTION_NOTIFICATION_SHOWED.equals(action)) {
            onNotificationShowedResult(context, new XGPushShowedResult(title, content));
        } else if (ACTION_NOTIFICATION_CLICKED.equals(action)) {
            onNotificationClickedResult(context, new XGPushClickedResult(title, content,
                    intent.getStringExtra(EXTRA_ACTIVITY),
                    intent.getLongExtra(EXTRA_ACTION_TYPE, NotificationAction.clicked.getType())));
        } else if (ACTION_FEEDBACK.equals(action)) {
            int code = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
            String data = intent.getStringExtra(EXTRA_DATA);
            switch (intent.getIntExtra(EXTRA_OPERATION, 0)) {
                case OP_REGISTER:
                    onRegisterResult(context, code, new XGPushRegisterResult(data));
                    break;
                case OP_UNREGISTER:
                    onUnregisterResult(context, code);
                    break;
                case OP_SET_TAG:
                    onSetTagResult(context, code, data);
                    break;
                case OP_DELETE_TAG:
                    onDeleteTagResult(context, code, data);
                    break;
                case OP_SET_ACCOUNT:
                    onSetAccountResult(context, code, data);
                    break;
                case OP_DELETE_ACCOUNT:
                    onDeleteAccountResult(context, code, data);
                    break;
                case OP_SET_ATTRIBUTE:
                    onSetAttributeResult(context, code, data);
                    break;
                case OP_DELETE_ATTRIBUTE:
                    onDeleteAttributeResult(context, code, data);
                    break;
                case OP_QUERY_TAGS:
                    onQueryTagsResult(context, code, data, intent.getStringExtra(EXTRA_DATA2));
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
