/*
 * Runs the home tab. It lists the user's devices from RunStatus.userInfo and shows a placeholder
 * image when there are none. On each resume, if the host activity's update flag is set, it reloads
 * devices over HTTPS and requests an MQTT heartbeat on a worker thread behind a dialog that cannot
 * be cancelled, then redraws. Otherwise it just redraws. Pull-to-refresh does the same reload when
 * the network is available. The MQTT callback and the RunStatus data-change listener are set in
 * onStart and cleared in onStop; MQTT messages go to the host first, and a disconnect marks every
 * device offline.
 */
package rollup.wifiblelockapp.fragment;

import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import rollup.wifiblelockapp.activity.MainFragmentActivity;
import rollup.wifiblelockapp.activity.ShareReqlistActivity;
import rollup.wifiblelockapp.adpter.UserDeviceListAdp;
import rollup.wifiblelockapp.application.MainApplication;
import rollup.wifiblelockapp.bean.UserDevice;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.mqtt.MqttManager;
import rollup.wifiblelockapp.utils.HttpsUtils;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapp.utils.listVewutils.MyListView;
import rollup.wifiblelockapp.utils.listVewutils.OnRefreshListener;
import rollup.wifiblelockapphjjd.R;

public class HomeFragment extends Fragment implements View.OnClickListener, MqttManager.RollupMqttCallback, OnRefreshListener, RunStatus.OnDevicesDataChange {

    private final String TAG = HomeFragment.class.getSimpleName();

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    private RelativeLayout msgRl = null;
    private Button shareReqBtn = null;

    private MyListView listView = null;
    /**
     * Null until onCreateView runs, which is why the callbacks below check it before notifying.
     */
    private UserDeviceListAdp adp = null;

    private RelativeLayout noDataRl = null;
    private ImageView noDataImage = null;

    private RelativeLayout addDeviceRl = null;//添加设备按钮

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the root element's layout_* attributes from XML are not applied.
        View view = inflater.inflate(R.layout.fragment_home, null);

        shareReqBtn = (Button)view.findViewById(R.id.btn_share_req);
        listView = (MyListView)view.findViewById(R.id.listview);

        noDataRl = (RelativeLayout)view.findViewById(R.id.rl_no_data);
        noDataImage = (ImageView)view.findViewById(R.id.image_no_data);

        addDeviceRl = (RelativeLayout)view.findViewById(R.id.rl_add_device);//添加设备按钮

        shareReqBtn.setOnClickListener(this);//点击查看共享用户请求列表
        addDeviceRl.setOnClickListener(this);//点击添加新设备

        setImageWH(noDataImage);//动态调节缺省页面图片

