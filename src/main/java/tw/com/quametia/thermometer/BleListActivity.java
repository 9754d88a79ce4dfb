/*
 * Runs a repeating LE scan while the activity is visible and keeps a HashMap from device address
 * to DbBluetooth, fed by bleScanResult. A timer restarts the scan every five seconds. scanCounter
 * numbers each round, and at the start of the next round any entry not seen in the round just
 * ended is removed. The list view is rebuilt from the map's values whenever an entry is added or
 * removed, and a tap picks the entry at the same position in values().
 */
package tw.com.quametia.thermometer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import tw.com.quametia.thermometer.database.UserConfig;
import tw.com.quametia.thermometer.model.DbBluetooth;

/**
 * Scans for BLE devices and lists those with a name. A tap stores the device's name and address in
 * UserConfig and finishes with RESULT_OK.
 */
public class BleListActivity extends CommonActivity {
    private ListView listView = null;
    /**
     * Keyed by address, so repeated results for one device update a single entry.
     */
    private HashMap<String, DbBluetooth> bluetoothData = null;
    private BluetoothAdapter bluetoothAdapter;
    private Timer timerRepeat;
    /**
     * Incremented once per scan round; each entry stores the round in which it was last seen.
     */
    private int scanCounter = 0;
    /**
     * An empty prefix lets every named device pass the name filter in bleScanResult.
     */
    private final String PREFIX_NAME = "";
    /**
     * Replaced on every list rebuild; it stays null until the first named device is added.
     */
    private BluetoothListAdapter bluetoothListAdapter = null;
    private ScanCallback bleScanCallback;
    private ScanSettings bleSettings;
    private List<ScanFilter> bleFilters;
    private BluetoothLeScanner bleScanner;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ble_list);

        // title view
        initTitleView();
        setTitleProgressBarVisible(true);
        setTitle(R.string.ble_list_title);

        // A null adapter means the device has no Bluetooth; the activity then finishes before any
        // later field is set, and onDestroy copes with that through the null checks in stopTimer
        // and stopDiscovery.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            // Device does not support Bluetooth
            Global.alert(context, R.string.only_support_ble_device);
            finish();
            return;
        }

        // 如果藍芽未開啟，強制開啟藍芽
        if (!bluetoothAdapter.isEnabled()) {
            // enable() only starts turning the radio on. Until it is on, startDiscovery returns
            // early and the next timer tick tries again.
            bluetoothAdapter.enable();
        }

        bluetoothData = new HashMap<String, DbBluetooth>();

        listView = findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id)
            {

                // This order matches the adapter's rows because every add or remove rebuilds the
                // adapter, and updating an existing key leaves HashMap iteration order unchanged.
                List<DbBluetooth> values = new ArrayList<DbBluetooth>(
                        bluetoothData.values());
                // The choice goes both to Global.dbBluetooth and to UserConfig, and UserConfig is
                // where BleCommonActivity.connect reads the address from.
                Global.dbBluetooth = values.get(position);
                if (Global.dbBluetooth != null) {
                    UserConfig.setBleDeviceName(view.getContext(),
                            Global.dbBluetooth.name);
                    UserConfig.setBleMacAddress(view.getContext(),
                            Global.dbBluetooth.address);
                }
                setResult(RESULT_OK);
                finish();
            }
        });


        // Every advertisement seen is passed to bleScanResult. A failed scan is ignored, and the
        // next timer tick simply starts a new one.
        bleScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                bleScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                super.onScanResult(callbackType, result);
            }

            @Override
            public void onScanFailed(int errorCode) {
            }
        };


        // 檢查參數設定
        Intent it = getIntent();
        if (it != null) {
            // True hides the back button; a missing or false extra shows it.
            if (it.getBooleanExtra("HIDE_BACK_BUTTON", false) == true) {
                enableBackBotton(false);
            } else {
                enableBackBotton(true);
            }

            it.getBooleanExtra("AUTO_CONNECT_BLE", false);
        }
    }

    @Override
    protected void onResume() {
        // The scan timer and the scan run only while the activity is visible: onPause stops both,
        // and the timer's first tick starts the scan again.
        startTimer();
        super.onResume();
    }

    @Override
    protected void onPause() {
        stopTimer();
        stopDiscovery();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        stopTimer();
        stopDiscovery();
        super.onDestroy();
    }

    @Override
    protected void backButtonOnClick(Context context) {
        super.backButtonOnClick(context);
    }

    /**
     * The first tick runs at once and then one runs every five seconds. Each tick hands the stop
     * and start to Global.handlerPost instead of doing them on the Timer thread, so each round
     * restarts the scan.
     */
    private void startTimer() {
        timerRepeat = new Timer();
        timerRepeat.schedule(new TimerTask() {
            @Override
            public void run() {
                Global.handlerPost(new Runnable() {
                    @Override
                    public void run() {
                        stopDiscovery();
                        startDiscovery();
                    }
                });
            }
        }, 0, 5000);
    }

    /**
     * A cancelled Timer cannot be reused, so the field is nulled and the next onResume creates a
     * new one.
     */
    private void stopTimer() {
        if (timerRepeat != null) {
            timerRepeat.cancel();
            timerRepeat.purge();
            timerRepeat = null;
        }
    }

    @SuppressLint("NewApi")
    private void startDiscovery() {
        // 檢查藍芽裝置狀態
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return;
        }

        if (bluetoothData == null) {
            return;
        }

        // 清除Count比本次計數器少的項目
        if (bluetoothData.size() > 0) {
            boolean isUpdate = false;
            // Entries are removed through the iterator, which is what avoids
            // ConcurrentModificationException while looping over the HashMap.
            for (Iterator<Map.Entry<String, DbBluetooth>> it = bluetoothData
                    .entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, DbBluetooth> pair = it.next();
                DbBluetooth checkDB = pair.getValue();

                if (checkDB.counter < scanCounter) {
                    isUpdate = true;
                    it.remove();
                }
            }

            if (isUpdate) {
                // update list view
                updateBluetoothListView();
            }
        }

        scanCounter++;
        //掃描裝置

        if (bleScanner == null) {
            bleScanner = bluetoothAdapter.getBluetoothLeScanner();
            bleSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            bleFilters = new ArrayList<ScanFilter>();
        }
        // The same callback object is passed to stopScan, which is how the previous round gets
        // ended.
        bleScanner.startScan(bleFilters, bleSettings, bleScanCallback);

    }

    @SuppressLint("NewApi")
    private void stopDiscovery() {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return;
        }

        if (bluetoothData == null) {
            return;
        }

        if (bleScanner != null) {
            bleScanner.stopScan(bleScanCallback);
        }
    }

    /**
     * Looks up getAliasName by reflection and falls back to getAlias. If neither method exists or
     * the call fails, the stack trace is printed and "" is returned, so bleScanResult skips the
     * device.
     */
    private String getAliasData(BluetoothDevice device) {
        String name = "";

        Method method;
        try {
            try {
                method = device.getClass().getMethod("getAliasName");
            } catch (NoSuchMethodException e) {
                // 沒有getAliasName時改用getAlias
                method = null;
            }

            if (method == null) {
                method = device.getClass().getMethod("getAlias");
            }

            if (method != null) {
                name = (String) method.invoke(device);
            }

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return name;
    }

    /**
     * Keeps only devices whose name or alias is non-empty and starts with PREFIX_NAME, and
     * refreshes the rssi of devices already listed.
     */
    private void bleScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String deviceName = device.getName();
        if (Global.isEmptyString(deviceName)) {
            deviceName = getAliasData(device);
        }

        boolean checkBleName = false;
        if (!Global.isEmptyString(deviceName)) {
            if (Global.isEmptyString(PREFIX_NAME)
                    || deviceName.startsWith(PREFIX_NAME)) {
                checkBleName = true;
            }
        }

        if (checkBleName) {
            // 檢查是否存在HashMap中
            DbBluetooth checkDB = bluetoothData.get(device.getAddress());
            // A new device needs a rebuilt adapter for its row to appear; a known device is
            // updated in place, so notifyDataSetChanged is enough.
            if (checkDB == null) {
                DbBluetooth db = new DbBluetooth();
                db.name = deviceName;
                db.address = device.getAddress();
                db.rssi = rssi;
                db.bluetoothDevice = device;
                db.counter = scanCounter;

                // 加入HashMap中，並更新顯示
                bluetoothData.put(db.address, db);
                updateBluetoothListView();
                bluetoothListAdapter.notifyDataSetChanged();

            } else {
                checkDB.rssi = rssi;
                // Stamping the current round keeps this entry out of the next prune.
                checkDB.counter = scanCounter;
                bluetoothData.put(checkDB.address, checkDB);

                // update rssi
                bluetoothListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds a new adapter from a snapshot of the map's values each time. This is what sets
     * bluetoothListAdapter before bleScanResult first calls notifyDataSetChanged on it.
     */
    private void updateBluetoothListView() {

        List<DbBluetooth> dataBluetoothArray = new ArrayList<DbBluetooth>(bluetoothData.values());

        bluetoothListAdapter = new BluetoothListAdapter(this, dataBluetoothArray);
        listView.setAdapter(bluetoothListAdapter);
    }
}
