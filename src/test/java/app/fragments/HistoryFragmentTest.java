/*
 * Drives the history screen end to end on one test's fresh data: a measurement saved through the
 * running MeasurementService and a tracking started and stopped right after it feed a
 * HistoryFragment hosted in a bare AppCompatActivity. The test then checks row order and row text,
 * follows a tap on the tracking row into TrackingDetailsActivity, and deletes the measurement row
 * through its long-press dialog, checking the list, the toast and the store. Rows are addressed by
 * position, so each step relies on the state the previous one left.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.database.MeasurementStore;
import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.Measurement;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.ui.tracking.TrackingDetailsActivity;
import ch.galmevel.windooble.android.ui.tracking.TrackingTest;

/** History (drawer section 2): a saved measurement and a tracking, newest first; long-press deletes. */
@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    @Test
    public void listsSavedMeasurementAndTrackingNewestFirstAndDeletesOnLongPress() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        MeasurementService service = TrackingTest.awaitServices(app);
        Measurement measurement = new Measurement();
        measurement.setLatitude(46.2);
        measurement.setLongitude(6.1);
        measurement.setTemperature(21.5);
        // saveMeasurement returns true on success; the record id it leaves on the measurement is
        // used at the end to check the deletion in the database.
        assertTrue(service.saveMeasurement(measurement));
        // Keeps the tracking's start a few milliseconds after the save, so newest-first ordering
        // has a clear winner: the tracking row at position 0, the measurement at 1.
        Thread.sleep(5);
        service.startTracking(null);
        service.stopTracking();

        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        HistoryFragment history = new HistoryFragment();
        // commitNow attaches the fragment synchronously; the idle that follows runs whatever the
        // fragment posted to the main looper before the rows are read.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, history).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = history.getListView();
        assertEquals(2, list.getAdapter().getCount());
        TextView trackingTitle = list.getChildAt(0).findViewById(R.id.history_row_tracking_title);
        assertTrue(trackingTitle.getText().toString().startsWith("Tracking of "));
        TextView description = list.getChildAt(1).findViewById(R.id.history_row_measure_description);
        // The description shows the temperature set above, with its unit.
        assertEquals("21.5 °C", description.getText().toString());

        // A tap opens the tracking's details, handed over as bytes; both titles show its start date.
        list.getChildAt(0).performClick();
        // The tap's intent is replayed into a real TrackingDetailsActivity build, so the test
        // checks what the receiver makes of the handed-over data, not just that an intent was
        // sent.
        Intent opened = shadowOf(host).getNextStartedActivity();
        TrackingDetailsActivity details = Robolectric.buildActivity(TrackingDetailsActivity.class, opened).setup().get();
        assertEquals(trackingTitle.getText().toString(), details.getSupportActionBar().getTitle().toString());

        list.getChildAt(1).performLongClick();
        // Item 0 of the long-press dialog is the delete action; the idle lets the deletion and the
        // list refresh finish before counting.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(app.getString(R.string.history_item_deleted), ShadowToast.getTextOfLatestToast());
        // A separate MeasurementStore confirms the row is gone from the database, not only from
        // the adapter; it is closed because it was opened here.
        MeasurementStore store = new MeasurementStore(app);
        assertNull(store.findMeasurement(measurement.getRecordId()));
        store.close();
    }
}
