/*
 * Shows binding instructions and, on OK, opens ScanLockActivity with the gateway address received
 * in the intent. It does so only while the user owns fewer locks than
 * ConstantValue.MAX_NUMBER_LOCK; otherwise it shows a limit toast.
 */
package rollup.wifiblelockapp.activity.btlock;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import rollup.wifiblelockapp.activity.BaseActivity;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapphjjd.R;

public class BindTipsActivity extends BaseActivity implements View.OnClickListener {

    private ImageView bindImage = null;
    private Button backBtn = null;
    private Button okBtn;
    private String gwAddr = null;
    private static final String TAG = "BindTipsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.i(TAG, "onCreate");
        setContentView(R.layout.activity_bind_tips);
        gwAddr = getIntent().getStringExtra("gwAddr");
        initView();
    }

    private void initView() {
        okBtn = findViewById(R.id.btn_ok);
        bindImage = findViewById(R.id.image_bind);
        backBtn = findViewById(R.id.btn_back);
        okBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        setImageWH(bindImage);
    }

    /**
     * Example: on 1080x2340, width = min(1080, 1170) = 1080; 1080 / 5 * 2 = 432; the image becomes
     * 648x648.
     */
    private void setImageWH(ImageView bindImage) {
        Display display = getWindowManager().getDefaultDisplay();
        //得到屏幕的宽度
        Point outSize = new Point();
        display.getSize(outSize);
        int screenWidth = outSize.x;
        int screenHeight = outSize.y;
        int width = (screenWidth < screenHeight/2) ? screenWidth : screenHeight/2;
        int divisor = 5;
        int screenWH = width - width / divisor * 2;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bindImage.getLayoutParams();
        layoutParams.width = screenWH;
        layoutParams.height = screenWH;
        bindImage.setLayoutParams(layoutParams);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_ok:
                if (canAddLock()) {
                    Intent intent = new Intent(BindTipsActivity.this, ScanLockActivity.class);
                    intent.putExtra("gwAddr", gwAddr);
                    startActivity(intent);
                    // Finished after starting the scan, so back from the scan screen does not
                    // return here.
                    finish();
                } else {
                    showToast(BindTipsActivity.this, getString(R.string.is_max));
                }
                break;
        }
    }

    /**
     * Counts devices whose master user is the current user, excluding gateways. A null device list
     * always allows adding; reaching MAX_NUMBER_LOCK blocks it.
     */
    private boolean canAddLock() {
        if (RunStatus.userInfo.devices != null) {
            int count = 0;
            for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
                if (RunStatus.userInfo.devices.get(i).getMasterUserId() == RunStatus.userInfo.id && RunStatus.userInfo.devices.get(i).getType()!=ConstantValue.TYPE_GW) {
                    count++;
                }
            }
            if (count >= ConstantValue.MAX_NUMBER_LOCK) {
                return false;
            }
        }
        return true;
    }

}
