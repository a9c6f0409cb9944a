/*
 * Base activity that sends a list of byte packets to a lock over BLE, one at a time, and reacts to
 * the replies. onStart registers the activity as listener on the BluetoothLeClass singleton and
 * for adapter state broadcasts. Subclasses fill listBytes and call sendMessage, which starts the
 * delay runnable. Each delay run posts HANDLER_SEND so handlerSendMsg writes the next packet, and
 * each send-success callback cancels the 30-second packet timer and schedules delay again. Replies
 * arrive in onCharacteristicWrite, are stored in data and handled on the main thread, where
 * gateway-release replies may trigger HTTP push notices.
 */
package rollup.wifiblelockapp.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import rollup.wifiblelockapp.bluetooth.BlueProfileBackData;
import rollup.wifiblelockapp.bluetooth.BluetoothLeClass;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.utils.HttpsUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.ProgressDrawableAlertDialog;
import rollup.wifiblelockapp.utils.Utils;
import rollup.wifiblelockapphjjd.R;

/**
 * 蓝牙通信控制基类
 */

public abstract class BlueBaseActivity extends BaseActivity implements BluetoothLeClass.OnConnectListener,

        BluetoothLeClass.OnDisconnectListener, BluetoothLeClass.OnServiceDiscoverListener, BluetoothLeClass.OnDataAvailableListener,

        BluetoothLeClass.OnBagSendSuccess, BluetoothLeClass.OnBagReceiveFail {

    private final String TAG = BlueBaseActivity.class.getSimpleName();
    /**
     * Shared BLE connection singleton; it is initialized in onCreate and receives this activity's
     * listeners in onStart.
     */
    public BluetoothLeClass instance = null;
    private Receiver receiver = null;
    /**
     * Set through setNeedShowDisConnectToast and read by the handler when HANDLER_DISCONNECT
     * arrives.
     */
    private boolean showDisconnectToast = false;
    /**
     * Timestamp tag registered with the singleton in onStart; onStop compares it so that listeners
     * are cleared only if no later activity has registered its own tag.
     */
    private String curBlTag = null;
    private MyHandler thisHandler = null;
    /**
     * Packets to send in order; subclasses fill this list before calling sendMessage. Setting it
     * to null, on disconnect or when a reply arrives, makes the delay runnable stop sending.
     */
    public List<byte[]> listBytes = null;
    /**后台回调的数据*/
    public byte[] data;
    public ProgressDrawableAlertDialog pd = null;
    /**
     * Counts the delay runs that asked for a packet; comparing it with listBytes.size() decides
     * between sending the next packet and starting the receive timeout.
     */
    int num = 0;
    /**
     * Trace with two packets: the first run raises num to 1 and sends packet 0. After the
     * send-success callback it runs again, raises num to 2 and sends packet 1. A further run finds
     * num equal to the size and starts the receive timeout. With one packet, the second run
     * already starts the timeout.
     */
    Runnable delay = new Runnable() {
        public void run() {
            MyLog.w(TAG, "超时 listBytes ===>"+listBytes);
            if (listBytes != null) {//如果发送的消息没有被清理 代说明未超时
                MyLog.w(TAG, "超时 listBytes.size() ===>"+listBytes.size());
                MyLog.w(TAG, "超时 num ===>"+num);
                if (num < listBytes.size()) {
                    num++;//每隔50毫秒发送后续数据
                    // Goes through the handler so that handlerSendMsg runs on the main thread.
                    mySendEmptyMessage(ConstantValue.HANDLER_SEND);
                }else if(num >= listBytes.size()){//当后续的数据都用完的时候，认为所有数据都发送完成，结束流程
                    MyLog.w(TAG, "instance.startReciveTimout(); ===>"+instance);
                    instance.startReciveTimout();
                }

            }
        }
    };

    /**
     * Both wrappers drop the message when the handler has not been created yet.
     */
    private void mySendMessage(Message msg) {
        if(thisHandler !=null) {
            thisHandler.sendMessage(msg);
        }
    }

    private void mySendEmptyMessage(int msg) {
        if(thisHandler !=null) {
            thisHandler.sendEmptyMessage(msg);
        }
    }

    public SendMsgTimeoutCallback sendMsgTimeoutCallback = null;    // 发送消息后未收到回复超时时的回调

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = BluetoothLeClass.getInstance();
        instance.initialize();
        receiver = new Receiver();
        thisHandler = new MyHandler(BlueBaseActivity.this);
        // One progress dialog per activity; it is dismissed on the packet timeout, on a receive
        // failure, on disconnect and in onDestroy.
        pd = new ProgressDrawableAlertDialog(BlueBaseActivity.this, R.style.commonTipDialogStyle);
        pd.setRefreshingTv(getString(R.string.wait));
        pd.setCanceledOnTouchOutside(false);
        pd.setCancelable(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A fresh tag on each start marks this activity as the current owner of the singleton's
        // listeners.
        curBlTag = "" + System.currentTimeMillis();
        instance.setOnlistenTag(curBlTag);
        instance.setOnConnectListener(this);
        instance.setOnDisconnectListener(this);
        instance.setOnServiceDiscoverListener(this);
        instance.setOnDataAvailableListener(this);
        instance.setOnBagSendSuccess(this);
        instance.setOnBagSendFail(this);
        // Registered here and unregistered in onStop, so adapter state changes are seen only while
        // the activity is started.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(receiver, filter);
    }

    public void setNeedShowDisConnectToast(boolean flag) {
        showDisconnectToast = flag;
    }

    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // The default 0 matches none of the cases, so a missing extra is ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        MyLog.i(TAG, "蓝牙状态改变：STATE_OFF");
                        blClosed();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        MyLog.i(TAG, "蓝牙状态改变：STATE_ON");
                        blOpened();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        // The singleton is cleared while the adapter is turning off, before
                        // STATE_OFF reaches blClosed.
                        instance.clear();
                        MyLog.i(TAG, "蓝牙状态改变：STATE_TURNING_OFF");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        MyLog.i(TAG, "蓝牙状态改变：STATE_TURNING_ON");
                        break;
                }
            }
        }
    }

    /**
     * Empty hooks for subclasses, called from the receiver when the adapter reports off and on.
     */
    public void blClosed() {
    }

    public void blOpened() {
    }

    @Override
    public void onConnect(BluetoothGatt gatt) {
        MyLog.i(TAG, "蓝牙GATT连接成功回调");
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte values[] = characteristic.getValue();
        for (int i = 0; i < values.length; i++) {
            MyLog.e("TAG", "onCharacteristicRead:" + values[i]);
        }

        MyLog.d(TAG, "BlueBaseActivity onCharacteristicRead" + values.length + "...." + characteristic.getValue()[0]);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // 在这里收到的是后台回调的数据
        data = BlueProfileBackData.getInstance().getData();
        // The reply bytes are stored in data before the message is posted, so handlerBackMsg reads
        // them later on the main thread.
        mySendEmptyMessage(ConstantValue.HANDLER_BACK);
        MyLog.d(TAG, "BlueBaseActivity onCharacteristicWrite");
    }

    @Override
    public void onDisconnect(BluetoothGatt gatt) {
        MyLog.i(TAG, "Gatt 连接断开回调");
        // Dropping the packet list makes any pending delay run stop without sending.
        listBytes = null;
        mySendEmptyMessage(ConstantValue.HANDLER_DISCONNECT);

        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    @Override
    public void onServiceDiscover(BluetoothGatt gatt) {
        MyLog.d(TAG, "BlueBaseActivity onServiceDiscover");

        // Calls sendMessage as soon as services are discovered, so a listBytes set before a
        // reconnect is sent without another call from the subclass.
        sendMessage();
    }

    /**
     * Returns true only when the link is ready and listBytes is non-null; num and index are then
     * reset and the first packet is requested 100 ms later through delay. When the link is
     * disconnected, it starts a connect to the current lock if the adapter is on, and returns
     * false.
     */
    public boolean sendMessage() {

        if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
            MyLog.e(TAG,getClass()+"...发");
            num = 0;
            index = 0;
            // Clears the timeout flag that an earlier 30-second timer may have set.
            instance.setTimeOut(false);

            if (listBytes == null) {
                MyLog.d(TAG, "发送数据内容为空");
                return false;
            }


            thisHandler.postDelayed(delay, 100);


            MyLog.w(TAG, "sendMessage() ==> thisHandler.postDelayed(delay, 100); ===>" + delay);
            return true;
        } else if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_DISCONNECT) {

            MyLog.i(TAG, "和设备的连接已断开");
            BluetoothAdapter mAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
            if (mAdapter.isEnabled()) {
                if (RunStatus.currentLock != null) {
                    instance.connect(RunStatus.currentLock.getDeviceAddr());
                }
            }
        } else {
            MyLog.i(TAG, "当前蓝牙连接状态：" + instance.getBleStatus());
        }

        return false;
    }

    int index = 0;

    /**
     * Writes the packet at index and advances index. When more packets remain, it re-arms a
     * 30-second timer. If no send-success callback cancels that timer first, it dismisses the
     * dialog, calls sendMsgTimeoutCallback, resets num and index and marks the singleton as timed
     * out.
     */
    public void handlerSendMsg() {
        if (instance.getBleStatus() != BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
            MyLog.w(TAG, "handlerSendMsg 蓝牙连接已关闭，不能发送数据");
            return;
        }

        if (listBytes == null) {
            MyLog.w(TAG, "handlerSendMsg listBytes=null");
            return;
        }

        // Guards against an extra delay run after every packet has been written.
        if (index >= listBytes.size()) {
            MyLog.w(TAG, "index>=listBytes.size()!!!!!!");

            return;
        }

        instance.writeCharacteristic(instance.getWriteCharacter(listBytes.get(index)));

        index++;

        // No timer is set after the last packet or for a single-packet list; waiting for the reply
        // is left to startReciveTimout.
        if(index==listBytes.size()||listBytes.size() == 1){
            return;
        }

        // Cancels the previous packet's timer so that only one is pending.
        if (task != null) {
            task.cancel();
            task = null;
        }
        task = new TimerTask() {
            @Override
            public void run() {
                // The timer runs on its own thread, so the dialog and callback work is posted to
                // the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyLog.w(TAG, "handlerSendMsg ===>" + getString(R.string.no_respone));
                        if (pd.isShowing()) {
                            pd.dismiss();
                        }

                        if (sendMsgTimeoutCallback != null) {
                            sendMsgTimeoutCallback.sendMsgTimeout();
                        }

                        task = null;
                    }
                });
                num = 0;
                index = 0;
                instance.setTimeOut(true);
                timer = null;
            }
        };
        // One Timer is reused across packets and recreated after a timeout has set it to null.
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(task, 30000);
    }



    /**
     * Empty hook run when HANDLER_THREAD reaches the handler.
     */
    public void handlerThreadBack() {

    }


    public void handlerBackMsg() {
        msg();
    }

    /**
     * 如果是网关发送的释放手机连接后的数据，则主动查询网关状态
     */
    private void msg() {
        // Only gateway-release replies are parsed; other data types are ignored.
        byte dataType = BlueProfileBackData.getInstance().getDataType();
        MyLog.w(TAG, "dataType ===>" + dataType);
        if(dataType == ConstantValue.FUNC_GATEWAY_RELEASE){
            MyLog.w(TAG, "ConstantValue.FUNC_GATEWAY_RELEASE ===> dataType ===>" + dataType + " data.length = " + data.length + "data[0] = " + (data.length > 0 ? String.valueOf(data[0]) : "none"));
            // Nothing is parsed or pushed unless the current lock has a bound gateway with a known
            // token.
            if (getGwToken() != null) {

                if (data.length > 0) {
                    // A first byte of 0 triggers a gateway status query with the token.
                    if ((data[0] & 0xff) == 0) {
                        // 查询网关状态
                        gatReleaseDoorbell(getGwToken());
                    }

                    // 蓝牙锁门铃 推送
                    if (data.length > 1) {
                        // pos marks where the try-error block starts; it stays 1 when there is no
                        // control block.
                        int pos = 1;// 控制数据之后的读取位置

                        if (data.length > 2) {
                            // Layout after byte 0: data[1] is the control length, followed by that
                            // many control bytes, then a try-error length and its text. For
                            // example, {0, 1, c, 3, a, b, c} gives len 1, content c, pos 3 and
                            // tryLen 3.
                            int len = data[1] & 0xff;// 字节控制数据长度
                            MyLog.e(TAG, "字节控制数据长度 len = " + len);
                            int content = 0;
                            // Control bytes are summed as unsigned values, stopping early if the
                            // array is shorter than len.
                            for (int i = 2; i < 2 + len && i < data.length; i++) {
                                content = content + (data[i] & 0xff);
                            }
                            pos = 2 + len;
                            MyLog.i(TAG, "字节控制数据内容 content = " + content);

                            // Low battery takes precedence: when both bits are set, only the type
                            // 2 push is sent.
                            if ((content & ConstantValue.FUNC_LOW_POWER_PUSH) != 0) { // 低电推送控制
                                MyLog.e(TAG, "低电推送控制 ");
                                sendNoticeOutHttp(BluetoothLeClass.getInstance().getBleDeviceAddress(), 2, null);// 2是低电推送
                            } else if ((content & ConstantValue.FUNC_DOORBELL_PUSH) != 0) {// 门铃推送控制
                                MyLog.e(TAG, "门铃推送控制 ");
                                sendNoticeOutHttp(BluetoothLeClass.getInstance().getBleDeviceAddress(), 1, null);// 1是门铃
                            }


                        }

                        // 密码开锁试错 推送
                        if (data.length > 3 && pos < data.length) {
                            int tryLen = data[pos] & 0xff;
                            MyLog.e(TAG, "开锁试错长度 " + tryLen);

                            // tryLen must fit in the remaining bytes; in the example 3 <= 7 - 3 -
                            // 1, so bytes 4 to 6 become the text.
                            if (tryLen != 0 && tryLen <= data.length - pos - 1) {// 如果是0，则说明没有错误提示消息，跳过
                                byte[] bytes = new byte[tryLen];
                                System.arraycopy(data,pos + 1,bytes,0,tryLen);
                                String contentError = Utils.byteToString(bytes);

                                MyLog.e(TAG, "开锁试错内容 " + contentError);
                                sendNoticeOutHttp(BluetoothLeClass.getInstance().getBleDeviceAddress(), 3, contentError);// 3是开锁试错
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 通过当前锁的addr 获取其绑定网关的gwToken
     * @return gwToken
     */
    private String getGwToken() {

        //found lock
        for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
            // Finds the current lock in the user's device list, then the device whose addr equals
            // the lock's bound gateway serial, and returns that device's token. Returns null when
            // either is not found. RunStatus.currentLock and RunStatus.userInfo must be set.
            if (RunStatus.currentLock.getDeviceAddr().equals(RunStatus.userInfo.devices.get(i).getAddr())) {
                //find gateway
                for (int j = 0; j < RunStatus.userInfo.devices.size(); j++) {
                    if (RunStatus.userInfo.devices.get(i).getBoundGwSn().equals(RunStatus.userInfo.devices.get(j).getAddr())) {

                        return RunStatus.userInfo.devices.get(j).getToken();

                    }
                }
            }
        }
        return null;
    }



    /**
     * 发送http通知消息推送
     * @param deviceAddr
     * @param type
     * @param content
     */
    private void sendNoticeOutHttp(final String deviceAddr, final int type, final String content) {
        MyLog.i(TAG, "发送http通知消息推送 add = " + deviceAddr + " type = " + type + " content = " + content);
        final HashMap<String, String> request = new HashMap<>();
        // Nothing is sent for a null address or a non-positive type; the content field is added
        // only when it is non-null.
        if (deviceAddr != null && type > 0) {
            request.put("device", deviceAddr);
            request.put("type", type + "");
            if (content != null) {
                request.put("content", content);
            }
            // The POST runs on a new thread so it stays off the main thread; its result is only
            // logged.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    String str = HttpsUtils.sendPostResquest(BlueBaseActivity.this, "/iot/push", request, "UTF-8");
                    MyLog.e(TAG, "PATH_PUSH==>" + str);
                }
            }.start();
        }
    }



    private Timer timer = null;
    private TimerTask task = null;


    /**
     * Called on the UI thread both when the 30-second packet timer expires and when the singleton
     * reports a receive failure.
     */
    public interface SendMsgTimeoutCallback {
        public void sendMsgTimeout();
    }

    /**
     * 接收失败 接口实现
     */
    @Override
    public void onBagReciveFailMsg() {

        // Posted to the UI thread like the timer path; unlike that path, num, index and the
        // timeout flag are left unchanged here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyLog.w(TAG, "onBagReciveFailMsg ===>" + getString(R.string.no_respone));
                if (pd.isShowing()) {
                    pd.dismiss();
                }

                if (sendMsgTimeoutCallback != null) {
                    sendMsgTimeoutCallback.sendMsgTimeout();
                }
            }
        });
    }

    /**
     * 发送成功（有后续包） 接口实现
     */
    @Override
    public void onBagSendSuccessMsg() {
        MyLog.e(TAG,getClass()+".....收");
        // Cancelling the pending 30-second timer treats the packet as acknowledged; the next step
        // runs 50 ms later through delay.
        if (task != null) {
            task.cancel();
        }


        thisHandler.postDelayed(delay, 50);

        MyLog.w(TAG, "onBagSendSuccessMsg ===>" + delay);
    }

    /**
     * Static with a weak reference so that queued messages do not keep a destroyed activity alive;
     * messages that arrive after it is collected are dropped.
     */
    private static class MyHandler extends Handler {
        private WeakReference<BlueBaseActivity> wf = null;

        public MyHandler(BlueBaseActivity iBlueBaseActivity) {
            this.wf = new WeakReference<BlueBaseActivity>(iBlueBaseActivity);
        }

        public void handleMessage(Message msg) {
            if (wf.get() == null) {
                return;
            }
            if (msg.what == ConstantValue.HANDLER_SEND) {// 在延时任务中发来的消息
                wf.get().handlerSendMsg();// 发送后续包数据  ---->>>
            } else if (msg.what == ConstantValue.HANDLER_BACK) {
                // Clearing the list before handling the reply stops delay from sending more
                // packets of the finished exchange.
                wf.get().listBytes = null;
                wf.get().handlerBackMsg();// 发送后续包数据后 后台留的数据 ---->>>
            } else if (msg.what == ConstantValue.HANDLER_DISCONNECT) {
                MyLog.e(wf.get().TAG, "蓝牙连接已断开");
                if (wf.get().showDisconnectToast) {
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.disconnect));
                }
            } else if (msg.what == ConstantValue.HANDLER_THREAD) {
                wf.get().handlerThreadBack();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Listeners are removed only if this activity's tag is still the registered one; if a
        // newer activity set its own tag in onStart, its listeners stay in place.
        if (curBlTag != null && curBlTag.equals(instance.getOnlistenTag())) {
            instance.setOnConnectListener(null);
            instance.setOnDisconnectListener(null);
            instance.setOnServiceDiscoverListener(null);
            instance.setOnDataAvailableListener(null);
            instance.setOnBagSendSuccess(null);
            instance.setOnBagSendFail(null);
        }
        super.onStop();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {

        if (task != null) {
            task.cancel();
            task = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (thisHandler != null) {
            // Removes the pending delay runnable and any queued handler messages so that none
            // reach the destroyed activity.
            thisHandler.removeCallbacksAndMessages(null);
        }

        if (pd.isShowing()) {
            pd.dismiss();
            pd = null;
        }

        super.onDestroy();
    }
}
