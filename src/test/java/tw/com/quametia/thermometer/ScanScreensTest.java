/*
 * Robolectric tests of the two device lists: BleListActivity, fed by ThermometerStandIn
 * advertisements, and BluetoothListActivity, fed by classic discovery broadcasts. Each test reads
 * the rows through the list's adapter, taps one row, then checks the MAC saved in UserConfig and
 * that the screen finishes. Every screen is built through open(), and closeScreens tears it down
 * after the test so that no scan timer runs into the next test. The launch, idle and waitFor
 * helpers and the thermometer and MAC fields come from AppTestBase.
 */
package tw.com.quametia.thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import tw.com.quametia.thermometer.database.UserConfig;
import tw.com.quametia.thermometer.host.ThermometerStandIn;

public class ScanScreensTest extends AppTestBase {

    /**
     * Filled only by open(); a screen built any other way is not torn down by closeScreens.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** Opens a screen that is closed, its scan timer with it, when the test ends. */
    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen;
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens) {
            // The screens go back down the lifecycle in order: pause, then stop, then destroy.
            screen.pause().stop().destroy();
        }
    }

    /** Waits for the scan timer's tick to start the given scan cycle, then lets the devices advertise into it. */
    private static void scanCycle(BleListActivity scan, int cycle, ThermometerStandIn... devices) throws InterruptedException {
        // scanCounter is private to BleListActivity and is read by reflection. Waiting until it
        // equals cycle makes the advertisements land in that cycle and not the one before, which
        // the drop test depends on.
        waitFor("scan cycle " + cycle, () -> ReflectionHelpers.<Integer>getField(scan, "scanCounter") == cycle);
        for (ThermometerStandIn device : devices) {
            device.advertise(-60);
        }
        idle();
    }

    /**
     * Builds a fresh row view from the adapter and joins its two text lines as "title / subtitle",
     * e.g. "Kitchen / 11:22:33:44:55:02  RSSI: -60". The asserts compare whole strings in that
     * form.
     */
    private static String row(ListView list, int position) {
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(android.R.id.text1)).getText() + " / "
                + ((TextView) view.findViewById(android.R.id.text2)).getText();
    }

    @Test
    public void bleScanOpensByItselfListsNamedDevicesAndReturnsTheTappedOne() throws Exception {
        MainActivity main = launch().get();
        Intent scanIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        // At launch the main screen starts the scan screen for a result on its own.
        assertEquals(BleListActivity.class.getName(), scanIntent.getComponent().getClassName());
        BleListActivity scan = open(BleListActivity.class, scanIntent).get();
        // Opened this way, the back button is hidden. The end of this test opens the screen from
        // the title button, where the button shows.
        assertEquals(View.GONE, scan.findViewById(R.id.backButtonImageButton).getVisibility());

        ThermometerStandIn unnamed = new ThermometerStandIn("", "11:22:33:44:55:01");
        ThermometerStandIn aliased = new ThermometerStandIn("", "11:22:33:44:55:02");
        shadowOf(aliased.device).setAlias("Kitchen");
        // Four advertisements are heard but only two rows are listed. The thermometer's two
        // advertisements share one row. The device with an empty name and no alias is left out.
        // The aliased device is listed under its alias.
        scanCycle(scan, 1, thermometer, thermometer, unnamed, aliased);
        ListView list = scan.findViewById(R.id.listView);
        assertEquals(2, list.getCount());
        // Row order is not fixed, so the thermometer's row is found from the first row's text and
        // the other row is at 1 - position.
        int position = row(list, 0).startsWith("BLE Thermometer") ? 0 : 1;
        assertEquals("BLE Thermometer / " + MAC + "  RSSI: -60", row(list, position));
        assertEquals("Kitchen / 11:22:33:44:55:02  RSSI: -60", row(list, 1 - position));

        // Tapping the thermometer row saves its MAC, sets RESULT_OK and finishes the screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        assertEquals(MAC, UserConfig.getBleMacAddress(app));
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertTrue(scan.isFinishing());

        // From the title's right button the scan screen shows its back button.
        main.findViewById(R.id.rightButtonImageButton).performClick();
        Intent again = shadowOf(main).getNextStartedActivityForResult().intent;
        BleListActivity second = open(BleListActivity.class, again).get();
        assertEquals(View.VISIBLE, second.findViewById(R.id.backButtonImageButton).getVisibility());
    }

    @Test
    public void bleScanDropsDevicesNotSeenInTheLastCycle() throws Exception {
        ThermometerStandIn other = new ThermometerStandIn("Other", "11:22:33:44:55:03");
        // Built with a null intent; this test needs no extras.
        ActivityController<BleListActivity> scan = open(BleListActivity.class, null);
        ListView list = scan.get().findViewById(R.id.listView);
        scanCycle(scan.get(), 1, thermometer, other);
        assertEquals(2, list.getCount());

        // Each resume restarts the scan timer, whose first tick starts a new cycle.
        scan.pause().resume();
        scanCycle(scan.get(), 2, thermometer);
        // "Other" was last heard in cycle 1. It is still listed during cycle 2 and gone in cycle
        // 3, so a row survives one cycle without an advertisement.
        assertEquals(2, list.getCount());
        scan.pause().resume();
        scanCycle(scan.get(), 3, thermometer);
        assertEquals(1, list.getCount());
        assertTrue(row(list, 0).startsWith("BLE Thermometer"));
    }

    @Test
    public void classicScanListsBleSlaveDevicesAndSavesTheTappedOne() {
        BluetoothListActivity screen = open(BluetoothListActivity.class, null).get();
        // Sent as the system reports discovery: a start broadcast, then one ACTION_FOUND per
        // device with its RSSI.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        found(new ThermometerStandIn("BLE SLAVE 01", "11:22:33:44:55:04").device, (short) -70);
        found(new ThermometerStandIn("Headset", "11:22:33:44:55:05").device, (short) -40);
        idle();

        ListView list = screen.findViewById(R.id.listView);
        // The headset is left out though it is stronger at -40. Only the "BLE SLAVE" device is
        // listed.
        assertEquals(1, list.getCount());
        assertEquals("BLE SLAVE 01 / 11:22:33:44:55:04  RSSI: -70", row(list, 0));

        // The 5 s timer's tick during the next discovery keeps what the last one found.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        idle();
        ReflectionHelpers.callInstanceMethod(screen, "startDiscovery");
        assertEquals(1, list.getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The classic device's address is saved under the same BLE MAC setting the BLE scan uses.
        assertEquals("11:22:33:44:55:04", UserConfig.getBleMacAddress(app));
        assertTrue(screen.isFinishing());
    }

    /**
     * Carries the RSSI as a short under the standard extras, as Android does for a found device.
     */
    private void found(BluetoothDevice device, short rssi) {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, rssi));
    }
}
