/*
 * Describes one selectable measurement activity (an id, name and icon resource ids, and the owning
 * category) and lets it travel between Android components as a Parcel.
 * MeasurementActivityCategory.add creates these with itself as owner, and the nested Comparator
 * sorts them by localized name.
 */
package ch.galmevel.windooble.android.measuring;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class MeasurementActivity implements Parcelable {

	/**
	 * Resolves names through the held Context, so the order follows the current locale's strings;
	 * compareTo is case-sensitive, so "Zebra" sorts before "apple".
	 */
	public static class Comparator implements java.util.Comparator<MeasurementActivity> {
	
		private Context context;
		
		public Comparator(Context context) {
			this.context = context;
		}
		
		@Override
		public int compare(MeasurementActivity a1, MeasurementActivity a2) {
			return a1.getName(context).compareTo(a2.getName(context));
		}
		
        @Override
        public boolean equals(Object that) {
            // Any two Comparators are equal, whatever Context each holds.
            return that instanceof Comparator;
        }
		
	}
	
	private String id;
	
	private int nameResId;
	
	private int iconResId;
	
	private MeasurementActivityCategory category;
	
	public MeasurementActivity(String id, int nameResId, int iconResId, MeasurementActivityCategory category) {
		this.id = id;
		this.nameResId = nameResId;
		this.iconResId = iconResId;
		this.category = category;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
	
		MeasurementActivity a = (MeasurementActivity)o;
		
		// Category equality compares only category ids, so an activity rebuilt from a Parcel still
		// equals the original.
		return id.equals(a.id) && category.equals(a.category);
	}
	
	@Override
	public int hashCode() {
		return id.hashCode() * 31 + category.hashCode();
	}
	
	public String getId() {
		return id;
	}
	
	public String getName(Context context) {
		return context.getString(nameResId);
	}
	
	public int getIconResId() {
		return iconResId;
	}
	
	public MeasurementActivityCategory getCategory() {
		return category;
	}
	
	
	
	/* Parcelable */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeInt(nameResId);
		dest.writeInt(iconResId);
		// The category writes only its id and name resource, and the reads below must follow this
		// same field order.
		dest.writeParcelable(category, 0);
	}

	public static final Parcelable.Creator<MeasurementActivity> CREATOR = new Parcelable.Creator<MeasurementActivity>() {

		
		@Override
		public MeasurementActivity createFromParcel(Parcel source) {
			return new MeasurementActivity(source);
		}

		@Override
		public MeasurementActivity[] newArray(int size) {
			return new MeasurementActivity[size];
		}
		
	};

	private MeasurementActivity(Parcel source) {
		id = source.readString();
		nameResId = source.readInt();
		iconResId = source.readInt();
        // The category read back has no activity list, so its add, findActivity and getActivities
        // throw IllegalStateException.
        category = source.readParcelable(MeasurementActivityCategory.class.getClassLoader());
	}

	

}
