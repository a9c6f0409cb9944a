/*
 * Initializes Fresco once per process, and later calls return at once. If default initialization
 * throws, for example because the native libraries cannot load, it initializes again with native
 * code turned off.
 */
package rollup.wifiblelockapp.tuya.utils;

import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

import rollup.wifiblelockapp.utils.MyLog;

/**
 * Fresco 图片库初始化（可重复调用）
 */
public class FrescoManager {
    private static final String TAG = "FrescoManager";

    /**
     * The method lock together with the hasBeenInitialized check keeps two threads from both
     * initializing.
     */
    public static synchronized void initFresco(Context context) {
        if (Fresco.hasBeenInitialized()) {
            return;
        }
        // Fresco keeps the context, so the application context is passed and an activity given
        // here is not retained.
        Context appContext = context.getApplicationContext();
        try {
            Fresco.initialize(appContext);
        } catch (Throwable e) {
            // 本地库无法加载时改用纯 Java 实现
            MyLog.w(TAG, "Fresco native init failed, using Java pipeline: " + e);
            // BUFFER_MEMORY chunks keep pooled memory on the Java side to match the disabled
            // native code, and the final false argument also tells Fresco not to use native code.
            ImagePipelineConfig config = ImagePipelineConfig.newBuilder(appContext)
                    .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                    .experiment().setNativeCodeDisabled(true)
                    .build();
            Fresco.initialize(appContext, config, null, false);
        }
    }
}
