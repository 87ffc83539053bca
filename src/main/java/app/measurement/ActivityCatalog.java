/*
 * Builds a fixed in-memory catalog of activity categories and keeps a list of up to three recently
 * used activities. The three categories are filled from code, and each is sorted by its localized
 * labels. Recently used activities are stored in shared preferences as "category:::activity"
 * strings. On load, these strings are resolved back to the catalog's own instances through
 * parseActivity, which reverses serialize. addRecentActivity updates the three preference entries
 * and the in-memory list in one step. The categories must exist before the recent list is loaded,
 * because loading looks activities up in them.
 */
package app.measurement;

import android.content.Context;
import android.content.SharedPreferences;

import app.util2.AndroidUtils;

import ch.galmevel.windooble.android.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Manages the catalog of activities that can be used for a measurement. */
public class ActivityCatalog {
	/**
	 * Holds the Sports, Hobbies and Professional categories in that order; findCategory scans them
	 * in this order and returns the first name match.
	 */
	private List<ActivityCategory> categories;
	/** Most recently used activities, the most recent one first. */
	private List<MeasurementActivity> recentActivities;
	/**
	 * Used for preference access and for the localized labels when sorting; it is kept for the
	 * catalog's whole lifetime.
	 */
	private Context context;
	
	/**
	 * populateCategories must run first: initRecentActivities resolves the stored strings against
	 * the categories, and every lookup would return null if the list were still empty.
	 */
	public ActivityCatalog(final Context context) {
		this.context = context;
		populateCategories();
		initRecentActivities();
	}
	
	/**
	 * Reads one stored entry and appends it only if it still names a catalog activity, so the list
	 * can hold fewer than three entries and skips gaps without shifting them.
	 */
	private void loadRecent(final String prefKey) {
		final MeasurementActivity recentActivity = parseActivity(AndroidUtils.getPreferences(context).getString(prefKey, null));
		
		if (recentActivity != null) {
			recentActivities.add(recentActivity);
		}
	}
	
