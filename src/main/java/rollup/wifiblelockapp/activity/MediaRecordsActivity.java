/*
 * Lists the lock's pictures or videos kept on this phone, with the `isVideo` intent extra choosing
 * which kind. A pull-down refresh fetches new files from the server, and the user can view items,
 * copy selected ones into the system gallery, or delete them from the server and the local
 * database. Database, network and copy work runs on background threads, which report back by
 * posting `MSG_*` codes that `MyHandler` applies to the list, spinner and status text on the main
 * thread. Downloads are handed to the picture or video `FileDownloadManager` singleton, whose
 * per-file callbacks reach this screen only between `onStart` and `onStop`.
 */
package rollup.wifiblelockapp.activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rollup.wifiblelockapp.adpter.MediaRecordsAdp;
import rollup.wifiblelockapp.bean.MediaBean;
import rollup.wifiblelockapp.bean.UserDevice;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.ErrorCode;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.database.DBUtils;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapp.utils.FileDownloadManager;
import rollup.wifiblelockapp.utils.HttpsUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapp.utils.listVewutils.MyListView;
import rollup.wifiblelockapp.utils.listVewutils.OnRefreshListener;
import rollup.wifiblelockapphjjd.R;

/**
 * Acts as the click listener for the buttons, as the pull-down listener for `MyListView`, and as
 * the download listener that `FileDownloadManager` calls after each file finishes.
 */
public class MediaRecordsActivity extends BaseActivity implements View.OnClickListener, OnRefreshListener, FileDownloadManager.FileDownloadListener {
    private static final String TAG = "MediaRecordsActivity";

    private Button backBtn = null;
    private Button editBtn = null;
    private Spinner spinner = null;
    private TextView downloadStatusTv = null;
    private TextView titleTv = null;
    private TextView infoTv = null;
    private MyListView recyclerView = null;
    private LinearLayout btnLl = null;
    private Button seletAllBtn = null;
    private Button copyBtn = null;
    private Button deleteBtn = null;

    private MediaRecordsAdp adp = null;
    private RelativeLayout noDataRl = null;
    /**
     * Rows currently shown. `loadingDatas` replaces this list from a worker thread and hands it to
     * the adapter through `updateData`; the delete and copy threads also iterate it off the main
     * thread.
     */
    private ArrayList<MediaBean> datas = null;
    /**
     * Spinner entries, with index 0 as the "all" label and the rest as device names, so a spinner
     * position indexes straight into this list.
     */
    private ArrayList<String> names = null;
    /**
     * Set to null in `onDestroy`, after which both send helpers silently drop results from threads
     * that finish late.
     */
    private MyHandler myHandler = null;

    /**
     * These codes are posted only through `mySendMessage` and `mySendEmptyMessage` and are read in
     * `MyHandler.handleMessage`.
     */
    private static final int MSG_SYNC_OK = 1;//同步成功
    private static final int MSG_REQEST_SYNC = 2;//请求数据以及开始同步
    private static final int MSG_SYNC_NO_NEW = 3;//已经是最新数据
    private static final int MSG_UPDATE_DATA = 4;//状态栏刷新数据
    private static final int MSG_SYNC_ONE_FILE = 5;//同步一个文件
    private static final int MSG_COPY_TO_ALBUM_COMPLETE = 6;//拷贝到相册完成
    private static final int MSG_SYNC_FAIL = 7;//同步失败
    private static final int MSG_DELETE_COMPLETE = 8;//删除完成

    private int curSpinnerSelectIndex = 0;// 当前选择的列表位置 0：全部
    private boolean isVideo = false;//区分照片和视频

    /**
     * Keeps the delete confirmation dialog so it can be dismissed before a new one replaces it,
     * and again in `onDestroy`.
     */
    private Dialog dialog = null;

    /**
     * Holds the activity only weakly, so queued messages do not keep a closed screen alive; every
     * case reads the activity through `activityRef`.
     */
    private static class MyHandler extends Handler {
        private WeakReference<MediaRecordsActivity> activityRef = null;

