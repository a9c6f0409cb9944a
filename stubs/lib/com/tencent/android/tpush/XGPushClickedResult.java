// Stand-in for the TPNS (XG) push SDK: a notification that was opened or cleared.
package com.tencent.android.tpush;

public class XGPushClickedResult {
    private final String title;
    private final String content;
    private final String activityName;
    private final long actionType;

    public XGPushClickedResult(String title, String content, String activityName, long actionType) {
        this.title = title;
        this.content = content;
        this.activityName = activityName;
        this.actionType = actionType;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    /** The notification's target, e.g. an intent URI with query parameters. */
    public String getActivityName() {
        return activityName;
    }

    public long getActionType() {
        return actionType;
    }

    @Override
    public String toString() {
        return "XGPushClickedResult [title=" + title + ", content=" + content + ", activityName=" + activityName
                + ", actionType=" + actionType + "]";
    }
}
