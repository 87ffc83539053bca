/*
 * Maps each kind of measurement to the MeasurementUnit used to show its values. Humidity, UV index
 * and direction have units fixed in code; UV index switches to a one-decimal unit in test mode.
 * For the other types, the unit key is read from shared preferences under the key named by the
 * type's resource string and resolved with MeasurementUnit.fromKey. formatValue passes the raw
 * value to that unit for conversion and formatting.
 */
package app.measurement;

import android.content.Context;
import android.content.SharedPreferences;

import app.util2.AndroidUtils;

import ch.galmevel.windooble.android.R;

import data.DataStore;

/**
 * Enumeration of the different types of measurements. Speed, temperature, pressure and altitude take their unit from
 * the preference named by their resource; the other types have a fixed unit.
 */
public enum MeasurementType {
	SPEED(R.string.pref_unit_speed),
	TEMPERATURE(R.string.pref_unit_temperature),
	PRESSURE(R.string.pref_unit_pressure),
	ALTITUDE(R.string.pref_unit_altitude),
	/**
	 * The -1 is never used as a resource id, because unitFor returns for these types before it
	 * reads the preference key.
	 */
	HUMIDITY(-1), 
	UV_INDEX(-1),
	DIRECTION(-1);
	
	private int prefKeyResId; 
	
	MeasurementType(final int prefKeyResId) {
		this.prefKeyResId = prefKeyResId;
	}
	
	public String formatValue(final DataStore dataStore, final Number value) {
		return unitFor(dataStore).format(dataStore.getContext(), value);
	}
	
	public MeasurementUnit unitFor(final DataStore dataStore) {
		if (HUMIDITY == MeasurementType.this) {
			return MeasurementUnit.PERCENT_RELATIVE_HUMIDITY;
		}
		if (UV_INDEX == MeasurementType.this) {
			if (dataStore.isTestMode()) {
				return MeasurementUnit.HIGH_PRECISION_UV_INDEX;
			}
			return MeasurementUnit.UV_INDEX;
		}
		if (DIRECTION == MeasurementType.this) {
			return MeasurementUnit.DEGREES;
		}
		final Context context = dataStore.getContext();
		final SharedPreferences prefs = AndroidUtils.getPreferences(context);
		// A missing preference throws instead of falling back to a default, so the unit
		// preferences must be set before any value of these four types is formatted.
		final String unitKey = prefs.getString(context.getString(prefKeyResId), null);
		
		if (unitKey == null) {
			throw new IllegalStateException("No preference set for " + context.getString(prefKeyResId));
		}
		return MeasurementUnit.fromKey(unitKey);
	}
}
