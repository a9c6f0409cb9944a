// Stands in for the Tuya camera SDK's video view: a frame holding a black render view (no frames arrive).
package com.tuya.smart.camera.middleware.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class TuyaCameraView extends FrameLayout {
    private AbsVideoViewCallback callback;
    private View videoView;
    private float angle;

    public TuyaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewCallback(AbsVideoViewCallback callback) {
        this.callback = callback;
    }

    public void createVideoView(String devId) {
        removeAllViews();
        // Only a black placeholder View is made here, so nothing is ever drawn; the SDK's view
        // renders the camera's video.
        videoView = new View(getContext());
        videoView.setBackgroundColor(Color.BLACK);
        videoView.setRotation(angle);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (callback != null) {
            callback.onCreated(videoView);
        }
    }

    public Object createdView() {
        return videoView;
    }

    public void setRotateAngle(float angle) {
        this.angle = angle;
        if (videoView != null) {
            videoView.setRotation(angle);
        }
    }

    public void onResume() {
        if (videoView != null) {
            videoView.setVisibility(VISIBLE);
        }
    }

    public void onPause() {
        if (videoView != null) {
            videoView.setVisibility(INVISIBLE);
        }
    }
}
