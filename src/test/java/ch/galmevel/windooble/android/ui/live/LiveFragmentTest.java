/*
 * Drives MainActivity's Live section under Robolectric, with StandInSensor seeded in setUp with
 * fixed wind, temperature, humidity, pressure and UV readings. showLive writes the preferences
 * before it builds the activity, and await spins the main looper in 100 ms steps until a UI
 * condition holds. The tests check the displayed values, the Bluetooth permission flow, opening a
 * chart from a tapped value, the dialog for a reading the model lacks, saving with a location fix,
 * the no-sensor panel, and how the sharing choices are applied on save.
 */
package ch.galmevel.windooble.android.ui.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.ble.CharacteristicType;
import app.database.MeasurementStore;
import app.measurement.MeasurementType;
import app.util2.AndroidUtils;
import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.MainActivity;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.Measurement;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.ui.settings.FirstSharingActivity;
import com.github.mikephil.charting.charts.LineChart;
import data.DataStore;
import live.chart.help.LiveChartFragment;
import sharing.SharingController;
import standin.sensor.StandInSensor;

@RunWith(RobolectricTestRunner.class)
public class LiveFragmentTest {

    /**
     * Set by showLive or by the permission test, and used afterwards to reach the fragment
     * manager, the shadows and the strings.
     */
    private MainActivity host;

    @Before
    public void setUp() {
        StandInSensor.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        StandInSensor.setReading("wind", 4.2);
        StandInSensor.setReading("temperature", 21.5);
        StandInSensor.setReading("humidity", 55);
        // The display and saved-measurement checks below expect this pressure reading of 1013 as
        // 101300.0 Pa.
        StandInSensor.setReading("pressure", 1013);
        StandInSensor.setReading("uv", 3);
    }

