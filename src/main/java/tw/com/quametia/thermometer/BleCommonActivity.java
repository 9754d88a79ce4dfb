/*
 * Base activity that keeps one BLE GATT connection to the device address stored in UserConfig and
 * turns that device's notifications into readings. Subclasses call initBLE before connect and
 * override the empty hooks to get messages, raw bytes, decoded readings and link changes. connect
 * opens a client wired to gattcallback. Discovery finds the target service, enables notifications
 * and sets isBleConnected. Each valid notification frame becomes seven signed readings plus a
 * battery byte for updateData. disconnect reverses this and clears the GATT fields, while the
 * auto-connect timer posts HANDLER_CONNECT_BT every five seconds until cancelled.
 */
package tw.com.quametia.thermometer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;
import android.widget.Toast;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import tw.com.quametia.thermometer.database.UserConfig;

public class BleCommonActivity extends CommonActivity {
    /**
     * Message codes passed to sendEmptyMessage: HANDLER_CONNECT_BT comes from the auto-connect
     * timer and the three *_FLAG codes come from gattcallback.
     */
    public static final int HANDLER_CONNECT_BT = 0;
    public static final int HANDLER_DISCONNECT_BT = 1;
    public static final int HANDLER_REQUEST_ENABLE_BT = 2;
    public static final int HANDLER_BLE_CONNECTING_FLAG = 3;
    public static final int HANDLER_BLE_CONNECTED_FLAG = 4;
    public static final int HANDLER_BLE_DISCONNECTED_FLAG = 5;

    /**
     * Filled by onServicesDiscovered from the target service and set back to null by disconnect;
     * they stay null until discovery finds that service.
     */
    protected BluetoothGattDescriptor writeDesc;
    protected BluetoothGattCharacteristic writeChara;
    protected BluetoothGattCharacteristic readChara;

    protected BluetoothDevice bluetoothDevice;
    protected BluetoothAdapter bluetoothAdapter;
    /**
     * The client from the latest connect; connect closes any earlier one before replacing it, and
     * disconnect closes it and nulls the field.
     */
    protected BluetoothGatt connGatt;
    /**
     * Becomes true only once the target service has been found in onServicesDiscovered; disconnect
     * sets it back to false.
     */
    protected boolean isBleConnected = false;
    /**
     * Non-null only while the auto-connect timer is scheduled.
     */
    protected Timer btConnectTimer = null;
    protected Timer btKeepAliveTimer = null;
    /**
     * Hook for subclasses; the Timer thread and the GATT callbacks call it off the main thread.
     * This body does nothing, so without an override every message is dropped.
     */
    protected void sendEmptyMessage(int msgID)
    {
    }
    /**
     * Gets every notification value before the frame check, including short or malformed frames.
     */
    protected void onBleDataReceived(byte[] data)
    {
    }
    // 初始化BLE，不支援時顯示提示
    protected boolean initBLE(){
        if (!BleUtil.isBLESupported(this)) {
            Toast.makeText(this, R.string.only_support_ble_device,
                    Toast.LENGTH_LONG).show();
            return false;
        }
        bluetoothAdapter = BleUtil.getManager(this).getAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.only_support_ble_device,
                    Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }
    //連接已設定的藍芽裝置
    protected void connect(){
        // An empty address or the all-F address means no device has been chosen, so no client is
        // opened and connGatt keeps whatever it held.
        String address = UserConfig.getBleMacAddress(context);
        if (Global.isEmptyString(address)
                || "FF:FF:FF:FF:FF:FF".equals(address)) {
            // 未設定藍芽
            return;
        }
        // enable() only starts turning the radio on and returns at once; the connect below goes
        // ahead without waiting for it.
        if (!bluetoothAdapter.isEnabled()) {
            // 如果藍芽未開啟，強制開啟藍芽
            bluetoothAdapter.enable();
        }
        // getRemoteDevice throws IllegalArgumentException for a malformed address rather than
        // returning null.
        bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
        if (bluetoothDevice != null) {
            // autoConnect=true asks the stack to connect whenever the device becomes available.
            // All events arrive in gattcallback. A reconnect closes the client it replaces, so
            // clients do not pile up with each drop.
            if (connGatt != null) {
                connGatt.close();
            }
            connGatt = bluetoothDevice.connectGatt(this, true, gattcallback);
        }
        if (connGatt != null) {
            // 開始連線藍芽
            connGatt.connect();
        }
    }
    //切斷藍芽連線
    protected void disconnect(){
        // Clearing the flag and cancelling the timer first means no further HANDLER_CONNECT_BT
        // ticks ask for a reconnect during teardown.
        isBleConnected = false;
        cancelAutoConnectTimer();

        // cancel do discovery
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }

