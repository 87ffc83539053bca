package app.measurement;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
  * Represents a category of measurement activities. Each category has a unique name and a label resource.
 */
public class ActivityCategory implements Parcelable {
	private String name;
	private int labelResId;
	/** Activities aggregated by this category; null for copies read from a Parcel. */
	private List activities;

	public ActivityCategory(final String name, final int labelResId) {
		this.name = name;
		this.labelResId = labelResId;
		activities = new ArrayList();
	}
	
    public static final Parcelable.Creator<ActivityCategory> CREATOR
            = new Parcelable.Creator<ActivityCategory>() {
                public ActivityCategory createFromParcel(Parcel in) {
                    return new ActivityCategory(in);
                }

                public ActivityCategory[] newArray(int size) {
                    return new ActivityCategory[size];
                }
            };
	
	// DO NOT CALL directly, for Parcelable only
	public ActivityCategory(final Parcel in) {
		name = in.readString();
		labelResId = in.readInt();
	}
	
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Writes only the name and label, in the same order the Parcel constructor reads them.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeInt(labelResId);
	}
	
	/** Adds an activity with the given name and icon and returns whether the addition was successful. */
	public boolean addActivity(final String name, final int labelResId, final int iconResId) {
		// Parcel copies are read-only, so adding to one is rejected instead of starting a second,
		// partial list.
		if (activities == null) {
			throw new IllegalStateException("This is a read-only measurement activity category copy");
		}
		// Duplicate names are not checked. findActivityByName returns the first match, so a later
		// activity with the same name is never found.
		return activities.add(new MeasurementActivity(name, labelResId, iconResId, this));
	}
	
	/** Attempts to find an activity with the given name in this category. Null is returned if no such activity was found. */
	public MeasurementActivity findActivityByName(final String activityName) {
		if (activities == null) {
			throw new IllegalStateException("This is a read-only measurement activity category copy");
		}
		for (final Iterator i = activities.iterator(); i.hasNext(); ) {
			final MeasurementActivity activity = (MeasurementActivity) i.next();
			
			if (activity.getName().equals(activityName)) {
				return activity;
			}
		}
		return null;
	}
	
	public List getActivities() {
		if (activities == null) {
			throw new IllegalStateException("This is a read-only measurement activity category copy");
		}
		return activities;
	}
	
	public String getName() {
		return name;
	}
	
	/** Returns the category name in the language of the given context. */
	public String getLocalizedName(final Context context) {
		return context.getString(labelResId);
	}
	
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final ActivityCategory that = (ActivityCategory) o;

		// Categories are identified by their name alone
		return name.equals(that.name);
	}

	/** Sorts the activities within this category by their label in the given language context. */
	public void sortActivities(final Context context) {
		// Sorts the list in place. The order is fixed by the context's language at the time of the
		// call.
		Collections.sort(activities, new MeasurementActivity.ActivityComparator(context));
	}
	
	/**
	 * Uses only the name, consistent with equals.
	 */
	public int hashCode() {
		return name.hashCode();
	}
}
