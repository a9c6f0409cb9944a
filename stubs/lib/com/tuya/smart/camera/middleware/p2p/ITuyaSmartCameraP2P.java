// Stands in for the Tuya camera SDK's P2P session: connects to a stand-in camera, carries no frames.
package com.tuya.smart.camera.middleware.p2p;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.tuya.smart.camera.camerasdk.typlayer.callback.AbsP2pCameraListener;
import com.tuya.smart.camera.camerasdk.typlayer.callback.OperationDelegateCallBack;
import com.tuya.smart.camera.ipccamerasdk.p2p.ICameraP2P;
import com.tuya.smart.standin.TuyaCloud;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ITuyaSmartCameraP2P {
    private static final int ERR_NOT_CONNECTED = -1;
    private static final int ERR_IO = -2;
    /** ftyp + empty mdat: the smallest MP4 a player recognises. */
    private static final byte[] MP4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
            'i', 's', 'o', 'm', 'm', 'p', '4', '1', 0, 0, 0, 8, 'm', 'd', 'a', 't'};

    private volatile boolean connecting;
    private volatile int session = -1;
    private boolean previewing, talking;
    private int clarity = 4;
    private int requests;
    private File recording;

    /** No session events come from a stand-in camera, so the listener is not kept. */
    public void registerP2PCameraListener(AbsP2pCameraListener l) {
    }

    public void removeOnP2PCameraListener() {
    }

    /** Takes the render view (TuyaCameraView.createdView()); no frames are drawn, so it is not kept. */
    public void generateCameraView(Object view) {
    }

    /** True while connecting or connected. */
    public boolean isConnecting() {
        return connecting || session >= 0;
    }

    public void connect(String devId, final OperationDelegateCallBack cb) {
        connecting = true;
        TuyaCloud.connectCamera(devId, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                connecting = false;
                session = sessionId;
                if (cb != null) {
                    cb.onSuccess(sessionId, requestId, data);
                }
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                connecting = false;
                if (cb != null) {
                    cb.onFailure(sessionId, requestId, errCode);
                }
            }
        });
    }

    public void disconnect(OperationDelegateCallBack cb) {
        session = -1;
        connecting = false;
        previewing = false;
        talking = false;
        reply(cb, false, "0");
    }

    public void destroyP2P() {
        session = -1;
        connecting = false;
    }

    public void startPreview(OperationDelegateCallBack cb) {
        startPreview(clarity, cb);
    }

    public void startPreview(int clarity, OperationDelegateCallBack cb) {
        this.clarity = clarity;
        previewing = session >= 0;
        reply(cb, true, String.valueOf(clarity));
    }

    public void stopPreview(OperationDelegateCallBack cb) {
        previewing = false;
        reply(cb, false, "0");
    }

    /** data is the mute value set: 0 sound on, 1 muted. */
    public void setMute(int mute, OperationDelegateCallBack cb) {
        reply(cb, false, String.valueOf(mute));
    }

    /** data is the clarity set: 2 SD, 4 HD. */
    public void setVideoClarity(int clarity, OperationDelegateCallBack cb) {
        if (session >= 0) {
            this.clarity = clarity;
        }
        reply(cb, true, String.valueOf(clarity));
    }

    public void startAudioTalk(OperationDelegateCallBack cb) {
        talking = session >= 0;
        reply(cb, true, "0");
    }

    public void stopAudioTalk(OperationDelegateCallBack cb) {
        talking = false;
        reply(cb, false, "0");
    }

    /** Returns the bytes sent, or -1 while not talking. */
    public int sendAudioTalkData(byte[] data, int length) {
        return talking ? Math.min(length, data.length) : -1;
    }

    /** Writes a small JPEG into dir; data is its path. */
    public void snapshot(String dir, Context context, ICameraP2P.PLAYMODE mode, int rotation, OperationDelegateCallBack cb) {
        if (session < 0 || !previewing) {
            fail(cb, ERR_NOT_CONNECTED);
            return;
        }
        File f = new File(dir, "snapshot_" + System.currentTimeMillis() + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(rotation % 2 == 1 ? 36 : 64, rotation % 2 == 1 ? 64 : 36, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            reply(cb, true, f.getAbsolutePath());
        } catch (IOException e) {
            fail(cb, ERR_IO);
        }
    }

    /** Starts a recording into dir; data is the file path, written when recording stops. */
    public void startRecordLocalMp4(String dir, Context context, int rotation, OperationDelegateCallBack cb) {
        if (session < 0 || !previewing || recording != null) {
            fail(cb, ERR_NOT_CONNECTED);
            return;
        }
        recording = new File(dir, "record_" + System.currentTimeMillis() + ".mp4");
        reply(cb, true, recording.getAbsolutePath());
    }

    /** Writes the small MP4; data is its path. */
    public void stopRecordLocalMp4(OperationDelegateCallBack cb) {
        File f = recording;
        recording = null;
        if (f == null) {
            fail(cb, ERR_NOT_CONNECTED);
            return;
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(MP4);
            reply(cb, false, f.getAbsolutePath());
        } catch (IOException e) {
            fail(cb, ERR_IO);
        }
    }

    /** Reports success (or ERR_NOT_CONNECTED when a session is needed and missing) on the main looper. */
    private void reply(final OperationDelegateCallBack cb, boolean needSession, final String data) {
        if (needSession && session < 0) {
            fail(cb, ERR_NOT_CONNECTED);
            return;
        }
        final int s = session;
        final int r = ++requests;
        if (cb != null) {
            TuyaCloud.post(() -> cb.onSuccess(s, r, data));
        }
    }

    private void fail(final OperationDelegateCallBack cb, final int errCode) {
        final int s = session;
        final int r = ++requests;
        if (cb != null) {
            TuyaCloud.post(() -> cb.onFailure(s, r, errCode));
        }
    }
}
