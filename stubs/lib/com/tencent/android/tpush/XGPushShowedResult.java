// Stand-in for the TPNS (XG) push SDK: a notification that was shown; none is shown here.
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
