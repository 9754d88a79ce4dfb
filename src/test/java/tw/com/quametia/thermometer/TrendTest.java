/*
 * Tests the trend screen opened from the main screen's trend button. Picking an item in the dialog
 * starts TrendActivity, whose TrendView exposes the plotted values together with min and max.
 * Readings sent while the screen is open are added to the chart. Once the screen is destroyed,
 * MyApplication.mTrendActivity is null, and a chart opened later still shows the readings logged
 * earlier.
 */
package tw.com.quametia.thermometer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tw.com.quametia.thermometer.database.UserConfig;
import tw.com.quametia.thermometer.host.ThermometerStandIn;

public class TrendTest extends AppTestBase {

    /**
     * Item 0 gives the temperature chart and item 1 the humidity chart, as the test below shows.
     * The intent the click starts is checked before TrendActivity is built from it.
     */
    private ActivityController<TrendActivity> openTrend(MainActivity main, int item) {
        main.findViewById(R.id.trendButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(item);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TrendActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TrendActivity.class, intent).setup();
    }

    @Test
    public void trendChartsThisDevicesLogAndRedrawsOnEachReading() throws Exception {
        // With °F and WET chosen, the chart plots the Fahrenheit wet-bulb value on the F/WET range
        // of -4 to 140, the same limits RangeAndLogDataTest expects.
        UserConfig.setUpdateInterval(app, 1);
        UserConfig.setUnit(app, "\u00b0F");
        UserConfig.setType(app, "WET");
        MainActivity main = launchConnected();
        send(KNOWN);

        ActivityController<TrendActivity> trend = openTrend(main, 0);
        TrendView chart = trend.get().findViewById(R.id.trendView);
        assertArrayEquals(new float[]{59f}, chart.values, 0);
        assertEquals(-4f, chart.min, 0);
        assertEquals(140f, chart.max, 0);

        // Waits out the 1 s update interval set above before sending the next reading.
        Thread.sleep(1000);
        // The values go °C, wet and dew, then the same three in °F, so 60.8 is the Fahrenheit
        // wet-bulb value the chart adds. The humidity is 42.
        send(ThermometerStandIn.frame(new double[]{21, 16, 11, 69.8, 60.8, 51.8}, 42, 3));
        assertArrayEquals(new float[]{59f, 60.8f}, chart.values, 0.001f);

        // Back returns to the main screen, and readings no longer reach the chart.
        trend.get().onBackPressed();
        assertTrue(trend.get().isFinishing());
        trend.pause().stop().destroy();
        assertNull(((MyApplication) app).mTrendActivity);

        // The humidity chart holds both readings, 40 and then 42, on a fixed range of 0 to 100.
        ActivityController<TrendActivity> humidity = openTrend(main, 1);
        TrendView humidityChart = humidity.get().findViewById(R.id.trendView);
        assertArrayEquals(new float[]{40f, 42f}, humidityChart.values, 0);
        assertEquals(0f, humidityChart.min, 0);
        assertEquals(100f, humidityChart.max, 0);
    }
}
