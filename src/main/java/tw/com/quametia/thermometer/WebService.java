package tw.com.quametia.thermometer;

import android.content.Context;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts debug messages to the debug web service named by R.string.debug_service_url.
 */
public class WebService {

    // Blocks on the network, so callers run it on a worker thread. Failures are logged only.
    public static void debug(Context context, String message) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(context.getString(R.string.debug_service_url));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            OutputStream os = connection.getOutputStream();
            os.write(message.getBytes("UTF-8"));
            os.close();
            Log.d("WebService", "debug: " + connection.getResponseCode());
        } catch (Exception e) {
            Log.e("WebService", "debug failed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
