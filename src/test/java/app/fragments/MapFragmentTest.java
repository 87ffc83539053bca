/*
 * Opens the map section from MainActivity's drawer with the terms already accepted, accepts the
 * third-party consent dialog, and checks that the consent is stored and that MapFragment's WebView
 * loads the configured map address.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.util2.AndroidUtils;
import ch.galmevel.windooble.android.MainActivity;
import ch.galmevel.windooble.android.R;

/** The map section (drawer section 1): third-party consent, then the map page in a WebView. */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
    @Test
    public void mapSectionAsksConsentThenLoadsTheMapPage() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Accepted terms let MainActivity skip its terms screen, so the drawer can be used at
        // once.
        AndroidUtils.editPreferences(app).putBoolean("prefTermsAccepted", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Position 1 is the map entry; choosing it shows the consent dialog before any map.
        drawer.performItemClick(null, 1, 1);

        AlertDialog consent = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(consent.isShowing());
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Accepting writes 60 under the consent key; reading back the -1 default would mean
        // nothing was stored.
        assertEquals(60, AndroidUtils.getPreferences(app).getInt(app.getString(R.string.pref_third_party_consent), -1));
        MapFragment map = (MapFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        WebView page = map.getView().findViewById(R.id.web_view);
        assertEquals(app.getString(R.string.galmevel_map_url), shadowOf(page).getLastLoadedUrl());
    }
}
