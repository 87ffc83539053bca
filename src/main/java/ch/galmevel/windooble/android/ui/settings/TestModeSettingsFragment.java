/*
 * Shows a single switch preference for test mode and closes its host activity when that switch is
 * turned off. The preference is loaded and looked up in onCreatePreferences, the change listener
 * is attached in onCreate, and the fragment's views are inflated with the settings theme.
 */
package ch.galmevel.windooble.android.ui.settings;

import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ch.galmevel.windooble.android.R;

public class TestModeSettingsFragment extends PreferenceFragmentCompat {
    private SwitchPreferenceCompat testModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.test_mode_preferences);

        // The switch is kept in a field because the listener attached in onCreate needs it.
        testModePreference = (SwitchPreferenceCompat) findPreference(R.string.pref_test_mode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // PreferenceFragmentCompat.onCreate calls onCreatePreferences, so testModePreference must
        // be used only after this call.
        super.onCreate(savedInstanceState);

        testModePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                boolean isTestModeEnabled = (boolean) o;
                // Only switching off reacts: a toast confirms it and the activity closes, while
                // switching on just keeps the new value.
                if (!isTestModeEnabled) {
                    Toast.makeText(getContext(), R.string.pref_about_test_mode_deactivated, Toast.LENGTH_LONG).show();
                    finish();
                }
                // Returning true lets the new value be saved even though the activity is closing.
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wrapping the inflater's context in SettingsTheme makes the preference views use that
        // theme whatever the host activity's theme is.
        LayoutInflater themedInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.SettingsTheme));

        return super.onCreateView(themedInflater, container, savedInstanceState);
    }

    private void finish() {
        getActivity().finish();
    }

    private Preference findPreference(int keyResId) {
        // Resolves a string resource to the key text and looks that key up.
        return findPreference(getString(keyResId));
    }

    @SuppressWarnings("unused")
    private ch.galmevel.windooble.android.Application getCustomApplication() {
        return (ch.galmevel.windooble.android.Application) getActivity().getApplication();
    }
}
