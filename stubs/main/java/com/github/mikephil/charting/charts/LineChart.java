// Stand-in for MPAndroidChart 2.x (com.github.PhilJay:MPAndroidChart, served only by JitPack, which is
// not reachable here): only the members the live chart pages call.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

/**
 * A plain line chart: grid background, left axis labels, limit lines, the data line, x labels, the
 * description, and on tap the marker view over the nearest entry.
 */
public class LineChart extends View {
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private LineData data;
    private MarkerView markerView;
    private boolean drawMarkerViews = true;
    private Highlight highlighted;
    private int gridBackgroundColor = Color.rgb(240, 240, 240);
    private String description = "";
    private float descriptionTextSize = 9f;
    // Plot area and value range of the last draw, used to find the tapped entry.
    private float left, top, right, bottom, yMin, yMax;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Legend getLegend() {
        return legend;
    }

    /** Replaces the data; a highlight beyond the new entries is dropped. */
    public void setData(LineData data) {
        this.data = data;
        if (highlighted != null && (data == null || highlighted.getXIndex() >= data.getXVals().size())) {
            highlighted = null;
        }
    }

    public LineData getData() {
        return data;
    }

    public void setDrawMarkerViews(boolean enabled) {
        this.drawMarkerViews = enabled;
    }

    /** As in 2.x, sets the flag on the current data (call it after setData). */
    public void setHighlightEnabled(boolean enabled) {
        if (data != null) {
            data.setHighlightEnabled(enabled);
        }
    }

    public void setMarkerView(MarkerView markerView) {
        this.markerView = markerView;
    }

    public void setGridBackgroundColor(int color) {
        this.gridBackgroundColor = color;
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

    public void setDescriptionTextSize(float size) {
        this.descriptionTextSize = size;
    }

    /** Highlights the entry at xIndex of the given data set (a negative index clears it). */
    public void highlightValue(int xIndex, int dataSetIndex) {
        highlighted = xIndex < 0 || data == null || xIndex >= data.getXVals().size() ? null : new Highlight(xIndex, dataSetIndex);
        invalidate();
    }

    public Highlight getHighlighted() {
        return highlighted;
    }

    private float px(float dp) {
        return dp * density;
    }

    /** Works out the y range from the entries, the limit lines, zero and the custom axis ends. */
    private void computeRange() {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        if (data != null) {
            for (LineDataSet set : data.getDataSets()) {
                for (Entry e : set.getYVals()) {
                    min = Math.min(min, e.getVal());
                    max = Math.max(max, e.getVal());
                }
            }
        }
        for (LimitLine line : axisLeft.getLimitLines()) {
            min = Math.min(min, line.getLimit());
            max = Math.max(max, line.getLimit());
        }
        // With no entries and no limit lines the range falls back to 0..1, so a chart without data
        // still draws its grid and labels; the library instead shows its no-data text in place of
        // the chart.
        if (min > max) {
            min = 0;
            max = 1;
        }
        if (axisLeft.isStartAtZeroEnabled()) {
            min = Math.min(0, min);
            max = Math.max(0, max);
        }
        float space = (max - min) * 0.1f;
        if (!axisLeft.isStartAtZeroEnabled() || min < 0) {
            min -= space;
        }
        max += space;
        if (!Float.isNaN(axisLeft.getAxisMinValue())) {
            min = axisLeft.getAxisMinValue();
        }
        if (!Float.isNaN(axisLeft.getAxisMaxValue())) {
            max = axisLeft.getAxisMaxValue();
        }
        if (max <= min) {
            max = min + 1;
        }
        yMin = min;
        yMax = max;
    }

    private float yPos(float value) {
        return bottom - (value - yMin) / (yMax - yMin) * (bottom - top);
    }

    private float xPos(int index) {
        int count = data == null ? 0 : data.getXVals().size();
        return count <= 1 ? left : left + index * (right - left) / (count - 1);
    }

    /**
     * This stub never draws the legend or the right axis, although getLegend and getAxisRight
     * return objects; the library draws both by default.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        computeRange();
        paint.setPathEffect(null);
        paint.setTextSize(px(axisLeft.getTextSize()));
        float labelWidth = 0;
        if (axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled()) {
            for (int i = 0; i < axisLeft.getLabelCount(); i++) {
                labelWidth = Math.max(labelWidth, paint.measureText(axisLeft.getFormattedLabel(labelValue(i))));
            }
        }
        float xLabelHeight = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled() ? px(xAxis.getTextSize()) + px(4) : 0;
        left = px(8) + labelWidth + (labelWidth > 0 ? px(4) : 0);
        top = px(8);
        right = getWidth() - px(8);
        bottom = getHeight() - px(8) - xLabelHeight - px(descriptionTextSize);
        if (right <= left || bottom <= top) {
            return;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(gridBackgroundColor);
        canvas.drawRect(left, top, right, bottom, paint);

        for (int i = 0; i < axisLeft.getLabelCount(); i++) {
            float value = labelValue(i);
            float y = yPos(value);
            if (axisLeft.isDrawGridLinesEnabled()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1);
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(left, y, right, y, paint);
            }
            if (axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.DKGRAY);
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(axisLeft.getFormattedLabel(value), left - px(4), y + paint.getTextSize() / 3, paint);
            }
        }

        if (axisLeft.isDrawLimitLinesBehindDataEnabled()) {
            drawLimitLines(canvas);
        }
        drawData(canvas);
        if (!axisLeft.isDrawLimitLinesBehindDataEnabled()) {
            drawLimitLines(canvas);
        }
        drawXLabels(canvas);

        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextSize(px(descriptionTextSize));
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(description, right, getHeight() - px(4), paint);

        drawMarker(canvas);
    }

    /**
     * Spreads the labels evenly from yMin to yMax without rounding; the library rounds the label
     * step to a significant value.
     */
    private float labelValue(int i) {
        return yMin + (yMax - yMin) * i / (axisLeft.getLabelCount() - 1);
    }

    private void drawLimitLines(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        for (LimitLine line : axisLeft.getLimitLines()) {
            float y = yPos(line.getLimit());
            paint.setColor(line.getLineColor());
            paint.setStrokeWidth(px(line.getLineWidth()));
            paint.setPathEffect(line.getDashPathEffect());
            Path path = new Path();
            path.moveTo(left, y);
            path.lineTo(right, y);
            canvas.drawPath(path, paint);
        }
        paint.setPathEffect(null);
    }

    private void drawData(Canvas canvas) {
        if (data == null) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        for (LineDataSet set : data.getDataSets()) {
            List<Entry> entries = set.getYVals();
            Path path = new Path();
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                if (i == 0) {
                    path.moveTo(xPos(e.getXIndex()), yPos(e.getVal()));
                } else {
                    path.lineTo(xPos(e.getXIndex()), yPos(e.getVal()));
                }
            }
            paint.setColor(set.getColor());
            paint.setStrokeWidth(px(set.getLineWidth()));
            canvas.drawPath(path, paint);
            if (data.isDrawValuesEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(px(set.getValueTextSize()));
                for (Entry e : entries) {
                    canvas.drawText(axisLeft.getFormattedLabel(e.getVal()), xPos(e.getXIndex()), yPos(e.getVal()) - px(4), paint);
                }
                paint.setStyle(Paint.Style.STROKE);
            }
        }
    }

