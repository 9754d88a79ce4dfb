package tw.com.quametia.thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import tw.com.quametia.thermometer.database.LogList;
import tw.com.quametia.thermometer.database.UserConfig;
import tw.com.quametia.thermometer.host.DebugServiceStandIn;
import tw.com.quametia.thermometer.host.ThermometerStandIn;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsSavedSettingsClearsLogAsksPermissionsAndGreetsDebugService() throws Exception {
        // Settings and a logged row are saved before launch, so the test sees the restored
        // settings and the log cleared at start.
        UserConfig.setUnit(app, "\u00b0F");
        UserConfig.setType(app, "DEW");
        LogList.setLog(app, "1", "1", "1", "1", "1", "1", "1", MAC, System.currentTimeMillis());
        // Listens at the URL the app posts debug messages to and records each body; it is stopped
        // in finally so a failed assertion doesn't leave it running.
        DebugServiceStandIn debugService = new DebugServiceStandIn(app.getString(R.string.debug_service_url));
        try {
            MainActivity main = launch().get();

            assertEquals("Thermometer", text(main, R.id.titleTextView));
            assertEquals("Disconnected", text(main, R.id.connectStatusTextView));
            assertEquals("\u00b0F", text(main, R.id.unitTextView));
            assertEquals("DEW", text(main, R.id.typeTextView));
            // The switch is checked exactly when the unit is °F.
            assertTrue(((Switch) main.findViewById(R.id.switchBtn)).isChecked());
            assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
            assertEquals(0, LogList.getLog(app, MAC).size());

            ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
            assertEquals(200, request.requestCode);
            assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
            // A denial in the answer brings up the please-grant toast.
            main.onRequestPermissionsResult(200, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
            assertEquals(app.getString(R.string.please_grant_permission), ShadowToast.getTextOfLatestToast());

            // The greeting is posted from a worker thread, so the test waits for it.
            waitFor("the debug service's message", () -> !debugService.messages.isEmpty());
            assertEquals(Arrays.asList("start!!!"), debugService.messages);
        } finally {
            debugService.stop();
        }
    }

    @Test
    public void phoneWithoutBleIsToldAndTheScreenCloses() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Only create runs, and the BLE check there toasts and finishes the activity before any
        // later lifecycle step.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).create().get();

        assertEquals(app.getString(R.string.only_support_ble_device), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void returningFromScanConnectsAndADropReconnectsFiveSecondsLater() {
        MainActivity main = launchConnected();
        assertEquals("Connected", text(main, R.id.connectStatusTextView));
        assertEquals(app.getString(R.string.connected), ShadowToast.getTextOfLatestToast());
        send(KNOWN);

        // A drop resets the readout to dashes and makes no new client at once.
        thermometer.drop();
        idle();
        assertEquals("Disconnected", text(main, R.id.connectStatusTextView));
        assertEquals("- - - -", text(main, R.id.temperatureTextView));
        assertEquals("- - - -", text(main, R.id.humidityTextView));
        assertEquals(1, thermometer.clients.size());

        // The reconnect fires 5 s after the drop: at 4.9 s only the first client exists, at 5.0 s
        // a new one connects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(1, thermometer.clients.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Connected", text(main, R.id.connectStatusTextView));
        assertTrue(thermometer.clients.size() > 1);
        // Each reconnect closes the client it replaces, so clients do not pile up with the drops.
        assertEquals(1, thermometer.clients.stream().filter(gatt -> !shadowOf(gatt).isClosed()).count());
    }

    @Test
    public void noSavedDeviceOrTheAllFfAddressMakesNoAttempt() {
        MainActivity main = launch().get();
        returnFromScan(main);
        // The all-FF address counts as no saved device: returning from the scan opens no GATT link
        // to it or to the thermometer.
        UserConfig.setBleMacAddress(app, "FF:FF:FF:FF:FF:FF");
        // The right title button reopens the scan screen, whose result is then answered again.
        main.findViewById(R.id.rightButtonImageButton).performClick();
        returnFromScan(main);

        assertEquals(0, thermometer.clients.size());
        assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("FF:FF:FF:FF:FF:FF")).getBluetoothGatts().size());
    }

    @Test
    public void readingShowsTemperatureHumidityAndBattery() {
        MainActivity main = launchConnected();
        // sendReading builds a frame of 23.5 degrees, 45 percent and battery level 1, which maps
        // to the low-battery drawable.
        thermometer.sendReading(23.5, 45, 1);
        idle();

        assertEquals("23.50", text(main, R.id.temperatureTextView));
        assertEquals("45.00", text(main, R.id.humidityTextView));
        ImageView battery = main.findViewById(R.id.batteryImageView);
        assertEquals(R.drawable.battery_low, shadowOf(battery.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void frameRules() {
        MainActivity main = launchConnected();
        // Sign bits negate each value, in °C and °F; an out-of-range battery shows the half icon.
        byte[] signed = ThermometerStandIn.frame(new double[]{-25, -26, -30, -13, -14.8, -22}, 60, 7);
        send(signed);
        assertEquals("-25.00", text(main, R.id.temperatureTextView));
        ((Switch) main.findViewById(R.id.switchBtn)).setChecked(true);
        // The checked switch selects °F, so the same frame is sent again to read its °F field.
        send(signed);
        assertEquals("-13.00", text(main, R.id.temperatureTextView));
        assertEquals(R.drawable.battery_half, shadowOf(((ImageView) main.findViewById(R.id.batteryImageView)).getDrawable()).getCreatedFromResId());

        // A short frame, or one not headed 0x99 0x99, changes nothing.
        send(Arrays.copyOf(KNOWN, 18));
        // The wrong-head frame differs from KNOWN only in its second byte; the still-shown -13.00
        // proves both bad frames were dropped.
        byte[] wrongHead = KNOWN.clone();
        wrongHead[1] = 0x11;
        send(wrongHead);
        assertEquals("-13.00", text(main, R.id.temperatureTextView));

        // Values of 100 or more keep their decimal point: 40 \u00b0C is 104 \u00b0F.
        send(ThermometerStandIn.frame(40, 30, 3));
        // °F is still selected, so 40 °C shows as 104.00.
        assertEquals("104.00", text(main, R.id.temperatureTextView));
    }

    @Test
    public void unitAndTypeChoicesSaveUpdateTheValueAndHoldAfterRestart() {
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        UserConfig.setBleMacAddress(app, MAC);
        returnFromScan(main);

        int[] buttons = {R.id.dewButton, R.id.wetButton, R.id.c_fButton};
        // Each row gives the unit the switch selects, the type the button picks and the KNOWN
        // value expected: dew point 10 °C, wet bulb 59 °F, temperature 68 °F.
        String[][] shown = {{"\u00b0C", "DEW", "10.00"}, {"\u00b0F", "WET", "59.00"}, {"\u00b0F", "\u00b0C/\u00b0F", "68.00"}};
        for (int i = 0; i < buttons.length; i++) {
            ((Switch) main.findViewById(R.id.switchBtn)).setChecked(shown[i][0].equals("\u00b0F"));
            main.findViewById(buttons[i]).performClick();
            // A fresh frame follows each change so the readout shows the new choice.
            send(KNOWN);
            assertEquals(shown[i][0], text(main, R.id.unitTextView));
            assertEquals(shown[i][1], text(main, R.id.typeTextView));
            assertEquals(shown[i][2], text(main, R.id.temperatureTextView));
        }
        // Destroying and relaunching proves that the last choices, °F and °C/°F, come back from
        // UserConfig.
        controller.pause().stop().destroy();

        MainActivity restarted = launch().get();
        assertEquals("\u00b0F", text(restarted, R.id.unitTextView));
        assertEquals("\u00b0C/\u00b0F", text(restarted, R.id.typeTextView));
        assertTrue(((Switch) restarted.findViewById(R.id.switchBtn)).isChecked());
    }

    @Test
    public void updateIntervalIsChosenSavedShownAndGatesLogging() throws Exception {
        MainActivity main = launchConnected();
        main.findViewById(R.id.updateInterval).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        List<String> intervals = Arrays.asList(app.getResources().getStringArray(R.array.update_interval_array));
        assertEquals(intervals.size(), items.getCount());
        // Picks the item whose text is "1" rather than a fixed position, so reordering the array
        // doesn't break the test.
        shadowOf(items).performItemClick(intervals.indexOf("1"));
        assertEquals("Update interval: 1", text(main, R.id.updateInterval));
        assertEquals(1, UserConfig.getUpdateInterval(app));

        // Two frames within one second log a single row; after a full second's sleep the next
        // frame is logged, making two.
        send(KNOWN);
        send(KNOWN);
        assertEquals(1, LogList.getLog(app, MAC).size());
        Thread.sleep(1000);
        send(KNOWN);
        assertEquals(2, LogList.getLog(app, MAC).size());
    }
}
