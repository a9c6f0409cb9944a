/*
 * Builds an offline password for a lock from a chosen validity mode and opens a share screen with
 * the result. The radio group stores the mode in postion (0 by default, 1 with start and end
 * pickers, 2 with a typed day count) and switches which input and info panels are visible. The two
 * pickers write hour-rounded strings into startTime and endTime. On confirm, checkAndGenPsd
 * validates the inputs for the current mode, derives a type code and a count, reads month, day,
 * hour and minute from the start date, and passes these with ten IMEI digits to OffPsd.genPsd. The
 * result goes into an OfflinePsdBean that is sent to PsdShareActivity, and this screen then
 * finishes.
 */
package rollup.wifiblelockapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

import java.util.Calendar;
import java.util.Date;

import rollup.wifiblelockapp.OffPsd;
import rollup.wifiblelockapp.activity.btlock.PsdShareActivity;
import rollup.wifiblelockapp.bean.LockDevice;
import rollup.wifiblelockapp.bean.OfflinePsdBean;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

/**
 * 生成离线密码页面
 */
public class OfflinePsdActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = OfflinePsdActivity.class.getSimpleName();

    /**
     * Pattern used to parse the picker strings back into millisecond timestamps in mode 1.
     */
    private final String TIME_FORMAT = "yyyy.MM.dd HH:mm";


    private Button backBtn = null;
    private Button okBtn = null;

    private RadioGroup radioGroup = null;
    private RadioButton towHoursRbtn = null; //2小时密码
    private RadioButton timeRbtn = null;     //24小时密码
    private RadioButton dayRbtn = null;       //天密码

    private TimePickerView startTimePickerView = null;
    private TimePickerView endTimePickerView = null;

    private TextView startTV = null;
    private TextView endTv = null;

    private EditText timeEt = null;

    private RelativeLayout ll2 = null;
    private LinearLayout ll3 = null;

    private LinearLayout info1Ll = null;
    private LinearLayout info2Ll = null;
    private LinearLayout info3Ll = null;

    private RelativeLayout startTimeLt = null;
    private RelativeLayout endTimeLt = null;

    /**
     * Taken from the "device" intent extra; its user IMEI feeds the generator, and the object is
     * passed on to the share screen.
     */
    private LockDevice lockDevice = null;
    /**
     * Text set only by the picker callbacks and kept when the mode changes; mode 1 requires
     * startTime to be non-empty.
     */
    private String startTime = null;
    private String endTime = null;

    /**
     * Mirrors the checked radio button as 0, 1 or 2; it starts at 0 to match the button checked in
     * initView.
     */
    private int postion = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_psd);
        // The caller must supply this extra, because checkAndGenPsd reads the IMEI from it.
        lockDevice = getIntent().getParcelableExtra("device");
        initView();
    }

    private void initView() {
        backBtn = (Button) findViewById(R.id.btn_back);
        okBtn = (Button) findViewById(R.id.btn_ok);

        towHoursRbtn = (RadioButton) findViewById(R.id.rd_tow);
        timeRbtn = (RadioButton) findViewById(R.id.rd_between_24);
        dayRbtn = (RadioButton) findViewById(R.id.rd_between_days);
        radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        ll2 = (RelativeLayout) findViewById(R.id.ll_2);
        ll3 = (LinearLayout) findViewById(R.id.ll_3);
        startTV = (TextView) findViewById(R.id.tv_start_time);
        endTv = (TextView) findViewById(R.id.tv_end_time);
        timeEt = (EditText) findViewById(R.id.et_time_long);
        info1Ll = (LinearLayout) findViewById(R.id.ll_info1);
        info2Ll = (LinearLayout) findViewById(R.id.ll_info2);
        info3Ll = (LinearLayout) findViewById(R.id.ll_info3);
        startTimeLt = (RelativeLayout) findViewById(R.id.lt_start_time);
        endTimeLt = (RelativeLayout) findViewById(R.id.lt_end_time);

        // The starting state matches mode 0: only the first info panel shows and both input areas
        // are hidden.
        info1Ll.setVisibility(View.VISIBLE);
        info2Ll.setVisibility(View.GONE);
        info3Ll.setVisibility(View.GONE);
        towHoursRbtn.setChecked(true);
        ll2.setVisibility(View.GONE);
        ll3.setVisibility(View.GONE);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int id) {
                // Each case shows only the input area and info panel of its mode and hides the
                // rest, then records the mode index that checkAndGenPsd switches on.
                switch (id) {
                    case R.id.rd_tow: {

                        ll2.setVisibility(View.GONE);
                        ll3.setVisibility(View.GONE);
                        info2Ll.setVisibility(View.GONE);
                        info3Ll.setVisibility(View.GONE);
                        info1Ll.setVisibility(View.VISIBLE);
                        postion = 0;
                        break;
                    }
                    case R.id.rd_between_24: {
                        info1Ll.setVisibility(View.GONE);
                        ll2.setVisibility(View.VISIBLE);
                        info2Ll.setVisibility(View.VISIBLE);
                        ll3.setVisibility(View.GONE);
                        info3Ll.setVisibility(View.GONE);
                        postion = 1;
                        break;
                    }
                    case R.id.rd_between_days: {
                        info1Ll.setVisibility(View.GONE);
                        ll2.setVisibility(View.GONE);
                        info2Ll.setVisibility(View.GONE);
                        ll3.setVisibility(View.VISIBLE);
                        info3Ll.setVisibility(View.VISIBLE);
                        postion = 2;
                        break;
                    }
                }
            }
        });

        // nowTime, taken when the screen is built, is the earliest moment either picker allows.
        Calendar nowTime = Calendar.getInstance();
        Calendar maxTime = Calendar.getInstance();

        // 可选范围截止到明年年底
        maxTime.set(nowTime.get(Calendar.YEAR) + 1, 11, 31, 23, 59, 59);

        startTimePickerView = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // Integer division drops minutes and seconds, rounding down to a whole hour of
                // epoch time: 1,700,000,123,456 ms becomes 472,222 hours, then 1,699,999,200,000
                // ms. The picker also shows only year, month, day and hour.
                final long timeLong = date.getTime() / 1000 / 60 / 60 * 60 * 60 * 1000;
                final String time = Utils.getFormatTimeYMDHM(timeLong);

                MyLog.i(TAG, "生效时间：" + time);

                startTime = time;
                String text = getString(R.string.offpsd_start_time) + ":" + "\t\t" + time;
                startTV.setText(text);
            }
        }).setType(new boolean[]{true, true, true, true, false, false})
                .setLabel("年 ",
                        "月 ",
                        "日  ",
                        "时 ",
                        " ",
                        " ")
                .isCenterLabel(true)
                .setOutSideCancelable(true)
                .setCancelText(getString(com.tuya.sdk.log.R.string.cancel))
                .setSubmitText(getString(R.string.ok))
                .setRangDate(nowTime, maxTime).build();

        endTimePickerView = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // Same hour rounding as the start picker, so in mode 1 the span between the two
                // values comes out in whole hours.
                final long timeLong = date.getTime() / 1000 / 60 / 60 * 60 * 60 * 1000;
                final String time = Utils.getFormatTimeYMDHM(timeLong);

                MyLog.i(TAG, "失效时间：" + time);

                endTime = time;
                String text = getString(R.string.offpsd_end_time) + ":" + "\t\t" + time;
                endTv.setText(text);
            }
        }).setType(new boolean[]{true, true, true, true, false, false})
                .setLabel("年 ",
                        "月 ",
                        "日  ",
                        "时 ",
                        " ",
                        " ")
                .isCenterLabel(true)
                .setOutSideCancelable(true)
                .setCancelText(getString(com.tuya.sdk.log.R.string.cancel))
                .setSubmitText(getString(R.string.ok))
                .setRangDate(nowTime, maxTime).build();


        startTV.setOnClickListener(this);
        endTv.setOnClickListener(this);

        backBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);

        endTimeLt.setOnClickListener(this);
        startTimeLt.setOnClickListener(this);
    }


    private void checkAndGenPsd() {
        // Defaults to now, which modes 0 and 2 keep, while mode 1 replaces it with the parsed
        // start string; this local Date hides the startTime string field, which is reached through
        // this.
        Date startTime = new Date(System.currentTimeMillis());
        int type = 1;
        int count = 1;
        switch (postion) {
            // Mode 0 uses type 1 and count 1 with a start of now.
            case 0:
                startTime = new Date(System.currentTimeMillis());
                type = 1;
                count = 1;
                break;
            case 1: {    // 指定时刻密码
                if (this.startTime == null || this.startTime.length() == 0) {
                    showToast(this, getString(R.string.select_start));
                    return;
                }

                String nowTime = Utils.getFormatTimeYMDHM(System.currentTimeMillis());

                // Compares formatted strings, which orders them by time only while both come from
                // the same zero-padded, year-first format.
                if (this.startTime.compareToIgnoreCase(nowTime) < 0) {
                    showToast(this, getString(R.string.must_after_now));
                    return;
                }

                long startStamp = Utils.getMsTimeStamp(this.startTime, TIME_FORMAT);
                long endStamp = Utils.getMsTimeStamp(this.endTime, TIME_FORMAT);

                long timeLength = endStamp - startStamp;

                long timeLength_s = timeLength / 1000;

                // Duration rules in seconds: the end must come after the start, at least one hour
                // later, and no more than 60 days (5,184,000 s) later.
                if (timeLength_s <= 0) {
                    showToast(this, getString(R.string.info_time));
                    return;
                }

                if (timeLength_s < 3600) {
                    showToast(this, getString(R.string.must_after_1_hour));
                    return;
                }
                if (timeLength_s > 60 * 24 * 3600){
                    showToast(this, getString(R.string.must_less_than_60));
                    return;
                }
                // Spans of a day or more become type 3 counted in whole days, with leftover hours
                // dropped: 50 hours gives 180,000,000 / 86,400,000 = 2. Shorter spans become type
                // 2 counted in hours: 10:00 to 15:00 gives 18,000,000 / 3,600,000 = 5.
                if (timeLength >= 24*60*60*1000) {  //time_length 时间差为毫秒  把天改为天数
                    type = 3;
                    timeLength /= 1000 * 60 * 60 * 24;
                    count = (int) timeLength;
                } else {
                    type = 2;
                    timeLength /= 1000 * 60 * 60;
                    count = (int) timeLength;

                }
                startTime = Utils.getDateFromYMDHM(this.startTime);
                break;
            }
            case 2: {    // 按照n天计算。
                // Mode 2 reads a day count from the text field and accepts only 1 to 60; it uses
                // type 1 with a start of now, so it differs from mode 0 only in the count.
                if (timeEt.getText().toString().length() == 0) {
                    showToast(this, getString(R.string.must_intpu_time_long));
                    return;
                }

                count = Integer.valueOf(timeEt.getText().toString());

                if (count <= 0 || count > 60) {
                    showToast(this, getString(R.string.out_range_of_date_time));
                    return;
                }

                type = 1;
                startTime = new Date(System.currentTimeMillis());
                break;
            }
        }

        // Date.getMonth is zero-based and getDay gives the weekday, so this log does not show the
        // values passed to the generator below.
        MyLog.i(TAG, "DATE month:" + startTime.getMonth() + " day:" + startTime.getDay());

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startTime);

        // Calendar.MONTH is zero-based, so 1 is added to get 1 to 12; day is the day of the month,
        // and hour uses the 24-hour clock.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);


        // Each of the first ten IMEI characters becomes its digit value by subtracting '0', e.g.
        // '8' becomes 8; the string needs at least ten characters or charAt throws.
        byte[] imeiHex = new byte[10];

        String imeiStr = lockDevice.getUserIMEI();

        for (int i = 0; i < 10; i++) {
            imeiHex[i] = (byte) (imeiStr.charAt(i) - '0');
        }
        // The generator gets the digit array with its length 10, the start month, day, hour and
        // minute as bytes, the type code and the count; its byte result is turned into text by
        // Utils.bytesToString.
        String psd = Utils.bytesToString(OffPsd.genPsd(imeiHex, 10, (byte) month, (byte) day, (byte) hour, (byte) minute, type, count));


        MyLog.i(TAG, "offline psd generated");

        OfflinePsdBean offlinePsdBean = new OfflinePsdBean();

        offlinePsdBean.psd = psd;
        // Type 3 is stored as it is; otherwise the mode index is stored. So mode 1 over five hours
        // stores 1 (not type 2), mode 2 stores 2, and mode 1 over three days stores 3.
        if (type == 3) {  //按天计算
            offlinePsdBean.type = type;
        } else {
            offlinePsdBean.type = postion;
        }
        // Stores the picker string, not the local Date, so in modes 0 and 2 it holds whatever the
        // start picker last set, or null if that picker was never used.
        offlinePsdBean.startTime = this.startTime;
        offlinePsdBean.count = count;

        Intent intent = new Intent(OfflinePsdActivity.this, PsdShareActivity.class);
        intent.putExtra("offlinePsdBean", offlinePsdBean);
        intent.putExtra("device", lockDevice);
        startActivity(intent);
        // Finishing after starting the share screen takes this form off the back stack.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_ok:
                checkAndGenPsd();
                break;
            // The label and the row around it open the same picker, so a tap on either one works.
            case R.id.tv_start_time:
            case R.id.lt_start_time:
                startTimePickerView.show();
                break;

            case R.id.tv_end_time:
            case R.id.lt_end_time:
                endTimePickerView.show();
                break;
        }
    }

}
