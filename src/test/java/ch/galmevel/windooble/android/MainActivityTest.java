/*
 * Exercises MainActivity as a user would: the terms screen on first start, the drawer switching
 * between its four sections, and the map consent dialog. Helpers step the main looper and draw
 * frames so the drawer's slide completes, and hand the terms screen's result back to MainActivity
 * through Robolectric's record of activities started for a result. Tests that skip the terms
 * screen write the acceptance preference before start builds the activity.
 */
package ch.galmevel.windooble.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Picture;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import app.fragments.HistoryFragment;
import app.fragments.MapFragment;
import app.settings.SettingsFragment;
import app.util2.AndroidUtils;
import ch.galmevel.windooble.android.ui.live.LiveFragment;
import ch.galmevel.windooble.android.ui.terms.TermsActivity;
import sensors.SensorsFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Built by start in each test.
     */
    private MainActivity main;

    private void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Time passes and the screen is drawn (which slides the drawer). */
    private void frames() {
        View decor = main.getWindow().getDecorView();
        // 30 frames of 16 ms advance about 480 ms of looper time, with a draw after each step so
        // the drawer's slide progresses.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(new Picture().beginRecording(decor.getWidth(), decor.getHeight()));
        }
    }

    private Fragment shown() {
        // Idles first so pending fragment transactions are committed before the container is read;
        // null means nothing is shown.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The user opens the drawer with the home button and taps entry {@code position}. */
    private void pick(int position) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The home menu item opens the drawer; the asserts after each frames() call check that it
        // opened before the tap and closed after it.
        shadowOf(main).clickMenuItem(android.R.id.home);
        frames();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ListView entries = main.findViewById(R.id.navigation_drawer);
        // Passes the row view along with the position so the click reaches the list as a real tap
        // would.
        entries.performItemClick(entries.getChildAt(position), position, position);
        frames();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    /** The terms screen MainActivity started answers it: Accept, or back without accepting. */
    private void answerTerms(boolean accept) {
        // Takes the terms intent MainActivity started for a result and runs it in a real
        // TermsActivity.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TermsActivity.class.getName(), request.intent.getComponent().getClassName());
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, request.intent).setup().get();
        if (accept) {
            terms.findViewById(R.id.accept).performClick();
        } else {
            terms.onBackPressed();
        }
        assertTrue(terms.isFinishing());
        // The terms screen's result code and data are delivered back so MainActivity reacts as it
        // would to a returning activity.
        shadowOf(main).receiveResult(request.intent, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
    }

    @Test
    public void termsOnFirstStartThenAcceptOpensLiveAndTheDrawerSwitchesSections() {
        start();
        // Before the terms are answered no section is shown.
        assertEquals(null, shown());
        answerTerms(true);
        assertTrue(shown() instanceof LiveFragment);
        assertTrue(AndroidUtils.getPreferences(main).getBoolean("prefTermsAccepted", false));
        pick(1);
        // The map entry first asks for consent; the positive button lets MapFragment open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(shown() instanceof MapFragment);
        pick(2);
        assertTrue(shown() instanceof HistoryFragment);
        pick(3);
        assertTrue(shown() instanceof SensorsFragment);
        pick(4);
        assertTrue(shown() instanceof SettingsFragment);
        assertEquals(main.getString(R.string.section_settings), main.getSupportActionBar().getTitle());
    }

    @Test
    public void decliningTheTermsClosesTheApp() {
        start();
        answerTerms(false);
        // Backing out of the terms finishes MainActivity and leaves the acceptance unset.
        assertTrue(main.isFinishing());
        assertFalse(AndroidUtils.getPreferences(main).getBoolean("prefTermsAccepted", false));
    }

    @Test
    public void cancelledMapConsentLeavesTheMapClosed() {
        AndroidUtils.editPreferences(RuntimeEnvironment.getApplication())
                .putBoolean("prefTermsAccepted", true).commit();
        start();
        assertTrue(shown() instanceof LiveFragment);
        pick(1);
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        // With the negative button the map does not open, the dialog closes and no consent value
        // is written, so the -1 default reads back.
        consent.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(shown() instanceof MapFragment);
        assertFalse(consent.isShowing());
        assertEquals(-1, AndroidUtils.getPreferences(main).getInt(main.getString(R.string.pref_third_party_consent), -1));
    }
}
