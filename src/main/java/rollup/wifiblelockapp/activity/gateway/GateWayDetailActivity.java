/*
 * Shows one gateway from the global device list with its online state, an editable name and up to
 * three locks bound to it, and lets the user rename it, open a lock, add a lock or remove one. The
 * gateway is picked by its index in RunStatus.userInfo.devices. setData rebuilds the lock list
 * from every device whose bound gateway serial matches the gateway address, and setLockView maps
 * that list onto three fixed rows. Network calls run on plain threads and report back through
 * MyHadler, which runs on the main thread and holds the activity weakly. Removing a lock is a
 * chain: a confirm dialog, a fetch of the users the gateway is shared with, optional Tuya home
 * cleanup, the gw_move_out request, a device-list reload, then a redraw, notices to shared users
 * and a result dialog.
 */
package rollup.wifiblelockapp.activity.gateway;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rollup.wifiblelockapp.activity.BaseActivity;
import rollup.wifiblelockapp.activity.btlock.DeviceDetailActivity;
import rollup.wifiblelockapp.activity.tuyaT31.TuyaT31DeviceDetailActivity;
import rollup.wifiblelockapp.activity.tuyawbru.TuyaWbruDeviceDetailActivity;
import rollup.wifiblelockapp.bean.LockDevice;
import rollup.wifiblelockapp.bean.UserDevice;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.mqtt.MqttManager;
import rollup.wifiblelockapp.mqtt.MqttUtils;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapp.utils.HttpsUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

/**
 * 功能描述: 网关详情页
 */
