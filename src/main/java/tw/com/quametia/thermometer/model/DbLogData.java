package tw.com.quametia.thermometer.model;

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
        if (tempSymbol.equals("°C")) {
            switch (thermoMode) {
                case "°C/°F":
                    return mTempC;
                case "WET":
                    return mWetblubC;
                case "DEW":
                    return mDewpointC;
            }
        } else {
            switch (thermoMode) {
                case "°C/°F":
                    return mTempF;
                case "WET":
                    return mWetblubF;
                case "DEW":
                    return mDewpointF;
            }
        }

        return 0;
    }

}