    /** Draws as many x labels as fit side by side, always including the first. */
    private void drawXLabels(Canvas canvas) {
        if (data == null || !xAxis.isEnabled() || !xAxis.isDrawLabelsEnabled() || data.getXVals().isEmpty()) {
            return;
        }
        List<String> labels = data.getXVals();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(px(xAxis.getTextSize()));
        paint.setTextAlign(Paint.Align.CENTER);
        float width = paint.measureText(labels.get(0)) + px(8);
        float step = labels.size() <= 1 ? 1 : (right - left) / (labels.size() - 1);
        int every = Math.max(1, (int) Math.ceil(width / step));
        for (int i = 0; i < labels.size(); i += every) {
            canvas.drawText(labels.get(i), xPos(i), bottom + paint.getTextSize() + px(2), paint);
        }
    }

    private void drawMarker(Canvas canvas) {
        if (highlighted == null || data == null || !data.isHighlightEnabled()
                || highlighted.getDataSetIndex() >= data.getDataSets().size()) {
            return;
        }
        for (Entry e : data.getDataSets().get(highlighted.getDataSetIndex()).getYVals()) {
            if (e.getXIndex() != highlighted.getXIndex()) {
                continue;
            }
            float x = xPos(e.getXIndex());
            float y = yPos(e.getVal());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(px(1));
            paint.setColor(Color.rgb(255, 187, 115));
            canvas.drawLine(x, top, x, bottom, paint);
            if (drawMarkerViews && markerView != null) {
                markerView.refreshContent(e, highlighted);
                markerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());
                markerView.draw(canvas, x, y);
            }
            return;
        }
    }

    /** A tap highlights the nearest entry, or clears the highlight when it is tapped again. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps are handled here; the library's chart also drags and pinch-zooms by default.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        if (data != null && data.isHighlightEnabled() && !data.getXVals().isEmpty() && right > left) {
            int count = data.getXVals().size();
            int index = count <= 1 ? 0 : Math.round((event.getX() - left) / (right - left) * (count - 1));
            index = Math.max(0, Math.min(count - 1, index));
            // Always highlights data set 0, whereas the library picks the data set nearest the
            // touch.
            highlighted = highlighted != null && highlighted.getXIndex() == index ? null : new Highlight(index, 0);
            invalidate();
        }
        performClick();
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
