/*
 * Runs the account tab. It fills a label with the stored account name, falling back to the stored
 * email, sizes a header image from the screen, and sends each tapped row to its screen. The
 * account row opens an editor for a result, and a RESULT_OK reply reloads the label. Logout clears
 * shared RunStatus fields and stored preference flags, shuts down the camera manager, the Tuya
 * home SDK and the MQTT session, posts a logout request on a background thread, and returns to the
 * login screen. MQTT messages that arrive while the tab is started are passed to the hosting
 * MainFragmentActivity.
 */
package rollup.wifiblelockapp.fragment;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tuya.smart.home.sdk.TuyaHomeSdk;

import rollup.wifiblelockapp.activity.AboutActivity;
import rollup.wifiblelockapp.activity.CommonProblemActivity;
import rollup.wifiblelockapp.activity.LoginActivity;
import rollup.wifiblelockapp.activity.MainFragmentActivity;
import rollup.wifiblelockapp.activity.MediaRecordsActivity;
import rollup.wifiblelockapp.activity.ModifyUserInfoActivity;
import rollup.wifiblelockapp.activity.MySettingsActivity;
import rollup.wifiblelockapp.activity.SafeActivity;
import rollup.wifiblelockapp.activity.ShareDeviceListActivity;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.mqtt.MqttManager;
import rollup.wifiblelockapp.tuya.utils.CameraDoorbellManager;
import rollup.wifiblelockapp.utils.HttpsUtils;
import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapphjjd.R;

public class AccountFragment extends Fragment implements View.OnClickListener, MqttManager.RollupMqttCallback {

    private final String TAG = AccountFragment.class.getSimpleName();

    public static AccountFragment newInstance() {
        return new AccountFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered again on every start so MQTT updates reach this tab whenever it becomes
        // visible. onStop clears it unless another screen has taken it since.
        MqttManager.getInstance().setRollupMqttCallback(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        MqttManager.getInstance().removeRollupMqttCallback(this);
    }

    /**
     * Request code for the account editor; onActivityResult matches it so that only this screen's
     * reply refreshes the label.
     */
    private final int REQEST_CODE_ACCOUNTMODIF = 1001;

    private ImageView accountImgview = null;
    private RelativeLayout safeRl = null;
    private RelativeLayout shareRl = null;
    private RelativeLayout aboutRl = null;
    private RelativeLayout picRl = null;
    private RelativeLayout videoRl = null;
    private Button logoutBtn = null;
    private TextView accountTv = null;
    private RelativeLayout commonProblemRl = null;
    private ImageView imageView1 = null;
    private RelativeLayout mySettingsRl = null;
    private RelativeLayout accountRl = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the XML root's own layout_* attributes are not
        // applied; the fragment container attaches the view with its default parameters.
        View view = inflater.inflate(R.layout.fragment_account, null);
        accountImgview = (ImageView) view.findViewById(R.id.imageview);
        safeRl = (RelativeLayout) view.findViewById(R.id.rl_safe);
        shareRl = (RelativeLayout) view.findViewById(R.id.rl_share);
        aboutRl = (RelativeLayout) view.findViewById(R.id.rl_about);
        picRl = (RelativeLayout) view.findViewById(R.id.rl_pic);
        videoRl = (RelativeLayout) view.findViewById(R.id.rl_video);
        logoutBtn = (Button) view.findViewById(R.id.btn_logout);
        accountTv = (TextView) view.findViewById(R.id.tv_account);
        commonProblemRl = (RelativeLayout) view.findViewById(R.id.rl_common_problem);
        imageView1 = (ImageView) view.findViewById(R.id.imageView1);
        mySettingsRl = (RelativeLayout) view.findViewById(R.id.rl_my_settings);
        accountRl = (RelativeLayout) view.findViewById(R.id.rl_account);


        // The account value counts as missing when it is null, empty or the literal text "null",
        // and the email is shown instead. For example, a stored account of "" shows the email. The
        // account is read again for each check.
        if (SpUtils.getAccount(getActivity())!=null && SpUtils.getAccount(getActivity()).length()>0
                && !SpUtils.getAccount(getActivity()).equals("null")) {
            accountTv.setText(SpUtils.getAccount(getActivity()));
        } else {
            accountTv.setText(SpUtils.getEmail(getActivity()));
        }

        safeRl.setOnClickListener(this);
        shareRl.setOnClickListener(this);
        aboutRl.setOnClickListener(this);
        picRl.setOnClickListener(this);
        videoRl.setOnClickListener(this);
        logoutBtn.setOnClickListener(this);
        commonProblemRl.setOnClickListener(this);
        mySettingsRl.setOnClickListener(this);
        accountRl.setOnClickListener(this);

        // Runs after findViewById because it reads imageView1's existing layout params. The cast
        // inside requires the image's parent in the layout to be a RelativeLayout.
        setImageWH(imageView1);//布局调整

        return view;
    }

