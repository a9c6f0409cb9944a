/*
 * Shows the cloud album of one lock device in a grid and opens the entry the user taps. The device
 * id arrives as an intent extra. initData first requests the angle value and then the album list,
 * fills albumBeans behind the grid adapter, and reports success or failure to the UI through
 * Myhandler messages. Tapping an entry that has a media path requests a playable URL and opens the
 * video screen; any other entry opens the picture screen. onDestroy drops the handler, so
 * callbacks that arrive later post nothing.
 */
package rollup.wifiblelockapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.ITuyaDataCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rollup.wifiblelockapp.adpter.TuyaCloudMediasAdp;
import rollup.wifiblelockapp.bean.TuyaCloudAlbumBean;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapphjjd.R;

/**
 * tuya云端相册页
 */

public class TuyaCloudMediasActivity extends BaseActivity {
    private final static String TAG = "TuyaCloudMediasActivity";

    private Button backBtn = null;
    private Button localBtn = null;
    private GridView gridView = null;
    private TextView infoTipsTv = null;
    private RelativeLayout noDataRl = null;

    private String tuyaDevId;
    /**
     * The album list is cleared and refilled in place rather than replaced, and
     * notifyDataSetChanged is then called on the adapter that initData built with it.
     */
    private ArrayList<TuyaCloudAlbumBean> albumBeans = null;
    /**
     * Set from the first media path response. It stays 0 when that response has no angle key or
     * fails to parse, and that 0 is then copied into every bean.
     */
    private int angle;

    private TuyaCloudMediasAdp adp = null;

    private static final int MSG_TIPS_CLOUD_SUC = 1;
    private static final int MSG_TIPS_CLOUD_FALL = 2;
    private Myhandler myhandler;

    /**
     * Static, and it holds the activity only through a WeakReference, so a queued message does not
     * keep a finished activity alive. Each case first checks that the activity still exists.
     */
    private static class Myhandler extends Handler {
        private WeakReference<TuyaCloudMediasActivity> activityRef = null;

