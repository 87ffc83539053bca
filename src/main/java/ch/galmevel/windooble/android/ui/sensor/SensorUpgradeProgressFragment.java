/*
 * Displays a sensor firmware upgrade as it runs. A receiver, registered only from onStart to
 * onStop, copies the total, current value, state and remaining time from each progress broadcast
 * into fields and calls updateUi. updateUi turns those fields into a determinate or an
 * indeterminate bar, a percentage and time line, and a state label. The same fields are written in
 * onSaveInstanceState, read back in onCreate and redrawn in onResume, so a recreated screen shows
 * the last values before the next broadcast arrives. The cancel button hands off to the parent
 * SensorUpgradeFragment, which shows the cancel dialog.
 */
package ch.galmevel.windooble.android.ui.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.sensor.SensorUpgradeProcess;
import app.util2.AndroidUtils;

/**
 * Shows firmware upgrade progress from SensorUpgradeProcess.EVENT_PROGRESS broadcasts and keeps the
 * last received values across recreation through the saved-state keys below.
 */
public class SensorUpgradeProgressFragment extends Fragment implements SensorUpgradeView {
    /**
     * Each key is prefixed with the class name so it stays distinct from other entries in the same
     * saved-state Bundle.
     */
    private static final String TOTAL_PROGRESS_KEY = SensorUpgradeProgressFragment.class.getName()
            + ".SAVED_STATE_TOTAL_PROGRESS";
    private static final String CURRENT_PROGRESS_KEY = SensorUpgradeProgressFragment.class.getName()
            + ".SAVED_STATE_CURRENT_PROGRESS";
    private static final String UPGRADE_STATE_KEY = SensorUpgradeProgressFragment.class.getName()
            + ".SAVED_STATE_UPGRADE_STATE";
    private static final String REMAINING_TIME_KEY = SensorUpgradeProgressFragment.class.getName()
            + ".SAVED_STATE_REMAINING_TIME";

    private Button cancelButton;
    private ProgressBar progressBar;
    private ProgressBar indeterminateProgressBar;
    private TextView stateText;
    private TextView detailsText;

