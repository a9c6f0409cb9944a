/*
 * Backs a device list with the shared RunStatus.userInfo.devices list: only devices with no bound
 * gateway serial get a row, and a gateway row also lists up to three devices whose bound gateway
 * serial equals the gateway's address. Each row position is mapped to a list index by counting
 * unbound devices in order, and getItem and getView both use this walk. Click handlers keep that
 * list index and open a detail screen chosen by device type and feature bits, passing the index of
 * the bound gateway when one is found. The adapter holds no copy of the list, so callers change
 * RunStatus and then call update().
 */
package rollup.wifiblelockapp.adpter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import rollup.wifiblelockapp.activity.btlock.DeviceDetailActivity;
import rollup.wifiblelockapp.activity.gateway.GateWayDetailActivity;
import rollup.wifiblelockapp.activity.tuyaT31.TuyaT31DeviceDetailActivity;
import rollup.wifiblelockapp.activity.tuyawbru.TuyaWbruDeviceDetailActivity;
import rollup.wifiblelockapp.bean.UserDevice;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapphjjd.R;

public class UserDeviceListAdp extends BaseAdapter{
	
	private final String TAG = UserDeviceListAdp.class.getSimpleName();
	/**
	 * Used for inflation and resources, and cast to Activity to start detail screens, so it must
	 * be an Activity by the time rows are clicked.
	 */
	private Context context = null;
	
	public UserDeviceListAdp(Context context){

		this.context = context;
	}
	
	/**
	 * Finds the list index of the gateway a device is bound to by matching the device's bound
	 * gateway serial against each device's address. Returns -1 when the serial is null or empty,
	 * or when no address matches. Example: for devices [gateway at address G, lock bound to G],
	 * realPosition 1 gives 0.
	 */
	private int getGwPos(int realPosition){
		
		String gwAddr = RunStatus.userInfo.devices.get(realPosition).getBoundGwSn();
		
		if(gwAddr == null || gwAddr.length() <= 0)
			return -1;
		
		for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
			
			if(RunStatus.userInfo.devices.get(i).getAddr().equals(gwAddr)){
				return i;
			}
		}
		
