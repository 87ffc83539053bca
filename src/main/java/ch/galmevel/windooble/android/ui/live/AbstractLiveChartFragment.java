/*
 * Shows a live line chart for one measured characteristic, with its current value, a
 * min/average/max summary and a help child fragment that subclasses supply. The characteristic
 * type comes from the fragment arguments in onCreate and the view is built in onCreateView. On the
 * first onResume, previously recorded values from the hosting LiveChartsActivity are merged in
 * before the chart is redrawn. New readings arrive through addValue, which trims the shared values
 * list to the configured time window and redraws only while the fragment is resumed. Each redraw
 * rebuilds the whole data set, recomputes the limit lines from the same list and attaches a marker
 * view that shows a point's time and value.
 */
package ch.galmevel.windooble.android.ui.live;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.bluetooth.BluetoothCharacteristicType;
import ch.galmevel.windooble.android.bluetooth.BluetoothCharacteristicValue;
import ch.galmevel.windooble.android.measuring.LocationService;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.measuring.MeasurementUnit;
import ch.galmevel.windooble.android.measuring.MeasurementUnitType;
import ch.galmevel.windooble.android.sensor.SensorContext;
import ch.galmevel.windooble.android.sensor.SensorService;
import app.util2.AndroidUtils;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.format.DateTimeFormat;

/**
 * Common view for all measurement types.
 *
 */
public abstract class AbstractLiveChartFragment extends Fragment {

    private static final String TAG = AbstractLiveChartFragment.class.getSimpleName();

    /**
     * Argument key whose Serializable value must be a BluetoothCharacteristicType; onCreate casts
     * it without a check, so the argument has to be set.
     */
    public static final String ARGUMENT_MEASURE_TYPE = AbstractLiveChartFragment.class.getName() + ".MEASURE_TYPE";

    /**
     * True only between onResume and onPause; addValue still stores values when this is false but
     * skips the UI updates.
     */
    private boolean active = false;
    /**
     * Preferred unit for this characteristic, fixed in onCreate; chart entries and limit lines are
     * converted through it.
     */
    private MeasurementUnit measurementUnit;

    private View backgroundView;
    private LineChart chart;
    private TextView avgChartValueTextView, minChartValueTextView, maxChartValueTextView;
    private TextView currentValueTextView;

    /**
     * Window length in seconds read from preferences; values older than this are dropped in
     * addValue.
     */
    private int previousValuesMemory;
    /**
     * Becomes true once addValue has dropped an outdated value; from then on each new value evicts
     * the oldest one, so the list length stays constant. Reset in onStart.
     */
    private boolean previousValuesMemoryReached;

    private BluetoothCharacteristicType characteristicType;

    /**
     * Guards initialize so previous values are merged once per instance; because the instance is
     * retained, this also holds across configuration changes.
     */
    private boolean initialized = false;
    /**
     * Read by configureChart during onCreateView, so subclasses must set it before the view is
     * created.
     */
    protected boolean startsAtZero = false;

    // Measured values to represent in the chart
    private LinkedList<BluetoothCharacteristicValue> values = new LinkedList<>();


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The unit is chosen from the characteristic's own unit type and the current sensor
        // context.
        characteristicType = (BluetoothCharacteristicType) getArguments().getSerializable(ARGUMENT_MEASURE_TYPE);
        measurementUnit = characteristicType.getUnit().getPreferredMeasurementUnit(Application.getSensorContext(this));

        // Number of seconds of previous values kept in the chart
        previousValuesMemory = Integer.parseInt(AndroidUtils.getPreferences(getActivity()).getString(getString(R.string.pref_charts_previous_values_memory), Integer.toString(60)));

