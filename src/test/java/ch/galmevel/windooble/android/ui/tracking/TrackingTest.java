/*
 * Robolectric tests of the tracking flow, each run after startServices has granted fine and coarse
 * location and waited until the app's MeasurementService reports ready. The main test connects a
 * sensor device and feeds a GPS fix through the shadow LocationManager. It then picks an activity
 * in MeasurementCategoryActivity, hands the picker's result back to TrackingStartActivity, and
 * counts points per interval. Tracking is stopped from TrackingInfoActivity, and the session is
 * read back from MeasurementStore. The other two tests check the dialogs the start button shows
 * when no fix, or only an hour-old one, is known. Scheduled work in the app moves on only through
 * idle, which advances the main looper's clock.
 */
package ch.galmevel.windooble.android.ui.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.database.MeasurementStore;
import app.measurement.LocationFix;
import app.measurement.MeasurementSession;
import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.ui.measurements.MeasurementCategoryActivity;
import standin.sensor.StandInSensor;

/** Tracking: start screen, activity picker, points every interval, info screen with stop. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private Application app;
    private MeasurementService service;

    @Before
    public void startServices() {
        StandInSensor.install();
        app = (Application) RuntimeEnvironment.getApplication();
        // Granted before the services are awaited, so location permission is already in place at
        // the first idle.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        service = awaitServices(app);
    }

    /** Waits until the services Application started are ready; returns the MeasurementService. */
    public static MeasurementService awaitServices(Application app) {
        // Polls in one-second steps up to 100 times, so waiting costs at most 100 seconds of
        // looper time. getMeasurementService may still be null on the early passes, hence the null
        // check before isReady.
        for (int i = 0; i < 100 && (app.getMeasurementService() == null || !app.getMeasurementService().isReady()); i++) {
            idle(1);
        }
        assertTrue(app.getMeasurementService().isReady());
        return app.getMeasurementService();
    }

    /**
     * Moves the main looper's clock forward by the given seconds and runs every task that falls
     * due in that span.
     */
    public static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Fixed position with 5 m accuracy from the GPS provider; only the time varies, so callers
     * choose between a fresh fix and an old one.
     */
    private static Location location(long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(46.2);
        location.setLongitude(6.1);
        location.setAccuracy(5);
        location.setTime(time);
        return location;
    }

    /**
     * setup takes the activity through create, start and resume, so the click acts on a showing
     * screen; any dialog or launched activity comes from that click.
     */
    private TrackingStartActivity clickStart() {
        TrackingStartActivity start = Robolectric.buildActivity(TrackingStartActivity.class).setup().get();
        start.findViewById(R.id.start_tracking).performClick();
        return start;
    }

    @Test
    public void activityChosenInPickerIsTrackedEveryIntervalUntilStoppedFromInfo() {
        service.startWithDevice(StandInSensor.device());
        // Five seconds of looper time pass before isSensorReady is checked.
        idle(5);
        assertTrue(service.isSensorReady());
        // Stamped with the current time so the fix counts as current; the following idle lets the
        // update be delivered.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location(System.currentTimeMillis()));
        idle(1);

        TrackingStartActivity start = Robolectric.buildActivity(TrackingStartActivity.class).setup().get();
        ((Spinner) start.findViewById(R.id.tracking_time_interval_spinner)).setSelection(0); // 10 seconds
        start.findViewById(R.id.start_tracking).performClick();
        // The start screen opens the picker for a result; its intent is reused below to build the
        // picker and to route the result back.
        ShadowActivity.IntentForResult chooser = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(MeasurementCategoryActivity.class.getName(), chooser.intent.getComponent().getClassName());

        MeasurementCategoryActivity picker = Robolectric.buildActivity(MeasurementCategoryActivity.class, chooser.intent).setup().get();
        // The "no category" item stands once however often the menu is prepared.
        Menu menu = ((Toolbar) picker.findViewById(R.id.toolbar)).getMenu();
        // setup has already prepared the menu once, so one item after a second call shows the item
        // is not added again.
        picker.onPrepareOptionsMenu(menu);
        assertEquals(1, menu.size());
        // No recent activity yet: group 0 is Sports, sorted by label, so child 0 is Archery.
        ExpandableListView categories = picker.findViewById(R.id.measurement_categories);
        // With a null convertView the adapter builds the row for Sports/Archery, and clicking that
        // row makes the picker finish with its result.
        categories.getExpandableListAdapter().getChildView(0, 0, false, null, categories).performClick();
        assertTrue(picker.isFinishing());
        // Robolectric does not pass results between activities by itself; this feeds the picker's
        // result code and intent to the start screen as the answer to the chooser request.
        shadowOf(start).receiveResult(chooser.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertTrue(start.isFinishing());
        MeasurementSession tracking = service.getCurrentTracking();
        assertEquals("Archery", tracking.getMeasurementActivity());
        assertEquals("Sports", tracking.getMeasurementActivityCategory());
        // Spinner position 0 gives the 10-second interval; one point is taken at start, and after
        // idle(10) one more gives 2.
        assertEquals(Integer.valueOf(10), tracking.getInterval());
        assertEquals(Integer.valueOf(1), tracking.getMeasurementsCount());
        idle(10);
        assertEquals(Integer.valueOf(2), tracking.getMeasurementsCount());

        TrackingInfoActivity info = Robolectric.buildActivity(TrackingInfoActivity.class).setup().get();
        // One second of looper time before the info fragment is looked up.
        idle(1);
        assertNotNull(info.getSupportFragmentManager().findFragmentById(R.id.tracking_info));
        info.findViewById(R.id.stop_tracking).performClick();
        assertFalse(service.isTracking());
        assertTrue(info.isFinishing());
        // A new store reads the persisted row, not the in-memory session; it is closed once the
        // checks are done.
        MeasurementStore store = new MeasurementStore(app);
        MeasurementSession stored = store.findTracking(tracking.getId());
        assertNotNull(stored.getEndedAt());
        // Still 2, because no looper time passed between the last check and the stop.
        assertEquals(Integer.valueOf(2), stored.getMeasurementsCount());
        store.close();
    }

    @Test
    public void startWithoutLocationFixShowsDialogAndStartsNothing() {
        // No fix has been simulated or saved in this test, so the click shows the no-location
        // dialog instead of opening the picker.
        TrackingStartActivity start = clickStart();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.live_location_dialog_no_location), shadowOf(dialog).getMessage().toString());
        // Confirming only closes the dialog; after an idle, no activity has been started and no
        // tracking runs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1);
        assertNull(shadowOf(start).getNextStartedActivity());
        assertFalse(service.isTracking());
    }

    @Test
    public void outdatedFixAsksFirstAndOkOpensThePicker() {
        // A fix from 3,600,000 ms (one hour) ago is saved to preferences before location updates
        // start; the assertion shows a last location is known but not current.
        new LocationFix(location(System.currentTimeMillis() - 3600000L)).saveToPreferences(app);
        service.getLocationService().startLocationUpdates();
        assertFalse(service.getLocationService().getLastLocation().isCurrent());

        TrackingStartActivity start = clickStart();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling the outdated-fix dialog starts nothing.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(1);
        assertNull(shadowOf(start).getNextStartedActivity());
        // Clicking again shows the dialog again; this time the positive button goes on to the
        // picker.
        start.findViewById(R.id.start_tracking).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1);
        Intent chooser = shadowOf(start).getNextStartedActivity();
        assertEquals(MeasurementCategoryActivity.class.getName(), chooser.getComponent().getClassName());
    }
}
