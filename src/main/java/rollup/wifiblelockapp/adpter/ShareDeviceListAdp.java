/*
 * Binds a RecyclerView of shared locks and gateways, one row per ShareDeviceListBean, showing the
 * device name, a summary line and either the users it is shared with or, for gateways, up to three
 * locks bound to it. Which row shows its user list comes from each bean's showOtherItemControls
 * flag, which updateItemDisplayStatus sets for at most one row at a time. Every row uses the same
 * inner MyAdp and its userArrayLists, so only the expanded row fills them. devicePt remembers
 * which row opened its users so per-user deletes carry that row index. Taps on view users, row
 * delete and per-user delete are all passed to the host through OnDelete.
 */
package rollup.wifiblelockapp.adpter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import rollup.wifiblelockapp.bean.ShareDeviceListBean;
import rollup.wifiblelockapp.bean.UserDevice;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapphjjd.R;

public class ShareDeviceListAdp extends RecyclerView.Adapter<ShareDeviceListAdp.DataHolder> {
    private static final String TAG = ShareDeviceListAdp.class.getSimpleName();
    /**
     * Set by the constructor.
     */
    private Activity activity;
    /**
     * Used to inflate rows and to resolve every string shown here.
     */
    private Context context = null;
    /**
     * Stored as passed and read directly by getItemCount and by binding.
     */
    private ArrayList<ShareDeviceListBean> shareBeans = null;
    private OnDelete onDelete = null;
    /**
     * One inner adapter for every row; only the row that is expanded sets it on its ListView.
     */
    private MyAdp myAdp;
    /**
     * Position of the row last opened through view users, or -1 before any such tap; MyAdp passes
     * it to myDelete as the device index.
     */
    private volatile int devicePt = -1;
    /**
     * Set by a "view users" tap and cleared by the opposite tap. While it is set, collapsed rows
     * leave myAdp and userArrayLists filled.
     */
    private volatile boolean isDeviceClick = false;
    /**
     * Text source for MyAdp rows, filled from the expanded bean's user list.
     */
    private ArrayList<String> userArrayLists = null;

    /**
     * Creates the inner adapter and an empty user list up front, so both are non-null on every
     * bind.
     */
    public ShareDeviceListAdp(Context context,
                              ArrayList<ShareDeviceListBean> shareBeans, Activity activity, OnDelete onDelete) {
        this.context = context;
        this.shareBeans = shareBeans;
        this.onDelete = onDelete;
        userArrayLists = new ArrayList<>();
        myAdp = new MyAdp();
        this.activity = activity;
    }

    /**
     * Gives a ListView a fixed height equal to all its rows plus dividers, so a list nested inside
     * a RecyclerView row shows every entry without scrolling. Each row is built through getView
     * and measured at most the screen width wide with an unbounded height, since a 0 spec is
     * UNSPECIFIED. With no adapter set, the list is left unchanged.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        BaseAdapter listAdapter = (BaseAdapter) listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // 获取屏幕的宽度
        int width = ((WindowManager) listView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            // 计算子项View 的宽高
            int itemWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
            listItem.measure(itemWidth, 0);
            // 统计所有子项的总高度
            totalHeight += listItem.getMeasuredHeight();
        }

        // Counts one divider more than there are rows. For example, three rows of 100 px and a 2
        // px divider give 300 + 2 × (3 + 1) = 308.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() + 1));

        listView.setLayoutParams(params);
    }

    @Override
    public int getItemCount() {
        return shareBeans != null ? shareBeans.size() : 0;
    }

    /**
     * 设置字跑马灯效果的显示
     *
     * @param tv
     */
    private void setScrollingText(TextView tv) {
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tv.setSingleLine(true);
        tv.setSelected(true);
        tv.setFocusable(true);
        tv.setFocusableInTouchMode(true);
    }

