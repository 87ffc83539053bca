// Stand-in for MPAndroidChart 2.x (com.github.PhilJay:MPAndroidChart, served only by JitPack, which is
// not reachable here): only the members the live chart pages call.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

public class YAxis extends AxisBase {
    private float customMin = Float.NaN;
    private float customMax = Float.NaN;
    private boolean startAtZero = true;
    private int labelCount = 6;
    private YAxisValueFormatter valueFormatter;

    public void resetAxisMinValue() {
        customMin = Float.NaN;
    }

    public void resetAxisMaxValue() {
        customMax = Float.NaN;
    }

    public void setAxisMinValue(float min) {
        customMin = min;
    }

    public void setAxisMaxValue(float max) {
        customMax = max;
    }

    public float getAxisMinValue() {
        return customMin;
    }

    public float getAxisMaxValue() {
        return customMax;
    }

    public void setStartAtZero(boolean startAtZero) {
        this.startAtZero = startAtZero;
    }

    public boolean isStartAtZeroEnabled() {
        return startAtZero;
    }

    /** Number of labels; force is accepted and ignored (labels are always evenly spaced). */
    public void setLabelCount(int count, boolean force) {
        this.labelCount = Math.max(2, count);
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setValueFormatter(YAxisValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public String getFormattedLabel(float value) {
        return valueFormatter != null ? valueFormatter.getFormattedValue(value, this) : String.valueOf(value);
    }
}
