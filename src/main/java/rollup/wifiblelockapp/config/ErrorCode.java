/*
 * Turns numeric error codes into user-facing text from string resources. The codes come from four
 * sources: the HTTP server plus two local codes, the lock's Bluetooth status byte, app-internal
 * failures, and the doorbell answer call. Each method switches on the code to pick a resource id,
 * and for a code it does not list it formats a generic message with the number.
 */
package rollup.wifiblelockapp.config;

import android.content.Context;

import rollup.wifiblelockapphjjd.R;

/**
 * 错误码转提示文字。未知的码给出带数字的通用提示，从不返回 null。
 */
public class ErrorCode {

    /** 服务器返回的 code，以及本地的 -1（无回复）、-2（回复无法解析） */
    public static String getHttpErrorString(Context context, int code) {
        int resId;
        switch (code) {
            case -1: resId = R.string.err_http_no_reply; break;
            case -2: resId = R.string.err_http_bad_reply; break;
            case 1: resId = R.string.err_http_account; break;
            case 2: resId = R.string.err_http_password; break;
            case 5: resId = R.string.err_http_not_bound; break;
            case 9: resId = R.string.err_http_file_not_exist; break;
            case 14: resId = R.string.err_http_already_bound; break;
            case 25: resId = R.string.err_http_share_not_exist; break;
            case 51: resId = R.string.err_http_captcha_wrong; break;
            case 52: resId = R.string.err_http_captcha_expired; break;
            default:
                // An unlisted code such as 7 becomes err_http_other with 7 filled into it.
                return context.getString(R.string.err_http_other, code);
        }
        return context.getString(resId);
    }

    /** 锁返回的状态字节（有符号或 0..255 均可） */
    public static String getBleErrorString(Context context, int code) {
        int resId;
        // Masking maps a signed byte onto 0..255, so -123 and 133 both reach case 0x85, and -1
        // reaches case 0xFF.
        switch (code & 0xFF) {
            case 0x02: resId = R.string.err_ble_timeout; break;
            case 0x85: resId = R.string.err_ble_not_activated; break;
            // Both values fall through to the same token message.
            case 0x87:
            case 0xFF: resId = R.string.err_ble_token; break;
            default:
                // The masked value is shown, so a status of -1 is reported as 255.
                return context.getString(R.string.err_ble_other, code & 0xFF);
        }
        return context.getString(resId);
    }

    /** App 内部错误：MQTT 发送失败、涂鸦错误码等 */
    public static String getAppErrorString(Context context, int code) {
        int resId;
        // Unlike the Bluetooth codes, these are matched as given without masking, so 2561 and
        // -2561 are different codes.
        switch (code) {
            case 2: resId = R.string.err_app_mqtt; break;
            case 2561: resId = R.string.err_app_camera; break;
            case -2562: resId = R.string.err_app_name_too_long; break;
            case -2563: resId = R.string.err_app_login_token; break;
            default:
                return context.getString(R.string.err_app_other, code);
        }
        return context.getString(resId);
    }

    /** 门铃接听接口返回的非 0 值 */
    public static String getDoorbellErrorString(Context context, int code) {
        // Every value gets the same message with the value filled in, with no lookup per code.
        return context.getString(R.string.err_doorbell_answer, code);
    }
}
