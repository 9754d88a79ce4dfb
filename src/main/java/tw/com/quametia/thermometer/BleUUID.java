/*
 * Holds UUID strings in standard 128-bit form, which BleCommonActivity parses with UUID.fromString
 * to find the target service, its characteristics and the descriptor.
 */
package tw.com.quametia.thermometer;

public final class BleUUID {
    // (Device)用於開關通知的特性描述(Client Characteristic Configuration)
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    // 目標BLE服務與讀寫特性的UUID
    public static final String TARGET_UUID = "0000ff12-0000-1000-8000-00805f9b34fb";
    public static final String TARGET_WRITE_UUID = "0000ff02-0000-1000-8000-00805f9b34fb";
    public static final String TARGET_READ_UUID  = "0000ff01-0000-1000-8000-00805f9b34fb";
}
