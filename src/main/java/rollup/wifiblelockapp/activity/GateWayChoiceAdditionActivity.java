/*
 * Lets the current user pick which of their own gateways a new lock will be bound to, or skip the
 * gateway and bind directly. initData gathers the user's gateway devices from
 * RunStatus.userInfo.devices into gwDevice. gwList and switchUpDate then show one to three choice
 * rows, greying out and disabling any gateway that already has three or more devices bound to it.
 * Checking a button stores that gateway's address in gwAddr and enables OK, while disableOthers
 * keeps the three buttons exclusive by hand. OK opens BindTipsActivity with gwAddr; skip opens it
 * without an address, but only while the user's lock count is below the limit.
 */
package rollup.wifiblelockapp.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import rollup.wifiblelockapp.activity.btlock.BindTipsActivity;
import rollup.wifiblelockapp.activity.gateway.GuideGatewayActivity;
import rollup.wifiblelockapp.bean.UserDevice;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapphjjd.R;

/**
 * 網關選擇頁面
 */
public class GateWayChoiceAdditionActivity extends BaseActivity implements View.OnClickListener, RadioButton.OnCheckedChangeListener{

    private static final String TAG = "GateWayChoiceAdditionActivity";
    private RelativeLayout additionChoiceRl = null;
    private Button skipExistingBtn = null;
    private Button backBtn = null;
    private RelativeLayout listvRl = null;
    private RelativeLayout rbtnGw1Rl = null;
    private TextView gw1Tv = null;
    private RadioButton gw1Rbtn = null;
    private RelativeLayout rbtnGw2Rl = null;
    private TextView gw2Tv = null;
    private RadioButton gw2Rbtn = null;
    private RelativeLayout rbtnGw3Rl = null;
    private RadioButton gw3Rbtn = null;
    private TextView gw3Tv = null;
    private Button okBtn = null;
    private ImageView bindGwImage = null;
    private RelativeLayout lockTipsRl = null;

    /**
     * Number of gateways owned by the current user, from isGwExisting. Only 1 to 3 produce rows; 0
     * or more than 3 hide the list.
     */
    private int gwCount = 0;
    /**
     * Owned gateways in the order they appear in the user's device list; indexes 0, 1 and 2 feed
     * rows 1, 2 and 3.
     */
    private ArrayList<UserDevice> gwDevice = null;
    /**
     * Address of the currently selected gateway that is not full, set in onCheckedChanged. While
     * null or empty, OK does nothing.
     */
    private String gwAddr = null;

    /**
     * Set by switchUpDate and read by onCheckedChanged to refuse a full gateway; flags for rows
     * that are not shown stay false.
     */
    private boolean isGw1Full = false;
    private boolean isGw2Full = false;
    private boolean isGw3Full = false;