    /** Opens the main screen on its Live section, reconnecting to the stand-in sensor when connect is true. */
    private LiveFragment showLive(boolean connect) {
        // commit() writes synchronously, so the terms flag and, when connect is true, the selected
        // address are in place before the activity is built below.
        SharedPreferences.Editor editor = AndroidUtils.editPreferences(RuntimeEnvironment.getApplication()).putBoolean("prefTermsAccepted", true);
        if (connect) {
            editor.putString("selectedDeviceAddress", StandInSensor.ADDRESS);
        }
        editor.commit();
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cast expects the fragment in R.id.container to be the Live fragment and fails if
        // another section is shown.
        return (LiveFragment) host.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Runs up to 600 steps of 100 ms, one minute of looper time, then asserts, so a condition that
     * never holds fails the test instead of looping forever.
     */
    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Ready once the temperature text starts with the seeded 21.5, which means readings have
     * reached the view.
     */
    private LiveFragment connected() {
        LiveFragment fragment = showLive(true);
        await(() -> text(fragment.requireView(), R.id.live_temperature_value).startsWith("21.5"));
        return fragment;
    }

    @Test
    public void connectedLiveShowsTheSensorReadings() {
        LiveFragment fragment = connected();
        View root = fragment.requireView();
        DataStore store = Application.fromFragment(fragment);
        // The expected strings come from the unit formatter that the store selects, so the checks
        // hold for whichever units the store uses.
        assertEquals(MeasurementType.SPEED.unitFor(store).format(host, 4.2), text(root, R.id.live_wind_value));
        assertEquals(MeasurementType.PRESSURE.unitFor(store).format(host, 101300.0), text(root, R.id.live_pressure_value));
        assertTrue(text(root, R.id.live_humidity_value).startsWith("55"));
        // A hidden error container shows that connecting produced no error.
        assertEquals(View.GONE, root.findViewById(R.id.live_error_container).getVisibility());

        // Changing the reading after connecting must update the view with no other action.
        StandInSensor.setReading("humidity", 61);
        await(() -> text(root, R.id.live_humidity_value).startsWith("61"));
    }

    @Test
    public void grantingNearbyDevicesWhenAskedConnects() {
        // Both Bluetooth permissions are denied before startup, so MainActivity has to request
        // them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        AndroidUtils.editPreferences(RuntimeEnvironment.getApplication()).putBoolean("prefTermsAccepted", true)
                .putString("selectedDeviceAddress", StandInSensor.ADDRESS).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        host = controller.get();
        await(() -> shadowOf(host).getLastRequestedPermission() != null);

        // The permission dialog pauses the screen; the user allows both permissions.
        controller.pause();
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        // The shadow grant is made before the result is delivered, so a permission check in the
        // callback sees both as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // The results array holds two GRANTED entries, matching the two permissions denied above.
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        controller.resume();

        LiveFragment fragment = (LiveFragment) host.getSupportFragmentManager().findFragmentById(R.id.container);
        // Reaching the seeded temperature shows that the grant led to a connection.
        await(() -> text(fragment.requireView(), R.id.live_temperature_value).startsWith("21.5"));
    }

    @Test
    public void tapOnAValueOpensItsChartWhichTakesNewReadings() {
        LiveFragment fragment = connected();
        fragment.requireView().findViewById(R.id.live_temperature_box).performClick();
        // The tap starts LiveChartsActivity for a result, and its list of characteristic types
        // decides which page opens.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(LiveChartsActivity.class.getName(), intent.getComponent().getClassName());
        List<?> types = (List<?>) intent.getSerializableExtra(LiveChartsActivity.EXTRA_CHARACTERISTICS);

        LiveChartsActivity charts = Robolectric.buildActivity(LiveChartsActivity.class, intent).setup().get();
        ViewPager pager = charts.findViewById(R.id.live_charts_pager);
        // The pager must open at the tapped characteristic's position in that list.
        assertEquals(types.indexOf(CharacteristicType.TEMPERATURE), pager.getCurrentItem());
        LiveChartFragment page = null;
        // Keeps the last LiveChartFragment for TEMPERATURE among the fragments the pager has
        // created.
        for (Fragment f : charts.getSupportFragmentManager().getFragments()) {
            if (f instanceof LiveChartFragment && ((LiveChartFragment) f).getMeasurementType() == CharacteristicType.TEMPERATURE) {
                page = (LiveChartFragment) f;
            }
        }
        assertNotNull(page);
        View root = page.requireView();
        LineChart chart = root.findViewById(R.id.chart);
        // Counts the points before the new reading, so that exactly one addition can be checked.
        int before = chart.getData().getYValCount();

        StandInSensor.setReading("temperature", 30.0);
        await(() -> text(root, R.id.live_chart_current_value).startsWith("30"));
        assertEquals(before + 1, chart.getData().getYValCount());
        // The max and min labels span the old 21.5 and the new 30.0, which shows the chart kept
        // the earlier point.
        assertTrue(text(root, R.id.chart_max_value).startsWith("30"));
        assertTrue(text(root, R.id.chart_min_value).startsWith("21.5"));
    }

    @Test
    public void aReadingTheSensorModelLacksAsksForTheModelThatHasIt() {
        // With this model set, tapping pressure must show the unsupported-reading dialog and start
        // no chart activity.
        StandInSensor.setModel("Galmevel BL300");
        LiveFragment fragment = connected();
        fragment.requireView().findViewById(R.id.live_pressure_box).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(host.getString(R.string.live_unsupported_galmevel_bl_200_required), shadowOf(dialog).getMessage());
        assertEquals(null, shadowOf(host).getNextStartedActivityForResult());
    }

    /** The sharing preferences as FirstSharingActivity leaves them (asked is set once it is confirmed). */
    private static void setSharing(boolean asked, boolean community) {
        // The keys come from string resources, not literals.
        Context c = RuntimeEnvironment.getApplication();
        AndroidUtils.editPreferences(c).putBoolean(c.getString(R.string.pref_sharing_asked), asked)
                .putBoolean(c.getString(R.string.pref_sharing_community), community).commit();
    }

    /** Connected Live with a current location fix. */
    private LiveFragment connectedWithFix() {
        LiveFragment fragment = connected();
        // A GPS fix with 5 m accuracy, stamped with the current time, is delivered through the
        // LocationManager shadow; the idle lets listeners receive it.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(47.37);
        l.setLongitude(8.54);
        l.setAltitude(500);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) host.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    /**
     * Item 1 of the latest dialog is taken as the choice to save without a picture, and the idle
     * runs the save that follows.
     */
    private static void saveWithoutPicture() {
        AlertDialog pictureDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(pictureDialog).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest unsynced measurement (the store lists them oldest first). */
    private static Measurement lastSaved() {
        // Reads the store directly instead of going through the UI; the last entry is the newest
        // because the list runs oldest first.
        List<?> saved = new MeasurementStore(RuntimeEnvironment.getApplication()).getUnsyncedMeasurements();
        return (Measurement) saved.get(saved.size() - 1);
    }

    @Test
    public void saveStoresAMeasurementWithTheReadingsAndTheFix() {
        // Sharing has already been asked and community sharing is off, so the save goes straight
        // to the picture dialog.
        setSharing(true, false);
        LiveFragment fragment = connectedWithFix();
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        saveWithoutPicture();

        Measurement m = lastSaved();
        assertEquals(21.5, m.getTemperature(), 0.01);
        assertEquals(4.2, m.getWindSpeed(), 0.01);
        // Pressure may differ by up to 50 Pa from 101300, while latitude and longitude must match
        // the simulated fix.
        assertEquals(101300, m.getPressure(), 50);
        assertEquals(47.37, m.getLatitude(), 1e-6);
        assertEquals(8.54, m.getLongitude(), 1e-6);
    }

    @Test
    public void noSensorFoundShowsItsPanel() throws InterruptedException {
        // The sensor is out of range and showLive(false) selects no sensor, so the app has to scan
        // and find nothing.
        StandInSensor.setInRange(false);
        LiveFragment fragment = showLive(false);
        View root = fragment.requireView();
        // The discovery service scans on its own worker thread: wait (in real time) for the scan to start.
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // Polls in real time, up to 500 rounds of 10 ms, until the scanner has a callback
        // registered; the looper is idled each round so posted work can start the scan.
        for (int i = 0; i < 500 && scanner.getScanCallbacks().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Thread.sleep(100); // and for it to post its stop timer
        // await then advances looper time until the error panel becomes visible.
        await(() -> root.findViewById(R.id.live_error_container).getVisibility() == View.VISIBLE);
        assertEquals(host.getString(R.string.live_error_no_sensor_found), text(root, R.id.live_error));
        // The choose-another-sensor button must stay hidden in this case.
        assertEquals(View.GONE, root.findViewById(R.id.live_choose_another_sensor).getVisibility());
    }

    @Test
    public void firstSaveAsksTheSharingPreferencesThenSharesAsChosen() {
        LiveFragment fragment = connectedWithFix();
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // Without setSharing beforehand, the first save opens FirstSharingActivity for a result
        // instead of saving.
        Intent first = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(FirstSharingActivity.class.getName(), first.getComponent().getClassName());

        // Sets the preferences as that screen would, with asked false and community true, before
        // returning RESULT_OK; the save that follows must mark the measurement shared.
        setSharing(false, true);
        shadowOf(host).receiveResult(first, Activity.RESULT_OK, null);
        saveWithoutPicture();
        assertTrue(lastSaved().isShared());
    }

    @Test
    public void forcedSharingMarksASavedMeasurementShared() {
        setSharing(true, false);
        LiveFragment fragment = connectedWithFix();
        // Builds and saves a measurement through the service directly, bypassing the save menu and
        // its dialogs.
        MeasurementService service = ((Application) host.getApplication()).getMeasurementService();
        Measurement m = service.buildMeasurement();
        assertTrue(service.saveMeasurement(m));

        // forceSharing is called before start, and the record fetched again by id must be shared
        // even though community sharing is off in the preferences.
        SharingController controller = new SharingController(fragment, m, service, null);
        controller.forceSharing();
        controller.start();
        assertTrue(controller.getMeasurementUpdated());
        assertTrue(new MeasurementStore(RuntimeEnvironment.getApplication()).findMeasurement(m.getRecordId()).isShared());
    }
}
