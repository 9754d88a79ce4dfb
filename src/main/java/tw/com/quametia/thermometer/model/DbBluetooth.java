package tw.com.quametia.thermometer.model;

import android.bluetooth.BluetoothDevice;

/**
 * One device found by a scan. counter is the scan cycle it was last seen in.
 */
public class DbBluetooth {
    public String name;
    public String address;
    public int rssi;
    public BluetoothDevice bluetoothDevice;
    public int counter;
}
