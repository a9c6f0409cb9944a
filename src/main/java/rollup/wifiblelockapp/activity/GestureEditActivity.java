/*
 * Lets the user check, clear or set a gesture password, depending on the integer "gesture" intent
 * extra. For any value other than 0, a gesture view first checks the drawn pattern. On a match,
 * value 2 clears the stored gesture and turns the feature off, while other nonzero values move on
 * to entering a new pattern; value 0 goes to that step at once. A new pattern must be drawn twice
 * identically before SpUtils saves it and the feature is turned on. Each step after a gesture goes
 * through MyHandler, and both end states call setResult(-1) and finish.
 */
package rollup.wifiblelockapp.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapp.utils.gestureutils.GestureContentView;
import rollup.wifiblelockapp.utils.gestureutils.GestureDrawline;
import rollup.wifiblelockapphjjd.R;

public class GestureEditActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = GestureEditActivity.class.getSimpleName();
    private Button backBtn = null;
    private FrameLayout mGestureContainer;

    private GestureContentView mGestureContentView;
    /**
     * Read once in initView. Value 0 skips the check step, 2 makes a successful check clear the
     * gesture, and any other value leads from a successful check into setting a new one.
     */
    private int gestureSign;            //0 设置手势  1 修改手势   2 验证手势
    private TextView mTextReset, mTextForget;
    /**
     * Stays true until the first valid pattern of a new entry is recorded. The reset link sets it
     * back, so the next pattern is taken as a fresh first entry.
     */
    private boolean mIsFirstInput = true;
    /**
     * Holds the first valid pattern for comparison with the confirming one, and is the value
     * MSG_GET_GESTURE_SUC saves.
     */
    private String mFirstPassword = null;
    private MyHandler myHandler = null;
    /**
     * What-codes for MyHandler: LOADING clears the stored gesture, VERI_CODE switches to entering
     * a new pattern, and GESTURE saves mFirstPassword.
     */
    private static final int MSG_GET_LOADING_SUC = 5;
    private static final int MSG_GET_VERI_CODE_SUC = 1;
    private static final int MSG_GET_GESTURE_SUC = 0;
    private TextView mTextTip;
    private TextView titleTv;
    /**
     * Preferences file "secret_protect". Each time a gesture view is attached, its "inputCode"
     * entry is overwritten with a synchronous commit.
     */
    private SharedPreferences mSharedPreferences = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_edit);
        initView();
    }

    private void initView() {
        //0 设置手势  1 修改手势   2 验证手势
        gestureSign = getIntent().getIntExtra("gesture", 2);
        backBtn = (Button) findViewById(R.id.btn_back);
        mGestureContainer = (FrameLayout) findViewById(R.id.gesture_container);
        mTextReset = (TextView) findViewById(R.id.text_reset);
        mTextTip = (TextView) findViewById(R.id.text_tip);
        titleTv = (TextView) findViewById(R.id.tv_title);
        mTextForget = (TextView) findViewById(R.id.text_forget_gesture);
        mSharedPreferences = getSharedPreferences("secret_protect",
                Context.MODE_PRIVATE);
        mTextReset.setClickable(false);
        mTextReset.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        mTextForget.setOnClickListener(this);
        // Must be created before setInstall, because for value 0 setInstall sends a message at
        // once and mySendEmptyMessage drops messages while myHandler is null.
        myHandler = new MyHandler(this);
        setInstall();
    }

    /**
     * 默认开启手势，显示手势界面
     */
    private void setInstall() {

        if (gestureSign != 0) {
            titleTv.setText(getString(R.string.gesture_verification_psd));
            mTextReset.setVisibility(View.GONE);
            mTextForget.setVisibility(View.VISIBLE);
            mGestureContentView = new GestureContentView(this, true, new GestureDrawline.GestureCallBack() {
                @Override
                public void checkedSuccess() {
                    mGestureContentView.clearDrawlineState(0L);
                    if (gestureSign == 2) {
                        mySendEmptyMessage(MSG_GET_LOADING_SUC);
                    } else {
                        mySendEmptyMessage(MSG_GET_VERI_CODE_SUC);
                    }
                }

                @Override
                public void checkedFail() {
                    // Failure paths pass 1300 where success paths pass 0, and a shaking error tip
                    // is shown. No attempt count is kept here, so retries are unlimited.
                    mGestureContentView.clearDrawlineState(1300L);
                    mTextTip.setVisibility(View.VISIBLE);
                    mTextTip.setText(Html.fromHtml(getString(R.string.gesture_psd_error)));
                    Animation shake = AnimationUtils.loadAnimation(
                            GestureEditActivity.this, R.anim.shake);// 加载动画资源文件
                    mTextTip.startAnimation(shake); // 给组件播放动画效果
                }

                @Override
                public void onGestureCodeInput(String inputCode) {

                }
            });
            mGestureContentView.setParentView(mGestureContainer);
            mSharedPreferences.edit().putString("inputCode", "").commit();
        } else {
            mySendEmptyMessage(MSG_GET_VERI_CODE_SUC);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_back:
                GestureEditActivity.this.finish();
                break;

            case R.id.text_reset:
                // Discards the pending first pattern, so the next valid input overwrites
                // mFirstPassword instead of being compared with it.
                mIsFirstInput = true;
                mTextReset.setText(getString(R.string.set_gesture_pattern_reason));
                break;

            case R.id.text_forget_gesture:
                // Opens login with gestureProving set to 1 and does not finish this activity, so
                // it stays on the back stack.
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("gestureProving", 1);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        if (myHandler != null) {
            // Dropping queued messages and nulling the field stops a late message from saving or
            // finishing after destruction, and makes later mySendEmptyMessage calls do nothing.
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        super.onDestroy();

    }

    private boolean isInputPassValidate(String inputPassword) {

        // Rejects null, empty and any code shorter than four characters: "123" fails and "1234"
        // passes.
        if (TextUtils.isEmpty(inputPassword) || inputPassword.length() < 4) {
            return false;
        }
        return true;
    }

    private void mySendEmptyMessage(int what) {
        if (myHandler != null) {
            myHandler.sendEmptyMessage(what);
        }
    }

    /**
     * Static, with a weak reference, so queued messages do not keep a destroyed activity alive.
     * Every case calls activityRef.get() repeatedly after the single null check at the top.
     */
    private static class MyHandler extends Handler {

        private WeakReference<GestureEditActivity> activityRef = null;

        public MyHandler(GestureEditActivity activity) {
            activityRef = new WeakReference<GestureEditActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {

                case MSG_GET_LOADING_SUC: {
                    // Turns the feature off and clears the stored password; -1 is
                    // Activity.RESULT_OK.
                    SpUtils.setAllowGesture(activityRef.get(), false);
                    SpUtils.setGesturePsd(activityRef.get(), null);
                    activityRef.get().setResult(-1);
                    activityRef.get().finish();
                }

                break;

                case MSG_GET_VERI_CODE_SUC: {
                    // Reached only after a successful check: the title changes to the modify text
                    // and both links are shown. For value 0, the layout's own visibilities stay in
                    // effect.
                    if (activityRef.get().gestureSign != 0) {
                        activityRef.get().titleTv.setText(activityRef.get().getString(R.string.modify_gesture));
                        activityRef.get().mTextReset.setVisibility(View.VISIBLE);
                        activityRef.get().mTextForget.setVisibility(View.VISIBLE);
                    }
                    // Replaces the checking view with one built with false, whose entered patterns
                    // drive the two-step entry below.
                    activityRef.get().mGestureContentView = new GestureContentView(activityRef.get(), false,
                            new GestureDrawline.GestureCallBack() {
                                @Override
                                public void checkedSuccess() {
                                }

                                @Override
                                public void checkedFail() {
                                }

                                @Override
                                public void onGestureCodeInput(String inputCode) {
                                    // An invalid pattern returns before mIsFirstInput is cleared,
                                    // so it does not count as the first entry.
                                    if (!activityRef.get().isInputPassValidate(inputCode)) {
                                        activityRef.get().mTextTip.setText(
                                                Html.fromHtml(activityRef.get().getString(R.string.gesture_again_four)));
                                        activityRef.get().mGestureContentView
                                                .clearDrawlineState(0L);
                                        return;
                                    }
                                    if (activityRef.get().mIsFirstInput) {
                                        if (!"".equals(inputCode)) {
                                            activityRef.get().mFirstPassword = inputCode;
                                            activityRef.get().mGestureContentView
                                                    .clearDrawlineState(0L);
                                            activityRef.get().mTextReset.setClickable(true);
                                            activityRef.get().mTextReset
                                                    .setText(activityRef.get().getString(R.string.reset_gesture_code));
                                        }
                                    } else {
                                        // A mismatch leaves mFirstPassword and the false flag
                                        // unchanged, so every later attempt is compared with the
                                        // same first pattern until reset is tapped.
                                        if (inputCode.equals(activityRef.get().mFirstPassword)) {
                                            Toast.makeText(activityRef.get(),
                                                    activityRef.get().getString(R.string.suc), Toast.LENGTH_SHORT).show();
                                            activityRef.get().mGestureContentView
                                                    .clearDrawlineState(0L);
                                            // 保存手势密码
                                            activityRef.get().mySendEmptyMessage(MSG_GET_GESTURE_SUC);
                                        } else {
                                            activityRef.get().mTextTip.setText(Html.fromHtml(activityRef.get().getString(R.string.gesture_again_last)));

                                            Animation shake = AnimationUtils.loadAnimation(
                                                    activityRef.get(), R.anim.shake);// 加载动画资源文件
                                            activityRef.get().mTextTip.startAnimation(shake); // 给组件播放动画效果
                                            activityRef.get().mGestureContentView
                                                    .clearDrawlineState(1300L);
                                        }
                                    }
                                    // Runs after either branch. After a match it runs before
                                    // MSG_GET_GESTURE_SUC is handled, because that message is
                                    // queued rather than processed inline.
                                    activityRef.get().mIsFirstInput = false;
                                }
                            });

                    activityRef.get().mGestureContentView.setParentView(activityRef.get().mGestureContainer);
                    activityRef.get().mSharedPreferences.edit().putString("inputCode", "").commit();
                }

                break;

                case MSG_GET_GESTURE_SUC: {
                    // Stores the confirmed pattern and turns the feature on before returning
                    // RESULT_OK.
                    SpUtils.setGesturePsd(activityRef.get(), activityRef.get().mFirstPassword);//保存密码
                    SpUtils.setAllowGesture(activityRef.get(), true);//开启手势功能
                    activityRef.get().setResult(-1);
                    activityRef.get().finish();
                }
                break;
            }
        }
    }

}
