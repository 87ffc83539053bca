/*
 * Checks the settings section of MainActivity: unit and threshold preferences, the terms and
 * first-sharing screens, and the hidden test mode switch. Each test starts from
 * openSettingsSection, which accepts the terms, picks drawer entry 4 and keeps the
 * SettingsFragment shown in the container. Threshold preferences are reached through private
 * fields by reflection and their values are typed into the real dialog, so summaries and stored
 * floats show what the fragment does with the text.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.measurement.MeasurementType;
import app.util2.AndroidUtils;
import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.MainActivity;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.ui.settings.FirstSharingActivity;
import ch.galmevel.windooble.android.ui.settings.TestModeActivity;
import ch.galmevel.windooble.android.ui.terms.TermsActivity;

/** The settings section (drawer section 4 of the main screen) on the app's own preferences. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * Set anew before each test by openSettingsSection.
     */
    private MainActivity host;
    private Application app;
    private SettingsFragment settings;

    @Before
    public void openSettingsSection() {
        // Terms are accepted before the activity is built so MainActivity goes straight to its
        // sections instead of starting the terms screen.
        AndroidUtils.editPreferences(RuntimeEnvironment.getApplication()).putBoolean("prefTermsAccepted", true).commit();
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (Application) host.getApplication();
        ListView drawer = (ListView) host.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        drawer.performItemClick(null, 4, 4);
        // Drawer entry 4 replaces the container's fragment; idling commits that transaction before
        // findFragmentById reads it.
        shadowOf(Looper.getMainLooper()).idle();
        settings = (SettingsFragment) host.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private Preference pref(int keyId) {
        // Preference keys are string resources, so lookups go through app.getString; the result is
        // null when the fragment did not add that preference.
        return settings.findPreference(app.getString(keyId));
    }

    /** A threshold preference; the full build takes the alerts category off the screen, the fragment keeps it. */
    private Preference threshold(String level) throws Exception {
        // The field name is built from the level, so "normal" reads normalThresholdPref; a level
        // without such a field throws NoSuchFieldException.
        Field field = SettingsFragment.class.getDeclaredField(level + "ThresholdPref");
        field.setAccessible(true);
        return (Preference) field.get(settings);
    }

    /** Opens a threshold's dialog as a tap does, types the value and presses Set. */
    private void setThreshold(String level, String value) throws Exception {
        threshold(level).performClick();
        // The dialog opened by the tap is taken as the latest AlertDialog, so each call handles
        // exactly one dialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.wind_alert_threshold_value)).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Work posted by the Set button is run before the caller reads summaries or stored values.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private float stored(int keyId) {
        // Returns -1f when nothing is stored under the key, which the tests read as unset.
        return AndroidUtils.getPreferences(app).getFloat(app.getString(keyId), -1f);
    }

    @Test
    public void speedUnitPreferenceChangesHowSpeedIsFormatted() {
        // Default from R.xml.preferences, written by Application.onCreate.
        assertEquals("36.0", MeasurementType.SPEED.formatValue(app.getEnvironment(), 10.0));
        ListPreference speed = (ListPreference) pref(R.string.pref_unit_speed);
        speed.setValue("kn");
        // Both values fit a speed given in m/s: 10 × 3.6 = 36.0 with the default unit, and 10 ×
        // 1.944 ≈ 19.4 once the unit is knots; the summary follows the chosen entry.
        assertEquals("19.4", MeasurementType.SPEED.formatValue(app.getEnvironment(), 10.0));
        assertEquals("knots", speed.getSummary().toString());
    }

    @Test
    public void thresholdSetInItsDialogIsStoredAndARangeErrorShows() throws Exception {
        setThreshold("normal", "12.5");
        assertEquals(12.5f, stored(R.string.pref_alerts_wind_normal_threshold), 0f);
        assertEquals("12.5", threshold("normal").getSummary().toString());

        // A danger threshold of 10, below the normal 12.5, puts range errors on both summaries,
        // each formatted with the values involved.
        setThreshold("danger", "10");
        assertEquals(app.getString(R.string.pref_alerts_wind_normal_threshold_too_high, 12.5f),
                threshold("normal").getSummary().toString());
        assertEquals(app.getString(R.string.pref_alerts_wind_danger_lower_than_normal_error, 10f, 12.5f),
                threshold("danger").getSummary().toString());
    }

    @Test
    public void warningAtNormalIsRefusedAndANonNumberUnsetsIt() throws Exception {
        setThreshold("normal", "8");
        // A warning equal to normal (8 and 8) is refused too, so the warning must be strictly
        // above normal.
        setThreshold("warning", "8");
        assertEquals(app.getString(R.string.pref_alerts_wind_warning_lower_than_normal_error, 8f, 8f),
                threshold("warning").getSummary().toString());

        // Text that does not parse as a number leaves the key reading back as the -1f default, and
        // the summary returns to the placeholder.
        setThreshold("warning", "abc");
        assertEquals(-1f, stored(R.string.pref_alerts_wind_warning_threshold), 0f);
        assertEquals(app.getString(R.string.pref_alerts_wind_threshold_placeholder),
                threshold("warning").getSummary().toString());
    }

    @Test
    public void termsEntryOpensTheTermsPageWithoutAccept() {
        // Rebuilding TermsActivity from the started intent shows that, opened from settings, it
        // hides Accept and loads the English asset page under Robolectric's default locale.
        pref(R.string.pref_about_terms).performClick();
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, terms.findViewById(R.id.accept).getVisibility());
        assertEquals("file:///android_asset/terms-en.html",
                shadowOf((WebView) terms.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void firstSharingScreenHostsOnlyTheSharingPreferences() {
        FirstSharingActivity sharing = Robolectric.buildActivity(FirstSharingActivity.class).setup().get();
        // FirstSharingActivity hosts the same SettingsFragment class but with only the sharing
        // preferences, so the version entry is absent.
        SettingsFragment fragment = (SettingsFragment) sharing.getSupportFragmentManager().findFragmentById(R.id.container);
        assertNotNull(fragment.findPreference(app.getString(R.string.pref_sharing_email)));
        assertNull(fragment.findPreference(app.getString(R.string.pref_about_version)));
    }

    @Test
    public void sevenQuickVersionTapsTurnOnTestModeAndItsScreenTurnsItOff() {
        Preference version = pref(R.string.pref_about_version);
        assertNull(pref(R.string.pref_test_mode));
        // Six taps, then a 1100 ms pause that resets the count; six more taps still leave test
        // mode off, and the seventh of that series turns it on.
        for (int i = 0; i < 6; i++) version.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // a pause restarts the count
        for (int i = 0; i < 6; i++) version.performClick();
        assertFalse(app.isTestMode());
        version.performClick();
        assertTrue(app.isTestMode());
        assertEquals(app.getString(R.string.pref_about_test_mode_activated), ShadowToast.getTextOfLatestToast());
        assertNotNull(pref(R.string.pref_test_mode)); // the entry to the test mode screen appears

        ActivityController<TestModeActivity> screen = Robolectric.buildActivity(TestModeActivity.class).setup();
        TestModeSettingsFragment fragment = (TestModeSettingsFragment) screen.get()
                .getSupportFragmentManager().findFragmentById(R.id.container);
        SwitchPreferenceCompat testMode = fragment.findPreference(app.getString(R.string.pref_test_mode));
        assertTrue(testMode.isChecked());
        // Unchecking the switch turns test mode off and closes the test mode screen.
        testMode.performClick();
        assertFalse(app.isTestMode());
        assertTrue(screen.get().isFinishing());
    }
}
