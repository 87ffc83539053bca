/*
 * Keeps the logged-in community account (id, username, provider name and token) in shared
 * preferences, under key names read from string resources when the manager is built.
 * saveAccountData and deleteAccountData write or remove all four keys in one synchronous commit,
 * and each getter reads one key back, giving null when it is absent. isLoggedIn requires the
 * token, id and username. The Provider enum maps a stored provider name to a constant and to a
 * localized display name.
 */
package ch.galmevel.windooble.android.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;

import ch.galmevel.windooble.android.R;
import app.util2.AndroidUtils;

public class CommunityAccountManager {

    /**
     * Never returns null. Both a null from findByName and an IllegalArgumentException map to
     * GALMEVEL. For example, " Twitter " gives TWITTER and "github" gives GALMEVEL.
     */
    public static Provider findProviderByName(String name) {
        try {
            // Unknown provider names fall back to the local account provider
            Provider provider = Provider.findByName(name);
            return provider != null ? provider : Provider.GALMEVEL;
        } catch (IllegalArgumentException e) {
            return Provider.GALMEVEL;
        }
    }

    /**
     * The application context is kept rather than the given one, so the manager does not hold on
     * to an activity; it is used for translated provider names.
     */
    private final Context context;
    private final SharedPreferences prefs;

    /**
     * Key names are resolved once here; all reads and writes use these same four keys.
     */
    private final String idKey;
    private final String usernameKey;
    private final String providerKey;
    private final String tokenKey;

    public CommunityAccountManager(Context context) {
        this.context = context.getApplicationContext();
        prefs = AndroidUtils.getPreferences(context);

        idKey = context.getString(R.string.pref_community_account_id);
        usernameKey = context.getString(R.string.pref_community_account_username);
        providerKey = context.getString(R.string.pref_community_account_provider);
        tokenKey = context.getString(R.string.pref_community_account_token);
    }

    /**
     * commit writes synchronously, so a getter called right after sees the new values; a null
     * argument removes that key, as SharedPreferences treats a null string like remove.
     */
    public void saveAccountData(String id, String username, String provider, String token) {
        prefs.edit()
                .putString(idKey, id)
                .putString(usernameKey, username)
                .putString(providerKey, provider)
                .putString(tokenKey, token)
                .commit();
    }

    /**
     * After this commit, isLoggedIn returns false and getAccountProvider returns null.
     */
    public void deleteAccountData() {
        prefs.edit()
                .remove(idKey)
                .remove(usernameKey)
                .remove(providerKey)
                .remove(tokenKey)
                .commit();
    }

    /**
     * The provider is not checked, so an account with a token, id and username but no stored
     * provider still counts as logged in.
     */
    public boolean isLoggedIn() {
        return getAuthenticationToken() != null && getAccountId() != null && getAccountUsername() != null;
    }

    public String getAccountId() {
        return prefs.getString(idKey, null);
    }

    public String getAccountUsername() {
        return prefs.getString(usernameKey, null);
    }

    public Provider getAccountProvider() {
        String providerName = prefs.getString(providerKey, null);
        // null only when no provider is stored. A stored name that is not recognised becomes
        // GALMEVEL.
        return providerName != null ? findProviderByName(providerName) : null;
    }

    /**
     * Returns null when no provider is stored; otherwise it returns the localized name, which is
     * GALMEVEL's name for an unrecognised stored value.
     */
    public String getAccountProviderTranslatedName() {
        Provider provider = getAccountProvider();
        return provider != null ? provider.getTranslatedName(context) : null;
    }

    public String getAuthenticationToken() {
        return prefs.getString(tokenKey, null);
    }


    public enum Provider {
        FACEBOOK("facebook", R.string.community_account_provider_facebook),
        TWITTER("twitter", R.string.community_account_provider_twitter),
        GOOGLE("google", R.string.community_account_provider_google),
        /**
         * GALMEVEL is stored and looked up as "local", not by its constant name.
         */
        GALMEVEL("local", R.string.community_account_provider_galmevel);

        /**
         * This lowercase lookup key is separate from Enum.name(); findByName compares against this
         * field only.
         */
        private String name;
        private int translationResId;

        /**
         * The input is trimmed and lowercased before an exact comparison, so " Google " gives
         * GOOGLE but "galmevel" gives null because that constant's key is "local". A null name
         * throws NullPointerException at trim.
         */
        public static Provider findByName(String name) {
            name = name.trim().toLowerCase();
            for (Provider provider : Provider.values()) {
                if (provider.name.equals(name)) {
                    return provider;
                }
            }

            return null;
        }

        Provider(String name, int translationResId) {
            this.name = name;
            this.translationResId = translationResId;
        }

        /**
         * The string is resolved on each call with the given context, so it follows that context's
         * current locale.
         */
        public String getTranslatedName(Context context) {
            return context.getString(translationResId);
        }
    }
}
