package tw.com.quametia.thermometer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BleUtilTest extends AppTestBase {

    @Test
    public void sendDataWritesTwentyBytePackets() {
        List<byte[]> packets = new ArrayList<>();
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(thermometer.device);
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                packets.add(c.getValue());
            }
        });
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(BleUUID.TARGET_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic chara = new BluetoothGattCharacteristic(UUID.fromString(BleUUID.TARGET_READ_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(chara);

        byte[] data = new byte[45];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        BleUtil.sendData(gatt, chara, data);
        assertEquals(3, packets.size());
        assertArrayEquals(Arrays.copyOfRange(data, 0, 20), packets.get(0));
        assertArrayEquals(Arrays.copyOfRange(data, 20, 40), packets.get(1));
        assertArrayEquals(Arrays.copyOfRange(data, 40, 45), packets.get(2));

        BleUtil.sendData(gatt, chara, new byte[0]);
        assertEquals(3, packets.size());
    }
}
