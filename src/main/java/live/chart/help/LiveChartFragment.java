/*
 * Charts a live series of one characteristic type, chosen by a fragment argument, as a line chart
 * with current, minimum, average and maximum readouts. Values sit in a list, oldest first.
 * addValue appends each reading and trims old ones, and onResume first pulls recent values from
 * the activity. Each refresh rebuilds the chart data from the whole list and calls updateAxes to
 * recompute the limit lines and readouts. Subclasses supply the help fragment and can hide lines,
 * add limit lines or react in updateCurrentValue.
 */
package live.chart.help;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ble.CharacteristicType;
import app.ble.CharacteristicValue;
import app.measurement.MeasurementType;
import app.measurement.MeasurementUnit;
import app.util2.AndroidUtils;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.LocationService;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.sensor.SensorService;
import ch.galmevel.windooble.android.ui.live.LiveChartsActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

import org.joda.time.format.DateTimeFormat;

import data.DataStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class LiveChartFragment extends Fragment {
    /**
     * onCreate reads a serialized CharacteristicType from the arguments under this key, so it must
     * be set before the fragment is created.
     */
    public static final String MEASURE_TYPE_KEY = LiveChartFragment.class.getName() + ".MEASURE_TYPE";
    private static final String TAG = LiveChartFragment.class.getSimpleName();
    private LineChart chart;
    protected boolean startAtZero = false;
    /**
     * Oldest reading first and newest last, so peekLast gives the current value.
     */
    private LinkedList<CharacteristicValue> values = new LinkedList<>();
    private CharacteristicType measurementType;
    private MeasurementUnit valueFormat;
    /**
     * Read from preferences as a string with a default of 60 seconds; it bounds the age of values
     * kept until the first trim.
     */
    private int memorySeconds;
    /**
     * While paused, addValue still stores readings but skips redrawing; onResume draws them all.
     */
    private boolean resumed = false;
    private TextView currentValueView;
    private View backgroundView;
    /**
     * Together with setRetainInstance, this keeps the recent values from being prepended again on
     * a later resume.
     */
    private boolean previousValuesLoaded = false;
    private boolean trimmed;
    private TextView minValueView;
    private TextView averageValueView;
    private TextView maxValueView;

    /**
     * Attached to each chart entry so the marker can show the reading's own timestamp and value
     * rather than the plotted number.
     */
    private static class MeasurementHolder {
        private CharacteristicValue measurement;

        public MeasurementHolder(CharacteristicValue measurement) {
            this.measurement = measurement;
        }

        public CharacteristicValue getMeasurement() {
            return this.measurement;
        }
    }

    private class ChartMarkerView extends MarkerView {
        private TextView timeView = ((TextView) findViewById(R.id.live_chart_marker_time));
        private TextView valueView = ((TextView) findViewById(R.id.live_chart_marker_value));
        private int screenWidth = getResources().getDisplayMetrics().widthPixels;

        public ChartMarkerView() {
            super(LiveChartFragment.this.getActivity(), R.layout.live_chart_marker);
        }

        public void refreshContent(Entry e, Highlight highlight) {
            // Entries without a holder show the not-available text in both fields.
            if (e.getData() instanceof MeasurementHolder) {
                MeasurementHolder measurementHolder = (MeasurementHolder) e.getData();
                this.timeView.setText(DateTimeFormat.mediumTime().print(measurementHolder.getMeasurement().getTimestamp().getTime()));
                this.valueView.setText(LiveChartFragment.this.valueFormat.format(LiveChartFragment.this.getActivity(), measurementHolder.getMeasurement().getValue()) + " " + LiveChartFragment.this.valueFormat.getLabel(getContext()));
                return;
            }
            this.timeView.setText(LiveChartFragment.this.getString(R.string.common_na));
            this.valueView.setText(LiveChartFragment.this.getString(R.string.common_na));
        }

        // The vertical position is fixed; the marker moves left when it would run off the screen.
        public void draw(Canvas canvas, float positionX, float positionY) {
            // Example with screenWidth 1080, marker width 300 and positionX 600: drawX is 610, and
            // 1080 - 610 - 300 = 170 is less than 300, so drawX becomes 290. With positionX 100,
            // drawX 110 stays on the right but is raised to 150.
            float drawX = positionX + 10.0f;
            float drawY = (float) (getHeight() + 10);
            if (((float) this.screenWidth) - drawX - ((float) getWidth()) < ((float) getWidth())) {
                drawX -= (float) (20 + getWidth());
            }
            if (drawX < 150.0f) {
                drawX = 150.0f;
            }
            canvas.translate(drawX, drawY);
            // Draws the marker view itself at the shifted origin; translating back restores the
            // canvas for the rest of the chart.
            draw(canvas);
            canvas.translate(-drawX, -drawY);
        }

        public int getXOffset() {
            return 0;
        }

        public int getYOffset() {
            return 0;
        }
    }

    private void refreshChart() {
        // One short-time label per value, so x-axis index i matches entry i below.
        List<String> xVals = new ArrayList<>();
        for (int i = 0; i < this.values.size(); i++) {
            xVals.add(DateTimeFormat.shortTime().print(this.values.get(i).getTimestamp().getTime()));
        }
        List<Entry> yVals1 = new ArrayList<>();
        int size = this.values.size();
        for (int i = 0; i < size; i++) {
            CharacteristicValue measurement = this.values.get(i);
            // Plotted values are converted to display units, while updateAxes computes limits from
            // raw values and converts them with convertValue to match.
            Number value = this.valueFormat.toDisplayValue(measurement.getNumericValue(Application.fromFragment(this)));
            Entry entry = new Entry(value.floatValue(), i);
            entry.setData(new MeasurementHolder(measurement));
            yVals1.add(entry);
        }
        LineDataSet set1 = new LineDataSet(yVals1, "Dataset");
        set1.setValueTextSize(12.0f);
        set1.setLineWidth(3.0f);
        List dataSets = new ArrayList<>();
        dataSets.add(set1);
        LineData data = new LineData(xVals, dataSets);
        data.setDrawValues(false);
        data.setHighlightEnabled(false);
        // Runs before setData so the limit lines and axis bounds from the previous refresh are
        // cleared and recomputed for the current list.
        updateAxes(requireContext());
        this.chart.setData(data);
        this.chart.getXAxis().setDrawLabels(true);
        this.chart.setDrawMarkerViews(true);
        this.chart.setHighlightEnabled(true);
        this.chart.setMarkerView(new ChartMarkerView());
        this.chart.invalidate();
    }

    /**
     * Returns 0 for an empty list, otherwise the mean of raw values; for example 10, 20 and 30
     * give 20.
     */
    private Float averageValue() {
        float sum = 0.0f;
        int size = this.values.size();
        if (size <= 0) {
            return Float.valueOf(0.0f);
        }
        for (int i = 0; i < size; i++) {
            sum += this.values.get(i).getNumericValue(Application.fromFragment(this)).floatValue();
        }
        return Float.valueOf(sum / ((float) size));
    }

    private void configureAxes() {
        // startAtZero is read once, when the view is created, so subclasses must set it before
        // onCreateView.
        this.chart.getAxisLeft().setStartAtZero(this.startAtZero);
        this.chart.getAxisLeft().setDrawLimitLinesBehindData(true);
        this.chart.getAxisLeft().setTextSize(14.0f);
        this.chart.getAxisLeft().setLabelCount(5, false);
        this.chart.getAxisLeft().setValueFormatter(new YAxisValueFormatter() {
            public String getFormattedValue(float value, YAxis axis) {
                return LiveChartFragment.this.valueFormat.formatValue(LiveChartFragment.this.getActivity(), value, false);
            }
        });
        this.chart.getAxisRight().setDrawLabels(false);
        this.chart.getAxisRight().setDrawGridLines(false);
        this.chart.getXAxis().setDrawLabels(false);
        this.chart.setDescription(buildDescription());
        this.chart.setDescriptionTextSize(14.0f);
        this.chart.getLegend().setEnabled(false);
    }

    /**
     * Maps the characteristic type to a label and a measurement type, and throws for any type not
     * listed. When the unit is selectable, the description combines the label and unit; otherwise
     * it is the unit label alone.
     */
    private String buildDescription() {
        String measurementName;
        MeasurementType type;
        switch (this.measurementType) {
            case TRUE_WIND_SPEED:
                measurementName = getString(R.string.measurement_wind_label);
                type = MeasurementType.SPEED;
                break;
            case TEMPERATURE:
                measurementName = getString(R.string.measurement_temperature_label);
                type = MeasurementType.TEMPERATURE;
                break;
            case HUMIDITY:
                measurementName = getString(R.string.measurement_humidity_label);
                type = MeasurementType.HUMIDITY;
                break;
            case PRESSURE:
                measurementName = getString(R.string.measurement_pressure_label);
                type = MeasurementType.PRESSURE;
                break;
            case UV_INDEX:
                measurementName = getString(R.string.measurement_uv_index_label);
                type = MeasurementType.UV_INDEX;
                break;
            default:
                throw new IllegalArgumentException("There should be no chart fragment for characteristic type " + this.measurementType);
        }
        MeasurementUnit unit = type.unitFor(Application.fromFragment(this));
        if (unit.isSelectable()) {
            return getString(R.string.live_chart_in_unit, new Object[]{measurementName, unit.getLabel(getActivity())});
        }
        return unit.getLabel(getActivity());
    }

    private LiveChartsActivity getChartActivity() {
        // Throws ClassCastException unless getActivity() returns a LiveChartsActivity.
        return (LiveChartsActivity) getActivity();
    }

    /**
     * Returns null while the fragment is detached from an activity.
     */
    protected SensorService getSensorService() {
        LiveChartsActivity activity = getChartActivity();
        if (activity != null) {
            return activity.getSensorService();
        }
        return null;
    }

    /**
     * Returns the same list that addValue appends to and trims, not a copy.
     */
    protected List<CharacteristicValue> getValues() {
        return this.values;
    }

    /**
     * Recent values go in front of any readings already collected. Walking them from last to first
     * with addFirst keeps their order: recent a, b, c with existing d gives a, b, c, d.
     */
    public void loadPreviousValues() {
        if (!this.previousValuesLoaded) {
            this.previousValuesLoaded = true;
            Log.d(TAG, "Initializing chart with previous values for " + this.measurementType);
            List<CharacteristicValue> recentValues = ((LiveChartsActivity) getActivity()).getRecentValues(this.measurementType);
            if (recentValues != null && recentValues.size() > 0) {
                for (int i = recentValues.size() - 1; i >= 0; i--) {
                    CharacteristicValue characteristicValue = recentValues.get(i);
                    this.values.addFirst(characteristicValue);
                }
            }
        }
    }

    protected boolean isAverageVisible() {
        return true;
    }

    public void applyTheme(int theme) {
        AndroidUtils.setBackgroundColor(requireContext(), this.backgroundView, theme);
        this.chart.setBackgroundColor(AndroidUtils.getColor(requireContext(), theme));
        this.chart.setGridBackgroundColor(AndroidUtils.getColor(requireContext(), theme));
    }

    protected void setAxisMaxValue(float value) {
        // updateAxes resets the axis maximum on every refresh, so a maximum set before a refresh
        // is cleared by it.
        this.chart.getAxisLeft().setAxisMaxValue(value);
    }

    protected boolean showAverageLine() {
        return true;
    }

    protected boolean showMaxLine() {
        return true;
    }

    protected boolean showMinLine() {
        return true;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.measurementType = (CharacteristicType) getArguments().getSerializable(MEASURE_TYPE_KEY);
        this.valueFormat = this.measurementType.getUnit().unitFor(Application.fromFragment(this));
        this.memorySeconds = Integer.parseInt(AndroidUtils.getPreferences(getActivity()).getString(getString(R.string.pref_charts_previous_values_memory), Integer.toString(60)));
        // A retained instance survives activity recreation, so the collected values and the loaded
        // flag carry over.
        setRetainInstance(true);
    }

    protected void updateAxes(Context context) {
        // Clearing first stops limit lines from earlier refreshes piling up and frees the axis
        // bounds to fit the current data.
        this.chart.getAxisLeft().removeAllLimitLines();
        this.chart.getAxisLeft().resetAxisMinValue();
        this.chart.getAxisLeft().resetAxisMaxValue();
        if (!this.values.isEmpty() && (showMinLine() || showAverageLine() || showMaxLine())) {
            float average;
            DataStore dataStore = Application.fromFragment(this);
            // Min and max start from the first value, so the scan needs no sentinel values.
            float minValue = this.values.get(0).getNumericValue(dataStore).floatValue();
            float maxValue = minValue;
            int size = this.values.size();
            for (int i = 0; i < size; i++) {
                Number value = this.values.get(i).getNumericValue(dataStore);
                if (value.floatValue() < minValue) {
                    minValue = value.floatValue();
                }
                if (value.floatValue() > maxValue) {
                    maxValue = value.floatValue();
                }
            }
            average = averageValue().floatValue();
            // The readouts format raw values through valueFormat, while the limit lines below use
            // converted display values to match the plotted data.
            this.minValueView.setText(this.valueFormat.format(getActivity(), Float.valueOf(minValue)));
            this.averageValueView.setText(this.valueFormat.format(getActivity(), Float.valueOf(average)));
            this.maxValueView.setText(this.valueFormat.format(getActivity(), Float.valueOf(maxValue)));
            float displayAverage = convertValue(average);
            float displayMin = convertValue(minValue);
            float displayMax = convertValue(maxValue);
            if (showAverageLine()) {
                addLimitLine(createAverageLine(displayAverage));
            }
            // The minimum line is skipped when it equals the average and the maximum line when it
            // equals the minimum, so if all values are 5 only the average line is drawn.
            if (showMinLine() && displayMin != displayAverage) {
                addLimitLine(createHighlightLine(Float.valueOf(displayMin)));
            }
            if (showMaxLine() && displayMax != displayMin) {
                addLimitLine(createHighlightLine(Float.valueOf(displayMax)));
            }
        }
    }

    protected void updateCurrentValue(CharacteristicValue measurement) {
        // A null measurement leaves the current text unchanged, which onCreateView relies on.
        if (measurement != null) {
            this.currentValueView.setText(this.valueFormat.format(getActivity(), measurement.getValue()));
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_chart, container, false);
        this.currentValueView = (TextView) view.findViewById(R.id.live_chart_current_value);
        updateCurrentValue(null);
        ((TextView) view.findViewById(R.id.live_chart_measurement_unit)).setText(this.valueFormat.getLabel(getActivity()));
        this.chart = (LineChart) view.findViewById(R.id.chart);
        configureAxes();
        this.backgroundView = view.findViewById(R.id.live_chart_background);
        this.minValueView = (TextView) view.findViewById(R.id.chart_min_value);
        this.averageValueView = (TextView) view.findViewById(R.id.chart_average_value);
        this.maxValueView = (TextView) view.findViewById(R.id.chart_max_value);
        // The average container is optional in the layout, so a missing view is skipped.
        View averageContainer = view.findViewById(R.id.chart_average_container);
        if (averageContainer != null) {
            averageContainer.setVisibility(isAverageVisible() ? View.VISIBLE : View.GONE);
        }
        return view;
    }

    public void onPause() {
        super.onPause();
        this.resumed = false;
    }

    public void onResume() {
        super.onResume();
        this.resumed = true;
        loadPreviousValues();
        // peekLast is null for an empty list, so no current value is shown then.
        updateCurrentValue(this.values.peekLast());
        refreshChart();
    }

    public void onStart() {
        super.onStart();
        // Reset on every start, so the next addValue trims by age again instead of by count.
        this.trimmed = false;
        Fragment helpFragment = createHelpFragment();
        if (helpFragment != null) {
            // replace puts the new help fragment in place of any previous one in the container.
            getChildFragmentManager().beginTransaction().replace(R.id.live_chart_help, helpFragment).commit();
        }
    }

    protected void addLimitLine(LimitLine line) {
        this.chart.getAxisLeft().addLimitLine(line);
    }

    public void addValue(CharacteristicValue measurement) {
        // Until the first trim, drop values older than the memory window; afterwards keep the size fixed.
        if (!this.trimmed) {
            // Example: with 60 seconds at 12:01:00, readings at 11:59:30, 11:59:50 and 12:00:10
            // lose the first two, and the loop stops at the third because next() has already
            // consumed it without removing it. If nothing is old enough, trimmed stays false and
            // the list keeps growing.
            Date minDate = new Date(new Date().getTime() - ((long) (this.memorySeconds * 1000)));
            Iterator<CharacteristicValue> iterator = this.values.iterator();
            while (iterator.hasNext() && iterator.next().getTimestamp().getTime() < minDate.getTime()) {
                iterator.remove();
                this.trimmed = true;
            }
        } else {
            this.values.removeFirst();
        }
        this.values.add(measurement);
        if (this.resumed) {
            updateCurrentValue(measurement);
            refreshChart();
        }
    }

    protected abstract Fragment createHelpFragment();

    /**
     * Converts a raw value to the unit's display value, the same conversion refreshChart applies
     * to plotted points.
     */
    protected float convertValue(float value) {
        return this.valueFormat.toDisplayValue(value).floatValue();
    }

    /**
     * The average line is dashed and twice the width of the min and max lines, which are blue.
     */
    protected LimitLine createAverageLine(float average) {
        LimitLine averageLine = new LimitLine(average);
        averageLine.setLineWidth(2.0f);
        averageLine.enableDashedLine(10.0f, 10.0f, 0.0f);
        return averageLine;
    }

    public CharacteristicType getMeasurementType() {
        return this.measurementType;
    }

    protected LimitLine createHighlightLine(Float value) {
        LimitLine line = new LimitLine(value);
        line.setLineWidth(1.0f);
        line.enableDashedLine(10.0f, 10.0f, 0.0f);
        line.setLineColor(Color.BLUE);
        return line;
    }

    protected LocationService getLocationService() {
        LiveChartsActivity activity = getChartActivity();
        if (activity != null) {
            return activity.getLocationService();
        }
        return null;
    }

    protected MeasurementService getMeasurementService() {
        LiveChartsActivity activity = getChartActivity();
        if (activity != null) {
            return activity.getMeasurementService();
        }
        return null;
    }
}
