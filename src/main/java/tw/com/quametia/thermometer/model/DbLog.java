/*
 * Serializable holder of a numeric _id and a message string.
 */
package tw.com.quametia.thermometer.model;

import java.io.Serializable;

public class DbLog implements Serializable {
    private static final long serialVersionUID = -2737065103251426619L;

    public Number _id;
    public String message;
}
