/*
 * Shows a four-page introduction in a ViewPager, with a row of four indicator pairs (an image and
 * a radio button) and a launch button. Each page change shows the image and hides the radio button
 * of the current page's pair, does the reverse for the other three pairs, and shows the launch
 * button only on the last page. Tapping the button opens LoginActivity and finishes this activity,
 * so Back does not return to the introduction.
 */
package rollup.wifiblelockapp.activity;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import rollup.wifiblelockapp.adpter.LaunchPageAdp;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapphjjd.R;

/*
启动页
 */
public class LaunchPageActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = LaunchPageActivity.class.getSimpleName();
    private ImageView manage1Image = null;
    private RadioButton manage1Rbtn = null;
    private ImageView manage2Image = null;
    private RadioButton manage2Rbtn = null;
    private ImageView manage3Image = null;
    private RadioButton manage3Rbtn = null;
    private ImageView manage4Image = null;
    private RadioButton manage4Rbtn = null;
    private Button launchBtn = null;


    private ViewPager manageVp = null;         /*ViewPager   */
    private LayoutInflater lfrom = null;       /*LayoutInflater*/
    private LaunchPageAdp launchPageAdp = null;               /*启动页适配器   */
    private List<View> viewList = null;        /*布局集合*/
    /**
     * The four page layouts are inflated once in initView and added to viewList in order, so list
     * index equals the position passed to onPageSelected.
     */
    private View view1 = null;
    private View view2 = null;
    private View view3 = null;
    private View view4 = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.i(TAG, "onCreate");
        setContentView(R.layout.activity_launch_page);
        initView();
        initData();
    }


    private void initView() {
        launchBtn = (Button) findViewById(R.id.btn_launch);
        manage1Image = (ImageView) findViewById(R.id.image_manage_1);
        manage1Rbtn = (RadioButton) findViewById(R.id.rbtn_manage_1);
        manage2Image = (ImageView) findViewById(R.id.image_manage_2);
        manage2Rbtn = (RadioButton) findViewById(R.id.rbtn_manage_2);
        manage3Image = (ImageView) findViewById(R.id.image_manage_3);
        manage3Rbtn = (RadioButton) findViewById(R.id.rbtn_manage_3);
        manage4Image = (ImageView) findViewById(R.id.image_manage_4);
        manage4Rbtn = (RadioButton) findViewById(R.id.rbtn_manage_4);

        lfrom = getLayoutInflater();
        lfrom = LayoutInflater.from(this);
        // Inflated without a parent; they reach the screen only through the adapter built in
        // initData.
        view1 = lfrom.inflate(R.layout.item_launch_page_1, null);
        view2 = lfrom.inflate(R.layout.item_launch_page_2, null);
        view3 = lfrom.inflate(R.layout.item_launch_page_3, null);
        view4 = lfrom.inflate(R.layout.item_launch_page_4, null);

        manageVp = (ViewPager) findViewById(R.id.vp_manage);
    }

    /**
     * Must run after initView, because it uses the inflated pages and the pager and indicator
     * views found there.
     */
    private void initData() {
        viewList = new ArrayList<View>();

        viewList.add(view1);
        viewList.add(view2);
        viewList.add(view3);
        viewList.add(view4);

        launchPageAdp = new LaunchPageAdp(viewList);
        manageVp.setAdapter(launchPageAdp);

        // ViewPager does not call onPageSelected for the starting page, so until the first change
        // the indicators and launch button keep the visibilities set in the layout.
        manageVp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // Logged on every scroll callback, which can fire many times during one swipe.
                MyLog.e(TAG, "onPageScrolled---");
            }

            @Override
            public void onPageSelected(int position) {
                MyLog.e(TAG, "onPageSelected--- position = " + position);

                // Each case sets all eight indicator views and the button, so the result does not
                // depend on the previous page. Positions outside 0 to 3 change nothing, which
                // matches the four entries in viewList.
                switch (position) {

                    case 0:
                        //当前为第1页，突出显示第1个指示点
                        manage1Image.setVisibility(View.VISIBLE);
                        manage1Rbtn.setVisibility(View.GONE);
                        manage2Image.setVisibility(View.GONE);
                        manage2Rbtn.setVisibility(View.VISIBLE);
                        manage3Image.setVisibility(View.GONE);
                        manage3Rbtn.setVisibility(View.VISIBLE);
                        manage4Image.setVisibility(View.GONE);
                        manage4Rbtn.setVisibility(View.VISIBLE);
                        // INVISIBLE rather than GONE keeps the button's space, so the layout does
                        // not shift when it appears on the last page.
                        launchBtn.setVisibility(View.INVISIBLE);

                        break;

                    case 1:
                        //当前为第2页，突出显示第2个指示点
                        manage1Image.setVisibility(View.GONE);
                        manage1Rbtn.setVisibility(View.VISIBLE);
                        manage2Image.setVisibility(View.VISIBLE);
                        manage2Rbtn.setVisibility(View.GONE);
                        manage3Image.setVisibility(View.GONE);
                        manage3Rbtn.setVisibility(View.VISIBLE);
                        manage4Image.setVisibility(View.GONE);
                        manage4Rbtn.setVisibility(View.VISIBLE);
                        launchBtn.setVisibility(View.INVISIBLE);
                        break;

                    case 2:
                        //当前为第3页，突出显示第3个指示点
                        manage1Image.setVisibility(View.GONE);
                        manage1Rbtn.setVisibility(View.VISIBLE);

                        manage2Image.setVisibility(View.GONE);
                        manage2Rbtn.setVisibility(View.VISIBLE);

                        manage3Image.setVisibility(View.VISIBLE);
                        manage3Rbtn.setVisibility(View.GONE);

                        manage4Image.setVisibility(View.GONE);
                        manage4Rbtn.setVisibility(View.VISIBLE);

                        launchBtn.setVisibility(View.INVISIBLE);
                        break;

                    case 3:
                        //当前为第4页，突出显示第4个指示点并显示启动按钮
                        manage1Image.setVisibility(View.GONE);
                        manage1Rbtn.setVisibility(View.VISIBLE);

                        manage2Image.setVisibility(View.GONE);
                        manage2Rbtn.setVisibility(View.VISIBLE);

                        manage3Image.setVisibility(View.GONE);
                        manage3Rbtn.setVisibility(View.VISIBLE);

                        manage4Image.setVisibility(View.VISIBLE);
                        manage4Rbtn.setVisibility(View.GONE);
                        launchBtn.setVisibility(View.VISIBLE);
                        break;
                }

            }

            @Override
            public void onPageScrollStateChanged(int i) {
                MyLog.e(TAG, "onPageScrollStateChanged---");
            }
        });


        launchBtn.setOnClickListener(this);
    }

    /**
     * Makes the image a square, sized from the smaller of screen width and half the screen height,
     * minus two fifths of that. For example, on a 1080 by 1920 screen, y is 960, min is 960,
     * 960/5*2 is 384, and the side is 576. The cast requires the image's parent to be a
     * RelativeLayout; otherwise it throws ClassCastException.
     */
    private void setImageWH(ImageView imageView) {
        Display display = getWindowManager().getDefaultDisplay();
        Point p = new Point();//为了测量屏幕大小
        display.getSize(p);
        int x = p.x;//屏幕宽度
        int y = p.y / 2;//屏幕高度的一半

        int min = (x < y ? x : y);//屏幕宽度和屏幕高度一半的较小者

        int min1 = y / 2;

        // Dividing before multiplying truncates: a min of 963 gives 963/5 = 192, doubled to 384,
        // so the side is 579.
        int min2 = min - min / 5 * 2;//控件长宽尺寸

        /*设置图片控件宽高*/
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        lp.width = min2;
        lp.height = min2;
        imageView.setLayoutParams(lp);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_launch:
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                break;
        }
    }
}
