package rollup.wifiblelockapp.bluetooth;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import rollup.wifiblelockapp.utils.MyLog;

/**
 * 蓝牙锁回复数据：把通知包拼成一帧（格式见 BlueProfile），保存其功能码和数据。
 * A frame always starts a packet of its own; bytes after a frame's end in the same packet are
 * dropped.
 */
public class BlueProfileBackData {
    private static final String TAG = "BlueProfileBackData";
    private static BlueProfileBackData instance = null;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private byte dataType;
    private byte[] data = new byte[0];

    public static synchronized BlueProfileBackData getInstance() {
        if (instance == null) {
            instance = new BlueProfileBackData();
        }
        return instance;
    }

    public synchronized byte getDataType() {
        return dataType;
    }

    /** The reply's data after the function code, a fresh array per frame. */
    public synchronized byte[] getData() {
        return data;
    }

    /** Drops a partly received frame. */
    public synchronized void reset() {
        buffer.reset();
    }

    /**
     * Adds one notified packet. Returns true when it completes a frame, whose type and data are
     * then held here; a packet that does not start a frame while none is pending, and a frame
     * whose sum does not match, are dropped.
     */
    public synchronized boolean addPacket(byte[] packet) {
        if (packet == null || packet.length == 0 || (buffer.size() == 0 && packet[0] != BlueProfile.FRAME_HEAD)) {
            MyLog.w(TAG, "丢弃数据包 " + Arrays.toString(packet));
            return false;
        }
        buffer.write(packet, 0, packet.length);
        byte[] b = buffer.toByteArray();
        if (b.length < 3) {
            return false;
        }
        int length = ((b[1] & 0xff) << 8) + (b[2] & 0xff);
        if (b.length < length + 4) {
            return false;
        }
        buffer.reset();
        if (length == 0 || BlueProfile.sum(b, length + 3) != b[length + 3]) {
            MyLog.w(TAG, "校验错误 " + Arrays.toString(b));
            return false;
        }
        dataType = b[3];
        data = Arrays.copyOfRange(b, 4, length + 3);
        return true;
    }
}
