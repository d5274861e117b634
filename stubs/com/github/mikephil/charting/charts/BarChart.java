// Stand-in for MPAndroidChart, which no registry serves: a plain bar chart with the members that
// this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/** Bars grow upwards from the x axis, one column per x value. */
public class BarChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final AxisBase xAxis = new AxisBase();
    private final AxisBase axisLeft = new AxisBase();
    private final AxisBase axisRight = new AxisBase();
    private final ComponentBase legend = new ComponentBase();
    private BarData data;
    private String description;
    private boolean drawValueAboveBar = true;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected boolean isHorizontal() { return false; }

    public BarData getData() { return data; }
    public void setData(BarData data) { this.data = data; invalidate(); }
    /**
     * The description is a plain String in this stub, whereas MPAndroidChart's getDescription and
     * setDescription use a Description object.
     */
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public ComponentBase getLegend() { return legend; }
    public AxisBase getXAxis() { return xAxis; }
    public AxisBase getAxisLeft() { return axisLeft; }
    public AxisBase getAxisRight() { return axisRight; }
    public void setDrawValueAboveBar(boolean drawValueAboveBar) { this.drawValueAboveBar = drawValueAboveBar; }

    public void clear() {
        data = null;
        invalidate();
    }

    /** Draws at once: this chart does not animate. */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) return;
        float textSize = 12f * getResources().getDisplayMetrics().scaledDensity;
        float margin = textSize * 6;
        float slots = 0;
        for (IBarDataSet set : data.getDataSets()) {
            for (BarEntry entry : set.getEntries()) slots = Math.max(slots, entry.getX() + 1);
        }
        if (slots == 0) return;
        boolean horizontal = isHorizontal();
        float length = (horizontal ? getWidth() : getHeight()) - margin;
        float slot = ((horizontal ? getHeight() : getWidth()) - margin) / slots;
        // Bar lengths scale only by the left axis's set minimum and maximum, which start at 0 and
        // 1 in this stub's AxisBase, whereas MPAndroidChart works the axis range out from the data
        // unless it is set.
        float range = Math.max(axisLeft.getAxisMaximum() - axisLeft.getAxisMinimum(), 1f);
        paint.setTextSize(textSize);
        if (axisLeft.isEnabled()) {
            paint.setColor(axisLeft.getTextColor());
            String max = axisLeft.getValueFormatter().getAxisLabel(axisLeft.getAxisMaximum(), axisLeft);
            if (horizontal) canvas.drawText(max, getWidth() - paint.measureText(max), textSize, paint);
            else canvas.drawText(max, 0, textSize, paint);
        }
        for (IBarDataSet set : data.getDataSets()) {
            for (BarEntry entry : set.getEntries()) {
                float size = (entry.getY() - axisLeft.getAxisMinimum()) / range * length;
                float start = (horizontal ? 0 : margin) + entry.getX() * slot + slot * 0.1f;
                float end = start + slot * 0.8f;
                paint.setColor(set.getColor());
                if (horizontal) canvas.drawRect(margin, start, margin + size, end, paint);
                else canvas.drawRect(start, getHeight() - margin - size, end, getHeight() - margin, paint);
                String value = data.getValueFormatter().getBarLabel(entry);
                String label = xAxis.getValueFormatter().getAxisLabel(entry.getX(), xAxis);
                paint.setTextSize(set.getValueTextSize() * getResources().getDisplayMetrics().scaledDensity);
                paint.setColor(set.getValueTextColor());
                if (value != null) {
                    if (horizontal) canvas.drawText(value, margin + 4, (start + end + textSize) / 2, paint);
                    else canvas.drawText(value, start, getHeight() - margin - (drawValueAboveBar ? size : textSize), paint);
                }
                paint.setTextSize(textSize);
                paint.setColor(xAxis.getTextColor());
                if (label != null && xAxis.isEnabled()) {
                    if (horizontal) canvas.drawText(label, 0, (start + end + textSize) / 2, paint);
                    else canvas.drawText(label, start, getHeight() - margin + textSize * 1.5f, paint);
                }
            }
        }
        if (description != null) canvas.drawText(description, 0, getHeight() - 4, paint);
    }
}
