/*
 * Runs the sensor screens under Robolectric against StandInSensor and a StandInServer started in
 * setUp. Helpers wait on the main looper with short real sleeps so background work can finish,
 * connect the sensor through the app's MeasurementService, and click preferences through their
 * list rows as a user would. The tests go from the sensors list and the details screen through
 * rename, offsets, station linking and firmware upgrade, and check the outcome on StandInSensor,
 * the server and the preferences.
 */
package ch.galmevel.windooble.android.ui.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import antistatic.spinnerwheel.AbstractWheel;
import app.measurement.MeasurementUnit;
import app.util2.AndroidUtils;
import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.MainActivity;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.sensor.SensorDiscoveryService;
import ch.galmevel.windooble.android.sensor.SensorService;
import sensors.SensorsFragment;
import standin.StandInServer;
import standin.sensor.StandInSensor;

/** The sensor screens (sensors section, details, link, offsets, firmware upgrade) on the stand-in sensor and server. */
@RunWith(RobolectricTestRunner.class)
public class SensorScreensTest {
    /**
     * Reset in setUp before each test; the upgrade tests compare against its latest firmware
     * version and its request counts.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        server.reset();
        StandInSensor.install();
        // The discovery service keeps its scan state in static fields, which outlive the test (and
        // Application) that set them, as a new process would not.
        ReflectionHelpers.setStaticField(SensorDiscoveryService.class, "scanning", false);
        ReflectionHelpers.setStaticField(SensorDiscoveryService.class, "scanCallbacks", null);
    }

    private static Application app() {
        return (Application) RuntimeEnvironment.getApplication();
    }

    private static SensorService sensorService() {
        // Returns null until the application has a MeasurementService, so waitFor conditions can
        // guard against calls that come too early.
        return app().getMeasurementService() != null ? app().getMeasurementService().getSensorService() : null;
    }

    /** Runs the main looper, giving the app's background work time, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 3000 rounds, each advancing looper time by 20 ms and sleeping 2 ms of real
        // time. That gives up to 60 s of looper time for posted timers, while the sleeps let
        // background threads make progress.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Connects the stand-in sensor through the measurement service, as Live does. */
    private static SensorService connect() throws InterruptedException {
        // The measurement service must report ready before startWithDevice is called; the second
        // wait lasts until the sensor service is active.
        waitFor(() -> app().getMeasurementService() != null && app().getMeasurementService().isReady());
        app().getMeasurementService().startWithDevice(StandInSensor.device());
        waitFor(() -> sensorService().isActive());
        return sensorService();
    }

    /** Clicks a preference the way its list row does. */
    private static void click(PreferenceFragment fragment, Preference preference) throws InterruptedException {
        // Waits for the list adapter, then finds the row whose item is this same preference object
        // and clicks its view. It fails with the preference key if no row holds the preference.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("not shown: " + preference.getKey());
    }

