/*
 * Offers a firmware upgrade for the connected sensor, using data held by the parent
 * SensorUpgradeFragment. On each updateUi, run from onResume, it shows the sensor's current
 * firmware version and whether the parent reports an available upgrade. It shows the start button
 * only when an upgrade is available. Tapping start checks storage permission first and, if
 * permission is present, asks the parent to download the firmware.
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
import data.SensorInfo;
import app.util2.StorageHelper;

@Deprecated
public class SensorUpgradeRequestFragment extends Fragment implements SensorUpgradeView {
    private TextView currentVersionText;
    private TextView resultText;
    private Button startUpgradeButton;

    private SensorUpgradeFragment getUpgradeFragment() {
        // Returns null when the fragment is not nested in another fragment; a parent of another
        // type throws ClassCastException.
        return (SensorUpgradeFragment) getParentFragment();
    }

    private void startUpgrade() {
        // requireContext throws IllegalStateException if the fragment is not attached.
        if (!StorageHelper.hasStoragePermissions(requireContext())) {
            // Without permission the upgrade does not start. onRequestPermissionsResult only reacts to a denial, so after
            // granting, the user has to tap again.
            StorageHelper.requestStoragePermissions(this, 8);
            return;
        }

        SensorUpgradeFragment upgradeFragment = getUpgradeFragment();
        // Without a parent, the tap does nothing.
        if (upgradeFragment != null) {
            upgradeFragment.downloadFirmware();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_sensor_upgrade_request, container, false);
        currentVersionText = (TextView) root.findViewById(R.id.current_firmware_version);
        resultText = (TextView) root.findViewById(R.id.upgrade_request_result);
        startUpgradeButton = (Button) root.findViewById(R.id.start_upgrade);
        startUpgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpgrade();
            }
        });

        return root;
    }

    @Override
    public void updateUi() {
        // Every view and the parent are null-checked, so this method can run before onCreateView
        // or without a parent and then updates only what it can.
        SensorInfo info = null;
        SensorUpgradeFragment upgradeFragment = getUpgradeFragment();
        if (upgradeFragment != null) {
            info = upgradeFragment.getSensorInfo();
        }

        if (currentVersionText != null && info != null) {
            currentVersionText.setText(getString(R.string.sensor_upgrade_current_version, info.getFirmwareVersion()));
        }

        // state 3: an upgrade is available
        if (resultText != null && upgradeFragment != null) {
            if (3 == upgradeFragment.getState()) {
                resultText.setText(getString(R.string.sensor_upgrade_available,
                        upgradeFragment.getFirmwareVersion()));
            } else {
                resultText.setText(getString(R.string.sensor_upgrade_unavailable));
            }
        }

        if (startUpgradeButton != null) {
            // With no parent the button is hidden; otherwise it is visible only in state 3,
            // matching the available-upgrade message above.
            startUpgradeButton.setVisibility(upgradeFragment == null ? View.GONE :
                    3 == upgradeFragment.getState() ?
                            View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perm, int[] res) {
        super.onRequestPermissionsResult(req, perm, res);

        // 8 is the request code passed in startUpgrade; when permission is still missing, a toast
        // tells the user that storage is required.
        if (8 == req) {
            if (!StorageHelper.hasStoragePermissions(requireContext())) {
                StorageHelper.showStorageRequiredToast(requireContext());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUi();
    }
}
