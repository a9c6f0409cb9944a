/*
 * Lists a lock's temporary passwords fetched through the Tuya lock SDK, in one mode picked by the
 * int extra given to startThisActivity. onCreate reads the device id and mode, then builds the
 * views and an empty adapter. onStart refetches the list each time the screen becomes visible, and
 * the callback filters the returned beans by mode into arrayList, which MyAdp draws. Clicks open
 * the add screens, reopen this screen in PSD_AVAILD mode from the footer, or show a dialog that
 * leads to TuyaAddClearPsdActivity, in modes other than PSD_AVAILD and PSD_ONE_TIME.
 */
package rollup.wifiblelockapp.activity.tuyatemppsd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.optimus.lock.api.ITuyaLockManager;
import com.tuya.smart.optimus.sdk.TuyaOptimusSdk;
import com.tuya.tuyalock.videolock.bean.VideoLockTempPasswordBean;

import java.util.ArrayList;

import rollup.wifiblelockapp.activity.BaseActivity;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

public class TuyaTempPsdListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    public static final String TAG = "TuyaTempPsdListActivity";

    private Button addBtn = null;
    private View addView = null;
    private Button backBtn = null;
    private ListView listView = null;
    private RelativeLayout infoRl = null;
    private TextView infoTv = null;

    private String tuyaDevId = null;
    private static final String KEY_TUYA_ID = "tuya_id";
    private static final String KEY_PSD_TYPE_OR_STTAUS = "psd_type_or_status";
    /**
     * These mode values drive filtering, row layout and button behaviour; PSD_AVAILD is also
     * compared with each bean's effective field, so that comparison depends on this exact number.
     */
    private static final int PSD_MANY_TIMES = 3;
    private static final int PSD_AVAILD = 4;
    private static final int PSD_ONE_TIME = 8;
    /**
     * Stays -1 when the extra is missing; then no bean passes any filter, so the list stays empty
     * and the info panel stays shown.
     */
    private int psdTypeOrStatus = -1;

    private ArrayList<VideoLockTempPasswordBean> arrayList = null;
    private MyAdp adp = null;
    /**
     * Set from the first returned entry that passes the one-time filter. It is passed, with
     * count, to TuyaAdd1PsdActivity.
     */
    private long effctTime = 0;
    /**
     * Number of kept one-time entries whose effectiveTime equals effctTime, the first one
     * included; both are reset to 0 on every successful fetch.
     */
    private int count = 0;

    /**
     * Static launcher; the footer also uses it to open a new instance of this screen in PSD_AVAILD
     * mode.
     */
    public static void startThisActivity(Activity context, String tuyaId, int psdTypeOrStatus) {
        Intent intent = new Intent(context, TuyaTempPsdListActivity.class);
        intent.putExtra(KEY_TUYA_ID, tuyaId);
        intent.putExtra(KEY_PSD_TYPE_OR_STTAUS, psdTypeOrStatus);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuya_temp_psd_list);

        // The extras must be read before initView, because initView branches on psdTypeOrStatus.
        tuyaDevId = getIntent().getStringExtra(KEY_TUYA_ID);
        psdTypeOrStatus = getIntent().getIntExtra(KEY_PSD_TYPE_OR_STTAUS, -1);

        initView();
        initData();
    }

    private void initView() {
        addBtn = findViewById(R.id.btn_add);
        addView = findViewById(R.id.view_add);
        backBtn = findViewById(R.id.btn_back);
        listView = findViewById(R.id.listview);
        infoRl = findViewById(R.id.rl_info);
        infoTv = findViewById(R.id.tv_info);

        // The info panel shows by default and is hidden only after a fetch returns at least one
        // kept entry.
        infoRl.setVisibility(View.VISIBLE);

        // The footer exists only in many-times mode; its text and arrow both go through onClick to
        // the expired-password list.
        if (psdTypeOrStatus == PSD_MANY_TIMES) {
            View footerView = getLayoutInflater().inflate(R.layout.footer_tuya_temp_psd_list, null);
            footerView.findViewById(R.id.tv).setOnClickListener(this);
            footerView.findViewById(R.id.view_arraw).setOnClickListener(this);
            listView.addFooterView(footerView);
        }

        // The expired list has no add action, so the button and its view are hidden and the empty
        // text changes.
        if (psdTypeOrStatus == PSD_AVAILD) {
            addBtn.setVisibility(View.GONE);
            addView.setVisibility(View.GONE);
            infoTv.setText(R.string.tuya_no_avalid_psd);
        }

        addBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onStart() {
        // The fetch runs on every start, so passwords added on the screens launched from here show
        // up on return; arrayList and adp already exist because onCreate ran initData.
        updateData();
        super.onStart();
    }

    private void initData() {
        arrayList = new ArrayList<VideoLockTempPasswordBean>();
        adp = new MyAdp();
        listView.setAdapter(adp);
    }

    private void updateData() {
        MyLog.e(TAG, "tuyaDevId = " + tuyaDevId);
        TuyaOptimusSdk.getManager(ITuyaLockManager.class).newVideoLockManagerInstance(tuyaDevId).getVideoLockManager().getTempPasswordList(new ITuyaResultCallback<ArrayList<VideoLockTempPasswordBean>>() {
            @Override
            public void onSuccess(ArrayList<VideoLockTempPasswordBean> videoLockTempPasswordBeans) {
                // Clearing stops entries from piling up across repeated fetches; the adapter reads
                // the same field, so it sees the new contents.
                if (arrayList != null) {
                    arrayList.clear();
                }
                count = 0;
                effctTime = 0;

                // A null result counts as an empty list.
                for (int i = 0; videoLockTempPasswordBeans != null && i < videoLockTempPasswordBeans.size(); i++) {
                    VideoLockTempPasswordBean bean = videoLockTempPasswordBeans.get(i);
                    if (psdTypeOrStatus == PSD_ONE_TIME) {
                        if ((bean.effective != PSD_AVAILD) && (bean.opModeType == 3) && (bean.opModeSubType == 1)) {
                            // arrayList was just cleared, so the first kept bean sets effctTime
                            // and later ones only add to count when their time matches. For
                            // example, kept times 100, 100, 200 give effctTime 100 and count 2,
                            // while all three rows are listed.
                            if (arrayList.isEmpty()) {
                                effctTime = bean.effectiveTime.longValue();
                                count++;
                            } else {
                                if (effctTime == bean.effectiveTime.longValue()) {
                                    count++;
                                }
                            }
                            arrayList.add(bean);
                        }
                    } else if (psdTypeOrStatus == PSD_MANY_TIMES) {
                        if ((bean.effective != PSD_AVAILD) && (bean.opModeType == 3) && (bean.opModeSubType == 0)) {
                            arrayList.add(bean);
                        }
                    } else if (psdTypeOrStatus == PSD_AVAILD) {
                        if (bean.effective == PSD_AVAILD)   //这里是失效密码
                        {
                            arrayList.add(bean);
                        }
                    }
                }

                // Both branches refresh the adapter; only the info panel's visibility depends on
                // whether anything was kept.
                if (arrayList.size() > 0) {
                    adp.notifyDataSetChanged();
                    infoRl.setVisibility(View.GONE);
                } else {
                    adp.notifyDataSetChanged();
                    infoRl.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(String s, String s1) {
                MyLog.e(TAG, "涂鸦临时码 errorCode = " + s + " errorMessage = " + s1);
                showToast(TuyaTempPsdListActivity.this, getString(R.string.net_unavailable));
                // On error arrayList keeps the last successful results, but the info panel is
                // shown over them.
                infoRl.setVisibility(View.VISIBLE);
            }
        });
    }

    private class MyAdp extends BaseAdapter {
        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return arrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A position past the data is left undrawn.
            if (position >= arrayList.size()) {
                return null;
            }

            // Rows are recycled; each instance uses a single mode, so a reused row was set up by
            // the same branch below.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_tuya_tmp_psd_list, null);
            }
            TextView name = convertView.findViewById(R.id.tv_name);
            TextView info1 = convertView.findViewById(R.id.tv_info1);
            TextView info2 = convertView.findViewById(R.id.tv_info2);
            TextView status = convertView.findViewById(R.id.tv_status);


            // The name colour is reset each time because the expired branch turns it gray.
            name.setTextColor(getResources().getColor(R.color.black));
            name.setText(arrayList.get(position).name);
            if (psdTypeOrStatus == PSD_ONE_TIME) {
                info2.setVisibility(View.GONE);
                status.setVisibility(View.GONE);

                // The timestamps are in seconds and are turned into milliseconds for formatting,
                // so 1000 becomes 1,000,000.
                String timeStr = Utils.getTimeStringFromTimeStamp(arrayList.get(position).invalidTime * 1000L, "MM-dd HH:mm");
                info1.setText(getString(R.string.tuya_will_avalid, timeStr));
            } else if (psdTypeOrStatus == PSD_MANY_TIMES) {
                info1.setVisibility(View.VISIBLE);
                info2.setVisibility(View.VISIBLE);
                info1.setText(getString(R.string.tuya_effcive_time_info));

                String effctTimeStr = Utils.getTimeStringFromTimeStamp(arrayList.get(position).effectiveTime.longValue() * 1000, "yyyy.MM.dd HH:mm");
                String invalidTimesStr = Utils.getTimeStringFromTimeStamp(arrayList.get(position).invalidTime.longValue() * 1000, "yyyy.MM.dd HH:mm");

                info2.setText(effctTimeStr + " ~ " + invalidTimesStr);

                // Rows with a clear password get a tag, and onItemClick ignores taps on them.
                if (arrayList.get(position).opModeInfo.hasClearPwd == true) {
                    status.setVisibility(View.VISIBLE);
                    status.setBackgroundColor(getResources().getColor(R.color.tab_text_color_selector_trans));
                    status.setTextColor(getResources().getColor(R.color.tab_text_color_selector));
                    status.setText(R.string.tuya_has_clear_psd);
                } else {
                    status.setVisibility(View.GONE);
                }

            } else {
                // This branch covers PSD_AVAILD and any other mode value.
                name.setTextColor(getResources().getColor(R.color.gray_text));

                String effctTimeStr = Utils.getTimeStringFromTimeStamp(arrayList.get(position).effectiveTime.longValue() * 1000, "yyyy.MM.dd HH:mm");
                String invalidTimesStr = Utils.getTimeStringFromTimeStamp(arrayList.get(position).invalidTime.longValue() * 1000, "yyyy.MM.dd HH:mm");
                info1.setText(effctTimeStr + " ~ " + invalidTimesStr);

                info1.setVisibility(View.VISIBLE);
                info2.setVisibility(View.GONE);

                status.setVisibility(View.VISIBLE);
                status.setBackgroundColor(getResources().getColor(R.color.gray));
                status.setTextColor(getResources().getColor(R.color.gray_text));
                status.setText(R.string.tuya_psd_has_avalid);
            }
            return convertView;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // In PSD_AVAILD mode the button is hidden. The one-time screen receives effctTime and
            // count from the last successful fetch, or 0 and 0 if none has succeeded.
            case R.id.btn_add:
                if (psdTypeOrStatus == PSD_MANY_TIMES) {
                    TuyaAddManyPsdActivity.startThisActivity(this, tuyaDevId);
                } else if (psdTypeOrStatus == PSD_ONE_TIME) {
                    TuyaAdd1PsdActivity.startThisActivity(this, tuyaDevId, effctTime, count);
                }
                break;

            case R.id.btn_back:
                finish();
                break;

            // The footer's two views share this action; as the last case it needs no break.
            case R.id.tv:
            case R.id.view_arraw:
                startThisActivity(this, tuyaDevId, PSD_AVAILD);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps do nothing in the expired and one-time lists.
        if (psdTypeOrStatus != PSD_AVAILD && psdTypeOrStatus != PSD_ONE_TIME) {
            // A tap on the footer arrives with position equal to arrayList.size(), so this check
            // drops it.
            if (position >= arrayList.size()) {
                return;
            }

            if (arrayList.get(position).opModeInfo.hasClearPwd == true) {
                return;
            }
            // The binding id is turned into a String by concatenation before it is passed on.
            showSetClearPsdDialogCheck("" + arrayList.get(position).getUnlockBindingId(), arrayList.get(position).getName(),
                    arrayList.get(position).effectiveTime, arrayList.get(position).invalidTime);
        }
    }

    /**
     * One dialog is kept at a time so it can be dismissed when replaced or when the activity is
     * destroyed.
     */
    private Dialog dialog = null;

    private void showSetClearPsdDialogCheck(final String unlockBindingId, final String psdName, final long startTime, final long endTime) {
        // Any dialog still showing is closed before a new one is built, so taps never stack
        // dialogs.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = DialogUtils.get2ButtonDialog(this, getString(R.string.tuya_delet_psd_title), getString(R.string.tuya_delet_psd_info),
                getString(R.string.cancel), getString(R.string.tuya_get_clear_psd), null, new DialogUtils.DialogButtonClickListener() {
            @Override
            public void onClick() {
                // Only the second button has a listener; cancel passes null and just closes the
                // dialog.
                TuyaAddClearPsdActivity.startThisActivity(TuyaTempPsdListActivity.this, tuyaDevId, unlockBindingId, psdName, startTime, endTime);
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing is dismissed so its window does not outlive the activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