    private static void enter(PreferenceFragment fragment, EditTextPreference preference, String text) throws InterruptedException {
        click(fragment, preference);
        // The text goes into the EditText of the dialog that click opened, and pressing the
        // positive button stores it.
        preference.getEditText().setText(text);
        ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PreferenceFragment settings(Activity activity, int id) {
        // These preference screens are platform fragments, so the activity's getFragmentManager is
        // used and not the support one.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(id);
    }

    private static SensorDetailsActivity openDetails(SensorService service) {
        Intent intent = new Intent(app(), SensorDetailsActivity.class)
                .putExtra(SensorDetailsActivity.EXTRA_SENSOR, service.getSensorSession());
        return Robolectric.buildActivity(SensorDetailsActivity.class, intent).setup().get();
    }

    /** Opens the upgrade screen from the details' firmware version entry and returns its request page. */
    private static SensorUpgradeActivity openUpgrade(SensorService service) throws InterruptedException {
        SensorDetailsActivity details = openDetails(service);
        PreferenceFragment fragment = settings(details, R.id.settings);
        // Clicking the firmware version entry must start SensorUpgradeActivity, and the started
        // intent is then used to build that activity here.
        click(fragment, fragment.findPreference(app().getString(R.string.pref_sensor_firmware_version)));
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(SensorUpgradeActivity.class.getName(), intent.getComponent().getClassName());
        SensorUpgradeActivity upgrade = Robolectric.buildActivity(SensorUpgradeActivity.class, intent).setup().get();
        // The upgrade screen counts as ready once the start button exists and is visible.
        waitFor(() -> upgrade.findViewById(R.id.start_upgrade) != null
                && upgrade.findViewById(R.id.start_upgrade).getVisibility() == View.VISIBLE);
        return upgrade;
    }

    @Test
    public void sensorsListShowsTheStandInAndATapConnectsIt() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showSensorsSection();
        // One-element arrays let the waitFor lambda store what it finds, because a lambda can only
        // capture effectively final locals.
        SensorsFragment[] sensors = new SensorsFragment[1];
        View[] row = new View[1];
        waitFor(() -> {
            sensors[0] = (SensorsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
            ListView list = sensors[0] != null && sensors[0].getView() != null ? sensors[0].getListView() : null;
            // The fragment and list are looked up again each round because the section may not be
            // shown yet, and the matching row is found by its name text.
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                View view = list.getAdapter().getView(i, null, list);
                if (StandInSensor.NAME.equals(((TextView) view.findViewById(R.id.sensor_name)).getText().toString())) {
                    row[0] = view;
                }
            }
            return row[0] != null;
        });

        // Tapping the row's details view must leave the service active on StandInSensor's address,
        // with StandInSensor reporting a connection.
        row[0].findViewById(R.id.sensor_details).performClick();

        waitFor(() -> sensorService() != null && sensorService().isActive());
        assertEquals(StandInSensor.ADDRESS, sensorService().getConnectedDevice().getAddress());
        assertTrue(StandInSensor.isConnected());
    }

