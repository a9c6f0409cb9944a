/*
 * Shows the about screen. It displays the current version as the string resource followed by "v"
 * and Utils.getVersion, and sizes an image from the display. It has a back button that closes the
 * screen and a privacy link that opens PrivacyPolicyActivity. onCreate looks up the views, fills
 * in the version text and sizes the image, then attaches this activity as the click listener for
 * both controls.
 */
package rollup.wifiblelockapp.activity;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

/**
 * 关于界面
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = AboutActivity.class.getSimpleName();

    private Button backBtn = null;
    private TextView versionTv = null;
    private TextView privacyTv = null;
    private ImageView imageView1 = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        backBtn = (Button) findViewById(R.id.btn_back);
        versionTv = (TextView) findViewById(R.id.tv_version);
        privacyTv = (TextView) findViewById(R.id.tv_privacy);
        imageView1 = (ImageView) findViewById(R.id.imageView1);

        //显示当前软件版本号
        String currentStr = getString(R.string.current_version);
        versionTv.setText(currentStr + "v" + Utils.getVersion(AboutActivity.this));

        setImageWH(imageView1);

        backBtn.setOnClickListener(this);
        privacyTv.setOnClickListener(this);
    }

    /**
     * 设置图片宽高
     *
     * @param i
     */
    private void setImageWH(final ImageView i) {
        // 获取屏幕的宽高
        Display display = getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);

        int screenW = outSize.x;    // 屏幕宽
        int screenH = outSize.y / 2;    // 屏幕高的一半

        int boardW = (screenW < screenH ? screenW : screenH) / 20;

        // The image width is the smaller of the screen width and half the screen height, and its
        // height is half the screen height. For example, a 1080x1920 display gives screenH 960,
        // width min(1080, 960) = 960 and height 960.
        int realImageW = screenW < screenH ? screenW : screenH;

        // The cast requires the image's parent to be a RelativeLayout; any other kind of layout
        // params would throw ClassCastException.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) i.getLayoutParams();
        layoutParams.width = realImageW;
        layoutParams.height = screenH;
        i.setLayoutParams(layoutParams);
    }

    @Override
    public void onClick(View v) {
        // Only the two ids given this listener in onCreate are handled; any other id does nothing.
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_privacy:
                Intent intent = new Intent(AboutActivity.this, PrivacyPolicyActivity.class);
                startActivity(intent);
                break;
        }
    }
}
