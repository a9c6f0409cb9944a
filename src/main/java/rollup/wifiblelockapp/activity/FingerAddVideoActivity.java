package rollup.wifiblelockapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import rollup.wifiblelockapp.activity.btlock.AddFingerPrintActivity;
import rollup.wifiblelockapphjjd.R;

/**
 * Guide shown before a finger vein is enrolled: how to lay the finger on the lock's vein reader.
 * Next hands over to AddFingerPrintActivity with "isVein", which reports success back to the list
 * screen with "addSuc".
 */
public class FingerAddVideoActivity extends BaseActivity implements View.OnClickListener {
    private boolean isVein = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger_add_video);
        isVein = getIntent().getBooleanExtra("isVein", true);
        Button backBtn = (Button) findViewById(R.id.btn_back);
        Button okBtn = (Button) findViewById(R.id.btn_ok);
        backBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_ok:
                Intent intent = new Intent(this, AddFingerPrintActivity.class);
                intent.putExtra("isVein", isVein);
                startActivity(intent);
                // Closed so that Back from the enrolment returns to the list.
                finish();
                break;
            default:
                break;
        }
    }
}
