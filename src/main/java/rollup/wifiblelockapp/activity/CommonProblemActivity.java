/*
 * Shows a help page of five collapsible question entries plus a feedback row and a back button.
 * Each entry has a header row, a content row, an arrow view and two text views. Tapping a header
 * flips that entry's isCheckedUnchecked flag and switches the content visibility, the arrow
 * drawable and both text colors together. The intent extra showProblem, read in onCreate before
 * setShowProblem runs, can open entry five when the screen starts. The feedback row opens
 * FeedbackActivity and the back button finishes the activity.
 */
package rollup.wifiblelockapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapphjjd.R;

/**
 * Registers itself as the click listener for all seven clickable views and dispatches on the view
 * id in onClick.
 */
public class CommonProblemActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = CommonProblemActivity.class.getSimpleName();

    private RelativeLayout feedbackRl = null;
    //返回按钮
    private Button backBtn = null;

    //问题一
    private RelativeLayout problem1Rl = null;

    /**
     * Content row shown or hidden by taps on the header above, with an arrow view whose drawable
     * follows the same state.
     */
    private RelativeLayout content1Rl = null;
    private View view1 = null;
    private TextView problem1Tv = null;
    private TextView problemContent1Tv = null;

    //问题二
    private RelativeLayout problem2Rl = null;

    private RelativeLayout content2Rl = null;
    private View view2 = null;
    private TextView problem2Tv = null;
    private TextView problemContent2Tv = null;

    //问题三
    private RelativeLayout problem3Rl = null;
    private RelativeLayout content3Rl = null;
    private View view3 = null;
    private TextView problem3Tv = null;
    private TextView problemContent3Tv = null;

    //问题四
    private RelativeLayout problem4Rl = null;

    private RelativeLayout content4Rl = null;
    private View view4 = null;
    private TextView problem4Tv = null;
    private TextView problemContent4Tv = null;

    //问题五
    private RelativeLayout problem5Rl = null;

    private RelativeLayout content5Rl = null;
    private View view5 = null;
    private TextView problem5Tv = null;
    private TextView problemContent5Tv = null;

    /**
     * One flag per entry: true while that entry's content row is shown with the collapse arrow and
     * highlight color, false while it is hidden with the drop-down arrow and grey text.
     */
    private boolean isCheckedUnchecked1 = false;
    private boolean isCheckedUnchecked2 = false;
    private boolean isCheckedUnchecked3 = false;
    private boolean isCheckedUnchecked4 = false;
    private boolean isCheckedUnchecked5 = false;
    /**
     * Entry to open on start, from the showProblem intent extra; 0 when the extra is absent.
     */
    private int showProblem = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_problem);
        showProblem = getIntent().getIntExtra("showProblem",0);
        feedbackRl = findViewById(R.id.rl_feedback);
        // The back button id comes from the log library's R class rather than this app's; onClick
        // matches on the same constant, so both must stay in step.
        backBtn = findViewById(com.tuya.sdk.log.R.id.btn_back);
        
        //问题1
        problem1Rl = findViewById(R.id.rl_problem_1);
        content1Rl = findViewById(R.id.rl_content_1);
        view1 = findViewById(R.id.view_1);
        problem1Tv = findViewById(R.id.tv_problem_1);
        problemContent1Tv = findViewById(R.id.tv_problem_content_1);
        //问题2
        problem2Rl = findViewById(R.id.rl_problem_2);
        content2Rl = findViewById(R.id.rl_content_2);
        view2 = findViewById(R.id.view_2);
        problem2Tv = findViewById(R.id.tv_problem_2);
        problemContent2Tv = findViewById(R.id.tv_problem_content_2);
        //问题3
        problem3Rl = findViewById(R.id.rl_problem_3);
        content3Rl = findViewById(R.id.rl_content_3);
        view3 = findViewById(R.id.view_3);
        problem3Tv = findViewById(R.id.tv_problem_3);
        problemContent3Tv = findViewById(R.id.tv_problem_content_3);
        //问题4
        problem4Rl = findViewById(R.id.rl_problem_4);
        content4Rl = findViewById(R.id.rl_content_4);
        view4 = findViewById(R.id.view_4);
        problem4Tv = findViewById(R.id.tv_problem_4);
        problemContent4Tv = findViewById(R.id.tv_problem_content_4);
        //问题5
        problem5Rl = findViewById(R.id.rl_problem_5);
        content5Rl = findViewById(R.id.rl_content_5);
        view5 = findViewById(R.id.view_5);
        problem5Tv = findViewById(R.id.tv_problem_5);
        problemContent5Tv = findViewById(R.id.tv_problem_content_5);

        // Listeners are attached after every view is looked up; setShowProblem runs last because
        // it touches views of entry five.
        backBtn.setOnClickListener(this);
        feedbackRl.setOnClickListener(this);
        problem1Rl.setOnClickListener(this);
        problem2Rl.setOnClickListener(this);
        problem3Rl.setOnClickListener(this);
        problem4Rl.setOnClickListener(this);
        problem5Rl.setOnClickListener(this);
        setShowProblem();
    }

    /**
     * Only ConstantValue.PROBLEM_5 is handled; any other value leaves every entry as laid out.
     * Setting the flag to true keeps it in step with the views, so the first tap on entry five
     * collapses it instead of expanding it again.
     */
    private void setShowProblem(){
        if(showProblem == ConstantValue.PROBLEM_5){
            isCheckedUnchecked5 = true;
            view5.setBackground(getDrawable(R.mipmap.collapse_arrow));
            content5Rl.setVisibility(View.VISIBLE);
            // setFreezesText makes the title TextView save its text in the instance state, so it
            // comes back after the activity is recreated.
            problem5Tv.setFreezesText(true);
            problem5Tv.setTextColor(getResources().getColor(R.color.tab_text_color_selector));
            problemContent5Tv.setTextColor(getResources().getColor(R.color.tab_text_color_selector));
        }
    }

    @Override
    public void onClick(View v) {
        // Each entry case toggles the same four pieces of state; a new entry needs its own flag,
        // its views and a matching case here.
        switch (v.getId()) {
            // Feedback opens on top without finishing this screen, so back returns here.
            case R.id.rl_feedback:
                startActivity(new Intent(CommonProblemActivity.this, FeedbackActivity.class));
                break;
            case com.tuya.sdk.log.R.id.btn_back:
                finish();
                break;
            // Example: entry 1 is collapsed (flag false) and tapped, so the else branch sets the
            // flag true, shows the collapse arrow and the content, and switches both texts to the
            // highlight color; the next tap reverses each step.
            case R.id.rl_problem_1:
                if(isCheckedUnchecked1){
                    isCheckedUnchecked1 = false;
                    view1.setBackground(getDrawable(R.mipmap.drop_down_arrow));
                    content1Rl.setVisibility(View.GONE);
                    content1Rl.setVisibility(View.GONE);
                    problem1Tv.setTextColor(getResources().getColor(R.color.text_launch_dark_grey));
                    problemContent1Tv.setTextColor(getResources().getColor(R.color.text_launch_dark_grey));
                } else {
                    isCheckedUnchecked1 = true;
                    view1.setBackground(getDrawable(R.mipmap.collapse_arrow));
                    content1Rl.setVisibility(View.VISIBLE);
                    content1Rl.setVisibility(View.VISIBLE);
                    problem1Tv.setTextColor(getResources().getColor(R.color.tab_text_color_selector));
                    problemContent1Tv.setTextColor(getResources().getColor(R.color.tab_text_color_selector));
                }

                break;
            case R.id.rl_problem_2:
                if(isCheckedUnchecked2){
                    isCheckedUnchecked2 = false;
                    view2.setBackground(getDrawable(R.mipmap.drop_down_arrow));
                    content2Rl.setVisibility(View.GONE);
                    content2Rl.setVisibility(View.GONE);
                    problem2Tv.setTextColor(getResources().getColor(R.color.text_launch_dark_grey));
                    problemContent2Tv.setTextColor(getResources().getColor(R.color.text_launch_dark_grey));
                } else {
                    isCheckedUnchecked2 = true;
                    view2.setBackground(getDrawable(R.mipmap.collapse_arrow));
                    content2Rl.setVisibility(View.VISIBLE);
                    content2Rl.setVisibility(View.VISIBLE);
                    problem2Tv.setTextColor(getResources().getColor(R.color.tab_text_color_selector));
                    problemContent2Tv.setTextColor(getResources().getColor(R.color.tab_text_color_selector));
                }
                break;
            case R.id.rl_problem_3:
                if(isCheckedUnchecked3){
                    isCheckedUnchecked3 = false;
                    view3.setBackground(getDrawable(R.mipmap.drop_down_arrow));
                    content3Rl.setVisibility(View.GONE);
                    content3Rl.setVisibility(View.GONE);
                    problem3Tv.setTextColor(getResources().getColor(R.color.text_launch_dark_grey));
                    problemContent3Tv.setTextColor(getResources().getColor(R.color.text_launch_dark_grey));
                } else {
                    isCheckedUnchecked3 = true;
                    view3.setBackground(getDrawable(R.mipmap.collapse_arrow));
                    content3Rl.setVisibility(View.VISIBLE);
                    content3Rl.setVisibility(View.VISIBLE);
                    problem3Tv.setTextColor(getResources().getColor(R.color.tab_text_color_selector));
                    problemContent3Tv.setTextColor(getResources().getColor(R.color.tab_text_color_selector));
                }
                break;
            case R.id.rl_problem_4:
                if(isCheckedUnchecked4){
                    isCheckedUnchecked4 = false;
                    view4.setBackground(getDrawable(R.mipmap.drop_down_arrow));
                    content4Rl.setVisibility(View.GONE);
                    content4Rl.setVisibility(View.GONE);
                    problem4Tv.setTextColor(getResources().getColor(R.color.text_launch_dark_grey));
                    problemContent4Tv.setTextColor(getResources().getColor(R.color.text_launch_dark_grey));
                } else {
                    isCheckedUnchecked4 = true;
                    view4.setBackground(getDrawable(R.mipmap.collapse_arrow));
                    content4Rl.setVisibility(View.VISIBLE);
                    content4Rl.setVisibility(View.VISIBLE);
                    problem4Tv.setTextColor(getResources().getColor(R.color.tab_text_color_selector));
                    problemContent4Tv.setTextColor(getResources().getColor(R.color.tab_text_color_selector));
                }
                break;
            // Same toggle as the other entries; entry five may start expanded from setShowProblem,
            // in which case the first tap takes the collapse branch.
            case R.id.rl_problem_5:
                if(isCheckedUnchecked5){
                    isCheckedUnchecked5 = false;
                    view5.setBackground(getDrawable(R.mipmap.drop_down_arrow));
                    content5Rl.setVisibility(View.GONE);
                    problem5Tv.setTextColor(getResources().getColor(R.color.text_launch_dark_grey));
                    problemContent5Tv.setTextColor(getResources().getColor(R.color.text_launch_dark_grey));
                } else {
                    isCheckedUnchecked5 = true;
                    view5.setBackground(getDrawable(R.mipmap.collapse_arrow));
                    content5Rl.setVisibility(View.VISIBLE);
                    problem5Tv.setTextColor(getResources().getColor(R.color.tab_text_color_selector));
                    problemContent5Tv.setTextColor(getResources().getColor(R.color.tab_text_color_selector));
                }
                break;
        }
    }
}
