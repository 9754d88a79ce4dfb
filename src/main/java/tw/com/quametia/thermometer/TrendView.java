/*
 * Draws a line chart: setData stores the time and value arrays and the y limits, then invalidates;
 * onDraw maps each point into the padded area, joins neighbours with segments and marks each point
 * with a dot. A value equal to min sits on the x axis and one equal to max at the top. Axes and
 * both limit labels are drawn even with no data.
 */
package tw.com.quametia.thermometer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A line chart of values over time, drawn between the fixed y limits min and max.
 */
public class TrendView extends View {
    private static final int PADDING = 60;

    /**
     * Replaced as a whole by setData; onDraw indexes times and values with one counter, so both
     * need the same length.
     */
    long[] times = new long[0];
    float[] values = new float[0];
    float min, max;

    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TrendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        axisPaint.setColor(Color.DKGRAY);
        axisPaint.setTextSize(28);
        linePaint.setColor(Color.rgb(0x15, 0x65, 0xC0));
        linePaint.setStrokeWidth(4);
    }

    public void setData(long[] times, float[] values, float min, float max) {
        this.times = times;
        this.values = values;
        this.min = min;
        this.max = max;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The y axis sits 60 px from the left and the x axis 60 px above the bottom, leaving room
        // for labels; top and right keep 30 px.
        float left = PADDING, top = PADDING / 2, right = getWidth() - PADDING / 2, bottom = getHeight() - PADDING;
        canvas.drawLine(left, top, left, bottom, axisPaint);
        canvas.drawLine(left, bottom, right, bottom, axisPaint);
        canvas.drawText(String.valueOf(max), 0, top + 10, axisPaint);
        canvas.drawText(String.valueOf(min), 0, bottom, axisPaint);
        if (values.length == 0) {
            return;
        }

        long start = times[0];
        // span is at least 1, so identical times don't divide by zero; with times 0, 50 and 100
        // the points land at left, the middle and right.
        long span = Math.max(times[times.length - 1] - start, 1);
        float prevX = 0, prevY = 0;
        for (int i = 0; i < values.length; i++) {
            float x = values.length == 1 ? left : left + (right - left) * (times[i] - start) / span;
            float y = bottom - (bottom - top) * (values[i] - min) / (max - min);
            if (i > 0) {
                canvas.drawLine(prevX, prevY, x, y, linePaint);
            }
            canvas.drawCircle(x, y, 4, linePaint);
            prevX = x;
            prevY = y;
        }
    }
}
