/*
 * Defines display units for sensor values, each with a lookup key, a name resource, a conversion
 * from a base unit, a decimal precision and an optional suffix. Values arrive in the base unit
 * implied by the conversions: metres per second, degrees Celsius, pascals, metres, percent, index
 * and degrees. display converts a value and then formats it, while convertBack undoes a conversion
 * only where it is a RevertibleConversion. valueFor resolves the string keys stored in preferences
 * through a map filled once when the enum class loads.
 */
package ch.galmevel.windooble.android.measuring;

import android.content.Context;

import ch.galmevel.windooble.android.R;

import java.util.HashMap;
import java.util.Map;

public enum MeasurementUnit {
	
	METERS_PER_SECOND("mps", R.string.unit_speed_mps, noConversion(), 1),
	KILOMETERS_PER_HOUR("kph", R.string.unit_speed_kph, linearConversion(3.6), 1),
	MILES_PER_HOUR("mph", R.string.unit_speed_mph, linearConversion(2.236936), 1),
	KNOTS("kn", R.string.unit_speed_kn, linearConversion(1.943844), 1),
	FEET_PER_SECOND("fps", R.string.unit_speed_fps, linearConversion(3.28084), 1),
	/**
	 * Maps metres per second to a Beaufort number using exclusive upper bounds: 5.0 is below 5.5
	 * and gives 3, and 32.6 or more gives 12. This conversion has no convertBack, so convertBack
	 * throws for this unit.
	 */
	BEAUFORT_SCALE("bft", R.string.unit_speed_bft, new Conversion<Number>() {

		@Override
		public Number convert(Number value) {
			final double v = value.doubleValue();
			if(v < 0.3) {
				return 0;
			}
			else if(v < 1.5) {
				return 1;
			}
			else if(v < 3.3) {
				return 2;
			}
			else if(v < 5.5) {
				return 3;
			}
			else if(v < 8.0) {
				return 4;
			}
			else if(v < 10.8) {
				return 5;
			}
			else if(v < 13.9) {
				return 6;
			}
			else if(v < 17.2) {
				return 7;
			}
			else if(v < 20.7) {
				return 8;
			}
			else if(v < 24.5) {
				return 9;
			}
			else if(v < 28.4) {
				return 10;
			}
			else if(v < 32.6) {
				return 11;
			}
			return 12;
		}
		
	}, 0),
	
	CELSIUS("c", R.string.unit_temperature_c, noConversion(), 1),
	/**
	 * Round trip: 20 C gives 20*9/5+32 = 68 F, and (68-32)*5/9 gives back 20.
	 */
	FAHRENHEIT("f", R.string.unit_temperature_f, new RevertibleConversion<Number>() {
		
		@Override
		public Number convert(Number celsius) {
			return celsius.doubleValue() * 9d/5d + 32d;
		}
		
		@Override
		public Number convertBack(Number fahrenheit) {
			return (fahrenheit.doubleValue() - 32)*5d/9d;
		}
		
	}, 1),
	
	HECTOPASCALS("hpa", R.string.unit_pressure_hpa, linearConversion(.01), 1),
	MILLIBARS("mbar", R.string.unit_pressure_mbar, linearConversion(.01), 1),
	/**
	 * Factor of inches of mercury per pascal, so 101325 Pa displays as about 29.9.
	 */
	MERCURY_INCHES("inhg", R.string.unit_pressure_inhg, linearConversion(.000295299830714), 1),
	
	METERS("m", R.string.unit_altitude_m, noConversion(), 0),
	FEET("ft", R.string.unit_altitude_ft, linearConversion(3.2808), 0),
	
	PERCENT_RELATIVE_HUMIDITY("rh", R.string.unit_humidity_rh, noConversion(), 1),
	
	/**
	 * Shows no unit suffix. Both UV units share one name resource and differ only in precision, 0
	 * against 1 decimal.
	 */
	UV_INDEX("uvi", R.string.unit_uv_index, noConversion(), 0, false, null),
	HIGH_PRECISION_UV_INDEX("huvi", R.string.unit_uv_index, noConversion(), 1, false, null),
	
	DEGREES("degrees", R.string.unit_degrees, new Conversion() {
		@Override
		public Number convert(Number degrees) {
			// Values of 359.5 and above become 0 so that, at precision 0, a direction such as
			// 359.7 shows as 0 rather than rounding to 360.
			return degrees.doubleValue() >= 359.5 ? 0 : degrees;
		}
	}, 0, true, "\u00b0")
	;
	
