/*
 * Keeps one MQTT client over mutual TLS for the logged-in user and routes broker traffic between
 * gateway devices and the app's screens. init builds the client with a user-derived client id and
 * a callback that sorts incoming messages by topic, updates device online and picture states held
 * in RunStatus, and forwards them to the single registered RollupMqttCallback. mqttConnect
 * connects with its own retry on a 2 second timer, and each successful connect or reported
 * reconnect runs initSub to subscribe the user's topics again. Requests go through
 * sendMqttRequest, which subscribes to the reply topic, publishes, and arms a 20 second timeout
 * timer kept in MqttTimerPool until a reply or cancel removes it. init reuses any existing client,
 * so release must run before a new client can be built.
 */
package rollup.wifiblelockapp.mqtt;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.MqttTraceHandler;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rollup.wifiblelockapp.application.MainApplication;
import rollup.wifiblelockapp.bean.UserDevice;
import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.service.BackService;
import rollup.wifiblelockapp.utils.MyLog;

public class MqttManager { // singleton class
    private static final String TAG = MqttManager.class.getSimpleName();

    /**
     * The ssl scheme makes Paho open a TLS socket, which is why mqttConnect installs the socket
     * factory built by getSSLSocketFactory.
     */
    private final String MQTT_SERVER_URI = "ssl://broker.example:8883";
    /**
     * Seconds; publishMessage multiplies it by 1000, so a request with no reply for 20 seconds
     * fires mqttRequestTimeout.
     */
    private final int COMMUNICATION_TIME_OUT = 20;
    private static MqttManager instance; //单例

    /**
     * Null until init and again after release; most methods check it and either do nothing or call
     * mqttCheckConnection when it is null.
     */
    private MqttAndroidClient mqttAndroidClient = null;
    /**
     * Built in init as the user name plus the current millisecond time, so for user "abc" at time
     * 123456 the id is "abc123456" and each new client gets a fresh id.
     */
    private String clientId = null;
    /**
     * Only one listener at a time; every handler checks it for null before use, so messages
     * arriving with no screen registered are still processed for device state but not forwarded.
     */
    private RollupMqttCallback callback = null; // mqtt回调接口
    /**
     * Non-null while a 2 second retry is pending; the connect failure handler uses it to avoid
     * queuing a second retry, and a successful connect or release cancels it.
     */
    private Timer reconnectTimer = null;

    /**
     * Lazily creates the shared instance on the first call and returns the same one afterwards.
     */
    public static MqttManager getInstance() {
        if (instance == null) {
            instance = new MqttManager();
        }
        return instance;
    }

    /**
     * Used whenever a send or unsubscribe finds the client missing or disconnected. With no client
     * it builds one through init from the account, falling back to email; values that are null,
     * empty or the literal text "null" are skipped, and if both are skipped nothing happens. With
     * a client it just retries mqttConnect.
     */
    public void mqttCheckConnection() {
        if (mqttAndroidClient == null) {
            if (RunStatus.userInfo.account != null && RunStatus.userInfo.account.length() > 0 &&
                    !RunStatus.userInfo.account.equals("null")) {
                MqttManager.getInstance().init(RunStatus.userInfo.account);
            } else if (RunStatus.userInfo.email != null && RunStatus.userInfo.email.length() > 0 &&
                    !RunStatus.userInfo.email.equals("null")) {
                MqttManager.getInstance().init(RunStatus.userInfo.email);
            }
        } else {
            MyLog.w(TAG, "mqtt正在连接。。。");
            mqttConnect();
        }
    }

