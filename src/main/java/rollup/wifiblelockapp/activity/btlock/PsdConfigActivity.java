/*
 * Shows and manages the passwords stored on the current Bluetooth lock, five at a time, in a
 * pull-to-refresh list. Refresh, load-more, delete and clear-all each build a request with
 * BlueProfile, store it in listBytes and call the inherited sendMessage(). Fetches also start a
 * 5-second timer. Replies arrive in handlerBackMsg, which parses records into psds, the list
 * shared with the adapter. It then posts to MyHandler, which stops the timer and ends the
 * spinners. isSysWithDev stays false from each fetch until its reply, and only while it is true
 * can the add screen be opened.
 */
package rollup.wifiblelockapp.activity.btlock;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sch.rfview.AnimRFRecyclerView;
import com.sch.rfview.manager.AnimRFLinearLayoutManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import rollup.wifiblelockapp.activity.BlueBaseActivity;
import rollup.wifiblelockapp.adpter.PsdConfigAdp;
import rollup.wifiblelockapp.bean.LockDevice;
import rollup.wifiblelockapp.bean.PsdBean;
import rollup.wifiblelockapp.bluetooth.BlueProfile;
import rollup.wifiblelockapp.bluetooth.BlueProfileBackData;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.database.DBUtils;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

/**
 * 密码配置
 */
public class PsdConfigActivity extends BlueBaseActivity implements PsdConfigAdp.OnDelete, View.OnClickListener{

	private final String TAG = PsdConfigActivity.class.getSimpleName();

	/**
	 * Request code for AddPsdActivity; onActivityResult reloads the list only when this code comes
	 * back with RESULT_OK.
	 */
	private final int REQEST_CODE = 1000;
	private final int REQEST_RESULT = 1001;
	private TextView infoTV = null;
	private RelativeLayout noDataRl = null;
	private Button backBtn = null, clearBtn = null;
	private AnimRFRecyclerView recyclerView = null;
	private TextView irisAddTv = null;
	private RelativeLayout addPsdRl = null, addDeviceRl = null;
	private PsdConfigAdp adp = null;
	private ArrayList<PsdBean> psds = null;  //密码列表

	private MyHandler myHandler = null;
	private int deletingPosition = -1;  //正在删除的密码位置
	private boolean isSysWithDev = false;  //与锁是否同步完成
	/**
	 * Mark which spinner is running so the reply or timeout ends the right one; a reply during a
	 * refresh also replaces psds instead of appending to it.
	 */
	private boolean isFreshing = false, isLoading = false;
	/**
	 * Total count the lock reports in bytes 1–2 of a fetch reply, not psds.size(); the add button
	 * compares it with ConstantValue.MAX_PSD_NUMS.
	 */
	private int totolCount = 0;   //密码总数
	private LockDevice lockDevice = null; //选中的锁具

	//超时计时器
	private Timer timeoutTimer = null;
	/**
	 * Only one confirmation dialog is kept; delete and clear-all dismiss a showing one before
	 * replacing it, and onDestroy dismisses it.
	 */
	private Dialog dialog = null;

