/*
 * Shows the sharing preferences by hosting a SettingsFragment that gets the sharing preference XML
 * through its arguments. Tapping the confirm menu action returns RESULT_OK to the caller and
 * closes the screen.
 */
package ch.galmevel.windooble.android.ui.settings;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ch.galmevel.windooble.android.R;
import app.settings.SettingsFragment;

public class FirstSharingActivity extends AppCompatActivity {
    private void confirm() {
        // Leaving by back instead sets no result, so the caller receives RESULT_CANCELED.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_sharing);

        Bundle args = new Bundle();
        // SettingsFragment reads from this argument which preference XML to show.
        args.putInt(SettingsFragment.PREFERENCES_RES_ID_KEY, R.xml.sharing_preferences);
        Fragment f = new SettingsFragment();
        f.setArguments(args);

        // This runs on every onCreate, so after recreation a fresh fragment replaces the one the
        // fragment manager restored.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, f)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_confirm) {
            confirm();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.first_sharing, menu);
        return true;
    }
}