    private  void setImageWH(ImageView imageView){
        int layoutHeight = 0;
        int layoutWidth = 0;
        // On a 1080x1920 screen: displayHeight = 960, layoutWidth = min(1080, 960) = 960, height
        // 960. On 720x2400: half height 1200, width 720, height 1200. The height is always half
        // the screen height.
        Display display = AccountFragment.this.getActivity().getWindowManager().getDefaultDisplay();
        Point pt = new Point();
        display.getSize(pt);
        //得到屏幕的宽和半高
        int displayWidth = pt.x;
        int displayHeight = pt.y/2;
        //将比较小的屏幕值赋给图片显示的layoutWidth
        layoutWidth = displayWidth < displayHeight? displayWidth:displayHeight;
        layoutHeight = displayHeight;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
        params.width = layoutWidth;
        params.height = layoutHeight;

        imageView.setLayoutParams(params);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQEST_CODE_ACCOUNTMODIF) {
            // RESULT_OK is Activity's static constant, reached here through the instance. Only the
            // account value is read back, without the email fallback used in onCreateView. Other
            // result codes leave the label unchanged.
            if (resultCode == getActivity().RESULT_OK) {
                accountTv.setText(SpUtils.getAccount(getActivity()));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_safe:
                startActivity(new Intent(getActivity(), SafeActivity.class));
                break;
            case R.id.rl_share:
                startActivity(new Intent(getActivity(), ShareDeviceListActivity.class));
                break;
            case R.id.rl_about:
                startActivity(new Intent(getActivity(), AboutActivity.class));
                break;
            case R.id.rl_pic:
                startActivity(new Intent(getActivity(), MediaRecordsActivity.class));
                break;
            case R.id.rl_video:
                // Opens the same screen as the picture row; the isVideo extra set to true is the
                // only difference.
                Intent intent1 = new Intent(getActivity(), MediaRecordsActivity.class);
                intent1.putExtra("isVideo", true);
                startActivity(intent1);
                break;
            case R.id.btn_logout:
                // Logout resets the shared home id and tears down the camera manager and the home
                // SDK before the login flag is cleared.
                RunStatus.currentHomeId = 0;
                CameraDoorbellManager.getInstance().deInit();
                TuyaHomeSdk.onDestroy();
                SpUtils.setLoginStatus(getActivity(), false);
                // Copied into a final local because the thread may run after finish() below has
                // detached this fragment, when getActivity() could return null.
                final FragmentActivity logoutActivity = getActivity();
                new Thread(){
                    @Override
                    public void run() {
                        // Network work stays off the main thread. The reply is ignored, so logout
                        // continues whether or not the request succeeds.
                        HttpsUtils.sendPostResquest(logoutActivity, "/iot/logout", null, "UTF-8");
                    }
                }.start();
                // The device list can be null, so it is cleared only when present. The count is
                // reset in every case.
                if (RunStatus.userInfo.devices != null) {
                    RunStatus.userInfo.devices.clear();
                }
                RunStatus.userInfo.deviceCount = 0;
                SpUtils.setAllowFinger(getActivity(), false);
                SpUtils.setAllowGesture(getActivity(), false);
                // Clears the stored gesture password together with the finger and gesture flags,
                // so the next user starts with both unlock options off.
                SpUtils.setGesturePsd(getActivity(), null);
                RunStatus.timeCancelCode = 0;
                RunStatus.timeBindingCode = 0;
                RunStatus.accountBindingCode = null;
                // The MQTT session is released before the login screen starts.
                MqttManager.getInstance().release();
                startActivity(new Intent(getActivity(), LoginActivity.class));
                // Finishing the host removes this screen from the back stack, so Back from the
                // login screen does not return here.
                getActivity().finish();
                break;
            case R.id.rl_common_problem:
                startActivity(new Intent(getActivity(), CommonProblemActivity.class));
                break;
            case R.id.rl_my_settings:
                startActivity(new Intent(getActivity(), MySettingsActivity.class));
                break;
            case R.id.rl_account:
                startActivityForResult(new Intent(getActivity(), ModifyUserInfoActivity.class),
                        REQEST_CODE_ACCOUNTMODIF);
                break;
            default:
                break;
        }
    }

    @Override
    public void mqttUpdate(String topic, String payload) {
        // Assumes the host is a MainFragmentActivity. When the fragment is detached, getActivity()
        // is null and the message is dropped.
        MainFragmentActivity activity = (MainFragmentActivity) getActivity();
        if (activity != null) {
            activity.mqttUpdate(topic, payload);
        }
    }

    /**
     * This tab ignores disconnects and request timeouts; both callbacks are empty.
     */
    @Override
    public void mqttDisconnect() {

    }

    @Override
    public void mqttRequestTimeout(String topic) {

    }
}
