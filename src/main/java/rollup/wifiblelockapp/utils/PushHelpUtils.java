/*
 * Chooses push registration by device manufacturer. InitializePush is the single entry point: it
 * calls each vendor helper, and each helper checks Build.MANUFACTURER itself, so at most the
 * matching vendor does any work. Umeng push with Tuya device registration is started only when no
 * vendor pair matches. Matching is by substring on the Utils.toLowerCase form of the manufacturer
 * name.
 */
package rollup.wifiblelockapp.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.huawei.hms.aaid.HmsInstanceId;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.IResultCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.xiaomi.mipush.sdk.MiPushClient;

import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.receiver.HuaweiPushHelp;
import rollup.wifiblelockapp.receiver.OppoPushHelp;
import rollup.wifiblelockapp.receiver.VivoPushHelp;

public class PushHelpUtils {

    private static final String TAG = "PushHelpUtils";

    /**
     * Each constant is passed through Utils.toLowerCase and tested as a substring of the
     * manufacturer, so the manufacturer string only has to contain the value, not equal it.
     */
    public static final String PUSH_PROVIDER_XIAOMI = "XIAOMI";
    public static final String PUSH_PROVIDER_REDMI = "REDMI";
    public static final String PUSH_PROVIDER_VIVO = "VIVO";
    public static final String PUSH_PROVIDER_IQOO = "IQOO";
    public static final String PUSH_PROVIDER_HUAWEI = "HUAWEI";
    public static final String PUSH_PROVIDER_HONOR = "HONOR";

    public static final String PUSH_PROVIDER_OPPO = "OPPO";
    public static final String PUSH_PROVIDER_ONEPLUS = "ONEPLUS";
    public static final String PUSH_PROVIDER_MEIZU = "MEIZU";
    public static final String PUSH_PROVIDER_CHUANGLIAN = "CHUANGLIAN";


    /**
     * Call once with a Context; the vendor helpers run in a fixed order, but their manufacturer
     * checks make the order matter only for logging.
     */
    public static void InitializePush(Context context) {
        MyLog.i(TAG,"注册推送");
        // Umeng push is only used on devices without a vendor push channel
        if (!(Utils.toLowerCase(Build.MANUFACTURER,0,Build.MANUFACTURER.length()).contains(Utils.toLowerCase(PUSH_PROVIDER_XIAOMI,0,PUSH_PROVIDER_XIAOMI.length()))
        ||
        Utils.toLowerCase(Build.MANUFACTURER,0,Build.MANUFACTURER.length()).contains(Utils.toLowerCase(PUSH_PROVIDER_REDMI,0,PUSH_PROVIDER_REDMI.length())))
        &&
        !(Utils.toLowerCase(Build.MANUFACTURER,0,Build.MANUFACTURER.length()).contains(Utils.toLowerCase(PUSH_PROVIDER_VIVO,0,PUSH_PROVIDER_VIVO.length())))
        &&
        !(Utils.toLowerCase(Build.MANUFACTURER,0,Build.MANUFACTURER.length()).contains(Utils.toLowerCase(PUSH_PROVIDER_IQOO,0,PUSH_PROVIDER_IQOO.length())))
        &&
        !(Utils.toLowerCase(Build.MANUFACTURER,0,Build.MANUFACTURER.length()).contains(Utils.toLowerCase(PUSH_PROVIDER_HUAWEI,0,PUSH_PROVIDER_HUAWEI.length()))
        ||
        Utils.toLowerCase(Build.MANUFACTURER,0,Build.MANUFACTURER.length()).contains(Utils.toLowerCase(PUSH_PROVIDER_HONOR,0,PUSH_PROVIDER_HONOR.length())))
        &&
        !(Utils.toLowerCase(Build.MANUFACTURER,0,Build.MANUFACTURER.length()).contains(Utils.toLowerCase(PUSH_PROVIDER_OPPO,0,PUSH_PROVIDER_OPPO.length()))
        ||
        Utils.toLowerCase(Build.MANUFACTURER,0,Build.MANUFACTURER.length()).contains(Utils.toLowerCase(PUSH_PROVIDER_ONEPLUS,0,PUSH_PROVIDER_ONEPLUS.length())))
        ){
            // Example: manufacturer "samsung" contains none of the eight checked values, so every
            // negated test is true and Umeng is registered. "HONOR" matches the Huawei pair and
            // skips it. MEIZU and CHUANGLIAN are not tested, so those devices also reach this
            // branch.
            MyLog.i(TAG,"注册友盟推送");
            registUmPush(context);
        }
        // These four run whether or not Umeng was registered; each returns after a log line when
        // the manufacturer does not match.
        registXioami(context);
        registVivo(context);
        getHWeiToken(context);
        oppoRegister(context,"YOUR_OPPO_APP_KEY","YOUR_OPPO_APP_SECRET");
    }

    /**
     * Xiaomi and Redmi devices share one MiPush registration; any other device only logs.
     */
    private static void registXioami(Context context) {
        MyLog.i(TAG,"手机=="+Utils.toLowerCase(Build.MANUFACTURER,0,Build.MANUFACTURER.length()));
        if(Utils.toLowerCase(Build.MANUFACTURER,0,Build.MANUFACTURER.length()).contains(Utils.toLowerCase(PUSH_PROVIDER_XIAOMI,0,PUSH_PROVIDER_XIAOMI.length()))
|| Utils.toLowerCase(Build.MANUFACTURER,0,Build.MANUFACTURER.length()).contains(Utils.toLowerCase(PUSH_PROVIDER_REDMI,0,PUSH_PROVIDER_REDMI.length()))){
            // MiPush registration is asynchronous, and its result is not handled in this class.
            MiPushClient.registerPush(context, "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY");
        }else{
            MyLog.i(TAG,"不是小米手机");
        }
    }

