/*
 * Shows the details of one lock password and lets the user share them by SMS or a WeChat chat
 * message. The password comes from the launching Intent either as an online PsdBean or as an
 * offline OfflinePsdBean, and the lock comes from RunStatus.currentLock. onCreate binds the views,
 * fills them through getPsdInfo, and copies the share text to the clipboard. getSendContent builds
 * that same text again each time a share button is clicked, so the on-screen labels and the shared
 * message come from two parallel code paths that must be kept in step by hand.
 */
package rollup.wifiblelockapp.activity.btlock;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import rollup.wifiblelockapp.activity.BaseActivity;
import rollup.wifiblelockapp.bean.LockDevice;
import rollup.wifiblelockapp.bean.OfflinePsdBean;
import rollup.wifiblelockapp.bean.PsdBean;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

public class PsdShareActivity extends BaseActivity implements View.OnClickListener {

    private Button backBtn = null;
    private Button smsBtn = null;
    private Button weixinBtn = null;

    private TextView psdTypeTv;
    private TextView psdNameTv;
    private TextView lockNameTv;
    private TextView numberTv;
    private TextView periodTv;

    private TextView psdTv = null;
    private TextView contentPsdName = null;
    private TextView contentTimesTv = null;
    private TextView contentValidityTv = null;

    /**
     * Online password; when non-null it takes priority over offlinePsdBean in both getPsdInfo and
     * getSendContent.
     */
    private PsdBean psd = null;
    /**
     * Offline password, read only when psd is null; its type (0 to 3) selects the layout of both
     * the screen and the shared text.
     */
    private OfflinePsdBean offlinePsdBean = null;
    private LockDevice lockDevice = null;

