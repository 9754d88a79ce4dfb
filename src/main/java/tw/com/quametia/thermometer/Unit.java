/*
 * Unit labels; Range treats any unit not equal to C as Fahrenheit.
 */
package tw.com.quametia.thermometer;

public class Unit {
    public static final String C = "°C";
    public static final String F = "°F";
}
