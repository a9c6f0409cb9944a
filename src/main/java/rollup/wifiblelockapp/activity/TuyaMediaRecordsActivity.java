/*
 * Shows a device's stored photo and video records in a two-column refreshable grid, opens a tapped
 * record in an outside viewer, and in edit mode lets the user select records to copy into the
 * shared media store or delete from the database. Loading, deleting and copying each run on a new
 * background thread that ends by posting a message to MyHandler, which dismisses the waiting
 * dialog and updates the adapter and views on the main thread. The datas list and the selectCount
 * counter are shared by the click handlers, the worker threads and the handler, and selectCount is
 * kept equal to the number of beans with isSelected set. Loading starts from onCreate when
 * requestPermissions returns true, otherwise from requestPermissionsOk, while
 * requestPermissionsFail closes the screen.
 */
package rollup.wifiblelockapp.activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.sch.rfview.AnimRFRecyclerView;
import com.sch.rfview.manager.AnimRFGridLayoutManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import rollup.wifiblelockapp.adpter.TuyaMediaRecordsAdp;
import rollup.wifiblelockapp.bean.TuyaMediaBean;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.database.DBUtils;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

public class TuyaMediaRecordsActivity extends BaseActivity implements View.OnClickListener
{
    private static final String TAG = "TuyaMediaRecordsActivity";
    private Button backBtn = null;
    private Button editBtn = null;
    private ImageView editImage = null;
    private TextView infoTv = null;
    private AnimRFRecyclerView recyclerView = null;
    private LinearLayout btnLl = null;
    private Button seletAllBtn = null;
    private Button copyBtn = null;
    private Button deleteBtn = null;
    private TuyaMediaRecordsAdp adp = null;
    private RelativeLayout noDataRl = null;
    /**
     * Backing list for the grid; loadingDatas replaces it with a new list from the database rather
     * than filling it, so the adapter only sees the new list once MSG_UPDATE_DATA calls
     * updateData.
     */
    private ArrayList<TuyaMediaBean> datas = null;
    private MyHandler myHandler = null;
    /**
     * Device id read from the starting intent; getLockAdder uses it to find the device's sn, and
     * when it is null the empty-state view is shown.
     */
    private String tuayDevId ;
    /**
     * Set only when a pull-to-refresh starts a load, so that MSG_UPDATE_DATA knows to end the
     * refresh animation; the first load leaves it false.
     */
    private boolean isRefreshing = false; //是否正在刷新

