// Stand-in for MPAndroidChart, which no registry serves: a plain bar chart with the members that
// this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

/** Bars grow from left to right, one row per x value, top to bottom. */
public class HorizontalBarChart extends BarChart {
    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean isHorizontal() { return true; }
}
