// Stand-in for MPAndroidChart 2.x (com.github.PhilJay:MPAndroidChart, served only by JitPack, which is
// not reachable here): only the members the live chart pages call.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {
    protected boolean drawLabels = true;
    protected boolean drawGridLines = true;
    protected boolean drawLimitLinesBehindData = false;
    protected final List<LimitLine> limitLines = new ArrayList<>();

    public void setDrawLabels(boolean enabled) {
        this.drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawLimitLinesBehindData(boolean enabled) {
        this.drawLimitLinesBehindData = enabled;
    }

    public boolean isDrawLimitLinesBehindDataEnabled() {
        return drawLimitLinesBehindData;
    }

    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }

    public void removeAllLimitLines() {
        limitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }
}
