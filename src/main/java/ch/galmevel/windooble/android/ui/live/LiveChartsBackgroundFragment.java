/*
 * Owns the save-and-share flow for the live charts screen. It is retained across configuration
 * changes, so an in-progress ShareMeasurementProcess survives activity recreation; the process is
 * attached in onResume, detached in onPause, receives forwarded activity results, and is cleared
 * by the callback once it completes or is cancelled.
 */
package ch.galmevel.windooble.android.ui.live;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.Measurement;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.ui.sharing.ShareMeasurementProcess;

/**
 * Special fragment used to manage menu inside the activity.
 */
public class LiveChartsBackgroundFragment extends Fragment {

    private ShareMeasurementProcess shareMeasurementProcess;

    /**
     * Clears the process reference on either outcome, so onResume stops reattaching and
     * onActivityResult stops forwarding.
     */
    private ShareMeasurementProcess.Callback saveMeasurementCallback = new ShareMeasurementProcess.Callback() {

        @Override
        public void onCanceled() {
            shareMeasurementProcess = null;
        }

        @Override
        public void onComplete() {
            shareMeasurementProcess = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps shareMeasurementProcess alive while the activity is
        // recreated.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only while a process is running; otherwise they stop after the
        // base call.
        if (shareMeasurementProcess != null) {
            shareMeasurementProcess.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (shareMeasurementProcess != null) {
            shareMeasurementProcess.attach(this, saveMeasurementCallback);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_save) {
            saveCurrentMeasurement();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (shareMeasurementProcess != null) {
            shareMeasurementProcess.detach();
        }
    }

    private LiveChartsActivity getLiveChartsActivity() {
        // The cast assumes the host is LiveChartsActivity; any other host throws
        // ClassCastException.
        return (LiveChartsActivity) getActivity();
    }

    /**
     * Snapshots the current measurement from the activity's measurement service and starts a new
     * share process, replacing any earlier reference. Returns silently when detached or when the
     * service is not yet available.
     */
    public void saveCurrentMeasurement() {
        LiveChartsActivity activity = getLiveChartsActivity();
        if (activity == null) {
            return;
        }

        MeasurementService measurementService = activity.getMeasurementService();
        if (measurementService == null) {
            return;
        }

        Measurement measurement = measurementService.buildMeasurement();
        shareMeasurementProcess = new ShareMeasurementProcess(this, measurement, measurementService, saveMeasurementCallback);
        shareMeasurementProcess.start();
    }
}
