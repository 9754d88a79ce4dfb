/*
 * Checks the limits Range gives and the value DbLogData.getTemperature picks for each unit (C, F)
 * and each type: the three Type constants and an unknown string.
 */
package tw.com.quametia.thermometer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import tw.com.quametia.thermometer.model.DbLogData;

/** The per unit and type rules that the main screen, the export and the trend rest on. */
public class RangeAndLogDataTest {
    /**
     * "other" is not a Type constant, and both tests expect 0 for it, so an unknown type gives
     * zero limits and a zero reading.
     */
    private static final String[] TYPES = {Type.C_F, Type.DEW, Type.WET, "other"};

    @Test
    public void rangeLimitsPerUnitAndType() {
        float[][] celsius = {{-20, 60}, {-50, 60}, {-20, 60}, {0, 0}};
        // Each row is the Celsius row converted, e.g. -20 °C gives -4 °F and 60 °C gives 140 °F.
        float[][] fahrenheit = {{-4, 140}, {-58, 140}, {-4, 140}, {0, 0}};
        for (int i = 0; i < TYPES.length; i++) {
            assertEquals(celsius[i][0], Range.getMin(Unit.C, TYPES[i]), 0);
            assertEquals(celsius[i][1], Range.getMax(Unit.C, TYPES[i]), 0);
            assertEquals(fahrenheit[i][0], Range.getMin(Unit.F, TYPES[i]), 0);
            assertEquals(fahrenheit[i][1], Range.getMax(Unit.F, TYPES[i]), 0);
        }
    }

    @Test
    public void logDataPicksTheValueOfUnitAndType() {
        // The values 1 to 8 are distinct, so each result shows which argument was picked: Celsius
        // takes the first, third and second; Fahrenheit takes the fourth, sixth and fifth.
        DbLogData data = new DbLogData(1, 2, 3, 4, 5, 6, 7, 8);
        float[] celsius = {1, 3, 2, 0};
        float[] fahrenheit = {4, 6, 5, 0};
        for (int i = 0; i < TYPES.length; i++) {
            assertEquals(celsius[i], data.getTemperature(Unit.C, TYPES[i]), 0);
            assertEquals(fahrenheit[i], data.getTemperature(Unit.F, TYPES[i]), 0);
        }
    }
}