public class GateWayDetailActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = GateWayDetailActivity.class.getSimpleName();
    /**
     * Intent extra key carrying the gateway's index in RunStatus.userInfo.devices;
     * startThisActivity writes it and onCreate reads it with -1 as the default.
     */
    private static final String KEY_POS = "position";
    /**
     * Request code for the settings screen; onActivityResult only reacts to this code, and a
     * RESULT_OK reply drops the gateway and closes this screen.
     */
    private final int REQEST_GW_SETTINGS = 1000;
    private final int REQEST_GW_ADD_LOCK = 1001;
    /**
     * Index of the gateway in RunStatus.userInfo.devices; it is recomputed from the gateway
     * address after a lock removal, since the device list is reloaded then.
     */
    private int position;
    private Button backBtn = null;
    private Button settingBtn = null;
    private ImageView gwView = null;
    private TextView statusTv = null;
    private RelativeLayout ModifyNameRl = null;
    private EditText gwNameEdit = null;
    private View gwNameView = null;
    private TextView gwNameTv = null;
    private Button gwNameBtn = null;
    private View view = null;
    private RelativeLayout lockAllRl = null;
    private RelativeLayout gwLock1Rl = null;
    private RelativeLayout geLockItem1Rl = null;
    private TextView addr1Tv = null;
    private TextView bottomTitle1Tv = null;
    private Button deleteLock1Btn = null;
    private View underline1View = null;
    private RelativeLayout gwLock2Rl = null;
    private RelativeLayout geLockItem2Rl = null;
    private TextView addr2Tv = null;
    private TextView bottomTitle2Tv = null;
    private Button deleteLock2Btn = null;
    private View underline2View = null;
    private RelativeLayout gwLock3Rl = null;
    private RelativeLayout geLockItem3Rl = null;
    private TextView addr3Tv = null;
    private TextView bottomTitle3Tv = null;
    private Button deleteLock3Btn = null;
    private RelativeLayout noLockRl = null;
    private RelativeLayout lockAddRl = null;
    private View statusView = null;
    private ImageView deleteLock1View = null;
    private ImageView deleteLock2View = null;
    private ImageView deleteLock3View = null;
    /**
     * Locks bound to this gateway, rebuilt by setData; the three rows and lockPosition index into
     * it, so only its first three entries are ever shown or addressed.
     */
    private ArrayList<LockDevice> lockDevices = null;
    /**
     * The gateway entry taken from RunStatus.userInfo.devices; its address is the key for matching
     * bound locks, shared users and Tuya entries.
     */
    private UserDevice gwDevice = null;
    /**
     * True while the name field is in edit mode; the name button's first click sets it and a
     * successful rename clears it, so the same button toggles between editing and saving.
     */
    private boolean isCheck = false;
    private MyHadler myHadler = null;
    /**
     * Text typed for the rename, read on the main thread and then used by modifyDeviceName on a
     * worker thread and by the rename success handler.
     */
    private String name = null;
    /**
     * The one dialog this screen shows at a time; each new dialog dismisses the previous one
     * first, and onDestroy closes it.
     */
    private Dialog dialog = null;
    /**
     * Users the gateway is shared with, filled by getSharedUser before a removal and read by
     * notifyShareUers once the removal succeeds.
     */
    private ArrayList<String> shareUsers = null;
    /**
     * The lock chosen for removal; set in showRemoveLockDialog and read by every later step of the
     * removal chain, including the success dialog.
     */
    private LockDevice lockDevice = null;
    /**
     * Row index 0 to 2 of the last tapped lock row or delete button.
     */
    private volatile int lockPosition = -1;
    /**
     * Message codes for MyHadler; MSG_MODIFY_FAIL is shared by rename, share-list and move-out
     * failures and carries the server code, or -2, in arg1.
     */
    private static final int MSG_MODIFY_SUC = 1;
    private static final int MSG_MODIFY_FAIL = 2;
    private static final int MSG_SHARE_DEVICE_LIST_SUC = 3;
    private static final int MSG_GW_MOVE_OUT_SUC = 4;
    private static final int MSG_TUYA_ERROR = 5;
    private static final int MSG_REMOVE_DEVICE_SUC = 6;

    /**
     * Opens the screen for the device at the given index of RunStatus.userInfo.devices; the index
     * is the only input, so it must still point at the gateway when onCreate runs.
     */
    public static void startThisActivity(Activity activity, int position) {
        Intent intent = new Intent(activity, GateWayDetailActivity.class);
        intent.putExtra(KEY_POS, position);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_detail);
        // A missing extra yields -1, which makes setData return without loading a gateway.
        this.position = this.getIntent().getIntExtra(KEY_POS, -1);
        this.myHadler = new MyHadler(this);
        // initData must run before initView, because initView and updateStatusView read gwDevice;
        // setLockView then needs the views found by initView, and initSpecial needs gwDevice too.
        initData();
        initView();
        setLockView();
        initSpecial();
    }

    /**
     * 功能描述: 判断涂鸦网关是否被删除
     */
    private void initSpecial() {
        // Finds the gateway's entry in the Tuya bean list by serial; when it has a positive home
        // id, the Tuya SDK is asked for that home's details and the screen closes if the request
        // fails.
        String gw = gwDevice.getAddr();
        if (gw != null) {
            if (RunStatus.userInfo.tuyaHjjdDevBeans != null) {
                for (int i = 0; i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
                    if (gw.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)) {
                        long homeid = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
                        if (homeid > 0) {
                            // The waiting dialog is dismissed in both callbacks; onSuccess does
                            // nothing else, so a readable home simply lets the screen stay open.
                            showWaitingCustomDialog(getString(R.string.wait), true, false);
                            TuyaHomeSdk.newHomeInstance(homeid).getHomeDetail(new ITuyaHomeResultCallback() {
                                @Override
                                public void onSuccess(HomeBean homeBean) {
                                    dismissProgressDrawableDialog();
                                }

                                @Override
                                public void onError(String errorCode, String errorMsg) {
                                    dismissProgressDrawableDialog();
                                    finish();
                                }
                            });
                        }
                        // Stops at the first serial match, whether or not its home id is positive.
                        break;
                    }
                }
            }
        }
    }

    private void initData() {
        setData();
    }

    /**
     * 功能描述: 设置数据
     */
    private void setData() {
        // With no index, gwDevice and lockDevices stay null, and setLockView then skips its work
        // because lockDevices is null.
        if (this.position < 0) {
            return;
        }
        this.gwDevice = RunStatus.userInfo.devices.get(this.position);
        if (this.lockDevices != null) {
            this.lockDevices.clear();
        }
        this.lockDevices = new ArrayList<LockDevice>();
        // A device counts as a lock of this gateway when its bound gateway serial equals the
        // gateway address; devices with no bound serial are skipped. Each match becomes a
        // LockDevice carrying its address, name, online flag, token as user IMEI and feature bits.
        for (UserDevice tmpDevice : RunStatus.userInfo.devices) {
            if (tmpDevice.getBoundGwSn() != null && tmpDevice.getBoundGwSn().equals(this.gwDevice.getAddr())) {
                LockDevice tempLockDevice = new LockDevice();
                tempLockDevice.setDeviceAddr(tmpDevice.getAddr());
                tempLockDevice.setDeviceName(tmpDevice.getName());
                tempLockDevice.setStatus(tmpDevice.getIsOnline());
                tempLockDevice.setUserIMEI(tmpDevice.getToken());
                tempLockDevice.setFeature(tmpDevice.getFeature());
                this.lockDevices.add(tempLockDevice);
            }
        }
    }

    private void initView() {
        this.settingBtn = (Button) this.findViewById(R.id.btn_setttings);
        this.backBtn = (Button) this.findViewById(R.id.btn_back);
        this.gwView = (ImageView) this.findViewById(R.id.view_gw);
        this.statusTv = (TextView) this.findViewById(R.id.tv_status);
        this.ModifyNameRl = (RelativeLayout) this.findViewById(R.id.rl_modify_name);
        this.gwNameEdit = (EditText) this.findViewById(R.id.edit_gw_name);
        this.gwNameView = this.findViewById(R.id.view_gw_name);
        this.gwNameTv = (TextView) this.findViewById(R.id.tv_gw_name);
        this.gwNameBtn = (Button) this.findViewById(R.id.btn_gw_name);
        this.view = this.findViewById(R.id.view);
        this.lockAllRl = (RelativeLayout) this.findViewById(R.id.rl_lock_all);
        this.gwLock1Rl = (RelativeLayout) this.findViewById(R.id.rl_gw_lock_1);
        this.geLockItem1Rl = (RelativeLayout) this.findViewById(R.id.rl_gw_lock_item_1);
        this.addr1Tv = (TextView) this.findViewById(R.id.tv_addr_1);
        this.bottomTitle1Tv = (TextView) this.findViewById(R.id.tv_bottom_title_1);
        this.deleteLock1Btn = (Button) this.findViewById(R.id.btn_delete_lock_1);
        this.underline1View = this.findViewById(R.id.view_underline_1);
        this.gwLock2Rl = (RelativeLayout) this.findViewById(R.id.rl_gw_lock_2);
        this.geLockItem2Rl = (RelativeLayout) this.findViewById(R.id.rl_gw_lock_item_2);
        this.addr2Tv = (TextView) this.findViewById(R.id.tv_addr_2);
        this.bottomTitle2Tv = (TextView) this.findViewById(R.id.tv_bottom_title_2);
        this.deleteLock2Btn = (Button) this.findViewById(R.id.btn_delete_lock_2);
        this.underline2View = this.findViewById(R.id.view_underline_2);
        this.gwLock3Rl = (RelativeLayout) this.findViewById(R.id.rl_gw_lock_3);
        this.geLockItem3Rl = (RelativeLayout) this.findViewById(R.id.rl_gw_lock_item_3);
        this.addr3Tv = (TextView) this.findViewById(R.id.tv_addr_3);
        this.bottomTitle3Tv = (TextView) this.findViewById(R.id.tv_bottom_title_3);
        this.deleteLock3Btn = (Button) this.findViewById(R.id.btn_delete_lock_3);
        this.noLockRl = (RelativeLayout) this.findViewById(R.id.rl_no_lock);
        this.lockAddRl = (RelativeLayout) this.findViewById(R.id.rl_lock_add);
        this.statusView = this.findViewById(R.id.view_status);
        this.deleteLock1View = (ImageView) this.findViewById(R.id.view_delete_lock_1);
        this.deleteLock2View = (ImageView) this.findViewById(R.id.view_delete_lock_2);
        this.deleteLock3View = (ImageView) this.findViewById(R.id.view_delete_lock_3);
        //网关名称为手动设置过是进入该逻辑，否则显示默认名称
        this.setScrollingText(this.gwNameTv);
        // With a stored name, the read-only text replaces the edit field and the field is made
        // non-editable; without one, the layout's default visibility is kept.
        if (this.gwDevice.getName() != null) {
            this.gwNameEdit.setVisibility(View.GONE);
            this.gwNameView.setVisibility(View.GONE);
            this.gwNameTv.setVisibility(View.VISIBLE);
            this.gwNameTv.setText(this.gwDevice.getName());
            this.setEditTextEnable(this.gwNameEdit, false);
        }
        // The name button is not registered here; shareLockGone or setLockView attaches this
        // listener only for gateways the user owns.
        this.settingBtn.setOnClickListener(this);
        this.backBtn.setOnClickListener(this);
        this.geLockItem1Rl.setOnClickListener(this);
        this.deleteLock1Btn.setOnClickListener(this);
        this.geLockItem2Rl.setOnClickListener(this);
        this.deleteLock2Btn.setOnClickListener(this);
        this.geLockItem3Rl.setOnClickListener(this);
        this.deleteLock3Btn.setOnClickListener(this);
        this.lockAddRl.setOnClickListener(this);
        // setImageWH sizes the gateway picture before updateStatusView chooses its drawable.
        this.setImageWH();
        this.updateStatusView();
    }

    /**
     * 功能描述: 添加锁列表
     */
    private void setLockView() {
        if (this.lockDevices != null) {
            // Empty list: all three rows are hidden and the no-lock row is shown, while
            // shareLockGone still decides the name button, delete controls and add row.
            if (this.lockDevices.size() <= 0) {
                this.gwLock1Rl.setVisibility(View.GONE);
                this.gwLock2Rl.setVisibility(View.GONE);
                this.gwLock3Rl.setVisibility(View.GONE);
                this.noLockRl.setVisibility(View.VISIBLE);
                this.shareLockGone();
            } else {
                this.noLockRl.setVisibility(View.GONE);
                // The three size checks are cumulative, not exclusive, and each later block
                // overwrites what the earlier one set. Example with two locks: the first block
                // shows row 1 and hides rows 2 and 3, then the second shows row 2 and underline 1
                // and keeps row 3 and underline 2 hidden; the third block is skipped.
                if (this.lockDevices.size() >= 1) {
                    this.gwLock1Rl.setVisibility(View.VISIBLE);
                    this.shareLockGone();
                    this.gwLock2Rl.setVisibility(View.GONE);
                    this.gwLock3Rl.setVisibility(View.GONE);
                    this.underline1View.setVisibility(View.GONE);
                    this.addr1Tv.setText(this.lockDevices.get(0).getDeviceName());
                    this.bottomTitle1Tv.setText(this.lockDevices.get(0).getDeviceAddr());
                }
                if (this.lockDevices.size() >= 2) {
                    this.gwLock1Rl.setVisibility(View.VISIBLE);
                    this.gwLock2Rl.setVisibility(View.VISIBLE);
                    this.shareLockGone();
                    this.underline1View.setVisibility(View.VISIBLE);
                    this.gwLock3Rl.setVisibility(View.GONE);
                    this.underline2View.setVisibility(View.GONE);
                    this.addr1Tv.setText(this.lockDevices.get(0).getDeviceName());
                    this.bottomTitle1Tv.setText(this.lockDevices.get(0).getDeviceAddr());
                    this.addr2Tv.setText(this.lockDevices.get(1).getDeviceName());
                    this.bottomTitle2Tv.setText(this.lockDevices.get(1).getDeviceAddr());
                }
                // With three locks the add row is hidden whether or not the gateway is shared, and
                // the sharing check is repeated inline instead of calling shareLockGone, which
                // would show the add row again for owners. Locks past the third are not displayed.
                if (this.lockDevices.size() >= 3) {
                    this.gwLock1Rl.setVisibility(View.VISIBLE);
                    this.gwLock2Rl.setVisibility(View.VISIBLE);
                    this.gwLock3Rl.setVisibility(View.VISIBLE);
                    this.underline1View.setVisibility(View.VISIBLE);
                    this.underline2View.setVisibility(View.VISIBLE);
                    this.lockAddRl.setVisibility(View.GONE);
                    if (isSharedDev()) {
                        this.gwNameBtn.setClickable(false);
                        this.view.setVisibility(View.INVISIBLE);
                        this.deleteLock1Btn.setVisibility(View.GONE);
                        this.deleteLock2Btn.setVisibility(View.GONE);
                        this.deleteLock3Btn.setVisibility(View.GONE);
                        this.deleteLock1View.setVisibility(View.GONE);
                        this.deleteLock2View.setVisibility(View.GONE);
                        this.deleteLock3View.setVisibility(View.GONE);
                    } else {
                        this.gwNameBtn.setOnClickListener(this);
                        this.view.setVisibility(View.VISIBLE);
                        this.deleteLock1Btn.setVisibility(View.VISIBLE);
                        this.deleteLock2Btn.setVisibility(View.VISIBLE);
                        this.deleteLock3Btn.setVisibility(View.VISIBLE);
                        this.deleteLock1View.setVisibility(View.VISIBLE);
                        this.deleteLock2View.setVisibility(View.VISIBLE);
                        this.deleteLock3View.setVisibility(View.VISIBLE);
                    }
                    this.addr1Tv.setText(this.lockDevices.get(0).getDeviceName());
                    this.bottomTitle1Tv.setText(this.lockDevices.get(0).getDeviceAddr());
                    this.addr2Tv.setText(this.lockDevices.get(1).getDeviceName());
                    this.bottomTitle2Tv.setText(this.lockDevices.get(1).getDeviceAddr());
                    this.addr3Tv.setText(this.lockDevices.get(2).getDeviceName());
                    this.bottomTitle3Tv.setText(this.lockDevices.get(2).getDeviceAddr());
                }
            }
        }
    }

    /**
     * 功能描述: 设置分享设备锁删除按钮隐藏
     */
    private void shareLockGone() {
        // For a gateway whose master user is someone else, the name button stops responding, the
        // edit marker is hidden and every delete button, delete icon and the add row disappear;
        // for an owned gateway they are shown and the name button gets this listener.
        if (isSharedDev()) {
            this.gwNameBtn.setClickable(false);
            this.view.setVisibility(View.INVISIBLE);
            this.deleteLock1Btn.setVisibility(View.GONE);
            this.deleteLock2Btn.setVisibility(View.GONE);
            this.deleteLock3Btn.setVisibility(View.GONE);
            this.deleteLock1View.setVisibility(View.GONE);
            this.deleteLock2View.setVisibility(View.GONE);
            this.deleteLock3View.setVisibility(View.GONE);
            this.lockAddRl.setVisibility(View.GONE);
        } else {
            this.gwNameBtn.setOnClickListener(this);
            this.view.setVisibility(View.VISIBLE);
            this.deleteLock1Btn.setVisibility(View.VISIBLE);
            this.deleteLock2Btn.setVisibility(View.VISIBLE);
            this.deleteLock3Btn.setVisibility(View.VISIBLE);
            this.deleteLock1View.setVisibility(View.VISIBLE);
            this.deleteLock2View.setVisibility(View.VISIBLE);
            this.deleteLock3View.setVisibility(View.VISIBLE);
            this.lockAddRl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 功能描述: 设置EditText是否可编辑
     */
    private void setEditTextEnable(EditText editText, boolean isEnable) {
        // Disabling turns off focus, long-press and the input type so the keyboard cannot type
        // into the field; enabling restores plain text input. The emoji filter is set in both
        // states.
        editText.setFocusable(isEnable);
        editText.setFocusableInTouchMode(isEnable);
        editText.setLongClickable(isEnable);
        editText.setInputType(isEnable ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_NULL);
        editText.setFilters(new InputFilter[]{new Utils.EmojiInputFilter()});
    }

    /**
     * 功能描述: 实现文本滚动
     */
    private void setScrollingText(TextView textView) {
        // Marquee scrolling needs a single-line, selected view, so all of these settings together
        // let a long name scroll instead of being cut off.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        textView.setSingleLine(true);
        textView.setSelected(true);
        textView.setFocusable(true);
        textView.setFocusableInTouchMode(true);
    }

    /**
     * 功能描述: 更新网关在线状态视图
     */
    private void updateStatusView() {
        if (this.gwDevice != null) {
            // Only an online flag of exactly 1 counts as online; any other value, or no gateway at
            // all, shows the offline text, colour and images.
            if (this.gwDevice.getIsOnline() == 1) {
                this.statusTv.setTextColor(this.getResources().getColor(R.color.dev_active_text));
                this.statusTv.setText(R.string.online);
                this.gwView.setBackgroundResource(R.mipmap.gw_online);
                this.statusView.setBackgroundResource(R.mipmap.tuya_wifi_connect);
            } else {
                this.statusTv.setTextColor(this.getResources().getColor(R.color.tab_text_color_unselector));
                this.statusTv.setText(R.string.offline);
                this.gwView.setBackgroundResource(R.mipmap.gw_offline);
                this.statusView.setBackgroundResource(R.mipmap.gw_wifi_offline);
            }
        } else {
            this.statusTv.setTextColor(this.getResources().getColor(R.color.tab_text_color_unselector));
            this.statusTv.setText(R.string.offline);
            this.gwView.setBackgroundResource(R.mipmap.gw_offline);
            this.statusView.setBackgroundResource(R.mipmap.gw_wifi_offline);
        }
    }

    /**
     * 功能描述: 设置主区域的宽高
     */
    private void setImageWH() {
        // Sizes the gateway picture as a square that fits within the screen width and half the
        // screen height, with side margins taken from that size.
        int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = this.getResources().getDisplayMetrics().heightPixels;
        MyLog.i(TAG, "w = " + screenWidth);
        MyLog.i(TAG, "h = " + screenHeight);
        // size is the smaller of width and half height, and space starts at two fifths of size
        // with integer division. Example 1080x1920: half 960, size 960, space 384; 384 exceeds
        // 1080-960, so the margin stays 384 and the picture is a 576 px square with 192 px side
        // margins.
        int halfHeight = screenHeight / 2;
        int size = screenWidth < halfHeight ? screenWidth : halfHeight;
        int space = size / 5 * 2;
        int top = 0;
        int margin = 0;
        // When the screen is wider than half its height, the margin grows to at least the width
        // surplus; otherwise the picture is pushed down by half the height surplus. Example
        // 720x1600: half 800, size 720, top 40, space 288, square 432.
        if (screenWidth > halfHeight) {
            if (space <= screenWidth - halfHeight) {
                space = screenWidth - halfHeight;
            }
        } else {
            top = (halfHeight - screenWidth) / 2;
        }
        if (space > 0) {
            margin = space;
        }
        int width = size - margin;
        // Dividing by 1.0 keeps the height equal to the width, so the picture stays square.
        int height = (int) (width / 1.0f);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.gwView.getLayoutParams();
        params.leftMargin = params.rightMargin = margin / 2;
        params.topMargin = top;
        params.width = width;
        params.height = height;
        this.gwView.setLayoutParams(params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.REQEST_GW_SETTINGS) {
            if (resultCode == RESULT_OK) {
                // A RESULT_OK from the settings screen is treated as the gateway leaving the list:
                // it is removed from the shared device list and this screen closes. Other results
                // and other request codes change nothing.
                RunStatus.userInfo.devices.remove(this.gwDevice);
                this.finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_setttings:
            // The gateway is passed whole as the "device" extra, and the reply comes back through
            // onActivityResult.
            Intent intent = new Intent(this, GwSettingsActivity.class);
            intent.putExtra("device", this.gwDevice);
            this.startActivityForResult(intent, this.REQEST_GW_SETTINGS);
            break;
        case R.id.btn_back:
            this.finish();
            break;
        case R.id.btn_gw_name:
            // First click switches to edit mode: the text view is swapped for an empty field, the
            // keyboard is requested and the marker shows the check image. Second click reads the
            // field and, if it is not empty, sends the rename on a worker thread; edit mode stays
            // until MSG_MODIFY_SUC resets it.
            if (!this.isCheck) {
                this.gwNameTv.setVisibility(View.GONE);
                this.gwNameEdit.setVisibility(View.VISIBLE);
                this.gwNameView.setVisibility(View.VISIBLE);
                this.setEditTextEnable(this.gwNameEdit, true);
                this.gwNameEdit.setCursorVisible(true);
                this.gwNameEdit.setText("");
                this.gwNameEdit.setHint(this.getString(R.string.device_name));
                this.gwNameEdit.requestFocus();
                // Focus is requested before showSoftInput because the input method attaches to the
                // focused view.
                InputMethodManager imm = (InputMethodManager) this.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(this.gwNameEdit, 0);
                this.view.setBackgroundResource(R.mipmap.check);
                this.isCheck = true;
            } else {
                this.name = this.gwNameEdit.getText().toString();
                // An empty name shows the hint text as a toast and sends nothing; isCheck stays
                // true, so the next click tries to save again.
                if (this.name != null && this.name.length() > 0) {
                    this.showWaitingCustomDialog(this.getString(R.string.operation_wait), true, false);
                    new Thread() {
                        @Override
                        public void run() {
                            modifyDeviceName();
                        }
                    }.start();
                } else {
                    showToast(this, this.getString(R.string.device_name));
                    this.dismissProgressDrawableDialog();
                }
            }
            break;
        case R.id.rl_gw_lock_item_1:
            // Each row maps to a fixed index into lockDevices, kept in lockPosition before the
            // detail screen is opened.
            if (lockDevices != null && lockDevices.size() > 0) {
                lockPosition = 0;
                lockItemPosition(lockPosition);
            }
            break;
        case R.id.rl_gw_lock_item_2:
            if (lockDevices != null && lockDevices.size() > 0) {
                lockPosition = 1;
                lockItemPosition(lockPosition);
            }
            break;
        case R.id.rl_gw_lock_item_3:
            if (lockDevices != null && lockDevices.size() > 0) {
                lockPosition = 2;
                lockItemPosition(lockPosition);
            }
            break;
        case R.id.rl_lock_add:
            // Adding a lock needs a network connection; the import screen gets the gateway address
            // and this screen finishes, so it is built from fresh data when opened again.
            if (Utils.IsHaveInternet(GateWayDetailActivity.this)) {
                Intent intent1 = new Intent(this, GwImportLockActivity.class);
                intent1.putExtra("gwDevice", this.gwDevice.getAddr());
                this.startActivity(intent1);
                this.finish();
            } else {
                showToast(this, getString(R.string.net_unavailable));
            }
            break;
        case R.id.btn_delete_lock_1:
            // Delete buttons only open the confirm dialog; nothing is removed until the user
            // confirms.
            lockPosition = 0;
            showRemoveLockDialog(lockPosition);
            break;
        case R.id.btn_delete_lock_2:
            lockPosition = 1;
            showRemoveLockDialog(lockPosition);
            break;
        case R.id.btn_delete_lock_3:
            lockPosition = 2;
            showRemoveLockDialog(lockPosition);
            break;
        default:
            break;
        }
    }

    /**
     * 功能描述: item点击事件
     */
    private void lockItemPosition(int position) {
        // Finds the lock in the global device list by address so the detail screen gets the index
        // it expects; pos stays 0 when no address matches.
        int pos = 0;
        //锁在设备列表中的位置
        for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
            if (lockDevices.get(position).getDeviceAddr().equals(RunStatus.userInfo.devices.get(i).getAddr())) {
                pos = i;
                break;
            }
        }
        // The T31 feature bit is checked before WBRU, so a device with both opens the T31 screen,
        // and devices with neither use the generic detail screen. Each receives the gateway's
        // current index from getGwPos.
        if ((RunStatus.userInfo.devices.get(pos).getFeature() & ConstantValue.FEATURE_TUYA_T31) != 0) {
            TuyaT31DeviceDetailActivity.startThisActivity(GateWayDetailActivity.this, pos, getGwPos(gwDevice.getAddr()), null, null, 0L, false);
        } else if ((RunStatus.userInfo.devices.get(pos).getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0) {
            TuyaWbruDeviceDetailActivity.startThisActivity(GateWayDetailActivity.this, pos, getGwPos(gwDevice.getAddr()), false);
        } else {
            DeviceDetailActivity.startThisActivity(GateWayDetailActivity.this, pos, getGwPos(this.gwDevice.getAddr()));
        }
    }

    /**
     * 功能描述: 执行移除锁功能
     */
    private void deleteLockPosition() {
        // A lock with a positive Tuya home id is first detached on the Tuya side, whose callbacks
        // then call removeLock; a lock without one, home id 0, goes straight to the server
        // request.
        long tuyaHomeid = getTuyaHomeid(this.lockDevice.getDeviceAddr());
        if (tuyaHomeid > 0) {
            unbindDevFromTuyaAndDelete(tuyaHomeid, this.lockDevice.getDeviceAddr());
        } else {
            removeLock();
        }
    }

    /**
     * 功能描述: 执行移除功能
     */
    private void removeLock() {
        // Sends gw_move_out with the gateway and lock addresses on a worker thread. Success posts
        // MSG_GW_MOVE_OUT_SUC; a status other than success posts MSG_MODIFY_FAIL with the server
        // code; an empty reply, a reply without status or unparsable JSON posts MSG_MODIFY_FAIL
        // with -2. The single Message is sent at most once, since each branch sends once.
        final Message msg = new Message();
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("gateway", this.gwDevice.getAddr());
        params.put("lock", this.lockDevice.getDeviceAddr());
        new Thread() {
            @Override
            public void run() {
                super.run();
                String str = HttpsUtils.sendPostResquest(GateWayDetailActivity.this, "/iot/gw_move_out", params, "UTF-8");
                MyLog.i(TAG, "PATH_GW_MOVE_OUT:" + str);
                if (str != null && str.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(str);
                        if (jsonObject.has("status")) {
                            if ("success".equals(jsonObject.getString("status"))) {
                                mySendEmptyMessage(MSG_GW_MOVE_OUT_SUC);
                            } else {
                                int code = jsonObject.getInt("code");
                                msg.what = MSG_MODIFY_FAIL;
                                msg.arg1 = code;
                                mySendMessage(msg);
                                MyLog.e(TAG, "移出锁失败，错误码：" + code);
                            }
                        } else {
                            msg.what = MSG_MODIFY_FAIL;
                            msg.arg1 = -2;
                            mySendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        msg.what = MSG_MODIFY_FAIL;
                        msg.arg1 = -2;
                        mySendMessage(msg);
                    }
                } else {
                    msg.what = MSG_MODIFY_FAIL;
                    msg.arg1 = -2;
                    mySendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * 功能描述: 删除锁dialog
     */
    private void showRemoveLockDialog(final int lockIndex) {
        // Stores the chosen lock in lockDevice for the rest of the chain and picks the text: the
        // delete wording for locks with the WBRU or T31 feature bit, the unbinding wording for the
        // others.
        String message = null;
        if (this.lockDevices != null && this.lockDevices.size() > 0) {
            this.lockDevice = this.lockDevices.get(lockIndex);
            if ((this.lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0
                    || (this.lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_T31) != 0) {
                message = getString(R.string.gw_delete_lock_content);
            } else {
                message = getString(R.string.gw_unbinding_lock_content);
            }
        }
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
            this.dialog.cancel();
        }
        // Confirming needs a network connection; it shows the waiting dialog, starts a fresh
        // shareUsers list and begins the chain with getSharedUser. Without a network only a toast
        // is shown and nothing is sent.
        this.dialog = DialogUtils.get2ButtonDialog(this, getString(R.string.gw_delete_lock_tip), message, getString(R.string.cancel), getString(R.string.ok), null, new DialogUtils.DialogButtonClickListener() {
            @Override
            public void onClick() {
                if (Utils.IsHaveInternet(GateWayDetailActivity.this)) {
                    showWaitingCustomDialog(getString(R.string.operation_wait), true, false);
                    if (shareUsers != null) {
                        shareUsers.clear();
                        shareUsers = null;
                    }
                    shareUsers = new ArrayList<String>();
                    getSharedUser();
                } else {
                    showToast(GateWayDetailActivity.this, getString(R.string.net_unavailable));
                }
            }
        });
        // The dialog cannot be closed by touching outside or pressing back, so the user has to
        // choose a button.
        if (this.dialog != null && !this.dialog.isShowing()) {
            this.dialog.show();
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.setCancelable(false);
        }
    }

    /**
     * 功能描述: 移除设备成功
     */
    private void removeDeviceSucDialog(String name, int feature) {
        // Closes any open dialog, then builds the result from the removed lock's name and
        // features: Tuya-type locks get a second button that opens the lock's own detail screen
        // through skipLockActivity, other locks get a single completion button.
        String message = null;
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
            this.dialog.cancel();
        }
        if ((feature & ConstantValue.FEATURE_TUYA_WBRU) != 0
                || (feature & ConstantValue.FEATURE_TUYA_T31) != 0) {
            message = getString(R.string.gw_lock_name_wep, name);
            this.dialog = DialogUtils.get2ButtonDialog(this, getString(R.string.gw_remove_lock_suc), message,
                    getString(R.string.complete), getString(R.string.network), null, new DialogUtils.DialogButtonClickListener() {
                        @Override
                        public void onClick() {
                            skipLockActivity();
                        }
                    });
        } else {
            message = getString(R.string.gw_lock_unbinding_succeeded, name);
            this.dialog = DialogUtils.get1ButtonDialog(this, getString(R.string.gw_remove_lock_suc), message,
                    getString(R.string.complete), null);
        }
        if (this.dialog != null && !this.dialog.isShowing()) {
            this.dialog.show();
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.setCancelable(false);
        }
    }

    /**
     * 功能描述: 跳转到锁详情
     */
    private void skipLockActivity() {
        // Same lookup as lockItemPosition, but it passes -1 as the gateway index because the lock
        // has just left this gateway, and it closes this screen after starting the detail screen.
        int pos = 0;
        for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
            if (this.lockDevice.getDeviceAddr().equals(RunStatus.userInfo.devices.get(i).getAddr())) {
                pos = i;
                break;
            }
        }
        if ((RunStatus.userInfo.devices.get(pos).getFeature() & ConstantValue.FEATURE_TUYA_T31) != 0) {
            TuyaT31DeviceDetailActivity.startThisActivity(GateWayDetailActivity.this, pos, -1, null, null, 0L, false);
        } else if ((RunStatus.userInfo.devices.get(pos).getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0) {
            TuyaWbruDeviceDetailActivity.startThisActivity(GateWayDetailActivity.this, pos, -1, false);
        } else {
            DeviceDetailActivity.startThisActivity(GateWayDetailActivity.this, pos, -1);
        }
        this.finish();
    }

    /**
     * 功能描述: 获取设备分享列表
     */
    private void getSharedUser() {
        // Asks for the share list with type=true on a worker thread and collects the user of each
        // entry whose sn equals the gateway address. The list reference is taken before the thread
        // starts, so the thread keeps writing to that same list even if the field is later
        // replaced.
        final HashMap<String, String> params = new HashMap<>();
        params.put("type", String.valueOf(true));
        final ArrayList<String> users = shareUsers;
        //发送请求
        new Thread() {
            @Override
            public void run() {
                super.run();
                String str = HttpsUtils.sendPostResquest(GateWayDetailActivity.this, "/iot/share_devicelist", params, "UTF-8");
                MyLog.i(TAG, "str-->" + str);
                if (str != null && str.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(str);
                        if ("success".equals(jsonObject.getString("status"))) {
                            // The array is read under the key "deivcelist" as spelled; a missing
                            // key throws JSONException and is reported as -2.
                            JSONArray deviceList = jsonObject.getJSONArray("deivcelist");
                            if (deviceList != null && deviceList.length() > 0) {
                                //轮询设备分享列表，当sn和网关一致时，获取网关分享出去的用户
                                for (int i = 0; i < deviceList.length(); i++) {
                                    JSONObject object = deviceList.getJSONObject(i);
                                    if (object.has("sn")) {
                                        String sn = object.getString("sn");
                                        if (sn.equals(gwDevice.getAddr())) {
                                            users.add(object.getString("user"));
                                        }
                                    }
                                }
                                MyLog.i(TAG, "获取分享设备列表为：deivceList=" + deviceList);
                            } else {
                                MyLog.i(TAG, "获取分享设备列表为空：deivceList=" + deviceList);
                            }
                            // Success moves the chain on even when no users were found; an empty
                            // share list is not treated as an error.
                            mySendEmptyMessage(MSG_SHARE_DEVICE_LIST_SUC);
                        } else {
                            //获取应答码
                            if (jsonObject.has("code")) {
                                // A failure reply without a code field posts no message.
                                int code = Integer.valueOf(jsonObject.getString("code"));
                                Message msg = new Message();
                                msg.what = MSG_MODIFY_FAIL;
                                msg.arg1 = code;
                                mySendMessage(msg);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = MSG_MODIFY_FAIL;
                        msg.arg1 = -2;
                        mySendMessage(msg);
                    }
                } else {
                    Message msg = new Message();
                    msg.what = MSG_MODIFY_FAIL;
                    msg.arg1 = -2;
                    mySendMessage(msg);
                    MyLog.i(TAG, "获取分享设备列表失败：res=" + str);
                }
            }
        }.start();
    }

    /**
     * 功能描述: 执行修改名称功能
     */
    private void modifyDeviceName() {
        // Runs on the worker thread started in onClick and blocks on the rename request with the
        // gateway address, type 1 and the new name. Success posts MSG_MODIFY_SUC, a server failure
        // posts its code, and empty, status-less or unparsable replies post -2.
        Message message = new Message();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("device", this.gwDevice.getAddr());
        params.put("type", "1");
        params.put("name", this.name);
        String str = HttpsUtils.sendPostResquest(this, "/iot/rename", params, "UTF-8");
        MyLog.i(TAG, "PATH_DEVICE_RENAME:" + str);
        if (str != null && str.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(str);
                if (jsonObject.has("status")) {
                    if ("success".equals(jsonObject.getString("status"))) {
                        mySendEmptyMessage(MSG_MODIFY_SUC);
                    } else {
                        int code = jsonObject.getInt("code");
                        message.what = MSG_MODIFY_FAIL;
                        message.arg1 = code;
                        mySendMessage(message);
                        MyLog.e(TAG, "修改名称失败，错误码：" + code);
                    }
                } else {
                    message.what = MSG_MODIFY_FAIL;
                    message.arg1 = -2;
                    mySendMessage(message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                message.what = MSG_MODIFY_FAIL;
                message.arg1 = -2;
                mySendMessage(message);
            }
        } else {
            message.what = MSG_MODIFY_FAIL;
            message.arg1 = -2;
            mySendMessage(message);
        }
    }

    /**
     * Returns the index of the first device whose address equals gwSn, or -1 for a null or empty
     * serial or when nothing matches.
     */
    private int getGwPos(String gwSn) {
        if (gwSn != null && gwSn.length() > 0) {
            for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
                if (RunStatus.userInfo.devices.get(i).getAddr().equals(gwSn)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the Tuya home id of the first bean whose sn matches, or 0 when the serial is null or
     * empty, the bean list is null or nothing matches; the guards sit in the loop condition, so
     * any of them ends the loop at once.
     */
    private long getTuyaHomeid(String sn) {
        long tuyaHomeId = 0;
        for (int i = 0; sn != null && sn.length() > 0 && RunStatus.userInfo.tuyaHjjdDevBeans != null && i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
            if (sn.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)) {
                tuyaHomeId = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
                break;
            }
        }
        return tuyaHomeId;
    }

    /**
     * One pass counts the beans sharing the home id and records the Tuya device id and list index
     * of the bean whose sn matches; with several matches the last one wins, because the loop does
     * not break.
     */
    private void unbindDevFromTuyaAndDelete(final long tuyaHomeid, String sn) {
        int devsum = 0;
        String devid = null;
        int i;
        int tpos = -1;
        for (i = 0; RunStatus.userInfo.tuyaHjjdDevBeans != null && i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
            if (RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId == tuyaHomeid) {
                devsum++;
            }
            if (RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn.equals(sn)) {
                devid = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId;
                tpos = i;
            }
        }
        MyLog.i(TAG, "家庭里有多少设备 = " + devsum);
        // With two or fewer beans in the home, the whole home is dismissed; for example, if the
        // gateway and this lock are the only beans with that home id, devsum is 2. Both callbacks
        // continue with removeLock, so a failed dismissal still goes on to the server removal.
        if (devsum <= 2) {
            final int removeIndex = tpos;
            //解散家庭
            TuyaHomeSdk.newHomeInstance(tuyaHomeid).dismissHome(new IResultCallback() {
                @Override
                public void onError(String errorCode, String s1) {
                    MyLog.i(TAG, "直接移除tuya家庭失败 homeId = " + tuyaHomeid + " code= " + errorCode + " error = " + s1);
                    removeLock();
                }

                @Override
                public void onSuccess() {
                    // removeIndex is -1 when no bean matched the lock's serial, and then no bean
                    // is removed from the local list.
                    if (removeIndex >= 0) {
                        RunStatus.userInfo.tuyaHjjdDevBeans.remove(removeIndex);
                    }
                    MyLog.i(TAG, "直接移除tuya家庭成功 homeId = " + tuyaHomeid);
                    removeLock();
                }
            });
        } else if (devid != null) {
            // With more devices in the home, only this device is removed from it.
            TuyaHomeSdk.newDeviceInstance(devid).removeDevice(new IResultCallback() {
                @Override
                public void onError(String errorCode, String errorMsg) {
                    MyLog.i(TAG, "从tuya家庭移除设备失败 homeId = " + tuyaHomeid + " errorCode= " + errorCode + " errorMsg = " + errorMsg);
                    // These two error codes still continue with the server removal; any other
                    // error stops the chain and shows the SDK message as a toast through
                    // MSG_TUYA_ERROR.
                    if (errorCode.equals("11002") || errorCode.equals("PERMISSION_DENIED")) {
                        removeLock();
                    } else {
                        Message message = new Message();
                        message.what = MSG_TUYA_ERROR;
                        message.obj = errorMsg;
                        mySendMessage(message);
                    }
                }

                @Override
                public void onSuccess() {
                    MyLog.i(TAG, "从tuya家庭移除设备成功 homeId = " + tuyaHomeid);
                    removeLock();
                }
            });
        } else {
            // No Tuya device id was found for the lock, so the server request runs directly.
            removeLock();
        }

    }

    @Override
    public void mqttUpdate(String thread, String message) {
        super.mqttUpdate(thread, message);
        // Any message containing "heartbeat" redraws the status area from gwDevice; the redraw
        // goes through runOnUiThread so views are only touched on the main thread.
        if (message != null && message.contains("heartbeat")) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateStatusView();
                }
            });
        }
    }

    @Override
    public void mqttRequestTimeout(String topic) {

    }

    @Override
    public void mqttDisconnect() {
        // After a disconnect the status area is redrawn from gwDevice's stored online flag.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStatusView();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Drops queued handler messages, closes the dialog and clears the share list before the
        // activity goes away.
        if (this.myHadler != null) {
            this.myHadler.removeCallbacksAndMessages(null);
        }
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
            this.dialog.cancel();
        }
        if (this.shareUsers != null) {
            this.shareUsers.clear();
            this.shareUsers = null;
        }
        super.onDestroy();
    }

    /**
     * 功能描述: 判断设备是否是分享过来的设备
     */
    private boolean isSharedDev() {
        // Looks up the gateway's entry by address and treats it as shared when its master user id
        // differs from the logged-in user's id; only the first match is checked, and no match
        // counts as owned.
        boolean isShared = false;
        for (UserDevice device : RunStatus.userInfo.devices) {
            if (device.getAddr().equals(this.gwDevice.getAddr())) {
                if (device.getMasterUserId() != RunStatus.userInfo.id) {
                    isShared = true;
                }
                break;
            }
        }
        return isShared;
    }

    private int getHomeIdSeiz(String deviceSn) {
        // Counts the Tuya beans that share a home id with deviceSn's bean. If deviceSn has no
        // bean, the home id is 0, so beans with home id 0 are counted. Example: home id 7 with
        // beans for the gateway and one lock gives 2.
        int sum = 0;
        long tuyahomeId = getTuyaHomeid(deviceSn);
        MyLog.i(TAG, "getHomeIdSeiz 获取的涂鸦tuyaHjjdDevBeans长度" + (RunStatus.userInfo.tuyaHjjdDevBeans != null ? RunStatus.userInfo.tuyaHjjdDevBeans.size() : 0) + " tuyahomeId = " + tuyahomeId);
        //统计家庭里的设备数
        for (int i = 0; RunStatus.userInfo.tuyaHjjdDevBeans != null && i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
            if (RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId == tuyahomeId) {
                sum++;
            }
        }
        return sum;
    }

    private void setPathExtraInfo(final String sn) {
        // Fire-and-forget request on a worker thread that sets tuya_home_id to "0" for the given
        // device; the reply is only logged and nothing waits for it.
        new Thread() {
            @Override
            public void run() {
                super.run();
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("type", "tuya");
                params.put("device", sn);
                MyLog.i(TAG, "device = gw = " + sn);
                params.put("tuya_home_id", "0");
                String res = HttpsUtils.sendPostResquest(GateWayDetailActivity.this, "/iot/extra_info_set", params, "UTF-8");
                MyLog.i(TAG, "PATH_EXTRA_INFO_SET 结果：" + res);
            }
        }.start();
    }

    /**
     * 功能描述: 通知被分享用户，设备被删除
     */
    private void notifyShareUers() {
        // Sends one MQTT notice per collected user, each carrying the gateway address; nothing is
        // sent when the list is null or empty.
        for (int i = 0; shareUsers != null && i < shareUsers.size(); i++) {
            MqttManager.getInstance().noticfication(MqttUtils.getAppUpdateData(shareUsers.get(i)), MqttUtils.getContentAppUpdateData(this.gwDevice.getAddr()));
        }
    }

    /**
     * 功能描述: 发送消息
     */
    private void mySendMessage(Message msg) {
        // Skips sending when the handler is null; both helpers are called from worker threads,
        // which Handler allows.
        if (this.myHadler != null) {
            this.myHadler.sendMessage(msg);
        }
    }

    /**
     * 功能描述: 发送消息
     */
    private void mySendEmptyMessage(int what) {
        if (this.myHadler != null) {
            this.myHadler.sendEmptyMessage(what);
        }
    }

    /**
     * Created in onCreate on the main thread, so handleMessage runs there and may touch views; the
     * weak reference lets the activity be collected while worker threads still hold the handler.
     */
    private static class MyHadler extends Handler {
        WeakReference<GateWayDetailActivity> wf = null;

        public MyHadler(GateWayDetailActivity activity) {
            wf = new WeakReference<GateWayDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity has been collected are dropped.
            if (this.wf.get() == null) {
                return;
            }
            switch (msg.what) {
            case MSG_MODIFY_SUC: //修改成功，更新网关名称
                // Leaves edit mode, shows the new name and writes it into every device-list entry
                // with the gateway's address.
                this.wf.get().dismissProgressDrawableDialog();
                this.wf.get().view.setBackgroundResource(R.mipmap.feedback_item);
                this.wf.get().isCheck = false;
                this.wf.get().gwNameEdit.setVisibility(View.GONE);
                this.wf.get().gwNameView.setVisibility(View.GONE);
                this.wf.get().setEditTextEnable(this.wf.get().gwNameEdit, false);
                this.wf.get().gwNameTv.setVisibility(View.VISIBLE);
                this.wf.get().gwNameTv.setText(this.wf.get().name);
                for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
                    if (RunStatus.userInfo.devices.get(i).getAddr().equals(this.wf.get().gwDevice.getAddr())) {
                        RunStatus.userInfo.devices.get(i).setName(this.wf.get().name);
                    }
                }
                this.wf.get().showToast(this.wf.get(), this.wf.get().getString(R.string.suc));
                break;
            case MSG_MODIFY_FAIL:
                this.wf.get().dismissProgressDrawableDialog();
                // An arg1 of 0 shows nothing; -2 and server codes are turned into text by
                // ErrorCode.getHttpErrorString.
                if (msg.arg1 != 0) {
                    this.wf.get().showToast(this.wf.get(), ErrorCode.getHttpErrorString(this.wf.get(), msg.arg1));
                }
                break;
            case MSG_SHARE_DEVICE_LIST_SUC: //获取分享列表成功，执行移除锁
                // Runs on the main thread; the Tuya calls and removeLock's worker thread are
                // started from here.
                this.wf.get().deleteLockPosition();
                break;
            case MSG_GW_MOVE_OUT_SUC:
                MyLog.i(TAG, "判断移出的设备是否是网关下最后一把锁");
                // Counts the Tuya beans in the gateway's home; with two or fewer, the gateway's
                // extra info is reset on the server with home id 0. A worker thread then reloads
                // the device list, asks for a heartbeat and posts MSG_REMOVE_DEVICE_SUC only after
                // both return, so the redraw sees the reloaded list.
                int sum = this.wf.get().getHomeIdSeiz(this.wf.get().gwDevice.getAddr());
                MyLog.i(TAG, "判断网关下是否是最后一个涂鸦设备 count = " + sum);
                if (sum <= 2) {
                    MyLog.i(TAG, "是最后一个涂鸦设备获取到的网关地址：" + this.wf.get().gwDevice.getAddr());
                    this.wf.get().setPathExtraInfo(this.wf.get().gwDevice.getAddr());
                }
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        HttpsUtils.updateRunStatusUserInfoDevices(MyHadler.this.wf.get());
                        MqttManager.getInstance().getHeart();
                        MyHadler.this.sendEmptyMessage(MSG_REMOVE_DEVICE_SUC);
                    }
                }.start();
                break;
            case MSG_TUYA_ERROR:
                // Ends the chain after a Tuya removal error and shows the SDK's message text.
                this.wf.get().dismissProgressDrawableDialog();
                this.wf.get().showToast(this.wf.get(), String.valueOf(msg.obj));
                break;
            case MSG_REMOVE_DEVICE_SUC: //移出成功
                //更新列表，显示dialog提示信息
                this.wf.get().dismissProgressDrawableDialog();
                MyLog.i(TAG, "移出成功");
                this.wf.get().notifyShareUers();
                // The gateway's index is looked up again by address because the device list was
                // reloaded; setData and setLockView then rebuild the rows, and the dialog uses
                // lockDevice, which still holds the removed lock.
                this.wf.get().position = this.wf.get().getGwPos(this.wf.get().gwDevice.getAddr());
                this.wf.get().setData();
                this.wf.get().setLockView();
                this.wf.get().removeDeviceSucDialog(this.wf.get().lockDevice.getDeviceName(), this.wf.get().lockDevice.getFeature());
                break;
            default:
                break;
            }
        }
    }
}