    @Test
    public void disconnectInTheDetailsTakesTheSensorOffTheList() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Connecting first makes the list's single row show its info view, which the wait below
        // requires.
        connect();
        main.showSensorsSection();
        View[] info = new View[1];
        waitFor(() -> {
            SensorsFragment sensors = (SensorsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
            ListView list = sensors != null && sensors.getView() != null ? sensors.getListView() : null;
            info[0] = list != null && list.getAdapter().getCount() == 1
                    ? list.getAdapter().getView(0, null, list).findViewById(R.id.sensor_info) : null;
            return info[0] != null && info[0].getVisibility() == View.VISIBLE;
        });

        // The details screen covers the list; its Disconnect button answers with result 2.
        info[0].performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // The main activity is stopped before the details screen is built, then restarted and
        // resumed around the result, as it would be when a covering screen returns.
        controller.pause().stop();
        SensorDetailsActivity details = Robolectric.buildActivity(SensorDetailsActivity.class, request).setup().get();
        details.findViewById(R.id.disconnect).performClick();
        assertTrue(details.isFinishing());
        // Taken out of range before the main screen comes back, so the list can only end empty if
        // disconnecting removed the sensor and no scan found it again.
        StandInSensor.setInRange(false);
        controller.restart();
        shadowOf(main).receiveResult(request, shadowOf(details).getResultCode(), null);
        controller.resume();

        SensorsFragment sensors = (SensorsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor(() -> sensors.getListView().getAdapter().getCount() == 0);
    }

    @Test
    public void renameReachesTheSensor() throws InterruptedException {
        SensorDetailsActivity details = openDetails(connect());

        details.findViewById(R.id.rename).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.sensor_name)).setText("Garden");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The new name is checked first on StandInSensor and then in the name preference's
        // summary.
        waitFor(() -> "Garden".equals(StandInSensor.getName()));
        Preference name = settings(details, R.id.settings).findPreference(app().getString(R.string.pref_sensor_name));
        waitFor(() -> "Garden".equals(String.valueOf(name.getSummary())));
    }

    @Test
    public void offsetSetThroughTheWheelIsReadBackFromTheSensor() throws InterruptedException {
        connect();
        SensorOffsetsActivity offsets = Robolectric.buildActivity(SensorOffsetsActivity.class).setup().get();
        PreferenceFragment fragment = settings(offsets, R.id.sensor_offsets);
        Preference pressure = fragment.findPreference(app().getString(R.string.pref_sensor_offset_pressure));
        // Waits until the pressure summary shows the no-offset text.
        waitFor(() -> app().getString(R.string.pref_sensor_offset_current_value_none).equals(String.valueOf(pressure.getSummary())));

        click(fragment, pressure);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        AbstractWheel wheel = dialog.findViewById(R.id.offset);
        // The wheel shows hPa (the sensor speaks Pa) from 983.2 to 1043.2 by 0.1, on the measured 1013.2.
        assertEquals(300, wheel.getCurrentItem());
        wheel.setCurrentItem(wheel.getCurrentItem() + 10);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // 1014.2 - 1013.2 hPa = 100 Pa, which the sensor keeps in 0.1 Pa
        waitFor(() -> StandInSensor.getOffset(StandInSensor.SdcType.USER_PRESSURE) == 1000);
        // The summary must then show the offset as 1.0 with the hectopascal label.
        String expected = app().getString(R.string.pref_sensor_offset_current_value, "1.0", MeasurementUnit.HECTOPASCALS.getLabel(app()));
        waitFor(() -> expected.equals(String.valueOf(pressure.getSummary())));
    }

    @Test
    public void linkedStationFetchesItsInterval() throws InterruptedException {
        // Registers station wid1 with key key1 and interval 600 on the server; entering the id and
        // key on the link screen must bring that interval into the session and the preferences.
        server.registerStation("wid1", "key1", 600);
        SensorService service = connect();
        SensorLinkActivity link = Robolectric.buildActivity(SensorLinkActivity.class).setup().get();
        PreferenceFragment fragment = settings(link, R.id.sensor_link);
        // Both preferences, id and key, must be on the screen before they are filled in.
        waitFor(() -> fragment.getPreferenceScreen().getPreferenceCount() == 2);

        enter(fragment, (EditTextPreference) fragment.findPreference(app().getString(R.string.pref_sensor_link_id)), "wid1");
        enter(fragment, (EditTextPreference) fragment.findPreference(app().getString(R.string.pref_sensor_link_key)), "key1");

        waitFor(() -> Integer.valueOf(600).equals(service.getSensorSession().getLinkInterval()));
        // The interval is also stored as the string "600" under selectedDeviceLinkInterval.
        assertEquals("600", AndroidUtils.getPreferences(app()).getString("selectedDeviceLinkInterval", null));
    }

    @Test
    public void firmwareUpgradeRunsFromTheRequestPageToComplete() throws InterruptedException {
        StandInSensor.setSilicon(0x1E9602AA, 0);
        // The final check compares StandInSensor's firmware version with the server's latest,
        // which is the same value set here as the upgrade version.
        StandInSensor.setUpgradeFirmwareVersion(server.latestFirmwareVersion());
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        SensorService service = connect();
        SensorUpgradeActivity upgrade = openUpgrade(service);

        upgrade.findViewById(R.id.start_upgrade).performClick();

        // A finished activity with RESULT_OK and the completion toast together mark a successful
        // upgrade.
        waitFor(upgrade::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(upgrade).getResultCode());
        assertEquals(app().getString(R.string.sensor_upgrade_complete), ShadowToast.getTextOfLatestToast());
        assertEquals(server.latestFirmwareVersion(), StandInSensor.getFirmwareVersion());
    }

    @Test
    public void upgradeWithLowBatteryShowsItsDialog() throws InterruptedException {
        // A battery level of 20 must bring up the low-battery dialog, whose message includes that
        // number.
        StandInSensor.setBatteryLevel(20);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        SensorUpgradeActivity upgrade = openUpgrade(connect());

        upgrade.findViewById(R.id.start_upgrade).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app().getString(R.string.sensor_upgrade_low_battery_dialog_message, 20),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No GET to /firmware was made, so the dialog stopped the upgrade before any download.
        assertEquals(0, server.count("GET", "/firmware"));
    }
}
