package app.util2;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;

/**
 * A central place for methods which are very specific for the Android operating system, and valuable in several places of
 * the mobile app.
 */
public class AndroidUtils {

    /**
     * Get an Android color value for a certain color ID (resource ID).
     * @param context The Android application context.
     * @param colorId The resource ID of the color (must be in all projects, including all third-party libraries).
     * @return The Android color value represented as an integer.
     */
    public static int getColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    /**
     * Get an Android drawable object for a certain drawable resource ID.
     * @param context The Android application context.
     * @param id The resource ID of the drawable (must be in all projects, including all third-party libraries).
     * @return The Android drawable.
     */
    public static Drawable getDrawable(Context context, int id) {
        return context.getResources().getDrawable(id);
    }

    /**
     * Get an Android drawable object for a certain drawable resource from a view instance.
     * @param view The view which has access to the drawable (via the view context).
     * @param id The resource ID of the drawable (must be in all projects, including all third-party libraries).
     * @return The Android drawable.
     */
    public static Drawable getDrawable(View view, int id) {
        return view.getResources().getDrawable(id);
    }

    /**
     * Set up the action bar by setting the Toolbar view in the layout as supportActionBar, changing the title, and enabling
     * the back button.
     *
     * @param activity The activity which requires the action bar setup. Must have a defined toolbar.
     * @param titleId The resource ID of the toolbar title.
     */
    public static void setUpActionBar(AppCompatActivity activity, int titleId) {
        setUpActionBar(activity, activity.getString(titleId), true);
    }

    /**
     * Set up the action bar by setting the Toolbar view in the layout as supportActionBar, changing the title, and enabling
     * the back button.
     *
     * @param activity The activity which requires the action bar setup. Must have a defined toolbar.
     * @param title The title of the toolbar.
     */
    public static void setUpActionBar(AppCompatActivity activity, String title) {
        setUpActionBar(activity, title, true);
    }

    /**
     * Set up the action bar by setting the Toolbar view in the layout as supportActionBar, changing the title, and optionally
     * enabling the back button.
     *
     * @param activity The activity which requires the action bar setup. Must have a defined toolbar.
     * @param titleId The resource ID of the toolbar title.
     * @param backButton <code>true</code> if the back button should be displayed.
     */
    public static void setUpActionBar(AppCompatActivity activity, int titleId, boolean backButton) {
        setUpActionBar(activity, activity.getString(titleId), backButton);
    }

    /**
     * Set up the action bar by setting the Toolbar view in the layout as supportActionBar, changing the title, and optionally
     * enabling the back button.
     *
     * @param activity The activity which requires the action bar setup. Must have a defined toolbar.
     * @param title The title of the toolbar.
     * @param backButton <code>true</code> if the back button should be displayed.
     */
    public static void setUpActionBar(AppCompatActivity activity, String title, boolean backButton) {
        // The layout must contain a Toolbar with the id toolbar. The action bar fetched next is
        // used without a null check.
        activity.setSupportActionBar((Toolbar) activity.findViewById(R.id.toolbar));

        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(title);
        // This only shows the up arrow; handling its click is left to the activity.
        actionBar.setDisplayHomeAsUpEnabled(backButton);
    }

    /**
     * Run some code in the UI thread.
     *
     * @param runnable The code which shall be executed in the UI thread.
     */
    public static void runInUiThread(Context context, Runnable runnable) {
        // This always posts, even when already on the main thread, so the runnable runs later and
        // never inline.
        new Handler(context.getMainLooper()).post(runnable);
    }

    /**
     * Publish an Android intent through the global broadcaster. This broadcaster is application wide and allows
     * communication between different sections of the app.
     *
     * @param context The Android context to access the global broadcaster.
     * @param intent The intent which should be broadcasted.
     */
    public static void broadcast(Context context, Intent intent) {
        // LocalBroadcastManager delivers only within this process. sendBroadcast returns at once,
        // and receivers run later on the main thread.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Publish an intent with a certain name through the global broadcaster. This broadcaster is application wide and allows
     * communication between different sections of the app.
     *
     * @param context The Android context to access the global broadcaster.
     * @param name The name of the event which should be broadcasted as a String.
     */
    public static void broadcast(Context context, String name) {
        // The intent carries only the action name, with no extras.
        Intent intent = new Intent(name);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Register a broadcast receiver in the global broadcaster. This broadcaster is application wide and allows communication
     * between different sections of the app.
     *
     * @param context The Android context to access the global broadcaster.
     * @param receiver The broadcast receiver which should receive a broadcast.
     * @param intentNames The name of various intents which shall be listened.
     */
    public static void register(Context context, BroadcastReceiver receiver, String... intentNames) {
        // With no intent names the filter is empty and the receiver gets nothing.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter(intentNames));
    }

    /**
     * Unregister a broadcast receiver from the global broadcaster.
     * @param context The Android context to access the global broadcaster.
     * @param receiver The broadcast receiver which should be unregistered.
     */
    public static void unregister(Context context, BroadcastReceiver receiver) {
        // This removes the receiver for every action it was registered with.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Interface to allow the simple broadcastReceiver(...) expressions (Java lambda alternative)
     */
    public interface AppBroadcastReceiver {
        public void onBroadcast(Intent intent);
    }

    /**
     * Utility method to create a broadcast receiver object.
     * @param broadcastReceiver The custom broadcast receiver instance.
     * @return An Android broadcast receiver object.
     */
    public static BroadcastReceiver broadcastReceiver(final AppBroadcastReceiver broadcastReceiver) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The callback sees only the intent; the receiving context is dropped.
                broadcastReceiver.onBroadcast(intent);
            }
        };
    }

