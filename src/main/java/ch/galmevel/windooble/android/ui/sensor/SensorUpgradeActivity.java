/*
 * Hosts the firmware upgrade screen. It reads the sensor passed in EXTRA_SENSOR, exposes it to the
 * upgrade fragment, and lets that fragment veto leaving through Up or Back while an upgrade runs.
 */
package ch.galmevel.windooble.android.ui.sensor;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import ch.galmevel.windooble.android.R;

import data.SensorInfo;
import app.util2.AndroidUtils;

@Deprecated
public class SensorUpgradeActivity extends AppCompatActivity {

    /**
     * Found by id in onCreate from the inflated layout, so the layout must hold the fragment under
     * that id.
     */
    private SensorUpgradeFragment upgradeFragment;

    @Override
    public boolean onSupportNavigateUp() {
        // While canExit shows the cancel prompt, leaving is refused; otherwise the activity
        // finishes with RESULT_OK.
        if (!upgradeFragment.canExit()) {
            return false;
        }

        setResult(Activity.RESULT_OK);
        finish();

        return true;
    }

    @Override
    public void onBackPressed() {
        if (!upgradeFragment.canExit()) {
            return;
        }

        // Without an explicit result the activity finishes with the default RESULT_CANCELED.
        super.onBackPressed();
    }

    private SensorInfo sensorInfo;

    protected SensorInfo getSensorInfo() {
        return sensorInfo;
    }

    /**
     * The key is built from the class name; SensorSettingsFragment puts the SensorInfo under it on
     * the firmware entry's intent.
     */
    public final static String EXTRA_SENSOR = SensorUpgradeActivity.class.getName() + ".EXTRA_SENSOR";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sensor_upgrade);
        AndroidUtils.setUpActionBar(this, R.string.activity_title_sensor_upgrade);

        // Set here in onCreate, before the fragment's onStart asks for it through getSensorInfo.
        sensorInfo = getIntent().getParcelableExtra(EXTRA_SENSOR);

        FragmentManager fragmentManager = getSupportFragmentManager();
        upgradeFragment = (SensorUpgradeFragment) fragmentManager.findFragmentById(R.id.sensor_upgrade);
    }

}
