/*
 * Runs the share action for the measurement shown in MeasurementDetailsActivity, in a fragment
 * kept across configuration changes so that a SharingController in progress outlives activity
 * recreation. Between onStart and onStop the fragment listens for the MeasurementService. Once the
 * service arrives, the options menu is rebuilt so the share item becomes enabled. Choosing that
 * item builds and starts a controller. The controller is attached to the fragment on resume,
 * detached on pause and fed activity results, and the callback clears it when the share completes
 * or is canceled.
 */
package app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.Measurement;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.ui.measurements.MeasurementDetailsActivity;

import sharing.SharingController;

public class BackgroundTaskFragment extends Fragment implements Application.ServiceReadyListener {

    /**
     * Non-null only while a share is in progress; both callback methods set it back to null.
     */
    private SharingController shareMeasurementProcess;
    private MeasurementService measurementService;
    /**
     * Update flag of the last finished share, which wasUpdated reports once the controller is
     * gone.
     */
    private boolean measurementUpdated;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the controller and service fields when the activity is
        // recreated, which is why onResume and onPause re-attach and detach the fragment instead
        // of building a new controller.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (shareMeasurementProcess != null) {
            // Results of activities launched during sharing come back here and are passed on; with
            // no share in progress they are dropped.
            shareMeasurementProcess.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getCustomApplication().addServiceReadyListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (shareMeasurementProcess != null) {
            shareMeasurementProcess.attachFragment(this, saveMeasurementCallback);
        }
    }

    @Override
    public void onMeasurementServiceReady(final MeasurementService measurementService) {
        this.measurementService = measurementService;
        // Rebuilding the menu runs onPrepareOptionsMenu again, where the now non-null service
        // enables the share item.
        getMeasurementDetailsActivity().invalidateOptionsMenu();
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        final MenuItem shareMeasurementItem = menu.findItem(R.id.action_share);
        shareMeasurementItem.setVisible(!Application.isLiteVersion());
        // Sharing stays disabled until the service is ready and is hidden entirely in the lite version.
        shareMeasurementItem.setEnabled(measurementService != null && !Application.isLiteVersion());
        if (!shareMeasurementItem.isEnabled()) {
            // mutate() gives this item its own icon state, so the dimming to alpha 100 of 255 does
            // not carry over to other users of the same drawable.
            shareMeasurementItem.getIcon().mutate().setAlpha(100);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share:
                shareMeasurement();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (shareMeasurementProcess != null) {
            shareMeasurementProcess.detachFragment();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        getCustomApplication().removeServiceReadyListener(this);
    }

    public void shareMeasurement() {
        final MeasurementDetailsActivity activity = getMeasurementDetailsActivity();
        if (activity != null && measurementService != null) {
            final Measurement measurement = activity.getMeasurement();
            // Reset so that a new share starts as not-updated, even if an earlier share updated
            // the measurement.
            measurementUpdated = false;
            shareMeasurementProcess = new SharingController(this, measurement, measurementService,
                    saveMeasurementCallback);
            shareMeasurementProcess.forceSharing();
            shareMeasurementProcess.start();
        }
    }

    public boolean wasUpdated() {
        // While a controller exists its live flag wins. After completion the value copied in
        // onCompleted is returned, and after a cancel it stays false from the reset in
        // shareMeasurement.
        return shareMeasurementProcess != null ? shareMeasurementProcess.getMeasurementUpdated() : measurementUpdated;
    }

    // Get the parent activity
    private MeasurementDetailsActivity getMeasurementDetailsActivity() {
        return (MeasurementDetailsActivity) getActivity();
    }

    private Application getCustomApplication() {
        // Casts the attached activity's application, so the fragment must be attached; it is only
        // called from onStart and onStop.
        return (Application) getMeasurementDetailsActivity().getApplication();
    }

    private SharingController.SharingCallback saveMeasurementCallback = new SharingController.SharingCallback() {
        @Override
        public void onCompleted() {
            // The flag is copied before the reference is dropped so that wasUpdated can still
            // report it afterwards.
            measurementUpdated = shareMeasurementProcess.getMeasurementUpdated();
            shareMeasurementProcess = null;
        }

        @Override
        public void onCanceled() {
            shareMeasurementProcess = null;
        }
    };
}