    /**
     * Before any broadcast or restore these fields hold the Java defaults 0, 0, null and 0, which
     * updateUi shows as an indeterminate bar with the remaining time still being calculated.
     */
    private int totalProgress;
    private int currentProgress;
    private SensorUpgradeProcess.State upgradeState;
    /**
     * Remaining time in milliseconds; a negative value means it is not known yet, and the details
     * text then shows the calculating message.
     */
    private long remainingTime;

    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again here, so any other action delivered to this receiver is
            // ignored.
            if (SensorUpgradeProcess.EVENT_PROGRESS.equals(intent.getAction())) {
                handleProgressIntent(intent);
            }
        }
    };

    /**
     * Does not stop the upgrade itself; it only asks the parent to show its cancel dialog, and
     * does nothing when there is no parent.
     */
    private void cancelUpgrade() {
        SensorUpgradeFragment upgradeFragment = getUpgradeFragment();
        if (upgradeFragment != null) {
            upgradeFragment.showCancelDialog(true);
        }
    }

    private SensorUpgradeFragment getUpgradeFragment() {
        // Casting a null parent yields null, which callers check; a parent of another type makes
        // this throw ClassCastException.
        return (SensorUpgradeFragment) getParentFragment();
    }

    private void handleProgressIntent(Intent intent) {
        // Missing extras fall back to total 100, value 0 and remaining time 0, and a missing state
        // gives null; with value 0, updateUi shows the indeterminate bar.
        totalProgress = intent.getIntExtra(SensorUpgradeProcess.EXTRA_PROGRESS_TOTAL, 100);
        currentProgress = intent.getIntExtra(SensorUpgradeProcess.EXTRA_PROGRESS_VALUE, 0);
        upgradeState = (SensorUpgradeProcess.State) intent.getSerializableExtra(SensorUpgradeProcess.EXTRA_STATE);
        remainingTime = intent.getLongExtra(SensorUpgradeProcess.EXTRA_REMAINING_TIME, 0L);

        updateUi();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs only after recreation; a key missing from the Bundle gives -1, so the bar
        // stays indeterminate and the remaining time shows as being calculated.
        if (savedInstanceState != null) {
            totalProgress = savedInstanceState.getInt(TOTAL_PROGRESS_KEY, -1);
            currentProgress = savedInstanceState.getInt(CURRENT_PROGRESS_KEY, -1);
            upgradeState = (SensorUpgradeProcess.State) savedInstanceState.getSerializable(UPGRADE_STATE_KEY);
            remainingTime = savedInstanceState.getLong(REMAINING_TIME_KEY, -1L);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // updateUi uses these views without null checks, so it may only run once this method has
        // set them; onResume and the receiver registered in onStart both come later in the
        // lifecycle.
        View root = inflater.inflate(R.layout.fragment_sensor_upgrade_progress, container, false);
        cancelButton = (Button) root.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelUpgrade();
            }
        });

        progressBar = (ProgressBar) root.findViewById(R.id.upgrade_progress_bar);
        indeterminateProgressBar = (ProgressBar) root.findViewById(R.id.indeterminate_upgrade_progress_bar);
        stateText = (TextView) root.findViewById(R.id.upgrade_state);
        detailsText = (TextView) root.findViewById(R.id.upgrade_progress_details);

        return root;
    }

    @Override
    public void updateUi() {
        // Comparing from the constant side keeps a null state from throwing; with a null state,
        // the button and details stay visible.
        if (SensorUpgradeProcess.State.CANCELED.equals(upgradeState) || (SensorUpgradeProcess.State.ERROR.equals(upgradeState))) {
            cancelButton.setVisibility(View.GONE);
            detailsText.setVisibility(View.GONE);
        } else {
            cancelButton.setVisibility(View.VISIBLE);
            detailsText.setVisibility(View.VISIBLE);
        }

        // Both values must be positive; 0 or the restored -1 falls through to the indeterminate
        // bar. For total 200 and current 50, the bar gets max 200 and progress 50, and the text
        // shows 25 percent.
        if (totalProgress > 0 && currentProgress > 0) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setMax(totalProgress);
            progressBar.setProgress(currentProgress);
            progressBar.setIndeterminate(false);
            indeterminateProgressBar.setVisibility(View.GONE);

            // Multiplying by 100d switches to double before dividing, so 1 of 3 gives 33.333…
            // rather than the integer 33, and a large current value cannot overflow int.
            double percentage = currentProgress * 100d / totalProgress;

            detailsText.setVisibility(View.VISIBLE);
            // Zero or positive times are formatted as minutes and seconds; a negative value puts
            // the calculating text into the same details string instead.
            if (remainingTime >= 0) {
                String remainingTimeString;

                // Exactly zero skips the arithmetic and prints 00:00.
                if (remainingTime == 0) {
                    remainingTimeString = "00:00";
                } else {
                    // For 125000 ms: total seconds is 125, minutes is 2, and seconds is 125 - 120 = 5,
                    // giving "02:05".
                    double totalSeconds = Math.round(remainingTime / 1000d);
                    double minutes = Math.floor(totalSeconds / 60d);
                    double seconds = totalSeconds - (minutes * 60d);

                    // %02.0f pads to at least two digits with no decimals. Seconds are rounded
                    // first, so 59600 ms gives 60 seconds and prints 01:00. Minutes are not
                    // capped, so 6000000 ms prints 100:00.
                    remainingTimeString = String.format("%02.0f", minutes) + ":" +
                            String.format("%02.0f", seconds);
                }

                detailsText.setText(getString(
                        R.string.sensor_upgrade_progress_details,
                        percentage,
                        remainingTimeString));
            } else {
                detailsText.setText(getString(
                        R.string.sensor_upgrade_progress_details,
                        percentage,
                        getString(R.string.sensor_upgrade_progress_calculating_remaining_time)));
            }
        } else {
            // This branch changes only the details text's content; its visibility stays as the
            // state check above set it.
            progressBar.setVisibility(View.GONE);
            indeterminateProgressBar.setVisibility(View.VISIBLE);
            detailsText.setText(getString(R.string.sensor_upgrade_progress_calculating_remaining_time));
        }

        // A null state keeps this default label.
        int stateStringId = R.string.sensor_upgrade_state_checking_firmware_file;
        if (upgradeState != null) {
            switch (upgradeState) {
                case ENTER_BOOTLOADER:
                case ACTIVATING_BOOTLOADER_MODE:
                    stateStringId = R.string.sensor_upgrade_state_activating_bootloader_mode;
                    break;
                case VERIFY_CHECKSUM:
                    stateStringId = R.string.sensor_upgrade_state_checking_firmware;
                    break;
                case EXIT_BOOTLOADER:
                    stateStringId = R.string.sensor_upgrade_state_exiting_bootloader_mode;
                    break;
                case GET_FLASH_SIZE:
                case SEND_DATA:
                case PROGRAM_ROW:
                case VERIFY_ROW:
                    stateStringId = R.string.sensor_upgrade_state_sending_data;
                    break;
                case PREPARING_FILE:
                    stateStringId = R.string.sensor_upgrade_state_checking_firmware_file;
                    break;
                case CANCELED:
                case ERROR:
                    stateStringId = R.string.sensor_upgrade_state_canceled;
                    break;
                default:
                    // Any state not listed above sets -1, which leaves whatever label the view
                    // already shows.
                    stateStringId = -1;
                    break;
            }
        }

        if (stateStringId != -1) {
            stateText.setText(stateStringId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from the stored fields, including those restored in onCreate.
        updateUi();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The state is stored as a Serializable, so a null state is saved and read back as null.
        super.onSaveInstanceState(outState);

        outState.putInt(TOTAL_PROGRESS_KEY, totalProgress);
        outState.putInt(CURRENT_PROGRESS_KEY, currentProgress);
        outState.putSerializable(UPGRADE_STATE_KEY, upgradeState);
        outState.putLong(REMAINING_TIME_KEY, remainingTime);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregister in onStop. Progress is received only between the two calls.
        AndroidUtils.register(getActivity(), progressReceiver, SensorUpgradeProcess.EVENT_PROGRESS);
    }

    @Override
    public void onStop() {
        super.onStop();

        AndroidUtils.unregister(getActivity(), progressReceiver);
    }
}
