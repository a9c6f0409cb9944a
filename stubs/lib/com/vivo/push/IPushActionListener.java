// Stand-in for the vivo push SDK: result of a push switch operation (state 0 is success).
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
