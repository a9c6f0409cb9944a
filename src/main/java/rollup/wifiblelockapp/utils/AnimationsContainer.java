/*
 * Plays frame-by-frame animations on an ImageView. getInstance stores a frame array resource and a
 * frame rate in one shared instance, and createProgressDialogAnim reads those values to build a
 * FramesSequenceAnimation. That animation posts a Runnable on the main looper, which shows one
 * frame and schedules the next. Because resId and fps are shared, a getInstance call and the
 * create call that relies on it must run together, before any other caller changes them.
 */
package rollup.wifiblelockapp.utils;

import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import rollup.wifiblelockapp.application.MainApplication;

/**
 * 逐帧动画：把 array 资源里的图片按 fps 循环显示到 ImageView 上。
 */
public class AnimationsContainer {
    private static final String TAG = "AnimationsContainer";
    private static AnimationsContainer instance = null;
    /**
     * Overwritten by every getInstance call and read by createProgressDialogAnim.
     */
    private int resId;
    private int fps;

    private AnimationsContainer() {
    }

    /** 设置本次要播放的帧资源和帧率；之后的 createProgressDialogAnim 按此创建动画 */
    public static synchronized AnimationsContainer getInstance(int resId, int fps) {
        if (instance == null) {
            instance = new AnimationsContainer();
        }
        instance.resId = resId;
        instance.fps = fps;
        return instance;
    }

    public FramesSequenceAnimation createProgressDialogAnim(ImageView imageView) {
        return new FramesSequenceAnimation(imageView, getFrames(resId), fps);
    }

    /** 在新的 imageView 上创建动画替换 previous：previous 停止，若它正在播放则新动画接着播放 */
    public FramesSequenceAnimation createProgressDialogAnim(ImageView imageView, FramesSequenceAnimation previous) {
        // The new animation is built stopped. It starts here only when previous was playing, and
        // it then restarts from the first frame rather than from the frame previous was showing.
        FramesSequenceAnimation animation = createProgressDialogAnim(imageView);
        if (previous != null && previous.isRunning()) {
            previous.stop();
            animation.start();
        }
        return animation;
    }

    private static int[] getFrames(int resId) {
        // Without the application there are no resources, so an empty frame array is returned and
        // the animation stops itself on its first tick.
        if (MainApplication.getInstance() == null) {
            return new int[0];
        }
        TypedArray array = MainApplication.getInstance().getResources().obtainTypedArray(resId);
        int[] frames = new int[array.length()];
        for (int i = 0; i < frames.length; i++) {
            // An entry that is not a resource reference yields 0.
            frames[i] = array.getResourceId(i, 0);
        }
        // TypedArray instances are pooled, so recycle hands this one back after its IDs are copied
        // out.
        array.recycle();
        return frames;
    }

    public static class FramesSequenceAnimation {
        private final int[] frames;
        private final int delayMillis;
        /**
         * The view is held by a weak reference so a running animation does not keep a removed view
         * alive. Once the view is collected, the next tick stops the loop.
         */
        private final WeakReference<ImageView> imageViewRef;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private int index = 0;
        private boolean running = false;

        private final Runnable nextFrame = new Runnable() {
            @Override
            public void run() {
                ImageView imageView = imageViewRef.get();
                // Every stop condition also clears running, so isRunning reports false once the
                // view is gone or there are no frames.
                if (!running || imageView == null || frames.length == 0) {
                    running = false;
                    return;
                }
                imageView.setImageResource(frames[index]);
                // The index wraps with modulo, so with 3 frames it goes 0, 1, 2, 0.
                index = (index + 1) % frames.length;
                handler.postDelayed(this, delayMillis);
            }
        };

        FramesSequenceAnimation(ImageView imageView, int[] frames, int fps) {
            this.imageViewRef = new WeakReference<>(imageView);
            this.frames = frames;
            // Uses integer division with fps floored at 1: fps 12 gives 83 ms, fps 0 or a negative
            // value gives 1000 ms, and fps above 1000 gives 0 ms.
            this.delayMillis = 1000 / Math.max(1, fps);
        }

        public synchronized void start() {
            // A second start while running would post a second loop and double the frame rate, so
            // it returns instead.
            if (running) {
                return;
            }
            running = true;
            // Every start begins at the first frame.
            index = 0;
            handler.post(nextFrame);
        }

        public synchronized void stop() {
            running = false;
            // Removing the queued tick matters when start follows stop quickly. Otherwise the old
            // tick would still run once running is true again, and two loops would run.
            handler.removeCallbacks(nextFrame);
        }

        public synchronized boolean isRunning() {
            return running;
        }
    }
}