	/**
	 * Holds the activity through a WeakReference so queued messages do not keep a destroyed screen
	 * alive; each case returns early once the reference is cleared.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<PsdConfigActivity> wf = null;
		public MyHandler(PsdConfigActivity m) {
			wf = new WeakReference<PsdConfigActivity>(m);
		}
		@Override
		public void handleMessage(Message msg) {
			if (wf.get() == null) {
				return;
			}
			switch (msg.what) {
									
				case MSG_UPDATE_LIST:  //更新UI
					wf.get().pauseTiming();
					wf.get().recyclerView.getAdapter().notifyDataSetChanged();
					if(wf.get().isFreshing){
						wf.get().isFreshing = false;
						wf.get().recyclerView.refreshComplate();
					}
					if(wf.get().isLoading){
						wf.get().isLoading = false;
						wf.get().recyclerView.loadMoreComplate();
					}
					break;
												
				// Shows the retry text only when nothing is listed yet, so a failed load-more
				// keeps the rows already shown. A timeout arrives with arg1 0 and so shows no
				// toast. Posting MSG_UPDATE_LIST at the end stops the spinners.
				case MSG_GET_PSDS_FAIL: //获取密码列表失败
					wf.get().pauseTiming();
					if (wf.get().psds.size() == 0) {
						wf.get().infoTV.setText(R.string.error_and_retry);
						wf.get().noDataRl.setVisibility(View.VISIBLE);
					}
					if(wf.get().pd.isShowing()){
						wf.get().pd.dismiss();
					}

					if(msg.arg1>0) {
						wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), msg.arg1));
					}
					sendEmptyMessage(MSG_UPDATE_LIST);
					break;
						
						// Only hides the progress dialog and reports the error code; the list is
						// left as it was.
						case MSG_GET_DELETE_FAIL:   //删除密码失败
							if (wf.get().pd.isShowing()) {
								wf.get().pd.dismiss();
							}
							if(msg.arg1>0) {
								wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(),msg.arg1));
							}
					break;
					
				// Fired by the timer in startTiming when no reply arrived within 5000 ms; it is
				// handled through the same path as a failed fetch.
				case MSG_FACE_REGIST_TIMEOUT: //计时超时
					MyLog.i(wf.get().TAG,"计时器触发");
					sendEmptyMessage(MSG_GET_PSDS_FAIL);
					break;
			}
		}
	}
	
	private static final int MSG_UPDATE_LIST = 1, MSG_GET_PSDS_FAIL = 2, MSG_GET_DELETE_FAIL = 3, MSG_FACE_REGIST_TIMEOUT = 4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_psd_config);
		lockDevice = getIntent().getParcelableExtra("device");
		infoTV = findViewById(R.id.tv_info);
		noDataRl = findViewById(R.id.rl_no_data);
		backBtn = findViewById(R.id.btn_back);
		clearBtn = findViewById(R.id.btn_clear);
		recyclerView = findViewById(R.id.animrfrecyclerview);
		irisAddTv = findViewById(R.id.tv_iris_add);
		addPsdRl = findViewById(R.id.rl_add_psd);
		addDeviceRl = findViewById(R.id.rl_add_device);
		backBtn.setOnClickListener(this);
		clearBtn.setOnClickListener(this);
		addPsdRl.setOnClickListener(this);
		addDeviceRl.setOnClickListener(this);
		psds = new ArrayList<>();
		adp = new PsdConfigAdp(this, psds, this);
		myHandler = new MyHandler(this);
		// Called by the base class when a send times out: it marks the screen unsynced and ends
		// any running refresh or load-more spinner, without going through MyHandler.
		sendMsgTimeoutCallback = new SendMsgTimeoutCallback() {
			@Override
			public void sendMsgTimeout() {
				isSysWithDev = false;
				if(isFreshing) {
					recyclerView.getAdapter().notifyDataSetChanged();
					recyclerView.refreshComplate();
					isFreshing = false;
				}
				if(isLoading) {
					isLoading = false;
					recyclerView.getAdapter().notifyDataSetChanged();
					recyclerView.loadMoreComplate();
				}
			}
		};

		AnimRFLinearLayoutManager manager = new AnimRFLinearLayoutManager(this);
		recyclerView.setLayoutManager(manager);
		recyclerView.setAdapter(adp);
		//添加加载更多布局
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setGravity(Gravity.CENTER);
		linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		ProgressBar progressBar = new ProgressBar(this,null,android.R.attr.progressBarStyleSmall);
		linearLayout.addView(progressBar);
		// Footer with a small spinner, shown by the list while load-more runs.
		recyclerView.addFootView(linearLayout);

		//设置下拉刷新与加载更多监听器
		recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
			//下拉刷新
			@Override
			public void onRefresh(){

				// Adding stays blocked until the reply sets isSysWithDev again.
				isSysWithDev = false;
				isFreshing = true;
				refreshDatas();
			}

			@Override
			public void onLoadMore() {  //开始加载更多

				isSysWithDev = false;
				isLoading = true;
				loadmoreDatas();
			}
		});
		//获取密码列表
		recyclerView.setRefresh(true);

	}

/** 刷新--重头同步 */
	private void refreshDatas() {
		// Refresh sends 0xFFFF as the start value, while load-more sends the id after the last row
		// shown.
		startTiming();
		listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetPsds(
				RunStatus.currentLock.getUserIMEI(), 0xFFFF, (byte) 5));
		sendMessage();
	}
	
