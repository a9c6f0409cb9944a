// Stand-in for the TPNS (XG) push SDK: outcome of a registration, as given to the receiver (the app
// reads nothing of it).
package com.tencent.android.tpush;

public class XGPushRegisterResult {
}