        // Keeps this instance, and with it the values list and the initialized flag, when the
        // activity is recreated.
        setRetainInstance(true);
    }

    /**
     * Utility method to provide the same onCreateView implementation for all fragments.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_live_chart, container, false);

        // Current value
        currentValueTextView = (TextView) view.findViewById(R.id.live_chart_current_value);
        // The base class ignores null and leaves the inflated text; subclasses that override
        // updateCurrentValue still run their extra work here.
        updateCurrentValue(null);

        // Measurement unit
        ((TextView) view.findViewById(R.id.live_chart_measurement_unit)).setText(measurementUnit.getTranslatedName(getActivity()));

        // Chart
        chart = (LineChart) view.findViewById(R.id.chart);
        // Must follow the chart lookup; the Y-axis formatter set here reads measurementUnit, which
        // onCreate has already set.
        configureChart();

        // Min/average/max values
        backgroundView = (View) view.findViewById(R.id.live_chart_background);
        minChartValueTextView = (TextView) view.findViewById(R.id.chart_min_value);
        avgChartValueTextView = (TextView) view.findViewById(R.id.chart_average_value);
        maxChartValueTextView = (TextView) view.findViewById(R.id.chart_max_value);
        final View avgContainer = view.findViewById(R.id.chart_average_container);
        // The layout may lack an average container, so it is null-checked; when present, its
        // visibility follows isAverageShown.
        if (avgContainer != null) {
            avgContainer.setVisibility(isAverageShown() ? View.VISIBLE : View.GONE);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // After each start, addValue trims by time again until an outdated value is found, instead
        // of evicting one value per addition.
        previousValuesMemoryReached = false;

        // A new help fragment is put in the help container on every start, replacing any earlier
        // one; null means no help is shown.
        final Fragment f = getHelpFragment();
        if (f != null) {
            getChildFragmentManager().beginTransaction()
                .replace(R.id.live_chart_help, f)
                .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;

        // Runs after active is set so the activity's previous values are in the list before the
        // first redraw; the last value in the list then becomes the current value.
        initialize();

        updateCurrentValue(values.peekLast());
        updateChart();
    }

    @Override
    public void onPause() {
        super.onPause();
        active = false;
    }

    /**
     * Add a new value to the chart.
     *
     * @param value new value to be added
     */
    public void addValue(final BluetoothCharacteristicValue value) {
        // Until the window is first exceeded, values older than now minus the window are removed
        // from the front. The loop stops at the first value still inside, which relies on values
        // being in time order. Example: a 60 s window and now = 1,000,000 ms give limit 940,000,
        // so values dated 930,000 and 935,000 go and one at 945,000 stops the scan.
        if (!previousValuesMemoryReached) {
            // Remove outdated values
            final long limit = new Date().getTime() - (previousValuesMemory * 1000);
            // Clean outdated values
            for (final Iterator<BluetoothCharacteristicValue> iter = values.iterator(); iter.hasNext(); ) {
                final BluetoothCharacteristicValue val = iter.next();
                if (val.getDate().getTime() < limit) {
                    iter.remove();
                    previousValuesMemoryReached = true;
                } else {
                    break;
                }
            }
        }
        else {
            // Ensure we do not exceed the max amount of values we keep in memory
            values.removeFirst();
        }

        // Appended after trimming, so the new value is never a removal candidate in the same call.
        values.add(value);

        if (active) {
            // If we are displaying values, update them.
            updateCurrentValue(value);
            updateChart();
        }
    }

    /**
     * Merges the activity's stored values for this characteristic in front of any values already
     * received, once per instance.
     */
    public void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;

        Log.d(TAG, "Initializing chart with previous values for " + characteristicType);

        // Restore previous chart values
        final List<BluetoothCharacteristicValue> previousValues = ((LiveChartsActivity) getActivity()).getPreviousValues(characteristicType);
        // Casts the host to LiveChartsActivity; a null or empty list leaves values untouched, and
        // initialized stays true either way.
        if (previousValues == null) return;

        final int size = previousValues.size();
        if (size <= 0) return;

        // Iterating backwards with addFirst keeps the stored order: stored [a, b, c] and existing
        // [d] become [a, b, c, d].
        for (int i = size - 1; i >= 0; i--) {
            final BluetoothCharacteristicValue value = previousValues.get(i);
            values.addFirst(value);
        }
    }

    public BluetoothCharacteristicType getCharacteristicType() {
        return characteristicType;
    }

    /**
     * Colours the background view and both chart backgrounds from one color resource; it needs the
     * views, so call it only after onCreateView.
     */
    public void setBackgroundColor(final int colorResourceId) {
        AndroidUtils.setBackgroundColor(getContext(), backgroundView, colorResourceId);
        chart.setBackgroundColor(AndroidUtils.getColor(getContext(), colorResourceId));
        chart.setGridBackgroundColor(AndroidUtils.getColor(getContext(), colorResourceId));
    }

    /**
     * Create a dotted line representing the average value
     *
     * @return average/mean limit line
     */
    protected LimitLine getAverageLimitLine(final float value) {
        final LimitLine averageLine = new LimitLine(value);
        averageLine.setLineWidth(2f);
        averageLine.enableDashedLine(10f, 10f, 0f);
        return averageLine;
    }

    /**
     * Create a dotted blue {@link com.github.mikephil.charting.components.LimitLine}
     *
     * @param value value to be represented by the limit
     * @return a limit line with the specified value
     */
    protected LimitLine getLimitLine(final Float value) {
        final LimitLine limit = new LimitLine(value.floatValue());
        limit.setLineWidth(1f);
        limit.enableDashedLine(10f, 10f, 0f);
        limit.setLineColor(Color.BLUE);
        return limit;
    }

    /**
     * Compute average value for the {@link BluetoothCharacteristicValue}
     *
     * @return average value
     */
    private Float computeAverage() {
        // Averages the raw numeric values before unit conversion; an empty list gives 0 instead of
        // dividing by zero. Example: 10, 12 and 14 give 36 / 3 = 12.
        final int size = values.size();
        if (size <= 0) {
            return 0f;
        }
        float sum = 0f;
        for (int i = 0; i < size; i++) {
            sum += values.get(i).getNumericValue(Application.getSensorContext(this)).floatValue();
        }
        return sum / size;
    }

    /**
     * Update all of the {@link LineChart} data and apply UI changes.
     */
    private void updateChart() {
        // X values are list positions, so label i is the short time of values[i] and entry i below
        // uses the same index.
        final List<String> timeLabels = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            timeLabels.add(DateTimeFormat.shortTime().print(values.get(i).getDate().getTime()));
        }

        final List<Entry> chartValues = new ArrayList<>();
        for (int i = 0, size = values.size(); i < size; i++) {
            final BluetoothCharacteristicValue chartValue = values.get(i);
            // Plotted values are converted to the preferred unit; updateChartLimits converts min,
            // average and max the same way so the lines match the curve.
            final Number convertedValue = measurementUnit.convert(chartValue.getNumericValue(Application.getSensorContext(this)));
            final Entry e = new Entry(convertedValue.floatValue(), i);
            // Each entry keeps its source value so the marker can show the original time and
            // reading.
            e.setData(new CustomMarkerData(chartValue));
            chartValues.add(e);
        }
        final LineDataSet dataSet = new LineDataSet(chartValues, "Dataset");
        dataSet.setValueTextSize(12f);
        dataSet.setLineWidth(3f);

        List<LineDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);
        final LineData data = new LineData(timeLabels, dataSets);
        data.setDrawValues(false);
        data.setHighlightEnabled(false);

        // Changes to the chart that need to be re-done after each data refresh
        updateChartLimits(getContext());

        // The X labels hidden in configureChart are switched on once data is set, and invalidate
        // triggers the redraw.
        chart.setData(data);
        chart.getXAxis().setDrawLabels(true);
        chart.setDrawMarkerViews(true);
        chart.setHighlightEnabled(true);
        chart.setMarkerView(new CustomMarkerView());
        chart.invalidate();
    }

    /**
     * Update the lines displayed on the {@link LineChart} to the current values.
     *
     * @param context Android context
     */
    protected void updateChartLimits(final Context context) {
        // Limit lines and any fixed axis bounds are cleared first, so a redraw never keeps lines
        // from an older set of values.
        chart.getAxisLeft().removeAllLimitLines();
        chart.getAxisLeft().resetAxisMinValue();
        chart.getAxisLeft().resetAxisMaxValue();

        // With no values, or with all three lines disabled, the min/average/max text views keep
        // their previous text.
        if (values.isEmpty()) {
            return;
        }

        if (!showMinimumLine() && !showAverageLine() && !showMaximumLine()) {
            return;
        }

        final SensorContext sensorContext = Application.getSensorContext(this);

        // Min and max start from the first value, so a single value gives min = max = that value.
        float min = values.get(0).getNumericValue(sensorContext).floatValue();
        float max = min;
        for (int i = 0, size = values.size(); i < size; i++) {
            final BluetoothCharacteristicValue value = values.get(i);
            final Number numericValue = value.getNumericValue(sensorContext);
            if (numericValue.floatValue() < min) {
                min = numericValue.floatValue();
            }
            if (numericValue.floatValue() > max) {
                max = numericValue.floatValue();
            }
        }

        // Update min/average/max view
        final float avg = computeAverage();
        minChartValueTextView.setText(measurementUnit.display(getActivity(), Float.valueOf(min)));
        avgChartValueTextView.setText(measurementUnit.display(getActivity(), Float.valueOf(avg)));
        maxChartValueTextView.setText(measurementUnit.display(getActivity(), Float.valueOf(max)));

        // Update limits
        final float avgValue = convertValue(avg);
        // The lines sit on the converted axis, so the raw min, average and max pass through
        // convertValue just like the plotted entries.
        final float minValue = convertValue(min);
        final float maxValue = convertValue(max);

        if (showAverageLine()) {
            addLimitLine(getAverageLimitLine(avgValue));
        }
        // The minimum line is skipped when it equals the average, and the maximum when it equals
        // the minimum; with every value at 5, only the average line is drawn.
        if (showMinimumLine() && minValue != avgValue) {
            addLimitLine(getLimitLine(minValue));
        }
        if (showMaximumLine() && maxValue != minValue) {
            addLimitLine(getLimitLine(maxValue));
        }
    }

    /**
     * Returns the live list, not a copy, so changes made by a subclass affect the chart.
     */
    protected List<BluetoothCharacteristicValue> getValues() {
        return values;
    }

    protected void addLimitLine(final LimitLine limit) {
        chart.getAxisLeft().addLimitLine(limit);
    }

    /**
     * An upper bound set here lasts only until the next updateChartLimits, which resets it.
     */
    protected void setMaxValue(final float maxValue) {
        chart.getAxisLeft().setAxisMaxValue(maxValue);
    }

    protected float convertValue(final float value) {
        return measurementUnit.convert(value).floatValue();
    }

    /**
     * Apply basic {@link LineChart} configuration.
     */
    private void configureChart() {
        // Set once per view: limit lines are drawn behind the data, and the Y labels show numbers
        // through measurementUnit.display with false as the third argument.
        chart.getAxisLeft().setStartAtZero(startsAtZero);
        chart.getAxisLeft().setDrawLimitLinesBehindData(true);
        chart.getAxisLeft().setTextSize(14);
        chart.getAxisLeft().setLabelCount(5, false);
        chart.getAxisLeft().setValueFormatter(new YAxisValueFormatter() {
            @Override
            public String getFormattedValue(float v, YAxis yAxis) {
                return measurementUnit.display(getActivity(), Float.valueOf(v), false);
            }
        });

        // Only the left axis is labelled; the X labels stay off until updateChart has data.
        chart.getAxisRight().setDrawLabels(false);
        chart.getAxisRight().setDrawGridLines(false);

        chart.getXAxis().setDrawLabels(false);

        chart.setDescription(getChartDescription());
        chart.setDescriptionTextSize(14);

        chart.getLegend().setEnabled(false);
    }

    /**
     * Maps each supported characteristic to its label and unit type; any other type throws, so a
     * chart fragment may only be created for these five.
     */
    private String getChartDescription() {
        final int labelResId;
        final MeasurementUnitType type;
        switch (characteristicType) {
            case TRUE_WIND_SPEED:
                labelResId = R.string.measurement_wind_label;
                type = MeasurementUnitType.SPEED;
                break;
            case TEMPERATURE:
                labelResId = R.string.measurement_temperature_label;
                type = MeasurementUnitType.TEMPERATURE;
                break;
            case HUMIDITY:
                labelResId = R.string.measurement_humidity_label;
                type = MeasurementUnitType.HUMIDITY;
                break;
            case PRESSURE:
                labelResId = R.string.measurement_pressure_label;
                type = MeasurementUnitType.PRESSURE;
                break;
            case UV_INDEX:
                labelResId = R.string.measurement_uv_index_label;
                type = MeasurementUnitType.UV_INDEX;
                break;
            default:
                throw new IllegalArgumentException("There should be no chart fragment for characteristic type " + characteristicType);
        }
        final String typeLabel = getString(labelResId);

        // The unit is looked up again from the unit type rather than taken from measurementUnit;
        // when it is not shown, the description is only the unit's translated name.
        final MeasurementUnit unit = type.getPreferredMeasurementUnit(Application.getSensorContext(this));
        if (unit.unitIsShown()) {
            return getString(R.string.live_chart_in_unit, typeLabel, unit.getTranslatedName(getActivity()));
        }
        else {
            return unit.getTranslatedName(getActivity());
        }
    }

    /**
     * Each service getter returns null when the fragment has no activity, so callers must check
     * for null.
     */
    protected SensorService getSensorService() {
        final LiveChartsActivity activity = getChartsActivity();
        return activity != null ? activity.getSensorService() : null;
    }

    protected LocationService getLocationService() {
        final LiveChartsActivity activity = getChartsActivity();
        return activity != null ? activity.getLocationService() : null;
    }

    protected MeasurementService getMeasurementService() {
        final LiveChartsActivity activity = getChartsActivity();
        return activity != null ? activity.getMeasurementService() : null;
    }

    private LiveChartsActivity getChartsActivity() {
        return ((LiveChartsActivity) getActivity());
    }

    /**
     * Null is ignored and the previous text stays; otherwise value.getValue() is shown through the
     * preferred unit.
     */
    protected void updateCurrentValue(final BluetoothCharacteristicValue value) {
        if (value != null) {
            currentValueTextView.setText(measurementUnit.display(getActivity(), value.getValue()));
        }
    }

    /**
     * Called on every onStart; it should return a new instance each time, and null disables help.
     */
    protected abstract Fragment getHelpFragment();

    /**
     * Subclass hooks: isAverageShown hides the average text and the show*Line methods drop
     * individual limit lines; all default to true.
     */
    protected boolean isAverageShown() {
        return true;
    }

    protected boolean showAverageLine() {
        return true;
    }

    protected boolean showMaximumLine() {
        return true;
    }

    protected boolean showMinimumLine() {
        return true;
    }


    /**
     * Marker for a highlighted point; updateChart creates a new one on every redraw, bound to this
     * fragment's activity.
     */
    private class CustomMarkerView extends MarkerView {

        private TextView timeTextView;
        private TextView valueTextView;
        private int uiScreenWidth;

        public CustomMarkerView() {
            super(AbstractLiveChartFragment.this.getActivity(), R.layout.live_chart_marker);

            final DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Screen width in pixels, used in draw to flip the marker to the left near the right
            // edge.
            uiScreenWidth = metrics.widthPixels;

            timeTextView = (TextView) findViewById(R.id.live_chart_marker_time);
            valueTextView = (TextView) findViewById(R.id.live_chart_marker_value);
        }

        @Override
        public void refreshContent(final Entry e, final Highlight highlight) {
            // Entries without CustomMarkerData show the not-available text in both fields.
            if (!(e.getData() instanceof CustomMarkerData)) {
                timeTextView.setText(getString(R.string.common_na));
                valueTextView.setText(getString(R.string.common_na));
                return;
            }

            final CustomMarkerData data = (CustomMarkerData) e.getData();

            timeTextView.setText(DateTimeFormat
                    .mediumTime()
                    .print(data.getValue().getDate().getTime()));
            valueTextView.setText(measurementUnit.display(getActivity(), data.getValue().getValue()) + " " + measurementUnit.getTranslatedName(getContext()));
        }

        @Override
        public void draw(final Canvas canvas, final float posX, final float posY) {
            // Place the view next to the highlighted point, below the top of the chart
            float x = posX + 10;
            // The vertical position ignores posY: the marker sits its own height plus 10 px below
            // the top of the chart.
            final float y = getHeight() + 10;

            // Display the view on the left side of the point when we are close to the screen side
            final float width = getWidth();
            // Flips left when less than one marker width would remain on the right. Example:
            // screen 1080, posX 900 and width 200 give x = 910; 1080 - 910 - 200 = -30 < 200, so x
            // = 910 - 220 = 690.
            if (uiScreenWidth - x - width < width) {
                x = x - width - 20;
            }
            // Keep the view at least 150 px from the left edge
            if (x < 150) {
                x = 150;
            }

            // This calls the View's one-argument draw, not this method; the translation is undone
            // afterwards so later chart drawing is not shifted.
            canvas.translate(x, y);
            this.draw(canvas);
            canvas.translate(-x, -y);
        }

        // Not used, the view is positioned in draw()
        @Override
        public int getXOffset() { return 0; }
        @Override
        public int getYOffset() { return 0; }
    }

    /**
     * Payload attached to each chart entry so the marker can read back the original value.
     */
    private static class CustomMarkerData {

        private BluetoothCharacteristicValue value;

        public CustomMarkerData(final BluetoothCharacteristicValue value) {
            this.value = value;
        }

        public BluetoothCharacteristicValue getValue() {
            return value;
        }

        public void setValue(final BluetoothCharacteristicValue value) {
            this.value = value;
        }
    }

}
