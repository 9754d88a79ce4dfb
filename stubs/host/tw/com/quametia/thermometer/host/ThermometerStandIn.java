/*
 * Stand-in for the BLE thermometer/hygrometer (a device, not rebuilt), for the start command and
 * the tests under Robolectric. It advertises under a name and MAC address, serves service ff12
 * with characteristics ff01 and ff02 (ff02 holding the 2902 descriptor) to every GATT client the
 * app opens, and notifies 19-byte frames encoded from the readings it is given.
 */
package tw.com.quametia.thermometer.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import tw.com.quametia.thermometer.BleUUID;

public class ThermometerStandIn {
    public final String name;
    public final BluetoothDevice device;
    public final List<BluetoothGatt> clients = new ArrayList<>();

    public ThermometerStandIn(String name, String address) {
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(newService());
            clients.add(gatt);
        });
    }

    /** One advertisement, heard by every BLE scan running now, as Android reports it. */
    public void advertise(int rssi) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] adv = new byte[5 + nameBytes.length];
        adv[0] = 2;
        adv[1] = 0x01; // flags
        adv[2] = 0x06;
        adv[3] = (byte) (nameBytes.length + 1);
        adv[4] = 0x09; // complete local name
        System.arraycopy(nameBytes, 0, adv, 5, nameBytes.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv), rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private static BluetoothGattService newService() {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(BleUUID.TARGET_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(UUID.fromString(BleUUID.TARGET_READ_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(BleUUID.TARGET_WRITE_UUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleUUID.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
        service.addCharacteristic(read);
        service.addCharacteristic(notify);
        return service;
    }

    /** The GATT client the app opened last. */
    public BluetoothGatt gatt() {
        return clients.get(clients.size() - 1);
    }

    /** Sends one frame, as Android delivers a notification on ff02. */
    public void notify(byte[] frame) {
        BluetoothGatt gatt = gatt();
        BluetoothGattCharacteristic characteristic = gatt.getService(UUID.fromString(BleUUID.TARGET_UUID))
                .getCharacteristic(UUID.fromString(BleUUID.TARGET_WRITE_UUID));
        characteristic.setValue(frame);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, frame);
    }

    /** The link is lost (out of range): Android reports a timeout and the disconnected state. */
    public void drop() {
        BluetoothGatt gatt = gatt();
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothGatt.STATE_DISCONNECTED);
    }

    /** Measures tempC and humidity as the instrument does and sends the frame. */
    public void sendReading(double tempC, double humidity, int battery) {
        notify(frame(tempC, humidity, battery));
    }

    public static byte[] frame(double tempC, double humidity, int battery) {
        double wetC = wetBulb(tempC, humidity);
        double dewC = dewPoint(tempC, humidity);
        return frame(new double[]{tempC, wetC, dewC, toF(tempC), toF(wetC), toF(dewC)}, humidity, battery);
    }

    /** 0x99 0x99, the six values (°C, wet, dew, then the same in °F), sign bits, battery, humidity. */
    public static byte[] frame(double[] values, double humidity, int battery) {
        byte[] frame = new byte[19];
        frame[0] = (byte) 0x99;
        frame[1] = (byte) 0x99;
        for (int i = 0; i < values.length; i++) {
            putDigits(frame, 2 + 2 * i, values[i]);
            if (values[i] < 0) {
                frame[14] |= (byte) (1 << i);
            }
        }
        frame[15] = (byte) battery;
        putDigits(frame, 16, humidity);
        return frame;
    }

    // The value's hundredths in two big-endian bytes: the frame carries 0.00 to 655.35.
    private static void putDigits(byte[] frame, int index, double value) {
        int hundredths = (int) Math.round(Math.abs(value) * 100);
        frame[index] = (byte) (hundredths >> 8);
        frame[index + 1] = (byte) hundredths;
    }

    static double toF(double c) {
        return c * 9 / 5 + 32;
    }

    // Stull's wet-bulb approximation.
    static double wetBulb(double t, double rh) {
        return t * Math.atan(0.151977 * Math.sqrt(rh + 8.313659)) + Math.atan(t + rh) - Math.atan(rh - 1.676331)
                + 0.00391838 * Math.pow(rh, 1.5) * Math.atan(0.023101 * rh) - 4.686035;
    }

    // Magnus formula.
    static double dewPoint(double t, double rh) {
        double gamma = Math.log(rh / 100) + 17.62 * t / (243.12 + t);
        return 243.12 * gamma / (17.62 - gamma);
    }
}
