/*
 * Shows the test mode settings by putting a new TestModeSettingsFragment into the layout's
 * container each time the activity is created.
 */
package ch.galmevel.windooble.android.ui.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ch.galmevel.windooble.android.R;
import app.settings.TestModeSettingsFragment;

public class TestModeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_mode);

        TestModeSettingsFragment f = new TestModeSettingsFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, f)
                .commit();
    }
}