/** 加载更多 */
	private void loadmoreDatas() {
		startTiming();
		// 读取数据记录并转换成List列表
		if (psds.size() != 0) {
			// Pages on from the last id shown: if the last row has id 12, the request starts at 13
			// and asks with the value 5.
			byte[] list = BlueProfile.getInstance().contentGetPsds(RunStatus.currentLock.getUserIMEI(),
					psds.get(psds.size() - 1).getId() + 1, (byte) 5);
			listBytes = BlueProfile.getInstance().requestData(list);
            sendMessage();
		} else {
			// With nothing listed there is no id to page from, so the spinner ends at once and the
			// screen counts as synced.
			recyclerView.loadMoreComplate();
			isLoading = false;
			isSysWithDev = true;
		}
	}
	
	/**
	 * Same fetch as refresh, but with the caller's byte in place of 5; used after a password is
	 * added.
	 */
	private void queryAssignmentBytes(byte cmd) {
		startTiming();
		listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetPsds(
				RunStatus.currentLock.getUserIMEI(), 0xFFFF, cmd));
        sendMessage();
	}
	
	
	
	
	/** 开始计时 */
	private void startTiming() {
		// Cancels any earlier timer first, so at most one timeout is pending per request.
		pauseTiming();
		timeoutTimer = new Timer();
		MyLog.i(TAG,"开始计时");
		// The TimerTask runs on the Timer's own thread, so it only posts a message and leaves all
		// UI work to MyHandler.
		timeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mySendEmptyMessage(MSG_FACE_REGIST_TIMEOUT);
			}
		}, 5000);
	}
	
	/**
	 * The cancelled Timer is not cleared, so calling this again just cancels it again.
	 */
	private void pauseTiming() {
		if (timeoutTimer != null) {
			MyLog.i(TAG,"停止计时");
			timeoutTimer.cancel();
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onDestroy() {
		// Cancels the timer and drops queued messages so no timeout or update reaches the views
		// after destruction.
		pauseTiming();  //密码计时
		sendMsgTimeoutCallback = null;
		if (myHandler != null)
			myHandler.removeCallbacksAndMessages(null);
		if(dialog != null && dialog.isShowing())
			dialog.dismiss();
		super.onDestroy();
	}
	
	
	
	
	
	
	/**
	 * Handles the reply for the last request. Byte 0 of data is the status (0 for success).
	 * getDataType() picks between the fetch branch and the delete branch; any other type only
	 * hides the progress dialog.
	 */
	@Override
	public void handlerBackMsg() {
		super.handlerBackMsg();
		byte funNum = BlueProfileBackData.getInstance().getDataType();
		MyLog.d(TAG, "指纹 dataType结果=" + funNum);

		if (ConstantValue.FUNC_GET_PSD == funNum) {  //获取密码
			MyLog.d(TAG, "解析密码结果=" + (data[0] & 0xff));
			if (data[0] == 0) {
				int totalCount = data[3];
				MyLog.d(TAG, "解析密码列表数=" + totalCount);
				// Byte 3 is the number of records in this page; zero means the lock returned no
				// more passwords.
				if (totalCount > 0) {
					if(isFreshing){
						psds.clear();
					}
					noDataRl.setVisibility(View.GONE);
					recyclerView.setVisibility(View.VISIBLE);
					// Parsing runs here on the handler's thread. MSG_UPDATE_LIST then stops the
					// timeout and ends the refresh or load-more spinner on the handler.
					phasePsds(data);
					mySendEmptyMessage(MSG_UPDATE_LIST);
				} else {
					// A refresh that returns no records empties the list; a load-more that returns
					// none keeps it.
					if(psds != null && isFreshing) {
						psds.clear();
						recyclerView.getAdapter().notifyDataSetChanged();
					}
					if (psds.size() == 0) {
						infoTV.setText(getString(R.string.no_data_lock_add, getString(R.string.password)));
						noDataRl.setVisibility(View.VISIBLE);
						recyclerView.setVisibility(View.VISIBLE);
						if(pd.isShowing())
							pd.dismiss();
					}
                    mySendEmptyMessage(MSG_UPDATE_LIST);
				}
			} else {  //失败
                Message message = new Message();
                message.what = MSG_GET_PSDS_FAIL;
                // The status is masked to unsigned so error codes above 127 stay positive, e.g.
                // byte 0xFE becomes 254, and the handler shows a toast only for arg1 > 0.
                message.arg1 = (data[0] & 0xff);
                if(myHandler != null)
                    mySendMessage(message);
			}
			isSysWithDev = true;
		} else if (ConstantValue.FUNC_DEL_PSD == funNum) {
			MyLog.i(TAG, "FUNC_DEL_FINGER_PRINT---删除结果：" + data[0]);
			if (data[0] == 0) {
				showToast(PsdConfigActivity.this, getString(R.string.suc));
				// deletingPosition is -1 after a clear-all request, which resets it. In that
				// case success empties the whole list.
				if(deletingPosition >= 0){
					// The database row is removed by the id of the row being deleted before that
					// row leaves psds, because the id is read through the stored position.
					DBUtils.deleteLockPsdInfo(this, RunStatus.currentLock.getDeviceAddr(), psds.get(deletingPosition).getId());
					psds.remove(deletingPosition);
					if (totolCount > 0) totolCount--;
					if(psds.size() <= 0) {
						infoTV.setText(getString(R.string.no_data_lock_add, getString(R.string.password)));
						noDataRl.setVisibility(View.VISIBLE);
					}
					deletingPosition = -1;
				}else {
                    // Clear-all success also removes every stored password of this lock address
                    // from the database.
                    DBUtils.deleteAllLockPsdInfo(this, RunStatus.currentLock.getDeviceAddr());
                    psds.clear();
                    totolCount = 0;
                    noDataRl.setVisibility(View.VISIBLE);
                }
				recyclerView.getAdapter().notifyDataSetChanged();
			}else {
			    Message message = new Message();
			    message.what = MSG_GET_DELETE_FAIL;
			    deletingPosition = -1;
                message.arg1 = (data[0] & 0xff);
                if(myHandler != null)
                    mySendMessage(message);
            }
			// Dismissed on success and failure alike, and isSysWithDev is set again afterwards.
			pd.dismiss();
			isSysWithDev = true;
		}else {
			MyLog.e(TAG, "handlerBackMsg  ERROR!!!!");
			if(pd.isShowing())
				pd.dismiss();
		}
	}
	
	
	/** 解析密码列表 */
	private void phasePsds(byte[] bytes) {
		//总数
		totolCount = ((bytes[1] & 0xff) << 8) + (bytes[2] & 0xff);
		//返回列表数
		byte backCount = bytes[3];
		// Records start after status (byte 0), total (bytes 1–2) and page count (byte 3). Each
		// record takes 47 bytes: 2-byte id, 10-byte name, 1 skipped byte, two 4-byte times, 1
		// length byte and a 25-byte password area.
		int position = 4;
		for (int i = 0; i < backCount; i++) {
			// Big-endian 16-bit id: bytes 0x01 0x0A give 256 + 10 = 266.
			int id = ((bytes[position++] & 0xff) << 8) + (bytes[position++] & 0xff);
			//名字
			StringBuffer nameStringBuffer = new StringBuffer();
	        // The name ends at the first zero byte or after 10 bytes; each byte becomes one char,
	        // so only single-byte text reads correctly.
	        for (int j = 0; j < 10; j++) {
				if (bytes[position + j] == '\0') {
					break;
				}else {
					nameStringBuffer.append((char) bytes[position + j]);
				}
			}
	        // The full 10 bytes are skipped even when the name ended early, keeping later fields
	        // aligned.
	        position += 10;
	        //未知
	        position += 1;
	        //长期密码开始日期--结束日期
	        long validityStart = ((bytes[position++] & 0xffL) << 24) + ((bytes[position++] & 0xff) << 16) + ((bytes[position++] & 0xff) << 8) + (bytes[position++] & 0xff);
	        // The top byte is masked with 0xffL so the value stays positive: bytes 80 00 00 00
	        // give 2147483648 instead of a negative int.
	        long validityEnd = ((bytes[position++] & 0xffL) << 24) + ((bytes[position++] & 0xff) << 16) + ((bytes[position++] & 0xff) << 8) + (bytes[position++] & 0xff);
	        //密码长度
	        int unknown1 = bytes[position++] & 0xff;
	        // Only the first length bytes of the 25-byte password area are copied; position then
	        // skips the whole area.
	        byte[] temporaryBytes = new byte[unknown1];
	        System.arraycopy(bytes, position, temporaryBytes, 0, unknown1);
	        //密码区域
	        position += 25;
	        //动态时间类型,可能是开始--结束
	        String recurringStartDate = null, singleEndData = null;
	        // A zero start time keeps type 1 with null dates. Any other start sets type 0 and
	        // formats both times, read as seconds and multiplied by 1000 into milliseconds.
	        int type = 1;
	        if(validityStart != 0){
				recurringStartDate = Utils.getTimeStringFromTimeStamp(validityStart*1000,"yyyy.MM.dd HH:mm:ss");
	        	singleEndData = Utils.getTimeStringFromTimeStamp(validityEnd*1000,"yyyy.MM.dd HH:mm:ss");
	        	type = 0;
	        }
	        // Decoded with the platform default charset.
	        String psd = new String(temporaryBytes);
	        PsdBean psdBean = new PsdBean(id, psd, nameStringBuffer.toString(), recurringStartDate, singleEndData,type);
	        this.psds.add(psdBean);
		}
	}
	
	


	@Override
	protected void onStop() {
		if(pd.isShowing())
			pd.dismiss();
		super.onStop();
	}


	/**
	 * After a password is added, the list is fetched again with command byte 0x01 and the refresh
	 * spinner is shown.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		MyLog.i(TAG, "onActivityResult---回调");
		if (requestCode == REQEST_CODE && resultCode == Activity.RESULT_OK) {
			MyLog.i(TAG, "回调成功");
			queryAssignmentBytes((byte) 0x01);
			recyclerView.setRefresh(true);
			recyclerView.getAdapter().notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	
	
	
	@Override
	public void delete(final int position) {
		// Ignores positions beyond the list, e.g. a stale callback after the rows changed.
		if(psds == null || psds.size() <= position)
			return;
		String string = getString(R.string.delete_check);
		// With one password left, the warning text is the one about deleting the administrator
		// password.
		if(psds.size() <= 1){
			string = getString(R.string.administrator_password_delete);
		}
		if(dialog != null && dialog.isShowing())
            dialog.dismiss();
		dialog = DialogUtils.get2ButtonDialog(this,
				getString(R.string.tip), string, getString(R.string.cancel),
				getString(R.string.ok), null, new DialogUtils.DialogButtonClickListener() {
					@Override
					public void onClick() {
						pd.show();
						// Set before sending, so the delete reply knows which row to remove from
						// psds and the database.
						deletingPosition = position;
						listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentDeletePsd(
                                RunStatus.currentLock.getUserIMEI(), psds.get(position).getId()));
                        sendMessage();
					}
				});
		dialog.show();
	}
	
	
	private void cleanPsdCheck(){
		if(psds != null && psds.size() > 0){
			String string = getString(R.string.clean_psd_check);
			if(psds.size() <= 1){
				string = getString(R.string.administrator_password_delete);
			}
			if(dialog != null && dialog.isShowing())
                dialog.dismiss();
			dialog = DialogUtils.get2ButtonDialog(this,
					getString(R.string.tip), string, getString(R.string.cancel),
					getString(R.string.ok), null, new DialogUtils.DialogButtonClickListener() {
						@Override
						public void onClick() {
							pd.show();
							// Resetting deletingPosition to -1 makes a successful reply empty the
							// whole list; 65535 is sent in place of a single record id.
							deletingPosition = -1;
							listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentDeletePsd(
                                    RunStatus.currentLock.getUserIMEI(), 65535));
                            sendMessage();
						}
					});
			dialog.show();
		}else {
			showToast(this,getString(R.string.none_to_delete_record, getString(R.string.password)));
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.btn_clear:
				cleanPsdCheck();
				break;
			// With no break here, this case falls through, so both add views run the same checks.
			case R.id.rl_add_psd:

			case R.id.rl_add_device:
				// Adding is allowed only after the last fetch got its reply and while the lock's
				// reported total is below the maximum.
				if (isSysWithDev) {
					if (totolCount < ConstantValue.MAX_PSD_NUMS) {
						Intent intent = new Intent(this, AddPsdActivity.class);
						intent.putExtra("device", lockDevice);
						startActivityForResult(intent, REQEST_CODE);
					} else {
						showToast(PsdConfigActivity.this, getString(R.string.reach_the_max));
					}
				} else {
					showToast(PsdConfigActivity.this, getString(R.string.not_syn_with_lock));
				}

		}
	}


    /**
     * Messages are sent only while myHandler exists; otherwise they are silently dropped.
     */
    private void mySendMessage(Message message) {
        if(myHandler != null)
            myHandler.sendMessage(message);
    }

    private void mySendEmptyMessage(int what){
        if(myHandler != null)
            myHandler.sendEmptyMessage(what);
    }

	/**
	 * 退出界面
	 */
	private void finishActivityOnUiThread(){
		// Bluetooth callbacks can arrive off the main thread, so finish() is posted to the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	/**
	 * When Bluetooth is turned off or the lock disconnects, this screen closes, because every
	 * action here needs the lock connection.
	 */
	@Override
	public void blClosed() {
		super.blClosed();
		finishActivityOnUiThread();//退出界面
	}

	@Override
	public void onDisconnect(BluetoothGatt gatt) {
		super.onDisconnect(gatt);
		finishActivityOnUiThread();//退出界面
	}
}
