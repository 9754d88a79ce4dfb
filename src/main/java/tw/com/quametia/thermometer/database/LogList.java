/*
 * Stores and reads thermometer log rows in the LogList SQLite table, keyed by device address.
 * Every public method is synchronized on the class; each gets a writable handle through getDb,
 * runs one SQL statement and closes the handle before returning. getDb lazily builds a helper on
 * its first call for each flag value and runs its onCreate once before handing out handles. setLog
 * writes one reading with two time columns, getLog returns up to 300 of a device's newest rows
 * oldest-first, and the delete methods prune by age or clear the table.
 */
package tw.com.quametia.thermometer.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tw.com.quametia.thermometer.model.DbLogData;

public final class LogList {

    /**
     * One helper for each value of writeFlag; each is created on the first getDb call with that
     * flag and then kept in these static fields, since nothing shown resets them.
     */
    private static MainDbHelper writeDbHelper = null;
    private static MainDbHelper readDbHelper = null;

    public static synchronized SQLiteDatabase getDb(Context context, boolean writeFlag) {

        // Besides the class lock, this also locks MainDbHelper.lockObject, so any other code that
        // locks that object waits while a helper is created or opened.
        synchronized (MainDbHelper.lockObject) {
            SQLiteDatabase db;
            if (writeFlag == true) {
                if (writeDbHelper == null) {
                    writeDbHelper = new MainDbHelper(context);
                    db = writeDbHelper.getWritableDatabase();
                    // On first creation onCreate is called directly on a writable handle, which is
                    // then closed before a fresh handle is opened and returned.
                    writeDbHelper.onCreate(db);
                    db.close();
                }
                return writeDbHelper.getWritableDatabase();
            } else {
                if (readDbHelper == null) {
                    readDbHelper = new MainDbHelper(context);
                    // The read helper's first opening is also writable, so onCreate can run on it;
                    // later calls take the readable branch below.
                    db = readDbHelper.getWritableDatabase();
                    readDbHelper.onCreate(db);
                    db.close();
                }
                return readDbHelper.getReadableDatabase();
            }
        }
    }

    public static synchronized void setLog(final Context context,
                                           final String temperatureC,
                                           final String wetBulbC,
                                           final String dewpointC,
                                           final String temperatureF,
                                           final String wetBulbF,
                                           final String dewpointF,
                                           final String humidity,
                                           final String macaddress,
                                           final long time) {

        SQLiteDatabase db = LogList.getDb(context, true);

        // SHOW_TIME keeps the raw time and SAVE_TIME keeps time / 1000. For example, 1234567
        // stores 1234567 and 1234. deleteOldLogs compares SAVE_TIME with seconds.
        String sql = "INSERT INTO LogList " +
                "(TEMP_C, WETBULB_C, DEWPOINT_C, TEMP_F, WETBULB_F, DEWPOINT_F, HUMIDITY, MAC_ADDR, SHOW_TIME, SAVE_TIME) " +

                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        // Values are bound as text, as the quoted literals were
        db.execSQL(sql, new Object[]{
                String.valueOf(temperatureC),
                String.valueOf(wetBulbC),
                String.valueOf(dewpointC),
                String.valueOf(temperatureF),
                String.valueOf(wetBulbF),
                String.valueOf(dewpointF),
                String.valueOf(humidity),
                String.valueOf(macaddress),
                String.valueOf(time),
                String.valueOf(time / 1000)
        });
        // The handle is closed after each call, so every method reopens through getDb.
        db.close();
    }

    public static synchronized List<DbLogData> getLog(Context context, String macaddress) {

        SQLiteDatabase db = LogList.getDb(context, true);

        List<DbLogData> datas = new ArrayList<>();

        // By highest _id, so with 500 rows for one address only the 300 with the largest _id are
        // read, newest first.
        String sql = "SELECT TEMP_C, WETBULB_C, DEWPOINT_C, TEMP_F, WETBULB_F, DEWPOINT_F, HUMIDITY, SHOW_TIME FROM LogList WHERE MAC_ADDR=?"
                + " ORDER BY _id DESC LIMIT 300";

        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(macaddress)});

        // With no matching rows moveToFirst leaves the cursor past the end, so the loop never runs
        // and an empty list comes back.
        c.moveToFirst();
        while (!c.isAfterLast()) {

            // Columns are looked up by name, and the text written by setLog is read back as float,
            // or as long for SHOW_TIME.
            float temperatureC = c.getFloat(c.getColumnIndex("TEMP_C"));
            float wetbulbC = c.getFloat(c.getColumnIndex("WETBULB_C"));
            float dewpointC = c.getFloat(c.getColumnIndex("DEWPOINT_C"));

            float temperatureF = c.getFloat(c.getColumnIndex("TEMP_F"));
            float wetbulbF = c.getFloat(c.getColumnIndex("WETBULB_F"));
            float dewpointF = c.getFloat(c.getColumnIndex("DEWPOINT_F"));

            float humidity = c.getFloat(c.getColumnIndex("HUMIDITY"));

            long time = c.getLong(c.getColumnIndex("SHOW_TIME"));

            datas.add(new DbLogData(temperatureC, wetbulbC, dewpointC, temperatureF, wetbulbF, dewpointF, humidity, time));

            c.moveToNext();
        }

        c.close();
        db.close();

        // Turns newest-first into oldest-first, so callers get at most 300 readings in
        // chronological order.
        Collections.reverse(datas);

        return datas;
    }

    // Removes entries saved more than three days (259200 s) ago
    public static synchronized void deleteOldLogs(final Context context) {

        SQLiteDatabase db = LogList.getDb(context, true);
        // strftime('%s','now') yields the current time in Unix seconds, the unit SAVE_TIME is
        // stored in.
        String sql = "DELETE FROM LogList WHERE SAVE_TIME <= ((strftime('%s','now') - strftime(259200)))";
        db.execSQL(sql);
        db.close();
    }

    public static synchronized void deleteAllLogs(final Context context) {

        SQLiteDatabase db = LogList.getDb(context, true);
        // Removes rows for every device address at once; the table itself is kept.
        String sql = "DELETE FROM LogList";
        db.execSQL(sql);
        db.close();
    }
}
