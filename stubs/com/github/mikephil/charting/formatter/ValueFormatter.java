// Stand-in for MPAndroidChart, which no registry serves: a plain bar chart with the members that
// this app calls.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.BarEntry;

public class ValueFormatter {
    public String getBarLabel(BarEntry barEntry) { return String.valueOf(Math.round(barEntry.getY())); }

    public String getAxisLabel(float value, AxisBase axis) { return String.valueOf(Math.round(value)); }
}
