/*
 * The start command's host (Android is not rebuilt; Robolectric plays it). It starts the debug
 * service stand-in, turns Bluetooth on, launches MainActivity from the launcher entry, answers the
 * scan screen MainActivity opens by tapping the thermometer stand-in, hands the result back, and
 * then sends the readings given as -Dreadings="tempC,humidity,battery ..." and prints the screen.
 */
package tw.com.quametia.thermometer.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tw.com.quametia.thermometer.BleListActivity;
import tw.com.quametia.thermometer.MainActivity;
import tw.com.quametia.thermometer.R;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        String readings = System.getProperty("readings", "").trim();
        if (readings.isEmpty()) {
            readings = "21.5,48,3 -4.25,63,1";
            System.out.println("No -Dreadings given; sending " + readings);
        }
        Application app = RuntimeEnvironment.getApplication();
        DebugServiceStandIn debugService = new DebugServiceStandIn(app.getString(R.string.debug_service_url));
        try {
            runApp(app, readings.split("[\\s;]+"), debugService);
        } finally {
            debugService.stop();
        }
    }

    private void runApp(Application app, String[] readings, DebugServiceStandIn debugService) throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ThermometerStandIn thermometer = new ThermometerStandIn("BLE Thermometer", "A4:C1:38:5E:21:07");

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        printScreen("After start", main.get());

        // MainActivity opens the scan screen by itself; the user taps the thermometer there.
        Intent scanIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // Android pauses this activity, starts the scan screen and stops this one only after that;
        // here it is paused and stopped before the scan screen is even created.
        main.pause().stop();
        ActivityController<BleListActivity> scan = Robolectric.buildActivity(BleListActivity.class, scanIntent).setup();
        ListView list = scan.get().findViewById(R.id.listView);
        for (int i = 0; i < 300 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            thermometer.advertise(-58);
        }
        System.out.println("Scan screen lists " + list.getAdapter().getCount() + " device(s); tapping the first");
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        int resultCode = shadowOf(scan.get()).getResultCode();
        // Android resumes the calling activity before it stops and destroys the finished scan
        // screen; here the scan screen is torn down first.
        scan.pause().stop().destroy();

        // The result is delivered before onRestart and onStart, and with null data even if the
        // scan screen set a result intent; Android passes that intent and delivers the result
        // after onStart, just before onResume.
        shadowOf(main.get()).receiveResult(scanIntent, resultCode, null);
        main.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        printScreen("After the scan screen", main.get());

        for (String reading : readings) {
            String[] parts = reading.split(",");
            thermometer.sendReading(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
                    parts.length > 2 ? Integer.parseInt(parts[2]) : 3);
            shadowOf(Looper.getMainLooper()).idle();
            printScreen("After reading " + reading, main.get());
        }

        for (int i = 0; i < 300 && debugService.messages.isEmpty(); i++) {
            Thread.sleep(100);
        }
        System.out.println("Debug service received: " + debugService.messages);
        main.pause().stop().destroy();
    }

    private static void printScreen(String when, Activity activity) {
        ImageView battery = activity.findViewById(R.id.batteryImageView);
        int icon = shadowOf(battery.getDrawable()).getCreatedFromResId();
        System.out.println("== " + when + " ==");
        System.out.println("  title       : " + text(activity, R.id.titleTextView));
        System.out.println("  status      : " + text(activity, R.id.connectStatusTextView));
        System.out.println("  temperature : " + text(activity, R.id.temperatureTextView) + " " + text(activity, R.id.unitTextView));
        System.out.println("  type        : " + text(activity, R.id.typeTextView));
        System.out.println("  humidity    : " + text(activity, R.id.humidityTextView) + " %");
        System.out.println("  battery     : " + activity.getResources().getResourceEntryName(icon));
        System.out.println("  " + text(activity, R.id.updateInterval));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