        if (connGatt != null) {
            // Notifications are turned off both locally and in the device's configuration
            // descriptor before the link is dropped, mirroring the enable steps in
            // onServicesDiscovered.
            if (writeChara != null) {
                connGatt.setCharacteristicNotification(writeChara, false);
                writeDesc = writeChara
                        .getDescriptor(UUID
                                .fromString(BleUUID.CLIENT_CHARACTERISTIC_CONFIG));
                writeDesc
                        .setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                connGatt.writeDescriptor(writeDesc);
            }

            // After close the client cannot be used again, which is why connGatt is nulled below
            // and connect always builds a new client.
            connGatt.disconnect();
            connGatt.close();
        }

        // These characteristics belong to the closed client, so they are dropped as well; the next
        // discovery fills them again.
        writeChara = null;
        readChara = null;
        connGatt = null;
    }
    /**
     * Cancelling first keeps only one timer alive. The first HANDLER_CONNECT_BT fires after five
     * seconds and then every five seconds on the Timer's own thread.
     */
    protected void startAutoConnectTimer() {
        cancelAutoConnectTimer();
        btConnectTimer = new Timer();
        btConnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendEmptyMessage(HANDLER_CONNECT_BT);
            }
        }, 5000, 5000);
    }

    /**
     * A cancelled Timer cannot schedule again, so the field is nulled and startAutoConnectTimer
     * creates a new one; purge drops the cancelled task.
     */
    protected void cancelAutoConnectTimer() {
        if(btConnectTimer != null){
            btConnectTimer.cancel();
            btConnectTimer.purge();
            btConnectTimer = null;
        }
    }
    //更新數據
    protected void updateData(float tempC, float wetbulbC, float dewpointC, float tempF, float wetbulbF,
                              float dewpointF, float humidity, int batteryLevel, String macAddress){
    }
    // 連接狀態：連接
    protected void deviceConnected() {
    }
    // 連接狀態：斷線
    protected void deviceDisconnected() {
    }
    /**
     * One callback object shared by every client that connect opens; the stack calls its methods
     * on a Bluetooth binder thread, not the UI thread.
     */
    protected final BluetoothGattCallback gattcallback = new BluetoothGattCallback() {

        // (Device)這個事件會在設備連接或是中斷連接時觸發。
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            // On a successful connect, report "connecting" and start service discovery; a clean
            // disconnect is left to deviceDisconnected below. A failure reports "disconnected"
            // unless status is 133, which sends no message.
            if(status ==  BluetoothGatt.GATT_SUCCESS){
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    sendEmptyMessage(HANDLER_BLE_CONNECTING_FLAG);
                    // (Device)如果有正確連接到了BLE裝置並且開啟GATT
                    // Server，執行連接後來交換參數。
                    gatt.discoverServices();
                }
            }
            else if (status != 133) {
                sendEmptyMessage(HANDLER_BLE_DISCONNECTED_FLAG);
            }

            // This second check runs for every status, so the connected and disconnected hooks
            // fire even on failures where the block above sent nothing.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                Log.d("BLED-GATT", "Connected to GATT server.");
                deviceConnected();
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                Log.d("BLED-GATT", "Disconnected from GATT server.");
                deviceDisconnected();
            }
            super.onConnectionStateChange(gatt, status, newState);
        }

        //(Device)如果BLE裝置已開啟，交換參數之後便會出現這個事件。
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt,
                                         int status) {
            // A connecting flag is sent again for every discovery result, whatever the status;
            // CONNECTED follows only when the target service is in the list.
            sendEmptyMessage(HANDLER_BLE_CONNECTING_FLAG);
            // (Device)這裡會將連接裝置內的所有BLE服務印出
            List<BluetoothGattService> services = gatt.getServices();
            for (BluetoothGattService gattService : services) {
                if (gattService == null || gattService.getUuid() == null)
                    continue;
                Log.d("UDID", gattService.getUuid().toString());
                // The comparison ignores case because UUID.toString returns lower-case hex.
                if( BleUUID.TARGET_UUID.equalsIgnoreCase(
                        gattService.getUuid().toString())){
                    // Ends any classic device discovery still running on the adapter.
                    bluetoothAdapter.cancelDiscovery();
                    writeChara = gattService.getCharacteristic(UUID.fromString(BleUUID.TARGET_WRITE_UUID));
                    readChara = gattService.getCharacteristic(UUID.fromString(BleUUID.TARGET_READ_UUID));
                    // Notifications need both the local setCharacteristicNotification and the
                    // descriptor write to the device; without the write, no
                    // onCharacteristicChanged arrives.
                    if (writeChara != null) {
                        gatt.setCharacteristicNotification(writeChara, true);
                        writeDesc = writeChara
                                .getDescriptor(UUID
                                        .fromString(BleUUID.CLIENT_CHARACTERISTIC_CONFIG));
                        writeDesc
                                .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(writeDesc);
                    }
                    // The flag and the CONNECTED message are set as soon as the descriptor write
                    // is queued, not when onDescriptorWrite reports its result.
                    isBleConnected = true;
                    sendEmptyMessage(HANDLER_BLE_CONNECTED_FLAG);
                    // Stops at the first matching service, so a second service with the same UUID
                    // is ignored.
                    break;
                }
            }
            super.onServicesDiscovered(gatt, status);
        }

        // (Device)成功將BLE裝置上指定的Characteristic讀取下來之後，便會觸發這個事件。
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        // (Device)如果送資料給BLE裝置成功時，會觸發這個事件。
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        // 將位元組轉為十六進位字串
        public String ascii(byte b) {
            if (b >= 0x20 && b < 0x80) {
                return String.format("[0x%02X]", b);
            }
            if (b == (byte) 0xC0) {
                return "[0xC0]";
            }
            return String.format("[0x%02X]", b);
        }

        protected float dataToFloat(byte data1, byte data2) {
            // Two bytes form a big-endian unsigned value in hundredths. Example: 0x04, 0xD2 → 1234
            // → "12.34" → 12.34; 0x00, 0x7B → 123 → "0123" → "01.23" → 1.23; 10400 → "104.00".
            // Raw 0–65535 gives 0.00–655.35.
            int value = Integer.parseInt(String.format("%02x%02x", data1 & 0xff, data2 & 0xff), 16);
            String valueString = String.format("%04d", value);
            int point = valueString.length() - 2;
            valueString = valueString.substring(0, point) + "." + valueString.substring(point);
            return Float.parseFloat(valueString);
        }
        // (Device)如果BLE裝置上的指定Characteristic中的資訊有所更動，便會出現這個事件。
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {

            // The raw bytes reach the hook before any length or header check.
            byte[] data = characteristic.getValue();
            onBleDataReceived(data);

            // 判斷資料是否完整(以0x99 0x99開頭判斷)
            if (data.length >= 19
                    && (data[0] & 0xFF) == 0x99 && (data[1] & 0xFF) == 0x99 ) {

                // 依據藍芽裝置內的資料編碼方式，做個別資料的轉換輸出
                float tempC = dataToFloat(data[2], data[3]);
                // Frame layout: bytes 0–1 are the header, 2–13 hold six readings in pairs, 14
                // holds the sign flags, 15 the battery and 16–17 the humidity. Byte 18 is never
                // read, but the length check still requires it.
                float wetbulbC = dataToFloat(data[4], data[5]);
                float dewpointC = dataToFloat(data[6], data[7]);
                float tempF = dataToFloat(data[8], data[9]);
                float wetbulbF = dataToFloat(data[10], data[11]);
                float dewpointF = dataToFloat(data[12], data[13]);
                float humidity = dataToFloat(data[16], data[17]);
                // Bits 0–5 of byte 14 negate tempC..dewpointF in that order, e.g. 0x05 negates tempC
                // and dewpointC.
                // Humidity has no sign bit.
                int signFlags = data[14] & 0xFF;
                int batteryValue = data[15] & 0xFF;
                // Each flag is masked and compared with the mask itself. Example: raw 0x04D2 with
                // bit 0 set gives tempC = -12.34.
                if ((signFlags & 0x01) == 1) {
                    tempC = tempC * -1f;
                }
                if ((signFlags & 0x02) == 2) {
                    wetbulbC = wetbulbC * -1f;
                }
                if ((signFlags & 0x04) == 4) {
                    dewpointC = dewpointC * -1f;
                }
                if ((signFlags & 0x08) == 8) {
                    tempF = tempF * -1f;
                }
                if ((signFlags & 0x10) == 0x10) {
                    wetbulbF = wetbulbF * -1f;
                }
                if ((signFlags & 0x20) == 0x20) {
                    dewpointF = dewpointF * -1f;
                }

                // The battery byte arrives as 0–255.
                updateData(tempC,wetbulbC,dewpointC,tempF,wetbulbF,dewpointF,humidity,batteryValue,
                        UserConfig.getBleMacAddress(context));

                // Debug log of the values passed to updateData, two decimals each.
                String msgValue = String.format("tempC:%.2f,wetbulbC:%.2f,DewpointC:%.2f,tempF:%.2f,wetbulbF:%.2f,DewpointF:%.2f,humidity:%.2f, bat:%d", tempC,wetbulbC,dewpointC,tempF,wetbulbF,dewpointF,humidity,batteryValue);
                Log.d("VALUE1122", msgValue);

            }

            super.onCharacteristicChanged(gatt, characteristic);
        }

        // (Device)讀取BLE裝置上的Descriptor成功後，便會觸發這個事件。
        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        //(Device)送資料給BLE裝置上的Descriptor成功後，便會觸發這個事件。
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            // The result of the descriptor write is not used; the connected state was already
            // reported in onServicesDiscovered.
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }
    };
}
