/*
 * Lists the stored messages for one lock, which arrives as the "device" extra. onCreate and
 * onNewIntent each queue MSG_GET_DATA one second ahead. The handler then calls loadingDatas, which
 * reads that lock's messages from DBUtils on a worker thread and posts MSG_UPDATE_DATA to fill the
 * list or show the no-data panel. Clear asks for confirmation in a two-button dialog, deletes
 * through DBUtils on a worker thread and posts MSG_CLEAR_DATA. Leaving through the back button or
 * the back key calls updateMsg, which writes unread 1 for this lock's serial. The handler is set
 * to null in onDestroy, so later posts from workers are dropped.
 */
package rollup.wifiblelockapp.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import rollup.wifiblelockapp.adpter.MsgAdp;
import rollup.wifiblelockapp.bean.LockDevice;
import rollup.wifiblelockapp.bean.MsgBean;
import rollup.wifiblelockapp.database.DBUtils;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapphjjd.R;

/**
 * 消息页面
 */

public class MsgActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = MsgActivity.class.getSimpleName();

    private Button backBtn = null;
    private Button clearBtn = null;
    private ListView listView = null;
    private RelativeLayout noDataRl = null;
    private ImageView noDataImage = null;
    private MsgAdp msgAdp = null;
    /**
     * Created in onCreate and set to null in onDestroy. mySendEmptyMessage checks it before
     * posting.
     */
    public MyHandler myHandler = null;
    /**
     * The loading worker replaces this list and the clear worker empties it. The handler reads it
     * only after their message arrives on the main thread.
     */
    private ArrayList<MsgBean> msgBeans = null;


    public static final int MSG_CLEAR_DATA = 1;
    public static final int MSG_UPDATE_DATA = 2;
    public static final int MSG_GET_DATA = 3;


    private String lockSn = null;

    private LockDevice lockDevice = null;
    private Dialog dialog = null;
    /**
     * Reused for each updateMsg call; only unread and devSn are set before it is written.
     */
    MsgBean msgBean = new MsgBean();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg);
        // The lock's address from this extra becomes lockSn and also keys updateMsg.
        lockDevice = getIntent().getParcelableExtra("device");
        if (null != lockDevice) {
            MyLog.e(TAG, " ----onCreate 锁 = " + lockDevice.getDeviceAddr());
        }
        Uri uri = getIntent().getData();
        MyLog.i(TAG, "onNewIntent get data uri: " + uri);
        if (uri != null) {
            String host = uri.toString();
            String val1 = uri.getQueryParameter("param1");
            String val2 = uri.getQueryParameter("param2");
        }
        initView();
        msgBeans = new ArrayList<MsgBean>();
        // The adapter starts with an empty list. Results reach it later through updateData.
        msgAdp = new MsgAdp(this, msgBeans);
        listView.setAdapter(msgAdp);
        myHandler = new MyHandler(MsgActivity.this);
        lockSn = lockDevice.getDeviceAddr();//获取选择锁的sn

        showWaitingDialog();
        // Removing any pending load before queueing a new one keeps at most one MSG_GET_DATA
        // waiting. Two intents within a second therefore cause one load, not two.
        if (myHandler.hasMessages(MSG_GET_DATA)) {
            myHandler.removeMessages(MSG_GET_DATA);
        }
        myHandler.sendEmptyMessageDelayed(MSG_GET_DATA, 1000);
    }

    private void loadingDatas(final String sn) {
        showWaitingDialog();
        new Thread() {
            @Override
            public void run() {
                super.run();
                MyLog.i(TAG, "sn = " + sn);
                // A new list is assigned from the worker. The main thread uses it only after
                // MSG_UPDATE_DATA is handled.
                msgBeans = DBUtils.getAllMsg(MsgActivity.this, sn, null);//从数据库获取云端消息数据
                mySendEmptyMessage(MSG_UPDATE_DATA);
            }
        }.start();
    }

    private void initView() {
        backBtn = (Button) findViewById(R.id.btn_back);
        clearBtn = (Button) findViewById(R.id.btn_clear);
        listView = (ListView) findViewById(R.id.listview);
        noDataRl = (RelativeLayout) findViewById(R.id.rl_no_data);
        noDataImage = (ImageView) findViewById(R.id.image_no_data);
        // The no-data panel stays hidden until the first load decides between it and the list.
        noDataRl.setVisibility(View.GONE);
        backBtn.setOnClickListener(this);
        clearBtn.setOnClickListener(this);
    }

    /**
     * Sizes the image from the screen. For a 1080x1920 screen: x=1080, y=960, margin=480; x>=y
     * gives w=480, and h=320.
     */
    private void setImageWH(ImageView imageView) {
        Display display = getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        int x = outSize.x;
        int y = outSize.y/2;
        int margin = y/2;
        int w = 0;
        // The width is half of the smaller of the full width and half the height, so the image
        // fits in both directions.
        if (x >= y) {
            w = y/2;
        }
        else {
            w = x/2;
        }
        int h = y/3;
        // The cast assumes the image's parent is a RelativeLayout, because the top margin is set
        // through RelativeLayout.LayoutParams.
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) imageView.getLayoutParams();//取控件当前的布局参数
        param.width = w;
        param.height = h;
        param.topMargin = margin;
        imageView.setLayoutParams(param);//使设置好的布局参数应用到控件
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri uri = intent.getData();
        MyLog.i(TAG, "onNewIntent get data uri: " + uri);
        if (uri != null) {
            String host = uri.toString();
            String val1 = uri.getQueryParameter("param1");
            String val2 = uri.getQueryParameter("param2");
        }

        showWaitingDialog();
        if (myHandler.hasMessages(MSG_GET_DATA)) {
            myHandler.removeMessages(MSG_GET_DATA);
        }
        myHandler.sendEmptyMessageDelayed(MSG_GET_DATA, 1000);
    }

    private void cleanCheck() {

        // An open confirmation is closed before a new one is built, so only one is ever shown.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
        }
        dialog = DialogUtils.get2ButtonDialog(this, getString(R.string.tip),
                getString(R.string.check_clear),
                getString(R.string.cancel), getString(R.string.ok), null,
                new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        showWaitingDialog();
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                // deletAllMsg is given only the context, no serial. The in-memory
                                // list is then emptied so the clear handler passes an empty list
                                // to the adapter.
                                DBUtils.deletAllMsg(MsgActivity.this);
                                msgBeans.clear();
                                mySendEmptyMessage(MSG_CLEAR_DATA);
                            }
                        }.start();
                    }
                });
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                updateMsg();
                finish();
                break;
            case R.id.btn_clear:
                // Clearing is offered only when at least one message is loaded; otherwise a no_msg
                // toast appears.
                if (null != msgBeans && msgBeans.size() > 0) {
                    cleanCheck();
                } else {
                    showToast(this, R.string.no_msg);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed already finishes the activity, but updateMsg still runs here before
        // the activity is destroyed.
        updateMsg();
        finish();
    }

    private void updateMsg(){
        // Writes unread 1 for this lock's serial through DBUtils.updateMsg.
        msgBean.unread = 1;
        msgBean.devSn = lockDevice.getDeviceAddr();
        DBUtils.updateMsg(this, msgBean);
    }
    @Override
    protected void onDestroy() {
        dismissWaitingDialog();
        if (null != myHandler) {
            // Queued messages are removed, and later mySendEmptyMessage calls from workers become
            // no-ops.
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
        }
        super.onDestroy();
    }

    private void mySendMessage(Message message) {
        if (null != myHandler) {
            myHandler.sendMessage(message);
        }
    }


    /**
     * 发送空消息
     */
    private void mySendEmptyMessage(int what) {
        if (null != myHandler) {
            myHandler.sendEmptyMessage(what);
        }
    }

    public static class MyHandler extends Handler {
        private WeakReference<MsgActivity> wf = null;

        public MyHandler(MsgActivity activity) {
            wf = new WeakReference<MsgActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages arriving after the activity has been collected are ignored.
            if (null == wf.get()) {
                return;
            }
            switch (msg.what) {
                case MSG_CLEAR_DATA:
                    //显示无数据界面
                    wf.get().noDataRl.setVisibility(View.VISIBLE);
                    wf.get().msgAdp.updateData(wf.get().msgBeans);
                    // 更新msg 数据
                    wf.get().updateMsg();

                    wf.get().dismissWaitingDialog();
                    break;
                case MSG_UPDATE_DATA:
                    //更新适配器
                    if ((null == wf.get().msgBeans) || (wf.get().msgBeans.size() == 0)) {
                        wf.get().noDataRl.setVisibility(View.VISIBLE);
                        wf.get().listView.setVisibility(View.GONE);
                    } else {
                        wf.get().noDataRl.setVisibility(View.GONE);
                        wf.get().listView.setVisibility(View.VISIBLE);
                        wf.get().msgAdp.updateData(wf.get().msgBeans);
                    }
                    wf.get().dismissWaitingDialog();
                    break;
                case MSG_GET_DATA:
                    // Runs on the main thread after the one-second delay. loadingDatas shows the
                    // waiting dialog and starts the worker.
                    wf.get().loadingDatas(wf.get().lockSn);
                    break;
            }
        }
    }

}