        public MyHandler(MediaRecordsActivity activity) {
            activityRef = new WeakReference<MediaRecordsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            // The activity has been collected, so the message is dropped.
            if (activityRef.get() == null)
                return;

            switch (msg.what) {
                case MSG_SYNC_OK:// 同步成功
                {
                    // The whole sync has finished: hide the pull header, reset the status text,
                    // switch the filter back to "all" and reload from the database.
                    activityRef.get().recyclerView.hideHeaderView();
                    activityRef.get().downloadStatusTv.setText(activityRef.get().getString(R.string.syncing));
                    activityRef.get().downloadStatusTv.setVisibility(View.GONE);
                    activityRef.get().spinner.setVisibility(View.VISIBLE);
                    activityRef.get().spinner.setSelection(0);
                    // Keeps the spinner listener's change check in step with the forced selection
                    // of position 0.
                    activityRef.get().curSpinnerSelectIndex = 0;
                    activityRef.get().loadingDatas(null);
                }
                break;

                case MSG_UPDATE_DATA: // 加載本地數據完成
                {
                    activityRef.get().dismissWaitingDialog();
                    // A null or empty result shows the no-data layout and hides the spinner
                    // instead.
                    if (activityRef.get().datas != null && activityRef.get().datas.size() > 0) {
                        activityRef.get().adp.updateData(activityRef.get().datas);
                        activityRef.get().adp.notifyDataSetChanged();
                        activityRef.get().noDataRl.setVisibility(View.GONE);
                        FileDownloadManager downloader = activityRef.get().downloader();
                        // Position appears to count from zero, so position + 1 reaching the total
                        // means the last file is done. For example, position 4 of 5 gives 5 >= 5:
                        // the status line is hidden and the filter shown. Otherwise the spinner
                        // stays hidden while files are still coming in.
                        if (downloader.getDownloadingPosition() + 1 >= downloader.getDownloadingAllNum()) {
                            activityRef.get().downloadStatusTv.setVisibility(View.GONE);
                            activityRef.get().spinner.setVisibility(View.VISIBLE);
                        } else {
                            activityRef.get().spinner.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        activityRef.get().noDataRl.setVisibility(View.VISIBLE);
                        activityRef.get().spinner.setVisibility(View.INVISIBLE);
                    }
                }
                break;

                case MSG_REQEST_SYNC://开始同步
                    activityRef.get().adp.notifyDataSetChanged();
                    // `requestFilelist` returns true only when it has started a request thread;
                    // the thread's outcome arrives later as one of the sync messages.
                    if (activityRef.get().requestFilelist()) {
                        activityRef.get().downloadStatusTv.setVisibility(View.GONE);
                        activityRef.get().spinner.setVisibility(View.INVISIBLE);
                    }
                    break;

                case MSG_SYNC_FAIL: // 同步失敗
                    activityRef.get().recyclerView.hideHeaderView();
                    activityRef.get().downloadStatusTv.setVisibility(View.GONE);
                    activityRef.get().spinner.setVisibility(View.GONE);
                    // `arg1` carries either the server's code or -2, and `ErrorCode` turns it into
                    // the toast text.
                    activityRef.get().showToast(activityRef.get(), ErrorCode.getHttpErrorString(activityRef.get(), msg.arg1));
                    break;

                case MSG_SYNC_NO_NEW: // 沒有最新數據
                    activityRef.get().recyclerView.hideHeaderView();
                    activityRef.get().downloadStatusTv.setVisibility(View.GONE);
                    activityRef.get().spinner.setVisibility(View.VISIBLE);
                    break;

                case MSG_SYNC_ONE_FILE:// 同步一個文件完成
                    activityRef.get().recyclerView.hideHeaderView();
                    activityRef.get().downloadStatusTv.setVisibility(View.VISIBLE);
                    // Shows progress as "(position/total)" from the manager matching this screen,
                    // e.g. "(2/5)", then reloads so files already downloaded appear.
                    if (activityRef.get().isVideo) {
                        activityRef.get().downloadStatusTv.setText(activityRef.get().getString(R.string.syncing) + "("
                                + FileDownloadManager.getVideoDownloadInstance().getDownloadingPosition()
                                + "/" + FileDownloadManager.getVideoDownloadInstance().getDownloadingAllNum() + ")");
                    } else {
                        activityRef.get().downloadStatusTv.setText(activityRef.get().getString(R.string.syncing) + "("
                                + FileDownloadManager.getPicDownloadInstance().getDownloadingPosition()
                                + "/" + FileDownloadManager.getPicDownloadInstance().getDownloadingAllNum() + ")");
                    }
                    activityRef.get().loadingDatas(null);
                    break;

                case MSG_COPY_TO_ALBUM_COMPLETE: // 復制到相冊成功
                    activityRef.get().dismissWaitingDialog();
                    // `changeMode` toggles the mode, and copying is started from edit mode, so
                    // this returns the screen to normal mode.
                    activityRef.get().changeMode();
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.to_album));
                    break;

                case MSG_DELETE_COMPLETE: // 刪除成功
                    activityRef.get().dismissWaitingDialog();
                    // The delete thread has already removed deleted rows from `datas`, so this
                    // pushes the shortened list.
                    activityRef.get().adp.updateData(activityRef.get().datas);
                    if (activityRef.get().datas != null && activityRef.get().datas.size() == 0)
                        activityRef.get().noDataRl.setVisibility(View.VISIBLE);
                    activityRef.get().changeMode();
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_records);
        // Decides the media kind for the whole screen: the title, the database query, the server
        // `type` parameter and which download manager is used.
        isVideo = getIntent().getBooleanExtra("isVideo", false);
        initView();
        myHandler = new MyHandler(this);
        datas = new ArrayList<MediaBean>();
        adp = new MediaRecordsAdp(MediaRecordsActivity.this, datas);
        adp.setOnItemClickListener(new MediaRecordsAdp.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // A tap opens the file in an external viewer only outside edit mode.
                if (!adp.isEditMode()) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    String type = datas.get(position).isVideo == 1 ? "video/*" : "image/*";
                    Uri uri;
                    if (Build.VERSION.SDK_INT < 24) {
                        uri = Uri.parse("file://" + datas.get(position).path);
                    } else {
                        uri = FileProvider.getUriForFile(MediaRecordsActivity.this, getPackageName() + ".provider", new File(datas.get(position).path));
                    }
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(uri, type);
                    startActivity(intent);
                }
            }
        });
        recyclerView.setAdapter(adp);
        recyclerView.setOnRefreshListener(this);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setDivider(null);

        names = new ArrayList<String>();
        names.add(getString(R.string.all));
        // Only lock devices whose master user is the signed-in user become filter entries.
        ArrayList<UserDevice> devs = RunStatus.userInfo.devices;
        for (UserDevice dev : devs) {
            if (dev.getType() == ConstantValue.TYPE_LOCK && dev.getMasterUserId() == RunStatus.userInfo.id) {
                names.add(dev.getName());
            }
        }
        // This local `ArrayAdapter` shadows the list adapter field within `onCreate` and feeds
        // only the spinner.
        ArrayAdapter<String> adp = new ArrayAdapter<String>(MediaRecordsActivity.this, android.R.layout.simple_spinner_item, names);
        adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adp);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Re-selecting the current position does nothing. Position 0 loads with a null
                // name, meaning no device filter; any other position filters by that device's
                // name.
                if (curSpinnerSelectIndex != pos) {
                    curSpinnerSelectIndex = pos;
                    if (pos == 0) // 全部
                    {
                        loadingDatas(null);
                    } else {
                        loadingDatas(names.get(pos));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Loads right away when `requestPermissions` returns true; otherwise the first load waits
        // for `requestPermissionsOk`.
        if (requestPermissions(permissionsStorage)) {
            loadingDatas(null);
        }
    }

    @Override
    public void requestPermissionsOk() {
        super.requestPermissionsOk();
        loadingDatas(null);
    }

    @Override
    public void requestPermissionsFail() {
        super.requestPermissionsFail();
        // The screen cannot work without storage access, so it closes when the permission is
        // refused.
        finish();
    }

    /**
     * Shows the waiting dialog, then reads the matching rows for the current user on a new thread;
     * a null name means all devices. `MSG_UPDATE_DATA` later dismisses the dialog and pushes the
     * result to the adapter.
     */
    private void loadingDatas(final String name)
    {
        showWaitingDialog();
        new Thread()
        {
            @Override
            public void run() {
                super.run();
                int userId = RunStatus.userInfo.id;
                // Assigns a new list object, replacing the one the adapter was built with; the
                // handler re-links it through `updateData`.
                datas = DBUtils.getMedias(MediaRecordsActivity.this, name, isVideo, userId);// 数据库读取数据
                mySendEmptyMessage(MSG_UPDATE_DATA);
            }

        }.start();
    }

    private void initView() {
        backBtn = (Button) findViewById(R.id.btn_back);
        editBtn = (Button) findViewById(R.id.btn_edit);
        spinner = (Spinner) findViewById(R.id.spinner);
        infoTv = (TextView) findViewById(R.id.tv_info);
        titleTv = (TextView) findViewById(R.id.tv_title);
        downloadStatusTv = (TextView) findViewById(R.id.tv_download_status);
        btnLl = (LinearLayout) findViewById(R.id.linearlayout_button);
        seletAllBtn = (Button) findViewById(R.id.button_all);
        copyBtn = (Button) findViewById(R.id.button_copy);
        deleteBtn = (Button) findViewById(R.id.button_del);
        noDataRl = (RelativeLayout) findViewById(R.id.rl_no_data);
        // Reflects a matching download that was already running when the screen opened.
        if (downloader().isRunning()) {
            downloadStatusTv.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.INVISIBLE);
        } else {
            downloadStatusTv.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);
        }

        recyclerView = (MyListView) findViewById(R.id.animrfrecyclerview);
        // Only the video title is set here; the picture title comes from the layout.
        if (isVideo) {
            titleTv.setText(getString(R.string.video));
        }

        backBtn.setOnClickListener(this);
        editBtn.setOnClickListener(this);
        copyBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);
        seletAllBtn.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The callback is registered only while the screen is visible and cleared in `onStop`.
        // Downloads keep running in the singleton meanwhile, without updating this screen.
        if (isVideo) {
            FileDownloadManager.getVideoDownloadInstance().setDownloadCallback(this);
        } else {
            FileDownloadManager.getPicDownloadInstance().setDownloadCallback(this);
        }
    }

    @Override
    protected void onStop() {
        if (isVideo) {
            FileDownloadManager.getVideoDownloadInstance().setDownloadCallback(null);
        } else {
            FileDownloadManager.getPicDownloadInstance().setDownloadCallback(null);
        }
        super.onStop();
    }

    /**
     * Returns false without doing anything while this kind's download is running, and false with a
     * toast and a hidden header when offline. Otherwise it starts the request thread and returns
     * true.
     */
    private boolean requestFilelist() {
        if (isVideo) {
            if (FileDownloadManager.getVideoDownloadInstance().isRunning()) {
                return false;
            }
        } else {
            if (FileDownloadManager.getPicDownloadInstance().isRunning()) {
                return false;
            }
        }
        if (Utils.IsHaveInternet(MediaRecordsActivity.this)) {
            new Thread() {
                @Override
                public void run() {
                    super.run();

                    HashMap<String, String> parmar = new HashMap<String, String>();
                    // The server list type is "1" for videos and "0" for pictures.
                    if (isVideo) {
                        parmar.put("type", "1");
                    } else {
                        parmar.put("type", "0");
                    }
                    String back = HttpsUtils.sendPostResquest(MediaRecordsActivity.this, "/iot/filelist", parmar, "UTF-8");
                    MyLog.i(TAG, "res=" + back);

                    if (back != null && back.length() > 0) {
                        try {
                            JSONObject jo = new JSONObject(back);
                            if (jo.has("status")) {
                                String status = jo.getString("status");
                                if ("success".equals(status)) {
                                    JSONArray arr = jo.getJSONArray("filelist");
                                    ArrayList<MediaBean> sbs = new ArrayList<MediaBean>();
                                    for (int i = 0; i < arr.length(); i++) {
                                        // `created_at` must split on a space into exactly a date
                                        // part and a time part; entries that split any other way
                                        // are skipped.
                                        String[] data = arr.getJSONObject(i).getString("created_at").split(" ");
                                        if (data.length == 2) {
                                            MediaBean mb = new MediaBean();
                                            mb.date = data[0];
                                            mb.time = data[1];
                                            if (isVideo) {
                                                mb.isVideo = 1;
                                            } else {
                                                mb.isVideo = 0;
                                            }
                                            String sn = arr.getJSONObject(i).getString("sn");
                                            // Servers report devices by sn; `getDevNameBySn` turns
                                            // this into the name that the spinner filter matches.
                                            String name = getDevNameBySn(sn);// 通过sn找出设备名字
                                            mb.devName = name;
                                            mb.downloadFileName = arr.getJSONObject(i).getString("filename");
                                            // Only entries not yet recorded in the database are
                                            // queued, so re-running a sync downloads nothing
                                            // already stored.
                                            boolean isExist = DBUtils.isExistMedia(MediaRecordsActivity.this, mb);
                                            if (!isExist) // 不存在
                                            {
                                                sbs.add(mb);
                                            }
                                        }
                                    }
                                    if (sbs.size() > 0) {
                                        // Posted before the download starts so the status line
                                        // appears; the handler reads the manager's counts when it
                                        // runs.
                                        mySendEmptyMessage(MSG_SYNC_ONE_FILE);
                                        if (isVideo) {
                                            FileDownloadManager.getVideoDownloadInstance().startDownLoad(sbs);
                                        } else {
                                            FileDownloadManager.getPicDownloadInstance().startDownLoad(sbs);
                                        }
                                    } else {
                                        mySendEmptyMessage(MSG_SYNC_NO_NEW);
                                    }
                                } else {
                                    if (jo.has("code")) {
                                        int code = Integer.valueOf(jo.getString("code"));
                                        Message msg = new Message();
                                        msg.what = MSG_SYNC_FAIL;
                                        msg.arg1 = code;
                                        mySendMessage(msg);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Message msg = new Message();
                            msg.what = MSG_SYNC_FAIL;
                            msg.arg1 = -2;
                            mySendMessage(msg);
                        }
                    } else {
                        Message msg = new Message();
                        msg.what = MSG_SYNC_FAIL;
                        msg.arg1 = -2;
                        mySendMessage(msg);
                        MyLog.e(TAG, "向服务器请求多媒体文件列表失败！！！！！！");
                    }
                }
            }.start();
        } else {
            showToast(MediaRecordsActivity.this, getString(R.string.net_unavailable));
            recyclerView.hideHeaderView();
            return false;
        }
        return true;
    }

    /**
     * 通过Sn获取device name
     */
    private String getDevNameBySn(String sn) {
        // Searches the user's devices in order for one whose address equals `sn`, and stops at the
        // first match. An unknown `sn` is returned unchanged, so it shows in place of a name.
        String tmp = sn;
        ArrayList<UserDevice> devs = RunStatus.userInfo.devices;
        for (UserDevice dev : devs) {
            if (dev.getAddr().equals(sn)) {
                tmp = dev.getName();
                break;
            }
        }
        return tmp;
    }

    @Override
    public void onDownPullRefresh() {
        // The background step only posts `MSG_REQEST_SYNC`, and only outside edit mode. In edit
        // mode `onPostExecute` hides the header, so the pull indicator does not stay open with no
        // sync behind it.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                if (!adp.isEditMode()) {
                    mySendEmptyMessage(MSG_REQEST_SYNC);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (adp.isEditMode()) {
                    recyclerView.hideHeaderView();
                }
                adp.notifyDataSetChanged();
            }
        }.execute();
    }

    @Override
    public void onLoadingMore() {
        // There is no paging: a pull-up just closes the footer at once.
        recyclerView.hideFooterView();
    }

    @Override
    public void fileDownloadSuc(String fileFullName, String path) {
        if (isVideo) {
            if (FileDownloadManager.getVideoDownloadInstance().getDownloadingPosition() + 1 == FileDownloadManager.getVideoDownloadInstance().getDownloadingAllNum()) {
                mySendEmptyMessage(MSG_SYNC_OK);
            } else {
                if (FileDownloadManager.getVideoDownloadInstance().isRunning()) {
                    mySendEmptyMessage(MSG_SYNC_ONE_FILE);
                } else {
                    mySendEmptyMessage(MSG_SYNC_OK);
                }
            }
        } else {
            if (FileDownloadManager.getPicDownloadInstance().getDownloadingPosition() + 1 == FileDownloadManager.getPicDownloadInstance().getDownloadingAllNum()) {
                mySendEmptyMessage(MSG_SYNC_OK);
            } else {
                if (FileDownloadManager.getPicDownloadInstance().isRunning()) {
                    mySendEmptyMessage(MSG_SYNC_ONE_FILE);
                } else {
                    mySendEmptyMessage(MSG_SYNC_OK);
                }
            }
        }
    }

    /**
     * A failed file produces no change on screen; progress continues to be driven by later success
     * callbacks.
     */
    @Override
    public void fileDownloadFail(String msg) {
    }

    @Override
    protected void onDestroy() {
        // Drops queued messages and nulls the handler, so worker threads that finish after this
        // point post nothing.
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }

        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * On a worker thread, asks the server to delete each selected item by file name. Each item the
     * server reports gone is removed from both the database and `datas`; items that fail stay
     * selected in the list. `MSG_DELETE_COMPLETE` is posted after every item has been tried.
     */
    private void delete() {
        showWaitingDialog();
        Thread delDataThread = new Thread() {

            @Override
            public void run() {
                for (int i = 0; i < datas.size(); i++) {
                    if (datas.get(i).isSelected) {
                        HashMap<String, String> parmar = new HashMap<String, String>();
                        String path = datas.get(i).path;
                        // The last path segment is the server file name, e.g. ".../media/a.jpg"
                        // gives "a.jpg".
                        String[] tmp = path.split(File.separator);
                        if (tmp != null) {
                            parmar.put("filename", tmp[tmp.length - 1]);
                            String back = HttpsUtils.sendPostResquest(MediaRecordsActivity.this, "/iot/delete_file", parmar, "UTF-8");
                            MyLog.i(TAG, "删除多媒体文件结果：" + back);
                            if (back != null && back.length() > 0) {
                                try {
                                    JSONObject jo = new JSONObject(back);
                                    if (jo.has("status")) {
                                        String status = jo.getString("status");
                                        // A response without `code` throws here and is caught
                                        // below, leaving the item in place even if the status was
                                        // success.
                                        int code = jo.getInt("code");
                                        // 移除当前项后下标回退一位
                                        if ("success".equals(status)) {
                                            DBUtils.deleteMedia(MediaRecordsActivity.this, datas.get(i));// 数据库删除
                                            datas.remove(i);
                                            i--;
                                        } else if ("failure".equals(status)) {
                                            // A failure carrying code 9 also removes the local
                                            // copy; any other failure code leaves the item in the
                                            // list.
                                            if (code == 9) {
                                                DBUtils.deleteMedia(MediaRecordsActivity.this, datas.get(i));// 数据库删除
                                                datas.remove(i);
                                                i--;
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                mySendEmptyMessage(MSG_DELETE_COMPLETE);
            }
        };

        delDataThread.start();
    }

    /** The download manager of the media kind this screen shows. */
    private FileDownloadManager downloader() {
        return isVideo ? FileDownloadManager.getVideoDownloadInstance() : FileDownloadManager.getPicDownloadInstance();
    }

    /**
     * Both send helpers ignore the message once the handler has been released in `onDestroy`.
     */
    private void mySendMessage(Message msg) {
        if (myHandler != null) {
            myHandler.sendMessage(msg);
        }
    }

    private void mySendEmptyMessage(int code) {
        if (myHandler != null) {

            myHandler.sendEmptyMessage(code);
        }
    }

    /**
     * Toggles edit mode. In edit mode the edit button shows the "complete" label and the bottom
     * bar with select-all, copy and delete is visible; leaving edit mode hides the bar.
     */
    private void changeMode() {
        if (!adp.isEditMode()) {
            adp.setMode(true);
            editBtn.setText(getString(R.string.complete));
            btnLl.setVisibility(View.VISIBLE);
        } else {
            adp.setMode(false);
            editBtn.setText(getString(R.string.edit));
            btnLl.setVisibility(View.GONE);
        }
        adp.notifyDataSetChanged();
    }

    /**
     * On a worker thread, creates a MediaStore row in the image or video collection for each
     * selected item, then streams the local file's bytes into it. `MSG_COPY_TO_ALBUM_COMPLETE`
     * follows once the loop ends.
     */
    private void copyToAlbum() {
        showWaitingDialog();
        new Thread() {
            @Override
            public void run() {
                for (MediaBean mb:datas) {
                    if (mb.isSelected) {
                        // The suffix is the last three characters of the path, e.g. "a.jpg" gives
                        // "jpg", which then forms the display name and the picture MIME type "image/jpeg".
                        String suffix = mb.path.substring(mb.path.length() - 3, mb.path.length());
                        Uri uri = MediaStore.Images.Media.getContentUri("external");
                        ContentValues values = new ContentValues();
                        // `DATE_TAKEN` comes from the row's date and time, parsed with the
                        // "yyyy-MM-dd HH:mm:ss" pattern.
                        long time = Utils.getMsTimeStamp(mb.date + " " + mb.time, "yyyy-MM-dd HH:mm:ss");

                        if (isVideo) {
                            uri = MediaStore.Video.Media.getContentUri("external");
                            values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, time);
                            values.put(MediaStore.Video.Media.DISPLAY_NAME, mb.date + "_" + mb.time + "." + suffix);
                            // Video MIME type is built directly from the suffix, e.g. "mp4" gives
                            // "video/mp4", whereas pictures look their type up in `MimeTypeMap`.
                            values.put(MediaStore.Video.Media.MIME_TYPE, "video/" + suffix);
                            values.put(MediaStore.Video.Media.TITLE, mb.date + " " + mb.time);
                            // `RELATIVE_PATH` exists only from Android Q, where files go under
                            // DCIM/Lock; older versions use the collection's default location.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                values.put(MediaStore.Video.Media.RELATIVE_PATH, "DCIM/Lock");
                            }
                            values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis());
                            values.put(MediaStore.Video.Media.DATE_MODIFIED, System.currentTimeMillis());
                        } else {
                            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, time);
                            values.put(MediaStore.Images.Media.DISPLAY_NAME, mb.date + "_" + mb.time + "." + suffix);
                            values.put(MediaStore.Images.Media.MIME_TYPE, android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix));
                            values.put(MediaStore.Images.Media.TITLE, mb.date + " " + mb.time);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Lock");
                            }
                            values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
                            values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis());
                        }

                        Uri url = getContentResolver().insert(uri, values);
                        MyLog.i(TAG, "createFile: url : " + url);
                        InputStream inputStream = null;
                        OutputStream outputStream = null;
                        try {
                            inputStream = new FileInputStream(mb.path);
                            outputStream = getContentResolver().openOutputStream(url);
                            // Copies in 1024-byte chunks and writes only the count actually read,
                            // so the last partial chunk is not padded. An exception skips the rest
                            // of that file only; both streams are closed in `finally`.
                            byte[] b = new byte[1024];
                            int read;
                            while ((read = inputStream.read(b)) != -1) {
                                outputStream.write(b, 0, read);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            Utils.closeQuietly(inputStream);
                            Utils.closeQuietly(outputStream);
                        }
                    }
                }
                // Posted however many individual copies failed, so the completion toast does not
                // confirm each file.
                mySendEmptyMessage(MSG_COPY_TO_ALBUM_COMPLETE);
            }
        }.start();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;

            case R.id.btn_edit: {
                changeMode();
            }
            break;

            case R.id.button_all:
                // Marks every row selected; this button never clears a selection.
                for (int i = 0; i < datas.size(); i++) {
                    datas.get(i).isSelected = true;
                }
                adp.notifyDataSetChanged();
                break;

            case R.id.button_copy:// 复制到相册
                copyToAlbum();
                break;

            case R.id.button_del: {
                // Closes any dialog still open before the field is pointed at the new one.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = DialogUtils.get2ButtonDialog(MediaRecordsActivity.this, getString(R.string.tip), getString(R.string.delete_check), getString(R.string.cancel), getString(R.string.ok), null, new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        // Connectivity is checked when the user confirms, since deletion needs the
                        // server for every item.
                        if (Utils.IsHaveInternet(MediaRecordsActivity.this)) {
                            delete();
                        } else {
                            showToast(MediaRecordsActivity.this, getString(R.string.net_unavailable));
                        }
                    }
                });
                dialog.show();
            }
            break;

        }
    }

}