    /**
     * Created in onCreate and never reset, so sendWeixin's null check only matters if a click
     * could come before onCreate finishes.
     */
    private IWXAPI wxapi = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_psd_share);
        // Either extra may be missing; getParcelableExtra then returns null and the screen falls
        // back to the other bean.
        psd = getIntent().getParcelableExtra("psdBean");
        offlinePsdBean = getIntent().getParcelableExtra("offlinePsdBean");
        // getPsdInfo and getSendContent dereference lockDevice without a check, so a lock must be
        // selected before this screen opens.
        lockDevice = RunStatus.currentLock;
        // Must run before getPsdInfo and the WX setup, which write to and hide the views bound
        // here.
        initView();

        getPsdInfo();

        wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        // When WeChat is absent the share button is hidden instead of letting sendReq fail.
        if (!wxapi.isWXAppInstalled()) {
            weixinBtn.setVisibility(View.GONE);
        }
        String info = getSendContent();
        // The full share text, not just the password, lands on the clipboard as soon as the screen
        // opens, and a toast confirms it.
        copyPsdToClipbord(info);

    }

    /**
     * Collects the label and value strings into locals, then writes all nine text views in one
     * block at the end; if both beans are null, only the lock line and the name label get content.
     */
    private void getPsdInfo() {
        String lockInfo = getString(R.string.lock_info) + (lockDevice.getPosition() == null ? "" : lockDevice.getPosition()) + " " + lockDevice.getDeviceName();
        String psd = "";
        String type = "";
        String name = "";
        String numeber = null;
        String timesStr = "";
        String per = null;
        String validity = "";
        if (this.psd == null) {
            if (offlinePsdBean != null) {
                // Offline passwords have no name, so the name row is hidden and the name stays
                // empty.
                psdNameTv.setVisibility(View.GONE);
                contentPsdName.setVisibility(View.GONE);
                psd = offlinePsdBean.psd;
                type = getString(R.string.offline_psd_type) + ":";
                switch (offlinePsdBean.type) {
                    case 0:
                        type += getString(R.string.once_in_tow_hours);
                        numeber = getString(R.string.effactive_times);
                        timesStr = 1 + getString(R.string.times);
                        per = getString(R.string.offline_psd_effctive_long);
                        validity = getString(R.string.offline_psd_effctive_data, Utils.getCurrentTime("yyyy.MM.dd"));
                        break;
                    case 1:
                        // The end time is the start plus count hours; for example a count of 3
                        // adds 3 × 3,600,000 = 10,800,000 ms, three hours after the start.
                        long endTime = Utils.getMsTimeStamp(offlinePsdBean.startTime, "yyyy.MM.dd HH:mm") + offlinePsdBean.count * 60 * 60 * 1000;
                        String formatEndTime = Utils.getFormatTimeYMDHM(endTime);
                        type += getString(R.string.between_time);
                        numeber = getString(R.string.offpsd_start_time) + ":";
                        // The start time is shown exactly as stored, while the end time is
                        // re-formatted from milliseconds.
                        timesStr = offlinePsdBean.startTime;
                        per = getString(R.string.offpsd_end_time) + ":";
                        validity = formatEndTime;
                        break;
                    case 2:
                        type += getString(R.string.between_day);
                        numeber = getString(R.string.effactive_times);
                        timesStr = offlinePsdBean.count + getString(R.string.times);
                        per = getString(R.string.offline_psd_effctive_long);
                        validity = getString(R.string.offline_psd_effctive_data, Utils.getCurrentTime("yyyy.MM.dd"));
                        break;
                    case 3:
                        long ms = Utils.getMsTimeStamp(offlinePsdBean.startTime, "yyyy.MM.dd HH:mm");
                        // The start is parsed and formatted again with the same pattern, so the
                        // start and end strings share one format.
                        timesStr = Utils.getTimeStringFromTimeStamp(ms, "yyyy.MM.dd HH:mm");
                        // The 24L makes the product long; a count of 2 adds 2 × 86,400,000 =
                        // 172,800,000 ms, two days after the start.
                        long endMs = ms + 24L * 60 * 60 * 1000 * offlinePsdBean.count;
                        validity = Utils.getTimeStringFromTimeStamp(endMs, "yyyy.MM.dd HH:mm");
                        type += getString(R.string.between_time);
                        numeber = getString(R.string.offpsd_start_time) + ":";
                        per = getString(R.string.offpsd_end_time) + ":";
                        break;
                    // An unknown type leaves every label and value but the password and type
                    // prefix empty.
                    default:
                        break;
                }
            }
        } else {
            psd = this.psd.getPsd();
            type = getString(R.string.offline_psd_type) + ":" + getString(R.string.multiple_psd);
            name = this.psd.getName();
            // A value of 1 means permanent, so the start-time row is hidden; any other value shows
            // start and end times instead.
            if (this.psd.getIsPermanent() == 1) {
                validity = getString(R.string.permanent);
                per = getString(R.string.offline_psd_effctive_long);
                numberTv.setVisibility(View.GONE);
                contentTimesTv.setVisibility(View.GONE);
            } else {
                timesStr = this.psd.getStartTime();
                validity = this.psd.getEndTime();
                numeber = getString(R.string.active_time);
                per = getString(R.string.offpsd_end_time) + ":";
                numberTv.setVisibility(View.VISIBLE);
                contentTimesTv.setVisibility(View.VISIBLE);
            }
        }
        lockNameTv.setText(lockInfo);
        psdTypeTv.setText(type);
        psdTv.setText(psd);
        // The name label is set in every case, even when its row was hidden above.
        psdNameTv.setText(getString(R.string.psd_name) + ": ");
        contentPsdName.setText(name);
        contentTimesTv.setText(timesStr);
        contentValidityTv.setText(validity);
        numberTv.setText(numeber);
        periodTv.setText(per);
    }

    private void initView() {
        backBtn = (Button) findViewById(R.id.btn_back);
        smsBtn = (Button) findViewById(R.id.btn_sms);
        weixinBtn = (Button) findViewById(R.id.btn_weixin);

        lockNameTv = (TextView) findViewById(R.id.tv_lock_name);
        psdTypeTv = (TextView) findViewById(R.id.tv_psd_type);
        psdTv = (TextView) findViewById(R.id.tv_psd);
        psdNameTv = (TextView) findViewById(R.id.tv_psd_name);
        contentPsdName = (TextView) findViewById(R.id.tv_content_psd_name);
        numberTv = (TextView) findViewById(R.id.tv_number);
        contentTimesTv = (TextView) findViewById(R.id.tv_content_times);
        periodTv = (TextView) findViewById(R.id.tv_period);
        contentValidityTv = (TextView) findViewById(R.id.tv_content_validity);

        backBtn.setOnClickListener(this);
        smsBtn.setOnClickListener(this);
        weixinBtn.setOnClickListener(this);
    }

    /**
     * The smsto: URI has no recipient, so the user picks one in the SMS app; the text travels in
     * the sms_body extra.
     */
    private void sendSMS(String info) {
        Uri uri = Uri.parse("smsto:");
        Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
        mIntent.putExtra("sms_body", info);
        startActivity(mIntent);
    }

    /**
     * Wraps the text in a WXTextObject inside a WXMediaMessage and sends it with sendReq; the
     * result comes back to WeChat's own callback, not to this method.
     */
    private void sendWeixin(String content) {
        if (wxapi != null) {
            WXTextObject textObj = new WXTextObject();
            textObj.text = content;
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = textObj;
            msg.description = content;
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = "text";
            req.message = msg;
            // WXSceneSession targets a single chat rather than moments or favourites.
            req.scene = SendMessageToWX.Req.WXSceneSession;
            wxapi.sendReq(req);
        }
    }

    /**
     * Builds the offline part of the share text: the password line, then the type with its times.
     * It reads offlinePsdBean without a null check, so it relies on getSendContent calling it only
     * when that bean is set.
     */
    private String getSendPsdInfo() {
        String send = "";
        send += getString(R.string.psd) + ": " + offlinePsdBean.psd + "\n";
        String type = getString(R.string.offline_psd_type) + ":";
        switch (offlinePsdBean.type) {
            case 0:
                // The local named type ends up holding the whole result, with the password line in
                // send placed in front.
                type = send + type + getString(R.string.once_in_tow_hours) + "\n" + getString(R.string.effactive_times) + "1" + getString(R.string.times) + "\n"
                        + getString(R.string.offline_psd_effctive_long) + getString(R.string.offline_psd_effctive_data, Utils.getCurrentTime("yyyy.MM.dd"));
                break;
            case 1:
                long endTime = Utils.getMsTimeStamp(offlinePsdBean.startTime, "yyyy.MM.dd HH:mm") + offlinePsdBean.count * 60 * 60 * 1000;
                String formatEndTime = Utils.getFormatTimeYMDHM(endTime);
                type = send + type + getString(R.string.between_time) + "\n" + getString(R.string.offpsd_start_time) + ":" + offlinePsdBean.startTime + "\n"
                        + getString(R.string.offpsd_end_time) + ":" + formatEndTime;
                break;
            case 2:
                type = send + type + getString(R.string.between_day) + "\n" + getString(R.string.effactive_times) + offlinePsdBean.count + getString(R.string.times) + "\n"
                        + getString(R.string.offline_psd_effctive_long) + getString(R.string.offline_psd_effctive_data, Utils.getCurrentTime("yyyy.MM.dd"));
                break;
            case 3:
                long ms = Utils.getMsTimeStamp(offlinePsdBean.startTime, "yyyy.MM.dd HH:mm");
                long endMs = ms + 24L * 60 * 60 * 1000 * offlinePsdBean.count;
                // Unlike the screen, which uses getTimeStringFromTimeStamp, the shared end time
                // here goes through getFormatTimeYMDHM.
                String endTime1 = Utils.getFormatTimeYMDHM(endMs);
                type = send + type + getString(R.string.between_time) + "\n" + getString(R.string.offpsd_start_time) + ":" + offlinePsdBean.startTime + "\n" + getString(R.string.offpsd_end_time) + ":" + endTime1;
                break;
            default:
                // An unknown type still yields the password line and the bare type prefix.
                type = send + type;
                break;
        }
        return type;
    }

    /**
     * Produces the title, the password block, the lock line and a closing share note, in that
     * order.
     */
    private String getSendContent() {
        String send = getString(R.string.share_info_title) + "\n";

        // An online password wins; the offline block is used only when psd is null, and with
        // neither bean only the title and lock lines remain.
        if (psd != null) {
            send = send + getString(R.string.psd) + ": " + psd.getPsd() + "\n" + getString(R.string.active_time);
            if (psd.getIsPermanent() == 1) {
                send = send + getString(R.string.permanent);
            } else {
                // Start and end are joined with a dash exactly as stored on the bean.
                send = send + psd.getStartTime() + "-" + psd.getEndTime();
            }
        } else if (offlinePsdBean != null) {
            send = send + getSendPsdInfo();
        }

        return send + "\n" + getString(R.string.lock_info) + (lockDevice.getPosition() == null ? "" : lockDevice.getPosition()) + lockDevice.getDeviceName() + "\n\n" + getString(R.string.share_info);
    }

    @Override
    public void onClick(View v) {
        // Both share buttons rebuild the text at click time instead of reusing the string copied
        // in onCreate.
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_sms:
                sendSMS(getSendContent());
                break;
            case R.id.btn_weixin:
                sendWeixin(getSendContent());
                break;
            default:
                break;
        }
    }

    /**
     * Posts finish to the main thread, so it can be called from a background thread such as a
     * network callback.
     */
    private void finishActivityOnUiThread() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                finish();
            }
        });
    }

    /**
     * Replaces whatever clip the user had before; the clip label is null, so only the plain text
     * is stored.
     */
    private void copyPsdToClipbord(String psd) {
        ClipboardManager c = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData cp = ClipData.newPlainText(null, psd);
        c.setPrimaryClip(cp);
        showToast(this, R.string.tuya_psd_had_copy);
    }
}
