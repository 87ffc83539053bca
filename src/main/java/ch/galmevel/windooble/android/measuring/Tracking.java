/*
 * Holds one tracking session's metadata: start and end time, the time-zone offset at start,
 * measurement count, interval, last position, total distance, and the chosen activity and category
 * ids. It moves between three forms: fromCursor reads a database row by column name,
 * toContentValues writes the columns back, and the Parcelable methods carry it between Android
 * components. Fields are boxed so a missing value can stay null across these conversions, with
 * dates encoded specially on each path.
 */
package ch.galmevel.windooble.android.measuring;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import ch.galmevel.windooble.android.utils.DateUtils;

import java.util.Date;
import java.util.TimeZone;

public class Tracking implements Parcelable {

	private Long id;
	
	private String apiId;
		
	private Date startedAt;
	
	private Integer startedAtOffset;
	
	private Date endedAt;
	
	private Integer measurementsCount;
	
    private Integer interval;

    private Double lastLatitude;

    private Double lastLongitude;

    private Double totalDistance;
	
	private String measurementActivity;
	
	private String measurementActivityCategory;
	
	
	/**
	 * A new session starts now, with the default time zone's offset in milliseconds at that
	 * instant (3600000 for UTC+1 without daylight saving) and zero measurements.
	 */
	public Tracking() {
		super();
		this.startedAt = new Date();
		this.startedAtOffset = TimeZone.getDefault().getOffset(startedAt.getTime());
        this.measurementsCount = 0;
	}
	
	private Tracking(Parcel source) {
		// Reads must mirror writeToParcel's order exactly; readValue restores the boxed values and
		// nulls written by writeValue.
		this.id = (Long)source.readValue(null);
		this.apiId = (String)source.readValue(null);
		long startedAtTime = source.readLong();
		// A negative time marks a date that was null when written.
		this.startedAt = startedAtTime >= 0 ? new Date(startedAtTime) : null;
		this.startedAtOffset = (Integer)source.readValue(null);
		long endedAtTime = source.readLong();
		this.endedAt = endedAtTime >= 0 ? new Date(endedAtTime) : null;
		this.measurementsCount = (Integer)source.readValue(null);
		this.interval = (Integer)source.readValue(null);
		this.lastLatitude = (Double)source.readValue(null);
		this.lastLongitude = (Double)source.readValue(null);
		this.totalDistance = (Double)source.readValue(null);
		this.measurementActivity = (String)source.readValue(null);
		this.measurementActivityCategory = (String)source.readValue(null);
	}
	

	public static Tracking fromCursor(Cursor cursor) {
		
		// Starts from the no-arg constructor, so an absent started_at or measurements_count column
		// keeps the current time or zero count rather than null.
		Tracking t = new Tracking();
		
		// A column missing from the cursor's projection gives index -1 and the field is left as
		// is, so partial projections are allowed.
		int index = cursor.getColumnIndex("_id");
		if(index >= 0) {
			t.setId(cursor.isNull(index) ? null : cursor.getLong(index));
		}

		index = cursor.getColumnIndex("api_id");
		if(index >= 0) {
			t.setApiId(cursor.isNull(index) ? null : cursor.getString(index));
		}

		index = cursor.getColumnIndex("started_at");
		if(index >= 0) {
			final String dateString = cursor.isNull(index) ? null : cursor.getString(index);
			// A NULL started_at keeps the constructor's current time, while a NULL
			// started_at_offset below sets the offset to null.
			if(dateString != null) {
				// started_at holds a string parsed by DateUtils.fromIso8601, matching
				// DateUtils.toIso8601 in toContentValues.
				t.setStartedAt(DateUtils.fromIso8601(dateString).toDate());
			}
		}

		index = cursor.getColumnIndex("started_at_offset");
		if(index >= 0) {
			t.setStartedAtOffset(cursor.isNull(index) ? null : cursor.getInt(index));
		}

		index = cursor.getColumnIndex("ended_at");
		if(index >= 0) {
			final String dateString = cursor.isNull(index) ? null : cursor.getString(index);
			if(dateString != null) {
				t.setEndedAt(DateUtils.fromIso8601(dateString).toDate());
			}
		}

		index = cursor.getColumnIndex("measurements_count");
		if(index >= 0) {
			t.setMeasurementsCount(cursor.isNull(index) ? null : cursor.getInt(index));
		}
		
		index = cursor.getColumnIndex("interval");
		if(index >= 0) {
			t.setInterval(cursor.isNull(index) ? null : cursor.getInt(index));
		}

        index = cursor.getColumnIndex("last_latitude");
        if(index >= 0) {
            t.setLastLatitude(cursor.isNull(index) ? null : cursor.getDouble(index));
        }

        index = cursor.getColumnIndex("last_longitude");
        if(index >= 0) {
            t.setLastLongitude(cursor.isNull(index) ? null : cursor.getDouble(index));
        }

        index = cursor.getColumnIndex("total_distance");
        if(index >= 0) {
            t.setTotalDistance(cursor.isNull(index) ? null : cursor.getDouble(index));
        }

        index = cursor.getColumnIndex("measurement_activity");
        if(index >= 0) {
            t.setMeasurementActivity(cursor.isNull(index) ? null : cursor.getString(index));
        }

        index = cursor.getColumnIndex("measurement_activity_category");
        if(index >= 0) {
            t.setMeasurementActivityCategory(cursor.isNull(index) ? null : cursor.getString(index));
        }

        return t;
		
	}
	
	
	public ContentValues toContentValues() {
		ContentValues v = new ContentValues();
		// _id is never put, so these values carry no row id even when id is set.
		v.put("api_id", apiId);
		// A null date is stored as null rather than formatted.
		v.put("started_at", startedAt != null ? DateUtils.toIso8601(startedAt) : null);
		v.put("started_at_offset", startedAtOffset);
		v.put("ended_at", endedAt != null ? DateUtils.toIso8601(endedAt) : null);
		v.put("measurements_count", measurementsCount);
		// Columns are written even when null, so applying these values to an existing row sets
		// such columns to NULL.
		v.put("interval", interval);
        v.put("last_latitude", lastLatitude);
	    v.put("last_longitude", lastLongitude);
        v.put("total_distance", totalDistance);
        v.put("measurement_activity", measurementActivity);
        v.put("measurement_activity_category", measurementActivityCategory);
		return v;
	}
	
	
	/* Getters/Setters */
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
	
