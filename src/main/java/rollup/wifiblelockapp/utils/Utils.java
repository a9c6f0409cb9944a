/*
 * Static helpers, grouped by section: app storage paths and file moves, date formatting, account
 * checks and masking, system queries, byte-to-text conversion for lock data, thumbnails and
 * keyboard input. Storage paths are rooted at getStorageDir. getImei keeps its generated value in
 * the "utils_sp" preferences. tuyaError posts through HttpsUtils on a new thread.
 */
package rollup.wifiblelockapp.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.app.NotificationManagerCompat;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import rollup.wifiblelockapp.application.MainApplication;
import rollup.wifiblelockapp.bean.MsgBean;
import rollup.wifiblelockapp.bean.TuyaMediaBean;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.database.DBUtils;

/**
 * 通用工具
 */
public class Utils {
    private static final String TAG = "Utils";
    private static final String YMDHM = "yyyy.MM.dd HH:mm";
    private static final String UTILS_SP = "utils_sp";
    private static final String KEY_IMEI = "imei";
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");
    /**
     * Eleven digits: 1, then 3 to 9, then nine more, e.g. "13912345678". Country prefixes or
     * spaces fail.
     */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * Lowercases only s[start, end) with the root locale and keeps the rest, e.g. ("ABCD", 1, 3)
     * gives "AbcD". Indices outside 0 <= start <= end <= length throw
     * StringIndexOutOfBoundsException.
     */
    public static String toLowerCase(String s, int start, int end) {
        if (s == null) {
            return null;
        }
        return s.substring(0, start) + s.substring(start, end).toLowerCase(Locale.ROOT) + s.substring(end);
    }

    // ---------------- 存储与文件 ----------------