        adp = new UserDeviceListAdp(getActivity());
        listView.setAdapter(adp);
        listView.setCacheColorHint(0);
        listView.setOnRefreshListener(this);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setDivider(null);
        listView.setVerticalScrollBarEnabled(false);//关闭滚动条
        // setDivider(null) sets the divider height to 0, so the height is set afterwards. The
        // dimension then acts as a blank gap between rows.
        listView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.adge_distance));
        return view;
    }

    @Override
    public void onStop() {
        // The listeners are cleared before stopping so devicesChange and MQTT updates are not
        // delivered while the tab is stopped. Both are set again in onStart.
        RunStatus.setDataChangeListen(null);
        MqttManager.getInstance().removeRollupMqttCallback(this);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        MqttManager.getInstance().setRollupMqttCallback(this);
        RunStatus.setDataChangeListen(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The share-request button is shown or hidden again on each resume, following the shared
        // hasNewShare flag.
        if (RunStatus.userInfo.hasNewShare) {
            shareReqBtn.setVisibility(View.VISIBLE);
        } else {
            shareReqBtn.setVisibility(View.GONE);
        }
        // The host's update flag selects the path: a full reload over the network, or only a
        // redraw from data already held.
        if (((MainFragmentActivity) requireActivity()).getUpdate()) {
            // Captured once because requireActivity() throws when detached, and the worker and its
            // UI runnable still use the activity later.
            final MainFragmentActivity activity = (MainFragmentActivity) requireActivity();
            activity.showWaitingDialogCannotCancel();
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    // Cleared at the start of the worker, so later resumes only redraw until the
                    // host sets the flag again.
                    activity.setUpdate(false);
                    // Blocking network call on the worker thread, followed by the heartbeat
                    // request. The dialog is dismissed and the list redrawn only after both
                    // return.
                    HttpsUtils.updateRunStatusUserInfoDevices(MainApplication.getInstance());
                    MqttManager.getInstance().getHeart();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.dismissWaitingDialog();
                            updateListView();
                        }
                    });
                }
            }.start();
        } else {
            // onResume already runs on the UI thread, so runOnUiThread runs this at once rather
            // than queueing it.
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateListView();
                }
            });
        }
    }

    /**
     * Shows the list when the shared device list has at least one entry, and the placeholder when
     * it is null or empty. For example, size 0 hides the list and shows the placeholder. Only the
     * list's visibility is checked, so the two views must be kept opposite. The adapter is
     * notified in both cases.
     */
    private void updateListView(){
        if (RunStatus.userInfo.devices!=null && RunStatus.userInfo.devices.size()>0) {
            if (listView.getVisibility() != View.VISIBLE) {
                listView.setVisibility(View.VISIBLE);
                noDataRl.setVisibility(View.GONE);
            }
        } else {
            if (listView.getVisibility() == View.VISIBLE) {
                listView.setVisibility(View.GONE);
                noDataRl.setVisibility(View.VISIBLE);
            }
        }
        adp.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_share_req:
                startActivity(new Intent(getActivity(), ShareReqlistActivity.class));
                break;
            case R.id.rl_add_device://在主页面添加新设备
                ((MainFragmentActivity) requireActivity()).requestPermissions(((MainFragmentActivity) requireActivity()).permissionsBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void mqttUpdate(String topic, String payload) {
        final MainFragmentActivity activity = (MainFragmentActivity) getActivity();
        if (activity == null) {
            return;
        }
        // The host handles the message first. The button and list are then redrawn from RunStatus
        // on the UI thread.
        activity.mqttUpdate(topic, payload);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (RunStatus.userInfo.hasNewShare) {
                    shareReqBtn.setVisibility(View.VISIBLE);
                } else {
                    shareReqBtn.setVisibility(View.GONE);
                }
                adp.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void mqttDisconnect() {
        // Devices are marked offline before the activity check, so the shared data changes even
        // when the tab is detached; only the redraw needs the activity.
        if (RunStatus.userInfo.devices != null) {
            for (UserDevice ud : RunStatus.userInfo.devices) {
                ud.setIsOnline(0);
            }
        }
        final MainFragmentActivity activity = (MainFragmentActivity) getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adp!=null) adp.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void mqttRequestTimeout(String topic) {

    }

    /**
     * On a 1080x1920 screen: half height 960, min(1080, 960) = 960, divided by 3 = 320, giving a
     * 320x320 square placeholder image.
     */
    private  void setImageWH(ImageView imageView){

        Display display = requireActivity().getWindowManager().getDefaultDisplay();
        Point pt = new Point();
        display.getSize(pt);
        //得到屏幕的宽和半高
        int displayWidth = pt.x;
        int displayHeight = pt.y/2;
        int layoutWidth = 0;
        //将比较小的屏幕值赋给图片显示的layoutWidth
        layoutWidth = displayWidth < displayHeight? displayWidth:displayHeight;
        layoutWidth = layoutWidth/3;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
        params.width = layoutWidth;
        params.height = layoutWidth;

        imageView.setLayoutParams(params);
    }


    @Override
    public void onDownPullRefresh() {
        // doInBackground runs on a worker thread. onPostExecute runs on the UI thread and hides
        // the pull header on both paths, so on the offline path it is hidden twice.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (Utils.IsHaveInternet(getActivity())) {
                    HttpsUtils.updateRunStatusUserInfoDevices(MainApplication.getInstance());
                    MqttManager.getInstance().getHeart();
                } else {
                    // The offline path posts a toast and hides the header through the host, and
                    // only when the fragment is still attached.
                    if ((MainFragmentActivity)getActivity() != null) {
                        ((MainFragmentActivity)getActivity()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((MainFragmentActivity)getActivity()).showToast(getActivity(), getString(R.string.net_unavailable));
                                listView.hideHeaderView();
                            }
                        });
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                listView.hideHeaderView();
                if (adp!=null) adp.notifyDataSetChanged();
            }
        }.execute();
    }

    @Override
    public void onLoadingMore() {
        // Loading more is not supported; the footer is hidden as soon as it appears.
        listView.hideFooterView();
    }

    @Override
    public void devicesChange() {
        // Called through the RunStatus listener registered in onStart. The adapter redraws from
        // the shared device data.
        if (adp!=null) adp.notifyDataSetChanged();
    }
}
