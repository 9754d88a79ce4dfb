/*
 * Fills a TrendView from the saved device's log: onRefreshData reads the unit, type and saved
 * address from UserConfig, turns each log row into a time and a value, and passes both arrays with
 * fixed y limits. onResume registers the screen in MyApplication and redraws; onPause clears that,
 * so outside calls reach it only while it is in front.
 */
package tw.com.quametia.thermometer;

import android.os.Bundle;

import java.util.List;

import tw.com.quametia.thermometer.database.LogList;
import tw.com.quametia.thermometer.database.UserConfig;
import tw.com.quametia.thermometer.model.DbLogData;

/**
 * Charts the saved device's log over time: TREND_TYPE 0 is temperature in the current unit and
 * type, 1 is humidity. DataReceiver calls onRefreshData on every new reading.
 */
public class TrendActivity extends CommonActivity {
    private int mTrendType;
    private TrendView mTrendView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trend);

        initTitleView();
        enableBackBotton(true);
        setTitleProgressBarVisible(false);

        // A missing extra gives 0, so temperature is the default; any other number charts
        // humidity.
        mTrendType = getIntent().getIntExtra("TREND_TYPE", 0);
        setTitle(mTrendType == 0 ? "Temperature" : "Humidity");
        mTrendView = findViewById(R.id.trendView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MyApplication) getApplication()).mTrendActivity = this;
        // Redraws on every return, so readings logged while the screen was paused show up.
        onRefreshData();
    }

    @Override
    protected void onPause() {
        ((MyApplication) getApplication()).mTrendActivity = null;
        super.onPause();
    }

    public void onRefreshData() {
        String unit = UserConfig.getUnit(context);
        String type = UserConfig.getType(context);
        List<DbLogData> logs = LogList.getLog(context, UserConfig.getBleMacAddress(context));

        long[] times = new long[logs.size()];
        float[] values = new float[logs.size()];
        for (int i = 0; i < logs.size(); i++) {
            DbLogData data = logs.get(i);
            times[i] = data.getTime();
            values[i] = mTrendType == 0 ? data.getTemperature(unit, type) : data.getHumidity();
        }

        // Temperature uses the limits Range gives for the current unit and type; humidity always
        // spans 0 to 100 percent.
        if (mTrendType == 0) {
            mTrendView.setData(times, values, Range.getMin(unit, type), Range.getMax(unit, type));
        } else {
            mTrendView.setData(times, values, 0, 100);
        }
    }
}
