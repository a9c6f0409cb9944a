// Stands in for the Tuya camera SDK's video-view callback.
package com.tuya.smart.camera.middleware.widget;

public abstract class AbsVideoViewCallback {
    public void onCreated(Object view) {
    }
}
