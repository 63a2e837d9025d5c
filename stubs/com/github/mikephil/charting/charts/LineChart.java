// Stand-in for the MPAndroidChart charting library (com.github.mikephil.charting), not served here.
// A small line chart view: it draws each data set as a line through its points, with an optional fill
// below, a dot on each point and the formatted value above it. No gestures, legend or description.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Draws each data set by mapping its entries linearly from the axis range onto the padded area
 * inside fixed dp margins. It then strokes the line over an optional fill and adds a dot, icon and
 * value label at each point. A single Paint is shared, so every drawing step sets its own style
 * and color first.
 */
public class LineChart extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    /**
     * Defaults to true here, while the library's default is false.
     */
    private boolean drawGridBackground = true;
    // The stand-in has no touch handling; these keep what was asked for.
    private boolean touchEnabled = true, dragEnabled = true, scaleEnabled = true, pinchZoom, dragDeceleration = true;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public void notifyDataSetChanged() {
        if (data != null) {
            data.notifyDataChanged();
        }
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDragDecelerationEnabled(boolean enabled) {
        dragDeceleration = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft() + dp(8), right = getWidth() - getPaddingRight() - dp(8);
        float top = getPaddingTop() + dp(20), bottom = getHeight() - getPaddingBottom() - dp(4);
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFF0F0F0);
            canvas.drawRect(left, top, right, bottom, paint);
        }
        // With null data the library draws its no-data text; this stub draws nothing beyond the
        // grid background.
        if (data == null || data.getDataSetCount() == 0 || right <= left || bottom <= top) {
            return;
        }
        float xMin = xAxis.getAxisMinimum(data.getXMin()), xMax = xAxis.getAxisMaximum(data.getXMax());
        float yMin = axisLeft.getAxisMinimum(data.getYMin()), yMax = axisLeft.getAxisMaximum(data.getYMax());
        float xRange = xMax > xMin ? xMax - xMin : 1f, yRange = yMax > yMin ? yMax - yMin : 1f;
        // Only the left axis is drawn, as one vertical line and two grid lines; the x axis, the
        // right axis and all axis labels are never drawn here, unlike the library.
        drawAxis(canvas, axisLeft, left, top, bottom);
        for (ILineDataSet set : data.getDataSets()) {
            List<Entry> values = set.getValues();
            if (values.isEmpty()) {
                continue;
            }
            Path line = new Path();
            float[] px = new float[values.size()], py = new float[values.size()];
            for (int i = 0; i < values.size(); i++) {
                px[i] = left + (values.get(i).getX() - xMin) / xRange * (right - left);
                py[i] = bottom - (values.get(i).getY() - yMin) / yRange * (bottom - top);
                if (i == 0) {
                    line.moveTo(px[i], py[i]);
                } else {
                    line.lineTo(px[i], py[i]);
                }
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(px[px.length - 1], bottom);
                fill.lineTo(px[0], bottom);
                fill.close();
                Drawable drawable = set.getFillDrawable();
                if (drawable != null) {
                    canvas.save();
                    canvas.clipPath(fill);
                    drawable.setBounds((int) left, (int) top, (int) right, (int) bottom);
                    drawable.draw(canvas);
                    canvas.restore();
                } else {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(set.getFillColor());
                    paint.setAlpha(85);
                    canvas.drawPath(fill, paint);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(line, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(dp(set.getValueTextSize()));
            paint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < px.length; i++) {
                Entry entry = values.get(i);
                paint.setColor(set.getColor());
                canvas.drawCircle(px[i], py[i], dp(3), paint);
                if (set.isDrawIconsEnabled() && entry.getIcon() != null) {
                    entry.getIcon().setBounds((int) (px[i] - dp(8)), (int) (py[i] - dp(24)), (int) (px[i] + dp(8)), (int) (py[i] - dp(8)));
                    entry.getIcon().draw(canvas);
                }
                paint.setColor(set.getValueTextColor());
                String label = set.getValueFormatter() != null ? set.getValueFormatter().getFormattedValue(entry.getY())
                        : String.valueOf(entry.getY());
                canvas.drawText(label, px[i], py[i] - dp(6), paint);
            }
        }
    }

    private void drawAxis(Canvas canvas, AxisBase axis, float left, float top, float bottom) {
        if (!axis.isEnabled()) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(axis.getGridColor());
        if (axis.isDrawAxisLineEnabled()) {
            canvas.drawLine(left, top, left, bottom, paint);
        }
        if (axis.isDrawGridLinesEnabled()) {
            canvas.drawLine(left, top, getWidth() - getPaddingRight(), top, paint);
            canvas.drawLine(left, bottom, getWidth() - getPaddingRight(), bottom, paint);
        }
    }
}
