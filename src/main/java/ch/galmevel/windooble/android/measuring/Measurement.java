/*
 * Holds one weather reading together with its position, the linked sensor, the user's unit and
 * wind threshold settings, and sharing and sync flags, all as nullable fields. A fresh instance
 * gets the current time from its constructor. It is then filled through the chaining methods
 * populateFromDevice, readSensors, applyPositionFix and applyLink, each returning the same object;
 * a stored one is rebuilt by fromCursor or from a Parcel. Values leave through toContentValues for
 * the local table, toSummaryMap for scaled integers and writeToParcel, and validate rejects
 * records lacking position, time or every primary value. Dew point, heat index, wind chill and sea
 * level pressure are not stored but computed on each call through MeasurementViews.
 */
package ch.galmevel.windooble.android.measuring;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.hardware.GeomagneticField;
import android.os.Parcel;
import android.os.Parcelable;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.sensor.SensorService;

import app.ble.CharacteristicType;
import app.ble.CharacteristicValue;
import app.ble.GattUuid;

import data.DataStore;
import data.SensorInfo;

import app.measurement.LocationFix;
import app.measurement.MeasurementType;

import app.util2.DateUtils;
import app.util2.MeasurementViews;
import app.util2.ThresholdSettings;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Ordering through the raw Comparable interface is by measuredAt alone, so two readings taken at
 * the same millisecond compare as equal whatever their other values.
 */
public class Measurement implements Comparable, Parcelable {