        public Myhandler(TuyaCloudMediasActivity activity) {
            activityRef = new WeakReference<TuyaCloudMediasActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                case MSG_TIPS_CLOUD_SUC:
                    // An existing but empty list shows the no-data layout. A list with items, or a
                    // null list, shows the grid instead.
                    if (activityRef.get().albumBeans != null && activityRef.get().albumBeans.size() <= 0) {
                        activityRef.get().gridView.setVisibility(View.GONE);
                        activityRef.get().noDataRl.setVisibility(View.VISIBLE);
                    } else {
                        activityRef.get().gridView.setVisibility(View.VISIBLE);
                        activityRef.get().noDataRl.setVisibility(View.GONE);
                    }
                    break;

                // On failure the no-data layout is hidden and the failure text is shown in its
                // place. The grid's visibility is left as it was.
                case MSG_TIPS_CLOUD_FALL:
                    activityRef.get().noDataRl.setVisibility(View.GONE);
                    activityRef.get().infoTipsTv.setVisibility(View.VISIBLE);
                    activityRef.get().infoTipsTv.setText(R.string.tips_Cloud_fall);
                    break;
            }
        }
    }

    /**
     * The extra key must match the one onCreate reads, otherwise tuyaDevId is null and every
     * request is sent with a null devId.
     */
    public static void startThisActivity(Activity activity, String devId) {
        Intent intent = new Intent(activity, TuyaCloudMediasActivity.class);
        intent.putExtra("tuya_dev_id", devId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuya_cloud_medias);

        tuyaDevId = getIntent().getStringExtra("tuya_dev_id");

        // The handler is created before initData because the request callbacks post their results
        // through mySendEmptyMessage.
        myhandler = new Myhandler(TuyaCloudMediasActivity.this);
        // initView must run first, since initData sets the adapter on gridView and the handler
        // touches views found there.
        initView();
        initData();
    }

    private void initData() {
        albumBeans = new ArrayList<>();
        adp = new TuyaCloudMediasAdp(this, albumBeans);
        gridView.setAdapter(adp);

        final Map<String, Object> map = new HashMap<>();
        map.put("devId", tuyaDevId);
        // The two requests are chained. The media path call runs first so that angle is set before
        // any bean copies it. If it fails, its onError shows the failure tips and the album list
        // is not requested.
        TuyaHomeSdk.getRequestInstance().requestWithApiName("tuya.m.device.lock.media.path", "2.0", map, String.class, new ITuyaDataCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // A response that fails to parse is only printed. The album list request below
                // still runs, with angle left unchanged.
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("angle")) {
                        angle = jsonObject.getInt("angle");
                        MyLog.i(TAG, "angle = " + angle);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                TuyaHomeSdk.getRequestInstance().requestWithApiName("tuya.m.device.lock.album.media.list", "1.0", map, String.class, new ITuyaDataCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        MyLog.i(TAG, "result = " + result);
                        // The success message is queued before the list is refilled. The handler
                        // reads the list size only when the message is handled, not at the moment
                        // it is sent.
                        mySendEmptyMessage(MSG_TIPS_CLOUD_SUC);
                        albumBeans.clear();
                        if (result != null && result.length() > 0) {
                            try {
                                JSONObject json = new JSONObject(result);
                                // getJSONArray throws when albumList is absent. The catch below
                                // swallows it, so the grid is notified with an empty list.
                                JSONArray jsonArray = json.getJSONArray("albumList");
                                for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                                    TuyaCloudAlbumBean tuyaCloudAlbumBean = new TuyaCloudAlbumBean();
                                    // eventType, fileUrl and fileKey are required. If one is
                                    // missing, the exception ends the loop, and only the entries
                                    // parsed before it stay in the list.
                                    tuyaCloudAlbumBean.eventType = jsonArray.getJSONObject(i).getInt("eventType");
                                    tuyaCloudAlbumBean.picUrl = jsonArray.getJSONObject(i).getString("fileUrl");
                                    tuyaCloudAlbumBean.picKey = jsonArray.getJSONObject(i).getString("fileKey");

                                    // The media fields are optional and stay null when absent. A
                                    // non-null videoPath is what later marks an entry as a video
                                    // in the click handler.
                                    if (jsonArray.getJSONObject(i).has("mediaPath")) {
                                        tuyaCloudAlbumBean.videoPath = jsonArray.getJSONObject(i).getString("mediaPath");
                                    }
                                    if (jsonArray.getJSONObject(i).has("mediaKey")) {
                                        tuyaCloudAlbumBean.videoKey = jsonArray.getJSONObject(i).getString("mediaKey");
                                    }
                                    if (jsonArray.getJSONObject(i).has("mediaBucket")) {
                                        tuyaCloudAlbumBean.mediaBucket = jsonArray.getJSONObject(i).getString("mediaBucket");
                                    }
                                    if (jsonArray.getJSONObject(i).has("uploadTime")) {
                                        tuyaCloudAlbumBean.ts = jsonArray.getJSONObject(i).getLong("uploadTime");
                                    }

                                    // Every bean gets the same angle from the first response. For
                                    // example, an angle of 90 gives each entry angel = 90, which
                                    // the picture screen receives.
                                    tuyaCloudAlbumBean.angel = angle;
                                    albumBeans.add(tuyaCloudAlbumBean);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Called even when parsing failed part way, so the grid shows whatever
                        // entries were added before the failure.
                        adp.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        MyLog.e(TAG, "获取tuya相册失败，错误码：" + errorCode + "," + errorMessage);
                        // Failure of this second request shows the same tips as a failure of the
                        // first one.
                        mySendEmptyMessage(MSG_TIPS_CLOUD_FALL);
                    }
                });
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                MyLog.e(TAG, "errorCode = " + errorCode + " errorMessage = " + errorMessage);
                mySendEmptyMessage(MSG_TIPS_CLOUD_FALL);
            }
        });

    }

    private void initView() {
        noDataRl = findViewById(R.id.rl_no_data);
        infoTipsTv = findViewById(R.id.tv_info_tips);

        backBtn = (Button) findViewById(R.id.btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        localBtn = findViewById(R.id.btn_local_media);
        localBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TuyaCloudMediasActivity.this, TuyaMediaRecordsActivity.class);
                intent.putExtra("tuya_dev_id", tuyaDevId);
                startActivity(intent);
            }
        });
        gridView = findViewById(R.id.gridview);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                // A video entry needs a second lookup, because the album list gives only a bucket
                // and a path, not a URL that can be played.
                if (albumBeans.get(position).videoPath != null) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("devId", tuyaDevId);
                    map.put("mediaBucket", albumBeans.get(position).mediaBucket);
                    map.put("mediaPath", albumBeans.get(position).videoPath);
                    // Read now into a final local so the async callback below can use it without
                    // indexing albumBeans again later.
                    final String videoKey = albumBeans.get(position).videoKey;
                    TuyaHomeSdk.getRequestInstance().requestWithApiName("tuya.m.device.lock.media.path", "2.0", map, String.class, new ITuyaDataCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            MyLog.i(TAG, "result = " + result);
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                if (jsonObject.has("mediaUrl")) {
                                    String mediaUrl = jsonObject.getString("mediaUrl");
                                    MyLog.i(TAG, "mediaUrl = " + mediaUrl);
                                    Intent intent = new Intent(TuyaCloudMediasActivity.this, TuyaVideoActivity.class);
                                    intent.putExtra("mediaUrl", mediaUrl);
                                    intent.putExtra("mediaKey", videoKey);
                                    intent.putExtra("tuya_dev_id", tuyaDevId);
                                    // Passes the activity's angle field rather than the bean's
                                    // angel. The two hold the same value, because each bean copied
                                    // the field when it was parsed.
                                    intent.putExtra("angle", angle);
                                    startActivity(intent);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(String errorCode, String errorMessage) {
                            // A failed lookup is only logged. The tap then has no visible effect.
                            MyLog.i(TAG, "errorCode = " + errorCode + " errorMessage = " + errorMessage);
                        }


                    });
                } else {
                    // Picture entries open directly, using the URL and key stored from the album
                    // list.
                    Intent intent = new Intent(TuyaCloudMediasActivity.this, TuyaPicActivity.class);
                    intent.putExtra("file_url", albumBeans.get(position).picUrl);
                    intent.putExtra("file_key", albumBeans.get(position).picKey);
                    intent.putExtra("angle", albumBeans.get(position).angel);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing pending messages and nulling the field makes mySendEmptyMessage a no-op for any
        // request that finishes after the screen is destroyed.
        if (myhandler != null) {
            myhandler.removeCallbacksAndMessages(null);
            myhandler = null;
        }
        if (albumBeans != null && albumBeans.size() > 0) {
            albumBeans.clear();
            albumBeans = null;
        }
    }

    /**
     * 发送消息队列
     *
     * @param msg
     */
    private void mySendMessage(Message msg) {
        if (myhandler != null) {
            myhandler.sendMessage(msg);
        }
    }

    /**
     * 发送消息队列
     *
     * @param what
     */
    private void mySendEmptyMessage(int what) {
        // The null check covers callbacks that arrive after onDestroy has cleared the handler.
        if (myhandler != null) {
            myhandler.sendEmptyMessage(what);
        }
    }
}
