/*
 * Live wind chart that keeps a wind-direction help panel in sync with broadcasts and sizes the
 * chart around the wind alert thresholds. The receiver is registered in onStart and unregistered
 * in onStop, so direction updates only arrive while the fragment is started. On BL1000 hardware
 * the direction follows true wind direction characteristic changes; otherwise it follows device
 * orientation events. updateChartLimits adds warning and danger lines and raises the axis maximum
 * to cover both recorded values and the highest threshold.
 */
package ch.galmevel.windooble.android.ui.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.bluetooth.BluetoothCharacteristicManager;
import ch.galmevel.windooble.android.bluetooth.BluetoothCharacteristicType;
import ch.galmevel.windooble.android.bluetooth.BluetoothCharacteristicValue;
import ch.galmevel.windooble.android.measuring.LocationService;
import ch.galmevel.windooble.android.sensor.SensorContext;
import ch.galmevel.windooble.android.utils.AlertUtils;
import app.util2.AndroidUtils;
import ch.galmevel.windooble.android.utils.MeasurementUtils;

import com.github.mikephil.charting.components.LimitLine;

import java.util.List;

public class LiveChartFragmentWind extends AbstractLiveChartFragment implements AndroidUtils.AppBroadcastReceiver {

    /**
     * Created once per fragment and wraps this instance, delivering received intents to
     * onBroadcast.
     */
    private final BroadcastReceiver broadcastReceiver = AndroidUtils.broadcastReceiver(this);

    private LiveChartHelpWindDirectionFragment helpFragment;

    public LiveChartFragmentWind() {
        // Keeps the value axis anchored at zero.
        this.startsAtZero = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        AndroidUtils.register(getActivity(), broadcastReceiver,
                "local.BluetoothCharacteristicManager.EVENT_CHANGED",
                "local.SensorService.EVENT_ORIENTATION_CHANGED");
    }

    @Override
    public void onBroadcast(Intent intent) {
        switch (intent.getAction()) {
            case "local.BluetoothCharacteristicManager.EVENT_CHANGED":
                // Only true wind direction changes matter here; other characteristic changes are
                // ignored. The direction is taken from the measurement service with magnetic
                // declination applied, not from the intent itself.
                if (Application.isBl1000()) {
                    Object valueType = intent.getSerializableExtra(BluetoothCharacteristicManager.EXTRA_CHARACTERISTIC_TYPE);
                    if (!BluetoothCharacteristicType.TRUE_WIND_DIRECTION.equals(valueType)) {
                        return;
                    }

                    if (helpFragment != null) {
                        Double windDirection = MeasurementUtils.getWindDirectionWithMagneticDeclination(getMeasurementService());
                        if (windDirection != null) {
                            helpFragment.setWindDirection(windDirection.floatValue());
                        }
                    }
                }
                break;
            case "local.SensorService.EVENT_ORIENTATION_CHANGED":
                if (!Application.isBl1000()) {
                    // Float.MIN_VALUE serves as the sentinel for a missing orientation extra, and
                    // such intents are dropped.
                    float orientation = intent.getFloatExtra(LocationService.EXTRA_ORIENTATION, Float.MIN_VALUE);
                    if (orientation != Float.MIN_VALUE && helpFragment != null) {
                        helpFragment.setWindDirection(MeasurementUtils.orientationToWindDirection(orientation));
                    }
                }
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AndroidUtils.unregister(getActivity(), broadcastReceiver);
    }

    @Override
    protected Fragment getHelpFragment() {
        helpFragment = new LiveChartHelpWindDirectionFragment();
        return helpFragment;
    }

    @Override
    protected boolean showMinimumLine() {
        return false;
    }

    @Override
    protected boolean showMaximumLine() {
        return false;
    }

    @Override
    protected LimitLine getAverageLimitLine(float value) {
        // Keeps the base average line settings and only recolours it gray.
        LimitLine averageLimitLine = super.getAverageLimitLine(value);
        averageLimitLine.setLineColor(Color.GRAY);
        return averageLimitLine;
    }

    @Override
    protected void updateChartLimits(Context context) {
        super.updateChartLimits(context);

        float warningThreshold = AlertUtils.getWindAlertWarningThreshold(context);
        // A negative threshold means that alert level is not set; otherwise a line of width 2 is
        // drawn at the threshold passed through convertValue.
        if (warningThreshold >= 0) {
            LimitLine alertLine = new LimitLine(convertValue(warningThreshold));
            alertLine.setLineWidth(2f);
            alertLine.setLineColor(Color.YELLOW);
            addLimitLine(alertLine);
        }

        float dangerThreshold = AlertUtils.getWindAlertDangerThreshold(context);
        if (dangerThreshold >= 0) {
            LimitLine alertLine = new LimitLine(convertValue(dangerThreshold));
            alertLine.setLineWidth(2f);
            alertLine.setLineColor(Color.RED);
            addLimitLine(alertLine);
        }

        // force max at least to alert wind
        // or to the max value recorded if alert are not set or wind values are greater
        SensorContext sensorContext = Application.getSensorContext(this);
        List<BluetoothCharacteristicValue> values = getValues();
        // Starting at 0 means readings at or below zero never set the maximum, and an empty value
        // list leaves it at 0.
        float maxValue = 0;
        for (int i = 0; i < values.size(); i++) {
            Number value = values.get(i).getNumericValue(sensorContext);
            if (value.floatValue() > maxValue) {
                maxValue = value.floatValue();
            }
        }
        // Example: recorded peak 12, warning 15, danger 25 gives alertValue 25 and a maximum of
        // the larger of convertValue(12) and convertValue(25). If the result is 0 or below,
        // setMaxValue is skipped and the limits set by super.updateChartLimits stand.
        float alertValue = Math.max(warningThreshold, dangerThreshold);
        maxValue = Math.max(convertValue(maxValue), convertValue(alertValue));

        if (maxValue > 0) {
            setMaxValue(maxValue);
        }
    }

}