	/**
	 * Creation of Measurement from a received DB cursor
	 *
	 * @param cursor Cursor to fetch DB data from
	 * @return Measurement
	 */
	public static Measurement fromCursor(Cursor cursor) {
		// Starting from the public constructor means shared and synced begin as false and
		// measuredAt as the current time. A column absent from the cursor leaves those defaults in
		// place, while a column that is present but SQL NULL overwrites them with null.
		final Measurement measurement = new Measurement();
		Integer columnIndex;
		// getColumnIndex returns -1 for a column the cursor does not contain, so each block is
		// skipped rather than failing; a cursor with only some columns yields a partly filled
		// measurement.
		if ((columnIndex = cursor.getColumnIndex("_id")) >= 0) {
			measurement.setRecordId(cursor.isNull(columnIndex) ? null : cursor.getInt(columnIndex));
		}
		// toContentValues writes neither _id nor api_id, so these two are only read back here and
		// never stored by this class.
		if ((columnIndex = cursor.getColumnIndex("api_id")) >= 0) {
			measurement.setApiId(cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex));
		}
		if ((columnIndex = cursor.getColumnIndex("sensor_type")) >= 0) {
			measurement.setSensorType(cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex));
		}
		if ((columnIndex = cursor.getColumnIndex("sensor_id")) >= 0) {
			measurement.setSensorId(cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex));
		}
		if ((columnIndex = cursor.getColumnIndex("app_id")) >= 0) {
			measurement.setAppId(cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex));
		}
		if ((columnIndex = cursor.getColumnIndex("wind")) >= 0) {
			measurement.setWindSpeed(cursor.isNull(columnIndex) ? null : cursor.getDouble(columnIndex));
		}
		if ((columnIndex = cursor.getColumnIndex("wind_direction")) >= 0) {
			measurement.setWindDirection(cursor.isNull(columnIndex) ? null : cursor.getDouble(columnIndex));
		}
		if ((columnIndex = cursor.getColumnIndex("temperature")) >= 0) {
			measurement.setTemperature(cursor.isNull(columnIndex) ? null : cursor.getDouble(columnIndex));
		}
		if ((columnIndex = cursor.getColumnIndex("humidity")) >= 0) {
			measurement.setHumidity(cursor.isNull(columnIndex) ? null : cursor.getDouble(columnIndex));
		}
		if ((columnIndex = cursor.getColumnIndex("pressure")) >= 0) {
			measurement.setPressure(cursor.isNull(columnIndex) ? null : cursor.getDouble(columnIndex));
		}
		if ((columnIndex = cursor.getColumnIndex("uv_index")) >= 0) {
			measurement.setUvIndex(cursor.isNull(columnIndex) ? null : cursor.getInt(columnIndex));
		}
		if ((columnIndex = cursor.getColumnIndex("latitude")) >= 0) {
			measurement.setLatitude(cursor.isNull(columnIndex) ? null : cursor.getDouble(columnIndex));
		}
		if ((columnIndex = cursor.getColumnIndex("longitude")) >= 0) {
			measurement.setLongitude(cursor.isNull(columnIndex) ? null : cursor.getDouble(columnIndex));
		}
		if ((columnIndex = cursor.getColumnIndex("orientation")) >= 0) {
			// The three Float fields are read as Double and narrowed, keeping null as null; for
			// example 12.345678901 becomes roughly 12.345679f.
			Double temp = cursor.isNull(columnIndex) ? null : cursor.getDouble(columnIndex);
			measurement.setOrientation(temp != null ? temp.floatValue() : null);
		}
		if ((columnIndex = cursor.getColumnIndex("altitude")) >= 0) {
			measurement.setAltitude(cursor.isNull(columnIndex) ? null : cursor.getDouble(columnIndex));
		}
		if ((columnIndex = cursor.getColumnIndex("accuracy")) >= 0) {
			Double temp = cursor.isNull(columnIndex) ? null : cursor.getDouble(columnIndex);
			measurement.setAccuracy(temp != null ? temp.floatValue() : null);
		}
		if ((columnIndex = cursor.getColumnIndex("speed")) >= 0) {
			Double temp = cursor.isNull(columnIndex) ? null : cursor.getDouble(columnIndex);
			measurement.setSpeed(temp != null ? temp.floatValue() : null);
        }
        if ((columnIndex = cursor.getColumnIndex("measured_at")) >= 0) {
            // The text column is parsed with DateUtils.parseDateTime and converted to a
            // java.util.Date; this is the same column toContentValues fills through
            // DateUtils.formatDate.
            measurement.setMeasuredAt(cursor.isNull(columnIndex) ? null
                    : DateUtils.parseDateTime(cursor.getString(columnIndex)).toDate());
        }
		if ((columnIndex = cursor.getColumnIndex("measured_at_offset")) >= 0) {
			measurement.setMeasuredAtOffset(cursor.isNull(columnIndex) ? null : cursor.getInt(columnIndex));
		}
		if ((columnIndex = cursor.getColumnIndex("preferred_speed_unit")) >= 0) {
			measurement.setPreferredSpeedUnit(cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex));
		}
		if ((columnIndex = cursor.getColumnIndex("preferred_speed_temperature")) >= 0) {
			measurement.setPreferredSpeedTemperature(cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex));
		}
		if ((columnIndex = cursor.getColumnIndex("preferred_speed_pressure")) >= 0) {
			measurement.setPreferredSpeedPressure(cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex));
		}
		if ((columnIndex = cursor.getColumnIndex("preferred_speed_altitude")) >= 0) {
			measurement.setPreferredSpeedAltitude(cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex));
		}
		if ((columnIndex = cursor.getColumnIndex("wind_normal_threshold")) >= 0) {
			measurement.setWindNormalThreshold(cursor.isNull(columnIndex) ? null : cursor.getFloat(columnIndex));
		}
		if ((columnIndex = cursor.getColumnIndex("wind_warning_threshold")) >= 0) {
			measurement.setWindWarningThreshold(cursor.isNull(columnIndex) ? null : cursor.getFloat(columnIndex));
		}
		if ((columnIndex = cursor.getColumnIndex("wind_danger_threshold")) >= 0) {
			measurement.setWindDangerThreshold(cursor.isNull(columnIndex) ? null : cursor.getFloat(columnIndex));
		}
		if ((columnIndex = cursor.getColumnIndex("image_uid")) >= 0) {
			measurement.setImageUid(cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex));
		}
		if ((columnIndex = cursor.getColumnIndex("tracking_id")) >= 0) {
			measurement.setTrackingId(cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex));
		}
        if ((columnIndex = cursor.getColumnIndex("activity_category")) >= 0) {
            measurement.setActivityCategory(cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex));
        }
        if ((columnIndex = cursor.getColumnIndex("activity_name")) >= 0) {
            measurement.setActivityName(cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex));
        }
		if ((columnIndex = cursor.getColumnIndex("shared")) >= 0) {
			// Booleans are stored as integers; any nonzero value reads as true, 0 as false, and
			// SQL NULL as null, which isShared and isSynced then report as false.
			measurement.setShared(cursor.isNull(columnIndex) ? null : cursor.getInt(columnIndex) != 0);
		}
		if ((columnIndex = cursor.getColumnIndex("synced")) >= 0) {
			measurement.setSynced(cursor.isNull(columnIndex) ? null : cursor.getInt(columnIndex) != 0);
		}
		if ((columnIndex = cursor.getColumnIndex("link_id")) >= 0) {
			measurement.setLinkId(cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex));
		}
		if ((columnIndex = cursor.getColumnIndex("link_key")) >= 0) {
			measurement.setLinkKey(cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex));
		}
		if ((columnIndex = cursor.getColumnIndex("link_interval")) >= 0) {
			measurement.setLinkInterval(cursor.isNull(columnIndex) ? null : cursor.getInt(columnIndex));
		}
		// notes, imageUri and flagged have no column here and keep their defaults; only the Parcel
		// constructor restores them.
		return measurement;
	}

	private String sensorType;

	private String sensorId;

	private String appId;

	private Double windSpeed;

	private Double windDirection;

	private Double temperature;

	private Double humidity;

	private Double pressure;

	private Integer uvIndex;

	private Double latitude;

	private Double longitude;

	private Double altitude;

	private Float accuracy;

	private Float orientation;

	private Float speed;

	/**
	 * Instant of the reading. The public constructor and updateTimestamp set it to now, while
	 * fromCursor and the Parcel constructor can leave it null, which makes compareByTime throw
	 * NullPointerException and validate fail.
	 */
	private Date measuredAt;

	/**
	 * Offset of the default time zone at measuredAt in milliseconds, including any daylight saving
	 * shift, so one hour ahead of UTC gives 3600000.
	 */
	private Integer measuredAtOffset;

	/**
	 * The four preferred fields keep the unit key for speed, temperature, pressure and altitude,
	 * copied by applyUnit; humidity, direction and UV index have no unit field.
	 */
	private String preferredSpeedUnit;

	private String preferredSpeedTemperature;

	private String preferredSpeedPressure;

	private String preferredSpeedAltitude;

	/**
	 * Wind alert limits copied from ThresholdSettings by populateFromDevice, so the stored record
	 * keeps the limits in force when it was taken even if the settings change later.
	 */
	private Float windNormalThreshold;

	private Float windWarningThreshold;

	private Float windDangerThreshold;

	private String imageUid;

	private String imageUri;

	private String trackingId;

    private String activityCategory;

    private String activityName;

	private String apiId;

	private String notes;

	/**
	 * shared and synced are nullable Booleans; the public constructor sets both to false, and
	 * isShared and isSynced treat null as false.
	 */
	private Boolean shared;

	private Boolean synced;

	/**
	 * linkId and linkKey come from the linked sensor's info by applyLink and together form
	 * getGroupKey.
	 */
	private String linkId;

	private String linkKey;

	private Integer linkInterval;

	private Integer recordId;

	/**
	 * Whether the measurement is flagged
	 */
	private boolean flagged;

	/**
	 * Stamping the time here means every new measurement already passes validate's date and offset
	 * check; updateTimestamp can be called again to restamp it at the moment of the reading.
	 */
	public Measurement() {
		shared = false;
		synced = false;
		updateTimestamp();
	}

	/**
	 * Reads the three wind alert thresholds from the settings for the given context and stores
	 * them as they are, replacing any earlier values.
	 */
	private void applyThresholds(Context context) {
		setWindNormalThreshold(ThresholdSettings.getWindAlertNormalThreshold(context));
		setWindWarningThreshold(ThresholdSettings.getWindAlertWarningThreshold(context));
		setWindDangerThreshold(ThresholdSettings.getWindAlertDangerThreshold(context));
	}

	/**
	 * Maps a measurement type to the field that keeps its unit key. Humidity, direction and UV
	 * index are accepted and ignored, and any other type throws IllegalArgumentException, which
	 * populateFromDevice does not catch although it passes every MeasurementType value.
	 */
	private void applyUnit(MeasurementType characteristic, String u) {
		switch (characteristic) {
			case SPEED:
				setPreferredSpeedUnit(u);
				break;
			case TEMPERATURE:
				setPreferredSpeedTemperature(u);
				break;
			case PRESSURE:
				setPreferredSpeedPressure(u);
				break;
			case ALTITUDE:
				setPreferredSpeedAltitude(u);
				break;
			case HUMIDITY:
			case DIRECTION:
			case UV_INDEX:
				break;
			default:
				throw new IllegalArgumentException("Unsupported measurement unit type " + characteristic);
		}
	}

	/**
	 * Any characteristic type outside these six and the two derived ones throws. readSensors passes
	 * every type of the environmental sensing service, so each one must be handled here. A null value throws when it
	 * is unboxed.
	 */
	private void setCharacteristicValue(CharacteristicType characteristic, Number value) {
		switch (characteristic) {
			case TEMPERATURE:
				setTemperature(value.doubleValue());
				break;
			case HUMIDITY:
				setHumidity(value.doubleValue());
				break;
			case PRESSURE:
				setPressure(value.doubleValue());
				break;
			case UV_INDEX:
				// intValue drops the fraction rather than rounding, so a Double reading of 5.8 is
				// stored as 5.
				setUvIndex(value.intValue());
				break;
			case TRUE_WIND_SPEED:
				setWindSpeed(value.doubleValue());
				break;
			case TRUE_WIND_DIRECTION:
				setWindDirection(value.doubleValue());
				break;
			case DEW_POINT:
			case WIND_CHILL:
				// Derived values, which this measurement computes itself from its own readings.
				break;
			default:
				throw new IllegalArgumentException("Unsupported bluetooth characteristic " + characteristic);
		}
	}

	/**
	 * The stored value of one of the shown characteristics, or null when this measurement has none.
	 */
	public Number getCharacteristicValue(CharacteristicType characteristic) {
		// TRUE_WIND_DIRECTION is not mapped here, so it returns null and hasCharacteristicValue
		// reports false even when windDirection is set; DEW_POINT and WIND_CHILL also give null
		// because they are never stored.
		switch (characteristic) {
			case TRUE_WIND_SPEED:
				return getWindSpeed();
			case TEMPERATURE:
				return getTemperature();
			case HUMIDITY:
				return getHumidity();
			case PRESSURE:
				return getPressure();
			case UV_INDEX:
				return getUvIndex();
			default:
				return null;
		}
	}

	/**
	 * True exactly when getCharacteristicValue gives a value, so it shares that method's mapping,
	 * including the types that always give false.
	 */
	public boolean hasCharacteristicValue(CharacteristicType characteristic) {
		return getCharacteristicValue(characteristic) != null;
	}

	/**
	 * Compares the stored instants only, ignoring measuredAtOffset; a null measuredAt on either
	 * side throws NullPointerException.
	 */
	public int compareByTime(Measurement other) {
		return this.measuredAt.compareTo(other.measuredAt);
	}

	public void setSensorType(String sensorType) {
		this.sensorType = sensorType;
	}

	public String getSensorId() {
		return sensorId;
	}

	public void setSensorId(String sensorId) {
		this.sensorId = sensorId;
	}

	public Integer getRecordId() {
		return recordId;
	}

	public void setRecordId(Integer recordId) {
		this.recordId = recordId;
	}

	public String getApiId() {
		return apiId;
	}

	public void setApiId(String apiId) {
		this.apiId = apiId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public Double getWindSpeed() {
		return windSpeed;
	}

	public void setWindSpeed(Double windSpeed) {
		this.windSpeed = windSpeed;
	}

	public Double getWindDirection() {
		return windDirection;
	}

	public void setWindDirection(Double windDirection) {
		this.windDirection = windDirection;
	}

	public Double getTemperature() {
		return temperature;
	}

	public void setTemperature(Double temperature) {
		this.temperature = temperature;
	}

	public Double getHumidity() {
		return humidity;
	}

	public void setHumidity(Double humidity) {
		this.humidity = humidity;
	}

	public Double getPressure() {
		return pressure;
	}

	public void setPressure(Double pressure) {
		this.pressure = pressure;
	}

	public Integer getUvIndex() {
		return uvIndex;
	}

	public void setUvIndex(Integer uvIndex) {
		this.uvIndex = uvIndex;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Double getAltitude() {
		return altitude;
	}

	public void setAltitude(Double altitude) {
		this.altitude = altitude;
	}

	public void setAccuracy(Float accuracy) {
		this.accuracy = accuracy;
	}

	public Float getOrientation() {
		return orientation;
	}

	public void setOrientation(Float orientation) {
		this.orientation = orientation;
	}

	public void setSpeed(Float speed) {
		this.speed = speed;
	}

	public Date getMeasuredAt() {
		return measuredAt;
	}

	public void setMeasuredAt(Date measuredAt) {
		this.measuredAt = measuredAt;
	}

	public Integer getMeasuredAtOffset() {
		return measuredAtOffset;
	}

	public void setMeasuredAtOffset(Integer measuredAtOffset) {
		this.measuredAtOffset = measuredAtOffset;
	}

	public void setPreferredSpeedUnit(String preferredSpeedUnit) {
		this.preferredSpeedUnit = preferredSpeedUnit;
	}

	public void setPreferredSpeedTemperature(String preferredSpeedTemperature) {
		this.preferredSpeedTemperature = preferredSpeedTemperature;
	}

	public void setPreferredSpeedPressure(String preferredSpeedPressure) {
		this.preferredSpeedPressure = preferredSpeedPressure;
	}

	public void setPreferredSpeedAltitude(String preferredSpeedAltitude) {
		this.preferredSpeedAltitude = preferredSpeedAltitude;
	}

	public String getImageUri() {
		return imageUri;
	}

	public String getImageUid() {
		return imageUid;
	}

	public void setImageUid(String imageUid) {
		this.imageUid = imageUid;
	}

	public String getTrackingId() {
		return trackingId;
	}

	public void setTrackingId(String trackingId) {
		this.trackingId = trackingId;
	}

	public String getActivityCategory() {
		return activityCategory;
	}

	public void setActivityCategory(String category) {
		this.activityCategory = category;
	}

    public String getActivityName() {
        return activityName;
    }

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public void setShared(Boolean shared) {
		this.shared = shared;
	}

	public void setSynced(Boolean synced) {
		this.synced = synced;
	}

	public String getLinkId() {
		return linkId;
	}

	public void setLinkId(String linkId) {
		this.linkId = linkId;
	}

	public String getLinkKey() {
		return linkKey;
	}

	public void setLinkKey(String linkKey) {
		this.linkKey = linkKey;
	}

	public Integer getLinkInterval() {
		return linkInterval;
	}

	/**
	 * @return key shared by all measurements uploaded with the same link credentials
	 */
	public String getGroupKey() {
		// String concatenation turns null into the text "null", so a measurement without link
		// settings gets the key "null|null", the same for all such measurements; linkId "a" and
		// linkKey "b" give "a|b".
		return linkId + "|" + linkKey;
	}

	public void setLinkInterval(Integer linkInterval) {
		this.linkInterval = linkInterval;
	}


	public void setWindNormalThreshold(Float windNormalThreshold) {
		this.windNormalThreshold = windNormalThreshold;
	}

	public void setWindWarningThreshold(Float windWarningThreshold) {
		this.windWarningThreshold = windWarningThreshold;
	}

	public void setWindDangerThreshold(Float windDangerThreshold) {
		this.windDangerThreshold = windDangerThreshold;
	}

	/**
	 * <p>
	 * Returns the <i>dew point</i> of this measurement.
	 * </p>
	 *
	 * @return <i>dew point</i>, or null if it cannot be computed
	 */
	public Double getDewPoint() {
		// Both the presence check and the formula live in MeasurementViews; this method passes
		// itself for the check and then humidity first and temperature second for the calculation.
		if (!MeasurementViews.hasHumidityAndTemperature(this)) {
			return null;
		}
		return MeasurementViews.dewPoint(humidity, temperature);
	}

	/**
	 * <p>
	 * Returns the <i>heat index</i> of this measurement.
	 * </p>
	 *
	 * @return <i>heat index</i>, or null if it cannot be computed
	 */
	public Double heatIndex() {
		if (!MeasurementViews.hasTemperatureAndHumidity(this)) {
			return null;
		}
		// Arguments go temperature first, then humidity, the reverse of the order getDewPoint
		// uses.
		return MeasurementViews.heatIndex(temperature, humidity);
	}

	/**
	 * <p>
	 * Returns the <i>wind chill</i> of this measurement.
	 * </p>
	 *
	 * @return <i>wind chill</i>, or null if it cannot be computed
	 */
	public Double windChill() {
		// Null unless the MeasurementViews check on wind speed and temperature passes;
		// toSummaryMap relies on that null to leave out the "chill" key.
		if (!MeasurementViews.hasWindSpeedAndTemperature(this)) {
			return null;
		}
		return MeasurementViews.windChill(windSpeed, temperature);
	}

	/**
	 * <p>
	 * Returns the <i>sea level pressure</i> of this measurement.
	 * </p>
	 *
	 * @return <i>sea level pressure</i>, or null if it cannot be computed
	 */
	public Double seaLevelPressure() {
		// Needs altitude, which only applyPositionFix, fromCursor or a Parcel can supply, so a
		// measurement without position data has no sea level pressure.
		if (!MeasurementViews.hasPressureAndAltitude(this)) {
			return null;
		}
		return MeasurementViews.seaLevelPressure(pressure, altitude);
	}

	/**
	 * <p>
	 * Builds a map of the measurement's values, scaled and rounded to integers
	 * </p>
	 *
	 * @return Map of the measurement's values
	 */
	public Map<String, Object> toSummaryMap() {
		// LinkedHashMap keeps insertion order, so the keys appear in the order written below, and
		// a key is left out entirely when its value is null rather than mapped to null.
		final Map<String, Object> upload = new LinkedHashMap<>();
		// Both factors are ten; asTenthDegrees multiplies the temperature-like values, while
		// asTenthValues divides pressure and multiplies altitude.
		final BigDecimal asTenthDegrees = BigDecimal.TEN;
		final BigDecimal asTenthValues = BigDecimal.TEN;
		if (this.getDewPoint() != null) {
			// Temperature-like values are built with new BigDecimal(double), which takes the exact
			// binary value of the double, then multiplied by ten and rounded half up; 21.4 gives
			// 214 and -3.25 gives -33.
			upload.put("dew", new BigDecimal(this.getDewPoint()).multiply(asTenthDegrees).setScale(0, BigDecimal.ROUND_HALF_UP));
		}
		if (this.windChill() != null) {
			upload.put("chill", new BigDecimal(this.windChill()).multiply(asTenthDegrees).setScale(0, BigDecimal.ROUND_HALF_UP));
		}
		if (this.getTemperature() != null) {
			upload.put("temp", new BigDecimal(this.getTemperature()).multiply(asTenthDegrees).setScale(0, BigDecimal.ROUND_HALF_UP));
		}
		if (this.getHumidity() != null) {
			// Humidity is built from the double's decimal text, rounded to a whole percent and
			// held within 0 to 100; 55.5 gives 56 and 104.2 gives 100.
			upload.put("hum", new BigDecimal(this.getHumidity().toString()).setScale(0, BigDecimal.ROUND_HALF_UP).max(BigDecimal.ZERO).min(BigDecimal.valueOf(100)));
		}
		if (this.getPressure() != null) {
			// Pressure is divided by ten, rounded half up and held within 9000 to 11000; 101325.0
			// gives 10132.5 and then 10133, while 85000.0 gives 8500, which is raised to 9000.
			upload.put("bar", new BigDecimal(this.getPressure().toString()).divide(asTenthValues).setScale(0, BigDecimal.ROUND_HALF_UP).max(BigDecimal.valueOf(9000)).min(BigDecimal.valueOf(11000)));
		}
		if (this.getWindSpeed() != null) {
			// Wind speed is only rounded half up, with no scaling or bounds; 3.5 gives 4.
			upload.put("wspd", new BigDecimal(this.getWindSpeed().toString()).setScale(0, BigDecimal.ROUND_HALF_UP));
		}
		if (this.getWindDirection() != null) {
			// The direction is rounded and floored at 0, and a rounded 360 is folded to 0, so
			// 359.6 becomes 360 and then 0.
			BigDecimal wdir = new BigDecimal(this.getWindDirection().toString()).setScale(0, BigDecimal.ROUND_HALF_UP).max(BigDecimal.ZERO);
			upload.put("wdir", wdir.compareTo(BigDecimal.valueOf(360)) == 0 ? BigDecimal.ZERO : wdir);
		}
		if (this.getUvIndex() != null) {
			// UV index is put in as the Integer itself, not as a BigDecimal like the other
			// entries.
			upload.put("uvi", this.getUvIndex());
		}
		if (this.getLongitude() != null) {
			// Coordinates are scaled by ten million to fixed-point integers and held within plus
			// or minus 180 degrees for longitude and 90 for latitude; 8.5412345 gives 85412345 and
			// 181.0 gives 1800000000.
			upload.put("lon", new BigDecimal(this.getLongitude().toString()).multiply(BigDecimal.valueOf(10000000)).setScale(0, BigDecimal.ROUND_HALF_UP)
					.max(BigDecimal.valueOf(-180L * 10000000L)).min(BigDecimal.valueOf(180L * 10000000L)));
		}
		if (this.getLatitude() != null) {
			upload.put("lat", new BigDecimal(this.getLatitude().toString()).multiply(BigDecimal.valueOf(10000000)).setScale(0, BigDecimal.ROUND_HALF_UP)
					.max(BigDecimal.valueOf(-90L * 10000000L)).min(BigDecimal.valueOf(90L * 10000000L)));
		}
		if (this.getAltitude() != null) {
			// Altitude is stored in tenths, rounded half up and held within 0 and 100000; 432.17
			// gives 4322 and -12.0 gives 0.
			upload.put("alt", new BigDecimal(this.getAltitude().toString()).multiply(asTenthValues).setScale(0, BigDecimal.ROUND_HALF_UP)
					.max(BigDecimal.valueOf(0)).min(BigDecimal.valueOf(10000L * 10L)));
		}
		if (this.getMeasuredAt() != null) {
			// A Joda DateTime built from a Date uses the default time zone, so time and date are
			// local wall-clock values when the summary is built, not derived from
			// measuredAtOffset.
			DateTime dt = new DateTime(this.getMeasuredAt());
            // forFields with extended false and strictISO true prints hour and minute as basic
            // digits, such as "0905" for 09:05, which becomes the number 905 because leading zeros
            // are lost.
            upload.put("time", new BigDecimal(ISODateTimeFormat.forFields(Arrays.asList(
                            DateTimeFieldType.hourOfDay(), DateTimeFieldType.minuteOfHour()), false, true).print(dt))
                            .longValueExact());
            // The same formatter over year, month and day prints the basic yyyyMMdd form, which
            // longValueExact turns into a single number.
            upload.put("date", new BigDecimal(ISODateTimeFormat.forFields(Arrays.asList(
                            DateTimeFieldType.year(), DateTimeFieldType.monthOfYear(), DateTimeFieldType.dayOfMonth()), false, true).print(dt))
                            .longValueExact());
		}
		return upload;
	}

	/**
	 * <p>
	 * Maps the measurement's fields to the columns of the local storage table
	 * </p>
	 *
	 * @return ContentValues for a local storage table
	 */
	public ContentValues toContentValues() {
		// The columns before the null checks are always written, so a null there stores SQL NULL;
		// the later columns are left out when null, which on an update keeps whatever the row
		// already holds.
		final ContentValues record = new ContentValues();
		record.put("sensor_type", sensorType);
		record.put("sensor_id", sensorId);
		record.put("link_id", linkId);
		record.put("link_key", linkKey);
		record.put("link_interval", linkInterval);
		record.put("app_id", appId);
		record.put("latitude", latitude);
		record.put("longitude", longitude);
        record.put("measured_at", DateUtils.formatDate(measuredAt));
		record.put("measured_at_offset", measuredAtOffset);
		// isShared and isSynced map null to false, so these columns are always 0 or 1, the form
		// fromCursor reads back as booleans.
		record.put("shared", isShared() ? 1 : 0);
		record.put("synced", isSynced() ? 1 : 0);
		if (null != windSpeed) {
			record.put("wind", windSpeed);
		}
		if (null != windDirection) {
			record.put("wind_direction", windDirection);
		}
		if (null != temperature) {
			record.put("temperature", temperature);
		}
		if (null != humidity) {
			record.put("humidity", humidity);
		}
		if (null != pressure) {
			record.put("pressure", pressure);
		}
		if (null != uvIndex) {
			record.put("uv_index", uvIndex);
		}
		if (null != accuracy) {
			record.put("accuracy", accuracy);
		}
		if (null != altitude) {
			record.put("altitude", altitude);
		}
		if (null != orientation) {
			record.put("orientation", orientation);
		}
		if (null != speed) {
			record.put("speed", speed);
		}
		if (null != preferredSpeedUnit) {
			record.put("preferred_speed_unit", preferredSpeedUnit);
		}
		if (null != preferredSpeedTemperature) {
			record.put("preferred_speed_temperature", preferredSpeedTemperature);
		}
		if (null != preferredSpeedPressure) {
			record.put("preferred_speed_pressure", preferredSpeedPressure);
		}
		if (null != preferredSpeedAltitude) {
			record.put("preferred_speed_altitude", preferredSpeedAltitude);
		}
		if (null != windNormalThreshold) {
			record.put("wind_normal_threshold", windNormalThreshold);
		}
		if (null != windWarningThreshold) {
			record.put("wind_warning_threshold", windWarningThreshold);
		}
		if (null != windDangerThreshold) {
			record.put("wind_danger_threshold", windDangerThreshold);
		}
		if (null != imageUid) {
			record.put("image_uid", imageUid);
		}
		if (null != trackingId) {
			record.put("tracking_id", trackingId);
		}
		if (null != activityCategory) {
			record.put("activity_category", activityCategory);
		}
        if (null != activityName) {
            record.put("activity_name", activityName);
        }
		return record;
	}

	/**
	 * <p>
	 * Sets the app id, the preferred units and the wind thresholds
	 * </p>
	 *
	 * @param app        link to the app state
	 * @param dataSource connector to the data source
	 * @return this measurement
	 */
	public Measurement populateFromDevice(final Application app, final DataStore dataSource) {
		// appId holds the installation id.
		setAppId(app.getInstallationId());
		// Every MeasurementType value is sent through applyUnit, so each must be listed in its
		// switch or this loop throws IllegalArgumentException; the key of the unit that unitFor
		// returns for the data store is what gets stored.
		for (final MeasurementType type : MeasurementType.values()) {
			applyUnit(type, type.unitFor(dataSource).getKey());
		}
		// The thresholds are read through the application context the Application provides.
		applyThresholds(app.getApplicationContext());
		return this;
	}

	/**
	 * <p>
	 * Reads the environmental sensing characteristic values from the sensor service
	 * </p>
	 *
	 * @param s service containing current readings
	 * @return this measurement
	 */
	public Measurement readSensors(SensorService s) {
		// Asks for every characteristic type of the environmental sensing service, so
		// setCharacteristicValue must accept each of them.
		List<CharacteristicType> connected = CharacteristicType.forService(
				GattUuid.ENVIRONMENTAL_SENSING
		);
		for (final CharacteristicType t : connected) {
			final CharacteristicValue characteristicValue = s.getCharacteristicValue(t);
			// A characteristic with no value is skipped, so the matching field keeps its earlier
			// value, or null on a fresh measurement.
			if (characteristicValue == null) {
				continue;
			}
			setCharacteristicValue(t, characteristicValue.getNumericValue(s));
		}
		return this;
	}

	/**
	 * <p>
	 * Copies the location values of the given fix
	 * </p>
	 *
	 * @param l current fix
	 * @return this measurement
	 */
	public Measurement applyPositionFix(LocationFix l) {
		// A null fix does nothing, so position fields stay as they were, and validate still fails
		// on a missing latitude or longitude if none was set before.
		if (l == null) {
			return this;
		}
		// All six location fields are overwritten together, so if the fix's altitude getter
		// returns null an earlier altitude is cleared.
		this.setLatitude(l.getLatitude());
		this.setLongitude(l.getLongitude());
		this.setAccuracy(l.getAccuracy());
		this.setAltitude(l.getAltitude());
		this.setOrientation(l.getOrientation());
		this.setSpeed(l.getSpeed());
		return this;
	}

	/**
	 * <p>
	 * Copies the type, id and link settings of the linked sensor
	 * </p>
	 *
	 * @param info sensor info
	 * @return this measurement
	 */
	public Measurement applyLink(SensorInfo info) {
		// With null info all five link fields stay as they were; on a fresh measurement they are
		// null, which meets validate's rule that sensor type and sensor ID come together.
		if (info != null) {
			this.setSensorType(info.getType());
			this.setSensorId(info.getId());
			this.setLinkId(info.getLinkId());
			this.setLinkKey(info.getLinkKey());
			this.setLinkInterval(info.getLinkInterval());
		}
		return this;
	}

	/**
	 * <p>
	 * Corrects the wind direction for magnetic declination to use true North
	 * </p>
	 *
	 * @return wind direction altered if need be
	 */
	public Double getTrueWindDirection() {
		Double direction = windDirection;
		// Direction, latitude, longitude and altitude are all needed; if any is null the stored
		// direction is returned unchanged. The field model is evaluated for the current clock
		// time, and adding 360 before the modulo keeps a negative sum in range, so 2 with a
		// declination of -5 gives 357.
		if (direction != null && latitude != null && longitude != null && altitude != null) {
			GeomagneticField geomagneticField = new GeomagneticField(latitude.floatValue(), longitude.floatValue(), altitude.floatValue(), System.currentTimeMillis());
			// Declination is added to the direction and the sum wrapped into 0..360, so 355 with a
			// declination of +8 gives 3.
			direction = (double) ((windDirection.floatValue() + geomagneticField.getDeclination() + 360f) % 360f);
		}
		return direction;
	}

	/**
	 * <p>
	 * Sets the measurement time to now, with the default time zone's offset
	 * </p>
	 *
	 * @return this measurement
	 */
	public Measurement updateTimestamp() {
		// Resets the reading time to now; measuredAtOffset is computed for that same instant, so
		// any daylight saving shift matches the moment stored.
		measuredAt = new Date();
		measuredAtOffset = TimeZone.getDefault().getOffset(measuredAt.getTime());
		return this;
	}

	public boolean isFlagged() {
		return flagged;
	}

	public boolean isShared() {
		// The null check keeps unboxing from throwing when the Boolean was read back as null from
		// a cursor or Parcel.
		return null != shared && shared;
	}

	public boolean isSynced() {
		return null != synced && synced;
	}

	/**
	 * Checks run in a fixed order and only the first failure is reported: latitude, longitude, at
	 * least one of the six primary values, date with offset, and then sensor type and ID being
	 * both set or both null.
	 */
	public void validate() throws MeasurementException {
		if (null == latitude) {
			throw new MeasurementException("Latitude is missing");
		}
		if (null == longitude) {
			throw new MeasurementException("Longitude is missing");
		}
		// Derived values such as dew point do not count; one of the six stored readings must be
		// present, so a measurement with only latitude and longitude is rejected.
		if (null == windSpeed && null == windDirection && null == temperature && null == humidity && null == pressure && null == uvIndex) {
			throw new MeasurementException("All primary characteristics (wind, wind direction, temperature, humidity, pressure, UV index) are missing");
		}
		if (null == measuredAt || null == measuredAtOffset) {
			throw new MeasurementException("Measurement date and/or offset is missing");
		}
		// Comparing the two null tests rejects exactly one being set, such as a sensor ID without
		// a type.
		if ((null == sensorType) != (null == sensorId)) {
			throw new MeasurementException("Sensor type and sensor ID must be both present or absent");
		}
	}

	public String getNotes() {
		return notes;
	}

	@Override
	@SuppressWarnings("unchecked")
	public int compareTo(Object another) {
		// The cast throws ClassCastException for anything other than a Measurement, and the order
		// is that of compareByTime.
		return compareByTime((Measurement) another);
	}

	/**
	 * Checked exception that, in this class, only validate throws, carrying a message that names
	 * the failed rule.
	 */
	public static class MeasurementException extends Exception {

		public MeasurementException(String reason) {
			super(reason);
		}
	}

	@Override
	public int describeContents() {
		// No file descriptors are written to the Parcel, so the content flags are zero.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order of these writes is the Parcel layout: the Parcel constructor reads the same
		// fields in the same sequence with casts, so a field added, removed or moved here must
		// change there too, or values shift and a cast fails.
		out.writeValue(this.recordId);
		out.writeValue(this.apiId);
		out.writeValue(this.sensorType);
		out.writeValue(this.sensorId);
		out.writeValue(this.appId);
		out.writeValue(this.windSpeed);
		out.writeValue(this.windDirection);
		out.writeValue(this.temperature);
		out.writeValue(this.humidity);
		out.writeValue(this.pressure);
		out.writeValue(this.uvIndex);
		out.writeValue(this.latitude);
		out.writeValue(this.longitude);
		out.writeValue(this.altitude);
		out.writeValue(this.accuracy);
		out.writeValue(this.orientation);
		out.writeValue(this.speed);
		out.writeValue(this.preferredSpeedUnit);
		out.writeValue(this.preferredSpeedTemperature);
		out.writeValue(this.preferredSpeedPressure);
		out.writeValue(this.preferredSpeedAltitude);
		out.writeValue(this.windNormalThreshold);
		out.writeValue(this.windWarningThreshold);
		out.writeValue(this.windDangerThreshold);
		out.writeValue(this.imageUid);
		out.writeValue(this.imageUri);
		out.writeValue(this.trackingId);
		out.writeValue(this.activityCategory);
        out.writeValue(this.activityName);
		out.writeValue(this.notes);
		out.writeValue(this.shared);
		out.writeValue(this.synced);
		// The primitive flagged is boxed to Boolean by writeValue, matching the Boolean cast on
		// the reading side.
		out.writeValue(this.flagged);
		// measuredAt is written as raw milliseconds with -1 standing for null, and the reader
		// turns any negative value back into null.
		out.writeLong(null != measuredAt ? measuredAt.getTime() : -1);
		out.writeValue(this.measuredAtOffset);
		out.writeValue(this.linkId);
		out.writeValue(this.linkKey);
		out.writeValue(this.linkInterval);
	}

	/**
	 * Unlike the public constructor this does not stamp the time or default shared and synced to
	 * false, so every field, including nulls, is exactly what was written.
	 */
	private Measurement(Parcel in) {
		this.recordId = (Integer) in.readValue(null);
		this.apiId = (String) in.readValue(null);
		this.sensorType = (String) in.readValue(null);
		this.sensorId = (String) in.readValue(null);
		this.appId = (String) in.readValue(null);
		this.windSpeed = (Double) in.readValue(null);
		this.windDirection = (Double) in.readValue(null);
		this.temperature = (Double) in.readValue(null);
		this.humidity = (Double) in.readValue(null);
		this.pressure = (Double) in.readValue(null);
		this.uvIndex = (Integer) in.readValue(null);
		this.latitude = (Double) in.readValue(null);
		this.longitude = (Double) in.readValue(null);
		this.altitude = (Double) in.readValue(null);
		this.accuracy = (Float) in.readValue(null);
		this.orientation = (Float) in.readValue(null);
		this.speed = (Float) in.readValue(null);
		this.preferredSpeedUnit = (String) in.readValue(null);
		this.preferredSpeedTemperature = (String) in.readValue(null);
		this.preferredSpeedPressure = (String) in.readValue(null);
		this.preferredSpeedAltitude = (String) in.readValue(null);
		this.windNormalThreshold = (Float) in.readValue(null);
		this.windWarningThreshold = (Float) in.readValue(null);
		this.windDangerThreshold = (Float) in.readValue(null);
		this.imageUid = (String) in.readValue(null);
		this.imageUri = (String) in.readValue(null);
		this.trackingId = (String) in.readValue(null);
		this.activityCategory = (String) in.readValue(null);
		this.activityName = (String) in.readValue(null);
		this.notes = (String) in.readValue(null);
		this.shared = (Boolean) in.readValue(null);
		this.synced = (Boolean) in.readValue(null);
		// The Boolean is unboxed into the primitive field; the writer always sends a non-null
		// value here because flagged is a primitive.
		this.flagged = (Boolean) in.readValue(null);
		long measuredAtTimestamp = in.readLong();
		this.measuredAt = measuredAtTimestamp >= 0 ? new Date(measuredAtTimestamp) : null;
		this.measuredAtOffset = (Integer) in.readValue(null);
		this.linkId = (String) in.readValue(null);
		this.linkKey = (String) in.readValue(null);
		this.linkInterval = (Integer) in.readValue(null);
	}

	/**
	 * Parcelable requires this public static CREATOR field; Android uses it to rebuild
	 * measurements and arrays of them from a Parcel.
	 */
	public static final Creator<Measurement> CREATOR = new Creator<Measurement>() {
		public Measurement createFromParcel(Parcel in) {
			return new Measurement(in);
		}

		public Measurement[] newArray(int size) {
			return new Measurement[size];
		}
	};

}
