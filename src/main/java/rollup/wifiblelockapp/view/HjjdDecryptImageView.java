/*
 * Shows an image stored encrypted. setImageURI empties the view and starts a thread that calls
 * load. load reads the bytes through readAll, takes the first 16 as the AES/CBC IV, decrypts the
 * rest with the key, decodes a bitmap and rotates it. The result is posted to the main looper and
 * shown only if currentUrl still names the same URL.
 */
package rollup.wifiblelockapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import rollup.wifiblelockapp.utils.MyLog;

/**
 * 显示涂鸦云端的加密图片：文件为 16 字节 IV + AES/CBC/PKCS5Padding 密文。
 * 在后台线程读取、解密，再按角度旋转后显示。
 */
public class HjjdDecryptImageView extends AppCompatImageView {
    private static final String TAG = "HjjdDecryptImageView";
    /**
     * The URL asked for last. The main-looper callback compares against it: if A is requested,
     * then B, a late result for A is dropped.
     */
    private String currentUrl = null;

    public HjjdDecryptImageView(Context context) {
        super(context);
    }

    public HjjdDecryptImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageURI(final String url, final byte[] key, final int angle) {
        currentUrl = url;
        // Cleared before the checks, so a null URL or key, or a failed load, leaves the view empty
        // rather than showing the previous image.
        setImageDrawable(null);
        if (url == null || key == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url, key, angle);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(currentUrl) && bitmap != null) {
                            setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }).start();
    }

    private static Bitmap load(String url, byte[] key, int angle) {
        try {
            byte[] data = readAll(url);
            // The IV takes 16 bytes, so a file of 16 bytes or fewer holds no ciphertext.
            if (data.length <= 16) {
                MyLog.e(TAG, "encrypted file too short: " + url);
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(data, 0, 16)));
            // A wrong key or broken padding throws here; the catch turns it into null.
            byte[] plain = cipher.doFinal(data, 16, data.length - 16);
            Bitmap bitmap = BitmapFactory.decodeByteArray(plain, 0, plain.length);
            // Both 360 and -720 skip rotation. -90 % 360 is -90, so that angle still rotates.
            if (bitmap == null || angle % 360 == 0) {
                return bitmap;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Exception e) {
            MyLog.e(TAG, "decrypt image failed: " + url, e);
            return null;
        }
    }

    private static byte[] readAll(String url) throws Exception {
        Uri uri = Uri.parse(url);
        InputStream in;
        // A file URI uses its path, a string without a scheme is read as a plain file path, and
        // any other scheme opens as a URL stream.
        if ("file".equals(uri.getScheme())) {
            in = new FileInputStream(new File(uri.getPath()));
        } else if (uri.getScheme() == null) {
            in = new FileInputStream(new File(url));
        } else {
            in = new URL(url).openStream();
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
