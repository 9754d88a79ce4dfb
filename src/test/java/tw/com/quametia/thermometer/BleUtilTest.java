package tw.com.quametia.thermometer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BleUtilTest extends AppTestBase {

    @Test
    public void sendDataWritesTwentyBytePackets() {
        List<byte[]> packets = new ArrayList<>();
        BluetoothGatt gatt = thermometer.device.connectGatt(app, false, new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                packets.add(c.getValue());
            }
        });
        // Services must be discovered before getService can find the target service.
        gatt.discoverServices();
        BluetoothGattCharacteristic chara = gatt.getService(UUID.fromString(BleUUID.TARGET_UUID))
                .getCharacteristic(UUID.fromString(BleUUID.TARGET_READ_UUID));

        // 45 bytes cut at 20 give packets of 20, 20 and 5, in order; the values 0 to 44 make any
        // misplaced byte visible.
        byte[] data = new byte[45];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        BleUtil.sendData(gatt, chara, data);
        assertEquals(3, packets.size());
        assertArrayEquals(Arrays.copyOfRange(data, 0, 20), packets.get(0));
        assertArrayEquals(Arrays.copyOfRange(data, 20, 40), packets.get(1));
        assertArrayEquals(Arrays.copyOfRange(data, 40, 45), packets.get(2));

        // An empty array sends no packet at all, so the count stays at three.
        BleUtil.sendData(gatt, chara, new byte[0]);
        assertEquals(3, packets.size());
    }
}
