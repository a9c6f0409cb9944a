/*
 * Shows the phone number and email saved through SpUtils, with a bind button for each one that is
 * missing. Either button opens UserBindingActivity with a "phone_email" extra (0 for phone, 1 for
 * email) and request code 0x03E8. When binding returns RESULT_OK, updateView reads both values
 * from SpUtils again.
 */
package rollup.wifiblelockapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

public class ModifyUserInfoActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = ModifyUserInfoActivity.class.getSimpleName();
    private Button backBtn;

    private Button phoneUserBtn;
    private Button emailUserBtn = null;
    private TextView accTv = null;
    private TextView emailTv = null;

    private int phoneEmail; // 0：手机、 1:邮箱

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modifyuserinfo);
        initView();
    }

    private void initView() {
        backBtn = (Button) findViewById(R.id.btn_back);

        accTv = (TextView) findViewById(R.id.tv_account);
        emailTv = (TextView) findViewById(R.id.et_email);
        phoneUserBtn = (Button) findViewById(R.id.User_bd_phone);
        emailUserBtn = (Button) findViewById(R.id.User_bd_email);

        backBtn.setOnClickListener(this);
        phoneUserBtn.setOnClickListener(this);
        emailUserBtn.setOnClickListener(this);
        updateView();
    }

 private void updateView() {
        // A phone counts as bound only if the saved account is not the four-letter text "null" and
        // passes Utils.isPhoneNum. Otherwise the label is cleared and the bind button is shown. If
        // the value is valid, the number is displayed and the button is hidden.
        if ("null".equals(SpUtils.getAccount(this)) || !Utils.isPhoneNum(SpUtils.getAccount(this))){
            accTv.setText(null);
            phoneUserBtn.setVisibility(View.VISIBLE);
        }else {
            accTv.setText(SpUtils.getAccount(this));
            phoneUserBtn.setVisibility(View.GONE);
        }
        // The email follows the same rule: not the text "null", and it must pass Utils.isEmailAddr
        // before it is shown and its bind button hidden.
        if ("null".equals(SpUtils.getEmail(this)) || !Utils.isEmailAddr(SpUtils.getEmail(this))){
            emailTv.setText(null);
            emailUserBtn.setVisibility(View.VISIBLE);
        }else {
            emailTv.setText(SpUtils.getEmail(this));
            emailUserBtn.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1000 is the same request code as 0x03E8 used below. The view is refreshed only when
        // binding returns RESULT_OK, which is passed on so that the caller refreshes its label.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK){
            updateView();
            setResult(RESULT_OK);
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back: {
                finish();
                break;
            }
            case R.id.User_bd_phone: {
                Intent intent = new Intent(ModifyUserInfoActivity.this, UserBindingActivity.class);
                // The same request code is used for both buttons. onActivityResult does not tell
                // them apart and just refreshes both labels.
                phoneEmail = 0;
                intent.putExtra("phone_email", 0);
                startActivityForResult(intent, 0x03E8);
                break;
            }
            case R.id.User_bd_email: {
                Intent intent = new Intent(ModifyUserInfoActivity.this, UserBindingActivity.class);
                phoneEmail = 1;
                intent.putExtra("phone_email", 1);
                startActivityForResult(intent, 0x03E8);
                break;
            }
        }
    }
}
