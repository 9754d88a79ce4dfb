/*
 * Static helpers the screens share: a Handler on the main looper lets any thread post work, the
 * alert dialogs included; requestPermisions asks for whatever in PERMISSIONS is still denied; the
 * rest check the network, test strings, make folders and copy files. dbBluetooth and goHome are
 * plain static fields with no locking, visible to every caller in the process.
 */
package tw.com.quametia.thermometer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import tw.com.quametia.thermometer.model.DbBluetooth;

/**
 * App-wide helpers and shared state: the main-thread handler, dialogs, permissions and files.
 */
public class Global {
    public static DbBluetooth dbBluetooth = null;

    /**
     * Bound to the main looper, so every runnable passed to handlerPost or handlerPostDelay runs
     * on the UI thread, whichever thread posts it.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static boolean goHome = false;

    // Runtime permissions that BLE scanning and the export need.
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * An interruption is caught and printed, so the call can return before ms have passed.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void handlerPost(Runnable runnable) {
        handler.post(runnable);
    }

    public static void handlerPostDelay(Runnable runnable, long ms) {
        handler.postDelayed(runnable, ms);
    }

    // Shows a message dialog; posted to the main thread, so workers may call it.
    public static void alert(final Context context, final int message) {
        handlerPost(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.app_name)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
    }

    public static void startActivity(Context context, Intent intent) {
        context.startActivity(intent);
    }

    // Asks, with request code 200, for the permissions not granted yet.
    public static void requestPermisions(Activity activity) {
        // Below API 23 permissions are granted at install and checkSelfPermission and
        // requestPermissions don't exist, so nothing is asked.
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        // Only denied permissions are requested, and when none is missing no dialog appears; the
        // answer reaches the activity's onRequestPermissionsResult with code 200.
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            activity.requestPermissions(missing.toArray(new String[0]), 200);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager or no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isEmptyString(String value) {
        return value == null || value.equals("");
    }

    public static void createPath(String path) {
        File dir = new File(path);
        // mkdirs also creates missing parent folders; an existing folder is left alone.
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    // The folder on external storage that the FileProvider shares.
    public static String getAppSharePathName(Context context) {
        // Rebuilt on each call from the storage root and the package name; it names the folder but
        // does not create it.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + context.getPackageName();
    }

    public static void copyFileUsingStream(File source, File dest) throws IOException {
        InputStream is = new FileInputStream(source);
        OutputStream os = new FileOutputStream(dest);
        try {
            // Copies in 1 KB chunks until read returns -1; a 2500-byte source takes writes of
            // 1024, 1024 and 452 bytes.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } finally {
            is.close();
            os.close();
        }
    }

    public static void setGoHome(boolean value) {
        goHome = value;
    }

    public static boolean isGoHome() {
        return goHome;
    }
}