    /**
     * Number of beans whose isSelected is true, kept in step by item taps, the select-all button
     * and setIsSelectedAll; isSelectAll compares it with datas.size().
     */
    private int selectCount = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuya_media_records);
        tuayDevId = getIntent().getStringExtra("tuya_dev_id");
        initView();
        myHandler = new MyHandler(this);
        datas = new ArrayList<>();
        adp = new TuyaMediaRecordsAdp(this,datas);
        adp.setOnItemClickListener(new TuyaMediaRecordsAdp.OnItemClickListener()
        {
            @Override
            public void onItemClick(int position)
            {
                if(!adp.isEditMode()){
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);

                    String type = "";
                    if(datas.get(position).type == 1)
                        type = "video/*";
                    else
                        type = "image/*";
					/* 设置intent的data和Type属性。 */
                    Uri uri;
                    if (Build.VERSION.SDK_INT < 24) {
                        uri = Uri.parse("file://" + datas.get(position).path);
                    } else {
                        uri = FileProvider.getUriForFile(TuyaMediaRecordsActivity.this,
                                getPackageName() + ".provider",
                                new File(datas.get(position).path));
                    }
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    intent.setDataAndType(uri, type);
                    startActivity(intent);
                }else{
                    // In edit mode a tap toggles the item's selection and moves selectCount by
                    // one, then the select-all label flips; e.g. with 3 items, selecting the third
                    // makes selectCount 3 == size, so the button shows all_not.
                    if(datas!=null)
                    {
                        datas.get(position).isSelected = !datas.get(position).isSelected;
                        // A negative count is reset to 0 before it is adjusted.
                        if(selectCount<0)
                            selectCount=0;
                        if(datas.get(position).isSelected)
                        {
                            selectCount++;
                            MyLog.i(TAG,"选中："+selectCount);
                        } else
                        {
                            selectCount --;
                            MyLog.i(TAG,"取消选中："+selectCount);
                        }
                        recyclerView.getAdapter().notifyDataSetChanged();
                        if(isSelectAll())
                        {
                            seletAllBtn.setText(getString(R.string.all_not));
                            MyLog.i(TAG,"取消全选");
                        } else
                        {
                            seletAllBtn.setText(getString(R.string.string_select_all));
                            MyLog.i(TAG,"全选");
                        }

                    }
                }
            }
        });
        // Two-column grid with a small spinner as footer; onLoadMore ends the load-more state at
        // once, so the whole list comes from a single load.
        AnimRFGridLayoutManager g = new AnimRFGridLayoutManager(this,2);
        recyclerView.setLayoutManager(g);
        recyclerView.setAdapter(adp);

        LinearLayout c = new LinearLayout(this);
        c.setGravity(Gravity.CENTER);
        c.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        ProgressBar progressBar = new ProgressBar(this,null,android.R.attr.progressBarStyleSmall);
        c.addView(progressBar);
        recyclerView.addFootView(c);
        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener()
        {
            @Override
            public void onRefresh()
            {
                // A refresh in edit mode would replace datas and reset selectCount while items are
                // being picked, so instead the spinner is stopped after 500 ms through
                // MSG_REFRESH_COMPLATE.
                if (!adp.isEditMode()) {
                    isRefreshing = true;
                    loadingDatas();
                } else {
                    if(myHandler!=null)
                        myHandler.sendEmptyMessageDelayed(MSG_REFRESH_COMPLATE,500);
                }
            }


            @Override
            public void onLoadMore()
            {recyclerView.loadMoreComplate();
            }
        });
        // Loads at once when requestPermissions reports the storage permissions as held; otherwise
        // the result arrives through requestPermissionsOk or requestPermissionsFail.
        if(requestPermissions(permissionsStorage))
            loadingDatas();
    }
    @Override
    public void requestPermissionsOk() {
        super.requestPermissionsOk();
        loadingDatas();
    }

    @Override
    public void requestPermissionsFail() {
        super.requestPermissionsFail();
        finish();
    }

    /**
     * Shows the waiting dialog and queries the database on a worker thread for the records of this
     * device's sn with colons removed, e.g. an sn of AA:BB:CC becomes AABBCC.
     */
    private void loadingDatas()
    {
        showWaitingDialog();
        new Thread()
        {
            @Override
            public void run()
            {
                super.run();
                String adder = getLockAdder();
                if(adder != null){
                    datas = DBUtils.getTuyaMedias(TuyaMediaRecordsActivity.this,adder.replace(":",""));
                    // The fresh list starts with no selection counted.
                    selectCount = 0;
                }

                // Posted even when no sn is found, so the waiting dialog is still dismissed and
                // the current list is shown again.
                mySendEmptyMessage(MSG_UPDATE_DATA);
            }
        }.start();
    }
    /**
     * Linear search of the signed-in user's device list for the entry whose tuyaDevId equals
     * tuayDevId; returns that entry's sn, or null when none matches.
     */
    private String getLockAdder(){
        for (int i = 0; i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
            if(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId.equals(tuayDevId)){
                return RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn;
            }
        }
        return null;
    }

    private void initView()
    {
        backBtn = (Button)findViewById(R.id.btn_back) ;
        editBtn = (Button)findViewById(R.id.btn_edit) ;
        editImage = (ImageView) findViewById(R.id.image_edit);
        infoTv = (TextView) findViewById(R.id.tv_info);
        btnLl = (LinearLayout)findViewById(R.id.linearlayout_button);
        seletAllBtn =(Button)findViewById(R.id.button_all);
        copyBtn = (Button)findViewById(R.id.button_copy);
        deleteBtn = (Button)findViewById(R.id.button_del);
        recyclerView = (AnimRFRecyclerView)findViewById(R.id.animrfrecyclerview);
        noDataRl = (RelativeLayout)findViewById(R.id.rl_no_data);


		/*监听*/
        backBtn.setOnClickListener(this);
        editBtn.setOnClickListener(this);
        copyBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);
        seletAllBtn.setOnClickListener(this);
		/*设置*/
        editImage.setBackground(getResources().getDrawable(R.mipmap.edit_blue));

    }





    @Override
    protected void onStart()
    {
        super.onStart();
    }
    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Toggles the adapter between view and edit mode, swapping the edit icon and showing the
     * select-all/copy/delete bar only in edit mode; selection is not touched here, so callers
     * clear it first where needed.
     */
    private void  changeMode()
    {
        if(!adp.isEditMode())
        {
            adp.setMode(true);
            editImage.setBackground(getResources().getDrawable(R.mipmap.editing_completed));
            btnLl.setVisibility(View.VISIBLE);
        }else{
            adp.setMode(false);
            editImage.setBackground(getResources().getDrawable(R.mipmap.edit_blue));
            btnLl.setVisibility(View.GONE);
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }
    /**
     * Deletes each selected record from the database on a worker thread and removes it from datas.
     */
    private void delete()
    {

        showWaitingDialog();
        new Thread()
        {
            @Override
            public void run()
            {
                for(int i=0;i<datas.size();i++)
                {
                    if(datas.get(i).isSelected)
                    {
                        DBUtils.deletTuyaMedia(TuyaMediaRecordsActivity.this,datas.get(i));
                        datas.remove(i);
                        // Stepping i back makes the loop check the element that slid into index i;
                        // e.g. with items 0 and 1 both selected, removing 0 moves the old item 1
                        // to index 0, which is then checked again.
                        i--;
                    }
                }
                mySendEmptyMessage(MSG_DELETE_COMPLETE);
            }
        }.start();
    }

    /**
     * For each selected bean, inserts a new media store entry and streams the file's bytes into
     * it; the first failure posts MSG_REFRESH_EXPORT_ALBUM_EXCEPTION and ends the thread, so later
     * selected items are not copied.
     */
    private void copyToAlbum(){
        showWaitingDialog();
        new Thread()
        {
            @Override
            public void run()
            {

                for(TuyaMediaBean bean : datas)
                {
                    if(bean.isSelected)
                    {
                        // The last three characters of the path are taken as the extension, e.g. a
                        // path ending in clip.mp4 gives mp4.
                        String suffix = bean.path.substring(bean.path.length()-3,bean.path.length());
                        Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
                        ContentValues values = new ContentValues();
                        long ts = bean.ts;
                        // The display name becomes <yyyy-MM-dd>_<HH:mm:ss.SSS>.<suffix> and the
                        // title uses a space in place of the underscore; ts is also stored as
                        // DATE_TAKEN.
                        String date = Utils.getTimeStringFromTimeStamp(ts,"yyyy-MM-dd");
                        String time = Utils.getTimeStringFromTimeStamp(ts,"HH:mm:ss.SSS");

                        // Type 1 goes to the video collection with MIME type video/<suffix>; any
                        // other type goes to the images collection with the MIME type that
                        // MimeTypeMap gives for the extension.
                        if (bean.type == 1) {
                            collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);;
                            values.put(MediaStore.Video.Media.DATE_TAKEN, ts);
                            values.put(MediaStore.Video.Media.DISPLAY_NAME, date+"_"+time+"."+suffix);
                            //  <MIME type>/<扩展格式>
                            values.put(MediaStore.Video.Media.MIME_TYPE, "video/"+suffix);
                            values.put(MediaStore.Video.Media.TITLE, date+" "+time);
                            // RELATIVE_PATH exists only from Android Q, so on older versions no
                            // folder is set for the entry.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                //  RELATIVE_PATH 相对路径 Enviroment.DIRECTORY_DCIM
                                values.put(MediaStore.Video.Media.RELATIVE_PATH, "DCIM/Lock");
                            }
                            values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis());
                            values.put(MediaStore.Video.Media.DATE_MODIFIED, System.currentTimeMillis());

                        } else {
                            values.put(MediaStore.Video.Media.DATE_TAKEN, ts);
                            values.put(MediaStore.Images.Media.DISPLAY_NAME, date+"_"+time+"."+suffix);
                            //  <MIME type>/<扩展格式>
                            values.put(MediaStore.Images.Media.MIME_TYPE, android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix));
                            values.put(MediaStore.Images.Media.TITLE, date+" "+time);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                //  RELATIVE_PATH 相对路径 Enviroment.DIRECTORY_DCIM
                                values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Lock");
                            }
                            values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
                            values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis());

                        }



                        //将媒体文件信息插入数据库，再将数据流复制到指定的 Uri中
                        InputStream inputStream = null;
                        OutputStream outputStream = null;
                        try {
                            // insert returns the Uri of the new entry, and the output stream
                            // opened on it receives the file in 1 KB chunks.
                            Uri insertUri = getContentResolver().insert(collection, values);
                            MyLog.i(TAG, "createFile: url : " + insertUri);
                            //  创建输入流(以文件方式)
                            inputStream = new FileInputStream(bean.path);
                            outputStream = getContentResolver().openOutputStream(insertUri);
                            int len = -1;
                            byte[] buffer = new byte[1024];
                            while ((len = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, len);
                            }
                            inputStream.close();
                            outputStream.close();
                        }catch (Exception e) {
                            // Both streams are closed here because either may still be open,
                            // depending on which step threw.
                            Utils.closeQuietly(inputStream);
                            Utils.closeQuietly(outputStream);
                            MyLog.i(TAG,"Exception = "+e);
                            mySendEmptyMessage(MSG_REFRESH_EXPORT_ALBUM_EXCEPTION);
                            e.printStackTrace();
                            return;
                        }
                    }
                }
                // Reached only when every selected item was copied.
                mySendEmptyMessage(MSG_COPY_TO_ALBUM_COMPLETE);
            }
        }.start();
    }

    /**
     * True when selectCount equals the list size; an empty list with a count of 0 also counts as
     * all selected.
     */
    private boolean isSelectAll()
    {
        return datas!=null && selectCount == datas.size();
    }

    private boolean hasSelectedItem()
    {
        return selectCount > 0;
    }

    private Dialog dialog = null;
    /**
     * Clears isSelected on every bean and resets selectCount to 0; used by the deselect branch of
     * the select-all button and after copy or delete.
     */
    private void setIsSelectedAll()
    {
        for(int i=0;datas!=null && i<datas.size();i++)
            datas.get(i).isSelected = false;
        selectCount = 0;
    }
    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_edit:
                changeMode();
                break;
            case R.id.button_all:
                // Does nothing on an empty list; otherwise selects every item, or clears the
                // selection when all are already selected, and flips the button label to match.
                if(datas!=null && datas.size()>0)
                {
                    if(!isSelectAll())
                    {
                        for(int i=0;datas!=null &&  i<datas.size();i++)
                        {
                            datas.get(i).isSelected = true;
                        }
                        selectCount = datas != null?datas.size():0;
                        seletAllBtn.setText(getString(R.string.all_not));
                    } else
                    {
                        setIsSelectedAll();
                        seletAllBtn.setText(getString(R.string.string_select_all));
                    }
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                break;
            case R.id.button_copy:
                // Copy and delete both need at least one selected item, else a toast is shown.
                if(hasSelectedItem())
                {
                    copyToAlbum();
                } else
                {
                    showToast(this,getString(R.string.no_select));
                }
                break;
            case R.id.button_del:
                if(hasSelectedItem())
                {
                    // A confirm dialog still on screen is dismissed before the field is
                    // overwritten, so it is not left showing with no reference to close it.
                    if(dialog!=null && dialog.isShowing())
                        dialog.dismiss();
                    dialog = DialogUtils.get2ButtonDialog(this,
                            getString(R.string.tip),
                            getString(R.string.delete_check),
                            getString(R.string.cancel),
                            getString(R.string.ok),
                            null,
                            new DialogUtils.DialogButtonClickListener()
                            {
                                @Override
                                public void onClick()
                                {
                                    // Deletion starts only from the confirm dialog's listener,
                                    // never directly from the button.
                                    delete();
                                }
                            });
                    dialog.show();
                } else
                {
                    showToast(this,getString(R.string.no_select));
                }
                break;
        }
    }
    @Override
    protected void onDestroy()
    {
        // Removing queued messages and nulling myHandler means worker threads that finish later
        // post nothing, as mySendEmptyMessage skips a null handler.
        dismissWaitingDialog();
        if(recyclerView!=null)
            recyclerView.animRemoveAllViews();
        if(myHandler!=null)
        {
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        if(dialog!=null && dialog.isShowing())
            dialog.dismiss();
        super.onDestroy();
    }
    /**
     * Message codes passed from the worker threads to MyHandler; they only need to differ from one
     * another.
     */
    private final static int MSG_REFRESH_EXPORT_ALBUM_EXCEPTION = 3;
    private final static int MSG_UPDATE_DATA = 4;//更新数据
    private final static int MSG_COPY_TO_ALBUM_COMPLETE = 6;
    private final static int MSG_DELETE_COMPLETE = 8;
    private final static int MSG_REFRESH_COMPLATE = 9;
    /**
     * Holds the activity through a WeakReference so queued messages do not keep a destroyed
     * activity alive; a message is dropped once the activity has been collected.
     */
    private static class MyHandler extends Handler
    {
        private WeakReference<TuyaMediaRecordsActivity> wf = null;
        public MyHandler(TuyaMediaRecordsActivity activity)
        {
            wf = new WeakReference<TuyaMediaRecordsActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg)
        {
            if(wf.get()==null)
                return ;
            switch(msg.what)
            {

                case MSG_UPDATE_DATA:{
                    wf.get().dismissWaitingDialog();
                    // The adapter gets the list the worker thread built, since loadingDatas
                    // replaced datas instead of filling the old list.
                    wf.get().adp.updateData(wf.get().datas);

                    if (wf.get().isRefreshing) {
                        wf.get().recyclerView.refreshComplate();
                        wf.get().isRefreshing = false;
                    }
                    wf.get().recyclerView.getAdapter().notifyDataSetChanged();
                    wf.get().noDataRl.setVisibility(View.GONE);
                    // The empty-state view shows when the list is null or empty, or when no device
                    // id was passed in.
                    if((wf.get().datas!=null && wf.get().datas.size()>0)&&wf.get().tuayDevId !=null)
                        wf.get().noDataRl.setVisibility(View.GONE);
                    else
                        wf.get().noDataRl.setVisibility(View.VISIBLE);

                }break;
                case MSG_REFRESH_COMPLATE:{
                    wf.get().recyclerView.refreshComplate();
                    wf.get().isRefreshing = false;
                }break;

                // After deleting, the selection is cleared, the adapter gets the shortened list,
                // the empty view shows if nothing is left, and the screen toggles out of edit
                // mode.
                case MSG_DELETE_COMPLETE:{
                    wf.get().dismissWaitingDialog();
                    wf.get().setIsSelectedAll();
                    wf.get().adp.updateData(wf.get().datas);
                    if(wf.get().datas!=null && wf.get().datas.size()==0)
                        wf.get().noDataRl.setVisibility(View.VISIBLE);
                    wf.get().changeMode();

                }break;
                // Success and failure both clear the selection and toggle out of edit mode; they
                // differ only in the toast shown.
                case MSG_COPY_TO_ALBUM_COMPLETE:
                    wf.get().dismissWaitingDialog();

                    wf.get().setIsSelectedAll();
                    wf.get().changeMode();
                    wf.get().showToast(wf.get(),wf.get().getString(R.string.to_album));
                    break;
                case MSG_REFRESH_EXPORT_ALBUM_EXCEPTION:
                    wf.get().dismissWaitingDialog();

                    wf.get().setIsSelectedAll();
                    wf.get().changeMode();
                    wf.get().showToast(wf.get(),wf.get().getString(R.string.to_album_fail));
                    break;

            }
        }
    }
    /**
     * Both senders post nothing once onDestroy has nulled myHandler.
     */
    private void mySendMessage(Message msg)
    {
        if(myHandler!=null)
            myHandler.sendMessage(msg);
    }
    private void mySendEmptyMessage(int what)
    {
        if(myHandler!=null)
            myHandler.sendEmptyMessage(what);
    }
}