    public static IntentFilter intentFilter(String... actions) {
        IntentFilter intentFilter = new IntentFilter();

        for (String action : actions) {
            intentFilter.addAction(action);
        }

        return intentFilter;
    }

    /**
     * Convert device independent pixels (dip / dp) into real pixels.
     * @param context The Android context to access the device display resources.
     * @param dip The length value in device independent pixels.
     * @return The length value in real pixels.
     */
    public static int dipToPixels(Context context, int dip) {
        // The result is truncated, not rounded: 3 dp at density 1.5 gives 4.5, which is returned
        // as 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    public static SharedPreferences getPreferences(Context context) {
        // Both preference methods go through the application context, so every caller gets the
        // same app-wide default preferences whatever context it passes.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static SharedPreferences.Editor editPreferences(Context context) {
        // The caller must call apply() or commit(); otherwise nothing is saved.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
    }

    public static boolean supportsBluetoothConnectionPriority() {
        // API 21 is the level where BluetoothGatt.requestConnectionPriority became available.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Tints the view's background with the given colour resource, keeping the background's shape.
     */
    public static void setTintColor(Context context, View view, int colorId) {
        androidx.core.view.ViewCompat.setBackgroundTintList(view,
                android.content.res.ColorStateList.valueOf(AndroidUtils.getColor(context, colorId)));
    }

    public static void setBackgroundColor(Context context, View view, int colorId) {
        Drawable background = view.getBackground() == null ? null : view.getBackground().mutate();

        // Recolouring the existing drawable keeps its shape, such as rounded corners or strokes.
        // Only other kinds of background are replaced by a plain colour.
        if (background instanceof ShapeDrawable) {
            ((ShapeDrawable) background).getPaint().setColor(AndroidUtils.getColor(context, colorId));
        } else if (background instanceof GradientDrawable) {
            ((GradientDrawable) background).setColor(AndroidUtils.getColor(context, colorId));
        } else if (background instanceof ColorDrawable){
            ((ColorDrawable) background).setColor(AndroidUtils.getColor(context, colorId));
        } else {
            view.setBackgroundColor(AndroidUtils.getColor(context, colorId));
        }
    }

    /**
     * Start a service in the foreground (only on Android 8 and newer).
     *
     * @param logTag The tag used for logging.
     * @param service The service which shall run in the foreground.
     * @param notificationId The notification ID to allow hiding the notification at a later time.
     * @param title The notification title.
     * @param description The notification text displayed below the title.
     */
    public static void startForeground(String logTag, Service service, int notificationId, String title, String description) {
        // Below Android 8 nothing happens and the service is not moved to the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The notification channel with this id must be created before this runs.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(service, Application.BACKGROUND_SERVICES_CHANNEL)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setContentTitle(title)
                    .setContentText(description)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.ic_wind_icon);
                builder.setColor(service.getResources().getColor(android.R.color.white));
            } else {
                builder.setSmallIcon(R.drawable.ic_wind_icon);
            }

            // notificationId must not be 0, because startForeground rejects that id.
            service.startForeground(notificationId, builder.build());

            Log.d(logTag, "Service started in foreground");
        }
    }

    /**
     * Writes a parcelable into bytes, e.g. to hand a tracking to another screen inside an extra.
     */
    public static byte[] serialize(android.os.Parcelable parcelable) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        try {
            parcelable.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Reads back what serialize wrote; null bytes give null.
     */
    public static <T> T deserialize(byte[] bytes, android.os.Parcelable.Creator<T> creator) {
        if (bytes == null) {
            return null;
        }
        android.os.Parcel parcel = android.os.Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
