package ch.galmevel.windooble.android.measuring;

import android.content.Context;
import android.content.SharedPreferences;

import ch.galmevel.windooble.android.R;
import app.util2.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the measurement activity categories and the recently used measurement activities.
 */
public class MeasurementActivitiesManager {
    /**
     * Categories must be built first: loading the recent activities resolves their ids against the
     * categories.
     */
    public MeasurementActivitiesManager(Context context){
        this.context = context;
        setCategories();
        setRecentlyUsedActivities();
    }

    /**
     * Returns the categories of the manager.
     * @return Categories of measurement activities.
     */
    public List<MeasurementActivityCategory> getCategories(){
        // Returns the internal list itself, not a copy.
        return categories;
    }

    /**
     * Returns the list of recently used activities.
     * @return Recently used activities in the categories in the manager.
     */
    public List<MeasurementActivity> getRecentlyUsedActivities(){
        // Returns the internal list itself, so it reflects later useActivity calls. It holds at
        // most three entries, most recent first.
        return recentlyUsedActivities;
    }

    /**
     * Returns whether there are any recently used activities yet.
     * @return True if at least one activity has been recently used.
     */
    public boolean hasRecentlyUsedActivities(){
        return !recentlyUsedActivities.isEmpty();
    }

    /**
     * Returns a category corresponding to given category id.
     * @param categoryId ID of the category to search for.
     * @return Category if a corresponding one was found; null otherwise.
     */
    public MeasurementActivityCategory findCategory(String categoryId){
        if (categoryId == null)
            return null;

        for (MeasurementActivityCategory category : categories) {
            if (category.getId().equals(categoryId))
                return category;
        }

        return null;
    }

    /**
     * Returns an activity corresponding to given activity id in the activity's category.
     * @param categoryId ID of the category in which activity may be found.
     * @param activityId ID of the activity to find.
     * @return Activity if a corresponding one was found; null otherwise.
     */
    public MeasurementActivity findActivity(String categoryId, String activityId){
        MeasurementActivityCategory category = findCategory(categoryId);
        if (category == null)
            return null;
        for (MeasurementActivity activity : category.getActivities()) {
            // A null activityId matches nothing and yields null.
            if (activity.getId().equals(activityId))
                return activity;
        }

        return null;
    }

    /**
     * Returns the activity contained in the category of this manager that equals the given one.
     * @param measurementActivity {@link MeasurementActivity} to look for.
     * @return The manager's instance of {@link MeasurementActivity}, or null if none was found.
     */
    public MeasurementActivity findActivity(MeasurementActivity measurementActivity){
        if(measurementActivity == null)
            return null;
        // Expects the activity's category id to belong to one of this manager's categories.
        for(MeasurementActivity localActivity : findCategory(measurementActivity.getCategory().getId()).getActivities()){
            // Returns the manager's own instance, which may be a different object than the
            // argument.
            if(localActivity.equals(measurementActivity))
                return localActivity;
        }
        return null;
    }

