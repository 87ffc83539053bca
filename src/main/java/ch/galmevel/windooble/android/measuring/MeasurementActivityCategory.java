/*
 * Groups measurement activities under a category id and a name resource, and builds each activity
 * with itself as the owner. An instance made by the (id, nameResId) constructor holds a mutable
 * list. One rebuilt from a Parcel carries only id and name and leaves the list null, so its add,
 * findActivity and getActivities throw IllegalStateException. sort orders the list by localized
 * activity name.
 */
package ch.galmevel.windooble.android.measuring;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MeasurementActivityCategory implements Parcelable {

	private String id;
	
	private int nameResId;
	
	private List<MeasurementActivity> activities;
	
	public MeasurementActivityCategory(String id, int nameResId) {
		this.id = id;
		this.nameResId = nameResId;
		this.activities = new ArrayList<MeasurementActivity>();
	}
	
	public MeasurementActivityCategory(Parcel source) {
		id = source.readString();
		nameResId = source.readInt();
	}
	
	/**
	 * Returns the List.add result, which is true for an ArrayList; duplicate ids are not checked,
	 * so findActivity would then return the first one added.
	 */
	public boolean add(String id, int nameResId, int iconResId) {
		if(activities == null) {
			throw new IllegalStateException("This is a read-only measurement activity category copy");
		}
		return activities.add(new MeasurementActivity(id, nameResId, iconResId, this));
	}
	
	public void sort(Context context) {
		Collections.sort(activities, new MeasurementActivity.Comparator(context));
	}
	
	/**
	 * Scans linearly by id and returns null when no activity matches, for example on an empty
	 * category.
	 */
	public MeasurementActivity findActivity(String activityId) {
		if(activities == null) {
			throw new IllegalStateException("This is a read-only measurement activity category copy");
		}
		for(MeasurementActivity activity : activities) {
			if(activity.getId().equals(activityId)) {
				return activity;
			}
		}
		return null;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
	
		MeasurementActivityCategory c = (MeasurementActivityCategory)o;
		
		// Only the id decides equality and hashCode, so the name resource and the activities are
		// ignored.
		return id.equals(c.id);
	}
	
	@Override
	public int hashCode() {
		return id.hashCode();
	}
	
	public String getId() {
		return id;
	}
	
	public String getName(Context context) {
		return context.getString(nameResId);
	}
	
	public List<MeasurementActivity> getActivities() {
		if(activities == null) {
			throw new IllegalStateException("This is a read-only measurement activity category copy");
		}
		return activities;
	}
	
	
	
	/* Parcelable */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Activities are not written, which is why a copy read back has a null list.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeInt(nameResId);
	}

	public static final Parcelable.Creator<MeasurementActivityCategory> CREATOR = new Parcelable.Creator<MeasurementActivityCategory>() {

		
		@Override
		public MeasurementActivityCategory createFromParcel(Parcel source) {
			return new MeasurementActivityCategory(source);
		}

		@Override
		public MeasurementActivityCategory[] newArray(int size) {
			return new MeasurementActivityCategory[size];
		}
		
	};
	

}
