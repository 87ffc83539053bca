/*
 * Builds the settings screen from a preference XML resource, removes sections by app edition, and
 * keeps each preference's summary in step with the stored shared preferences. onCreatePreferences
 * caches preference references, which onCreate then uses to remove categories and attach click
 * handlers. onResume rebuilds all summaries, and between onStart and onStop the fragment listens
 * for preference changes so it can refresh single summaries. Wind alert thresholds are stored as
 * floats; a missing key reads as -1 and means unset. The threshold dialog listeners write these
 * values and then call updateThresholdSummaries, which checks the three values against each other.
 * Tapping the version entry several times in quick succession turns on test mode, which shows an
 * extra entry.
 */
package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.Map;

import androidx.annotation.StringRes;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import app.util2.AndroidUtils;
import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.ui.settings.CommunityAccountLoginActivity;
import ch.galmevel.windooble.android.ui.settings.TestModeActivity;
import ch.galmevel.windooble.android.ui.terms.TermsActivity;

public class SettingsFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Argument key for a preference XML resource ID that replaces the default screen; it is
     * prefixed with the class name so it does not clash with other argument keys.
     */
    public static final String PREFERENCES_RES_ID_KEY = SettingsFragment.class.getName() + ".PREFERENCES_RES_ID";

    /**
     * The categories and preferences below are looked up once in onCreatePreferences and are null
     * when the loaded XML lacks that key, so their uses check for null first.
     */
    private PreferenceCategory sharingCategory;
    private PreferenceCategory trackingCategory;
    private PreferenceCategory alertsCategory;

    private CheckBoxPreference communityCheckbox;
    private Preference nicknamePref;
    private Preference emailPref;
    private Preference communityUsernamePref;
    private Preference versionPref;
    private Preference installationIdPref;
    private Preference termsPref;
    private Preference testModePref;

    private Preference warningThresholdPref;
    private Preference dangerThresholdPref;
    private Preference normalThresholdPref;

    /**
     * Sent with the community login activity and matched again in onActivityResult.
     */
    private static final int LOGIN_REQUEST_CODE = 1;
    /**
     * Number of version taps, each less than a second after the previous one, that turns on test
     * mode.
     */
    private static final int TEST_MODE_ACTIVATION_CLICK_COUNT = 7;

    /**
     * Taps counted since the last reset; resetClickCountTask sets it back to zero one second after
     * the most recent tap.
     */
    private int versionClickCount;

    /**
     * Created in onCreate; it schedules the click count reset on the looper of the thread that
     * created it.
     */
    private Handler handler;

    private Runnable resetClickCountTask = new Runnable() {
        @Override
        public void run() {
            versionClickCount = 0;
        }
    };

    /**
     * Looks up a preference by the string resource that holds its key, e.g.
     * R.string.pref_test_mode; returns null when the screen has no such key.
     */
    private Preference findPreference(int resId) {
        return findPreference(getString(resId));
    }

    /**
     * Requires the fragment to be attached, since getActivity() is dereferenced.
     */
    private Application getApp() {
        return (Application) getActivity().getApplication();
    }

    /**
     * Wraps the whole string, from index 0 to its length, in one italic span; this marks
     * placeholder summaries apart from real values.
     */
    private SpannableString makeItalic(String str) {
        final int flags = 0;
        SpannableString spanString = new SpannableString(str);
        spanString.setSpan(new StyleSpan(Typeface.ITALIC), 0, spanString.length(), flags);
        return spanString;
    }

    /**
     * Formats the string resource with the arguments, then colors the full text with the
     * preference_disabled color so threshold conflicts stand out in the summary.
     */
    private CharSequence formatErrorMessage(@StringRes int resId, Object... formatArgs) {
        final int flags = 0;
        SpannableString spanString = new SpannableString(getString(resId, formatArgs));
        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.preference_disabled)), 0, spanString.length(), flags);
        return spanString;
    }

    /**
     * Uses the resource ID from the fragment arguments when the key is present; otherwise it falls
     * back to the default R.xml.preferences screen.
     */
    private int getPreferencesResId() {
        Bundle args = getArguments();
        if (args != null && args.containsKey(PREFERENCES_RES_ID_KEY)) {
            return args.getInt(PREFERENCES_RES_ID_KEY);
        }
        return R.xml.preferences;
    }

    /**
     * Inflates the chosen XML into the screen and caches references by key. The casts assume the
     * sharing, alerts and tracking keys are categories and the community key is a checkbox.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(getPreferencesResId());

        // Cache preference references
        communityCheckbox = (CheckBoxPreference) findPreference(R.string.pref_sharing_community);
        communityUsernamePref = findPreference(R.string.pref_community_account_username);
        nicknamePref = findPreference(R.string.pref_sharing_nickname);
        emailPref = findPreference(R.string.pref_sharing_email);
        versionPref = findPreference(R.string.pref_about_version);
        installationIdPref = findPreference(R.string.pref_about_installation_id);
        termsPref = findPreference(R.string.pref_about_terms);
        testModePref = findPreference(R.string.pref_test_mode);
        sharingCategory = (PreferenceCategory) findPreference(R.string.pref_sharing);
        alertsCategory = (PreferenceCategory) findPreference(R.string.pref_alerts);
        warningThresholdPref = findPreference(R.string.pref_alerts_wind_warning_threshold);
        dangerThresholdPref = findPreference(R.string.pref_alerts_wind_danger_threshold);
        normalThresholdPref = findPreference(R.string.pref_alerts_wind_normal_threshold);
        trackingCategory = (PreferenceCategory) findPreference(R.string.pref_tracking);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This must come first, because it runs onCreatePreferences. Without it every cached
        // preference below would still be null, so no category would be removed and no listener
        // attached.
        super.onCreate(savedInstanceState);

        handler = new Handler();

        // Sections are hidden by removing them entirely from the layout.

        if (Application.isLiteVersion() && sharingCategory != null) {
            getPreferenceScreen().removePreference(sharingCategory);
        }

        // Alerts and tracking are kept only in the lite edition, while sharing, handled above, is
        // kept only in the full edition.
        if (!Application.isLiteVersion() && alertsCategory != null) {
            getPreferenceScreen().removePreference(alertsCategory);
        }

        if (!Application.isLiteVersion() && trackingCategory != null) {
            getPreferenceScreen().removePreference(trackingCategory);
        }

        // Each click handler returns true to mark the click as handled, so the preference does
        // nothing further on its own.
        if (communityUsernamePref != null) {
            communityUsernamePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openCommunityLogin();
                    return true;
                }
            });
        }

        if (installationIdPref != null) {
            installationIdPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showInstallationId();
                    return true;
                }
            });
        }

        if (termsPref != null) {
            termsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openTerms();
                    return true;
                }
            });
        }

        if (versionPref != null) {
            versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    onVersionTapped();
                    return true;
                }
            });
        }

        if (testModePref != null) {
            testModePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openTestModeSettings();
                    return true;
                }
            });
        }

        // Each threshold preference gets a dialog listener keyed by its resource ID; an ID other
        // than these three would make getThresholdPreference throw.
        setThresholdClickListener(R.string.pref_alerts_wind_warning_threshold);
        setThresholdClickListener(R.string.pref_alerts_wind_danger_threshold);
        setThresholdClickListener(R.string.pref_alerts_wind_normal_threshold);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity context = getActivity();
        // Inflates the preference list through a clone of the inflater bound to SettingsTheme, so
        // the preference views take that theme rather than the activity's.
        Context preferenceContext = new ContextThemeWrapper(context, R.style.SettingsTheme);
        LayoutInflater localInflater = inflater.cloneInContext(preferenceContext);
        return super.onCreateView(localInflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds every summary on resume, which covers changes made while the listener was
        // unregistered after onStop.
        refreshSummaries();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so onSharedPreferenceChanged runs only
        // while the fragment is started.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * First gives each stored key that has a matching preference its default summary, then
     * recomputes the summaries that do not come straight from a stored value. Keys that were never
     * written have no entry in getAll() and are skipped by the loop.
     */
    private void refreshSummaries() {
        Map<String, ?> allPreferences = getPreferenceScreen().getSharedPreferences().getAll();
        for (String key : allPreferences.keySet()) {
            Preference pref = findPreference(key);
            if (pref != null) {
                updateSummary(pref);
            }
        }

        // Update runtime-computed summaries
        updateNicknameSummary();
        updateEmailSummary();
        updateCommunitySummary();
        updateVersionSummary();
        updateTestModeVisibility();
        // updateThresholdSummaries runs after the single-threshold updates, so its conflict
        // messages are what stay on screen.
        updateThresholdSummary(warningThresholdPref);
        updateThresholdSummary(dangerThresholdPref);
        updateThresholdSummary(normalThresholdPref);
        updateThresholdSummaries();
    }

    /**
     * Always shows the italic account placeholder, whatever is stored; a successful login in
     * onActivityResult calls this again.
     */
    private void updateCommunitySummary() {
        if (communityUsernamePref == null) {
            return;
        }

        communityUsernamePref.setSummary(makeItalic(getString(R.string.pref_community_account_placeholder)));
    }

    /**
     * A missing or whitespace-only address shows the italic placeholder; any other stored address
     * is shown as plain text.
     */
    private void updateEmailSummary() {
        if (emailPref == null) {
            return;
        }

        @StringRes int resId = R.string.pref_sharing_email;
        SharedPreferences sp = AndroidUtils.getPreferences(getActivity());
        String emailAddress = sp.getString(getString(resId), null);

        if (emailAddress == null || emailAddress.trim().isEmpty()) {
            emailPref.setSummary(makeItalic(getString(R.string.pref_account_email_placeholder)));
        } else {
            emailPref.setSummary(emailAddress);
        }
    }

    /**
     * Follows the same rule as the e-mail summary: a null or blank value such as "  " gives the
     * italic placeholder.
     */
    private void updateNicknameSummary() {
        if (nicknamePref == null) {
            return;
        }

        @StringRes int resId = R.string.pref_sharing_nickname;
        SharedPreferences sp = AndroidUtils.getPreferences(getActivity());
        String nickname = sp.getString(getString(resId), null);

        if (nickname == null || nickname.trim().isEmpty()) {
            nicknamePref.setSummary(makeItalic(getString(R.string.pref_account_nickname_placeholder)));
        } else {
            nicknamePref.setSummary(nickname);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a login that returns result code 1 refreshes the account summary; any other result,
        // including a cancel, leaves it unchanged.
        if (requestCode == LOGIN_REQUEST_CODE && resultCode == 1) {
            updateCommunitySummary();
        }
    }

    private void openCommunityLogin() {
        Intent intent = new Intent(getActivity(), CommunityAccountLoginActivity.class);
        startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    /**
     * Compares the key against the three threshold keys resolved from resources; a null key
     * matches none of them.
     */
    private boolean isThresholdKey(String key) {
        return getString(R.string.pref_alerts_wind_warning_threshold).equals(key)
                || getString(R.string.pref_alerts_wind_danger_threshold).equals(key)
                || getString(R.string.pref_alerts_wind_normal_threshold).equals(key);
    }

    /**
     * Reads the preference's own key as a float: 12.5 shows as "12.5", a stored 0 shows as "0.0",
     * and the -1 default for an absent key shows the italic placeholder. The value is not checked
     * against the other thresholds here.
     */
    private void updateThresholdSummary(Preference thresholdPref) {
        if (thresholdPref == null) {
            return;
        }
        float normalThreshold = AndroidUtils.getPreferences(getContext()).getFloat(thresholdPref.getKey(), -1f);
        thresholdPref.setSummary(normalThreshold >= 0 ? Float.toString(normalThreshold) : makeItalic(getString(R.string.pref_alerts_wind_threshold_placeholder)));
    }

    private void updateVersionSummary() {
        if (versionPref != null) {
            try {
                PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                // The summary is versionName, the word build, then versionCode, for example "2.1
                // build 57"; if the package cannot be resolved, it shows "N/A".
                versionPref.setSummary(packageInfo.versionName + " build " + packageInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                versionPref.setSummary("N/A");
            }
        }

        if (installationIdPref != null) {
            final String installationId = ((Application) getActivity().getApplication()).getInstallationId();
            if (installationId != null) {
                // Keeps the part before the first hyphen, upper-cased: "ab12-cd34" becomes "AB12".
                // With no installation id the summary is left unchanged.
                installationIdPref.setSummary(installationId.replaceFirst("-.*", "").toUpperCase());
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // An e-mail change also pushes the account with the installation record.
        if (getString(R.string.pref_sharing_email).equals(key)) {
            syncAccount();
        }
        // The changed key may belong to no preference on this screen; in that case updateSummary
        // receives null and does nothing.
        updateSummary(findPreference(key));
    }

    private void syncAccount() {
        // getActivity() is null once the fragment is detached, and then no sync happens.
        final Activity activity = getActivity();
        if (activity != null) {
            ((Application) activity.getApplication()).getInstallationInfo().sync(getActivity());
        }
    }

    /**
     * Nickname, e-mail and threshold preferences get their own formatting. A ListPreference shows
     * the label of its selected entry, an EditTextPreference shows its text, and any other type,
     * such as a checkbox, keeps its summary unchanged. A threshold gets only its plain value here;
     * conflict messages come from updateThresholdSummaries.
     */
    private void updateSummary(Preference pref) {
        if (pref == null) {
            return;
        } else if (nicknamePref != null && nicknamePref.getKey().equals(pref.getKey())) {
            updateNicknameSummary();
        } else if (emailPref != null && emailPref.getKey().equals(pref.getKey())) {
            updateEmailSummary();
        } else if (isThresholdKey(pref.getKey())) {
            updateThresholdSummary(pref);
        } else {
            CharSequence summary = null;
            if (pref instanceof ListPreference) {
                ListPreference listPref = (ListPreference) pref;
                summary = listPref.getEntry();
            } else if (pref instanceof EditTextPreference) {
                EditTextPreference editTextPref = (EditTextPreference) pref;
                summary = editTextPref.getText();
            } else {
                return;
            }
            pref.setSummary(summary);
        }
    }

    private void onVersionTapped() {
        if (getApp().isTestMode()) {
            // Test mode already activated
            return;
        }

        // Tapping the version seven times within a second of each other activates the test mode
        handler.removeCallbacks(resetClickCountTask);
        // Cancelling the pending reset before posting a new one 1000 ms later means only a pause
        // of a full second clears the count. For example, taps 300 ms apart reach 7, but a 1.2 s
        // pause drops the count back to 0.
        handler.postDelayed(resetClickCountTask, 1000);
        versionClickCount++;

        if (versionClickCount == TEST_MODE_ACTIVATION_CLICK_COUNT) {
            activateTestMode();
        }
    }

    /**
     * Relies on the about category being on the screen. The test mode entry is added only when it
     * is absent, so repeated refreshes do not insert it twice, and it is removed whenever test
     * mode is off.
     */
    private void updateTestModeVisibility() {
        if (testModePref == null) {
            return;
        }

        PreferenceCategory aboutCategory = (PreferenceCategory) getPreferenceScreen().findPreference(getString(R.string.pref_about));
        Application app = (Application) getActivity().getApplication();

        if (app.isTestMode()) {
            if (aboutCategory.findPreference(getString(R.string.pref_test_mode)) == null) {
                aboutCategory.addPreference(testModePref);
            }
        } else {
            aboutCategory.removePreference(testModePref);
        }
    }

    private void activateTestMode() {
        // The flag is set before updateTestModeVisibility, because that method reads
        // app.isTestMode() to decide whether to show the entry.
        Application app = getApp();
        app.setTestMode(true);
        updateTestModeVisibility();
        Toast.makeText(getContext(), R.string.pref_about_test_mode_activated, Toast.LENGTH_SHORT).show();
    }

    private void openTerms() {
        Intent intent = new Intent(getActivity(), TermsActivity.class);
        intent.putExtra(TermsActivity.EXTRA_BACK, true);
        intent.putExtra(TermsActivity.EXTRA_ACCEPT, false);
        startActivity(intent);
    }

    private void showInstallationId() {
        Application application = (Application) getActivity().getApplication();
        final String installationId = application.getInstallationId();
        // No installation id means no dialog.
        if (installationId == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.pref_about_full_installation_id);
        // Shows the whole id, unlike the summary, which keeps only the part before the first
        // hyphen.
        builder.setMessage(installationId.toUpperCase());
        builder.show();
    }

    private void openTestModeSettings() {
        Intent intent = new Intent(getActivity(), TestModeActivity.class);
        startActivity(intent);
    }

    /**
     * Skips the listener when the loaded XML has no such preference.
     */
    private void setThresholdClickListener(int preferenceId) {
        Preference thresholdPreference = getThresholdPreference(preferenceId);
        if (thresholdPreference == null) {
            return;
        }
        thresholdPreference.setOnPreferenceClickListener(new ThresholdDialogListener(/*fragment=*/this, preferenceId));
    }

    /**
     * Reads all three thresholds (-1 when unset) and marks conflicts: normal must be below both
     * warning and danger, and warning must be below danger; unset values never conflict. For
     * example, with normal 10, warning 8 and danger 20, normal shows too-high, warning shows
     * lower-than-normal, and danger shows its plain value "20.0". It is package-private so the
     * dialog listeners can call it after saving.
     */
    final void updateThresholdSummaries() {
        float normalThreshold = AndroidUtils.getPreferences(getContext())
                .getFloat(getString(R.string.pref_alerts_wind_normal_threshold), -1f);
        float warningThreshold = AndroidUtils.getPreferences(getContext())
                .getFloat(getString(R.string.pref_alerts_wind_warning_threshold), -1f);
        float dangerThreshold = AndroidUtils.getPreferences(getContext())
                .getFloat(getString(R.string.pref_alerts_wind_danger_threshold), -1f);

        if (normalThresholdPref != null && normalThreshold >= 0 && ((warningThreshold >= 0 && normalThreshold >= warningThreshold) || (dangerThreshold >= 0 && normalThreshold >= dangerThreshold))) {
            normalThresholdPref.setSummary(formatErrorMessage(R.string.pref_alerts_wind_normal_threshold_too_high, normalThreshold));
        } else {
            updateThresholdSummary(normalThresholdPref);
        }

        // Warning can fail in two ways, and the lower-than-normal check comes first: with warning
        // 8, normal 10 and danger 5, only that message shows.
        if (warningThresholdPref != null && warningThreshold >= 0 && normalThreshold >= 0 && warningThreshold <= normalThreshold) {
            warningThresholdPref.setSummary(formatErrorMessage(R.string.pref_alerts_wind_warning_lower_than_normal_error, warningThreshold, normalThreshold));
        } else if (warningThresholdPref != null && warningThreshold >= 0 && dangerThreshold >= 0 && warningThreshold >= dangerThreshold) {
            warningThresholdPref.setSummary(formatErrorMessage(R.string.pref_alerts_wind_warning_higher_than_danger_error, warningThreshold, dangerThreshold));
        } else {
            updateThresholdSummary(warningThresholdPref);
        }

        // Danger is checked only against normal; a danger value below warning shows up on the
        // warning entry instead.
        if (dangerThresholdPref != null && dangerThreshold >= 0 && normalThreshold >= 0 && dangerThreshold <= normalThreshold) {
            dangerThresholdPref.setSummary(formatErrorMessage(R.string.pref_alerts_wind_danger_lower_than_normal_error, dangerThreshold, normalThreshold));
        } else {
            updateThresholdSummary(dangerThresholdPref);
        }
    }

    /**
     * Maps a threshold key resource to its dialog title string for ThresholdDialogListener; any
     * other ID throws IllegalArgumentException.
     */
    final int getThresholdLabelId(int preferenceId) {
        switch (preferenceId) {
            case R.string.pref_alerts_wind_warning_threshold:
                return R.string.pref_alerts_wind_warning_threshold_label;
            case R.string.pref_alerts_wind_danger_threshold:
                return R.string.pref_alerts_wind_danger_threshold_label;
            case R.string.pref_alerts_wind_normal_threshold:
                return R.string.pref_alerts_wind_normal_threshold_label;
            default:
                throw new IllegalArgumentException("Unknown wind alert threshold preference ID " + preferenceId);
        }
    }

    /**
     * Uses the same three-way mapping to return the cached preference, which may be null; unknown
     * IDs throw.
     */
    private Preference getThresholdPreference(int preferenceId) {
        switch (preferenceId) {
            case R.string.pref_alerts_wind_warning_threshold:
                return warningThresholdPref;
            case R.string.pref_alerts_wind_danger_threshold:
                return dangerThresholdPref;
            case R.string.pref_alerts_wind_normal_threshold:
                return normalThresholdPref;
            default:
                throw new IllegalArgumentException("Unknown wind alert threshold preference ID " + preferenceId);
        }
    }
}
