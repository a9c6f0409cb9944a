/*
 * Application object that decides at startup, from the SpUtils.getPrivacyPolicyTip flag, how much
 * to set up. Only when the flag is true and the process name equals the package name does it
 * become the default uncaught-exception handler and start the push and Tuya SDKs. A static
 * activity list, filled by callers of addActivity, backs the top, below-top, search and finish-all
 * methods. logout releases login state, BackService, SDK and MQTT resources, then opens
 * LoginActivity and may kill the process. A crash turns package info, Build fields, stack traces
 * and cached logs into a report that is uploaded and written to a file, and then the process is
 * killed.
 */
package rollup.wifiblelockapp.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;

import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.optimus.sdk.TuyaOptimusSdk;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.utils.UMUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rollup.wifiblelockapp.activity.LoginActivity;
import rollup.wifiblelockapp.activity.MainFragmentActivity;
import rollup.wifiblelockapp.activity.tuyaT31.TuyaT31DeviceDetailActivity;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.mqtt.MqttManager;
import rollup.wifiblelockapp.service.BackService;
import rollup.wifiblelockapp.tuya.utils.CameraDoorbellManager;
import rollup.wifiblelockapp.tuya.utils.FrescoManager;
import rollup.wifiblelockapp.umeng.PushHelper;
import rollup.wifiblelockapp.utils.HttpsUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapp.utils.Utils;

/**
 * MainApplication
 *
 */
public class MainApplication extends Application implements Thread.UncaughtExceptionHandler {
	private final static String TAG = "MainApplication";
	/**
	 * 设备参数信息
	 */
	private Map<String, String> infos = new HashMap<String, String>();
	/**
	 * 保存Activity对象
	 */
    private static ArrayList<Activity> activities;
	
	public static int killBySystem = -1;

