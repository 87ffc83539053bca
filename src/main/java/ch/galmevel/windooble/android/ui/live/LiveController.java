package ch.galmevel.windooble.android.ui.live;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Parcel;
import android.os.Parcelable;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import app.ble.CharacteristicValue;
import data.DataStore;
import app.util2.ThresholdSettings;
import app.util2.AndroidUtils;

/**
 * Class to manage wind alerts by triggering flash/sound alerts on corresponding wind threshold detection.
 *
 * Wind threshold values can be set up in preferences.
 */
public class LiveController {

    /** Possible wind alert levels */
    public static final int WIND_ALERT_NORMAL  = 0;
    public static final int WIND_ALERT_WARNING = 1;
    public static final int WIND_ALERT_DANGER  = 2;

    /** Context we are running in */
    private Context context;

    /** Wind flash alert listener */
    private OnWindFlashAlertListener onWindFlashAlertListener;

    /** Current state of the alert manager */
    private State state;

    /** Wind alert ringtones */
    private Ringtone warningRingtone;
    private Ringtone dangerRingtone;

    /** Simple constructor */
    public LiveController(Context context) {
        this(context, null);
    }

    /** Alternative constructor */
    public LiveController(Context context, State state) {
        this.context = context;
        // A null state starts at normal and not flashing. Passing a restored State keeps a latched
        // danger level and the flash phase.
        this.state = (null == state ? new State(WIND_ALERT_NORMAL, false) : state);

        // Initialize used ringtones
        int warningType = RingtoneManager.TYPE_NOTIFICATION;
        // getRingtone can give null when no default sound resolves, so every later use checks for
        // null first.
        warningRingtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(warningType));

