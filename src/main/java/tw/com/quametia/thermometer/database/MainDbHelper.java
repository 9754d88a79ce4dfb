package tw.com.quametia.thermometer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database. LogList calls onCreate on every first open, so it only creates what
 * is missing.
 */
public class MainDbHelper extends SQLiteOpenHelper {
    public static final Object lockObject = new Object();

    private static final String DATABASE_NAME = "thermometer.db";
    private static final int DATABASE_VERSION = 1;

    public MainDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Readings keep the text LogList binds; the times are integers, so deleteOldLogs compares numbers.
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS LogList ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "TEMP_C TEXT, WETBULB_C TEXT, DEWPOINT_C TEXT, "
                + "TEMP_F TEXT, WETBULB_F TEXT, DEWPOINT_F TEXT, "
                + "HUMIDITY TEXT, MAC_ADDR TEXT, "
                + "SHOW_TIME INTEGER, SAVE_TIME INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
