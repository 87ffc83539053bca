/*
 * Shows the test mode settings screen, themed with SettingsTheme, whose switch can turn test mode
 * off. During super.onCreate, onCreatePreferences inflates the screen and caches the switch;
 * onCreate then attaches a change listener. Switching off shows a notice and finishes the hosting
 * activity.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import ch.galmevel.windooble.android.R;

public class TestModeSettingsFragment extends PreferenceFragmentCompat {

    private SwitchPreferenceCompat testModeSwitch;

    private Preference findPreference(@StringRes int resId) {
        return findPreference(getString(resId));
    }

    private void closeSettings() {
        getActivity().finish();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.test_mode_preferences);

        // The cast assumes the pref_test_mode key is a SwitchPreferenceCompat in this XML.
        testModeSwitch = (SwitchPreferenceCompat) findPreference(R.string.pref_test_mode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must precede the listener setup, since it runs onCreatePreferences, which sets
        // testModeSwitch.
        super.onCreate(savedInstanceState);

        testModeSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the switch's new Boolean state: turning the switch on only stores
                // the value, while turning it off also closes the screen. Returning true in both
                // cases lets the preference save the value.
                if (!(boolean) newValue) {
                    Toast.makeText(getContext(),
                            R.string.pref_about_test_mode_deactivated,
                            Toast.LENGTH_LONG).show();
                    closeSettings();
                }
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity context = getActivity();
        // Clones the inflater with SettingsTheme so the preference views use that theme.
        Context preferenceContext = new ContextThemeWrapper(context, R.style.SettingsTheme);
        LayoutInflater localInflater = inflater.cloneInContext(preferenceContext);
        return super.onCreateView(localInflater, container, savedInstanceState);
    }
}
