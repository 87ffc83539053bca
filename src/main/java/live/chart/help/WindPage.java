/*
 * Live wind speed chart page that also drives a wind direction help panel. updateAxes adds yellow
 * and red limit lines for the warning and danger thresholds. It then stretches the y axis to cover
 * both the highest recorded value and the higher threshold. Min and max lines are hidden, and the
 * average line is drawn gray. Between onStart and onStop the page listens for two local
 * broadcasts. The lite version turns true wind direction characteristic changes into arrow
 * updates, and the other versions turn device orientation changes into arrow updates.
 */
package live.chart.help;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import androidx.fragment.app.Fragment;

import app.ble.CharacteristicManager;
import app.ble.CharacteristicType;
import app.ble.CharacteristicValue;
import data.DataStore;
import app.util2.AndroidUtils;
import app.util2.MeasurementViews;
import app.util2.ThresholdSettings;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.measuring.LocationService;

import java.io.Serializable;
import java.util.List;

import com.github.mikephil.charting.components.LimitLine;

public class WindPage extends LiveChartFragment implements AndroidUtils.AppBroadcastReceiver {
	private WindDirectionFragment windDirectionFragment;
	/**
	 * Built once per page, so the same receiver instance is registered in onStart and unregistered
	 * in onStop.
	 */
	private final BroadcastReceiver updateReceiver = AndroidUtils.broadcastReceiver(this);

	public WindPage() {
		startAtZero = true;
	}

	@Override
	protected boolean showMinLine() {
		return false;
	}

	@Override
	protected boolean showMaxLine() {
		return false;
	}

	@Override
	protected void updateAxes(Context context) {
		super.updateAxes(context);

		float warningThreshold = ThresholdSettings.getWindAlertWarningThreshold(context);
		// A negative threshold draws no line. Thresholds are passed through convertValue before
		// use, as is the highest value when computing the axis maximum.
		if (warningThreshold >= 0) {
			LimitLine limitLine = new LimitLine(convertValue(warningThreshold));
			limitLine.setLineWidth(2);
			limitLine.setLineColor(Color.YELLOW);
			addLimitLine(limitLine);
		}

		float dangerThreshold = ThresholdSettings.getWindAlertDangerThreshold(context);
		if (dangerThreshold >= 0) {
			LimitLine limitLine = new LimitLine(convertValue(dangerThreshold));
			limitLine.setLineWidth(2);
			limitLine.setLineColor(Color.RED);
			addLimitLine(limitLine);
		}

		final DataStore dataStore = Application.fromFragment(this);

		// top starts at 0, so it stays 0 for an empty value list or when no value is positive.
		float top = 0;
		List<CharacteristicValue> values = getValues();
		for (int i = 0, valuesSize = values.size(); i < valuesSize; i++) {
			final CharacteristicValue v = values.get(i);
			Number val = v.getNumericValue(dataStore);
			if (val.floatValue() > top) {
				top = val.floatValue();
			}
		}

		// Example: a highest value of 8, warning 10 and danger 15 give max(convertValue(8),
		// convertValue(15)). A result that is not positive leaves the axis maximum as the parent
		// set it.
		float highestThreshold = Math.max(warningThreshold, dangerThreshold);
		float axisMax = Math.max(convertValue(top), convertValue(highestThreshold));
		if (axisMax > 0) {
			setAxisMaxValue(axisMax);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with the unregister call in onStop, so broadcasts are handled only while the page
		// is started.
		app.util2.AndroidUtils.register(getActivity(), updateReceiver, "local.BluetoothCharacteristicManager.EVENT_CHANGED", "local.SensorService.EVENT_ORIENTATION_CHANGED");
	}

	@Override
	public void onStop() {
		super.onStop();
		app.util2.AndroidUtils.unregister(getActivity(), updateReceiver);
	}

	@Override
	protected LimitLine createAverageLine(float averageValue) {
		LimitLine line = super.createAverageLine(averageValue);
		// Only the color differs from the parent's average line.
		line.setLineColor(Color.GRAY);

		return line;
	}

	@Override
	protected Fragment createHelpFragment() {
		windDirectionFragment = new WindDirectionFragment();
		return windDirectionFragment;
	}

	@Override
	public void onBroadcast(Intent intent) {
		String action = intent.getAction();
		switch (action) {
			case "local.BluetoothCharacteristicManager.EVENT_CHANGED": {
				// Only the lite version reacts to characteristic changes, and only when the
				// changed type is the true wind direction.
				if (!Application.isLiteVersion()) {
					return;
				}
				Serializable type = intent.getSerializableExtra(CharacteristicManager.EXTRA_CHARACTERISTIC_TYPE);
				if (!(CharacteristicType.TRUE_WIND_DIRECTION.equals(type))) {
					return;
				}

				// Set by createHelpFragment, so events that arrive before the help panel exists
				// are dropped.
				if (windDirectionFragment == null) {
					return;
				}

				// The direction is read from the measurement service's latest true wind direction,
				// not from the intent. Null means none is available yet.
				Double newDirection = MeasurementViews.getLatestTrueWindDirection(getMeasurementService());
				if (newDirection == null) {
					return;
				}

				windDirectionFragment.setWindDirection(newDirection.floatValue());
				break;
			}
			case "local.SensorService.EVENT_ORIENTATION_CHANGED": {
				// The other versions take the arrow direction from device orientation instead.
				if (Application.isLiteVersion()) {
					return;
				}
				// Float.MIN_VALUE, the smallest positive float, is the default when the extra is
				// absent, and it is treated as meaning there is no orientation.
				float orientation = intent.getFloatExtra(LocationService.EXTRA_ORIENTATION, Float.MIN_VALUE);
				if (orientation == Float.MIN_VALUE) {
					return;
				}
				if (windDirectionFragment == null) {
					return;
				}

				// The orientation is replaced by its opposite bearing before it reaches the arrow
				// and the text.
				float trueDirection = MeasurementViews.oppositeBearing(orientation);
				windDirectionFragment.setWindDirection(trueDirection);

				break;
			}
		}
	}
}
