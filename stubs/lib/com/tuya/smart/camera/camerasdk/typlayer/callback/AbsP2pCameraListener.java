// Stands in for the Tuya camera SDK's P2P session listener.
package com.tuya.smart.camera.camerasdk.typlayer.callback;

import java.nio.ByteBuffer;

public abstract class AbsP2pCameraListener {
    public void onSessionStatusChanged(Object camera, int sessionId, int sessionStatus) {
    }

    public void onReceiveSpeakerEchoData(ByteBuffer pcm, int sampleRate) {
    }
}
