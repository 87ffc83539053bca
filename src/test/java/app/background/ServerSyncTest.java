/*
 * Robolectric tests that run the app's own background tasks against one StandInServer started once
 * for the class: measurement sync, installation upload, link-interval lookup, and the firmware
 * offer and download. Each test starts the work, then calls await until the asynchronous result
 * shows up. It then checks what the server recorded against the app's store, preferences and
 * toasts. The server field is static, so what it records persists across tests; tests use distinct
 * station ids so their rows don't mix.
 */
package app.background;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.database.MeasurementStore;
import app.util2.AndroidUtils;
import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.Measurement;
import ch.galmevel.windooble.android.sensor.SensorService;
import installation.InstallationInfo;
import standin.StandInServer;
import standin.phone.ShadowServiceHost;
import standin.sensor.StandInSensor;

/** Sync with the server (job 9): the app's own tasks against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {
    private static StandInServer server;

    /** Started before the Application, so its start-up installation upload reaches the server. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    /** Runs the main looper until the condition holds (the tasks work on background threads). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 15 seconds, and a failed assertion ends a stuck test instead of leaving
        // it hanging. Each pass idles the main looper so that onPostExecute callbacks and
        // broadcasts queued from background threads run. The 10 ms sleep gives those threads time
        // to progress.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static Measurement measurement(double temperature, String linkId, String linkKey) {
        Measurement m = new Measurement();
        m.setTemperature(temperature);
        m.setMeasuredAt(new Date());
        m.setLinkId(linkId);
        m.setLinkKey(linkKey);
        // The link interval is 600 only when a station id is given; rows built with a null id get
        // no link at all.
        m.setLinkInterval(linkId == null ? null : 600);
        return m;
    }

    private static MeasurementSyncTask.SyncResult sync(Context context, List<Measurement> batch) throws Exception {
        // onPostExecute runs on the main looper, so the result is collected in a list that await
        // polls, and the first entry is returned.
        final List<MeasurementSyncTask.SyncResult> result = new ArrayList<>();
        new MeasurementSyncTask(context, batch) {
            @Override
            protected void onPostExecute(SyncResult r) {
                result.add(r);
            }
        }.execute();
        await(() -> !result.isEmpty());
        return result.get(0);
    }

    @Test
    public void unsyncedMeasurementsAreUploadedMarkedAndAnnounced() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        server.registerStation("wid-sync", "key-sync", 600);
        MeasurementStore store = new MeasurementStore(app);
        store.insertMeasurement(measurement(21.5, "wid-sync", "key-sync"));
        store.insertMeasurement(measurement(22.0, "wid-sync", "key-sync"));
        store.insertMeasurement(measurement(23.0, null, null));
        final List<Measurement> announced = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent.getParcelableExtra(MeasurementSyncTask.EXTRA_MEASUREMENT));
            }
        }, new IntentFilter("local.SyncMeasurementTask.EVENT_SYNCED"));

        // Advances the main looper's clock by one second, running any work queued with a delay up
        // to then, before the sync is triggered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        app.getMeasurementService().trySyncUnsynced();
        // Only the two linked rows are uploaded, so exactly two synced broadcasts are expected.
        await(() -> announced.size() == 2);
        // The server keeps temperatures as tenths in text, in insertion order: 21.5 becomes "215"
        // and 22.0 becomes "220".
        assertEquals("215", server.measurements("wid-sync").get(0).get("temp"));
        assertEquals("220", server.measurements("wid-sync").get(1).get("temp"));
        assertTrue(announced.get(0).isSynced());

        // What is left has no station link: nothing is sent or marked, and the batch is not OK,
        // so MeasurementService stops instead of fetching the same rows again.
        List<Measurement> left = store.getUnsyncedMeasurements();
        assertEquals(1, left.size());
        // The unlinked row comes back as NO_LINK; the next two checks show that it was neither
        // sent nor marked synced.
        assertEquals(MeasurementSyncTask.SyncResult.NO_LINK, sync(app, left));
        assertEquals(2, server.measurements("wid-sync").size());
        assertEquals(1, store.countUnsynced());
    }

    @Test
    public void installationIsSentOnceAndAgainOnlyWhenChanged() throws Exception {
        final Application app = (Application) RuntimeEnvironment.getApplication();
        final InstallationInfo installation = app.getInstallationInfo();
        final String path = "/api/installations/" + installation.getId();
        final SharedPreferences prefs = AndroidUtils.getPreferences(app);
        // attached at start: sent, and its fingerprint kept once the server took it
        await(() -> server.installation(installation.getId()) != null
                && prefs.contains("prefAppInstallationFingerprint"));
        // Exactly one PUT to this installation's path has come from the start-up upload.
        assertEquals(1, server.count("PUT", path));

        // Syncing again with nothing changed must send nothing. There is no result to await, so a
        // fixed 300 ms wait followed by an idle gives a stray request time to arrive.
        installation.sync(app);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.count("PUT", path));

        // commit writes the preference synchronously, so the following sync already sees the
        // changed email.
        prefs.edit().putString(app.getString(R.string.pref_sharing_email), "user@example.org").commit();
        installation.sync(app);
        // the request is logged as it comes in, its record stored a moment later
        await(() -> server.count("PUT", path) == 2 && server.installation(installation.getId()).contains("user@example.org"));
        // The stored record is parsed as JSON to check both the top-level email and the nested
        // properties.os value.
        JSONObject stored = new JSONObject(server.installation(installation.getId()));
        assertEquals("user@example.org", stored.getString("email"));
        assertEquals("android", stored.getJSONObject("properties").getString("os"));
    }

    /** A SensorService connected to the stand-in sensor, with its device information read. */
    private static SensorService connectedSensor(String firmwareVersion) {
        // The firmware version is set before the Application's SensorService connects to the
        // sensor. The ten-second idle lets the connection read the device information, which the
        // assertion then checks.
        StandInSensor.install();
        StandInSensor.setFirmwareVersion(firmwareVersion);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SensorService service = ShadowServiceHost.running(SensorService.class); // started by the Application
        service.connectDevice(StandInSensor.device());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(firmwareVersion, service.getSensorSession().getFirmwareVersion());
        return service;
    }

    @Test
    public void linkIntervalIsFetchedIntoTheTrackingIntervalPreference() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // An interval of 900 differs from the 600 used elsewhere, so the later check proves the
        // value came from the server.
        server.registerStation("wid-link", "key-link", 900);
        SensorService service = connectedSensor("2.1.0");
        service.getSensorSession().setLinkId("wid-link");
        service.getSensorSession().setLinkKey("key-link");
        service.refreshLinkInterval();
        final String intervalPref = app.getString(R.string.pref_tracking_time_interval);
        final SharedPreferences prefs = AndroidUtils.getPreferences(app);
        // Waits for both the preference and the toast, because the test checks each of them
        // afterwards.
        await(() -> prefs.contains(intervalPref) && ShadowToast.getLatestToast() != null);
        assertEquals(900, prefs.getInt(intervalPref, 0));
        assertEquals(app.getString(R.string.sensor_link_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownStationGivesNoLink() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        final String intervalPref = app.getString(R.string.pref_tracking_time_interval);
        final SharedPreferences prefs = AndroidUtils.getPreferences(app);
        // The interval is preset to 600; the test later expects the key to be gone rather than
        // left at 600.
        prefs.edit().putInt(intervalPref, 600).commit();
        SensorService service = connectedSensor("2.1.0");
        service.getSensorSession().setLinkId("wid-unknown");
        service.getSensorSession().setLinkKey("any-key");
        service.refreshLinkInterval();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.sensor_link_failure), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains(intervalPref));
        // The request path carries the station id, its key and the software id string from
        // resources.
        assertTrue(server.requests().contains("GET /weathercloud/get/wid/wid-unknown/key/any-key/softwareid/"
                + app.getString(R.string.weathercloud_software_id) + "/interval"));
    }

    @Test
    public void newerFirmwareIsFoundAndDownloaded() throws Exception {
        // The sensor reports 1.0.0, so the server's latest firmware should count as newer and
        // produce an offer.
        SensorService service = connectedSensor("1.0.0");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Bundle> offers = new ArrayList<>();
        FirmwareUpgradeRequestTask request = new FirmwareUpgradeRequestTask(activity, service.getSensorSession()) {
            @Override
            protected void onPostExecute(Bundle offer) {
                offers.add(offer);
            }
        };
        request.execute();
        await(() -> !offers.isEmpty());
        assertTrue(request.isSuccessful());
        Bundle offer = offers.get(0);
        assertNotNull(offer);
        assertEquals(server.latestFirmwareVersion(), offer.getString("firmwareVersion"));

        final List<File> files = new ArrayList<>();
        // The offered URL is downloaded into a cache file, and its bytes must equal the firmware
        // file in the project's stubs folder byte for byte.
        new FirmwareDownloadTask(offer.getString("firmwareUrl"), new File(activity.getCacheDir(), "firmware_upgrade")) {
            @Override
            protected void onPostExecute(File file) {
                files.add(file);
            }
        }.execute();
        await(() -> !files.isEmpty());
        assertArrayEquals(Files.readAllBytes(new File("stubs/firmware/sensor-2.1.0.cyacd").toPath()),
                Files.readAllBytes(files.get(0).toPath()));
    }
}
