/*
 * Drives a firmware upgrade for one sensor as a small state machine held in the state field. It
 * asks whether an upgrade exists, downloads the firmware to a cache file, hands that file to the
 * sensor service to install, and then follows the sensor's state broadcasts until success, cancel
 * or an error. Each setState call logs the change and runs updateUi, which shows progress dialogs
 * for the request and download phases and swaps a request, progress or error child into the
 * container; negative states are errors. The instance is retained across configuration changes,
 * and the service-ready listener and broadcast receiver are wired and unwired in the lifecycle
 * callbacks.
 */
package ch.galmevel.windooble.android.ui.sensor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.sensor.SensorService;
import ch.galmevel.windooble.android.sensor.SensorUpgradeProcess;

import app.background.FirmwareDownloadTask;
import app.background.FirmwareUpgradeRequestTask;

import data.SensorInfo;

import app.util2.AndroidUtils;
import app.util2.StorageHelper;

import java.io.File;

@Deprecated
public class SensorUpgradeFragment extends Fragment implements Application.ServiceReadyListener,
        AndroidUtils.AppBroadcastReceiver {
    private final static String TAG = SensorUpgradeFragment.class.getSimpleName();

    /**
     * One receiver instance, registered in onStart and unregistered in onStop, that feeds sensor
     * state broadcasts to onBroadcast.
     */
    private final BroadcastReceiver stateReceiver = AndroidUtils.broadcastReceiver(this);

    /**
     * Current upgrade phase, one of the constants below; values below zero mark an error and are
     * read by isError and by the error child.
     */
    private int state;
    /**
     * True between onStart and onStop; updateUi does nothing while this is false, so no dialog or
     * fragment transaction runs on a stopped screen.
     */
    private boolean attached;

    /**
     * Filled from a successful upgrade request: firmwareUrl is the download source, and
     * firmwareVersion is exposed through getFirmwareVersion.
     */
    private String firmwareUrl;
    private String firmwareVersion;
    /**
     * Each handle is null while no dialog of that kind exists; the show methods use it to re-show
     * or dismiss the dialog.
     */
    private ProgressDialog downloadDialog;
    private ProgressDialog requestDialog;
    private AlertDialog lowBatteryDialog;
    private AlertDialog cancelDialog;

    private StorageHelper firmwareFiles;

    public SensorInfo getSensorInfo() {
        return sensorInfo;
    }

    /**
     * Copied from the activity in each onStart and sent with the upgrade request.
     */
    private SensorInfo sensorInfo;

    /**
     * Reads the live session from the sensor service rather than the sensorInfo field, so the
     * level is the current one; null when the service, the session or the level is missing.
     */
    private Integer getBatteryLevel() {
        SensorService service = getSensorService();
        if (service == null) {
            return null;
        }

        SensorInfo sensorInfo = service.getSensorSession();
        if (sensorInfo != null && sensorInfo.getBatteryLevel() != null) {
            return sensorInfo.getBatteryLevel();
        }

        return null;
    }

    private SensorUpgradeActivity getUpgradeActivity() {
        return (SensorUpgradeActivity) getActivity();
    }

    private boolean isError() {
        return state < 0;
    }
    /**
     * The three package-visible codes are compared by the error child to pick its message.
     */
    private static final int ERROR_UPGRADE_ERROR = -3;
    static final int ERROR_DOWNLOAD_FAILED = -2;
    static final int ERROR_UPGRADE_REQUEST_FAILED = -1;
    static final int ERROR_UPGRADE_DISCONNECTED = -4;
    private static final int INITIALIZING_UPGRADE = 0;
    private static final int REQUESTING_UPGRADE = 1;
    private static final int NO_UPGRADE_AVAILABLE = 2;
    private static final int UPGRADE_AVAILABLE = 3;
    private static final int DOWNLOADING_UPGRADE = 4;
    private static final int UPGRADING = 5;

    protected SensorService getSensorService() {
        MeasurementService service = getMeasurementService();
        return service != null ? service.getSensorService() : null;
    }

    protected SensorUpgradeProcess getSensor() {
        SensorService service = getSensorService();
        return service != null ? service.getUpgradeProcess() : null;
    }

    /**
     * Reacts to a sensor state broadcast unless the reported state is 5 or this fragment is
     * already in an error state. While the process is activating bootloader mode, only a reported
     * state of 0 goes on, to the disconnected error. Exit from the bootloader counts as success
     * and finishes with RESULT_OK, a canceled process ends as canceled, and a process error other
     * than ERROR_DISCONNECTED becomes ERROR_UPGRADE_ERROR. Every other case, including a missing
     * process, becomes ERROR_UPGRADE_DISCONNECTED.
     */
    private void handleSensorStateChange(Intent intent) {
        // sensor state 5 is reported while the upgrade is running
        if (5 != intent.getIntExtra(SensorService.EXTRA_SENSOR_STATE, 0) && !isError()) {
            // A missing extra reads as 0, the same value that lets the bootloader branch fall
            // through to the disconnected error.
            int sensorState = intent.getIntExtra(SensorService.EXTRA_SENSOR_STATE, 0);
            SensorUpgradeProcess sensor = getSensor();

            if (sensor != null && SensorUpgradeProcess.State.ACTIVATING_BOOTLOADER_MODE.equals(sensor.getState())) {
                if (sensorState != 0) {
                    return;
                }
            } else if (sensor != null && SensorUpgradeProcess.State.EXIT_BOOTLOADER.equals(sensor.getState())) {
                Toast.makeText(getActivity(), R.string.sensor_upgrade_complete, Toast.LENGTH_LONG).show();
                finishWithResult(Activity.RESULT_OK);

                return;
            } else if (sensor != null && SensorUpgradeProcess.State.CANCELED.equals(sensor.getState())) {
                onUpgradeCanceled();

                return;
            } else if (sensor != null && SensorUpgradeProcess.State.ERROR.equals(sensor.getState()) && SensorUpgradeProcess.ERROR_DISCONNECTED != sensor.getError()) {
                setState(ERROR_UPGRADE_ERROR);

                return;
            }

            setState(ERROR_UPGRADE_DISCONNECTED);
        }
    }

    @Override
    public void onBroadcast(Intent intent) {
        String action = intent.getAction();
        // Only the state-changed event is handled; other actions match no case.
        switch (action) {
            case "local.SensorService.EVENT_SENSOR_STATE_CHANGED":
                handleSensorStateChange(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance, and with it the state, firmware data and dialog handles, across
        // configuration changes, so onCreate and its state reset run once and the upgrade is not
        // restarted.
        setRetainInstance(true);

        this.state = INITIALIZING_UPGRADE;
        firmwareFiles = new StorageHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sensor_upgrade, parent, false);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the add in onResume, so the application can call onMeasurementServiceReady
        // only while this fragment is resumed.
        getSensorApplication().removeServiceReadyListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        getSensorApplication().addServiceReadyListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        attached = true;

        // Re-read on each start, because a retained fragment can be reattached to a newly created
        // activity.
        sensorInfo = getUpgradeActivity().getSensorInfo();

        AndroidUtils.register(getContext(), stateReceiver, "local.SensorService.EVENT_SENSOR_STATE_CHANGED");
    }

    @Override
    public void onStop() {
        super.onStop();

        AndroidUtils.unregister(getContext(), stateReceiver);

        attached = false;

        // The dialogs belong to the current activity window, so they are dismissed and their
        // handles cleared on stop; the next updateUi creates them again for the current state.
        showRequestDialog(false);
        showDownloadDialog(false);
        showLowBatteryDialog(false);
        showCancelDialog(false);
    }

    @Override
    public void onMeasurementServiceReady(MeasurementService measurementService) {
        // Only a ready call made in INITIALIZING_UPGRADE starts the request, and requestUpgrade
        // moves the state on; any later call, e.g. after returning to the screen, just redraws.
        if (state == INITIALIZING_UPGRADE) {
            requestUpgrade();
        } else {
            updateUi();
        }
    }

    /**
     * Ends as canceled at once when there is no process, it is not running, or its cancel call
     * returns true. When cancel returns false the screen stays; a CANCELED process state seen
     * later in handleSensorStateChange also ends it as canceled.
     */
    protected void cancelUpgrade() {
        SensorUpgradeProcess sensor = getSensor();

        if (sensor == null || !sensor.isInProgress() || sensor.cancel()) {
            onUpgradeCanceled();
        }
    }

    /**
     * The activity calls this for Back and Up. While the process runs, it shows the cancel prompt
     * and refuses; otherwise leaving is allowed.
     */
    protected boolean canExit() {
        SensorUpgradeProcess sensor = getSensor();

        if (sensor != null && sensor.isInProgress()) {
            showCancelDialog(true);

            return false;
        }

        return true;
    }

    /* UPGRADE HANDLING */

    private void requestUpgrade() {
        // Set before the task starts so the request dialog is up while it runs.
        setState(REQUESTING_UPGRADE);

        // onPostExecute forwards to onRequestFinished. An unsuccessful request gives
        // ERROR_UPGRADE_REQUEST_FAILED, a null result means no upgrade, and a result bundle
        // supplies the firmware URL and version for UPGRADE_AVAILABLE.
        FirmwareUpgradeRequestTask requestTask = new FirmwareUpgradeRequestTask(getActivity(), sensorInfo) {
            protected void onRequestFinished(Bundle result) {
                int newState;

                if (!isSuccessful()) {
                    newState = ERROR_UPGRADE_REQUEST_FAILED;
                } else if (result == null) {
                    newState = NO_UPGRADE_AVAILABLE;
                } else {
                    firmwareUrl = result.getString("firmwareUrl");
                    firmwareVersion = result.getString("firmwareVersion");

                    newState = UPGRADE_AVAILABLE;
                }

                setState(newState);
            };

            @Override
            protected void onPostExecute(Bundle result) {
                onRequestFinished(result);
            }
        };
        requestTask.execute();
    }

    /**
     * Refuses to start below 50 percent battery: a level of 42 only shows the low battery dialog
     * and leaves the state as it was, while 50, or an unknown level, goes on.
     */
    protected void downloadFirmware() {
        Integer batteryLevel = getBatteryLevel();

        if (batteryLevel != null && batteryLevel < 50) {
            showLowBatteryDialog(true);

            return;
        }

        setState(DOWNLOADING_UPGRADE);

        File firmwareCacheFile = firmwareFiles.getFirmwareCacheFile();
        // Without a cache location nothing can be downloaded, so the phase ends as a download
        // error.
        if (firmwareCacheFile == null) {
            setState(ERROR_DOWNLOAD_FAILED);
            return;
        }

        // A file from the task starts the install; a null file or a cancelled task ends as
        // ERROR_DOWNLOAD_FAILED.
        FirmwareDownloadTask downloadTask = new FirmwareDownloadTask(firmwareUrl, firmwareCacheFile) {
            protected void onDownloadFinished(File file) {
                if (file != null) {
                    startUpgrade();
                } else {
                    setState(ERROR_DOWNLOAD_FAILED);
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();

                setState(ERROR_DOWNLOAD_FAILED);
            }

            @Override
            protected void onPostExecute(File result) {
                onDownloadFinished(result);
            }
        };
        downloadTask.execute();
    }

    protected void startUpgrade() {
        // UPGRADING swaps in the progress view; from here the upgrade is followed through sensor
        // state broadcasts handled in handleSensorStateChange.
        setState(UPGRADING);

        SensorService sensorService = getSensorService();
        // The file the download wrote.
        sensorService.installFirmware(firmwareFiles.getFirmwareCacheFile());
    }

    /**
     * Reached from the cancel prompt, from the error view's cancel button and from a CANCELED
     * process state; it ends the activity with RESULT_CANCELED.
     */
    protected void onUpgradeCanceled() {
        Toast.makeText(getActivity(), R.string.sensor_upgrade_canceled_by_user, Toast.LENGTH_LONG).show();
        finishWithResult(Activity.RESULT_CANCELED);
    }

    /* MEASUREMENT SERVICE BINDING */

    private Application getSensorApplication() {
        Activity activity = getActivity();
        return activity != null ? (Application) activity.getApplication() : null;
    }

    private MeasurementService getMeasurementService() {
        Application app = getSensorApplication();
        return app != null ? app.getMeasurementService() : null;
    }

    /* UI HANDLING */

    private void showRequestDialog(boolean show) {
        ProgressDialog dialog = null;

        // All four show methods follow one pattern. Hiding dismisses the dialog and clears the
        // handle, showing creates the dialog once and keeps it, and showing an existing dialog
        // re-shows it without replacing the handle. Hiding when no dialog exists leaves the handle
        // null. This progress dialog is indeterminate and cannot be cancelled by the user.
        if (!show && requestDialog != null) {
            requestDialog.dismiss();
            dialog = null;
        } else if (show && requestDialog == null) {
            dialog = ProgressDialog.show(getActivity(), getString(R.string.sensor_upgrade_request_dialog_title),
                    getString(R.string.sensor_upgrade_request_dialog_message), true, false);
        } else if (show) {
            requestDialog.show();

            return;
        }

        requestDialog = dialog;
    }

    private void showDownloadDialog(boolean show) {
        ProgressDialog dialog = null;

        if (!show && downloadDialog != null) {
            downloadDialog.dismiss();
            dialog = null;
        } else if (show && downloadDialog == null) {
            dialog = ProgressDialog.show(getActivity(), getString(R.string.sensor_upgrade_request_dialog_title),
                    getString(R.string.sensor_upgrade_download_dialog_message), true, false);
        } else if (show) {
            downloadDialog.show();

            return;
        }

        downloadDialog = dialog;
    }

    private void showLowBatteryDialog(boolean show) {
        AlertDialog dialog = null;

        if (!show && lowBatteryDialog != null) {
            lowBatteryDialog.dismiss();
            dialog = null;
        } else if (show && lowBatteryDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.sensor_upgrade_low_battery_dialog_title);
            // The message is formatted with the battery level as read when the dialog is built.
            builder.setMessage(getString(R.string.sensor_upgrade_low_battery_dialog_message, getBatteryLevel()));
            builder.setCancelable(true);
            // OK only closes the dialog; the download is not started from here.
            builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            dialog = builder.show();
        } else if (show) {
            lowBatteryDialog.show();

            return;
        }

        lowBatteryDialog = dialog;
    }

    protected void showCancelDialog(boolean show) {
        AlertDialog dialog = null;

        if (!show && cancelDialog != null) {
            cancelDialog.dismiss();
            dialog = null;
        } else if (show && cancelDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            dialog = builder.setTitle(R.string.sensor_upgrade_cancel_dialog_title)
                    .setMessage(R.string.sensor_upgrade_cancel_dialog_message)
                    .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes runs cancelUpgrade; No only closes the prompt, and the upgrade
                            // keeps running.
                            cancelUpgrade();
                        }
                    })
                    .setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        } else if (show) {
            cancelDialog.show();

            return;
        }

        cancelDialog = dialog;
    }

    /**
     * Redraws for the current state. The request and download dialogs follow their phases, and the
     * child in the container is replaced only when its type does not fit the state: the request
     * view for UPGRADE_AVAILABLE and NO_UPGRADE_AVAILABLE, the progress view for UPGRADING, and
     * the error view for any negative state. When no swap is needed, an existing SensorUpgradeView
     * child refreshes itself; for example, moving from one error state to another keeps the error
     * view and re-runs its updateUi.
     */
    private void updateUi() {
        if (!attached) {
            return;
        }

        showRequestDialog(REQUESTING_UPGRADE == state);
        showDownloadDialog(DOWNLOADING_UPGRADE == state);

        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.upgrade_container);
        Fragment newFragment;

        if ((UPGRADE_AVAILABLE == state || NO_UPGRADE_AVAILABLE == state)
                && !(fragment instanceof SensorUpgradeRequestFragment)) {
            newFragment = new SensorUpgradeRequestFragment();
        } else if (UPGRADING == state && !(fragment instanceof SensorUpgradeProgressFragment)) {
            newFragment = new SensorUpgradeProgressFragment();
        } else if (isError() && !(fragment instanceof SensorUpgradeErrorFragment)) {
            newFragment = new SensorUpgradeErrorFragment();
        } else {
            newFragment = null;
        }

        if (newFragment != null) {
            fragmentManager.beginTransaction().replace(R.id.upgrade_container, newFragment).commit();
        } else if (fragment instanceof SensorUpgradeView) {
            ((SensorUpgradeView) fragment).updateUi();
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Every transition goes through here, so each change is both logged and shown.
     */
    private void setState(int state) {
        this.state = state;

        Log.d(TAG, "Changed state to " + stateName(state));

        updateUi();
    }

    private String stateName(int state) {
        switch (state) {
            case ERROR_UPGRADE_DISCONNECTED:
                return "ERROR_UPGRADE_DISCONNECTED";

            case ERROR_UPGRADE_ERROR:
                return "ERROR_UPGRADE_ERROR";

            case ERROR_DOWNLOAD_FAILED:
                return "ERROR_DOWNLOAD_FAILED";

            case ERROR_UPGRADE_REQUEST_FAILED:
                return "ERROR_UPGRADE_REQUEST_FAILED";

            case INITIALIZING_UPGRADE:
                // The initial state is logged under the label CREATED.
                return "CREATED";

            case REQUESTING_UPGRADE:
                return "REQUESTING_UPGRADE";

            case NO_UPGRADE_AVAILABLE:
                return "NO_UPGRADE_AVAILABLE";

            case UPGRADE_AVAILABLE:
                return "UPGRADE_AVAILABLE";

            case DOWNLOADING_UPGRADE:
                return "DOWNLOADING_UPGRADE";

            case UPGRADING:
                return "UPGRADING";

            default:
                return "UNKNOWN";
        }
    }

    /* HELPERS */

    private void finishWithResult(int result) {
        // The result goes to the activity that opened the upgrade screen, and finishing that
        // activity also ends this fragment.
        getUpgradeActivity().setResult(result);
        getUpgradeActivity().finish();
    }

    protected String getFirmwareVersion() {
        return firmwareVersion;
    }

}