	/**
	 * The first argument of each call is the symbolic name used for lookup and serialization, not
	 * the text shown. "Aviation" appears in both Sports and Professional; the two are told apart
	 * only by their category name.
	 */
	private void populateCategories() {
		categories = new ArrayList<ActivityCategory>(3);
		
		ActivityCategory sportsCategory = new ActivityCategory("Sports", R.string.measurement_activities_category_sports);
		sportsCategory.addActivity("Aviation", R.string.measurement_activities_activity_sports_aviation, R.drawable.ic_activity_sports_aviation);
		sportsCategory.addActivity("Rowing", R.string.measurement_activities_activity_sports_rowing, R.drawable.ic_activity_sports_rowing);
		sportsCategory.addActivity("Basejump", R.string.measurement_activities_activity_sports_basejump, R.drawable.ic_activity_sports_basejump);
		sportsCategory.addActivity("Beachvolley", R.string.measurement_activities_activity_sports_beachvolley, R.drawable.ic_activity_sports_beachvolley);
		sportsCategory.addActivity("Biathlon", R.string.measurement_activities_activity_sports_biathlon, R.drawable.ic_activity_sports_biathlon);
		sportsCategory.addActivity("Bungee jumping", R.string.measurement_activities_activity_sports_bungee_jumping, R.drawable.ic_activity_sports_bungee_jumping);
		sportsCategory.addActivity("Canoe", R.string.measurement_activities_activity_sports_canoe, R.drawable.ic_activity_sports_canoe);
		sportsCategory.addActivity("Running", R.string.measurement_activities_activity_sports_running, R.drawable.ic_activity_sports_running);
		sportsCategory.addActivity("Hang gliding", R.string.measurement_activities_activity_sports_hang_gliding, R.drawable.ic_activity_sports_hang_gliding);
		sportsCategory.addActivity("Riding", R.string.measurement_activities_activity_sports_riding, R.drawable.ic_activity_sports_riding);
		sportsCategory.addActivity("Climbing", R.string.measurement_activities_activity_sports_climbing, R.drawable.ic_activity_sports_climbing);
		sportsCategory.addActivity("Freestyle", R.string.measurement_activities_activity_sports_freestyle, R.drawable.ic_activity_sports_freestyle);
		sportsCategory.addActivity("Golfing", R.string.measurement_activities_activity_sports_golfing, R.drawable.ic_activity_sports_golfing);
		sportsCategory.addActivity("Kayaking", R.string.measurement_activities_activity_sports_kayaking, R.drawable.ic_activity_sports_kayaking);
		sportsCategory.addActivity("Kite surfing", R.string.measurement_activities_activity_sports_kite_surfing, R.drawable.ic_activity_sports_kitesurf);
		sportsCategory.addActivity("Walking", R.string.measurement_activities_activity_sports_walking, R.drawable.ic_activity_sports_walking);
		sportsCategory.addActivity("Skydiving", R.string.measurement_activities_activity_sports_skydiving, R.drawable.ic_activity_sports_skydiving);
		sportsCategory.addActivity("Paragliding", R.string.measurement_activities_activity_sports_paragliding, R.drawable.ic_activity_sports_paragliding);
		sportsCategory.addActivity("Windsurfing", R.string.measurement_activities_activity_sports_windsurfing, R.drawable.ic_activity_sports_windsurfing);
		sportsCategory.addActivity("Hiking", R.string.measurement_activities_activity_sports_hiking, R.drawable.ic_activity_sports_hiking);
		sportsCategory.addActivity("Snowshoeing", R.string.measurement_activities_activity_sports_snowshoeing, R.drawable.ic_activity_sports_snowshoeing);
		sportsCategory.addActivity("Ski jumping", R.string.measurement_activities_activity_sports_ski_jumping, R.drawable.ic_activity_sports_ski_jumping);
		sportsCategory.addActivity("Skiing", R.string.measurement_activities_activity_sports_skiing, R.drawable.ic_activity_sports_skiing);
		sportsCategory.addActivity("Cross-country skiing", R.string.measurement_activities_activity_sports_cross_country_skiing, R.drawable.ic_activity_sports_cross_country_skiing);
		sportsCategory.addActivity("Back-country skiing", R.string.measurement_activities_activity_sports_back_country_skiing, R.drawable.ic_activity_sports_back_country_skiing);
		sportsCategory.addActivity("Water skiing", R.string.measurement_activities_activity_sports_water_skiing, R.drawable.ic_activity_sports_water_skiing);
		sportsCategory.addActivity("Standup paddling", R.string.measurement_activities_activity_sports_standup_paddling, R.drawable.ic_activity_sports_standup_paddling);
		sportsCategory.addActivity("Surfing", R.string.measurement_activities_activity_sports_surfing, R.drawable.ic_activity_sports_surfing);
		sportsCategory.addActivity("Shooting", R.string.measurement_activities_activity_sports_shooting, R.drawable.ic_activity_sports_shooting);
		sportsCategory.addActivity("Archery", R.string.measurement_activities_activity_sports_archery, R.drawable.ic_activity_sports_archery);
		sportsCategory.addActivity("Race cycling", R.string.measurement_activities_activity_sports_race_cycling, R.drawable.ic_activity_sports_race_cycling);
		sportsCategory.addActivity("Sailing", R.string.measurement_activities_activity_sports_sailing, R.drawable.ic_activity_sports_sailing);
		sportsCategory.addActivity("Mountain biking", R.string.measurement_activities_activity_sports_mountain_biking, R.drawable.ic_activity_sports_mountain_biking);
		sportsCategory.addActivity("Wakeboarding", R.string.measurement_activities_activity_sports_wakeboarding, R.drawable.ic_activity_sports_wakeboarding);
		categories.add(sportsCategory);
		// Sorting after the add is fine because the list holds the same category object, so it is
		// sorted in place. The sort order follows the current locale's labels.
		sportsCategory.sortActivities(context);
		
		ActivityCategory hobbyCategory = new ActivityCategory("Hobbies", R.string.measurement_activities_category_hobbies);
		hobbyCategory.addActivity("Aeromodelling", R.string.measurement_activities_activity_hobbies_aeromodelling, R.drawable.ic_activity_hobbies_aeromodelling);
		hobbyCategory.addActivity("Aperitif", R.string.measurement_activities_activity_hobbies_aperitif, R.drawable.ic_activity_hobbies_aperitif);
		hobbyCategory.addActivity("Motorboat", R.string.measurement_activities_activity_hobbies_motorboat, R.drawable.ic_activity_hobbies_motorboat);
		hobbyCategory.addActivity("Camping", R.string.measurement_activities_activity_hobbies_camping, R.drawable.ic_activity_hobbies_camping);
		hobbyCategory.addActivity("Kite", R.string.measurement_activities_activity_hobbies_kite, R.drawable.ic_activity_hobbies_kite);
		hobbyCategory.addActivity("Hunting", R.string.measurement_activities_activity_hobbies_hunting, R.drawable.ic_activity_hobbies_hunting);
		hobbyCategory.addActivity("Drone", R.string.measurement_activities_activity_hobbies_drone, R.drawable.ic_activity_hobbies_drone);
		hobbyCategory.addActivity("Ballooning", R.string.measurement_activities_activity_hobbies_ballooning, R.drawable.ic_activity_hobbies_ballooning);
		hobbyCategory.addActivity("Fishing", R.string.measurement_activities_activity_hobbies_fishing, R.drawable.ic_activity_hobbies_fishing);
		hobbyCategory.addActivity("Relaxation", R.string.measurement_activities_activity_hobbies_relaxation, R.drawable.ic_activity_hobbies_relaxation);
		categories.add(hobbyCategory);
		hobbyCategory.sortActivities(context);
		
		ActivityCategory proCategory = new ActivityCategory("Professional", R.string.measurement_activities_category_pro);
		proCategory.addActivity("Agriculture", R.string.measurement_activities_activity_pro_agriculture, R.drawable.ic_activity_professional_agriculture);
		proCategory.addActivity("Aviation", R.string.measurement_activities_activity_pro_aviation, R.drawable.ic_activity_professional_aviation);
		proCategory.addActivity("Construction site", R.string.measurement_activities_activity_pro_construction_site, R.drawable.ic_activity_professional_construction_site);
		proCategory.addActivity("Festival, concert", R.string.measurement_activities_activity_pro_festival, R.drawable.ic_activity_professional_festival_concert);
		proCategory.addActivity("Forain, carousels", R.string.measurement_activities_activity_pro_carousels, R.drawable.ic_activity_professional_carousel);
		proCategory.addActivity("Military", R.string.measurement_activities_activity_pro_military, R.drawable.ic_activity_professional_military);
		proCategory.addActivity("Police", R.string.measurement_activities_activity_pro_police, R.drawable.ic_activity_professional_police);
		proCategory.addActivity("Firefighter", R.string.measurement_activities_activity_pro_firefighter, R.drawable.ic_activity_professional_firefighter);
		categories.add(proCategory);
		proCategory.sortActivities(context);
	}
	
