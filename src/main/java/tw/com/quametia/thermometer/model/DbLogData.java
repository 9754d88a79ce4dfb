package tw.com.quametia.thermometer.model;

import tw.com.quametia.thermometer.Type;
import tw.com.quametia.thermometer.Unit;

/**
 * Holds one reading as read back by LogList.getLog: temperature, wet bulb and dew point, each in
 * Celsius and in Fahrenheit, plus humidity and the raw SHOW_TIME value. Fields are set only in the
 * constructor, and getTemperature picks one of the six temperatures by unit and mode.
 */
public class DbLogData {
    private float mTempC;
    private float mWetbulbC;
    private float mDewpointC;
    private float mTempF;
    private float mWetbulbF;
    private float mDewpointF;
    private float mHumidity;

    private long mTime;

    public DbLogData(float tempC, float wetbulbC, float dewpointC,
                     float tempF, float wetbulbF, float dewpointF, float humidity, long time) {

        mTempC = tempC;
        mWetbulbC = wetbulbC;
        mDewpointC = dewpointC;
        mTempF = tempF;
        mWetbulbF = wetbulbF;
        mDewpointF = dewpointF;
        mHumidity = humidity;

        mTime = time;
    }

    public float getHumidity() {
        return mHumidity;
    }

    public long getTime() {
        return mTime;
    }

    /**
     * Any symbol other than Unit.C selects the Fahrenheit set. For example, Unit.C with Type.DEW
     * returns the Celsius dew point. A mode matching none of the three cases falls through to 0.
     */
    public float getTemperature(String tempSymbol, String thermoMode) {
        if (tempSymbol.equals(Unit.C)) {
            switch (thermoMode) {
                case Type.C_F:
                    return mTempC;
                case Type.WET:
                    return mWetbulbC;
                case Type.DEW:
                    return mDewpointC;
            }
        } else {
            switch (thermoMode) {
                case Type.C_F:
                    return mTempF;
                case Type.WET:
                    return mWetbulbF;
                case Type.DEW:
                    return mDewpointF;
            }
        }

        return 0;
    }

}
