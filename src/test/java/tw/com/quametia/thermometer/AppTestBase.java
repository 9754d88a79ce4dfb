package tw.com.quametia.thermometer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import tw.com.quametia.thermometer.database.LogList;
import tw.com.quametia.thermometer.database.MainDbHelper;
import tw.com.quametia.thermometer.database.UserConfig;
import tw.com.quametia.thermometer.host.ThermometerStandIn;

/** Plays Android's part: a phone with BLE and Bluetooth on, the launcher, the thermometer. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String MAC = "A4:C1:38:5E:21:07";
    Application app;
    ThermometerStandIn thermometer;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // As on a phone, the public folders lie inside external storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        thermometer = new ThermometerStandIn("BLE Thermometer", MAC);
    }

    /** Lets the app's worker threads (debug message, exports) end, then closes the log's helpers. */
    @After
    public void endWhatTheTestStarted() throws InterruptedException {
        // Threads whose class lives in the app's package are its workers; each gets 30 s to
        // finish, so one test's writes can't land in the next.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(MainActivity.class.getPackage().getName())) {
                thread.join(TimeUnit.SECONDS.toMillis(30));
                assertFalse(thread + " still runs", thread.isAlive());
            }
        }
        // Each test has a fresh database file: the next one opens new helpers.
        for (String helper : new String[]{"writeDbHelper", "readDbHelper"}) {
            // The helpers are private statics of LogList, reached by reflection; a field that is
            // still null is left as it is.
            MainDbHelper open = ReflectionHelpers.getStaticField(LogList.class, helper);
            if (open != null) {
                open.close();
                ReflectionHelpers.setStaticField(LogList.class, helper, null);
            }
        }
    }

    /** Idles the main thread until done holds; fails if it does not within 30 s. */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        // Idles before the first check so posted work runs; between checks it sleeps 20 ms so
        // worker threads can move on.
        for (idle(); !done.getAsBoolean(); idle()) {
            if (System.nanoTime() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    ActivityController<MainActivity> launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start, post-create, resume and visible, so the screen is fully shown.
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /** Launches the app and returns from the scan screen with the thermometer chosen. */
    MainActivity launchConnected() {
        // The address is saved while MainActivity waits for the scan result, so the connection
        // starts when returnFromScan replies.
        MainActivity main = launch().get();
        UserConfig.setBleMacAddress(app, MAC);
        returnFromScan(main);
        return main;
    }

    static void returnFromScan(MainActivity main) {
        // Takes the activity MainActivity started for a result and answers RESULT_OK with no data;
        // idle then runs what that answer posts.
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, null);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Temperature, wet bulb and dew point in °C (20, 15, 10) then in °F (68, 59, 50), humidity 40,
     * battery level 3; tests compare shown values with these.
     */
    static final byte[] KNOWN = ThermometerStandIn.frame(new double[]{20, 15, 10, 68, 59, 50}, 40, 3);

    void send(byte[] frame) {
        thermometer.notify(frame);
        idle();
    }
}
