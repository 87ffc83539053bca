/*
 * Groups measurement units by physical quantity and picks the unit to show for each. Speed,
 * temperature, pressure and altitude read the user's choice from shared preferences, while
 * humidity, UV index and direction use fixed units. Bluetooth characteristic types are mapped onto
 * these quantities first, and display formats a value with the chosen unit.
 */
package ch.galmevel.windooble.android.measuring;

import android.content.Context;
import android.content.SharedPreferences;

import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.bluetooth.BluetoothCharacteristicType;
import ch.galmevel.windooble.android.sensor.SensorContext;
import app.util2.AndroidUtils;

public enum MeasurementUnitType {
	
	SPEED(R.string.pref_unit_speed), 
	TEMPERATURE(R.string.pref_unit_temperature), 
	PRESSURE(R.string.pref_unit_pressure), 
	ALTITUDE(R.string.pref_unit_altitude),
	/**
	 * -1 marks types with no preference key; getPreferredMeasurementUnit returns their fixed unit
	 * before any preference lookup.
	 */
	HUMIDITY(-1),
	UV_INDEX(-1),
	DIRECTION(-1);
	
	public static MeasurementUnitType getBluetoothCharacteristicMeasurementUnitType(BluetoothCharacteristicType type) {
		switch(type) {
			case TRUE_WIND_SPEED:
				return SPEED;
			case TEMPERATURE:
				return TEMPERATURE;
			case HUMIDITY:
				return HUMIDITY;
			case PRESSURE:
				return PRESSURE;
			case UV_INDEX:
				return UV_INDEX;
			// Wind chill and dew point are temperatures, so they follow the temperature
			// preference.
			case WIND_CHILL:
				return TEMPERATURE;
			case DEW_POINT:
				return TEMPERATURE;
			case TRUE_WIND_DIRECTION:
				return DIRECTION;
			default:
				throw new IllegalArgumentException("No measurement unit type corresponds to bluetooth characteristic " + type);
		}
	}

	private int prefKeyResid;
	
	
	private MeasurementUnitType(int prefKeyResid) {
		this.prefKeyResid = prefKeyResid;
	}
	
	public String display(SensorContext ctx, Number value) {
		return getPreferredMeasurementUnit(ctx).display(ctx.getContext(), value);
	}
	
	
	public MeasurementUnit getPreferredMeasurementUnit(SensorContext ctx) {
		
		if(HUMIDITY == this) {
			return MeasurementUnit.PERCENT_RELATIVE_HUMIDITY;
		}
		if(UV_INDEX == this) {
			// Test mode switches to the one-decimal UV unit.
			if(ctx.isInTestMode()) {
				return MeasurementUnit.HIGH_PRECISION_UV_INDEX;
			}
			return MeasurementUnit.UV_INDEX;
		}
		if(DIRECTION == this) {
			return MeasurementUnit.DEGREES;
		}
		
		final Context context = ctx.getContext();
		final SharedPreferences pref = AndroidUtils.getPreferences(context);
		// The stored value is a MeasurementUnit key such as "kph". A missing value throws
		// IllegalStateException, and an unknown key throws IllegalArgumentException from valueFor.
		String measurementUnitKey = pref.getString(context.getString(prefKeyResid), null);
		if(measurementUnitKey == null) {
			throw new IllegalStateException("No preference set for " + context.getString(prefKeyResid));
		}
		return MeasurementUnit.valueFor(measurementUnitKey);
	}
	
	
}
