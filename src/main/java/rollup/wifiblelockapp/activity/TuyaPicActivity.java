/*
 * Full-screen view that passes a file URL, a key string and a rotation angle from the starting
 * intent to HjjdDecryptImageView, and closes when the image is tapped.
 */
package rollup.wifiblelockapp.activity;

import android.os.Bundle;
import android.view.View;

import rollup.wifiblelockapp.view.HjjdDecryptImageView;
import rollup.wifiblelockapphjjd.R;

/**
 * 涂鸦图片 界面
 */

public class TuyaPicActivity extends BaseActivity{
    private String fileUrl = null;
    private String fileKey = null;
    private int angle ;
    private HjjdDecryptImageView decryptImageView = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuya_pic);
        fileUrl = getIntent().getStringExtra("file_url");
        fileKey = getIntent().getStringExtra("file_key");


        // Only 90, 180 and 270 are kept; any other value, including a missing extra, becomes 0,
        // e.g. 45 shows the image unrotated.
        int localAngle = getIntent().getIntExtra("angle",0);
        switch (localAngle){
            case 90:
                angle = 90;
                break;
            case 180:
                angle = 180;
                break;
            case 270:
                angle = 270;
                break;
            default:
                angle = 0;
        }
        decryptImageView = findViewById(R.id.decrypt_image_view);
        // The intent must carry file_key, since it is dereferenced here; its bytes come from the
        // platform default charset.
        decryptImageView.setImageURI(fileUrl,fileKey.getBytes(),angle);

        decryptImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

}