		return -1;
		
	}
	


	/**
	 * Makes the list recount and rebind from RunStatus after the shared device list has changed.
	 */
	public void update(){

		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {

		// Returns 0 when no device list has been loaded. Otherwise it returns the row count: a
		// gateway, two locks bound to it and one free lock give 2.
		ArrayList<UserDevice> devices = RunStatus.userInfo.devices;
		
		if(devices == null)
			return 0;
		
		int count = 0;
		
		// only devices not bound to a gateway get their own row
		for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {

			if (RunStatus.userInfo.devices.get(i).getBoundGwSn() == null
					|| RunStatus.userInfo.devices.get(i).getBoundGwSn().length() <= 0) {
				
				count++;
			}
		}
		
		return count;
	}

	@Override
	public Object getItem(int position) {

		if (RunStatus.userInfo.devices == null)
			return null;

		// j counts the unbound devices seen so far, and the loop stops once j has passed position,
		// so realPosition stays on the (position+1)-th unbound device. Example: for [A free, B
		// bound, C free] and position 1, i=0 sets j=1, i=1 leaves j at 1, and i=2 sets j=2 and
		// realPosition=2, giving C.
		int j = 0;

		int realPosition = 0;
		for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {

			// Breaking here, before realPosition = i runs, keeps the index of the last counted
			// device rather than the next one.
			if (j - 1 >= position)
				break;

			if (RunStatus.userInfo.devices.get(i).getBoundGwSn() == null
					|| RunStatus.userInfo.devices.get(i).getBoundGwSn().trim().equals("")) {
				j++;
			}

			realPosition = i;
		}

		return RunStatus.userInfo.devices.get(realPosition);
	}

	@Override
	public long getItemId(int position) {

		if (RunStatus.userInfo.devices == null)
			return 0;
		
		// Ids follow row positions, not devices, so an id changes when devices before it are added
		// or removed.
		return position;
		 
	}

	/**
	 * Collects, in list order, every device whose bound gateway serial equals gwAddr. It returns
	 * null for a null address and an empty list when nothing is bound.
	 */
	private ArrayList<UserDevice> getLockUnderGw(String gwAddr){
		
		if(gwAddr == null)
			return null;
		
		ArrayList<UserDevice> devices = new ArrayList<>();
		
		for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {

			if(RunStatus.userInfo.devices.get(i).getBoundGwSn() != null && RunStatus.userInfo.devices.get(i).getBoundGwSn().equals(gwAddr)){
				
				devices.add(RunStatus.userInfo.devices.get(i));
			}
		}
		
		return devices;
	}
	
	/**
	 * Returns the list index of the first device with this address, -1 for a null address and -2
	 * when no device matches. The result becomes the index that a sub-row click opens.
	 */
	private int getLockRealPosition(String addr){
		
		if(addr == null)
			return -1;
				
		for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {

			if(RunStatus.userInfo.devices.get(i).getAddr().equals(addr)){
				return i;
			}
		}
		
		return -2;
		
	}
	
	/**
	 * Caches a row's child views once per inflated row and is stored as the view's tag, so
	 * recycled rows skip findViewById. Fields ending in 1, 2 and 3 belong to the three sub-rows of
	 * a gateway row.
	 */
	private class ViewHolder {
		
		public TextView addrTV;
		public View icon;
		public ImageView isOnlineView1;
		public ImageView isOnlineView2;
		public RelativeLayout llShare;
		public View lineView;
		public ImageView bottomTitleImage;
		public TextView bottomTitleTv;

		public RelativeLayout addrRl;
		
		public RelativeLayout rl1;
		public TextView addrLockTv1;
		public ImageView gatewayLock1View;
		
		public RelativeLayout rl2;
		public TextView addrLockTv2;
		public ImageView gatewayLock2View;
		
		public RelativeLayout rl3;
		public TextView addrLockTv3;
		public ImageView gatewayLock3View;
		
		public View arraw1View;
		public View arraw2View;
		public View arraw3View;
		public View WifiOnOff1View;
		public View WifiOnOff2View;
		public View WifiOnOff3View;
		
		public TextView OnlineDev3Tv;
		public TextView OnlineDev2Tv;
		public TextView OnlineDev1Tv;
	}

	/**
	 * Holds a device list index taken at bind time, not a row position, and reads the device at
	 * that index only when clicked.
	 */
	private class MyOnclick implements View.OnClickListener{

		private int realPosition = -1;

		public MyOnclick(int realPosition){

			MyLog.i(TAG, "myonclick position:" + realPosition);
			this.realPosition = realPosition;

		}
		
		@Override
		public void onClick(View arg0) {
			
			MyLog.e(TAG, "---onClick");
			
			// Gateways open the gateway screen. Other devices are routed by feature bits, with the
			// T31 bit checked first, so a device carrying both bits opens the T31 screen.
			if(RunStatus.userInfo.devices.get(realPosition).getType() == ConstantValue.TYPE_GW){
				
				GateWayDetailActivity.startThisActivity((Activity)context, realPosition);
				
			}else {

				if ((RunStatus.userInfo.devices.get(realPosition).getFeature() & ConstantValue.FEATURE_TUYA_T31) != 0) {
					// Each device screen also receives getGwPos, which is -1 when the device is
					// not bound to a known gateway.
					TuyaT31DeviceDetailActivity.startThisActivity((Activity) context, realPosition, getGwPos(realPosition), null, null, 0L, false);
				} else if ((RunStatus.userInfo.devices.get(realPosition).getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0) {
					TuyaWbruDeviceDetailActivity.startThisActivity((Activity) context, realPosition, getGwPos(realPosition), false);
				} else {
					DeviceDetailActivity.startThisActivity((Activity) context, realPosition, getGwPos(realPosition));
				}
			}
		}		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		
		ViewHolder holder = null;
		View view = null;
		
		// Only new rows are inflated and given a holder; a recycled convertView brings its holder
		// back through the tag set below.
		if (convertView == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_user_device, null);
			holder = new ViewHolder();
			
			holder.addrTV = (TextView)view.findViewById(R.id.tv_addr);
			holder.icon = (View)view.findViewById(R.id.view);
			
			holder.isOnlineView1 = (ImageView)view.findViewById(R.id.view_online1);
			holder.isOnlineView2 = (ImageView)view.findViewById(R.id.view_online2);
			holder.llShare = (RelativeLayout)view.findViewById(R.id.ll_share);
			holder.lineView = (View)view.findViewById(R.id.line);
			
			holder.bottomTitleTv = (TextView)view.findViewById(R.id.tv_bottom_title);
			
			holder.addrRl = (RelativeLayout)view.findViewById(R.id.rl_addr);
			
			holder.rl1 = (RelativeLayout)view.findViewById(R.id.rl_1);
			holder.addrLockTv1 = (TextView)view.findViewById(R.id.tv_addr_lock1);
			holder.gatewayLock1View = (ImageView)view.findViewById(R.id.view_gateway_lock1);
			
			holder.rl2 = (RelativeLayout)view.findViewById(R.id.rl_2);
			holder.addrLockTv2 = (TextView)view.findViewById(R.id.tv_addr_lock2);
			holder.gatewayLock2View = (ImageView)view.findViewById(R.id.view_gateway_lock2);
			
			holder.rl3 = (RelativeLayout)view.findViewById(R.id.rl_3);
			holder.addrLockTv3 = (TextView)view.findViewById(R.id.tv_addr_lock3);
			holder.gatewayLock3View = (ImageView)view.findViewById(R.id.view_gateway_lock3);
			
			holder.arraw1View = (View)view.findViewById(R.id.view_arraw1);
			holder.arraw2View = (View)view.findViewById(R.id.view_arraw2);
			holder.arraw3View = (View)view.findViewById(R.id.view_arraw3);
			
			
			holder.WifiOnOff1View = (View)view.findViewById(R.id.view_wifi_on_off1);
			holder.WifiOnOff2View = (View)view.findViewById(R.id.view_wifi_on_off2);
			holder.WifiOnOff3View = (View)view.findViewById(R.id.view_wifi_on_off3);
			
			holder.OnlineDev1Tv = (TextView)view.findViewById(R.id.tv_online_dev1);
			holder.OnlineDev2Tv = (TextView)view.findViewById(R.id.tv_online_dev2);
			holder.OnlineDev3Tv = (TextView)view.findViewById(R.id.tv_online_dev3);
			
			holder.bottomTitleImage = (ImageView)view.findViewById(R.id.view_bottom_title);
			
			view.setTag(holder);
			
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		
		// Applied on every bind, so recycled rows also keep their single-line marquee text.
		setScrollingText(holder.addrTV);
		setScrollingText(holder.bottomTitleTv);
		setScrollingText(holder.addrLockTv1);
		setScrollingText(holder.addrLockTv2);
		setScrollingText(holder.addrLockTv3);
		
		int j = 0;
		
		// map the row position to the index of the matching unbound device
		int realPosition = 0;
		// Same walk as in getItem, so a row and its item resolve to the same list index.
		for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
			
			if(j - 1 >= position)
				break;
			
			if (RunStatus.userInfo.devices.get(i).getBoundGwSn() == null
					|| RunStatus.userInfo.devices.get(i).getBoundGwSn().trim().equals("")) {
				j++;
			}
 
			realPosition = i;
		}
		
		
		holder.addrTV.setText(RunStatus.userInfo.devices.get(realPosition).getName());

		// Both branches set every visibility and image again on each bind, because a recycled row
		// may last have shown the other kind of device.
		if(RunStatus.userInfo.devices.get(realPosition).getType() == ConstantValue.TYPE_GW){
			
			holder.isOnlineView1.setVisibility(View.VISIBLE);
			holder.isOnlineView2.setVisibility(View.GONE);
			holder.icon.setBackgroundResource(R.mipmap.icon_on_gw);
			
			// Online is the value 1; any other value shows the offline gateway icon and the
			// offline share image.
			if(RunStatus.userInfo.devices.get(realPosition).getIsOnline() == 1){
				
				holder.isOnlineView1.setBackgroundResource(R.mipmap.epment_online);
				holder.bottomTitleImage.setBackgroundResource(R.mipmap.share_on);
				
			}else{

				holder.isOnlineView1.setBackgroundResource(R.mipmap.epment_offine);
				holder.bottomTitleImage.setBackgroundResource(R.mipmap.share_off);
			}
			
			// The share row, with the owner's name, appears only when the device's master user id
			// differs from the signed-in user's id.
			if(RunStatus.userInfo.devices.get(realPosition).getMasterUserId() != RunStatus.userInfo.id){
				
				holder.llShare.setVisibility(View.VISIBLE);
				holder.bottomTitleTv.setText(RunStatus.userInfo.devices.get(realPosition).getShareOwner());
			}else{
				
				holder.llShare.setVisibility(View.GONE);
			}
			
			holder.addrTV.setOnClickListener(new MyOnclick(realPosition));
			holder.addrRl.setOnClickListener(new MyOnclick(realPosition));

			// Sub-rows list the devices bound to this gateway's address.
			ArrayList<UserDevice> devices = getLockUnderGw(RunStatus.userInfo.devices.get(realPosition).getAddr());
			
			if(devices != null && devices.size() > 0){
				
				// The three size checks run in turn and each shows one more sub-row. With 2 bound
				// devices, rl1 and rl2 end up shown and rl3 hidden. Devices past the third are not
				// shown.
				if(devices.size() >= 1){
					
					holder.lineView.setVisibility(View.VISIBLE);
					holder.rl1.setVisibility(View.VISIBLE);
					holder.rl2.setVisibility(View.GONE);
					holder.rl3.setVisibility(View.GONE);
					
					holder.addrLockTv1.setText(devices.get(0).getName());
					holder.gatewayLock1View.setBackgroundResource(R.mipmap.icon_yes_lock);
					
					if(devices.get(0).getIsOnline() == 1){
						
						holder.addrLockTv1.setTextColor(context.getResources().getColor(R.color.text_color_title));
						holder.OnlineDev1Tv.setText(R.string.online);
						holder.OnlineDev1Tv.setTextColor(context.getResources().getColor(R.color.tab_text_color_selector));
						
						holder.WifiOnOff1View.setBackgroundResource(R.mipmap.wifi_icon_on);
						
					}else{
						holder.addrLockTv1.setTextColor(context.getResources().getColor(R.color.tab_text_color_unselector));
						holder.OnlineDev1Tv.setText(R.string.offline_des);
						
						holder.OnlineDev1Tv.setTextColor(context.getResources().getColor(R.color.tab_text_color_unselector));
						holder.WifiOnOff1View.setBackgroundResource(R.mipmap.wifi_icon_off);
					}
					
					// The click opens the bound device by its own list index, not by the gateway
					// row's index.
					holder.addrLockTv1.setOnClickListener(new MyOnclick(getLockRealPosition(devices.get(0).getAddr())));
					holder.rl1.setOnClickListener(new MyOnclick(getLockRealPosition(devices.get(0).getAddr())));
					
				}
				
				if(devices.size() >= 2){
					
					holder.rl1.setVisibility(View.VISIBLE);
					holder.rl2.setVisibility(View.VISIBLE);
					holder.rl3.setVisibility(View.GONE);
					
					holder.addrLockTv2.setText(devices.get(1).getName());
					holder.gatewayLock2View.setBackgroundResource(R.mipmap.icon_yes_lock);
					if(devices.get(1).getIsOnline() == 1){
						
						holder.addrLockTv2.setTextColor(context.getResources().getColor(R.color.text_color_title));
						holder.OnlineDev2Tv.setText(R.string.online);
						holder.OnlineDev2Tv.setTextColor(context.getResources().getColor(R.color.tab_text_color_selector));
						
						holder.WifiOnOff2View.setBackgroundResource(R.mipmap.wifi_icon_on);
						
					}else{
						holder.addrLockTv2.setTextColor(context.getResources().getColor(R.color.tab_text_color_unselector));
						holder.OnlineDev2Tv.setText(R.string.offline_des);
						holder.OnlineDev2Tv.setTextColor(context.getResources().getColor(R.color.tab_text_color_unselector));
						
						holder.WifiOnOff2View.setBackgroundResource(R.mipmap.wifi_icon_off);
					}
					
					holder.addrLockTv2.setOnClickListener(new MyOnclick(getLockRealPosition(devices.get(1).getAddr())));
					holder.rl2.setOnClickListener(new MyOnclick(getLockRealPosition(devices.get(1).getAddr())));
				}
				
				if(devices.size() >= 3){
					
					holder.rl3.setVisibility(View.VISIBLE);
					
					holder.addrLockTv3.setText(devices.get(2).getName());
					holder.gatewayLock3View.setBackgroundResource(R.mipmap.icon_yes_lock);
					if(devices.get(2).getIsOnline() == 1){
						
						holder.addrLockTv3.setTextColor(context.getResources().getColor(R.color.text_color_title));
						holder.OnlineDev3Tv.setText(R.string.online);
						holder.OnlineDev3Tv.setTextColor(context.getResources().getColor(R.color.tab_text_color_selector));
						
						holder.WifiOnOff3View.setBackgroundResource(R.mipmap.wifi_icon_on);
						
					}else{
						holder.addrLockTv3.setTextColor(context.getResources().getColor(R.color.tab_text_color_unselector));
						holder.OnlineDev3Tv.setText(R.string.offline_des);
						
						holder.OnlineDev3Tv.setTextColor(context.getResources().getColor(R.color.tab_text_color_unselector));
						holder.WifiOnOff3View.setBackgroundResource(R.mipmap.wifi_icon_off);
					}
					
					holder.addrLockTv3.setOnClickListener(new MyOnclick(getLockRealPosition(devices.get(2).getAddr())));
					holder.rl3.setOnClickListener(new MyOnclick(getLockRealPosition(devices.get(2).getAddr())));
				}
				
				
			}else{
				holder.lineView.setVisibility(View.GONE);
				holder.rl1.setVisibility(View.GONE);
				holder.rl2.setVisibility(View.GONE);
				holder.rl3.setVisibility(View.GONE);
			}
		}else {

			// Unbound non-gateway devices show the lock icon and an arrow, and the sub-row area is
			// hidden.
			holder.addrTV.setOnClickListener(new MyOnclick(realPosition));
			holder.addrRl.setOnClickListener(new MyOnclick(realPosition));

			holder.icon.setBackgroundResource(R.mipmap.icon_yes_lock);
			holder.isOnlineView1.setVisibility(View.GONE);
			holder.isOnlineView2.setVisibility(View.VISIBLE);
			holder.isOnlineView2.setBackgroundResource(R.mipmap.arraw_on);
			
			if(RunStatus.userInfo.devices.get(realPosition).getMasterUserId() != RunStatus.userInfo.id){
				
				holder.llShare.setVisibility(View.VISIBLE);
				holder.bottomTitleTv.setText(RunStatus.userInfo.devices.get(realPosition).getShareOwner());
			}else{
				
				holder.llShare.setVisibility(View.GONE);
			}
			
			holder.lineView.setVisibility(View.GONE);
			holder.rl1.setVisibility(View.GONE);
			holder.rl2.setVisibility(View.GONE);
			holder.rl3.setVisibility(View.GONE);
		}

		return view;
	}
	/**
	 * Marquee scrolling needs single-line text and the selected state; setSelected(true) is what
	 * starts the scroll.
	 */
	private void setScrollingText(TextView tv){
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		tv.setSingleLine(true);
		tv.setSelected(true);
		tv.setFocusable(true);
		tv.setFocusableInTouchMode(true);
	}
}
