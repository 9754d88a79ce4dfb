package tw.com.quametia.thermometer;

/**
 * The keys that Range switches on. Changing a string here without changing Range makes its limits
 * 0.
 */
public class Type {
    public static final String C_F = "°C/°F";
    public static final String DEW = "DEW";
    public static final String WET = "WET";
}
