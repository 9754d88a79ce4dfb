/*
 * Maps a battery level code onto the drawable resource id for the matching battery icon, with no
 * state kept between calls.
 */
package tw.com.quametia.thermometer;

public class Battery {
    public static final int EMPTY = 0;
    public static final int LOW = 1;
    public static final int HALF = 2;
    public static final int FULL = 3;

    public static int updateBatteryIcon(int batteryLevel) {
        int batteryIconResId;
        switch (batteryLevel) {
            case EMPTY:
                batteryIconResId = R.drawable.battery_empty;
                break;
            case LOW:
                batteryIconResId = R.drawable.battery_low;
                break;
            case HALF:
                batteryIconResId = R.drawable.battery_half;
                break;
            case FULL:
                batteryIconResId = R.drawable.battery_full;
                break;
            // Any code outside 0–3, such as 7 or -1, falls back to the half icon instead of
            // failing.
            default:
                batteryIconResId = R.drawable.battery_half;
        }
        return batteryIconResId;
    }
}