    /**
     * Record that given activity has been used. Its place will be changed so that it is among the
     * most-recently used ones.
     * @param activity Activity to record the usage of.
     */
    public void useActivity(MeasurementActivity activity){
        // A null activity is ignored and nothing is persisted.
        if(activity == null)
            return;

        SharedPreferences prefs = AndroidUtils.getPreferences(context);

        // Retrieve the three most-recently used activities.
        String firstMostRecentlyUsedActivity = prefs.getString(PREF_FIRST_RECENTLY_USED_ACTIVITY,
                null);
        String secondMostRecentlyUsedActivity = prefs.getString(
                PREF_SECOND_RECENTLY_USED_ACTIVITY, null);
        String thirdMostRecentlyUsedActivity = prefs.getString(
                PREF_THIRD_RECENTLY_USED_ACTIVITY, null);
        // Comparisons use the serialized form, so two activities match when both category id and
        // activity id agree.
        String serializedActivity = serializeActivity(activity);

        // With stored order A, B, C: using B gives B, A, C; using C gives C, A, B; using A changes
        // nothing; using a new D gives D, A, B and drops C.
        if(serializedActivity.equals(secondMostRecentlyUsedActivity)){
            // The activity was the second most-recently used one: swap it with the first one.
            AndroidUtils
                    .editPreferences(context)
                    .putString(PREF_FIRST_RECENTLY_USED_ACTIVITY, serializedActivity)
                    .putString(PREF_SECOND_RECENTLY_USED_ACTIVITY, firstMostRecentlyUsedActivity)
                    .commit();

            // The in-memory list holds the second stored activity at index 1, or at index 0 when
            // the first stored slot did not resolve.
            int index = recentlyUsedActivities.size() >= 2
                    && serializedActivity.equals(serializeActivity(recentlyUsedActivities.get(1))) ? 1 : 0;
            recentlyUsedActivities.remove(index);
            recentlyUsedActivities.add(0, activity);
        }
        else if(serializedActivity.equals(thirdMostRecentlyUsedActivity)
                || !serializedActivity.equals(firstMostRecentlyUsedActivity)) {
            // The activity was the third most-recently used one or a new activity was just used.
            // Persist this recent activity.
            AndroidUtils
                    .editPreferences(context)
                    .putString(PREF_FIRST_RECENTLY_USED_ACTIVITY, serializedActivity)
                    .putString(PREF_SECOND_RECENTLY_USED_ACTIVITY, firstMostRecentlyUsedActivity)
                    .putString(PREF_THIRD_RECENTLY_USED_ACTIVITY, secondMostRecentlyUsedActivity)
                    .commit();

            // Shift the recently used activities to make room for this one.
            if (recentlyUsedActivities.size() >= 3) {
                // The last one is dropped.
                recentlyUsedActivities.set(2, recentlyUsedActivities.get(1));
                // Copies run from the back toward the front, so each value is moved before being
                // overwritten.
                recentlyUsedActivities.set(1, recentlyUsedActivities.get(0));
                recentlyUsedActivities.set(0, activity);
            } else if (recentlyUsedActivities.size() >= 2) {
                // With two entries the list grows to three instead of dropping one.
                recentlyUsedActivities.add(recentlyUsedActivities.get(1));
                recentlyUsedActivities.set(1, recentlyUsedActivities.get(0));
                recentlyUsedActivities.set(0, activity);
            } else if (recentlyUsedActivities.size() >= 1) {
                recentlyUsedActivities.add(recentlyUsedActivities.get(0));
                recentlyUsedActivities.set(0, activity);
            } else {
                recentlyUsedActivities.add(activity);
            }
        }
    }

    /**
     * Converts an activity to a string for saving in preferences.
     * @param activity MeasurementActivity to serialize.
     * @return The activity, in the SERIALIZED format.
     */
    public String serializeActivity(MeasurementActivity activity){
        // Category "Sports" and activity "Running" give "Sports:::Running".
        return activity.getCategory().getId() + PREF_SEPARATOR + activity.getId();
    }

    /**
     * Converts an activity id in the format previously created by serializeActivity() into an an
     * actual activity found in the measurement activity manager.
     * @param activity Activity to convert.
     * @return The corresponding activity, or null if no activity corresponds to given serialized
     * activity.
     */
    public MeasurementActivity unserializeActivity(String activity){
        // Local variables.
        String[] divisor;
        MeasurementActivityCategory category;

        if(activity == null)
            return null;

        // split takes a regular expression, and ":::" has no special characters. Trailing empty
        // parts are dropped, so "Sports:::" gives one part and returns null.
        divisor = activity.split(PREF_SEPARATOR);

        // An id containing ":::" would split into more than two parts and never be restored.
        if (divisor.length != 2)
            return null;

        category = findCategory(divisor[0]);

        if(category == null)
            return null;

        // The activity part is looked up only inside the resolved category.
        return category.findActivity(divisor[1]);
    }

    /**
     * Initialize the most-recently used activities.
     */
    private final void setRecentlyUsedActivities(){
        // Capacity 3 matches the three preference slots.
        this.recentlyUsedActivities = new ArrayList<MeasurementActivity>(3);
        loadRecentlyUsedActivity(PREF_FIRST_RECENTLY_USED_ACTIVITY);
        loadRecentlyUsedActivity(PREF_SECOND_RECENTLY_USED_ACTIVITY);
        loadRecentlyUsedActivity(PREF_THIRD_RECENTLY_USED_ACTIVITY);
    }

    /**
     * Try to load a recently used activity in the list of the most-recently used ones.
     * @param which Key of read SharedPreferences.
     */
    private void loadRecentlyUsedActivity(String which){
        // Get the application's preferences.
        SharedPreferences prefs = AndroidUtils.getPreferences(context);

        // Unknown or malformed entries are skipped, so later ones move up. If the first slot
        // cannot be resolved, the second stored activity lands at index 0.
        MeasurementActivity activity = unserializeActivity(prefs.getString(which, null));
        if(activity != null)
            recentlyUsedActivities.add(activity);
    }


