/*
 * Holds a download's name, url and local path, and derives a stable task id from them.
 */
package rollup.wifiblelockapp.utils.updatedVersion;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * 安装包下载项
 */
public class ApkEntry {
    public String name;
    public String url;
    public String path;

    /** 下载任务 id：由 url 得出，同一地址每次相同（断点续传靠它找回任务） */
    public String id() {
        // With no url the name is hashed, and a null name becomes the text "null". MD5 gives 32
        // lowercase hex digits; if MD5 is unavailable, the shorter hex of hashCode is used
        // instead.
        String key = url != null ? url : String.valueOf(name);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            return Integer.toHexString(key.hashCode());
        }
    }
}