    /**
     * Returns null for a null serial. Otherwise it collects, in list order, every device in
     * RunStatus.userInfo.devices whose bound gateway serial equals sn, and gives an empty list
     * when none match.
     */
    private ArrayList<UserDevice> getLockUnderGw(String sn) {
        if (sn == null) {
            return null;
        }
        ArrayList<UserDevice> devices = new ArrayList<>();
        for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
            if (RunStatus.userInfo.devices.get(i).getBoundGwSn() != null) {
                if (RunStatus.userInfo.devices.get(i).getBoundGwSn().equals(sn)) {
                    devices.add(RunStatus.userInfo.devices.get(i));
                }
            }
        }
        return devices;
    }

    @Override
    public DataHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(context).
                inflate(R.layout.item_share_device_list, null);
        return new DataHolder(v);
    }

    @Override
    public void onBindViewHolder(final DataHolder recordHoler, final int i) {

        MyLog.i(TAG, "shareBeans = " + shareBeans.size() + " i= " + i + " 地址： " + shareBeans.get(i).getSn());

        // Returning true for every event consumes the touches that reach the inner list itself, so
        // it does not scroll; its height is sized to fit all rows below instead.
        recordHoler.listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return true;
            }
        });

        final ShareDeviceListBean data = shareBeans.get(i);

        MyLog.i(TAG, "data.isShowOtherItemControls() = " + data.isShowOtherItemControls());

        // Expanded row: the lock area is swapped for the user list, and the toggle label becomes
        // the return text that the view-share click tests. Both userArrayLists and myAdp are
        // refilled from this bean, because MyAdp counts rows from its own list but reads their
        // text from userArrayLists, so the two must hold the same names in the same order.
        if (data.isShowOtherItemControls()) {
            //显示
            MyLog.i(TAG, "显示");
            recordHoler.gatewayRl.setVisibility(View.GONE);
            recordHoler.userListRl.setVisibility(View.VISIBLE);
            recordHoler.viewUsersTv.setText(context.getString(R.string.return_device));
            recordHoler.clickImage.setBackgroundResource(R.mipmap.click_to_return);
            userArrayLists.clear();
            userArrayLists.addAll(shareBeans.get(i).getUserList());
            myAdp.clear();
            myAdp.addAll(userArrayLists);
            recordHoler.listView.setAdapter(myAdp);

            //按所有子项的总高度设置listView的高度
            setListViewHeightBasedOnChildren(recordHoler.listView);

        } else {
            // Collapsed row: this restores the view_users label that the view-share click compares
            // against, and shows the gateway area, which the lock branch below hides again.
            MyLog.i(TAG, "隐藏");
            if (userArrayLists != null) { //为了放置 NullPointerException 异常
                recordHoler.userListRl.setVisibility(View.GONE);
                recordHoler.gatewayRl.setVisibility(View.VISIBLE);
                recordHoler.viewUsersTv.setText(context.getString(R.string.view_users));
                recordHoler.clickImage.setBackgroundResource(R.mipmap.click_to_view);
                if (myAdp != null) { //为了放置 NullPointerException 异常
                    if (!isDeviceClick) {
                        userArrayLists.clear();
                        myAdp.clear();
                    }
                }
            }
        }

        recordHoler.devNameTv.setText(shareBeans.get(i).getDeviceName());


        //可查看
        if (shareBeans.get(i).getShareAccess()) {
            recordHoler.deleteBtn.setVisibility(View.GONE);

            recordHoler.viewShareRl.setVisibility(View.VISIBLE);
            recordHoler.viewShareBtn.setVisibility(View.VISIBLE);

        } else {
            recordHoler.viewShareRl.setVisibility(View.INVISIBLE);
            recordHoler.viewShareBtn.setVisibility(View.INVISIBLE);

            recordHoler.deleteBtn.setVisibility(View.VISIBLE);
        }
        setScrollingText(recordHoler.devNameTv);

        setScrollingText(recordHoler.addrLockTv1);
        setScrollingText(recordHoler.addrLockTv2);
        setScrollingText(recordHoler.addrLockTv3);

        setScrollingText(recordHoler.bottomTitleTv);

        // Type 2 is a lock and any other type is handled as a gateway. For a lock, the summary
        // gives the user count with share access and the owner otherwise, and all gateway lock
        // lines are hidden.
        if (shareBeans.get(i).getType() == 2) {
            //门锁
            String text = "";
            if (shareBeans.get(i).getShareAccess()) {
                MyLog.i(TAG, "用户数量" + shareBeans.get(i).getUserList().size());
                text = context.getString(R.string.share_user_device_list_smart_lock, shareBeans.get(i).getUserList().size());
            } else {
                text = context.getString(R.string.share_user_device_list_smart_lock_wg, shareBeans.get(i).getOwner());
            }
            recordHoler.view.setBackgroundResource(R.mipmap.icon_share_yes_lock);
            recordHoler.bottomTitleTv.setText(text);
            recordHoler.gatewayRl.setVisibility(View.GONE);
            recordHoler.lineView.setVisibility(View.GONE);
            recordHoler.ll1.setVisibility(View.GONE);
            recordHoler.ll2.setVisibility(View.GONE);
            recordHoler.ll3.setVisibility(View.GONE);

        } else {
            //网关
            String text = "";
            if (shareBeans.get(i).getShareAccess()) {
                MyLog.i(TAG, "用户数量" + shareBeans.get(i).getUserList().size());
                text = context.getString(R.string.share_user_device_list_wg, shareBeans.get(i).getUserList().size());
            } else {
                text = context.getString(R.string.share_user_device_list_smart_lock_wg, shareBeans.get(i).getOwner());
            }
            recordHoler.view.setBackgroundResource(R.mipmap.icon_share_on_gw);
            recordHoler.bottomTitleTv.setText(text);

            // While this row's user list is open, its lock lines are not rebound.
            if (!data.isShowOtherItemControls()) {
                //设备列表
                ArrayList<UserDevice> devices = getLockUnderGw(shareBeans.get(i).getSn());
                // Shows the names of at most the first three locks bound to this gateway, each
                // size check turning on one more line. For example, two locks leave ll1 and ll2
                // visible and ll3 gone, and a fourth lock is never shown. No locks, or a null
                // serial, hide the whole area.
                if (devices != null && devices.size() > 0) {
                    if(devices.size() >= 1){
                        recordHoler.lineView.setVisibility(View.VISIBLE);
                        recordHoler.gatewayRl.setVisibility(View.VISIBLE);
                        recordHoler.ll1.setVisibility(View.VISIBLE);
                        recordHoler.ll2.setVisibility(View.GONE);
                        recordHoler.ll3.setVisibility(View.GONE);
                        recordHoler.addrLockTv1.setText(devices.get(0).getName());
                    }
                    if( devices.size() >= 2 ){
                        recordHoler.ll2.setVisibility(View.VISIBLE);
                        recordHoler.ll3.setVisibility(View.GONE);
                        recordHoler.addrLockTv2.setText(devices.get(1).getName());
                    }
                    if (devices.size() >= 3) {
                        recordHoler.ll3.setVisibility(View.VISIBLE);
                        recordHoler.addrLockTv3.setText(devices.get(2).getName());
                    }

                } else {
                    recordHoler.gatewayRl.setVisibility(View.GONE);

                    recordHoler.lineView.setVisibility(View.GONE);
                    recordHoler.ll1.setVisibility(View.GONE);
                    recordHoler.ll2.setVisibility(View.GONE);
                    recordHoler.ll3.setVisibility(View.GONE);

                }
            }
        }

        // Decides between open and close from the label text set during bind, not from the bean.
        // On open, devicePt records this row so MyAdp deletes report it, and isDeviceClick is set;
        // the host then gets viewShare with true or false.
        recordHoler.viewShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (recordHoler.viewUsersTv.getText().equals(context.getString(R.string.view_users))) {
                    devicePt = i;
                    isDeviceClick = true;

                    if (onDelete != null) {
                        onDelete.viewShare(i, true);
                    }

                } else {
                    isDeviceClick = false;
                    if (onDelete != null) {
                        onDelete.viewShare(i, false);

                    }
                }
            }
        });

        recordHoler.deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the position captured at bind time.
                if (onDelete != null) onDelete.delete(i);
            }
        });
    }

    /**
     * 更新指定Item的条目显示状态。<br/>
     *
     * @param position
     * @param flag
     */
    public void updateItemDisplayStatus(int position, boolean flag) {
        if (shareBeans != null) {
            ShareDeviceListBean data = null;

            for (int i = 0; i < shareBeans.size(); i++) {
                data = shareBeans.get(i);
                if (flag) {
                    boolean status = i == position ? true : false;
                    data.setShowOtherItemControls(status);
                } else {
                    data.setShowOtherItemControls(false);
                }
            }
        }
    }

    /**
     * Host callbacks: viewShare for the open or close toggle, myDelete with devicePt and the index
     * of the user row, and delete for the whole row's share.
     */
    public interface OnDelete {
        /**
         * 查看分享
         *
         * @param pt
         */
        void viewShare(int pt, boolean isShow);

        /**
         * 对分享的用户删除
         */
        void myDelete(int devicePt, int userPt);


        /**
         * 删除分享
         */
        void delete(int pt);
    }

    /**
     * Looks up the children of item_share_device_list once per holder. The view field is the child
     * with id view, whose background shows the lock or gateway icon, not the row root.
     */
    public class DataHolder extends RecyclerView.ViewHolder {
        private View view;
        private TextView bottomTitleTv;
        private TextView devNameTv;
        private TextView addrLockTv1;
        private TextView addrLockTv2;
        private TextView addrLockTv3;
        private RelativeLayout gatewayRl;
        private ListView listView;
        private Button deleteBtn;
        private RelativeLayout viewShareRl;
        private RelativeLayout userListRl;
        private TextView viewUsersTv;
        private Button viewShareBtn;
        private ImageView clickImage;
        private View lineView;
        private RelativeLayout ll1, ll2, ll3;


        public DataHolder(View view) {
            super(view);
            this.view = view.findViewById(R.id.view);
            bottomTitleTv = (TextView) view.findViewById(R.id.tv_bottom_title);
            devNameTv = (TextView) view.findViewById(R.id.tv_dev_name);
            addrLockTv1 = (TextView) view.findViewById(R.id.tv_addr_lock1);
            addrLockTv2 = (TextView) view.findViewById(R.id.tv_addr_lock2);
            addrLockTv3 = (TextView) view.findViewById(R.id.tv_addr_lock3);
            ll1 = (RelativeLayout) view.findViewById(R.id.ll_1);
            ll2 = (RelativeLayout) view.findViewById(R.id.ll_2);
            ll3 = (RelativeLayout) view.findViewById(R.id.ll_3);
            lineView = view.findViewById(R.id.line);
            gatewayRl = (RelativeLayout) view.findViewById(R.id.rl_gateway);
            listView = (ListView) view.findViewById(R.id.listview);
            deleteBtn = (Button) view.findViewById(R.id.btn_delete);
            viewShareRl = (RelativeLayout) view.findViewById(R.id.rl_view_share);
            userListRl = (RelativeLayout) view.findViewById(R.id.rl_user_list);
            viewUsersTv = (TextView) view.findViewById(R.id.tv_view_users);
            viewShareBtn = (Button) view.findViewById(R.id.btn_view_share);
            clickImage = (ImageView) view.findViewById(R.id.image_click);
        }
    }

    /**
     * 内部的View
     */
    private final class MyAdp extends ArrayAdapter<String> {
        /**
         * 视图加载器
         */
        private LayoutInflater inflater = null;

        private int resource = R.layout.item_share_list;

        /**
         * Starts empty. The outer bind fills it with clear and addAll and reuses this one instance
         * for every expanded row.
         */
        public MyAdp() {
            super(context, R.layout.item_share_list);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            MyLog.i(TAG, "内部 View 下标 position = " + position);
            if (convertView == null) {
                convertView = inflater.inflate(resource, parent, false);
            }

            //将内部组件添加
            final Button bnt = (Button) convertView
                    .findViewById(R.id.btn_delete);
            TextView info = (TextView) convertView
                    .findViewById(R.id.tv_info);

            info.setText(userArrayLists.get(position));

            bnt.setOnClickListener(new View.OnClickListener() {// 匿名内部类
                @Override
                public void onClick(View v) {
                    if (onDelete != null) onDelete.myDelete(devicePt, position);
                }
            });
            return convertView;
        }
    }
}
