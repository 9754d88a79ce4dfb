/*
 * Gives default minimum and maximum values for each measurement type in Celsius or Fahrenheit.
 * Each Fahrenheit bound is the Celsius bound converted, for example -50 °C to -58 °F and 60 °C to
 * 140 °F.
 */
package tw.com.quametia.thermometer;

public class Range {
    // °C/°F min max
    final static float RANGE_C_C_F_MIN = -20.0f;
    final static float RANGE_C_C_F_MAX = 60.0f;
    final static float RANGE_F_C_F_MIN = -4.0f;
    final static float RANGE_F_C_F_MAX = 140.0f;

    // dew min max
    final static float RANGE_C_DEW_MIN = -50.0f;
    final static float RANGE_C_DEW_MAX = 60.0f;
    final static float RANGE_F_DEW_MIN = -58.0f;
    final static float RANGE_F_DEW_MAX = 140.0f;

    // wet min max
    final static float RANGE_C_WET_MIN = -20.0f;
    final static float RANGE_C_WET_MAX = 60.0f;
    final static float RANGE_F_WET_MIN = -4.0f;
    final static float RANGE_F_WET_MAX = 140.0f;

    /**
     * Any unit other than Unit.C is read as Fahrenheit, and a type that matches no case returns 0;
     * a null unit or type throws a NullPointerException. Example: getMax("°F", Type.DEW) takes the
     * else branch and returns 140.
     */
    public static float getMax(String currentUnit, String currentType) {
        float maxDefault = 0;
        // C
        if (currentUnit.equals(Unit.C)) {
            switch (currentType) {
                case Type.C_F:
                    maxDefault = RANGE_C_C_F_MAX;
                    break;
                case Type.DEW:
                    maxDefault = RANGE_C_DEW_MAX;
                    break;
                case Type.WET:
                    maxDefault = RANGE_C_WET_MAX;
                    break;
            }
        } else {
            // F
            switch (currentType) {
                case Type.C_F:
                    maxDefault = RANGE_F_C_F_MAX;
                    break;
                case Type.DEW:
                    maxDefault = RANGE_F_DEW_MAX;
                    break;
                case Type.WET:
                    maxDefault = RANGE_F_WET_MAX;
                    break;
            }
        }
        return maxDefault;
    }

    /**
     * Mirrors getMax with the lower bounds: getMin(Unit.C, Type.DEW) returns -50, and an unknown
     * type still gives 0.
     */
    public static float getMin(String currentUnit, String currentType) {
        float minDefault = 0;
        // C
        if (currentUnit.equals(Unit.C)) {
            switch (currentType) {
                case Type.C_F:
                    minDefault = RANGE_C_C_F_MIN;
                    break;
                case Type.DEW:
                    minDefault = RANGE_C_DEW_MIN;
                    break;
                case Type.WET:
                    minDefault = RANGE_C_WET_MIN;
                    break;
            }
        } else {
            // F
            switch (currentType) {
                case Type.C_F:
                    minDefault = RANGE_F_C_F_MIN;
                    break;
                case Type.DEW:
                    minDefault = RANGE_F_DEW_MIN;
                    break;
                case Type.WET:
                    minDefault = RANGE_F_WET_MIN;
                    break;
            }
        }
        return minDefault;
    }
}
