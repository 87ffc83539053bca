/*
 * Edits the link id and link key of the current sensor session as two text preferences. onCreate
 * loads them from XML and then removes them from the screen. They are added back only when the
 * measurement service is ready and the sensor is active; otherwise the activity is closed with
 * RESULT_CANCELED. Each edit is written into the sensor session, followed by a call to
 * refreshLinkInterval. Each preference's summary shows its current value, or a hint when the value
 * is empty.
 */
package ch.galmevel.windooble.android.ui.sensor;

import android.app.Activity;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.sensor.SensorService;

/**
 * Preferences for the sensor link id and key.
 */

public class SensorLinkFragment extends PreferenceFragment implements Application.ServiceReadyListener {

    private SensorService sensorService;
    private EditTextPreference idPreference;
    private EditTextPreference keyPreference;

    private void finishWithCanceled() {
        getActivity().setResult(Activity.RESULT_CANCELED);
        getActivity().finish();
    }

    private Application getApplicationOrNull() {
        Activity activity = getActivity();
        return activity != null ? (Application) activity.getApplication() : null;
    }

    private void updateSummary(EditTextPreference preference, String defaultSummary, String value) {
        // A value that is null, empty or only whitespace shows the hint. For example, "  " becomes
        // the hint, while "ab" is shown as "ab".
        if (value == null || value.trim().isEmpty()) {
            preference.setSummary(defaultSummary);
        } else {
            preference.setSummary(value);
        }
    }

    @Override
    public void onMeasurementServiceReady(MeasurementService service) {
        sensorService = service.getSensorService();
        if (!sensorService.isActive()) {
            // An inactive sensor has no session to edit, so the preferences stay hidden and the
            // activity is closed.
            finishWithCanceled();
        } else {
            PreferenceGroup prefs = getPreferenceScreen();
            prefs.addPreference(idPreference);
            prefs.addPreference(keyPreference);
            // These summaries come from the session, replacing the values that were stored in the
            // preferences when onCreate ran.
            updateSummary(idPreference, getString(R.string.sensor_link_id_hint), sensorService.getSensorSession().getLinkId());
            updateSummary(keyPreference, getString(R.string.sensor_link_key_hint), sensorService.getSensorSession().getLinkKey());
            idPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    updateSummary(idPreference, getString(R.string.sensor_link_id_hint), (String) newValue);
                    // The session is updated before refreshLinkInterval, so the interval is
                    // recomputed with the new id.
                    sensorService.getSensorSession().setLinkId((String) newValue);
                    sensorService.refreshLinkInterval();
                    // Returning true lets the preference store the new value as well.
                    return true;
                }
            });
            keyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    updateSummary(keyPreference, getString(R.string.sensor_link_key_hint), (String) newValue);
                    sensorService.getSensorSession().setLinkKey((String) newValue);
                    sensorService.refreshLinkInterval();
                    return true;
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the preference fields across configuration changes.
        setRetainInstance(true);
        addPreferencesFromResource(R.xml.sensor_link_preferences);

        idPreference = (EditTextPreference) findPreference(getString(R.string.pref_sensor_link_id));
        keyPreference = (EditTextPreference) findPreference(getString(R.string.pref_sensor_link_key));

        PreferenceGroup prefs = getPreferenceScreen();
        // Hiding both preferences until the service is ready means nothing can be edited before
        // sensorService is set.
        prefs.removePreference(idPreference);
        prefs.removePreference(keyPreference);

        updateSummary(idPreference, getString(R.string.sensor_link_id_hint), idPreference.getText());
        updateSummary(keyPreference, getString(R.string.sensor_link_key_hint), keyPreference.getText());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The preferences are shown only after the ready callback registered here arrives.
        getApplicationOrNull().addServiceReadyListener(this);
    }

}