    /**
     * Single dialog slot shared by both dialog builders and released in onDestroy.
     */
    private Dialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_choice_addition);

        // initView must come first: initData ends in switchUpDate, whose setChecked calls fire
        // onCheckedChanged, which touches okBtn.
        initView();
        initData();
    }

    private void initView() {
        additionChoiceRl = (RelativeLayout) findViewById(R.id.rl_addition_choice);
        skipExistingBtn = (Button) findViewById(R.id.btn_skip_existing);
        backBtn = (Button) findViewById(R.id.btn_back);
        rbtnGw1Rl = (RelativeLayout) findViewById(R.id.rl_rbtn_gw_1);
        rbtnGw2Rl = (RelativeLayout) findViewById(R.id.rl_rbtn_gw_2);
        rbtnGw3Rl = (RelativeLayout) findViewById(R.id.rl_rbtn_gw_3);

        gw1Tv = (TextView) findViewById(R.id.tv_gw_1);
        gw2Tv = (TextView) findViewById(R.id.tv_gw_2);
        gw3Tv = (TextView) findViewById(R.id.tv_gw_3);

        gw1Rbtn = (RadioButton) findViewById(R.id.rbtn_gw_1);
        gw2Rbtn = (RadioButton) findViewById(R.id.rbtn_gw_2);
        gw3Rbtn = (RadioButton) findViewById(R.id.rbtn_gw_3);

        okBtn = (Button) findViewById(R.id.btn_ok);
        listvRl = (RelativeLayout) findViewById(R.id.rl_listv);
        bindGwImage = (ImageView) findViewById(R.id.image_bind_gw);
        lockTipsRl = (RelativeLayout) findViewById(R.id.rl_lock_tips);

        skipExistingBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);

        gw1Rbtn.setOnCheckedChangeListener(this);
        gw2Rbtn.setOnCheckedChangeListener(this);
        gw3Rbtn.setOnCheckedChangeListener(this);
    }

    private void initData() {
        // isGwExisting appends to gwDevice, so the list is replaced with a fresh one before
        // counting to avoid duplicate entries on a repeated call.
        if (gwDevice != null && gwDevice.size() > 0) {
            gwDevice.clear();
            gwDevice = null;
        }
        gwDevice = new ArrayList<>();
        // Order matters: this fills gwDevice, and gwList then reads both gwCount and gwDevice.
        gwCount = isGwExisting();
        gwList();
    }

    /**
     * Makes the image a square half the size of the smaller of screen width and half screen
     * height. For example, on 1080x1920: min(1080, 960) = 960; 960/4*2 = 480; 960 - 480 = 480,
     * giving 480x480 px. The image's layout params must be RelativeLayout.LayoutParams or the cast
     * throws.
     */
    private void setImageWH(ImageView img) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = (size.x < (size.y / 2)) ? size.x : (size.y / 2);
        screenWidth = screenWidth - (screenWidth / 4 * 2);
        int screenHeight = screenWidth;

        RelativeLayout.LayoutParams rayout = (RelativeLayout.LayoutParams) img.getLayoutParams();
        rayout.width = screenWidth;
        rayout.height = screenHeight;
        img.setLayoutParams(rayout);
    }

    @Override
    protected void onDestroy() {
        if (gwDevice != null && gwDevice.size() > 0) {
            gwDevice.clear();
            gwDevice = null;
        }
        // Closes an open dialog so it does not outlive the activity's window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back : {
                finish();
                break;
            }
            // Binding without a gateway is allowed only while canAddLock is true; otherwise a
            // toast shows and the page stays open.
            case R.id.btn_skip_existing : {
                if (canAddLock()) {
                    Intent intent = new Intent(GateWayChoiceAdditionActivity.this, BindTipsActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    showToast(GateWayChoiceAdditionActivity.this, getString(R.string.is_max));
                }
                break;
            }
            case R.id.btn_ok : {
                // gwAddr is null when nothing is selected or a full gateway was checked, so
                // navigation happens only with a usable address.
                if (gwAddr != null && gwAddr.length() > 0) {
                    Intent intent = new Intent(GateWayChoiceAdditionActivity.this, BindTipsActivity.class);
                    // Hands the chosen gateway address to the bind screen under the key "gwAddr".
                    intent.putExtra("gwAddr", gwAddr);
                    startActivity(intent);
                    finish();
                }
                break;
            }
        }
    }

    private void gwList() {
        lockTipsRl.setVisibility(View.VISIBLE);
        listvRl.setVisibility(View.VISIBLE);
        additionChoiceRl.setVisibility(View.VISIBLE);

        // OK starts disabled. It must be disabled before switchUpDate, whose automatic
        // setChecked(true) fires onCheckedChanged, which enables OK when a non-full gateway is
        // preselected.
        okBtn.setEnabled(false);

        // A count of 0 or above 3 falls to default and hides the list, leaving skip as the way
        // forward.
        switch (gwCount) {
            case 1: {
                if (gwDevice != null && gwDevice.size() > 0) {
                    switchUpDate(1);
                }
                break;
            }
            case 2: {
                if (gwDevice != null && gwDevice.size() > 0) {
                    switchUpDate(2);
                }
                break;
            }
            case 3: {
                if (gwDevice != null && gwDevice.size() > 0) {
                    switchUpDate(3);
                }
                break;
            }
            default: {
                listvRl.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * Shows as many rows as type says and hides the rest. A full gateway gets a suffix on its
     * label, is unchecked and disabled, and gets the line-colour background. The first gateway
     * with room is preselected. Cases 1 and 2 use the lock_added_to_limit suffix, and case 3 uses
     * gw_added_to_limit.
     */
    private void switchUpDate(int type) {
        switch (type) {
            case 1: {
                rbtnGw1Rl.setVisibility(View.VISIBLE);
                rbtnGw2Rl.setVisibility(View.GONE);
                rbtnGw3Rl.setVisibility(View.GONE);

                // The full flags must be set before any setChecked(true), because the resulting
                // onCheckedChanged call reads them to decide gwAddr.
                isGw1Full = isGatewayFull(gwDevice.get(0).getAddr());
                if (isGw1Full) {
                    gw1Tv.setText(gwDevice.get(0).getName() + " " + getString(R.string.lock_added_to_limit));
                    gw1Rbtn.setChecked(false);
                    gw1Rbtn.setEnabled(false);
                    rbtnGw1Rl.setBackgroundResource(R.color.line);
                } else {
                    gw1Tv.setText(gwDevice.get(0).getName());
                    // Checking here fires onCheckedChanged, which stores gateway 1's address and
                    // enables OK.
                    gw1Rbtn.setChecked(true);
                }
                break;
            }
            case 2: {
                rbtnGw1Rl.setVisibility(View.VISIBLE);
                rbtnGw2Rl.setVisibility(View.VISIBLE);
                rbtnGw3Rl.setVisibility(View.GONE);

                isGw1Full = isGatewayFull(gwDevice.get(0).getAddr());
                isGw2Full = isGatewayFull(gwDevice.get(1).getAddr());
                if (isGw1Full) {
                    gw1Tv.setText(gwDevice.get(0).getName() + " " + getString(R.string.lock_added_to_limit));
                    gw1Rbtn.setChecked(false);
                    gw1Rbtn.setEnabled(false);
                    rbtnGw1Rl.setBackgroundResource(R.color.line);
                    // Falls through to the second gateway when the first is full. For example,
                    // gateway 1 has 3 bound devices and gateway 2 has 1: row 2 is checked and
                    // gwAddr becomes gateway 2's address. If both are full, nothing is checked and
                    // OK stays disabled.
                    if (isGw2Full == false) {
                        gw2Rbtn.setChecked(true);
                    }
                } else {
                    gw1Tv.setText(gwDevice.get(0).getName());
                    gw1Rbtn.setChecked(true);
                }
                if (isGw2Full) {
                    gw2Tv.setText(gwDevice.get(1).getName() + " " + getString(R.string.lock_added_to_limit));
                    gw2Rbtn.setChecked(false);
                    gw2Rbtn.setEnabled(false);
                    rbtnGw2Rl.setBackgroundResource(R.color.line);
                } else {
                    gw2Tv.setText(gwDevice.get(1).getName());
                }
                break;
            }
            case 3: {
                rbtnGw1Rl.setVisibility(View.VISIBLE);
                rbtnGw2Rl.setVisibility(View.VISIBLE);
                rbtnGw3Rl.setVisibility(View.VISIBLE);

                isGw1Full = isGatewayFull(gwDevice.get(0).getAddr());
                isGw2Full = isGatewayFull(gwDevice.get(1).getAddr());
                isGw3Full = isGatewayFull(gwDevice.get(2).getAddr());
                if (isGw1Full) {
                    gw1Tv.setText(gwDevice.get(0).getName() + " " + getString(R.string.gw_added_to_limit));
                    gw1Rbtn.setChecked(false);
                    gw1Rbtn.setEnabled(false);
                    rbtnGw1Rl.setBackgroundResource(R.color.line);
                    if (isGw2Full == false) {
                        gw2Rbtn.setChecked(true);
                    }
                } else {
                    gw1Tv.setText(gwDevice.get(0).getName());
                    gw1Rbtn.setChecked(true);
                }
                if (isGw2Full) {
                    gw2Tv.setText(gwDevice.get(1).getName() + " " + getString(R.string.gw_added_to_limit));
                    gw2Rbtn.setChecked(false);
                    gw2Rbtn.setEnabled(false);
                    rbtnGw2Rl.setBackgroundResource(R.color.line);
                    // Row 3 is preselected only when rows 1 and 2 are both full and row 3 is not.
                    // With full, full, free, row 3 is checked. With free in row 1, row 1 stays the
                    // choice.
                    if (isGw1Full && isGw3Full == false) {
                        gw3Rbtn.setChecked(true);
                    }
                } else {
                    gw2Tv.setText(gwDevice.get(1).getName());
                }
                if (isGw3Full) {
                    gw3Tv.setText(gwDevice.get(2).getName() + " " + getString(R.string.gw_added_to_limit));
                    gw3Rbtn.setChecked(false);
                    gw3Rbtn.setEnabled(false);
                    rbtnGw3Rl.setBackgroundResource(R.color.line);
                } else {
                    gw3Tv.setText(gwDevice.get(2).getName());
                }
                break;
            }
        }
    }

    /**
     * Appends to gwDevice every device of type TYPE_GW whose master user id equals the current
     * user's id, and returns how many were added. gwDevice must already be non-null, and the
     * device list must be non-null.
     */
    private int isGwExisting() {
        int count = 0;
        if (RunStatus.userInfo.devices.size() > 0) {
            for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
                if (RunStatus.userInfo.devices.get(i).getType() == ConstantValue.TYPE_GW &&
                        RunStatus.userInfo.devices.get(i).getMasterUserId() == RunStatus.userInfo.id) {
                    gwDevice.add(RunStatus.userInfo.devices.get(i));
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Counts devices in the user's full device list, of any owner, whose bound gateway serial
     * equals gwAddr. The gateway is full at 3 or more. For example, 2 matches give false and a
     * third gives true. A null address always gives false.
     */
    private boolean isGatewayFull(String gwAddr) {
        boolean full = false;
        int count = 0;
        if (gwAddr != null) {
            for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
                if (gwAddr.equals(RunStatus.userInfo.devices.get(i).getBoundGwSn())) {
                    count++;
                }
            }
            if (count >= 3) {
                full = true;
            }
        }
        return full;
    }

    //網關達到添加的最大上限
    private void gwReachedMaximumBindingsDialog() {
        // Drops any dialog still showing before the field is overwritten, so only one dialog is
        // kept.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
        }

        dialog = DialogUtils.get3ButtonDialog(GateWayChoiceAdditionActivity.this, getString(R.string.tip),
                getString(R.string.is_no_add_gw_3),
                getString(R.string.is_no_add_gw_4),
                getString(R.string.no),
                getString(R.string.yes), new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        if (canAddLock()) {
                            Intent intent = new Intent(GateWayChoiceAdditionActivity.this, BindTipsActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            showToast(GateWayChoiceAdditionActivity.this, getString(R.string.is_max));
                        }
                    }
                }, new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        Intent intent = new Intent(GateWayChoiceAdditionActivity.this, GuideGatewayActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
        // DialogUtils may return null, so the result is checked before showing.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Same build-and-show pattern as gwReachedMaximumBindingsDialog, but neither listener adds any
     * action: the first is null and the second has an empty body.
     */
    private void showNewShareDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
        }

        dialog = DialogUtils.get3ButtonDialog(GateWayChoiceAdditionActivity.this, getString(R.string.tip),
                getString(R.string.is_no_add_gw_1),
                getString(R.string.is_no_add_gw_2),
                getString(R.string.cancel),
                getString(R.string.ok), null, new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {

                    }
                });
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Counts the user's own devices that are not gateways and refuses once the count reaches
     * ConstantValue.MAX_NUMBER_LOCK. For example, a count equal to the limit returns false. A null
     * device list returns true.
     */
    private boolean canAddLock() {
        boolean isCanAddDevice = true;
        if (RunStatus.userInfo.devices != null) {
            int deviceCount = 0;
            for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
                if (RunStatus.userInfo.devices.get(i).getMasterUserId() == RunStatus.userInfo.id) {
                    if (RunStatus.userInfo.devices.get(i).getType() != ConstantValue.TYPE_GW) {
                        deviceCount++;
                    }
                }
            }
            if (deviceCount >= ConstantValue.MAX_NUMBER_LOCK) {
                isCanAddDevice = false;
            }
        }
        return isCanAddDevice;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Only a check event selects a gateway. An uncheck, including the ones disableOthers
        // causes, just resets the text colour to black.
        if (b) {
            switch (compoundButton.getId()) {
                case R.id.rbtn_gw_1: {
                    // A full gateway clears gwAddr instead of storing it, so OK's guard blocks
                    // navigation even if OK was enabled by an earlier choice.
                    if (isGw1Full == false) {
                        gwAddr = gwDevice.get(0).getAddr();
                        okBtn.setEnabled(true);
                    } else {
                        gwAddr = null;
                    }
                    break;
                }
                case R.id.rbtn_gw_2: {
                    if (isGw2Full == false) {
                        gwAddr = gwDevice.get(1).getAddr();
                        okBtn.setEnabled(true);
                    } else {
                        gwAddr = null;
                    }
                    break;
                }
                case R.id.rbtn_gw_3: {
                    if (isGw3Full == false) {
                        gwAddr = gwDevice.get(2).getAddr();
                        okBtn.setEnabled(true);
                    } else {
                        gwAddr = null;
                    }
                    break;
                }
            }
            // Unchecking the other buttons re-enters this listener with b false for each one,
            // turning their text black before this button is coloured.
            disableOthers(compoundButton.getId());
            compoundButton.setTextColor(getResources().getColor(R.color.colorPrimary));
        } else {
            compoundButton.setTextColor(Color.BLACK);
        }
    }

    /**
     * Keeps exactly one of the three buttons checked. It only unchecks buttons that are currently
     * checked, so unchanged buttons trigger no extra change events.
     */
    private void disableOthers(int id) {
        if (R.id.rbtn_gw_1 != id && gw1Rbtn.isChecked()) {
            gw1Rbtn.setChecked(false);
        }
        if (R.id.rbtn_gw_2 != id && gw2Rbtn.isChecked()) {
            gw2Rbtn.setChecked(false);
        }
        if (R.id.rbtn_gw_3 != id && gw3Rbtn.isChecked()) {
            gw3Rbtn.setChecked(false);
        }
    }

}
