/*
 * Builds a settings screen from a preference XML resource, which is taken from the fragment
 * arguments or falls back to a default, and keeps each preference summary in step with the shared
 * preferences it shows. super.onCreate fills the preference fields through onCreatePreferences,
 * and the rest of onCreate then removes categories by device model and wires the click handlers.
 * While started, the fragment listens for preference changes and refreshes the matching summary,
 * and onResume refreshes every summary at once. Extra parts include a hidden test mode unlocked by
 * rapid taps on the version entry, and three wind alert thresholds edited in dialogs whose
 * summaries flag values that break the expected order.
 */
package ch.galmevel.windooble.android.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.ui.sharing.SocialManager;
import ch.galmevel.windooble.android.ui.sharing.SocialNetwork;
import ch.galmevel.windooble.android.ui.terms.TermsActivity;
import app.util2.AndroidUtils;

/**
 * Implements the change listener itself so edits made anywhere to the shared preferences update
 * the visible summaries while the fragment is between onStart and onStop.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Request codes passed to startActivityForResult by manageCommunityAccount and checked again
     * in onActivityResult, so the two values must stay distinct.
     */
    public static final int REQUEST_COMMUNITY_ACCOUNT_LOGIN = 1;
    public static final int REQUEST_COMMUNITY_ACCOUNT_INFO = 2;

    /**
     * Argument key holding an XML resource ID; getPreferencesResId reads it and uses
     * R.xml.preferences when it is absent.
     */
    public static final String ARG_PREFERENCES_RES_ID = SettingsFragment.class.getName() + ".PREFERENCES_RES_ID";

    private PreferenceCategory sharingPreferences;
    private PreferenceCategory alertsPreference;

    private Preference emailPreference;
    private Preference versionPreference;
    private Preference termsPreference;
    private Preference testModePreference;
    private Preference windWarningThresholdPreference;
    private Preference windDangerThresholdPreference;
    private Preference windNormalThresholdPreference;
    private Preference installationIdPreference;
    private PreferenceCategory trackingPreferences;

    /**
     * Created in onCreate on the thread running the fragment lifecycle, so the reset runnable
     * posted by incrementTestMode runs on that same thread.
     */
    private Handler handler;
    /**
     * Number of quick taps on the version entry so far; the seventh tap turns test mode on.
     */
    private int testModeActivationCounter;
    /**
     * Posted one second after each tap, so a pause longer than that between taps starts the count
     * again from zero.
     */
    private Runnable cancelTestModeActivationRunnable = new Runnable() {
        @Override
        public void run() {
            testModeActivationCounter = 0;
        }
    };

    private CommunityAccountManager accountManager;
    private CheckBoxPreference communityPreference;
    private Preference nicknamePreference;
    private Preference communityAccountUsernamePreference;
    private SocialManager socialManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass onCreate calls onCreatePreferences, so every preference field below is
        // already set, or null when the loaded XML lacks that key, before these checks read it.
        super.onCreate(savedInstanceState);

        handler = new Handler();
        accountManager = new CommunityAccountManager(getActivity());
        socialManager = new SocialManager(getActivity());

        // Remove irrelevant preferences depending on the device model
        if (Application.isBl1000() && sharingPreferences != null) {
            // Removing a category detaches it from the screen, so later findPreference calls for
            // its children return null and their update methods return early.
            getPreferenceScreen().removePreference(sharingPreferences);
        }
        if (!Application.isBl1000() && alertsPreference != null) {
            getPreferenceScreen().removePreference(alertsPreference);
        }
        if (!Application.isBl1000() && trackingPreferences != null) {
            getPreferenceScreen().removePreference(trackingPreferences);
        }

        if (communityAccountUsernamePreference != null) {
            communityAccountUsernamePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    manageCommunityAccount();
                    return true;
                }
            });
        }
        if (installationIdPreference != null) {
            installationIdPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showFullInstallationId();
                    return true;
                }
            });
        }
        if (termsPreference != null) {
            termsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showTerms();
                    return true;
                }
            });
        }
        if (versionPreference != null) {
            versionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    incrementTestMode();
                    return true;
                }
            });
        }
        if (testModePreference != null) {
            testModePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showTestMode();
                    return true;
                }
            });
        }

        // Must run after the fields are filled, since getWindAlertThresholdPreference returns the
        // field for each resource ID.
        setUpWindAlertThresholdDialog(R.string.pref_alerts_wind_warning_threshold);
        setUpWindAlertThresholdDialog(R.string.pref_alerts_wind_danger_threshold);
        setUpWindAlertThresholdDialog(R.string.pref_alerts_wind_normal_threshold);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Specify alternative theme used by preference widgets, only for this screen.
        inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.SettingsTheme));

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Loads the resource chosen by getPreferencesResId; each findPreference below yields null
        // for a key that resource does not define.
        addPreferencesFromResource(getPreferencesResId());

        communityPreference = (CheckBoxPreference) findPreference(R.string.pref_sharing_community);
        communityAccountUsernamePreference = findPreference(R.string.pref_community_account_username);
        nicknamePreference = findPreference(R.string.pref_sharing_nickname);
        emailPreference = findPreference(R.string.pref_sharing_email);
        versionPreference = findPreference(R.string.pref_about_version);
        installationIdPreference = findPreference(R.string.pref_about_installation_id);
        termsPreference = findPreference(R.string.pref_about_terms);
        testModePreference = findPreference(R.string.pref_test_mode);
        sharingPreferences = (PreferenceCategory) findPreference(R.string.pref_sharing);
        alertsPreference = (PreferenceCategory) findPreference(R.string.pref_alerts);
        windWarningThresholdPreference = findPreference(R.string.pref_alerts_wind_warning_threshold);
        windDangerThresholdPreference = findPreference(R.string.pref_alerts_wind_danger_threshold);
        windNormalThresholdPreference = findPreference(R.string.pref_alerts_wind_normal_threshold);
        trackingPreferences = (PreferenceCategory) findPreference(R.string.pref_tracking);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop; registering here means changes made while the
        // screen is stopped are not heard and are caught up by updateUi in onResume.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A changed email address is pushed to the installation record before the summary is
        // refreshed.
        if (getString(R.string.pref_sharing_email).equals(key)) {
            onEmailUpdated();
        }

        // The key may have no preference on this screen, in which case findPreference returns null
        // and updateSummary does nothing.
        Preference pref = findPreference(key);
        updateSummary(pref);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both activities signal a change with RESULT_FIRST_USER; any other result, including a
        // cancel, leaves the account summary as it is.
        if ((REQUEST_COMMUNITY_ACCOUNT_LOGIN == requestCode && Activity.RESULT_FIRST_USER == resultCode)
                || (REQUEST_COMMUNITY_ACCOUNT_INFO == requestCode && Activity.RESULT_FIRST_USER == resultCode)) {
            updateCommunityAccountPreferences();
        }
    }

    /**
     * Opens the account info screen when logged in and the login screen otherwise, each with its
     * own request code so onActivityResult can react to either.
     */
    private void manageCommunityAccount() {
        int requestCode;
        Class clazz;
        if (accountManager.isLoggedIn()) {
            requestCode = REQUEST_COMMUNITY_ACCOUNT_INFO;
            clazz = CommunityAccountInfoActivity.class;
        } else {
            requestCode = REQUEST_COMMUNITY_ACCOUNT_LOGIN;
            clazz = CommunityAccountLoginActivity.class;
        }

        Intent intent = new Intent(getActivity(), clazz);
        startActivityForResult(intent, requestCode);
    }

    private void updateUi() {
        // Refreshes only keys that already hold a stored value; preferences never written are
        // handled by the targeted calls below, which supply italic placeholders for empty values.
        for (String key : getPreferenceScreen().getSharedPreferences().getAll().keySet()) {
            Preference pref = findPreference(key);
            if (pref != null) {
                updateSummary(pref);
            }
        }

        updateNicknamePreference();
        updateEmailPreference();
        updateCommunityAccountPreferences();
        updateApplicationInformationPreferences();
        updateSocialNetworkPreferences();
        updateTestModePreference();
        updateWindAlertThresholdPreference(windWarningThresholdPreference);
        updateWindAlertThresholdPreference(windDangerThresholdPreference);
        updateWindAlertThresholdPreference(windNormalThresholdPreference);
        // Runs after the three plain threshold updates so any order warning replaces the plain
        // value summary.
        updateWindAlertWarnings();
    }

    /**
     * Called for every network whenever any checkbox changes, because the community checkbox
     * decides the summary of each network checkbox.
     */
    private void updateSocialNetworkPreferences() {
        for (SocialNetwork network : SocialNetwork.values()) {
            updateSocialNetworkSummary(network);
        }
    }

    /**
     * Maps the network to its checkbox and its "required" message; a network with no checkbox on
     * this screen is skipped by the null check.
     */
    private void updateSocialNetworkSummary(SocialNetwork network) {
        CheckBoxPreference socialNetworkPref = null;
        Integer requiredMessage = null;

        switch (network) {
            case FACEBOOK:
                socialNetworkPref = (CheckBoxPreference) findPreference(R.string.pref_sharing_facebook);
                requiredMessage = R.string.pref_sharing_facebook_required;
                break;
            case TWITTER:
                socialNetworkPref = (CheckBoxPreference) findPreference(R.string.pref_sharing_twitter);
                requiredMessage = R.string.pref_sharing_twitter_required;
                break;
            case INSTAGRAM:
                socialNetworkPref = (CheckBoxPreference) findPreference(R.string.pref_sharing_instagram);
                requiredMessage = R.string.pref_sharing_instagram_required;
                break;
        }

        if (socialNetworkPref == null) {
            return;
        }

        // Checks in order: a checked network without the community option shows the community
        // warning first; only when community is on does a missing network account show the network
        // message. An unchecked box clears the summary.
        if (socialNetworkPref.isChecked() && !communityPreference.isChecked()) {
            socialNetworkPref.setSummary(getWarningSummary(R.string.pref_sharing_community_account_required));
        } else if (socialNetworkPref.isChecked() && !socialManager.isSocialNetworkAvailable(network)) {
            socialNetworkPref.setSummary(getWarningSummary(requiredMessage));
        } else {
            socialNetworkPref.setSummary(null);
        }
    }

    private void updateCommunityAccountPreferences() {
        if (communityAccountUsernamePreference == null) {
            return;
        }

        if (accountManager.isLoggedIn()) {
            // Builds a summary such as "name (provider)", or just "name" when no translated
            // provider name is available.
            StringBuilder summary = new StringBuilder(accountManager.getAccountUsername());
            String providerName = accountManager.getAccountProviderTranslatedName();
            if (providerName != null) {
                summary.append(" (").append(providerName).append(")");
            }
            communityAccountUsernamePreference.setSummary(summary.toString());
        } else {
            communityAccountUsernamePreference.setSummary(getInstructionsSummary(getString(R.string.pref_community_account_placeholder)));
        }
    }

    private void updateNicknamePreference() {
        if (nicknamePreference == null) {
            return;
        }

        String nickname = AndroidUtils.getPreferences(getActivity())
                .getString(getString(R.string.pref_sharing_nickname), null);
        // A null, empty or whitespace-only nickname shows the italic placeholder instead of the
        // stored text.
        if (nickname == null || nickname.trim().isEmpty()) {
            nicknamePreference.setSummary(getInstructionsSummary(getString(R.string.pref_account_nickname_placeholder)));
        } else {
            nicknamePreference.setSummary(nickname);
        }
    }

    private void updateEmailPreference() {
        if (emailPreference == null) {
            return;
        }

        String email = AndroidUtils.getPreferences(getActivity())
                .getString(getString(R.string.pref_sharing_email), null);
        // Same rule as the nickname: a blank stored email shows the italic placeholder.
        if (email == null || email.trim().isEmpty()) {
            emailPreference.setSummary(getInstructionsSummary(getString(R.string.pref_account_email_placeholder)));
        } else {
            emailPreference.setSummary(email);
        }
    }

    private void updateApplicationInformationPreferences() {
        if (versionPreference != null) {
            try {
                PackageInfo pInfo = getActivity().getPackageManager()
                        .getPackageInfo(getActivity().getPackageName(), 0);
                // Shows for example "2.3.1 build 42" from the package version name and code; if
                // the package lookup fails the summary reads "N/A".
                versionPreference.setSummary(pInfo.versionName + " build " + pInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                versionPreference.setSummary("N/A");
            }
        }

        if (installationIdPreference != null) {
            final String fullInstallationId = ((Application) getActivity().getApplication()).getInstallationId();
            if (fullInstallationId != null) {
                // Display only first part of the UUID
                final String firstPartOfInstallationId = fullInstallationId.replaceFirst("-.*", "");
                installationIdPreference.setSummary(firstPartOfInstallationId.toUpperCase());
            }
        }
    }

    /**
     * Picks how to refresh a summary: the named nickname, email and threshold keys get their own
     * formatting first, then list and text preferences show their current entry or text, and any
     * checkbox change refreshes all network summaries.
     */
    private void updateSummary(Preference pref) {
        if (pref == null) {
            return;
        }

        if (nicknamePreference != null && nicknamePreference.getKey().equals(pref.getKey())) {
            updateNicknamePreference();
        } else if (emailPreference != null && emailPreference.getKey().equals(pref.getKey())) {
            updateEmailPreference();
        } else if (isWindAlertThresholdPreference(pref.getKey())) {
            updateWindAlertThresholdPreference(pref);
        } else if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        } else if (pref instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) pref;
            pref.setSummary(editTextPref.getText());
        } else if (pref instanceof CheckBoxPreference) {
            updateSocialNetworkPreferences();
        }
    }

    private void updateTestModePreference() {
        if (testModePreference == null) {
            return;
        }

        // Assumes the about category exists whenever the test mode preference does.
        PreferenceCategory aboutPreferences = (PreferenceCategory)
                getPreferenceScreen().findPreference(getString(R.string.pref_about));

        // Adds the test mode entry back only when it is not already a child, so repeated refreshes
        // in test mode do not add it twice; outside test mode it is removed from the about
        // category.
        if (getCustomApplication().isInTestMode()) {
            if (aboutPreferences.findPreference(getString(R.string.pref_test_mode)) == null) {
                aboutPreferences.addPreference(testModePreference);
            }
        } else {
            aboutPreferences.removePreference(testModePreference);
        }
    }

    /**
     * Reveals the hidden test mode preference after seven quick taps.
     */
    private void incrementTestMode() {
        // Once test mode is on, further taps do nothing and the counter is not touched again.
        if (getCustomApplication().isInTestMode()) {
            return;
        }

        // Removing the pending reset before posting a new one keeps a single reset scheduled, one
        // second after the latest tap; seven taps each within a second of the previous reach the
        // count, while a longer pause sends the counter back to zero.
        handler.removeCallbacks(cancelTestModeActivationRunnable);
        handler.postDelayed(cancelTestModeActivationRunnable, 1000);

        testModeActivationCounter++;

        if (testModeActivationCounter == 7) {
            activateTestMode();
        }
    }

    /**
     * Stores the flag on the application first so updateTestModePreference sees it and shows the
     * entry, then confirms with a toast.
     */
    private void activateTestMode() {
        getCustomApplication().setInTestMode(true);
        updateTestModePreference();
        Toast.makeText(getContext(), R.string.pref_about_test_mode_activated, Toast.LENGTH_SHORT).show();
    }

    private void showFullInstallationId() {
        // Does nothing when no installation ID exists; otherwise shows the whole ID upper-cased,
        // unlike the shortened summary.
        final String fullInstallationId = ((Application) getActivity().getApplication()).getInstallationId();
        if (fullInstallationId == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.pref_about_full_installation_id);
        builder.setMessage(fullInstallationId.toUpperCase());
        builder.show();
    }

    /**
     * Formats the string resource with the given arguments, for example a threshold and a limit,
     * and colors the whole text with the preference_disabled color.
     */
    private CharSequence getWarningSummary(int id, Object... formatArgs) {
        SpannableString sp = new SpannableString(getString(id, formatArgs));
        sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.preference_disabled)), 0, sp.length(), 0);
        return sp;
    }

    private void showTerms() {
        Intent intent = new Intent(getActivity(), TermsActivity.class);
        // Opens the terms screen with a back option and without the accept option, as a view-only
        // page from settings.
        intent.putExtra(TermsActivity.EXTRA_BACK, true);
        intent.putExtra(TermsActivity.EXTRA_ACCEPT, false);
        startActivity(intent);
    }

    private void showTestMode() {
        Intent intent = new Intent(getActivity(), TestModeActivity.class);
        startActivity(intent);
    }

    /**
     * Finds a preference by the string resource holding its key.
     */
    private Preference findPreference(int keyResId) {
        // Resolves the string resource to its key text and delegates to the string-based
        // findPreference of the superclass, so it returns null for keys not on the screen.
        return findPreference(getString(keyResId));
    }

    /**
     * Get the preferences resource ID from a given arguments bundle.
     *
     * @return a valid preferences resource ID.
     */
    private int getPreferencesResId() {
        Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_PREFERENCES_RES_ID)) {
            int res = args.getInt(ARG_PREFERENCES_RES_ID);
            return res;
        } else {
            // Used when there are no arguments or the key is missing; a value that is present is
            // returned without any check.
            return R.xml.preferences;
        }
    }

    /**
     * Italic text marks a summary as placeholder instructions rather than a stored value.
     */
    private SpannableString getInstructionsSummary(String text) {
        SpannableString sp = new SpannableString(text);
        sp.setSpan(new StyleSpan(Typeface.ITALIC), 0, sp.length(), 0);
        return sp;
    }

    private void onEmailUpdated() {
        Activity activity = getActivity();
        // Returns early when the fragment is detached, since the application is reached through
        // the activity.
        if (activity == null) {
            return;
        }

        Application application = (Application) activity.getApplication();
        application.getInstallation().sync(getActivity());
    }

    /**
     * Thresholds are stored as floats with -1 meaning unset: 12.5 shows "12.5", 0 shows "0.0"
     * because zero is a valid value, and a missing key shows the italic placeholder.
     */
    private void updateWindAlertThresholdPreference(Preference preference) {
        if (preference == null) {
            return;
        }

        float value = AndroidUtils.getPreferences(getContext())
                .getFloat(preference.getKey(), -1);

        CharSequence summary;
        if (value >= 0) {
            summary = Float.toString(value);
        } else {
            summary = getInstructionsSummary(getString(R.string.pref_alerts_wind_threshold_placeholder));
        }

        preference.setSummary(summary);
    }

    /**
     * Does nothing when the threshold preference is absent from the screen; otherwise a click
     * opens a dialog to set, unset or cancel that one threshold.
     */
    private void setUpWindAlertThresholdDialog(final int prefId) {
        Preference preference = getWindAlertThresholdPreference(prefId);
        if (preference == null) {
            return;
        }

        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getWindAlertThresholdLabelResId(prefId));

                View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_configure_wind_alert_threshold, null);
                final EditText input = (EditText) layout.findViewById(R.id.wind_alert_threshold_value);
                // Prefills the field with the stored value, or leaves it empty when unset.
                float value = AndroidUtils.getPreferences(getContext())
                        .getFloat(getString(prefId), -1.0f);
                input.setText(value >= 0 ? Float.toString(value) : "");
                builder.setView(layout);

                builder.setPositiveButton(R.string.pref_alerts_wind_threshold_dialog_set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Starts at -1 so unparseable text keeps the unset value: "abc" throws and
                        // stays -1, "NaN" parses but fails the >= 0 test, and "-3" is negative, so
                        // each of these removes the key instead of storing it.
                        float value = -1.0f;
                        try {
                            value = Float.parseFloat(input.getText().toString());
                        } catch (NumberFormatException e) {
                            // Invalid input leaves the threshold unset
                        }

                        SharedPreferences.Editor editor = AndroidUtils.editPreferences(getContext());
                        if (value >= 0) {
                            editor.putFloat(getString(prefId), value);
                        } else {
                            editor.remove(getString(prefId));
                        }
                        editor.apply();
                        dialogInterface.dismiss();

                        // The change listener refreshes only this threshold plain summary, so the
                        // cross-threshold warnings are recomputed here after the write.
                        updateWindAlertWarnings();
                    }
                });
                builder.setNegativeButton(R.string.pref_alerts_wind_threshold_dialog_unset, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Unset removes the key outright, whatever is typed in the field, then
                        // recomputes the warnings.
                        AndroidUtils.editPreferences(getContext()).remove(getString(prefId)).apply();
                        dialogInterface.dismiss();

                        updateWindAlertWarnings();
                    }
                });
                builder.setNeutralButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel closes the dialog without writing anything.
                        dialogInterface.cancel();
                    }
                });

                builder.show();

                return true;
            }
        });
    }

    /**
     * Expects normal below warning below danger and replaces a summary with a red-tinted message
     * when an order check fails; each check only counts thresholds that are set (>= 0), and a
     * summary with no conflict falls back to its plain value.
     */
    private void updateWindAlertWarnings() {
        float normal = AndroidUtils.getPreferences(getContext()).getFloat(getString(R.string.pref_alerts_wind_normal_threshold), -1);
        float warning = AndroidUtils.getPreferences(getContext()).getFloat(getString(R.string.pref_alerts_wind_warning_threshold), -1);
        float danger = AndroidUtils.getPreferences(getContext()).getFloat(getString(R.string.pref_alerts_wind_danger_threshold), -1);

        // Normal >= warning or danger
        if (windNormalThresholdPreference != null
                && normal >= 0 && ((warning >= 0 && normal >= warning) || (danger >= 0 && normal >= danger))) {
            windNormalThresholdPreference.setSummary(getWarningSummary(R.string.pref_alerts_wind_normal_threshold_too_high, normal));
        } else {
            updateWindAlertThresholdPreference(windNormalThresholdPreference);
        }

        // Warning <= normal
        if (windWarningThresholdPreference != null && warning >= 0 && normal >= 0 && warning <= normal) {
            windWarningThresholdPreference.setSummary(getWarningSummary(R.string.pref_alerts_wind_warning_lower_than_normal_error, warning, normal));
        }
        // Warning >= danger
        else if (windWarningThresholdPreference != null && warning >= 0 && danger >= 0 && warning >= danger) {
            windWarningThresholdPreference.setSummary(getWarningSummary(R.string.pref_alerts_wind_warning_higher_than_danger_error, warning, danger));
        } else {
            updateWindAlertThresholdPreference(windWarningThresholdPreference);
        }

        // Danger <= normal
        if (windDangerThresholdPreference != null && danger >= 0 && normal >= 0 && danger <= normal) {
            windDangerThresholdPreference.setSummary(getWarningSummary(R.string.pref_alerts_wind_danger_lower_than_normal_error, danger, normal));
        } else {
            updateWindAlertThresholdPreference(windDangerThresholdPreference);
        }
    }

    /**
     * Compares against the key strings of the three thresholds; a null key matches none of them.
     */
    private boolean isWindAlertThresholdPreference(String key) {
        return getString(R.string.pref_alerts_wind_warning_threshold).equals(key)
                || getString(R.string.pref_alerts_wind_danger_threshold).equals(key)
                || getString(R.string.pref_alerts_wind_normal_threshold).equals(key);
    }

    /**
     * Returns the field for one of the three threshold IDs, which may be null if the XML lacks it,
     * and throws for any other resource ID.
     */
    private Preference getWindAlertThresholdPreference(final int prefId) {
        Preference pref;
        switch (prefId) {
            case R.string.pref_alerts_wind_warning_threshold:
                pref = windWarningThresholdPreference;
                break;
            case R.string.pref_alerts_wind_danger_threshold:
                pref = windDangerThresholdPreference;
                break;
            case R.string.pref_alerts_wind_normal_threshold:
                pref = windNormalThresholdPreference;
                break;
            default:
                throw new IllegalArgumentException("Unknown wind alert threshold preference ID " + prefId);
        }

        return pref;
    }

    /**
     * Maps each threshold ID to its dialog title resource and, like the lookup above, throws for
     * any other ID.
     */
    private int getWindAlertThresholdLabelResId(final int prefId) {
        int labelResId;
        switch (prefId) {
            case R.string.pref_alerts_wind_warning_threshold:
                labelResId = R.string.pref_alerts_wind_warning_threshold_label;
                break;
            case R.string.pref_alerts_wind_danger_threshold:
                labelResId = R.string.pref_alerts_wind_danger_threshold_label;
                break;
            case R.string.pref_alerts_wind_normal_threshold:
                labelResId = R.string.pref_alerts_wind_normal_threshold_label;
                break;
            default:
                throw new IllegalArgumentException("Unknown wind alert threshold preference ID " + prefId);
        }

        return labelResId;
    }

    private Application getCustomApplication() {
        // Goes through getActivity, so it must only be called while the fragment is attached.
        return (Application) getActivity().getApplication();
    }
}
