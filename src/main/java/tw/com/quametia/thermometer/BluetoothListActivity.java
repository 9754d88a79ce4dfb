/*
 * Lists nearby Bluetooth devices whose names start with a fixed prefix and saves the one the user
 * taps. A repeating timer and each discovery-finished broadcast call startDiscovery, which first
 * drops entries missed by the last scan and then starts a new one. The receiver counts scans and
 * records found devices in a map keyed by address. Each add or removal rebuilds the list adapter
 * from that map, and a tap stores the chosen entry in Global and UserConfig before the activity
 * finishes.
 */
package tw.com.quametia.thermometer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import tw.com.quametia.thermometer.database.UserConfig;
import tw.com.quametia.thermometer.model.DbBluetooth;

public class BluetoothListActivity extends CommonActivity {

    private BluetoothAdapter	bluetoothAdapter;
    private Timer			    timerRepeat;
    private ListView		    listView = null;
    /**
     * Found devices keyed by MAC address, so repeat sightings of one device update a single entry.
     */
    private HashMap<String, DbBluetooth> bluetoothData = null;
    /**
     * Raised on each discovery start; each entry's counter holds the scan number in which that
     * device was last seen.
     */
    private int scanCounter	= 0;
    private final String        PREFIX_NAME = "BLE SLAVE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_list);

        // Must run before the next two calls, since they use the title views it looks up.
        initTitleView();
        setTitleProgressBarVisible(true);
        setTitle(R.string.ble_list_title);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Turns Bluetooth on if it is off; with no adapter at all the list stays empty because
        // startDiscovery returns early.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }

        bluetoothData = new HashMap<>();
        listView = findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes a fresh copy of the map's values. It lines up with
                // the adapter's list because both come from the same map, and keys are only added
                // or removed together with an adapter rebuild.
                List<DbBluetooth> values = new ArrayList<>(bluetoothData.values());
                Global.dbBluetooth = values.get(position);
                if (Global.dbBluetooth != null) {
                    UserConfig.setBleDeviceName(view.getContext(), Global.dbBluetooth.name);
                    UserConfig.setBleMacAddress(view.getContext(), Global.dbBluetooth.address);
                }
                finish();
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(mReceiver, filter);

        Intent it = getIntent();
        if (it != null) {
            enableBackBotton(!it.getBooleanExtra("HIDE_BACK_BUTTON", false));
            it.getBooleanExtra("AUTO_CONNECT_BLE", false);
        }
    }

    @Override
    protected void onResume() {
        // Scanning runs only while the screen is in the foreground; onPause stops the timer again.
        startTimer();
        super.onResume();
    }

    @Override
    protected void onPause() {
        stopTimer();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // stopTimer checks for null, so calling it after onPause has already cleared the timer
        // does nothing.
        stopTimer();
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    private void startTimer() {
        timerRepeat = new Timer();
        // Fires at once and then every 5 seconds, and hands the work to Global.handlerPost instead
        // of running it on the timer's own thread.
        timerRepeat.schedule(new TimerTask() {
            @Override
            public void run() {
                Global.handlerPost(new Runnable() {
                    public void run() {
                        startDiscovery();
                    }
                });
            }
        }, 0, 5 * 1000);
    }

    private void stopTimer() {
        if (timerRepeat != null) {
            timerRepeat.cancel();
            timerRepeat.purge();
            timerRepeat = null;
        }
    }

    private void startDiscovery() {
        if (bluetoothAdapter == null) {
            return;
        }

        // A timer tick during a discovery waits for it to finish, so devices it has not re-found
        // yet are not dropped.
        if (!bluetoothAdapter.isEnabled() || bluetoothAdapter.isDiscovering()) {
            return;
        }

        if (bluetoothData == null) {
            return;
        }

        // Drop devices that were not seen during the latest scan
        if (bluetoothData.size() > 0) {
            Iterator<Map.Entry<String, DbBluetooth>> it = bluetoothData.entrySet().iterator();
            boolean needRefresh = false;
            while (it.hasNext()) {
                Map.Entry<String, DbBluetooth> pair = it.next();
                DbBluetooth checkDB = pair.getValue();
                // Example: during scan 3, device A was found (counter 3) and device B was last
                // seen in scan 2 (counter 2). Before the next start broadcast scanCounter is still
                // 3, so B is removed and A is kept.
                if (checkDB.counter < scanCounter) {
                    it.remove();
                    needRefresh = true;
                }
            }
            if (needRefresh) {
                updateBluetoothListView();
            }
        }

        // The started broadcast that follows raises scanCounter, so entries seen in this coming
        // scan get the new number.
        bluetoothAdapter.startDiscovery();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                scanCounter++;
            } else
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Chains the next scan onto the end of this one, while the timer covers the first
                // start and any gap.
                startDiscovery();
            } else
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceName = device.getName();
                // Only devices whose name starts with PREFIX_NAME are listed; devices with no name
                // are skipped.
                if (deviceName == null || !deviceName.startsWith(PREFIX_NAME)) {
                    return;
                }
                // Short.MIN_VALUE stands in when the broadcast carries no signal strength.
                int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

                DbBluetooth checkDB = bluetoothData.get(device.getAddress());
                // A new address needs the adapter rebuilt so the list gains a row; a known address
                // only has its fields updated in place before the refresh.
                if (checkDB == null) {
                    DbBluetooth db = new DbBluetooth();
                    db.name = device.getName();
                    db.address = device.getAddress();
                    db.rssi = rssi;
                    db.bluetoothDevice = device;
                    db.counter = scanCounter;

                    bluetoothData.put(db.address, db);
                    updateBluetoothListView();
                    bluetoothListAdapter.notifyDataSetChanged();
                } else {
                    checkDB.rssi = rssi;
                    checkDB.counter = scanCounter;

                    bluetoothData.put(checkDB.address, checkDB);
                    bluetoothListAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    private BluetoothListAdapter bluetoothListAdapter = null;
    /**
     * Replaces the adapter with one built on a new snapshot of the map's values, so rows follow
     * the map's iteration order.
     */
    private void updateBluetoothListView() {
        List<DbBluetooth> dataBluetoothArray = new ArrayList<DbBluetooth>(bluetoothData.values());
        bluetoothListAdapter = new BluetoothListAdapter (this, dataBluetoothArray);
        listView.setAdapter(bluetoothListAdapter);
    }
}
