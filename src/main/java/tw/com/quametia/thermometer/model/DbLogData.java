package tw.com.quametia.thermometer.model;

import tw.com.quametia.thermometer.Type;
import tw.com.quametia.thermometer.Unit;

public class DbLogData {
    private float mTempC;
    private float mWetblubC;
    private float mDewpointC;
    private float mTempF;
    private float mWetblubF;
    private float mDewpointF;
    private float mHumidity;

    private long mTime;

    /**
     * The fourth parameter is the Fahrenheit temperature, despite its name.
     */
    public DbLogData(float tempC, float wetblubC, float dewpointC,
                     float dewpointFtempF, float wetblubF, float dewpointF, float humidify, long time) {

        mTempC = tempC;
        mWetblubC = wetblubC;
        mDewpointC = dewpointC;
        mTempF = dewpointFtempF;
        mWetblubF = wetblubF;
        mDewpointF = dewpointF;
        mHumidity = humidify;

        mTime = time;
    }

    public float getHumidity() {
        return mHumidity;
    }

    public long getTime() {
        return mTime;
    }

    /**
     * Any symbol other than "°C" selects Fahrenheit. An unknown mode returns 0, and a null symbol
     * or mode throws.
     */
    public float getTemperature(String tempSymbol, String thermoMode) {
        if (tempSymbol.equals(Unit.C)) {
            switch (thermoMode) {
                case Type.C_F:
                    return mTempC;
                case Type.WET:
                    return mWetblubC;
                case Type.DEW:
                    return mDewpointC;
            }
        } else {
            switch (thermoMode) {
                case Type.C_F:
                    return mTempF;
                case Type.WET:
                    return mWetblubF;
                case Type.DEW:
                    return mDewpointF;
            }
        }

        return 0;
    }

}
