/*
 * Runs BluetoothLeClass and the BlueProfile framing against a StandInLock under Robolectric, where
 * time on the main looper moves only through idle. The first test scans for the advertised lock
 * and connects. It then sends framed requests through exchange and checks the replies that
 * BlueProfileBackData puts back together, and ends with the receive timeout and the disconnection.
 * The second test feeds packets to BlueProfileBackData.addPacket directly.
 */
package rollup.wifiblelockapp.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rollup.wifiblelockapp.config.ConstantValue;
import rollup.wifiblelockapp.standin.StandInLock;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BluetoothLeClassTest {
    private static final String TOKEN = "860000000000001";
    /**
     * Names of the BluetoothLeClass callbacks in the order they fire; exchange clears it before
     * each request.
     */
    private final List<String> events = new ArrayList<>();
    private final BlueProfile profile = BlueProfile.getInstance();
    private final BluetoothLeClass ble = BluetoothLeClass.getInstance();

    /**
     * Advances the paused main looper by ms milliseconds, running each task that falls due in that
     * time, such as the connection steps and the receive timeout.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Sends one request as BlueBaseActivity does and returns the reply's data. */
    private byte[] exchange(byte[] content, byte type) {
        // Each packet from requestData must be accepted by writeCharacteristic and must produce
        // one "sent" event within the 500 ms idle. A "reply" event is also required, and the data
        // type in BlueProfileBackData must match the expected one.
        events.clear();
        List<byte[]> packets = profile.requestData(content);
        for (byte[] packet : packets) {
            assertTrue(ble.writeCharacteristic(ble.getWriteCharacter(packet)));
        }
        ble.startReciveTimout();
        idle(500);
        assertEquals(packets.size(), events.stream().filter("sent"::equals).count());
        assertTrue(events.toString(), events.contains("reply"));
        assertEquals(type, BlueProfileBackData.getInstance().getDataType());
        return BlueProfileBackData.getInstance().getData();
    }

    @Test
    public void connectsToStandInLockAndReassemblesReplies() {
        StandInLock lock = new StandInLock("AA:BB:CC:DD:EE:01", "IUPLOCK01");
        lock.feature = 0x1234B1;
        lock.advertise();
        // found by a scan filtered as ScanLockActivity's: service UUID, name prefix, company 0x8080 byte 1 == 1
        final List<ScanResult> found = new ArrayList<>();
        BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(Collections.singletonList(new ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString(BlueGattAttributes.BL_SERVICE)).build()), new ScanSettings.Builder().build(),
                new ScanCallback() {
                    public void onScanResult(int callbackType, ScanResult result) {
                        found.add(result);
                    }
                });
        // No idle runs between startScan and this check, so the callback has already filled found:
        // one result, named IUPLOCK01, whose manufacturer data for id 32896 (0x8080) has 1 at
        // index 1.
        assertEquals(1, found.size());
        assertEquals("IUPLOCK01", found.get(0).getDevice().getName());
        assertEquals(1, found.get(0).getScanRecord().getManufacturerSpecificData(32896)[1]);
        ble.setOnServiceDiscoverListener(g -> events.add("ready"));
        ble.setOnBagSendSuccess(() -> events.add("sent"));
        ble.setOnBagSendFail(() -> events.add("timeout"));
        ble.setOnDataAvailableListener(new BluetoothLeClass.OnDataAvailableListener() {
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            }

            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
                events.add("reply");
            }
        });
        assertTrue(ble.initialize());
        assertTrue(ble.connect(lock.address));
        // connect returns with the status CONNECTING; 100 ms of idle brings it to READY_SEND_DATA
        // and fires the service-discovery listener once, hence "[ready]".
        assertEquals(BluetoothLeClass.BLE_STATUS_CONNECTING, ble.getBleStatus());
        idle(100);
        assertEquals(BluetoothLeClass.BLE_STATUS_READY_SEND_DATA, ble.getBleStatus());
        assertEquals("[ready]", events.toString());

        // wrong token before binding, then bind: status 0 and the feature word
        assertArrayEquals(new byte[]{(byte) 0xFF}, exchange(profile.contentGetLockSettings(TOKEN), ConstantValue.FUNC_SETTINGS_GET_ALL_PARAMS));
        // The reply ends with the lock's feature 0x1234B1 as the big-endian bytes 0x12 0x34 0xB1;
        // afterwards the lock holds TOKEN.
        assertArrayEquals(new byte[]{0, 0, 0x12, 0x34, (byte) 0xB1}, exchange(profile.contentBindLock(TOKEN, 1700000000L), ConstantValue.FUNC_BIND));
        assertEquals(TOKEN, lock.token);

        // a 239-byte page of passwords spans 13 notifications
        for (int i = 0; i < 6; i++) {
            lock.enroll(StandInLock.PASSWORDS, "名字" + i, "12345" + i, 0, 0);
        }
        byte[] page = exchange(profile.contentGetPsds(TOKEN, 0xFFFF, (byte) 5), ConstantValue.FUNC_GET_PSD);
        // The expected length, 4 + 5 * 47 = 239, follows the page size of 5 that was asked for,
        // though six passwords are enrolled. The first 13 bytes include the digits of the first
        // password, 123450.
        assertEquals(4 + 5 * 47, page.length);
        assertArrayEquals(new byte[]{0, 0, 6, 5, 0, 1, '1', '2', '3', '4', '5', '0', 0}, java.util.Arrays.copyOf(page, 13));

        // no reply: the receive timeout fires once
        events.clear();
        ble.startReciveTimout();
        // With no request sent, 11000 ms of idle runs past the receive timeout, and the fail
        // callback fires.
        idle(11000);
        assertEquals("[timeout]", events.toString());

        // clear sets DISCONNECT at once; the lock sees the disconnection only after the looper has
        // run for 100 ms.
        ble.clear();
        assertEquals(BluetoothLeClass.BLE_STATUS_DISCONNECT, ble.getBleStatus());
        idle(100);
        assertFalse(lock.isConnected());
    }

    @Test
    public void reassemblyDropsStrayAndCorruptPackets() {
        BlueProfileBackData back = BlueProfileBackData.getInstance();
        back.reset();
        // Of the 45 content bytes, the first, 0x17, comes back as the data type and the other 44
        // as the data, so data[43] is content[44], which is 44.
        byte[] content = new byte[45];
        content[0] = 0x17;
        for (int i = 1; i < content.length; i++) {
            content[i] = (byte) i;
        }
        List<byte[]> packets = profile.requestData(content);
        // requestData splits these 45 bytes into 3 packets; addPacket returns true only when a
        // whole frame is in.
        assertEquals(3, packets.size());
        assertFalse(back.addPacket(packets.get(1)));      // no frame start: dropped
        assertFalse(back.addPacket(packets.get(0)));
        assertFalse(back.addPacket(packets.get(1)));
        assertTrue(back.addPacket(packets.get(2)));
        assertEquals(0x17, back.getDataType());
        assertEquals(44, back.getData().length);
        assertEquals(44, back.getData()[43]);

        byte[] last = packets.get(2).clone();
        last[last.length - 1]++;                          // wrong sum: dropped, next frame still read
        // A new frame starts here without a reset after the complete one.
        assertFalse(back.addPacket(packets.get(0)));
        assertFalse(back.addPacket(packets.get(1)));
        assertFalse(back.addPacket(last));
        assertFalse(back.addPacket(new byte[]{BlueProfile.FRAME_HEAD, 0}));   // short header waits
        // reset discards the waiting short header, so the one-packet frame from BlueProfile.frame
        // is read alone, with type 0x05 and data {0}.
        back.reset();
        assertTrue(back.addPacket(BlueProfile.frame(new byte[]{0x05, 0})));
        assertArrayEquals(new byte[]{0}, back.getData());
    }
}
