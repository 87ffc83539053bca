/*
 * Shows why a firmware upgrade failed and offers a cancel button. It lives as a child of
 * SensorUpgradeFragment, reads that parent's state and its SensorUpgradeProcess to choose the
 * message, and passes cancel on to the parent's onUpgradeCanceled.
 */
package ch.galmevel.windooble.android.ui.sensor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.sensor.SensorUpgradeProcess;


@Deprecated
public class SensorUpgradeErrorFragment extends Fragment implements SensorUpgradeView {

    private TextView errorText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sensor_upgrade_error, parent, false);

        errorText = (TextView) rootView.findViewById(R.id.upgrade_error);

        Button cancelButton = (Button) rootView.findViewById(R.id.upgrade_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onCancelClicked();
            }
        });
        return rootView;
    }

    private SensorUpgradeFragment getUpgradeFragment() {
        // Null when the fragment has no parent fragment; the cast assumes the parent is a
        // SensorUpgradeFragment.
        return (SensorUpgradeFragment) getParentFragment();
    }

    private SensorUpgradeProcess getSensor() {
        SensorUpgradeFragment upgradeFragment = getUpgradeFragment();
        return upgradeFragment != null ? upgradeFragment.getSensor() : null;
    }

    /**
     * Cancel is handed to the parent; without a parent the button does nothing.
     */
    private void onCancelClicked() {
        SensorUpgradeFragment upgradeFragment = getUpgradeFragment();

        if (upgradeFragment != null) {
            upgradeFragment.onUpgradeCanceled();
        }
    }

    /**
     * Picks the message in priority order. The parent's request, download and disconnect error
     * states come first, then a non-zero error code from the upgrade process, and otherwise the
     * generic unknown-error text. The parent's ERROR_UPGRADE_ERROR state has no message of its own
     * and so lands in the process-error branch.
     */
    @Override
    public void updateUi() {
        SensorUpgradeProcess sensor = getSensor();
        SensorUpgradeFragment upgradeFragment = getUpgradeFragment();

        String errorMessage;

        if (upgradeFragment != null && SensorUpgradeFragment.ERROR_UPGRADE_REQUEST_FAILED == upgradeFragment.getState()) {
            errorMessage = getString(R.string.sensor_upgrade_request_failed);
        } else if (upgradeFragment != null && SensorUpgradeFragment.ERROR_DOWNLOAD_FAILED == upgradeFragment.getState()) {
            errorMessage = getString(R.string.sensor_upgrade_download_failed);
        } else if (upgradeFragment != null && SensorUpgradeFragment.ERROR_UPGRADE_DISCONNECTED == upgradeFragment.getState()) {
            errorMessage = getString(R.string.sensor_upgrade_disonnected);
        } else if (sensor != null && sensor.getError() != 0) {
            // The code becomes text with the command error appended when there is one; for
            // example, error 3 with command error X gives "3 (X)", which fills the placeholder of
            // the error string.
            String errorCode = Integer.toString(sensor.getError());

            if (sensor.getCommandError() != null) {
                errorCode += " (" + sensor.getCommandError() + ")";
            }

            errorMessage = getString(R.string.sensor_upgrade_error, errorCode);
        } else {
            errorMessage = getString(R.string.sensor_upgrade_unknown_error);
        }

        errorText.setText(errorMessage);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Also refreshed on resume, because the parent's updateUi refreshes it only when this fragment
        // was already in place.
        updateUi();
    }
}
