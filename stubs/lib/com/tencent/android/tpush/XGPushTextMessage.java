// Stand-in for the TPNS (XG) push SDK: a pass-through (non-notification) message; none arrives here.
package com.tencent.android.tpush;

public class XGPushTextMessage {
}
