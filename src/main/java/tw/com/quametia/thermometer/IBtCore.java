/*
 * Shared constants for Bluetooth connection states, intent extra keys, broadcast action names and
 * request codes, plus a callback for when a device is selected.
 */
package tw.com.quametia.thermometer;

public interface IBtCore {

    /**
     * Four distinct connection states numbered 0 to 3.
     */
    int DEVICE_DISCONNECTED    = 0;
    int DEVICE_CONNECTED       = 1;
    int DEVICE_CONNECTING      = 2;
    int DEVICE_DISCONNECTING   = 3;

    String EXTRA_CONN_STATUS = "CONN_STATUS";
    String EXTRA_DEVICE_NAME = "DEV_NAME";
    String EXTRA_DEVICE_MAC_ADDR = "DEV_MAC_ADDR";

    String ACTION_BLUETOOTH_DEVICES = "tw.com.quametia.thermometer.action.BLUETOOTH_DEVICES";
    String ACTION_BLUETOOTH_CONNECTION_STATUS_CHANGED = "tw.com.quametia.thermometer.action.CONNECTION_STATUS_CHANGED";
    String ACTION_BLUETOOTH_DEVICE_CHANGED = "tw.com.quametia.thermometer.action.DEVICE_CHANGED";
    String ACTION_ENABLE_BT = "tw.com.quametia.thermometer.action.ENABLE_BT";

    int REQUEST_ENABLE_BT = 11001;
    int REQUEST_SELECT_BT = 11002;

    void bleDeviceSelectedCallback();
}
