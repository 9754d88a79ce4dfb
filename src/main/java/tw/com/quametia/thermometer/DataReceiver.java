/*
 * Forwards any received broadcast to the TrendActivity held in MyApplication.mTrendActivity by
 * calling onRefreshData, and ignores it while that field is null.
 */
package tw.com.quametia.thermometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DataReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MyApplication application = ((MyApplication) (context.getApplicationContext()));
        TrendActivity activity = application.mTrendActivity;

        if (activity == null) {
            return;
        }

        activity.onRefreshData();
    }
}