    /**
     * Vivo and IQOO devices share the VivoPushHelp setup.
     */
    private static void registVivo(Context context) {
        if(Utils.toLowerCase(Build.MANUFACTURER,0,Build.MANUFACTURER.length()).contains(Utils.toLowerCase(PUSH_PROVIDER_VIVO,0,PUSH_PROVIDER_VIVO.length())) ||
                Utils.toLowerCase(Build.MANUFACTURER,0,Build.MANUFACTURER.length()).contains(Utils.toLowerCase(PUSH_PROVIDER_IQOO,0,PUSH_PROVIDER_IQOO.length())) ){
            VivoPushHelp.initVivo(context);
        }else{
            MyLog.i(TAG,"不是Vivo手机");
        }
    }


    /**
     * Huawei and Honor devices both use the HMS token path.
     */
    private static void getHWeiToken(Context context){
        if(Utils.toLowerCase(Build.MANUFACTURER,0,Build.MANUFACTURER.length()).contains(Utils.toLowerCase(PUSH_PROVIDER_HUAWEI,0,PUSH_PROVIDER_HUAWEI.length())) ||
                Utils.toLowerCase(Build.MANUFACTURER,0,Build.MANUFACTURER.length()).contains(Utils.toLowerCase(PUSH_PROVIDER_HONOR,0,PUSH_PROVIDER_HONOR.length())) ){
            // HmsInstanceId.getToken is a blocking network call, so it runs on a new thread
            // instead of the caller's thread.
            new Thread(){
                @Override
                public void run() {
                    try {
                        String token = HmsInstanceId.getInstance(context).getToken("YOUR_HUAWEI_APP_ID", "HCM");
                        // An empty or null token is skipped without a log entry; HuaweiPushHelp is
                        // called only with a non-empty token.
                        if(!TextUtils.isEmpty(token)) {
                            MyLog.i(TAG, "华为推送 get token:" + token);
                            HuaweiPushHelp.initVivo(context,token);
                        }
                    } catch (Exception e) {
                        // All exceptions from the token request are caught here, so a failure ends
                        // the thread quietly after this log line.
                        MyLog.i(TAG, "华为异常错误" + e.toString());
                    }
                }
            }.start();
        }else{
            MyLog.i(TAG,"不是华为手机");
        }
    }


    /**
     * The key and secret are passed straight to OppoPushHelp for OPPO and OnePlus devices.
     */
    private static void oppoRegister(Context context,String oppoAppKey,String oppoAppSecret){
        if(Utils.toLowerCase(Build.MANUFACTURER,0,Build.MANUFACTURER.length()).contains(Utils.toLowerCase(PUSH_PROVIDER_OPPO,0,PUSH_PROVIDER_OPPO.length())) ||
                Utils.toLowerCase(Build.MANUFACTURER,0,Build.MANUFACTURER.length()).contains(Utils.toLowerCase(PUSH_PROVIDER_ONEPLUS,0,PUSH_PROVIDER_ONEPLUS.length())) ){
            OppoPushHelp.initVivo(context,oppoAppKey,oppoAppSecret);
        }else{
            MyLog.i(TAG,"不是oppo手机");
        }
    }


    /**
     * Binds the Tuya account to Umeng as an alias of type "TUYA_SMART", then registers the device
     * with Tuya push through the "umeng" channel.
     */
    private static void registUmPush(Context context) {
        // Without a Tuya account there is no alias to bind, so a null or empty account stops
        // registration here.
        if(RunStatus.userInfo.tuyaAcc == null || RunStatus.userInfo.tuyaAcc.length()<=0) {
            MyLog.e(TAG, "没有涂鸦账户");
            return;
        }
        PushAgent.getInstance(context).getRegistrationId();
        // The existing binding of the same alias is removed before it is set again below. Both
        // calls are asynchronous, and this callback only logs the outcome.
        PushAgent.getInstance(context).deleteAlias(RunStatus.userInfo.tuyaAcc, "TUYA_SMART", new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean b, String s) {
                if(b){
                    MyLog.e(TAG,"UM_PUSH 别名删除成功=\t"+s);
                }else {
                    MyLog.e(TAG,"UM_PUSH 别名删除失败=\t"+s);
                }
            }
        });
        // Tuya registration is started from inside this callback, so it runs only after Umeng
        // reports the alias result, whatever that result is.
        PushAgent.getInstance(context).setAlias(RunStatus.userInfo.tuyaAcc, "TUYA_SMART",new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean data, String message) {
                MyLog.i(TAG,"UM_PUSH onSuccess, data:" + data + ", message:" + message);
                // The account string is used again as the Tuya push identifier, with "umeng"
                // naming the push channel.
                TuyaHomeSdk.getPushInstance().registerDevice(RunStatus.userInfo.tuyaAcc, "umeng", new IResultCallback() {
                    @Override
                    public void onError(String code, String error) {
                        MyLog.e(TAG,"涂鸦推送注册失败code=" + code + ",error=" + error);
                    }

                    @Override
                    public void onSuccess() {
                        MyLog.i(TAG,"涂鸦推送注册成功");
                    }
                });
                MyLog.e(TAG,"涂鸦推送UID = "+TuyaHomeSdk.getUserInstance().getUser().getUid());
            }
        });
    }
}
