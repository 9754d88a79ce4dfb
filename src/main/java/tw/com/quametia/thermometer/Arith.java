package tw.com.quametia.thermometer;

/**
 * Stateless helper; its only method is static, so the public constructor is never needed.
 */
public class Arith {

    public Arith() {
    }

    /**
     * 提供乘法運算。
     *
     * @param v1
     *            被乘數
     * @param v2
     *            乘數
     * @return 兩個參數的積
     */
    public static double mul(double v1, double v2) {
        // Plain double product with no rounding, so binary floating-point error carries through.
        return v1 * v2;

    }

}
