/*
 * Offers a choice between adding a lock and adding a gateway, checking the current user's device
 * list in RunStatus.userInfo before opening the next screen. Each check counts only devices whose
 * master user id equals the user's id, so devices shared by others never count toward a limit. For
 * a lock, canAddLock gates the action and isGwLockNumber then picks between BindTipsActivity and
 * GateWayChoiceAdditionActivity; for a gateway, canAddGW gates GuideGatewayActivity. After
 * starting the next screen the activity finishes, so back navigation skips it; when a limit is
 * reached a toast is shown and the screen stays.
 */
package rollup.wifiblelockapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import rollup.wifiblelockapp.activity.btlock.BindTipsActivity;
import rollup.wifiblelockapp.activity.gateway.GuideGatewayActivity;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapphjjd.R;

public class SelectAddDevice extends BaseActivity implements View.OnClickListener{
	

	private Button backBtn = null;
	private Button lockBtn = null;
	private Button wgBtn = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectadddevice);
		backBtn = (Button) findViewById(R.id.btn_back);
		lockBtn = (Button) findViewById(R.id.btn_lock);
		wgBtn = (Button) findViewById(R.id.btn_wg);
		
		backBtn.setOnClickListener(this);
		lockBtn.setOnClickListener(this);
		wgBtn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v){
		switch(v.getId()){
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_lock:{
			if(canAddLock()){
				
				Intent intent = null;
				// True when the user owns no gateway or every checked gateway already has three or
				// more locks, which leads to the bind flow; otherwise the user is sent to choose
				// how to add the lock under a gateway.
				if(isGwLockNumber()){
					intent = new Intent(SelectAddDevice.this, BindTipsActivity.class);
				} else{
					intent = new Intent(SelectAddDevice.this, GateWayChoiceAdditionActivity.class);
				}
				startActivity(intent);
				finish();
			}else {
				showToast(SelectAddDevice.this,this.getString(R.string.is_max));
			}
			}
			break;
		case R.id.btn_wg:
			if(canAddGW()){
				Intent intent = new Intent(SelectAddDevice.this, GuideGatewayActivity.class);
				startActivity(intent);
				finish();
			} else {
				showToast(SelectAddDevice.this,this.getString(R.string.no_add_limit_gw));				
			}			
			break;
		}
	}

	/**
	 * Counts owned devices of any type other than TYPE_GW and refuses once the count reaches
	 * MAX_NUMBER_LOCK, so a count equal to the limit already returns false. A null device list
	 * counts as no devices and allows the add.
	 */
	private boolean canAddLock(){
		if(RunStatus.userInfo.devices != null){
			int lockCount = 0;
			for(int i = 0; i < RunStatus.userInfo.devices.size(); i++){
				if(RunStatus.userInfo.devices.get(i).getMasterUserId() == RunStatus.userInfo.id
						&&  RunStatus.userInfo.devices.get(i).getType() != ConstantValue.TYPE_GW){
					lockCount++;
				}
			}
			
			if(lockCount >= ConstantValue.MAX_NUMBER_LOCK){
				return false;
			}
		}
		return true;
	}
	/**
	 * Same counting as canAddLock, but only TYPE_GW devices, compared against MAX_NUMBER_GW.
	 */
	private boolean canAddGW(){
		if(RunStatus.userInfo.devices != null){
			int wgCount = 0;
			for(int i = 0; i < RunStatus.userInfo.devices.size(); i++){
				if(RunStatus.userInfo.devices.get(i).getMasterUserId() == RunStatus.userInfo.id
						&&  RunStatus.userInfo.devices.get(i).getType() == ConstantValue.TYPE_GW){
					wgCount++;
				}
			}
			
			if(wgCount >= ConstantValue.MAX_NUMBER_GW){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 判断有网关的情况下，网关和每个网关下的锁总数达到上限，如果是no没有网关的情况也返回true
	 */
	private boolean isGwLockNumber(){
		// Owned gateway addresses in list order; only the first three are examined below, so a
		// fourth owned gateway never affects the result.
		ArrayList<String> gwGroupList = new ArrayList<String>();
		boolean flag = true;
		
		if(RunStatus.userInfo.devices != null){
			// 记录所有网关地址
			for(int i = 0; i < RunStatus.userInfo.devices.size(); i++){
				if(RunStatus.userInfo.devices.get(i).getMasterUserId() == RunStatus.userInfo.id
						&&  RunStatus.userInfo.devices.get(i).getType() == ConstantValue.TYPE_GW){
					gwGroupList.add(RunStatus.userInfo.devices.get(i).getAddr());					
				}
			}
			
			// 计算 gw1下面 锁的总数
			if(gwGroupList.size() >= 1){
				int gw1LockCount = 0;
				for(int i = 0; i < RunStatus.userInfo.devices.size(); i++){
					if(RunStatus.userInfo.devices.get(i).getMasterUserId() == RunStatus.userInfo.id
							&&  RunStatus.userInfo.devices.get(i).getType() == ConstantValue.TYPE_LOCK
							&&  RunStatus.userInfo.devices.get(i).getBoundGwSn().equals(gwGroupList.get(0))){
						gw1LockCount ++;
					}
				}

				// A lock belongs to a gateway when its getBoundGwSn equals the gateway's addr. For
				// example, with two owned gateways holding 3 and 2 locks, the second check sets
				// flag to false and the lock button opens GateWayChoiceAdditionActivity.
				if(gw1LockCount < 3){
					flag = false;
				}
			}
			
			// 计算 gw2下面 锁的总数
			if(gwGroupList.size() >= 2){
				int gw2LockCount = 0;
				for(int i = 0; i < RunStatus.userInfo.devices.size(); i++){
					if(RunStatus.userInfo.devices.get(i).getMasterUserId() == RunStatus.userInfo.id
							&&  RunStatus.userInfo.devices.get(i).getType() == ConstantValue.TYPE_LOCK
							&&  RunStatus.userInfo.devices.get(i).getBoundGwSn().equals(gwGroupList.get(1))){
						gw2LockCount ++;
					}
				}

				if(gw2LockCount < 3){
					flag = false;
				}
			}
			
			// 计算 gw3下面 锁的总数
			if(gwGroupList.size() >= 3){
				int gw3LockCount = 0;
				for(int i = 0; i < RunStatus.userInfo.devices.size(); i++){
					if(RunStatus.userInfo.devices.get(i).getMasterUserId() == RunStatus.userInfo.id
							&&  RunStatus.userInfo.devices.get(i).getType() == ConstantValue.TYPE_LOCK
							&&  RunStatus.userInfo.devices.get(i).getBoundGwSn().equals(gwGroupList.get(2))){
						gw3LockCount ++;
					}
				}

				if(gw3LockCount < 3){
					flag = false;
				}
			}
		}
		
		return flag;
	}
}
