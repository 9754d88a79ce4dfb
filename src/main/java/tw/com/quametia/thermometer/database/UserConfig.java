/*
 * Keeps each setting under its own key in the private SharedPreferences file UserConfig; getters
 * fall back to defaults when nothing is saved: unit Unit.C, type Type.C_F, interval 5, count 0,
 * and an empty export path and address. Every setter commits synchronously, so the value is on
 * disk once the call returns.
 */
package tw.com.quametia.thermometer.database;

import android.content.Context;
import android.content.SharedPreferences;

import tw.com.quametia.thermometer.Type;
import tw.com.quametia.thermometer.Unit;

/**
 * The user's settings, kept in SharedPreferences so they survive a restart.
 */
public final class UserConfig {
    private static final String PREFS_NAME = "UserConfig";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String getString(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    private static void setString(Context context, String key, String value) {
        // commit blocks until the value is written, unlike apply, so a read right after, even from
        // a relaunched app, sees it.
        getPrefs(context).edit().putString(key, value).commit();
    }

    public static String getUnit(Context context) {
        return getString(context, "Unit", Unit.C);
    }

    public static void setUnit(Context context, String unit) {
        setString(context, "Unit", unit);
    }

    public static String getType(Context context) {
        return getString(context, "Type", Type.C_F);
    }

    public static void setType(Context context, String type) {
        setString(context, "Type", type);
    }

    // Seconds, one of update_interval_array.
    public static int getUpdateInterval(Context context) {
        return getPrefs(context).getInt("UpdateInterval", 5);
    }

    public static void setUpdateInterval(Context context, int seconds) {
        getPrefs(context).edit().putInt("UpdateInterval", seconds).commit();
    }

    public static String getExportPath(Context context) {
        return getString(context, "ExportPath", "");
    }

    public static void setExportPath(Context context, String path) {
        setString(context, "ExportPath", path);
    }

    public static int getDocCount(Context context) {
        return getPrefs(context).getInt("DocCount", 0);
    }

    public static void incDocCount(Context context) {
        // Reads the stored count and writes it plus one; from the default 0 the first call stores
        // 1.
        getPrefs(context).edit().putInt("DocCount", getDocCount(context) + 1).commit();
    }

    public static String getBleMacAddress(Context context) {
        // Returns the empty string until an address has been saved.
        return getString(context, "BleMacAddress", "");
    }

    public static void setBleMacAddress(Context context, String address) {
        setString(context, "BleMacAddress", address);
    }

    public static void setBleDeviceName(Context context, String name) {
        setString(context, "BleDeviceName", name);
    }
}
