package tw.com.quametia.thermometer;

/**
 * The measurement types that Range, DbLogData and MainActivity switch on.
 */
public class Type {
    public static final String C_F = "°C/°F";
    public static final String DEW = "DEW";
    public static final String WET = "WET";
}
