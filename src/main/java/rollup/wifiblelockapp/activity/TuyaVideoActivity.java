/*
 * A worker thread decrypts the video into its own cache file while the TextureView sets up its
 * surface, and these two events may finish in either order. play() is called from both paths and
 * starts a single MediaPlayer once decryption has succeeded, attaching the surface whenever it
 * exists. The decrypt result reaches the main thread through a weakly held Handler, which sets
 * isDecrypted. The player is released when the surface is destroyed. The plain file is deleted in
 * onDestroy, or by the worker when the activity was destroyed before the worker finished.
 */
package rollup.wifiblelockapp.activity;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapphjjd.R;

/**
 * Plays one video of a video lock's cloud album. The file at "mediaUrl" is 16 IV bytes followed by
 * AES/CBC/PKCS5Padding ciphertext under the UTF-8 bytes of "mediaKey"; it is decrypted into the
 * cache and played turned by "angle" (90, 180 or 270, anything else 0), as TuyaPicActivity shows
 * pictures. A tap or back closes it.
 */
public class TuyaVideoActivity extends BaseActivity implements TextureView.SurfaceTextureListener {
    private static final String TAG = TuyaVideoActivity.class.getSimpleName();
    /**
     * Sent only by the worker thread once decryption has ended.
     */
    private static final int MSG_DECRYPT_SUC = 1;
    private static final int MSG_DECRYPT_FAIL = 2;

    private TextureView textureView = null;
    private ProgressBar progressBar = null;
    private MediaPlayer mediaPlayer = null;
    private Surface surface = null;
    private File videoFile = null;
    /**
     * Set only on the main thread by MyHandler; play() does nothing until it is true.
     */
    private boolean isDecrypted = false;
    /**
     * Volatile because the worker thread reads it to decide whether to post its result or delete
     * the file itself.
     */
    private volatile MyHandler myHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuya_video);
        final String mediaUrl = getIntent().getStringExtra("mediaUrl");
        final String mediaKey = getIntent().getStringExtra("mediaKey");
        int angle = getIntent().getIntExtra("angle", 0);
        // Any other value, such as 45 or -90, falls back to no rotation.
        if (angle != 90 && angle != 180 && angle != 270) {
            angle = 0;
        }
        MyLog.i(TAG, "tuya_dev_id = " + getIntent().getStringExtra("tuya_dev_id") + " mediaUrl = " + mediaUrl);
        myHandler = new MyHandler(this);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        textureView = (TextureView) findViewById(R.id.texture_view);
        // Rotates the view that shows the frames; the decoded video itself is left unchanged.
        textureView.setRotation(angle);
        textureView.setSurfaceTextureListener(this);
        View.OnClickListener finishListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        textureView.setOnClickListener(finishListener);
        findViewById(R.id.btn_back).setOnClickListener(finishListener);

        // The timestamp gives each opening its own file name, so two screens never write to the
        // same cache file.
        videoFile = new File(getCacheDir(), "tuya_video_" + System.currentTimeMillis() + ".mp4");
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Missing extras count as failure without opening any stream.
                boolean ok = mediaUrl != null && mediaKey != null && decrypt(mediaUrl, mediaKey.getBytes(StandardCharsets.UTF_8), videoFile);
                MyHandler handler = myHandler;
                if (handler != null) {
                    handler.sendEmptyMessage(ok ? MSG_DECRYPT_SUC : MSG_DECRYPT_FAIL);
                } else {
                    videoFile.delete();
                }
            }
        }.start();
    }

    private static boolean decrypt(String url, byte[] key, File out) {
        try {
            Uri uri = Uri.parse(url);
            // A "file" URI opens its path, a string with no scheme is opened as a plain path, and
            // any other scheme is read through URL.openStream.
            InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
                    : uri.getScheme() == null ? new FileInputStream(url) : new URL(url).openStream();
            OutputStream os = null;
            try {
                os = new FileOutputStream(out);
                byte[] iv = new byte[16];
                int n = 0;
                // read may return fewer bytes than asked for, so this loops until all 16 IV bytes
                // are in; an end of stream first means the file is too short, and false is
                // returned after the finally block closes both streams.
                while (n < iv.length) {
                    int r = in.read(iv, n, iv.length - n);
                    if (r < 0) {
                        return false;
                    }
                    n += r;
                }
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // The UTF-8 key must come to 16, 24 or 32 bytes for AES; any other length makes
                // init throw, and the catch below turns that into false.
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                InputStream cin = new CipherInputStream(in, cipher);
                byte[] buf = new byte[8192];
                while ((n = cin.read(buf)) > 0) {
                    os.write(buf, 0, n);
                }
                // A decryption that yields no bytes is reported as a failure.
                return out.length() > 0;
            } finally {
                in.close();
                if (os != null) {
                    os.close();
                }
            }
        } catch (Exception e) {
            // Any failure lands here, whether a bad URL, a network or file error, or a cipher
            // error.
            MyLog.e(TAG, "decrypt video failed: " + url, e);
            return false;
        }
    }

    /** Starts once the file is decrypted; the picture shows on the surface as soon as it is there. */
    private void play() {
        // The mediaPlayer check makes this start only once, even though both the handler and
        // onSurfaceTextureAvailable call it.
        if (!isDecrypted || mediaPlayer != null) {
            return;
        }
        mediaPlayer = new MediaPlayer();
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The spinner stays visible through both decryption and preparation.
                progressBar.setVisibility(View.GONE);
                mp.start();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                MyLog.e(TAG, "play error " + what + "," + extra);
                progressBar.setVisibility(View.GONE);
                showToast(TuyaVideoActivity.this, getString(R.string.video_play_fail));
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // an OnCompletionListener.
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(videoFile.getPath());
            // Prepared off the main thread; playback begins in onPrepared.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            MyLog.e(TAG, "play failed", e);
            progressBar.setVisibility(View.GONE);
            showToast(this, getString(R.string.video_play_fail));
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        surface = new Surface(st);
        // If the player already exists, decryption finished first and only the surface is missing;
        // otherwise play() starts the player, or waits if decryption is still running.
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        } else {
            play();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        // The player is released before the surface it draws on.
        releasePlayer();
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {
    }

    @Override
    protected void onDestroy() {
        if (myHandler != null) {
            // This drops a decrypt result that is still queued, so handleMessage never runs after
            // destruction.
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        releasePlayer();
        // The plain copy is not kept.
        videoFile.delete();
        super.onDestroy();
    }

    private static class MyHandler extends Handler {
        private WeakReference<TuyaVideoActivity> wf = null;

        public MyHandler(TuyaVideoActivity activity) {
            wf = new WeakReference<TuyaVideoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TuyaVideoActivity activity = wf.get();
            if (activity == null) {
                return;
            }
            if (msg.what == MSG_DECRYPT_SUC) {
                activity.isDecrypted = true;
                // The surface may not exist yet; onSurfaceTextureAvailable attaches it later.
                activity.play();
            } else {
                activity.progressBar.setVisibility(View.GONE);
                activity.showToast(activity, activity.getString(R.string.video_play_fail));
            }
        }
    }
}