	public String getApiId() {
		return apiId;
	}

	public void setApiId(String apiId) {
		this.apiId = apiId;
	}

	public Date getStartedAt() {
		return startedAt;
	}

	public void setStartedAt(Date startedAt) {
		this.startedAt = startedAt;
	}

	public Integer getStartedAtOffset() {
		return startedAtOffset;
	}

	public void setStartedAtOffset(Integer startedAtOffset) {
		this.startedAtOffset = startedAtOffset;
	}

	public Date getEndedAt() {
		return endedAt;
	}

	public void setEndedAt(Date endedAt) {
		this.endedAt = endedAt;
	}

    public Integer getMeasurementsCount() {
		return measurementsCount;
	}

	public void setMeasurementsCount(Integer measurementsCount) {
		this.measurementsCount = measurementsCount;
	}

	public Integer getInterval() {
		return interval;
	}

	public void setInterval(Integer interval) {
		this.interval = interval;
	}

    public Double getLastLatitude() {
        return lastLatitude;
    }

    public void setLastLatitude(Double lastLatitude) {
        this.lastLatitude = lastLatitude;
    }

    public Double getLastLongitude() {
        return lastLongitude;
    }

    public void setLastLongitude(Double lastLongitude) {
        this.lastLongitude = lastLongitude;
    }

    public Double getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(Double totalDistance) {
        this.totalDistance = totalDistance;
    }

    public String getMeasurementActivity() {
        return measurementActivity;
    }

    public void setMeasurementActivity(String measurementActivity) {
        this.measurementActivity = measurementActivity;
    }

    public String getMeasurementActivityCategory() {
        return measurementActivityCategory;
    }

    public void setMeasurementActivityCategory(String measurementActivityCategory) {
        this.measurementActivityCategory = measurementActivityCategory;
    }

    /* Parcelable */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeValue tags each value with its type, so boxed nulls survive the trip.
		dest.writeValue(this.id);
		dest.writeValue(this.apiId);
		// Dates are written as epoch milliseconds with -1 for null, because writeLong cannot carry
		// a null.
		dest.writeLong(startedAt != null ? startedAt.getTime() : -1);
		dest.writeValue(startedAtOffset);
		dest.writeLong(endedAt != null ? endedAt.getTime() : -1);
		dest.writeValue(measurementsCount);
		dest.writeValue(interval);
		dest.writeValue(lastLatitude);
		dest.writeValue(lastLongitude);
		dest.writeValue(totalDistance);
		dest.writeValue(measurementActivity);
		dest.writeValue(measurementActivityCategory);
	}
	
	public static final Parcelable.Creator<Tracking> CREATOR = new Parcelable.Creator<Tracking>() {

		
		@Override
		public Tracking createFromParcel(Parcel source) {
			return new Tracking(source);
		}

		@Override
		public Tracking[] newArray(int size) {
			return new Tracking[size];
		}
		
	};

}
