package app.measurement;

import android.content.Context;

import ch.galmevel.windooble.android.R;

import java.util.HashMap;
import java.util.Map;

/**
  * Enumeration of common measurement units with a symbolic key, a label resource, a conversion from the original unit,
  * the number of decimals to display and an optional suffix appended to displayed values.
 */
public enum MeasurementUnit {
	/**
	 * Factors multiply the original unit: speed in m/s, temperature in °C, pressure in pascals,
	 * altitude in meters. Example: 10 m/s × 3.6 gives 36.0 kph.
	 */
	METERS_PER_SECOND("mps", R.string.unit_speed_mps, createIdentity(), 1),
	KILOMETERS_PER_HOUR("kph", R.string.unit_speed_kph, createLinear(3.6d), 1),
	MILES_PER_HOUR("mph", R.string.unit_speed_mph, createLinear(2.236936d), 1),
	KNOTS("kn", R.string.unit_speed_kn, createLinear(1.943844d), 1),
	FEET_PER_SECOND("fps", R.string.unit_speed_fps, createLinear(3.28084d), 1),
	/**
	 * Thresholds are exclusive upper bounds in m/s. Example: 5.5 m/s is force 4, while 5.49 m/s is
	 * force 3. This is a plain Converter, so toOriginalValue throws for this unit.
	 */
	BEAUFORT_SCALE("bft", R.string.unit_speed_bft, new Converter() {
		public Number convert(final Number value) {
			final double dValue = value.doubleValue();
			if (dValue < 0.3d) {
				return 0;
			} else if (dValue < 1.5d) {
				return 1;
			} else if (dValue < 3.3d) {
				return 2;
			} else if (dValue < 5.5d) {
				return 3;
			} else if (dValue < 8d) {
				return 4;
			} else if (dValue < 10.8d) {
				return 5;
			} else if (dValue < 13.9d) {
				return 6;
			} else if (dValue < 17.2d) {
				return 7;
			} else if (dValue < 20.7d) {
				return 8;
			} else if (dValue < 24.5d) {
				return 9;
			} else if (dValue < 28.4d) {
				return 10;
			} else if (dValue < 32.6d) {
				return 11;
			} else {
				return 12;
			}
		}
	}, 0),
	CELSIUS("c", R.string.unit_temperature_c, createIdentity(), 1),
	FAHRENHEIT("f", R.string.unit_temperature_f, new ReversibleConverter() {
		public Number convertBack(Number value) {
			// Inverse of convert below. Example: 68 °F gives 20 °C.
			return (value.doubleValue() - 32d) * 5 / 9d;
		}
		
		public Number convert(final Number value) {
			return (value.doubleValue() * 9 / 5d) + 32d;
		}
	}, 1),
	/**
	 * Example: 101325 Pa × 0.01 gives 1013.25, shown with one decimal as 1013.3. Hectopascals and
	 * millibars share this factor.
	 */
	HECTOPASCALS("hpa", R.string.unit_pressure_hpa, createLinear(0.01d), 1),
	MILLIBARS("mbar", R.string.unit_pressure_mbar, createLinear(0.01d), 1),
	MERCURY_INCHES("inhg", R.string.unit_pressure_inhg, createLinear(0.000295299830714d), 1),
	METERS("m", R.string.unit_altitude_m, createIdentity(), 0),
	FEET("ft", R.string.unit_altitude_ft, createLinear(3.2808d), 0),
	PERCENT_RELATIVE_HUMIDITY("rh", R.string.unit_humidity_rh, createIdentity(), 1),
	/**
	 * Not selectable in the UI. Both UV units share one label and differ only in their decimals.
	 */
	UV_INDEX("uvi", R.string.unit_uv_index, createIdentity(), 0, false, null),
	HIGH_PRECISION_UV_INDEX("huvi", R.string.unit_uv_index, createIdentity(), 1, false, null),
	// Compass directions
	DEGREES("degrees", R.string.unit_degrees, new Converter() {
		public Number convert(final Number value) {
			// With zero decimals, angles from 359.5 up would round to "360"; they are shown as 0
			// instead. Not reversible.
			if (value.doubleValue() >= 359.5d) {
				return 0;
			}
			return value;
		}
	}, 0, true, "°");
	
	private static final Map unitsByKey;
	
	static {
		// Enum constants are built before this block runs, so values() is complete. A duplicate
		// key would let the later constant replace the earlier one.
		unitsByKey = new HashMap(MeasurementUnit.values().length);
		for (MeasurementUnit unit : MeasurementUnit.values()) {
			unitsByKey.put(unit.key, unit);
		}
	}
	
	private final String key;
	/** Optional suffix to be appended to the measurement value. */
	private final String suffix;
	private final int labelResId;
	/** How many decimals should be shown when displaying the measurement. */
	private final int decimals;
	/** The conversion from the original unit to this unit. */
	private final Converter conversion;
	private final boolean selectable;

	interface Converter {
		Number convert(Number value);
	}
	