    /**
     * Initialize the categories of measurement activities.
     */
    private final void setCategories(){


        // Category and activity ids below are persisted through serializeActivity. Renaming one
        // leaves stored recent entries unresolvable, and they are skipped on load.
        this.categories = new ArrayList<MeasurementActivityCategory>(3);

        // Sports.
        MeasurementActivityCategory sports = new MeasurementActivityCategory("Sports", R.string
            .measurement_activities_category_sports);

        sports.add("Aviation", R.string.measurement_activities_activity_sports_aviation, R.drawable
            .ic_activity_sports_aviation);
        sports.add("Rowing", R.string.measurement_activities_activity_sports_rowing, R.drawable
            .ic_activity_sports_rowing);
        sports.add("Basejump", R.string.measurement_activities_activity_sports_basejump, R
            .drawable.ic_activity_sports_basejump);
        sports.add("Beachvolley", R.string.measurement_activities_activity_sports_beachvolley, R
            .drawable.ic_activity_sports_beachvolley);
        sports.add("Biathlon", R.string.measurement_activities_activity_sports_biathlon, R
            .drawable.ic_activity_sports_biathlon);
        sports.add("Bungee jumping", R.string
            .measurement_activities_activity_sports_bungee_jumping, R
            .drawable.ic_activity_sports_bungee_jumping);
        sports.add("Canoe", R.string.measurement_activities_activity_sports_canoe, R
            .drawable.ic_activity_sports_canoe);

        sports.add("Running", R.string.measurement_activities_activity_sports_running, R.drawable.ic_activity_sports_running);
        sports.add("Hang gliding", R.string
            .measurement_activities_activity_sports_hang_gliding, R
            .drawable.ic_activity_sports_hang_gliding);
        sports.add("Riding", R.string.measurement_activities_activity_sports_riding, R
            .drawable.ic_activity_sports_riding);
        sports.add("Climbing", R.string.measurement_activities_activity_sports_climbing, R
            .drawable.ic_activity_sports_climbing);
        sports.add("Freestyle", R.string.measurement_activities_activity_sports_freestyle, R
            .drawable.ic_activity_sports_freestyle);
        sports.add("Golfing", R.string.measurement_activities_activity_sports_golfing, R
            .drawable.ic_activity_sports_golfing);
        sports.add("Kayaking", R.string.measurement_activities_activity_sports_kayaking, R
            .drawable.ic_activity_sports_kayaking);
        sports.add("Kite surfing", R.string
            .measurement_activities_activity_sports_kite_surfing, R
            .drawable.ic_activity_sports_kitesurf);
        sports.add("Walking", R.string.measurement_activities_activity_sports_walking, R
            .drawable.ic_activity_sports_walking);
        sports.add("Skydiving", R.string.measurement_activities_activity_sports_skydiving, R
            .drawable.ic_activity_sports_skydiving);
        sports.add("Paragliding", R.string
            .measurement_activities_activity_sports_paragliding, R
            .drawable.ic_activity_sports_paragliding);
        sports.add("Windsurfing", R.string
            .measurement_activities_activity_sports_windsurfing, R
            .drawable.ic_activity_sports_windsurfing);
        sports.add("Hiking", R.string.measurement_activities_activity_sports_hiking, R
            .drawable.ic_activity_sports_hiking);
        sports.add("Snowshoeing", R.string.measurement_activities_activity_sports_snowshoeing,
                    R.drawable
            .ic_activity_sports_snowshoeing);
        sports.add("Ski jumping", R.string.measurement_activities_activity_sports_ski_jumping, R
            .drawable.ic_activity_sports_ski_jumping);
        sports.add("Skiing", R.string.measurement_activities_activity_sports_skiing, R
            .drawable.ic_activity_sports_skiing);
        sports.add("Cross-country skiing", R.string
            .measurement_activities_activity_sports_cross_country_skiing, R
            .drawable.ic_activity_sports_cross_country_skiing);
        sports.add("Back-country skiing", R.string
            .measurement_activities_activity_sports_back_country_skiing, R
            .drawable.ic_activity_sports_back_country_skiing);
        sports.add("Water skiing", R.string.measurement_activities_activity_sports_water_skiing, R
            .drawable.ic_activity_sports_water_skiing);
        sports.add("Standup paddling", R.string
            .measurement_activities_activity_sports_standup_paddling, R
            .drawable.ic_activity_sports_standup_paddling);
        sports.add("Surfing", R.string.measurement_activities_activity_sports_surfing, R
            .drawable.ic_activity_sports_surfing);
        sports.add("Shooting", R.string.measurement_activities_activity_sports_shooting, R
            .drawable.ic_activity_sports_shooting);
        sports.add("Archery", R.string.measurement_activities_activity_sports_archery, R
            .drawable.ic_activity_sports_archery);
        sports.add("Race cycling", R.string
            .measurement_activities_activity_sports_race_cycling, R
            .drawable.ic_activity_sports_race_cycling);
        sports.add("Sailing", R.string.measurement_activities_activity_sports_sailing, R
            .drawable.ic_activity_sports_sailing);
        sports.add("Mountain biking", R.string
            .measurement_activities_activity_sports_mountain_biking, R
            .drawable.ic_activity_sports_mountain_biking);
        sports.add("Wakeboarding", R.string
            .measurement_activities_activity_sports_wakeboarding, R
            .drawable.ic_activity_sports_wakeboarding);

        // Categories keep insertion order: Sports, Hobbies, Professional.
        categories.add(sports);
        sports.sort(context);

        // Hobbies.
        MeasurementActivityCategory hobbies = new MeasurementActivityCategory("Hobbies", R.string
            .measurement_activities_category_hobbies);

        hobbies.add("Aeromodelling", R.string
            .measurement_activities_activity_hobbies_aeromodelling, R
            .drawable.ic_activity_hobbies_aeromodelling);
        hobbies.add("Aperitif", R.string.measurement_activities_activity_hobbies_aperitif, R
            .drawable.ic_activity_hobbies_aperitif);
        hobbies.add("Motorboat", R.string.measurement_activities_activity_hobbies_motorboat, R
            .drawable.ic_activity_hobbies_motorboat);
        hobbies.add("Camping", R.string.measurement_activities_activity_hobbies_camping, R
            .drawable.ic_activity_hobbies_camping);
        hobbies.add("Kite", R.string.measurement_activities_activity_hobbies_kite, R
            .drawable.ic_activity_hobbies_kite);
        hobbies.add("Hunting", R.string.measurement_activities_activity_hobbies_hunting, R
            .drawable.ic_activity_hobbies_hunting);
        hobbies.add("Drone", R.string.measurement_activities_activity_hobbies_drone, R
            .drawable.ic_activity_hobbies_drone);
        hobbies.add("Ballooning", R.string
            .measurement_activities_activity_hobbies_ballooning, R
            .drawable.ic_activity_hobbies_ballooning);
        hobbies.add("Fishing", R.string.measurement_activities_activity_hobbies_fishing, R
            .drawable.ic_activity_hobbies_fishing);
        hobbies.add("Relaxation", R.string
            .measurement_activities_activity_hobbies_relaxation, R
            .drawable.ic_activity_hobbies_relaxation);
        categories.add(hobbies);
        hobbies.sort(context);

        // Professional.
        MeasurementActivityCategory professional = new MeasurementActivityCategory
            ("Professional", R.string.measurement_activities_category_pro);

        professional.add("Agriculture", R.string
            .measurement_activities_activity_pro_agriculture, R
            .drawable.ic_activity_professional_agriculture);
        // "Aviation" also exists under Sports. Ids only need to be unique within a category, since
        // every lookup goes through the category first.
        professional.add("Aviation", R.string.measurement_activities_activity_pro_aviation, R
            .drawable.ic_activity_professional_aviation);
        professional.add("Construction site", R.string
            .measurement_activities_activity_pro_construction_site, R.drawable
            .ic_activity_professional_construction_site);
        professional.add("Festival, concert", R.string
            .measurement_activities_activity_pro_festival, R
            .drawable.ic_activity_professional_festival_concert);
        professional.add("Forain, carousels", R.string
            .measurement_activities_activity_pro_carousels, R
            .drawable.ic_activity_professional_carousel);
        professional.add("Military", R.string.measurement_activities_activity_pro_military, R
            .drawable.ic_activity_professional_military);
        professional.add("Police", R.string.measurement_activities_activity_pro_police, R
            .drawable.ic_activity_professional_police);
        professional.add("Firefighter", R.string
            .measurement_activities_activity_pro_firefighter, R
            .drawable.ic_activity_professional_firefighter);
        categories.add(professional);
        professional.sort(context);
    }

    private List<MeasurementActivityCategory> categories;
    private List<MeasurementActivity> recentlyUsedActivities;
    private Context context;

    /**
     * These slots hold serialized activities, the first being the most recent.
     */
    private static final String PREF_FIRST_RECENTLY_USED_ACTIVITY = "prefFirstRecentlyUsedActivity";
    private static final String PREF_SECOND_RECENTLY_USED_ACTIVITY = "prefSecondRecentlyUsedActivity";
    private static final String PREF_THIRD_RECENTLY_USED_ACTIVITY = "prefThirdRecentlyUsedActivity";
    /**
     * Must not occur inside any category or activity id.
     */
    private static final String PREF_SEPARATOR = ":::";
}
