package tw.com.quametia.thermometer;

import android.app.Application;

/**
 * Holds the trend screen while it is shown, so DataReceiver can reach it.
 */
public class MyApplication extends Application {
    public TrendActivity mTrendActivity = null;
}