	/**
	 * Keys must be unique across constants, otherwise a later constant replaces an earlier one
	 * here.
	 */
	private static final Map<String, MeasurementUnit> BY_KEY = new HashMap<String, MeasurementUnit>(values().length);
	static {
		for(MeasurementUnit unit : values()) {
			BY_KEY.put(unit.key, unit);
		}
	}
	
	private final String key;
	
	private final Conversion conversion;
	
	private final int translationResid;
	
	private final int precision;
	
	private final boolean showUnit;
	
	private final String liveUnit;
	
	public static MeasurementUnit valueFor(String key) {
		if(!BY_KEY.containsKey(key)) {
			throw new IllegalArgumentException("No measurement unit found with key " + key);
		}
		return BY_KEY.get(key);
	}
	
	private static Conversion noConversion() {
		return new IdentityConversion();
	}
	
	private static Conversion linearConversion(double ratio) {
		return new LinearConversion(ratio);
	}
	
	/**
	 * Defaults to showing the unit name with no suffix.
	 */
	MeasurementUnit(String key, int translationResid, Conversion conversion, int precision) {
		this(key, translationResid, conversion, precision, true, null);
	}
	
	MeasurementUnit(String key, int translationResid, Conversion conversion, int precision, boolean showUnit, String liveUnit) {
		if(conversion == null) {
			throw new IllegalStateException("Conversion is required");
		}
		this.key = key;
		this.translationResid = translationResid;
		this.conversion = conversion;
		this.precision = precision;
		this.showUnit = showUnit;
		this.liveUnit = liveUnit;
	}
	
	public Number convert(Number value) {
		return conversion.convert(value);
	}
	
	public Number convertBack(Number value) {
		if(!(conversion instanceof RevertibleConversion)) {
			throw new IllegalArgumentException("Measurement unit " + this.name() + " cannot accurately convert values back to the original unit");
		}
		// For example, KILOMETERS_PER_HOUR turns 36 back into 36 / 3.6 = 10 metres per second.
		return ((RevertibleConversion<Number>)conversion).convertBack(value);
	}
	
	public String display(Context context, Object value) {
		return display(context, value, true);
	}
	
	/**
	 * addUnit decides whether the value is converted first, and the liveUnit suffix is appended
	 * either way. With precision 1, 12.34 formats as 12.3 in the default locale; with precision 0,
	 * Math.round rounds half up, so 2.5 becomes 3.
	 */
	public String display(Context context, Object value, boolean addUnit) {
		if(value == null) {
			return context.getString(R.string.common_na);
		}
		if(!(value instanceof Number)) {
			return value.toString();
		}
		
		final Number number = addUnit ? convert((Number)value) : (Number)value;
		
		StringBuilder s = new StringBuilder();
		if(precision >= 1) {
			s.append(String.format("%." + precision + "f", number.doubleValue()));
		}
		else {
			s.append(String.format("%d", Math.round(number.doubleValue())));
		}
		
		if(liveUnit != null) {
			s.append(liveUnit);
		}
		
		return s.toString();
	}
	
	public String getTranslatedName(Context context) {
		return context.getString(translationResid);
	}
	
	public boolean unitIsShown() {
		return showUnit;
	}
	
	public String getKey() {
		return key;
	}
	
	public int getPrecision() {
		return precision;
	}
	
	
	
	interface Conversion<T extends Number> {
		
		T convert(T value);
		
	}

	
	interface RevertibleConversion<T extends Number> extends Conversion<T> {
		
		T convertBack(T value);
		
	}
	
	
	
	private static class IdentityConversion implements RevertibleConversion {

		@Override
		public Number convert(Number value) {
			return value;
		}

		@Override
		public Number convertBack(Number value) {
			return value;
		}
		
	}
	
	
	
	private static class LinearConversion implements RevertibleConversion<Number> {

		double ratio;
		
		public LinearConversion(double ratio) {
			this.ratio = ratio;
		}
		
		@Override
		public Number convert(Number value) {
			return value.doubleValue() * ratio;
		}

		@Override
		public Number convertBack(Number value) {
			return value.doubleValue() / ratio;
		}
		
	}

	

}