	interface ReversibleConverter extends Converter {
		Number convertBack(Number value);
	}
	
	private static class IdentityConverter implements ReversibleConverter {
		public Number convertBack(final Number value) {
			return value;
		}

		public Number convert(final Number value) {
			return value;
		}
	}
	
	private static class LinearConverter implements ReversibleConverter {
		// The factor to multiply the original value with in order to convert it to the target unit
		private double factor;
		
		public LinearConverter(final double factor) {
			this.factor = factor;
		}
		
		public Number convertBack(final Number value) {
			return value.doubleValue() / factor;
		}

		public Number convert(final Number value) {
			return value.doubleValue() * factor;
		}
	}
	
	private static Converter createIdentity() {
		return new IdentityConverter();
	}
	
	/**
	 * A null or unknown key throws IllegalArgumentException rather than returning null.
	 */
	public static MeasurementUnit fromKey(final String key) {
		if (!unitsByKey.containsKey(key)) {
			throw new IllegalArgumentException("No measurement unit found with key " + key);
		}
		return (MeasurementUnit) unitsByKey.get(key);
	}
	
	private static Converter createLinear(final double factor) {
		return new LinearConverter(factor);
	}
	
	MeasurementUnit(final String key, final int labelResId, final Converter conversion, final int decimals) {
		this(key, labelResId, conversion, decimals, true, null);
	}
	
	MeasurementUnit(final String key, final int labelResId, final Converter conversion, final int decimals, 
					final boolean selectable, final String suffix) {
		// Every unit needs a converter because toDisplayValue calls it without a check.
		if (conversion == null) {
			throw new IllegalStateException("Conversion is required");
		}
		this.key = key;
		this.labelResId = labelResId;
		this.conversion = conversion;
		this.decimals = decimals;
		this.selectable = selectable;
		this.suffix = suffix;
	}
	
	/** Returns true if this measurement unit is marked as selectable in the UI. */
	public boolean isSelectable() {
		return selectable;
	}
	
	/** Converts the given number from the original unit to the value in this measurement unit. */
	public Number toDisplayValue(final Number otherUnitValue) {
		return conversion.convert(otherUnitValue);
	}

	/** Converts the given number from this unit back to the original unit. */
	public Number toOriginalValue(final Number thisConvertedValue) {
		// Only the identity, linear and Fahrenheit conversions can be reversed; Beaufort and
		// degrees throw here.
		if (conversion instanceof ReversibleConverter) {
			return ((ReversibleConverter) conversion).convertBack(thisConvertedValue);
		}
		throw new IllegalArgumentException("Measurement unit " + this.name() + " cannot accurately convert values back to "
			+ "the original unit");
	}

	/** Converts the given number from the original unit to this unit, rounded to the displayed step (10^-decimals).
	  * Example: 101325 Pa in hectopascals gives 1013.3. */
	public Number roundToStep(final Number originalValue) {
		final double multiplier = Math.pow(10, decimals);
		return Math.round(toDisplayValue(originalValue).doubleValue() * multiplier) / multiplier;
	}

	/** Formats the given object by converting it to this unit and showing the appropriate amount of decimals for display
	  * purposes. This is a convenience shortcut for formatValue(context, value, true). */
	public String format(final Context context, final Object originalValue) {
		return formatValue(context, originalValue, true);
	}
	
	/** Formats the given object for display purposes. Non-numeric values are shown as they are; numeric values are
	  * converted to this unit if the given convertValue flag is set.
	  *
	  * @param context The context used to look up the text shown for a missing value.
	  * @param value The value to use for formatting
	  * @param convertValue Whether to convert the value to the selected unit (passing true implies that value is in the
	  *                     original unit; otherwise passing false implies that value is in the selected unit already)
	  */
	public String formatValue(final Context context, final Object value, final boolean convertValue) {
		if (value == null) {
			return context.getString(R.string.common_na);
		}
		if (!(value instanceof Number)) {
			return value.toString();
		}
		final Number displayValue;
		
		if (convertValue) {
			displayValue = toDisplayValue((Number) value);
		} else {
			displayValue = (Number) value;
		}
		final StringBuilder formattedValue = new StringBuilder();
		
		if (decimals >= 1) {
			// Uses the default locale, so the decimal separator may be a comma. Example: with 1
			// decimal, 3.46 gives "3.5".
			formattedValue.append(String.format("%." + decimals + "f", displayValue.doubleValue()));
		} else {
			// With zero decimals the value is rounded half up to a whole number. Example: 2.5
			// gives "3" and -2.5 gives "-2".
			formattedValue.append(String.format("%d", Math.round(displayValue.doubleValue())));
		}
		// The suffix is appended without a space, e.g. "45°".
		if (suffix != null) {
			formattedValue.append(suffix);
		}
		return formattedValue.toString();
	}

	public String getKey() {
		return key;
	}
	
	public int getDecimals() {
		return decimals;
	}
	
	public String getLabel(final Context context) {
		return context.getString(labelResId);
	}
}
