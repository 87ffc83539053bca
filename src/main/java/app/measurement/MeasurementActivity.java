/*
 * Models one activity as a symbolic name, a label resource, an icon resource and its owning
 * category. Two activities are equal when their names and their categories' names match, and
 * hashCode uses the same two values. Writing to a Parcel nests the category. The copy read back
 * therefore gets a category without an activity list, and the catalog's findActivity can map it
 * back to the full instance. ActivityComparator orders activities by their label in the language
 * of a given Context.
 */
package app.measurement;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

/**
 * Represents an activity in which the user is engaged while performing a measurement. Each activity has a symbolic name, 
 * a label resource, an icon resource and a category.
 */
public class MeasurementActivity implements Parcelable {
	private int labelResId;
	private String name;
	private ActivityCategory category;
	private int iconResId;

	/**
	 * Compares activities by their localized label, which is looked up through the given Context.
	 */
	public static class ActivityComparator implements Comparator {
		private Context context;

		public ActivityComparator(final Context context) {
			this.context = context;
		}

		/**
		 * String.compareTo orders by UTF-16 code units, not by locale collation. Uppercase letters
		 * therefore sort before lowercase, and accented letters sort after plain ones.
		 */
		public int compareByLabel(final MeasurementActivity o1, final MeasurementActivity o2) {
			return o1.getLocalizedName(context).compareTo(o2.getLocalizedName(context));
		}
		
		public int compare(final Object leftActivity, final Object rightActivity) {
			return compareByLabel((MeasurementActivity) leftActivity, (MeasurementActivity) rightActivity);
		}
	}
	
	public MeasurementActivity(final String name, final int labelResId, final int iconResId, final ActivityCategory category) {
		this.name = name;
		this.labelResId = labelResId;
		this.iconResId = iconResId;
		this.category = category;
	}
	
    public static final Parcelable.Creator<MeasurementActivity> CREATOR
            = new Parcelable.Creator<MeasurementActivity>() {
                public MeasurementActivity createFromParcel(Parcel in) {
                    return new MeasurementActivity(in);
                }

                public MeasurementActivity[] newArray(int size) {
                    return new MeasurementActivity[size];
                }
            };

	/**
	 * Fields are read in exactly the order that writeToParcel writes them: name, label, icon, then
	 * category. A change to one order must be matched in the other.
	 */
	private MeasurementActivity(Parcel in) {
		name = in.readString();
		labelResId = in.readInt();
		iconResId = in.readInt();
		category = in.readParcelable(ActivityCategory.class.getClassLoader());
	}
	
	public ActivityCategory getCategory() {
		return category;
	}
	
	public int getIconResId() {
		return iconResId;
	}
	
	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeInt(labelResId);
		dest.writeInt(iconResId);
		dest.writeParcelable(category, 0);
	}
	
	public String getName() {
		return name;
	}
	
	/** Returns the name in the language of the given context. */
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
		final MeasurementActivity that = (MeasurementActivity) o;

		// Icon and label resource ids are ignored, so only name and category name identify an
		// activity.
		if (!name.equals(that.name)) {
			return false;
		}
		return category.equals(that.category);
	}

	public int hashCode() {
		int result;
		result = name.hashCode();
		// Combines the same two values that equals compares, so equal activities share a hash
		// code.
		result = 31 * result + category.hashCode();
		return result;
	}
}
