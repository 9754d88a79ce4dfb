/*
 * Static BLE helpers. getManager and isBLESupported back BleCommonActivity.initBLE, and sendData
 * writes a byte array to a characteristic in 20-byte pieces with a pause before each piece after
 * the first.
 */
package tw.com.quametia.thermometer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

@SuppressLint("NewApi")
// bluetooth low energy，低功耗藍芽
public class BleUtil {
    public static BluetoothManager getManager(Context context) {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    public static boolean isBLESupported(Context context) {
        // 判斷手機是否支援BLE
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
    // 將byte[]資料分為多個包，每次傳送20位資料
    public static void sendData(BluetoothGatt connGatt, BluetoothGattCharacteristic readChara, byte[] bytes) {
        // Example for 45 bytes: seg = 2 full pieces (bytes 0–19 and 20–39), then div = 5 covers
        // bytes 40–44. Global.sleep(1500) runs before every piece except the first, blocking the
        // calling thread. An empty array sends nothing.
        int seg = bytes.length / 20;
        byte[] seg_bytes;
        for (int x = 0; x < seg; x++) {
            if (x > 0) {
                Global.sleep(1500);
            }
            seg_bytes = new byte[20];
            for (int y = 0; y < 20; y++) {
                seg_bytes[y] = bytes[x * 20 + y];
            }
            readChara.setValue(seg_bytes);
            connGatt.writeCharacteristic(readChara);
        }
        int div = bytes.length % 20;
        if (div > 0) {
            if (seg > 0) {
                Global.sleep(1500);
            }
            seg_bytes = new byte[div];
            for (int y = 0; y < div; y++) {
                seg_bytes[y] = bytes[seg * 20 + y];
            }
            readChara.setValue(seg_bytes);
            connGatt.writeCharacteristic(readChara);
        }
    }
}