	/**
	 * The fixed key order gives the list its most-recent-first order: first, second, then third
	 * stored entry.
	 */
	private void initRecentActivities() {
		recentActivities = new ArrayList<MeasurementActivity>(3);
		loadRecent("prefFirstRecentlyUsedActivity");
		loadRecent("prefSecondRecentlyUsedActivity");
		loadRecent("prefThirdRecentlyUsedActivity");
	}

	/**
	 * Parses the given activity string and returns the matching activity in the catalog. If no correct string is given or
	 * if the string does not match a known activity, null is returned.
	 */
	public MeasurementActivity parseActivity(final String activity) {
		if (activity == null) {
			return null; // nothing to do
		}
		// For example, "Sports:::Rowing" splits into ["Sports", "Rowing"]. split drops trailing
		// empty strings, so "Sports:::" yields one part and is rejected. A string with a second
		// ":::" yields three parts and is also rejected.
		final String[] components = activity.split(":::");
		
		if (components.length != 2) {
			// not in expected format
			return null;
		}
		final ActivityCategory category = findCategory(components[0]);
		
		if (category == null) {
			// category not found
			return null;
		}
		// Returns null when the category exists but has no activity with that symbolic name.
		return category.findActivityByName(components[1]);
	}

	/**
	 * Attempts to find the given activity in the catalog. If no such activity exists, null is returned.
	 */
	public MeasurementActivity findActivity(final MeasurementActivity activity) {
		if (activity == null) {
			return null; // nothing to do
		}
		// Matches by category name rather than by object. This lets an activity read from a
		// Parcel, whose category copy has no activity list, be mapped back to the catalog's own
		// instance.
		final ActivityCategory category = findCategory(activity.getCategory().getName());
		
		for (final Iterator i = category.getActivities().iterator(); i.hasNext(); ) {
			final MeasurementActivity current = (MeasurementActivity) i.next();

			// equals compares the activity name and category name, so the instance returned is the
			// catalog's one, not the argument.
			if (current.equals(activity)) {
				return current;
			}
		}
		return null;
	}
	
	/**
	 * Attempts to find an activity with the given name and category name in the catalog. If no such activity exists, null 
	 * is returned.
	 */
	public MeasurementActivity findActivityByName(final String categoryName, final String activityName) {
		// Unlike parseActivity, this takes the two names already separated, so names are not
		// checked for the ":::" format.
		final ActivityCategory category = findCategory(categoryName);

		if (category == null) {
			return null;
		}
		for (final Iterator i = category.getActivities().iterator(); i.hasNext(); ) {
			final MeasurementActivity current = (MeasurementActivity) i.next();

			// Compares symbolic names exactly, with case sensitivity; localized labels play no
			// part.
			if (current.getName().equals(activityName)) {
				return current;
			}
		}
		return null;
	}
	
