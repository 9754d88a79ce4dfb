/*
 * Tests LogList directly: readings are kept per device address, a read returns at most the newest
 * 300 rows oldest first, and MainActivity's pause and resume delete rows older than three days.
 */
package tw.com.quametia.thermometer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import tw.com.quametia.thermometer.database.LogList;
import tw.com.quametia.thermometer.model.DbLogData;

public class LogListTest extends AppTestBase {
    private static final long DAY = 24 * 3600 * 1000L;

    private void log(String mac, float tempC, long time) {
        // One value fills all six temperature columns, so any unit and type read back the same
        // number; humidity is fixed at 50.00.
        String t = String.valueOf(tempC);
        LogList.setLog(app, t, t, t, t, t, t, "50.00", mac, time);
    }

    @Test
    public void logKeepsReadingsPerDeviceAndReadsTheNewest300OldestFirst() {
        long now = System.currentTimeMillis();
        // 305 rows with rising times: the five oldest, 0 to 4, fall outside the newest 300, so the
        // first row read has temperature 5 and the last has time now+304.
        for (int i = 0; i < 305; i++) {
            log(MAC, i, now + i);
        }
        log("11:22:33:44:55:66", 99, now);

        List<DbLogData> logs = LogList.getLog(app, MAC);
        assertEquals(300, logs.size());
        assertEquals(5f, logs.get(0).getTemperature("\u00b0C", "\u00b0C/\u00b0F"), 0);
        assertEquals(now + 304, logs.get(299).getTime());
        assertEquals(50f, logs.get(299).getHumidity(), 0);
        assertEquals(1, LogList.getLog(app, "11:22:33:44:55:66").size());
    }

    @Test
    public void resumeDeletesRowsOlderThanThreeDays() {
        ActivityController<MainActivity> main = launch();
        long now = System.currentTimeMillis();
        log(MAC, 1, now - 3 * DAY - 60000);
        log(MAC, 2, now - 3 * DAY + 60000);
        log(MAC, 3, now);

        main.pause().resume();
        List<DbLogData> logs = LogList.getLog(app, MAC);
        assertEquals(2, logs.size());
        assertEquals(2f, logs.get(0).getTemperature("\u00b0C", "\u00b0C/\u00b0F"), 0);
    }
}