	/**
	 * With the flag false, only instance, serviceIntent and an empty activity list are set; no SDK
	 * starts and the default crash handler stays in place.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		boolean isFirst = SpUtils.getPrivacyPolicyTip(MainApplication.this);
		if(isFirst){
			// A null name, as when the pid is not listed, is treated like a secondary process:
			// instance, serviceIntent and activities stay unset in that process.
			String processName = getProcessName(MainApplication.this, android.os.Process.myPid());
			//防止产生多个Application
			if (processName == null || !processName.equals(getPackageName())) {
				return;
			}
			MainApplication.instance = this;

			MyLog.i(TAG, "============MainApplication onCreate==========");
			serviceIntent = new Intent(MainApplication.this, BackService.class);
			// From here every uncaught exception in this process goes to uncaughtException below.
			Thread.setDefaultUncaughtExceptionHandler(this);
			initUmengSDK();
			// 初始化涂鸦SDK
			initTuya();
			activities = new ArrayList<Activity>();
		}else {
			MainApplication.instance = this;
			MyLog.i(TAG, "============MainApplication onCreate(The first run without agree privacy==========");
			serviceIntent = new Intent(MainApplication.this, BackService.class);
			activities = new ArrayList<Activity>();
		}
	}

	/**
	 * Scans running app processes for the pid; returns null if the system gives no list or nothing
	 * matches.
	 */
	private String getProcessName(Context cxt, int pid) {
		ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
		if (runningApps == null) {
			return null;
		}
		for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
			if (procInfo.pid == pid) {
				return procInfo.processName;
			}
		}
		return null;
	}
	/**
	 * 初始化涂鸦SDK
	 */
	private void initTuya() {
		boolean isFirst = SpUtils.getPrivacyPolicyTip(MainApplication.this);
		if(!isFirst){
			return;
		}
		TuyaHomeSdk.init(this);
		// Debug mode is false either way; only the MyLog-debug branch also calls
		// MyLog.isWriteFile().
		if (MyLog.isDebugEnable()){
			TuyaHomeSdk.setDebugMode(false);
			MyLog.isWriteFile();
		}else {
			TuyaHomeSdk.setDebugMode(false);
		}
		// Optimus 初始化
		TuyaOptimusSdk.init(this);

		//初始化FrescoManager
		FrescoManager.initFresco(MainApplication.this);
	}

	//启动后台通信服务
	private static Intent serviceIntent;

	public void startService() {
		startService(serviceIntent);
	}

	public void stopServcie() {
		stopService(serviceIntent);
	}

	/**
	 * 友盟统计接口
	 */
	private void initUmengSDK() {
		// [可选]设置日志开关
		UMConfigure.setLogEnabled(true);
		// preInit runs regardless of the flag; the full PushHelper.init below waits until the flag
		// is true.
		PushHelper.preInit(MainApplication.this);
		//初始化推送
		boolean isFirst = SpUtils.getPrivacyPolicyTip(MainApplication.this);
		if(!isFirst){
			return;
		}
		// The thread is not joined, so onCreate may return before push initialisation completes.
		if (UMUtils.isMainProgress(this)) {
			//主进程中在子线程初始化
			new Thread(new Runnable() {
				@Override
				public void run() {
					PushHelper.init(getApplicationContext());
				}
			}).start();
		} else {
			//非主进程直接初始化
			PushHelper.init(getApplicationContext());
		}
	}

	/**
	 * 添加Activity进Activity List
	 *
	 * @param activity
	 */
	public void addActivity(Activity activity) {
	    // Duplicates are skipped and insertion order is kept, so the getters below treat the last
	    // element as the top.
	    if (!activities.contains(activity)) {
	    	activities.add(activity);
		}
	}

	/**
	 * 从Activity List 中移除Activity
	 *
	 * @param activity
	 */
	public void removeActivity(Activity activity) {
		if (activities.contains(activity)) {
			activities.remove(activity);
		}
	}

    /**
     * 移除最后一个activity
     */
	public void removeTopActivity(){
        if(activities.size() > 0)
            activities.remove(activities.size() - 1);
    }

	/**
	 * 结束所有Activity
	 */
	public void exitAllActivity() {
		// Each listed activity is asked to finish, then the list is emptied so top queries return
		// null.
		for (Activity activity : activities) {
			if (activity != null) {
				activity.finish();
			}
		}
		activities.clear();
	}

	/**
	 * 获取栈的倒数第二个activity
	 *
	 * @return
	 */
	public Activity getBellowTopActivity() {
		// For the list [A, B, C] this returns B; fewer than two entries, or a null list, give
		// null.
		if (activities != null && activities.size() > 1) {
			return activities.get(activities.size() - 2);
		}
		return null;
	}

	/**
	 *  判断栈顶是否为涂鸦T31设备详情页且计数不为0
	 * @return
	 */
	public boolean isTuyaT31DeviceDetailActivityTop() {
		if(activities != null && activities.size() > 0) {
			// True only when the last-added activity is a TuyaT31DeviceDetailActivity and
			// RunStatus.counStartAcitivty is nonzero.
			if (activities.get(activities.size() - 1) instanceof TuyaT31DeviceDetailActivity && RunStatus.counStartAcitivty != 0x00) {
				return true;
			}
		}
		return false;
	}
	public boolean hasInstanceOfMainFragmentActivity(){
		for (int i = 0; activities != null && i < activities.size(); i++) {
			Activity activity = activities.get(i);
			if(activity instanceof MainFragmentActivity){
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取栈的最顶端activity
	 *
	 * @return
	 */
	public Activity getTopActivity() {
		if(activities != null && activities.size() > 0) {
		    return activities.get(activities.size() - 1);
        }
		return null;
	}

	/**
	 * 注销
	 *
	 * @param needKill true：需要杀掉进程，false：不需要杀掉进程
	 */
	public void logout(boolean needKill) {
		// Steps run in this order: clear in-memory account and home, stop BackService, release
		// camera and Tuya SDK, store the logged-out state and clear finger and gesture settings,
		// reset codes, release MQTT, then open LoginActivity.
		MyLog.i(TAG, "======logout=====needKill=" + needKill);
		RunStatus.userInfo.account = null;
		RunStatus.userInfo.email = null;
		RunStatus.userInfo.psd = null;
		RunStatus.currentHomeId = 0;
		RunStatus.isLoginStatus = false;
		//停止后台APP服务
		instance.stopServcie();
        // 释放门铃摄像头资源
        CameraDoorbellManager.getInstance().deInit();
		// 涂鸦释放资源
		TuyaHomeSdk.onDestroy();
		//退出登录后修改登录状态
		SpUtils.setLoginStatus(getInstance(), false);
		// The device list may be null, so it is cleared only when present.
		if(RunStatus.userInfo.devices != null){
			RunStatus.userInfo.devices.clear();
		}
		RunStatus.userInfo.deviceCount = 0;
		SpUtils.setAllowFinger(getInstance(), false);
		SpUtils.setAllowGesture(getInstance(), false);
		SpUtils.setGesturePsd(getInstance(), null);
		RunStatus.timeCancelCode = 0;
		RunStatus.timeBindingCode = 0;
		RunStatus.accountBindingCode = null;
		//释放MQTT资源
		MqttManager.getInstance().release();

		// Only the needKill path finishes the listed activities first and, after opening
		// LoginActivity, ends the process with killProcess and System.exit(0).
		if(needKill){
			//关闭所有Activity
			instance.exitAllActivity();
			//手动跳转到登录页面
			Intent intent = new Intent(getInstance(), LoginActivity.class);
			// Starting from the application context needs FLAG_ACTIVITY_NEW_TASK;
			// FLAG_ACTIVITY_CLEAR_TASK makes LoginActivity the root of a fresh task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			getInstance().startActivity(intent);

			//完全退出应该杀掉进程
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}else{
			//手动跳转到登录页面
			Intent intent = new Intent(getInstance(), LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			getInstance().startActivity(intent);
		}

	}

	//实例对象
	private static MainApplication instance = null;

	/**
	 * Null before onCreate runs, and in any process where onCreate returned early.
	 */
	public static MainApplication getInstance(){
		return instance;
	};

	/**
	 * 当UncaughtException发生时会转入该函数来处理
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable t) {
		// With the flag false nothing is reported and the process is not killed here.
		boolean isFirst = SpUtils.getPrivacyPolicyTip(MainApplication.this);
		if(!isFirst){
			return;
		}
		collectDeviceInfo();//收集设备参数信息
		saveCrashInfo2File(t);//保存错误报告文件
		exitAllActivity();//退出所有Activity
		// The 2000 ms sleep is the only window in which the upload thread started by
		// saveCrashInfo2File can run before the process is killed.
		SystemClock.sleep(2000);
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
		System.gc();

	}

	/**
	 * 收集设备参数信息
	 *
	 *
	 */
	public void collectDeviceInfo() {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_ACTIVITIES);
			// A missing package entry leaves the version keys out; a null versionName is stored as
			// the text "null", and versionCode 12 as "12".
			if (pi != null) {
				String versionName = pi.versionName == null ? "null"
						: pi.versionName;
				String versionCode = pi.versionCode + "";
				infos.put("versionName", versionName);
				infos.put("versionCode", versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			MyLog.e(TAG, "an error occured when collect package info", e);
		}
		// Fields are read with a null receiver, which suits static fields; a field that throws,
		// including a null value failing on toString, is logged and skipped. Keys are field names,
		// so repeated calls overwrite entries.
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				infos.put(field.getName(), field.get(null).toString());
				MyLog.d(TAG, field.getName() + " : " + field.get(null));
			} catch (Exception e) {
				MyLog.e(TAG, "an error occured when collect crash info", e);
			}
		}
	}

	/**
	 * 保存错误信息到文件中
	 *
	 * @param ex
	 * @return 返回文件名称
	 */
	private String saveCrashInfo2File(Throwable ex) {

		// Layout: package name, one key=value line per infos entry in HashMap order rather than
		// insertion order, then stack traces, then cached logs.
		final StringBuffer sb = new StringBuffer();
		sb.append(getApplicationContext().getPackageName());
		for (Map.Entry<String, String> entry : infos.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			sb.append(key + "=" + value + "\n");
		}

		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		// The first trace already lists the causes; each cause is then printed again on its own.
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		String result = writer.toString();
		sb.append(result);

		//写入APP自身服务器
		int size = MyLog.getLogCacheSize();
		// Appends cached entries 0 to size-1, each after a newline, skipping nulls; a size of 0
		// adds nothing.
		for(int i = 0 ; i < size; i ++){
			String log = SpUtils.getLog(i);
			if(log != null){
				sb.append("\n");
				sb.append(log);
			}
		}
		// sb is complete before this thread starts, so the text uploaded under the "log" key
		// matches the file written below.
		Thread writeCrashThread=new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String,String> params = new HashMap<String,String>();
				params.put("log",sb.toString());
				String result = HttpsUtils.sendPostResquest(MainApplication.this, "/iot/write_log", params,"UTF-8");
				MyLog.i(TAG, "日志上传结果：" +  result);
			}
		});
		writeCrashThread.start();
		//写入的本地文件
		try {
			// The file is written only when external storage is mounted; otherwise the file name
			// is still returned.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				String path = Utils.getStorageDir() + File.separator;
				File dir = new File(path);
				if (!dir.exists()) {
					dir.mkdirs();
				}

				// Deleting first means only the latest crash report is kept.
				File failFile = new File(path + "crash-WIFIBLELOCKAPP.txt");
				if (failFile.exists()) {
					failFile.delete();
				}

				FileOutputStream fos = new FileOutputStream(path + "crash-WIFIBLELOCKAPP.txt");
				fos.write(sb.toString().getBytes());
				fos.close();
			}
			return "crash-WIFIBLELOCKAPP.txt";
		} catch (Exception e) {
			MyLog.e(TAG, "an error occured while writing file...", e);
			// null is returned only when writing throws; the upload has already started either
			// way.
			return null;
		}
	}
}
