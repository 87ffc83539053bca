/*
 * Holds one measured position with optional accuracy, altitude, orientation and speed. A fix is
 * built either from a live Android Location, which marks it current, or by getLastLocation from
 * values that saveToPreferences wrote earlier, which marks it not current. Doubles are stored as
 * their raw long bits, and absent optional values are removed from the preferences so that loading
 * maps them back to null.
 */
package app.measurement;

import android.content.Context;
import android.content.SharedPreferences;

import app.util2.AndroidUtils;

/**
 * Represents a measurement location.
 */
public class LocationFix {
/**
 * True only for fixes built from an Android Location; restored fixes get false.
 */
private boolean current;
	private double latitude;
	private double longitude;
	/**
	 * Each boxed optional field is null when the value was not reported or not stored.
	 */
	private Float accuracy;
	private Double altitude;
	/**
	 * Set only by fixAltitude and never persisted, so a restored fix always reports false.
	 */
	private boolean altitudeFixed;
	private Float orientation;
	private Float speed;
	private long time;
	private String provider;

	/**
	 * Returns the last known location or null if no such location could be found.
	 * @param context {@link Context} from which this method is called.
	 */
	public static LocationFix getLastLocation(Context context) {
		// Get a reference on the application's shared preferences context
		SharedPreferences prefs = AndroidUtils.getPreferences(context);

		// Verify whether latitude and longitude have been previously stored.
		if(prefs.contains(PREFERENCE_LATITUDE)== false|| prefs.contains(PREFERENCE_LONGITUDE
		) == false)
			return null;


		// Retrieve the latitude location.
		long _latitude = prefs.getLong(PREFERENCE_LATITUDE, Long.MIN_VALUE);

		// Retrieve the longitude location.
		long _longitude = prefs.getLong(PREFERENCE_LONGITUDE, Long.MIN_VALUE);

		// A missing key returns the MIN_VALUE default, which is turned into null below; for
		// example, no stored accuracy gives Float.MIN_VALUE and then a null accuracy.
		float _accuracy = prefs.getFloat(PREFERENCE_ACCURACY, Float.MIN_VALUE);
		// Altitude is read as long bits, matching how saveToPreferences writes it.
		long _altitude = prefs.getLong(PREFERENCE_ALTITUDE, Long.MIN_VALUE);
		float _orientation = prefs.getFloat(PREFERENCE_ORIENTATION, Float.MIN_VALUE);
		float _speed = prefs.getFloat(PREFERENCE_SPEED, Float.MIN_VALUE);
		long _time = prefs.getLong(PREFERENCE_TIME, Long.MIN_VALUE);
		// Provider has no sentinel, so a missing key simply yields null.
		String _provider = prefs.getString(PREFERENCE_PROVIDER, null);

		// Verifies whether latitude and longitude were properly retrieved.
		if (_latitude != Long.MIN_VALUE && _longitude != Long.MIN_VALUE)
			// Recreate the last point.
			return new LocationFix(
					Double.longBitsToDouble(_latitude),
					Double.longBitsToDouble(_longitude),
					(_accuracy == Float.MIN_VALUE ? null : _accuracy),
					(_altitude == Long.MIN_VALUE ? null : Double.longBitsToDouble(_altitude)
					),
					(_orientation == Float.MIN_VALUE ? null : _orientation),
					(_speed == Float.MIN_VALUE ? null : _speed),
					_time,
					_provider
			);
		// Reached only when a stored coordinate reads back as the Long.MIN_VALUE sentinel.
		return null;
	}

	public LocationFix(android.location.Location location){
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		time = location.getTime();
		provider = location.getProvider();
		current = true;
		if (location.hasAccuracy())
			accuracy = location.getAccuracy();
		if (location.hasAltitude())
			altitude = location.getAltitude();
		// A bearing of exactly 0 is treated like no bearing, so orientation stays null.
		if (location.hasBearing() && location.getBearing() != 0)
			orientation = location.getBearing();
		if (location.hasSpeed())
			speed = location.getSpeed();
	}

	/**
	 * Used only when restoring from preferences, so current is false.
	 */
	private LocationFix(double latitude, double longitude, Float accuracy, Double altitude, Float orientation, Float speed, long time, String provider) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		this.altitude = altitude;
		this.orientation = orientation;
		this.speed = speed;
		this.time = time;
		this.provider = provider;
		this.current = false;
	}

	/**
	 * Replaces the altitude in place and flags it, returning this so the call can be chained.
	 */
	public LocationFix fixAltitude(double altitude){
		this.altitude = altitude;
		this.altitudeFixed = true;
		return this;
	}

	public double getLatitude() { return latitude; }

	public double getLongitude() { return longitude; }

	public Float getAccuracy(){
		return accuracy;
	}

	public Double getAltitude(){ return altitude; }

	public boolean isAltitudeFixed(){ return altitudeFixed; }

	public Float getOrientation(){ return orientation; }

	public void setOrientation(Float orientation) { this.orientation = orientation; }

	public Float getSpeed(){ return speed; }

	public long getTime() {
		return time;
	}

	public String getProvider(){ return provider; }

	public boolean isCurrent(){ return current; }

	/**
	 * Stores this location's data to the shared preferences.
	 * @param context {@link Context} from which this method is called.
	 */
	public void saveToPreferences(Context context){
		// Initialize a new application preferences editor.
		SharedPreferences.Editor editor =
		AndroidUtils
			.editPreferences(context)
			.putLong(PREFERENCE_LATITUDE, Double.doubleToLongBits(latitude))
			.putLong(PREFERENCE_LONGITUDE, Double.doubleToLongBits(longitude))
			.putLong(PREFERENCE_TIME, time)
			.putString(PREFERENCE_PROVIDER, provider);

		// Removing absent values stops an older fix's data from reappearing on load; saving
		// accuracy 5 and then a fix without accuracy makes the next load return null, not 5.
		if (accuracy != null)
			editor.putFloat(PREFERENCE_ACCURACY, accuracy);
		else
			editor.remove(PREFERENCE_ACCURACY);

		if (altitude != null)
			editor.putLong(PREFERENCE_ALTITUDE, Double.doubleToLongBits(altitude));
		else
			editor.remove(PREFERENCE_ALTITUDE);

		if (orientation != null)
			editor.putFloat(PREFERENCE_ORIENTATION, orientation);
		else
			editor.remove(PREFERENCE_ORIENTATION);

		if (speed != null)
			editor.putFloat(PREFERENCE_SPEED, speed);
		else
			editor.remove(PREFERENCE_SPEED);

		// commit writes synchronously, and its boolean result is not checked.
		editor.commit();
	}

	/**
	 * Shared by the save and load paths; renaming a key leaves the previously stored value
	 * unreadable.
	 */
	private static final String PREFERENCE_LATITUDE = "lastLocationLatitude";
	private static final String PREFERENCE_LONGITUDE = "lastLocationLongitude";
	private static final String PREFERENCE_ACCURACY = "lastLocationAccuracy";
	private static final String PREFERENCE_ALTITUDE = "lastLocationAltitude";
	private static final String PREFERENCE_ORIENTATION = "lastLocationOrientation";
	private static final String PREFERENCE_SPEED = "lastLocationSpeed";
	private static final String PREFERENCE_TIME = "lastLocationTime";
	private static final String PREFERENCE_PROVIDER = "lastLocationProvider";
}
