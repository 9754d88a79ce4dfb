package tw.com.quametia.thermometer.database;

import android.content.Context;
import android.database.Cursor;

/**
 * Queries that hand their cursor to the caller, who closes it.
 */
public final class MainDB {

    // Every LogList column of the rows whose _id is above primaryKey, in _id order.
    public static Cursor geLogListPrimaryKeyList_Cursor(Context context, int primaryKey) {
        return LogList.getDb(context, false).rawQuery(
                "SELECT * FROM LogList WHERE _id > ? ORDER BY _id",
                new String[]{String.valueOf(primaryKey)});
    }
}
