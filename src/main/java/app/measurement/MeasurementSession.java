/*
 * Model of one measurement session that moves between three forms. fromCursor reads a database row
 * into it, toContentValues turns it back into column values, and writeToParcel and the private
 * Parcel constructor (reached through CREATOR) carry it across an Android Parcel. The no-arg
 * constructor stamps the start time, the local zone offset and a zero count, and fromCursor starts
 * from that object. Dates are stored as DateUtils text in the database and as epoch milliseconds
 * in a parcel. Boxed fields let SQL NULL and parcel nulls pass through unchanged.
 */
package app.measurement;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.TimeZone;

import app.util2.DateUtils;

public class MeasurementSession implements Parcelable {
    private Long id;
    private String apiId;
    private Date startedAt;
    /**
     * Zone offset in milliseconds at startedAt, as TimeZone.getOffset returns it.
     */
    private Integer startedAtOffset;
    private Date endedAt;
    private Integer measurementsCount;
    private Integer interval;
    private Double lastLatitude;
    private Double lastLongitude;
    private Double totalDistance;
    private String measurementActivity;
    private String measurementActivityCategory;

    public MeasurementSession() {
        startedAt = new Date();
        // The offset includes daylight saving in force at that instant; for a zone running at
        // UTC+2 this stores 7200000.
        startedAtOffset = TimeZone.getDefault().getOffset(startedAt.getTime());
        measurementsCount = 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field on one
     * side only shifts every later read. readValue gives back the nulls that writeValue wrote,
     * which is why the fields are boxed types.
     */
    private MeasurementSession(Parcel in) {
        this.id = (Long) in.readValue(getClass().getClassLoader());
        this.apiId = (String) in.readValue(getClass().getClassLoader());
        long tmpStartedAt = in.readLong();
        // writeToParcel writes -1 for a null date, so a negative value is read back as null.
        this.startedAt = tmpStartedAt >= 0 ? new Date(tmpStartedAt) : null;
        this.startedAtOffset = (Integer) in.readValue(getClass().getClassLoader());
        long tmpEndedAt = in.readLong();
        this.endedAt = tmpEndedAt >= 0 ? new Date(tmpEndedAt) : null;
        this.measurementsCount = (Integer) in.readValue(getClass().getClassLoader());
        this.interval = (Integer) in.readValue(getClass().getClassLoader());
        this.lastLatitude = (Double) in.readValue(getClass().getClassLoader());
        this.lastLongitude = (Double) in.readValue(getClass().getClassLoader());
        this.totalDistance = (Double) in.readValue(getClass().getClassLoader());
        this.measurementActivity = (String) in.readValue(getClass().getClassLoader());
        this.measurementActivityCategory = (String) in.readValue(getClass().getClassLoader());
    }

    public void setTotalDistance(Double totalDistance) {
        this.totalDistance = totalDistance;
    }

    /**
     * getColumnIndex returns -1 for a column the query did not select, so any absent column keeps
     * the no-arg constructor's value. That means startedAt is now, startedAtOffset is the current
     * zone offset, measurementsCount is 0 and the rest are null.
     */
    public static MeasurementSession fromCursor(Cursor cursor) {
        MeasurementSession model = new MeasurementSession();

        int id = cursor.getColumnIndex("_id");
        if (id >= 0) {
            model.setId(cursor.isNull(id) ? null : cursor.getLong(id));
        }

        int apiId = cursor.getColumnIndex("api_id");
        if (apiId >= 0) {
            model.setApiId(cursor.isNull(apiId) ? null : cursor.getString(apiId));
        }

        int startedAt = cursor.getColumnIndex("started_at");
        if (startedAt >= 0) {
            String startedAtValue = cursor.isNull(startedAt) ? null : cursor.getString(startedAt);
            // A NULL started_at is skipped rather than assigned, so the constructor's current time
            // stays. Other NULL columns, such as started_at_offset, do set their field to null.
            if (startedAtValue != null) {
                // Text written by toContentValues through DateUtils.formatDate has to parse here
                // for a row to round-trip.
                model.setStartedAt(DateUtils.parseDateTime(startedAtValue).toDate());
            }
        }

        int startedAtOffset = cursor.getColumnIndex("started_at_offset");
        if (startedAtOffset >= 0) {
            model.setStartedAtOffset(cursor.isNull(startedAtOffset) ? null : cursor.getInt(startedAtOffset));
        }

        int endedAt = cursor.getColumnIndex("ended_at");
        if (endedAt >= 0) {
            String endedAtValue = cursor.isNull(endedAt) ? null : cursor.getString(endedAt);
            if (endedAtValue != null) {
                model.setEndedAt(DateUtils.parseDateTime(endedAtValue).toDate());
            }
        }

        int measurementsCount = cursor.getColumnIndex("measurements_count");
        if (measurementsCount >= 0) {
            model.setMeasurementsCount(cursor.isNull(measurementsCount) ? null : cursor.getInt(measurementsCount));
        }

        int interval = cursor.getColumnIndex("interval");
        if (interval >= 0) {
            model.setInterval(cursor.isNull(interval) ? null : cursor.getInt(interval));
        }

        int lastLatitude = cursor.getColumnIndex("last_latitude");
        if (lastLatitude >= 0) {
            model.setLastLatitude(cursor.isNull(lastLatitude) ? null : cursor.getDouble(lastLatitude));
        }

        int lastLongitude = cursor.getColumnIndex("last_longitude");
        if (lastLongitude >= 0) {
            model.setLastLongitude(cursor.isNull(lastLongitude) ? null : cursor.getDouble(lastLongitude));
        }

        int totalDistance = cursor.getColumnIndex("total_distance");
        if (totalDistance >= 0) {
            model.setTotalDistance(cursor.isNull(totalDistance) ? null : cursor.getDouble(totalDistance));
        }

        int measurementActivity = cursor.getColumnIndex("measurement_activity");
        if (measurementActivity >= 0) {
            model.setMeasurementActivity(cursor.isNull(measurementActivity) ? null : cursor.getString(measurementActivity));
        }

        int measurementActivityCategory = cursor.getColumnIndex("measurement_activity_category");
        if (measurementActivityCategory >= 0) {
            model.setMeasurementActivityCategory(cursor.isNull(measurementActivityCategory) ? null : cursor.getString(measurementActivityCategory));
        }

        return model;
    }

    /**
     * Uses the same column names that fromCursor reads, but leaves out id, so _id is never set
     * from this object. Null fields are put as NULL values rather than left out.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("api_id", apiId);
        values.put("started_at", startedAt != null ? DateUtils.formatDate(startedAt) : null);
        values.put("started_at_offset", startedAtOffset);
        values.put("ended_at", endedAt != null ? DateUtils.formatDate(endedAt) : null);
        values.put("measurements_count", measurementsCount);
        values.put("interval", interval);
        values.put("last_latitude", lastLatitude);
        values.put("last_longitude", lastLongitude);
        values.put("total_distance", totalDistance);
        values.put("measurement_activity", measurementActivity);
        values.put("measurement_activity_category", measurementActivityCategory);
        return values;
    }

    public String getApiId() {
        return apiId;
    }

    public Date getEndedAt() {
        return endedAt;
    }

    public Long getId() {
        return id;
    }

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public Integer getInterval() {
        return interval;
    }

    public Double getLastLatitude() {
        return lastLatitude;
    }

    public Double getLastLongitude() {
        return lastLongitude;
    }

    public String getMeasurementActivity() {
        return measurementActivity;
    }

    public String getMeasurementActivityCategory() {
        return measurementActivityCategory;
    }

    public Integer getMeasurementsCount() {
        return measurementsCount;
    }

    public Date getStartedAt() {
        return startedAt;
    }

    public Integer getStartedAtOffset() {
        return startedAtOffset;
    }

    public Double getTotalDistance() {
        return totalDistance;
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    public void setEndedAt(Date endedAt) {
        this.endedAt = endedAt;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    public void setLastLatitude(Double lastLatitude) {
        this.lastLatitude = lastLatitude;
    }

    public void setLastLongitude(Double lastLongitude) {
        this.lastLongitude = lastLongitude;
    }

    public void setMeasurementActivity(String measurementActivity) {
        this.measurementActivity = measurementActivity;
    }

    public void setMeasurementActivityCategory(String measurementActivityCategory) {
        this.measurementActivityCategory = measurementActivityCategory;
    }

    /**
     * Boxed fields go through writeValue so that null survives, and dates go as epoch milliseconds
     * with -1 for null. This write order is the contract with the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeValue(apiId);
        dest.writeLong(startedAt != null ? startedAt.getTime() : -1L);
        dest.writeValue(startedAtOffset);
        dest.writeLong(endedAt != null ? endedAt.getTime() : -1L);
        dest.writeValue(measurementsCount);
        dest.writeValue(interval);
        dest.writeValue(lastLatitude);
        dest.writeValue(lastLongitude);
        dest.writeValue(totalDistance);
        dest.writeValue(measurementActivity);
        dest.writeValue(measurementActivityCategory);
    }

    /**
     * Parcelable needs this static CREATOR to rebuild instances; createFromParcel hands the parcel
     * to the private constructor.
     */
    public static final Creator<MeasurementSession> CREATOR = new Creator<MeasurementSession>() {
        @Override
        public MeasurementSession createFromParcel(Parcel source) {
            return new MeasurementSession(source);
        }

        @Override
        public MeasurementSession[] newArray(int size) {
            return new MeasurementSession[size];
        }
    };

    public void setMeasurementsCount(Integer measurementsCount) {
        this.measurementsCount = measurementsCount;
    }

    public void setStartedAt(Date startedAt) {
        this.startedAt = startedAt;
    }

    public void setStartedAtOffset(Integer startedAtOffset) {
        this.startedAtOffset = startedAtOffset;
    }

}