    /** App 存储根目录，末尾不带 "/" */
    public static String getStorageDir() {
        Context ctx = MainApplication.getInstance();
        // Without the application instance the root is "", so paths built on it become relative.
        if (ctx == null) {
            return "";
        }
        File dir = ctx.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, and the internal
        // files directory is used then.
        if (dir == null) {
            dir = ctx.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    /** 安装包下载目录，末尾带 "/" */
    public static String buildPath() {
        String path = getStorageDir() + ConstantValue.DOWN_LOAD_DIR;
        // The mkdirs result is ignored: the path is returned whether the directory existed, was
        // created or failed to be created.
        new File(path).mkdirs();
        return path;
    }

    public static boolean deleteDirectory(String dirPath) {
        if (dirPath == null) {
            return false;
        }
        File dir = new File(dirPath);
        if (!dir.exists() || !dir.isDirectory()) {
            return false;
        }
        // Children go first because File.delete removes only empty directories.
        deleteRecursive(dir);
        // Success is judged by the directory being gone, since single failures are only logged.
        return !dir.exists();
    }

    private static void deleteRecursive(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteRecursive(children[i]);
        }
        if (!f.delete()) {
            MyLog.w(TAG, "delete failed: " + f);
        }
    }

    /** 删除文件；只有名称（无目录）时按下载目录里的 apk 处理 */
    public static boolean deleteFile(String name) {
        if (name == null) {
            return false;
        }
        File file = new File(name);
        // A name with no separator is taken as an apk in buildPath(): "app" becomes app.apk there,
        // and "app.apk" is used as it is.
        if (!name.contains(File.separator)) {
            file = new File(buildPath() + (name.endsWith(".apk") ? name : name + ".apk"));
        }
        // Returns false for a missing path or for a directory.
        return file.isFile() && file.delete();
    }

    public static String getFileNameNoEx(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name whole: ".nomedia" stays ".nomedia", while "a.tar.gz"
        // gives "a.tar".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** 目录下所有子目录的名称；无法列出时返回 null */
    public static ArrayList<String> getAllFiles(String dirPath) {
        File[] files = new File(dirPath).listFiles();
        // listFiles returns null when the path is not a directory or can't be read.
        if (files == null) {
            return null;
        }
        ArrayList<String> names = new ArrayList<>();
        for (File f : files) {
            if (f.isDirectory()) {
                names.add(f.getName());
            }
        }
        return names;
    }

    /** 关闭流，null 和关闭时的异常都忽略 */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** 把旧目录（涂鸦 devId）里的文件移到新目录（锁地址），全部移动成功后删除旧目录 */
    public static boolean isDocumentExist(String oldDir, String newDir) {
        File oldFile = new File(oldDir);
        if (!oldFile.isDirectory()) {
            return false;
        }
        File newFile = new File(newDir);
        newFile.mkdirs();
        File[] files = oldFile.listFiles();
        boolean ok = true;
        for (int i = 0; files != null && i < files.length; i++) {
            File target = new File(newFile, files[i].getName());
            // An existing target is never overwritten. It and any failed rename leave that file
            // behind and mark the move incomplete.
            if (target.exists() || !files[i].renameTo(target)) {
                ok = false;
            }
        }
        // The old directory is removed only when nothing was left behind, including when it was
        // empty.
        if (ok) {
            deleteRecursive(oldFile);
        }
        MyLog.i(TAG, "isDocumentExist " + oldDir + " -> " + newDir + " ok=" + ok);
        return ok;
    }

    public static void deleteTuyaMedia(Context context, String sn) {
        // Deletes the sn's media rows one at a time through DBUtils.
        ArrayList<TuyaMediaBean> beans = DBUtils.getTuyaMedias(context, sn);
        for (TuyaMediaBean bean : beans) {
            DBUtils.deletTuyaMedia(context, bean);
        }
    }

    public static void deleteMsgRecord(Context context, String mac) {
        MsgBean bean = new MsgBean();
        bean.devSn = mac;
        DBUtils.deleteMsgRecord(context, bean);
    }

    /** "AABBCCDDEEFF" -> "AA:BB:CC:DD:EE:FF" */
    public static String montageStr(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Takes two characters per group, so an odd length leaves a one-character last group:
        // "ABCDE" gives "AB:CD:E", and "" gives "".
        for (int i = 0; i < str.length(); i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(str, i, Math.min(i + 2, str.length()));
        }
        return sb.toString();
    }

    public static String getFormatSize(long bytes) {
        // Divides by 1024 per step and shows two decimals: 1536 gives "1.50KB", 5242880 gives
        // "5.00MB". Anything under 1 MiB, including 0, is shown in KB.
        double kb = bytes / 1024.0;
        if (kb < 1024) {
            return String.format(Locale.ROOT, "%.2fKB", kb);
        }
        double mb = kb / 1024.0;
        if (mb < 1024) {
            return String.format(Locale.ROOT, "%.2fMB", mb);
        }
        return String.format(Locale.ROOT, "%.2fGB", mb / 1024.0);
    }

    // ---------------- 时间 ----------------

    public static String getTimeStringFromTimeStamp(long ms, String pattern) {
        // Uses the default locale and time zone, so the output follows the phone's settings.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(ms));
    }

    public static long getMsTimeStamp(String date, String pattern) {
        if (date == null || pattern == null) {
            return 0;
        }
        try {
            // Only ParseException is caught, so an invalid pattern throws IllegalArgumentException
            // to the caller. 0 means failure.
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(date).getTime();
        } catch (ParseException e) {
            MyLog.w(TAG, "getMsTimeStamp: " + e.getMessage());
            return 0;
        }
    }

    public static String getFormatTimeYMDHM(long ms) {
        return getTimeStringFromTimeStamp(ms, YMDHM);
    }

    public static Date getDateFromYMDHM(String date) {
        long ms = getMsTimeStamp(date, YMDHM);
        // A failed parse (0) falls back to the current time, e.g. "abc" returns now.
        return ms == 0 ? new Date() : new Date(ms);
    }

    public static String getCurrentTime(String pattern) {
        return getTimeStringFromTimeStamp(System.currentTimeMillis(), pattern);
    }

    // ---------------- 校验 ----------------

    public static boolean isEmailAddr(String str) {
        return str != null && EMAIL.matcher(str).matches();
    }

    public static boolean isPhoneNum(String str) {
        return str != null && PHONE.matcher(str).matches();
    }

    /** 账号显示时隐去中间部分：手机号 138****5678，邮箱 ab****@x.com */
    public static String maskAccount(String account) {
        if (account == null) {
            return null;
        }
        if (isPhoneNum(account)) {
            // Keeps the first three and last four of the eleven digits: 13912345678 gives
            // 139****5678.
            return account.substring(0, 3) + "****" + account.substring(7);
        }
        int at = account.indexOf('@');
        if (at > 0) {
            return account.substring(0, Math.min(2, at)) + "****" + account.substring(at);
        }
        return account;
    }

    // ---------------- 系统 ----------------

    public static boolean IsHaveInternet(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNotifyEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static String getVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (Exception e) {
            MyLog.e(TAG, "getVersion", e);
            return "";
        }
    }

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        // Integer.MAX_VALUE asks for every running service; newer Android releases return only the
        // caller's own services.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        for (int i = 0; services != null && i < services.size(); i++) {
            if (services.get(i).service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /** 手机标识（用作锁的令牌）：首次生成 15 位数字并保存，之后不变 */
    public static String getImei() {
        Context ctx = MainApplication.getInstance();
        SharedPreferences sp = ctx == null ? null : ctx.getSharedPreferences(UTILS_SP, Context.MODE_PRIVATE);
        String imei = sp == null ? null : sp.getString(KEY_IMEI, null);
        // Generated on first use and saved with commit, so the value is on disk before returning.
        // Without an application instance, a new random value is returned on each call and nothing
        // is stored.
        if (imei == null) {
            SecureRandom random = new SecureRandom();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 15; i++) {
                // Each of the 15 digits comes from SecureRandom, so a leading zero is possible.
                sb.append((char) ('0' + random.nextInt(10)));
            }
            imei = sb.toString();
            if (sp != null) {
                sp.edit().putString(KEY_IMEI, imei).commit();
            }
        }
        return imei;
    }

    /** 涂鸦登录失败时，把账号和 extra_info_get 的结果上报到服务器日志 */
    public static void tuyaError(final Context context, final String tuyaAcc, final String extraInfoGet) {
        if (context == null) {
            return;
        }
        // The thread holds only the application context, not the caller's activity.
        final Context appCtx = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("log", "tuya login error: tuyaAcc=" + tuyaAcc + " extra_info_get=" + extraInfoGet);
                    String result = HttpsUtils.sendPostResquest(appCtx, "/iot/write_log", params, "UTF-8");
                    MyLog.i(TAG, "tuyaError upload = " + result);
                } catch (Exception e) {
                    MyLog.e(TAG, "tuyaError", e);
                }
            }
        }).start();
    }

    // ---------------- 字节 ----------------

    /** 离线密码：数值 0-9 的字节转为数字字符 */
    public static String bytesToString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Accepts both raw digit values and ASCII digits: {1, 2, 0x33} gives "123". Every
            // other byte is dropped.
            if (b >= 0 && b <= 9) {
                sb.append((char) ('0' + b));
            } else if (b >= '0' && b <= '9') {
                sb.append((char) b);
            }
        }
        return sb.toString();
    }

    /** 锁返回的文本：UTF-8，去掉末尾的 0x00 */
    public static String byteToString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        int len = bytes.length;
        // Trims only trailing zero bytes: {0x41, 0, 0} gives "A", an all-zero array gives "", and
        // zeros in the middle stay.
        while (len > 0 && bytes[len - 1] == 0) {
            len--;
        }
        return new String(bytes, 0, len, StandardCharsets.UTF_8);
    }

    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // & 0xFF maps a negative byte to 0..255, so -1 prints as "ff".
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    // ---------------- 图片 ----------------

    public static Bitmap getVideoThumbnail(String path) {
        try {
            return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        } catch (Exception e) {
            MyLog.w(TAG, "getVideoThumbnail: " + e);
            return null;
        }
    }

    public static Bitmap getImageThumbnail(String path) {
        final int size = 200;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int side = Math.min(options.outWidth, options.outHeight);
        // Samples by the shorter side: 1000x800 gives 800 / 200 = 4. The decoder rounds a
        // non-power of two down, e.g. 3 acts as 2. An unreadable file leaves the sizes at -1 and
        // the sample at 1, and the second decode then returns null.
        options.inSampleSize = side > size ? side / size : 1;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        // Crops the centre to 200x200 and recycles the intermediate bitmap.
        return ThumbnailUtils.extractThumbnail(bitmap, size, size, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /** 标题图片：宽为屏幕宽，高为屏幕高的四分之一 */
    public static void setImageWHTitle(Activity activity, ImageView imageView) {
        Point outSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(outSize);
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        if (params == null) {
            // A view without layout params gets new ones of this size.
            params = new ViewGroup.LayoutParams(outSize.x, outSize.y / 4);
        } else {
            params.width = outSize.x;
            params.height = outSize.y / 4;
        }
        imageView.setLayoutParams(params);
    }

    // ---------------- 输入法 ----------------

    public static boolean isShouldHideInput(View v, MotionEvent event) {
        if (!(v instanceof EditText)) {
            return false;
        }
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        // Compares raw screen coordinates with the field's on-screen bounds. It is true only for
        // an EditText touched outside itself.
        Rect rect = new Rect(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
        return !rect.contains((int) event.getRawX(), (int) event.getRawY());
    }

    public static boolean hideInputMethod(Context context, View v) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // False when either argument is null or the keyboard was not hidden by this call.
        return imm != null && v != null && imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /** 过滤表情符号的输入 */
    public static class EmojiInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                // Surrogate halves catch characters outside the BMP, where most emoji lie, and
                // OTHER_SYMBOL catches BMP symbols. Returning "" drops the whole inserted text, so
                // a paste containing one emoji is discarded entirely. Returning null accepts it
                // unchanged.
                if (Character.isSurrogate(c) || Character.getType(c) == Character.OTHER_SYMBOL) {
                    return "";
                }
            }
            return null;
        }
    }
}