    /**
     * With no client yet, it creates and wires the client and starts connecting; otherwise it only
     * asks gateways for a heartbeat. userName only seeds clientId, so calling it again with a
     * different user keeps the old client until release.
     */
    public void init(String userName) {
        MyLog.i(TAG, "MQTT " + " userName = " + userName + " mqttAndroidClient = " + mqttAndroidClient);
        if (mqttAndroidClient == null) {
            MyLog.i(TAG, "MQTT " + " 进入 = " + userName);
            clientId = userName + System.currentTimeMillis() ;
            mqttAndroidClient = new MqttAndroidClient(MainApplication.getInstance(), MQTT_SERVER_URI, clientId);
            mqttAndroidClient.setTraceCallback(new MqttTraceHandler() {
                public void traceDebug(String tag, String message) {
                    MyLog.i(tag, message);
                }

                public void traceError(String tag, String message) {
                    MyLog.e(tag, message);
                }

                public void traceException(String tag, String message, Exception e) {
                    MyLog.e(tag, message, e);
                }
            });
            // With tracing off, the trace handler above receives nothing; setTraceEnabled(true)
            // would route Paho's internal logs through MyLog.
            mqttAndroidClient.setTraceEnabled(false); // disable mqtt client debug log

            mqttAndroidClient.setCallback(new MqttCallbackExtended() { // mqtt回调接口
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    // The first connect subscribes in mqttConnect's onSuccess, so this handles
                    // only connects the library reports as reconnects.
                    if (reconnect) { //如果是重连
                        MyLog.i(TAG, "MQTT " + "reconnected suc!!!!");
                        initSub();
                    }
                }

                @Override
                public void connectionLost(Throwable cause) {
                    MyLog.w(TAG, "MQTT " + "connectionLost", cause);
                    if (RunStatus.userInfo.devices != null) {
                        for (UserDevice device : RunStatus.userInfo.devices) {
                            device.setIsOnline(0);
                        }
                    }
                    if (callback != null) {
                        callback.mqttDisconnect();
                    }
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    // The payload bytes are decoded with the platform default charset.
                    MyLog.i(TAG, "coming message: " + new String(message.getPayload()));
                    String msg = new String(message.getPayload());
                    // Empty payloads are dropped before any JSON parsing or topic routing.
                    if (msg.length() <= 0) {
                        return;
                    }
                    // Doorbell-mode messages are dropped entirely: no callback, no timer removal
                    // and no status update.
                    if (isReleaseMsg(msg)) {
                        return;
                    }

                    //分享相关通知话题
                    if (topic.equals(MqttUtils.getShareMsgTopic()) || topic.equals(MqttUtils.getAppLogoutNotifyTopic())) {
                        if (callback != null) {
                            callback.mqttUpdate(topic, msg);
                        }
                        return;
                    }
                    //账号相关通知
                    if (RunStatus.userInfo.account != null && !"null".equals(RunStatus.userInfo.account)
                            && RunStatus.userInfo.account.length() > 0) {
                        if (topic.equals(MqttUtils.getAppUnbindNotifyTopic(RunStatus.userInfo.account))) {
                            MyLog.i(TAG, "account设备解除分享通知");
                            if (callback != null) {
                                callback.mqttUpdate(topic, msg);
                            }
                            return;
                        }
                        if (topic.equals(MqttUtils.getAppUpdateData(RunStatus.userInfo.account))) {
                            MyLog.i(TAG, "account设备有数据更新");
                            if (callback != null) {
                                callback.mqttUpdate(topic, msg);
                            }
                            return;
                        }
                    }
                    //账号相关通知
                    if (RunStatus.userInfo.email != null && !"null".equals(RunStatus.userInfo.email)
                            && RunStatus.userInfo.email.length() > 0) {
                        if (topic.equals(MqttUtils.getAppUnbindNotifyTopic(RunStatus.userInfo.email))) {
                            MyLog.i(TAG, "email设备解除分享通知");
                            if (callback != null) {
                                callback.mqttUpdate(topic, msg);
                            }
                            return;
                        }
                        if (topic.equals(MqttUtils.getAppUpdateData(RunStatus.userInfo.email))) {
                            MyLog.i(TAG, "email设备有数据更新");
                            if (callback != null) {
                                callback.mqttUpdate(topic, msg);
                            }
                            return;
                        }
                    }

                    //除设备全信息外都不再通知
                    if (!topic.contains("/device/urc")) {
                        unsubscribeToTopic(topic);
                    }
                    //云端断开掉线lwt消息
                    if (isLwtMsg(msg)) {
                        if (callback != null) {
                            callback.mqttUpdate(topic, msg);
                        }
                    } else if (msg.contains("heartbeat")) {//设置心跳状态 在线
                        MqttTimerPool.getInstance().remove(MqttUtils.getPubTopicFromSub(topic));
                        updateUserDevicesStatus(msg);
                        if (callback != null) {
                            callback.mqttUpdate(topic, msg);
                        }
                    } else {//不是心跳
                        if (callback != null) {
                            callback.mqttUpdate(topic, msg);
                        }
                        // Replies to mooted requests clear the pool's unkeyed timer while every
                        // other reply clears the timer keyed by its request topic, matching how
                        // publishMessage stored it.
                        if (MqttUtils.getPubTopicFromSub(topic).contains("/request/mooted")) {
                            MqttTimerPool.getInstance().remove();
                        } else {
                            MqttTimerPool.getInstance().remove(MqttUtils.getPubTopicFromSub(topic));
                        }
                    }

                    // Action replies settle the picture state through picState; when no reply
                    // comes, the timeout settles it the same way through tpicStateOver.
                    if (topic.contains("/respons/action")) {
                        picState(msg);
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });

            mqttConnect();
        } else {
            getHeart();
        }
    }

    /**
     * Copies the device list first so changes to RunStatus during the loop cannot disturb the
     * iteration. For each gateway it runs initSub again and sends a heartbeat request to the
     * gateway's /request/info path, which subscribes to the reply topic and starts a timeout.
     */
    public void getHeart() {
        ArrayList<UserDevice> tmp = new ArrayList<>(RunStatus.userInfo.devices);//创建一个临时数组
        for (int i = 0; i < tmp.size(); i++) {
            if (tmp.get(i).getType() == ConstantValue.TYPE_GW){//网关设备
                if (mqttAndroidClient != null) {
                    MyLog.i(TAG, "网关" + tmp.get(i).getAddr() + "请求心跳包" + ", token=" + tmp.get(i).getToken());
                    initSub();
                    sendMqttRequest(tmp.get(i).getToken(), "/request/info", MqttUtils.getContentHeartBeat(tmp.get(i).getAddr()));
                }
            }
        }
    }

    /**
     * Does nothing until RunStatus.isLoginStatus is true. It subscribes to each gateway's device
     * report topic, the server topic for the user id, the logout topic and the account and email
     * unbind and update topics, which are the topics messageArrived routes before its generic
     * handling.
     */
    private void initSub() {
        MyLog.e(TAG, "注册需要接收的遗嘱消息" + " isLoginStatus = " + RunStatus.isLoginStatus);
        //登陆后执行
        if (RunStatus.isLoginStatus) {
            for (int i = 0; RunStatus.userInfo.devices != null && i < RunStatus.userInfo.devices.size(); i++) {
                if (RunStatus.userInfo.devices.get(i).getType() == ConstantValue.TYPE_GW) {
                    subscribeToTopic(MqttUtils.getTopic(RunStatus.userInfo.devices.get(i).getToken(), "/device/urc"));
                }
            }
            subscribeToTopic("server/" + RunStatus.userInfo.id + "/urc");

            subscribeToTopic(MqttUtils.getAppLogoutNotifyTopic());
            //不在后台时才发送login
            if (!BackService.getIsBackRunning()) {
                //登录时重复publish
                String version = "{\"action\":\"login\",\"token\":\"" + RunStatus.userInfo.loginToken + "\"}";
                MyLog.i(TAG, "LOGIN PUBLISH:" + version);
                noticfication(MqttUtils.getAppLogoutNotifyTopic(), version);
            }

            if (RunStatus.userInfo.account != null && !"null".equals(RunStatus.userInfo.account)
                    && RunStatus.userInfo.account.length() > 0) {
                //订阅解绑消息
                subscribeToTopic(MqttUtils.getAppUnbindNotifyTopic(RunStatus.userInfo.account));
                //订阅数据更新消息
                subscribeToTopic(MqttUtils.getAppUpdateData(RunStatus.userInfo.account));
            }
            if (RunStatus.userInfo.email != null && !"null".equals(RunStatus.userInfo.email)
                    && RunStatus.userInfo.email.length() > 0) {
                //订阅解绑消息
                subscribeToTopic(MqttUtils.getAppUnbindNotifyTopic(RunStatus.userInfo.email));
                //订阅数据更新消息
                subscribeToTopic(MqttUtils.getAppUpdateData(RunStatus.userInfo.email));
            }
        }
    }

    /**
     * Returns true only for a JSON object whose mode is doorbell; a payload that is not JSON just
     * logs the parse error and returns false.
     */
    private boolean isReleaseMsg(String msg) {
        try {
            JSONObject jsonObj = new JSONObject(msg);
            if (jsonObj.has("mode") && "doorbell".equals(jsonObj.getString("mode"))) {//门铃状态解除
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sets picture state 2 on every device whose addr equals sn, whether the gateway reported a
     * finished photo or video, a connect failure or a busy device. Other ble_msg statuses leave
     * states untouched, and a missing sn or status throws inside the try and is only logged.
     */
    private void picState(String msg) {
        try {
            JSONObject jsonObject = new JSONObject(msg);
            if (jsonObject.has("cmd") && ("photo".equals(jsonObject.getString("cmd")) || "video".equals(jsonObject.getString("cmd")))) {//拍照回调
                String cmd = jsonObject.getString("cmd");
                String sn = jsonObject.getString("sn");
                if ("photo".equals(cmd)) {//拍照成功
                    for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
                        if (sn.equals(RunStatus.userInfo.devices.get(i).getAddr())) {
                            RunStatus.userInfo.devices.get(i).setPicState(2);
                        }
                    }
                } else if ("video".equals(cmd)) {//录像成功
                    for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
                        if (sn.equals(RunStatus.userInfo.devices.get(i).getAddr())) {
                            RunStatus.userInfo.devices.get(i).setPicState(2);
                        }
                    }
                } else {
                    MyLog.w(TAG, "unknown cmd:" + cmd);
                }
            } else if (jsonObject.has("type") && "ble_msg".equals(jsonObject.getString("type"))) {//拍照失败
                String sn = jsonObject.getString("sn");
                if ("connect_failure".equals(jsonObject.getString("status"))) {//连接失败
                    for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
                        if (sn.equals(RunStatus.userInfo.devices.get(i).getAddr())) {
                            RunStatus.userInfo.devices.get(i).setPicState(2);
                        }
                    }
                } else if ("device_busy".equals(jsonObject.getString("status"))) {
                    for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
                        if (sn.equals(RunStatus.userInfo.devices.get(i).getAddr())) {
                            RunStatus.userInfo.devices.get(i).setPicState(2);
                        }
                    }
                }
            } else {
                MyLog.w(TAG, "ss:" + msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only type lwt_msg returns true. The gateway's flag becomes 1 for status online and 0 for
     * anything else. With a locklist, each listed lock is updated only if it is bound to this
     * gateway; without one, every device bound to the gateway is set offline. Example: sn G1
     * offline with locklist [{sn L1, status online}] sets G1 to 0 and L1 to 1 when L1's bound
     * gateway is G1. A missing key throws and gives false, after any updates already applied.
     */
    private boolean isLwtMsg(String msg) {
        try {
            JSONObject jsonObj = new JSONObject(msg);
            if (jsonObj.has("type") && "lwt_msg".equals(jsonObj.getString("type"))) {
                String gw_sn = jsonObj.getString("sn");
                if ("online".equals(jsonObj.getString("status"))) {
                    updateStatus(gw_sn, 1);
                } else {
                    updateStatus(gw_sn, 0);
                }
                //子设备的在线状态
                if (jsonObj.has("locklist")) {
                    JSONArray array = jsonObj.getJSONArray("locklist");
                    if (array != null && array.length() > 0) {
                        for (int i = 0; array != null && i < array.length(); i++) {
                            String lock_sn = array.getJSONObject(i).getString("sn");
                            String status = array.getJSONObject(i).getString("status");
                            //要确保设备是绑定到这个网关
                            if (isBindedThisGw(gw_sn, lock_sn)) {
                                if (status.equals("online")) {
                                    updateStatus(lock_sn, 1);
                                } else {
                                    updateStatus(lock_sn, 0);
                                }
                            }

                        }
                    }
                } else {
                    //设置网关下面的设备为离线
                    for (int i = 0; RunStatus.userInfo.devices != null && i < RunStatus.userInfo.devices.size(); i++) {
                        if (RunStatus.userInfo.devices.get(i).getBoundGwSn() != null
                                && RunStatus.userInfo.devices.get(i).getBoundGwSn().equals(gw_sn)) {
                            updateStatus(RunStatus.userInfo.devices.get(i).getAddr(), 0);
                        }
                    }
                }
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * True when the list holds a device with addr lock whose bound gateway sn is gw; null inputs
     * or a null list give false.
     */
    private boolean isBindedThisGw(String gw, String lock) {
        if (gw == null || lock == null) {
            return false;
        }
        for (int i = 0; RunStatus.userInfo.devices != null && i < RunStatus.userInfo.devices.size(); i++) {
            if (lock.equals(RunStatus.userInfo.devices.get(i).getAddr()) &&
                    gw.equals(RunStatus.userInfo.devices.get(i).getBoundGwSn())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds fresh options on every attempt, including reloading the certificates from assets. If
     * the TLS setup throws, the error is only logged and the connect still proceeds.
     */
    private void mqttConnect() {
        if (mqttAndroidClient == null) return;
        MyLog.i(TAG, "mqttConnect");

        MqttConnectOptions options = new MqttConnectOptions();
        // 关闭重连，自己实现重连
        options.setAutomaticReconnect(false);
        //设置CleanSession为false，在session中保存订阅消息。
        options.setCleanSession(false);

        try {
            InputStream fis1 = MainApplication.getInstance().getAssets().open("ca.crt");
            InputStream fis2 = MainApplication.getInstance().getAssets().open("client_a.crt");
            InputStream fis3 = MainApplication.getInstance().getAssets().open("client_a.key");
            // getSSLSocketFactory reads all three streams, so they are closed only after it
            // returns.
            options.setSocketFactory(getSSLSocketFactory(fis1, fis2, fis3, ""));
            fis1.close();
            fis2.close();
            fis3.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // connect is asynchronous; the listener runs later, so buffering setup and initSub
            // wait for onSuccess.
            mqttAndroidClient.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    MyLog.i(TAG, "MQTT " + "connect suc!!!!");
                    // Cancels any retry still queued so that a later timer cannot start a second
                    // connect on a live client.
                    if (reconnectTimer != null) {
                        reconnectTimer.cancel();
                        reconnectTimer = null;
                    }
                    // While disconnected, up to 100 publishes are queued in memory only; with
                    // delete-oldest off, a full buffer makes further publishes fail instead of
                    // dropping older ones.
                    DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                    disconnectedBufferOptions.setBufferEnabled(true);
                    disconnectedBufferOptions.setBufferSize(100);
                    disconnectedBufferOptions.setPersistBuffer(false);
                    disconnectedBufferOptions.setDeleteOldestMessages(false);
                    mqttAndroidClient.setBufferOpts(disconnectedBufferOptions);

                    initSub();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    MyLog.e(TAG, "MQTT " + "TOKEN=" + asyncActionToken + "----Failed to connect to serverUri", exception);
                    //断开连接，定时重连
                    if (reconnectTimer == null) {
                        final Timer timer = new Timer();
                        reconnectTimer = timer;
                        reconnectTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Cancelling its own Timer lets that timer's thread end once this
                                // run finishes.
                                timer.cancel();
                                reconnectTimer = null;
                                // Reads the field once so the null check and isConnected use the
                                // same client even if release runs meanwhile.
                                MqttAndroidClient client = mqttAndroidClient;
                                if (client != null && !client.isConnected()) {//防止自身重连的过程
                                    mqttConnect();
                                    MyLog.i(TAG, "MQTT " + "APP主动调用重连");
                                }
                            }
                        }, 2 * 1000);
                        MyLog.i(TAG, "MQTT " + "请求重连");
                    } else {
                        MyLog.i(TAG, "MQTT已有重连请求");
                    }
                }
            });

        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the CA certificate into a trust store that checks the broker, and the client
     * certificate with its PEM key pair into a key store presented to the broker, then builds a
     * TLSv1.2 context from both. clientKeyPwd both protects the in-memory key entry and unlocks it
     * in the KeyManagerFactory, so the two uses must match.
     */
    private SSLSocketFactory getSSLSocketFactory(InputStream caInputStream, InputStream clientCrtFileInputStream, InputStream clientKeyFileInputStream, String clientKeyPwd) throws Exception {

        // Security.addProvider leaves the provider list unchanged when a provider of that name is
        // already installed, so repeated calls do not stack Bouncy Castle.
        Security.addProvider(new BouncyCastleProvider());

        X509Certificate caCert = null;

        BufferedInputStream bis = new BufferedInputStream(caInputStream);
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        // Reads certificates while bytes remain and keeps only the last one parsed as the trusted
        // CA.
        while (bis.available() > 0) {
            caCert = (X509Certificate) certFactory.generateCertificate(bis);
        }
        /******************** 加载客户端证书 ***********************/
        X509Certificate clientCert = null;
        bis = new BufferedInputStream(clientCrtFileInputStream);
        while (bis.available() > 0) {
            clientCert = (X509Certificate) certFactory.generateCertificate(bis);
        }
        /******************** 加载客户端私钥rsa-key ***********************/
        Object object = null;
        PEMParser pemParser = new PEMParser(new InputStreamReader(clientKeyFileInputStream));
        object = pemParser.readObject();
        // The key file must hold a PEM key pair; any other PEM object fails this cast with
        // ClassCastException.
        PEMKeyPair pemKeyPair = (PEMKeyPair) object;
        KeyPair key;
        // From Android P on the default provider converts the key; older versions name Bouncy
        // Castle explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            key = new JcaPEMKeyConverter().getKeyPair(pemKeyPair);
        } else {
            key = new JcaPEMKeyConverter().setProvider("BC").getKeyPair(pemKeyPair);
        }

        //CA certificate is used to authenticate server
        KeyStore caKs = KeyStore.getInstance(KeyStore.getDefaultType());
        caKs.load(null, null);
        caKs.setCertificateEntry("cert-certificate", caCert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(caKs);

        /******* client key and certificates are sent to server so it can authenticate us *******/
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        ks.setCertificateEntry("certificate", clientCert);
        ks.setKeyEntry("private-cert", key.getPrivate(), clientKeyPwd.toCharArray(), new Certificate[]{clientCert});

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, clientKeyPwd.toCharArray());

        /******** finally, create SSL socket factory ********/
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        // A null SecureRandom makes the context use the default randomness source.
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        return context.getSocketFactory();
    }

    /**
     * Subscribes to every topic under rollup/ with one wildcard.
     */
    private void subAllTopic() {
        MyLog.i(TAG, "订阅全部主题");
        //订阅所有主题
        subscribeToTopic("rollup/#");
    }

    /**
     * Both subscribeToTopic overloads call this before each subscribe, removing the rollup/#
     * wildcard subscription.
     */
    private void unsubAllTopic() {
        MyLog.i(TAG, "取消订阅全部主题");
        //取消订阅所有主题
        unsubscribeToTopic("rollup/#");
    }

    /**
     * Subscribes at QoS 0 after removing the wildcard subscription. Results arrive asynchronously
     * and are only logged, so callers cannot tell whether a subscription took effect. With a
     * client that is disconnected, the unsubscribe step calls mqttCheckConnection, which starts a
     * connect.
     */
    private void subscribeToTopic(String subscriptionTopic) {
        if (mqttAndroidClient == null) return;
        unsubAllTopic();
        try {
            MyLog.w(TAG, "订阅主题" + subscriptionTopic);
            mqttAndroidClient.subscribe(subscriptionTopic, 0, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    MyLog.i(TAG, "Subscribed!");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    MyLog.e(TAG, "Failed to subscribe");
                }
            });

        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the single-argument form but subscribes with the caller's QoS.
     */
    private void subscribeToTopic(String subscriptionTopic, int qos) {
        if (mqttAndroidClient == null) return;
        unsubAllTopic();
        try {
            MyLog.w(TAG, "订阅主题" + subscriptionTopic);
            mqttAndroidClient.subscribe(subscriptionTopic, qos, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    MyLog.i(TAG, "Subscribed!");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    MyLog.e(TAG, "Failed to subscribe");
                }
            });

        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public wrapper that drops the 0 or 1 result of unsubscribeToTopic.
     */
    public void clearTopic(String subscriptionTopic) {
        unsubscribeToTopic(subscriptionTopic);
    }

    /**
     * Returns 0 when the unsubscribe was handed to the client and 1 when disconnected or on
     * MqttException. A disconnected call also runs mqttCheckConnection, so unsubscribing can start
     * a connect or even create the client.
     */
    private int unsubscribeToTopic(String topic) {
        MyLog.i(TAG, "unsubscribeToTopic:" + topic);
        try {
            if (mqttAndroidClient != null && mqttAndroidClient.isConnected()) {
                mqttAndroidClient.unsubscribe(topic);
            } else {
                MyLog.w(TAG, "mqtt未连接");
                mqttCheckConnection();
                return 1;
            }
        } catch (MqttException e) {
            e.printStackTrace();
            return 1;
        }
        return 0;
    }

    /**
     * Sets the flag on the first device whose addr equals addr and stops, so later devices with
     * the same addr keep their old state. The device list and each device addr must be non-null.
     */
    private void updateStatus(String addr, int status) {
        if (addr == null) {
            return;
        }
        for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
            if (RunStatus.userInfo.devices.get(i).getAddr().equals(addr)) {
                RunStatus.userInfo.devices.get(i).setIsOnline(status);
                break;
            }
        }
    }

    /**
     * Marks the heartbeat's own sn online, then sets each locklist entry from its status; unlike
     * isLwtMsg, entries are applied without checking the bound gateway. Example: {sn G1, locklist
     * [{sn L1, status offline}]} sets G1 to 1 and L1 to 0.
     */
    private void updateUserDevicesStatus(String msg) {
        if (msg == null || msg.length() <= 0) {
            return;
        }

        try {
            JSONObject heartbeat = new JSONObject(msg);
            if (heartbeat.has("sn")) {
                updateStatus(heartbeat.getString("sn"), 1);
            }
            if (heartbeat.has("locklist")) {
                JSONArray array = heartbeat.getJSONArray("locklist");
                for (int i = 0; array != null && i < array.length(); i++) {
                    String sn = array.getJSONObject(i).getString("sn");
                    String status = array.getJSONObject(i).getString("status");
                    if (status.equals("online")) {
                        updateStatus(sn, 1);
                    } else {
                        updateStatus(sn, 0);
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            MyLog.e(TAG, "updateUserDevicesStatus：心跳更新设备在线状态失败！！！");
        }
    }

    /**
     * Publishes with MqttMessage's default QoS and no retain. While disconnected it returns at
     * once, so nothing goes into the disconnect buffer.
     */
    public void noticfication(String topic, String msg) {
        if (mqttAndroidClient == null || !mqttAndroidClient.isConnected()) {
            return;
        }
        try {
            MqttMessage message = new MqttMessage();
            message.setPayload(msg.getBytes());
            mqttAndroidClient.publish(topic, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as above but with the caller's QoS and retain off.
     */
    public void noticfication(String topic, String msg, int qos) {
        if (mqttAndroidClient == null || !mqttAndroidClient.isConnected()) {
            return;
        }
        try {
            mqttAndroidClient.publish(topic, msg.getBytes(), qos, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Publishes at QoS 0 with the retain flag set, and does nothing while disconnected.
     */
    public void clearNoticfication(String topic) {
        if (mqttAndroidClient == null || !mqttAndroidClient.isConnected()) {
            return;
        }
        try {
            mqttAndroidClient.publish(topic, "".getBytes(), 0, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the topic as sendMqttRequest does but only publishes: no reply subscription and no
     * timeout timer, so mqttRequestTimeout never fires for it.
     */
    public void noticfication(String token, String subPath, String msg) {
        MyLog.e(TAG, "sendMqttRequest ===>gwToken=" + token + " ===>path=" + subPath + " ===>content=" + msg);
        String pubTopic = MqttUtils.getTopic(token, subPath);
        if (mqttAndroidClient == null || !mqttAndroidClient.isConnected()) {
            return;
        }
        try {
            MqttMessage message = new MqttMessage();
            message.setPayload(msg.getBytes());
            mqttAndroidClient.publish(pubTopic, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when the publish was handed to the client and 2 when disconnected or the publish
     * throws; the disconnected case also runs mqttCheckConnection. On success a one-shot 20 second
     * timer goes into MqttTimerPool; if no reply removes it first, it reports mqttRequestTimeout,
     * unsubscribes the reply topic unless it is a device report, drops itself from the pool and
     * settles picture state for action replies.
     */
    private int publishMessage(String publishTopic, String publishMessage) {
        int ret = 2;
        if (mqttAndroidClient != null && mqttAndroidClient.isConnected()) {
            try {
                MqttMessage message = new MqttMessage();
                message.setPayload(publishMessage.getBytes());
                mqttAndroidClient.publish(publishTopic, message);
                // Each request gets its own Timer; after this method returns, the pool holds the
                // only reference to it.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.mqttRequestTimeout(publishTopic);
                        }
                        String subTopic = MqttUtils.getSubTopicFromPub(publishTopic);
                        if (!subTopic.contains("/device/urc")) {
                            unsubscribeToTopic(subTopic);
                        }

                        // Maps to the reply topic and back, the same form messageArrived derives,
                        // so both sides agree on the mooted check.
                        if (MqttUtils.getPubTopicFromSub(MqttUtils.getSubTopicFromPub(publishTopic)).contains("/request/mooted")) {
                            MqttTimerPool.getInstance().remove();
                        } else {
                            MqttTimerPool.getInstance().remove(publishTopic);
                        }
                        if (subTopic.contains("/respons/action")) {
                            tpicStateOver(publishMessage);
                        }
                    }
                }, COMMUNICATION_TIME_OUT * 1000);

                // Mooted requests share the pool's unkeyed slot, while all others are keyed by
                // their publish topic.
                if (MqttUtils.getPubTopicFromSub(MqttUtils.getSubTopicFromPub(publishTopic)).contains("/request/mooted")) {
                    MqttTimerPool.getInstance().add(timer);
                } else {
                    MqttTimerPool.getInstance().add(publishTopic, timer);
                }
                ret = 0;
            } catch (MqttException e) {
                System.err.println("Error Publishing: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            MyLog.e(TAG, "mqttAndroidClient NOT INIT !!!!!");
            mqttCheckConnection();
        }

        return ret;
    }

    /**
     * On timeout, reads sn from the request body itself and sets picture state 2 on matching
     * devices, the same end state picState sets from replies.
     */
    private void tpicStateOver(String publishMessage) {
        try {
            MyLog.e(TAG, "publishMessage ==>" + publishMessage);
            JSONObject jsonData = new JSONObject(publishMessage);
            if (jsonData.has("sn")) {
                String sn = jsonData.getString("sn");
                for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
                    if (sn.equals(RunStatus.userInfo.devices.get(i).getAddr())) {
                        RunStatus.userInfo.devices.get(i).setPicState(2);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * mqttRequestTimeout is called from a Timer thread, not the main thread.
     */
    public interface RollupMqttCallback {//mqtt回调接口
        void mqttUpdate(String topic, String msg); // 收到mqtt消息

        void mqttRequestTimeout(String topic); // 请求无回复

        void mqttDisconnect(); // 连接断开
    }

    /**
     * Replaces any previous listener.
     */
    public void setRollupMqttCallback(RollupMqttCallback cb) {
        callback = cb;
    }

    /**
     * Clears the callback only while it is still cb. A screen started on top sets its own callback
     * before the one below stops, and that one is kept.
     */
    public void removeRollupMqttCallback(RollupMqttCallback cb) {
        if (callback == cb) {
            callback = null;
        }
    }

    /**
     * Drops all request timers and any pending reconnect, then unregisters the client's resources
     * and closes it. The field is set to null even if closing throws, so the next init or
     * mqttCheckConnection builds a new client with a new clientId.
     */
    public void release() {
        MqttTimerPool.getInstance().release();

        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }

        if (mqttAndroidClient != null) {
            try {
                mqttAndroidClient.unregisterResources();
                // Pauses 50 ms between unregistering and closing, blocking the calling thread.
                Thread.sleep(50);
                mqttAndroidClient.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mqttAndroidClient = null;
            }
        }
    }

    /**
     * Requests the reply subscription, mapped through getSubPathFromPub, before publishing, then
     * returns publishMessage's code: 0 when sent, 2 when not connected or failed. The subscribe is
     * asynchronous, so this order only ensures it is queued first.
     */
    public int sendMqttRequest(String token, String subPath, String msg) {
        MyLog.e(TAG, "sendMqttRequest ===>gwToken=" + token + " ===>path=" + subPath + " ===>content=" + msg);
        String pubTopic = MqttUtils.getTopic(token, subPath);
        subscribeToTopic(MqttUtils.getTopic(token, MqttUtils.getSubPathFromPub(subPath)));//订阅回复主题
        return publishMessage(pubTopic, msg);//发送请求
    }

    /**
     * Subscribes to the given path as it is, without the reply-path mapping sendMqttRequest
     * applies and without a timeout.
     */
    public void registMqttListener(String token, String subPath) {
        MyLog.i(TAG, "registMqttListener --- token = " + token + " path = " + subPath);
        subscribeToTopic(MqttUtils.getTopic(token, subPath));
    }

    /**
     * Maps to the reply topic, unsubscribes it and removes the timeout timer keyed by the request
     * topic. When disconnected it only runs mqttCheckConnection, so the timer stays and can still
     * fire mqttRequestTimeout.
     */
    public void cancelRequest(String token, String subPath) {
        try {
            String subTopic = MqttUtils.getTopic(token, MqttUtils.getSubPathFromPub(subPath));
            if (mqttAndroidClient != null && mqttAndroidClient.isConnected()) {
                mqttAndroidClient.unsubscribe(subTopic);
                MqttTimerPool.getInstance().remove(MqttUtils.getPubTopicFromSub(subTopic));
            } else {
                MyLog.w(TAG, "mqtt 未连接");
                mqttCheckConnection();
            }

        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * False while no client exists, before init or after release.
     */
    public boolean isConnected() {
        if (mqttAndroidClient != null) {
            return mqttAndroidClient.isConnected();
        } else {
            return false;
        }
    }

    /**
     * Lets callers run initSub again; it has an effect only once RunStatus.isLoginStatus is true.
     */
    public void register(){
        initSub();
    }

}
