/*
 * Lets the user share the device named by the "addr" intent extra with another account given as an
 * email or phone number. When the device maps to a Tuya home id, a worker thread first resolves
 * the recipient's Tuya account and adds it as a home member through the Tuya SDK, and only then
 * posts the share request to the server; otherwise the share request is posted directly. Every
 * outcome reaches the UI thread as a message to MyHandler, which dismisses the waiting dialog
 * shown by share() and either finishes with RESULT_OK or shows an error toast.
 */
package rollup.wifiblelockapp.activity;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.MemberBean;
import com.tuya.smart.home.sdk.bean.MemberWrapperBean;
import com.tuya.smart.sdk.api.ITuyaDataCallback;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.utils.HttpsUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

public class ShareActivity extends BaseActivity implements View.OnClickListener{

	private final String TAG = ShareActivity.class.getSimpleName();
	private static final int MSG_SHARE_SUC = 1;
	private static final int MSG_SHARE_FAIL = 2;
	private static final int MSG_GET_TUYA_ACC_FAIL = 3;
	private static final int MSG_TUYA_ADDMEMBER_FAIL = 4;
	
	private Button backBtn = null;
	private Button okBtn = null;
	private EditText accountEt = null;
	/**
	 * Device address from the launching intent; it is both the key for the Tuya home id lookup and
	 * the device field of the share request.
	 */
	private String addr = null;
	private MyHandler myHandler = null;
	private ImageView shareImage = null;
	private TextView shareCountTv = null;
	private Boolean isGeBlDevice;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		addr = getIntent().getStringExtra("addr");
		isGeBlDevice = getIntent().getBooleanExtra("isGeBlDevice", false);
		initView();
		myHandler = new MyHandler(this);
	}


	private void initView(){
		backBtn = (Button) findViewById(R.id.btn_back);
		okBtn = (Button) findViewById(R.id.btn_ok);
		accountEt = (EditText) findViewById(R.id.et_account);
		
		shareImage = (ImageView) findViewById(R.id.image_share);
		shareCountTv = (TextView) findViewById(R.id.tv_share_count);
		
		// The share count shown is the fixed argument 12 passed to the share_frequency format
		// string.
		shareCountTv.setText(this.getString(R.string.share_frequency, "12"));

		backBtn.setOnClickListener(this);
		okBtn.setOnClickListener(this);
		
		setImageWH();
	}
	
	/**
	 * Sizes the share image from the screen: the base is the smaller of screen width and half the
	 * height, the margin is base/34*2 in integer division, the width is base minus margin and the
	 * height is a fifth of the screen height. For 1080x1920 the base is 960, the margin 28*2 = 56,
	 * the width 904 and the height 384.
	 */
	private void setImageWH(){
		Display dm = this.getWindowManager().getDefaultDisplay();
		Point outSize = new Point();
		dm.getSize(outSize);
		int w = outSize.x;
		int h = outSize.y;
		MyLog.e(TAG, "w = " + w + " h = " + h);
		int spacePX = 0;
		if(w < (h/2))
			spacePX = w/34*2;
		else
			spacePX = (h/2)/34*2;
		int desW = 0;		
		if(w < (h/2))
			desW = w - spacePX;
		else
			desW = (h/2) - spacePX;
		int desH = h/5;
		//设置imageview的宽高
		RelativeLayout.LayoutParams layoutParams =  (RelativeLayout.LayoutParams)shareImage.getLayoutParams();
		MyLog.e(TAG, "desW = " + desW + " desH = " + desH + " spacePX = " + spacePX);
		layoutParams.width = desW;
		layoutParams.height = desH;
		shareImage.setLayoutParams(layoutParams);
		
	}
	
	/**
	 * 获取该锁/网关，涂鸦服务器对应的homeId
	 */
	private long isTuyaDeviceAndReturnHomeId(String  addr){
		// Both branches do the same lookup by sn in tuyaHjjdDevBeans; isGeBlDevice only changes
		// the log text. A result of -1 means no match.
		long homeId = -1; 
		
		//判断是不是 是 新增的涂鸦设备（锁、网关）
		if(isGeBlDevice){
			homeId = isJudgeLowerBlDevice(addr);
			MyLog.i(TAG, "获取出网关下的homeId = " + homeId);
		} else{
			homeId = isJudgeLowerBlDevice(addr);
			MyLog.i(TAG, "获取出智能锁的homeId = " + homeId);
		}
		return homeId;
	}

	/**
	 * 遍历 网关设备列表，判断 addr是不是涂鸦网关添加
	 */
	private long isJudgeLowerBlDevice(String  addr){

		//判断是不是 是 新增的涂鸦设备（锁、网关）
		for (int i = 0; i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {

			// Returns the home id of the first bean whose sn equals addr; with no match the loop
			// ends and -1 is returned, which share() treats as a non-Tuya device because only ids
			// above zero take the Tuya path.
			if(addr.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)){
				return RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
			}
		}
		return -1;
	}

	/**
	 * 遍历 智能锁设备列表，判断 addr是不是涂鸦锁添加
	 */
	private long isJudgeLockBlDevice(String  addr){

		//判断是不是 是 新增的涂鸦设备（锁、网关）
		for (int i = 0; i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
			for(int j = 0; addr != null && RunStatus.userInfo.devices != null && j < RunStatus.userInfo.devices.size(); j++){
				if(addr.equals(RunStatus.userInfo.devices.get(j).getAddr()) &&
						RunStatus.userInfo.devices.get(j).getAddr().equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)){
					return RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
				}
			}
		}
		return -1;
	}

	/**
	 * 将share请求发送给服务器
	 * @param account 被分享的账号
	 */
	private void shareReqRubyserver(final String account){
		
		// Runs the post on its own thread and hands the result back only through the handler
		// helpers, never by touching views here.
		new Thread(){
			public void run() {
				super.run();
		
				HashMap<String, String> maps = new HashMap<String, String>();
				maps.put("device", addr);
				maps.put("user", account);
				String res = HttpsUtils.sendPostResquest(ShareActivity.this, "/iot/share_request", maps, "UTF-8");
				// A null or empty reply is reported with arg1 -2, which the handler turns into
				// text through ErrorCode; a reply that parses but is neither a success nor a
				// failure with a code ends as MSG_SHARE_FAIL with arg1 0, shown as the generic
				// share_fail text.
				if(res != null && res.length() > 0){
					try {
						JSONObject jsonObject = new JSONObject(res);
						if(jsonObject.has("status")) {
							String status = jsonObject.getString("status");
								if("success".equals(status)){
									mySendEmptyMessage(MSG_SHARE_SUC);
									return;
								} else {
									// A failed status without a code, or a response without
									// status, falls through to the generic failure below.
									if(jsonObject.has("code")){
										// The server's code string becomes arg1, so the handler
										// shows ErrorCode's text for that code instead of the
										// generic failure.
										int code = Integer.valueOf(jsonObject.getString("code"));
										Message msg = new Message();
										msg.what = MSG_SHARE_FAIL;
										msg.arg1 = code;
										mySendMessage(msg);
										MyLog.i(TAG, "分享失败， res="+res);
										return;
									}
								}
						} 
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mySendEmptyMessage(MSG_SHARE_FAIL);
				} else {
					Message msg = new Message(); 
					msg.what = MSG_SHARE_FAIL;
					msg.arg1 = -2;
					mySendMessage(msg);
					MyLog.i(TAG, "分享失败， res="+res);
				}
			};
		}.start();
	}

	/**
	 * 获取被分享账号，对应的tuya账号，
	 * @param rubyAcc  被分享的账号
	 */
    private void getTuyaAccByRubyAcc(final String rubyAcc, final long homeId){

        // Calls sendPostResquest directly and reads its reply in place, so share() runs it on a
        // worker thread. A success reply supplies tuya_user, which is added as an admin member of
        // homeId; the return after starting addMember means MSG_GET_TUYA_ACC_FAIL is sent only
        // when the reply is null, empty, unparsable, lacks tuya_user or is not a success.
        HashMap<String, String> map = new HashMap<>();
        map.put("type", "tuya");
        map.put("user", rubyAcc);
        String result = HttpsUtils.sendPostResquest(this, "/iot/extra_info_get", map, "UTF-8");
        MyLog.i(TAG, "PATH_EXTRA_INFO_GET 请求结果:" + result);

        if (result != null && result.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(result);

                if (jsonObject.has("status")) {
                    String status = jsonObject.getString("status");
                    if ("success".equals(status)) {

                        String tuyaUser = jsonObject.getString("tuya_user");

                        MemberWrapperBean.Builder builder = new MemberWrapperBean.Builder();
                        builder.setAccount(tuyaUser);//member账号
                        builder.setAdmin(true);//是否管理员
                        builder.setAutoAccept(false);// 是否系统自动接受
                        builder.setCountryCode("86");//国家码
                        builder.setHomeId(homeId);
                        builder.setRole(1);
                        builder.setNickName("shareUsers");//昵称
                        final MemberWrapperBean bean = builder.build();

                        //向涂鸦服务器请求 增加成员
                        TuyaHomeSdk.getMemberInstance().addMember(bean, new ITuyaDataCallback<MemberBean>() {
                            @Override
                            public void onSuccess(MemberBean result) {
                                MyLog.i(TAG, "TuyaHomeSdk.getMemberInstance().addMember 请求结果: result.getHomeId= " + result.getHomeId());
												  	// 向服务器请求 该用户的share_rquest
                                shareReqRubyserver(rubyAcc);
                            }

                            @Override
                            public void onError(String errorCode, String errorMessage) {
                                // A recipient already in the home is not treated as an error: this
                                // case and onSuccess both go on to the server share request, which
                                // then reports the final result.
                                MyLog.i(TAG, "TuyaHomeSdk.getMemberInstance().addMember 请求失败结果: errorCode= " + errorCode + " errorMessage " + errorMessage);
												   //用户已经在此家庭中
                                if (errorCode.equals("USER_IS_IN_FAMILY_GROUP")) {
												  	 // 向服务器请求 该用户的share_rquest
                                    shareReqRubyserver(rubyAcc);
                                } else {
                                    mySendEmptyMessage(MSG_TUYA_ADDMEMBER_FAIL);
                                }
                            }
                        });
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mySendEmptyMessage(MSG_GET_TUYA_ACC_FAIL);
    }
	
	private void share(){
		// Checks run in order: empty input, then email-or-phone format, then sharing to one's own
		// account or email; each failure shows its own toast and makes no network call.
		final String account = accountEt.getText().toString();
		if(account.length() > 0) {
			if(Utils.isEmailAddr(account) || Utils.isPhoneNum(account)){//是邮箱或手机号
				if(account.equals(RunStatus.userInfo.account) || account.equals(RunStatus.userInfo.email)){
					showToast(ShareActivity.this,getString(R.string.cannot_share_to_self));
				} else  {
					//分享前，判断mac地址是不是涂鸦设备，如果是 则需要向涂鸦服务器增加成员
					showWaitingDialog();
					// The waiting dialog shown just above stays up until MyHandler receives a
					// success or failure message.
					final long homeId = isTuyaDeviceAndReturnHomeId(addr);//请求涂鸦 增加成员前，先获取该设备所对应的涂鸦homeid
					MyLog.i(TAG, "homeId == " + homeId + " addr = " + addr);
					// Home ids above zero take the Tuya path on a new thread, since
					// getTuyaAccByRubyAcc posts and reads its reply in place; shareReqRubyserver
					// starts its own thread, so the other branch calls it directly.
					if(homeId > 0){

						//获取被分享账号，对应的tuya账号，涂鸦服务器增加成员时，需要使用被分享账号对于的涂鸦账号。
									new Thread() {
										public void run() {
											super.run();
											MyLog.i(TAG, "获取被分享账号对应的tuya账号" + " user == " + account + " homeId = " + homeId);
											getTuyaAccByRubyAcc(account, homeId);
										};
									}.start();
					} else {
						//向服务器请求 该用户的share_rquest
						shareReqRubyserver(account);
					}
				}
			} else {
				showToast(ShareActivity.this,getString(R.string.name_match_pass_error));
			}
		} else {
			showToast(ShareActivity.this,getString(R.string.input_share_account));
		}
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_ok:
			// Network availability is checked before share(), so the waiting dialog is not shown
			// when offline.
			if (Utils.IsHaveInternet(ShareActivity.this)) {
			    share();
			} else {
			    showToast(ShareActivity.this,this.getString(R.string.net_unavailable));
			}
			break;
		}
	}	
	
	
	@Override
	protected void onDestroy() {
		// Clearing queued messages and nulling the handler makes the send helpers drop any result
		// a worker thread delivers after the screen is destroyed.
		if(myHandler != null){
			myHandler.removeCallbacksAndMessages(null);
			myHandler = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Holds the activity through a WeakReference and ignores messages once it has been collected.
	 */
	private static class MyHandler extends Handler{
		WeakReference<ShareActivity> activityRef = null; 
		 public MyHandler(ShareActivity activity){
		    	activityRef = new WeakReference<ShareActivity>(activity);
		 }
		 @Override
	     public void handleMessage(Message msg) {
			 if(activityRef.get() == null){
				 return;
			 }
			 switch(msg.what){
			 case MSG_SHARE_SUC:
				 activityRef.get().dismissWaitingDialog();
				 activityRef.get().setResult(RESULT_OK);
				 activityRef.get().finish();
				 break;
			case MSG_TUYA_ADDMEMBER_FAIL:
			case MSG_GET_TUYA_ACC_FAIL:
			 case MSG_SHARE_FAIL:
				 activityRef.get().dismissWaitingDialog();
				 String str = "";
				 // A nonzero arg1 carries a server code or the -2 transport marker, translated by
				 // ErrorCode; arg1 0, as in both Tuya failures and the generic share failure,
				 // shows share_fail.
				 if(msg.arg1 != 0){
					 str = ErrorCode.getHttpErrorString(activityRef.get(), msg.arg1);
				 } else {
					 str = activityRef.get().getString(R.string.share_fail);
				 }
				 activityRef.get().showToast(activityRef.get(), str);
				 break;
			 }
		 }
	 }
	private void mySendMessage(Message msg){
		if(myHandler != null){
			myHandler.sendMessage(msg);
		}
	}
	private void mySendEmptyMessage(int what){
		if(myHandler != null){
			myHandler.sendEmptyMessage(what);
		}
	}
}