        int dangerType = RingtoneManager.TYPE_ALARM;
        dangerRingtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(dangerType));
    }

    /** Get current wind alert manager state */
    public State getState() {
        return state;
    }

    /** Set current wind alert manager state */
    public void setState(State state) {
        this.state = state;
    }

    /** Set up wind flash alert listener */
    public void setOnWindFlashAlertListener(OnWindFlashAlertListener listener) {
        onWindFlashAlertListener = listener;
    }

    /** Start alert manager */
    public void start() {
        // Every alert manager entry point except toggleWindSoundAlerts does nothing unless the
        // app is the lite version.
        if (!Application.isLiteVersion())
            return;

        // Ensure wind alert sound are still playing or not depending on current state
        playWindSoundAlert(state.getAlert());
    }

    /** Stop alert manager */
    public void stop() {
        if (!Application.isLiteVersion())
            return;

        // Ensure wind alert sound are stopped
        playWindSoundAlert(WIND_ALERT_NORMAL);
    }

    /**
     * Toggle wind sound alerts.
     *
     * If sound alerts end up disabled, the currently playing alert is stopped.
     */
    public void toggleWindSoundAlerts() {
        if (!ThresholdSettings.toggleWindSoundAlerts(context)) {
            // Sound alerts are now disabled, stop current wind alerts
            playWindSoundAlert(WIND_ALERT_NORMAL);
        }
    }

    /** Updated wind flash alerts based on measurement and thresholds */
    public void updateWindAlerts(CharacteristicValue characteristicValue,
                                 DataStore sensorContext) {
        if (!Application.isLiteVersion())
            return;

        // Retrieve wind measurement
        float wind = characteristicValue.getNumericValue(sensorContext).floatValue();

        // Retrieve wind alerts threshold set up in preferences
        float normalAlertLimit = ThresholdSettings.getWindAlertNormalThreshold(context);
        float warningAlertLimit = ThresholdSettings.getWindAlertWarningThreshold(context);
        float dangerAlertLimit = ThresholdSettings.getWindAlertDangerThreshold(context);

        // Show proper flash/sound depending on current wind measurement and threshold
        if (normalAlertLimit >= 0 ? wind <= normalAlertLimit : wind <= 0.0f) {
            // Wind at or below the normal limit resets everything. A negative normal limit means
            // only zero wind resets: with a limit of -1, wind 0.0 resets but 0.1 does not.
            state.setAlert(WIND_ALERT_NORMAL);
            showWindFlashAlert(WIND_ALERT_NORMAL);
            playWindSoundAlert(WIND_ALERT_NORMAL);
        } else if (dangerAlertLimit >= 0 && (wind >= dangerAlertLimit || state.isAlert(WIND_ALERT_DANGER))) {
            // Danger latches. Once set, it stays on every update, even below the danger limit,
            // until wind falls to the normal limit. A negative danger limit turns this branch off.
            state.setAlert(WIND_ALERT_DANGER);
            showWindFlashAlert(WIND_ALERT_DANGER);
            playWindSoundAlert(WIND_ALERT_DANGER);
        } else if (warningAlertLimit >= 0 && wind >= warningAlertLimit &&
                !state.isAlert(WIND_ALERT_DANGER)) {
            // Warning is never entered while danger is latched. If wind is between the normal and
            // warning limits, no branch runs, so the previous level, flash phase and sound all
            // carry on unchanged.
            state.setAlert(WIND_ALERT_WARNING);
            showWindFlashAlert(WIND_ALERT_WARNING);
            playWindSoundAlert(WIND_ALERT_WARNING);
        }
    }

    /** Show wind flash alert and notify the listener */
    private void showWindFlashAlert(int alertLevel) {
        if (alertLevel == WIND_ALERT_NORMAL) {
            state.setAlert(WIND_ALERT_NORMAL);
            state.setFlashing(false);
            notifyWindFlashAlertListener(WIND_ALERT_NORMAL, false);
        }
        boolean alert = AndroidUtils.getPreferences(context)
                            .getBoolean(context.getString(R.string.pref_alerts_wind_warning_flash),
                                        false);

        // With the flash preference off, the listener is not called and the flashing flag is left
        // as it was.
        if (alertLevel == WIND_ALERT_WARNING && alert) {
            state.setAlert(WIND_ALERT_WARNING);
            // Flashing flips on each update, so the listener sees true and false in turn and the
            // flash blinks at the rate measurements arrive.
            state.toggleFlashing();
            notifyWindFlashAlertListener(WIND_ALERT_WARNING, state.isFlashing());
        }

        alert = AndroidUtils.getPreferences(context)
                    .getBoolean(context.getString(R.string.pref_alerts_wind_danger_flash),
                                false);

        if (alertLevel == WIND_ALERT_DANGER && alert) {
            state.setAlert(WIND_ALERT_DANGER);
            state.toggleFlashing();
            notifyWindFlashAlertListener(WIND_ALERT_DANGER, state.isFlashing());
        }
    }

    /** Notify flash alert handlers */
    private void notifyWindFlashAlertListener(int alert, boolean flashing) {
        if (null != onWindFlashAlertListener) {
            onWindFlashAlertListener.onWindFlashAlert(alert, flashing);
        }
    }

    /** Play wind sound alert and handle appropriate preferences */
    private void playWindSoundAlert(int alertLevel) {

        /* 1. Warning */
        boolean warningAlert = AndroidUtils.getPreferences(context)
                            .getBoolean(context.getString(R.string.pref_alerts_wind_warning_sound),
                                        false);

        // Stop the warning sound unless it is the requested level and enabled. This also silences
        // it when moving up to danger or down to normal.
        if (!(alertLevel == WIND_ALERT_WARNING && warningAlert)) {
            if (warningRingtone != null && warningRingtone.isPlaying())
                warningRingtone.stop();
        }

        /* 2. Danger */
        boolean dangerAlert = AndroidUtils.getPreferences(context)
                    .getBoolean(context.getString(R.string.pref_alerts_wind_danger_sound),
                                false);

        if (!(alertLevel == WIND_ALERT_DANGER && dangerAlert)) {
            if (dangerRingtone != null && dangerRingtone.isPlaying())
                dangerRingtone.stop();
        }

        /* 3. Actually play sound */
        if (alertLevel == WIND_ALERT_WARNING && warningAlert) {

            // The isPlaying check stops repeated updates at the same level from restarting the
            // ringtone.
            if (warningRingtone != null && !warningRingtone.isPlaying())
                warningRingtone.play();

        } else if (alertLevel == WIND_ALERT_DANGER && dangerAlert) {

            if (dangerRingtone != null && !dangerRingtone.isPlaying())
                dangerRingtone.play();
        }
    }

    /** Interface definition for a callback to be invoked when flash alerts are raised */
    public interface OnWindFlashAlertListener {
        void onWindFlashAlert(int alert, boolean flashing);
    }

    /** Class holding current state of the alert manager */
    public static class State implements Parcelable {
        private int alert;
        private boolean flashing;

        public State(int alert, boolean flashing) {
            this.alert = alert;
            this.flashing = flashing;
        }

        private State(Parcel in) {
            alert = in.readInt();
            // Fields are read in the same order writeToParcel writes them. Flashing travels as an
            // int, 1 or 0.
            flashing = in.readInt() != 0;
        }

        public int getAlert() {
            return alert;
        }

        public void setAlert(int alert) {
            this.alert = alert;
        }

        public boolean isAlert(int alert) {
            return this.alert == alert;
        }

        public boolean isFlashing() {
            return flashing;
        }

        public void setFlashing(boolean flashing) {
            this.flashing = flashing;
        }

        public boolean toggleFlashing() {
            this.flashing = !this.flashing;
            return this.flashing;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Keep this order in step with the Parcel constructor.
            out.writeInt(alert);
            out.writeInt(flashing ? 1 : 0);
        }

        public final static Parcelable.Creator<State> CREATOR = new Parcelable.Creator<State>() {
            public State createFromParcel(Parcel in) {
                return new State(in);
            }

            public State[] newArray(int size) {
                return new State[size];
            }
        };
    }
}