	/**
	 * Attempts to find a category with the given name. If no such category exists, null is returned.
	 */
	public ActivityCategory findCategory(final String categoryName) {
		// Null is rejected up front because the loop would otherwise compare it with equals and
		// simply find nothing.
		if (categoryName == null) {
			return null;
		}
		for (final Iterator i = categories.iterator(); i.hasNext(); ) {
			final ActivityCategory category = (ActivityCategory) i.next();

			if (category.getName().equals(categoryName)) {
				return category;
			}
		}
		return null;
	}
	
	/**
	 * Returns the live list, not a copy, so changes made by a caller affect every later lookup.
	 */
	public List<ActivityCategory> getCategories() {
		return categories;
	}
	
	/**
	 * Also the live list, which addRecentActivity changes in place.
	 */
	public List<MeasurementActivity> getRecentActivities() {
		return recentActivities;
	}
	
	/** Returns true if there is at least one most-recently-used activity. */
	public boolean hasRecentActivities() {
		return !recentActivities.isEmpty();
	}
	
	/** Converts the given activity to its string format. */
	public String serialize(final MeasurementActivity activity) {
		// Example: the Kite activity in Hobbies gives "Hobbies:::Kite". parseActivity accepts this
		// string again only while neither name contains ":::".
		return activity.getCategory().getName() + ":::" + activity.getName();
	}
	
	/** Adds the given activity as the most recently used (MRU) activity. */
	public void addRecentActivity(final MeasurementActivity activity) {
		if (activity == null) {
			return;
		}
		// All three stored strings are read before any write, so the shifts below use the old
		// values.
		final SharedPreferences pref = AndroidUtils.getPreferences(context);
		final String currentMru = pref.getString("prefFirstRecentlyUsedActivity", null);
		final String currentMru2 = pref.getString("prefSecondRecentlyUsedActivity", null);
		final String currentMru3 = pref.getString("prefThirdRecentlyUsedActivity", null);
		final String serializedNewMru = serialize(activity);
		
		// Case where the activity is second: only the first two slots swap and the third stays.
		// For example, stored A,B,C plus B gives B,A,C.
		if (serializedNewMru.equals(currentMru2)) {
			AndroidUtils.editPreferences(context).
				    putString("prefFirstRecentlyUsedActivity", serializedNewMru).
					putString("prefSecondRecentlyUsedActivity", currentMru).
					commit();
			// The list holds the second stored activity at index 1, or at index 0 when the first
			// stored one did not resolve. It is taken out and the new activity goes in front.
			recentActivities.remove(recentActivities.size() >= 2
					&& serializedNewMru.equals(serialize(recentActivities.get(1))) ? 1 : 0);
			// After the removal, inserting at 0 gives the list its new front; for example, [A,B,C]
			// becomes [A,C] and then [B,A,C].
			recentActivities.add(0, activity);
		} else if (serializedNewMru.equals(currentMru3) || !serializedNewMru.equals(currentMru)) {
			AndroidUtils.editPreferences(context).
				putString("prefFirstRecentlyUsedActivity", serializedNewMru).
				putString("prefSecondRecentlyUsedActivity", currentMru).
				putString("prefThirdRecentlyUsedActivity", currentMru2).
				commit();
			
			// With three entries, slots 1 and 2 are overwritten from the front, and slot 0 is set
			// after the branch; the old third entry is lost.
			if (recentActivities.size() >= 3) {
				// shift the entries down, dropping the oldest one
				recentActivities.set(2, recentActivities.get(1));
				recentActivities.set(1, recentActivities.get(0));
			} else if (recentActivities.size() < 2) {
				if (recentActivities.isEmpty()) {
					// An empty list has nothing to shift, so the activity is appended and the
					// final set is skipped.
					recentActivities.add(activity);
					return; // we are done since we already added the new activity
				}
				recentActivities.add(recentActivities.get(0));
			} else {
				// With two entries [a,b], this gives [a,b,b], then [a,a,b], and the final set
				// makes it [new,a,b].
				recentActivities.add(recentActivities.get(1));
				recentActivities.set(1, recentActivities.get(0));
			}
		} else {
			// nothing to do; the activity is already the most recently used
			return;
		}
		// Every shifting branch leaves slot 0 holding a stale entry for this line to overwrite.
		recentActivities.set(0, activity);
	}
}
