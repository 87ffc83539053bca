/*
 * Exercises SensorService under Robolectric against StandInSensor. Each test installs the sensor,
 * takes the running service, and listens on the local broadcast bus for sensor-state and
 * characteristic-change events, which collect in a shared list. Time moves only when the main
 * looper is idled, so every action is followed by idle(...) before the assertions read service
 * state or the collected events. The tests cover connecting and reading values, notified readings,
 * offset commands over the device-control characteristic, firmware upload, discovery filtering,
 * and the error for a sensor without environmental sensing.
 */
package ch.galmevel.windooble.android.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.ble.CharacteristicManager;
import app.ble.CharacteristicType;
import app.ble.CharacteristicValue;
import app.util2.ByteUtils;
import standin.phone.ShadowServiceHost;
import standin.sensor.StandInSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {

    /**
     * Taken from ShadowServiceHost in setUp rather than created here, and used by every test.
     */
    private SensorService service;
    /**
     * Every intent delivered for the two actions registered in setUp, in arrival order; tests
     * clear it to drop the events caused by connecting.
     */
    private final List<Intent> events = new ArrayList<>();

    @Before
    public void setUp() {
        // Installed before the service is fetched, and the one-second idle runs any startup work
        // already posted to the looper.
        StandInSensor.install();
        idle(1);
        service = ShadowServiceHost.running(SensorService.class); // started by the Application
        // Both actions go to one receiver, so state-change intents and characteristic changes land
        // in the same list that lastChanged scans.
        IntentFilter filter = new IntentFilter("local.SensorService.EVENT_SENSOR_STATE_CHANGED");
        filter.addAction("local.BluetoothCharacteristicManager.EVENT_CHANGED");
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, filter);
    }

    /**
     * Advances the main looper's clock and runs every task that falls due within the given
     * seconds; with 0 it runs only tasks that are already due.
     */
    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Ten seconds of looper time lets the connection steps posted on the main looper finish before
     * the tests assert on the service.
     */
    private void connect() {
        service.connectDevice(StandInSensor.device());
        idle(10);
    }

    /**
     * Walks all collected events and keeps the value from the last one whose type extra matches,
     * so a later notification wins over earlier ones; it returns null when no event matches.
     */
    private CharacteristicValue lastChanged(CharacteristicType type) {
        CharacteristicValue value = null;
        for (Intent intent : events) {
            if (type.equals(intent.getSerializableExtra(CharacteristicManager.EXTRA_CHARACTERISTIC_TYPE))) {
                value = intent.getParcelableExtra(CharacteristicManager.EXTRA_CURRENT_VALUE);
            }
        }
        return value;
    }

    @Test
    public void connectsPairsAndReadsValues() {
        connect();
        assertTrue(service.isActive());
        // The value comes back as a double through getNumericValue, so it is compared with a
        // tolerance.
        assertEquals(21.5, service.getCharacteristicValue(CharacteristicType.TEMPERATURE).getNumericValue(service).doubleValue(), 1e-9);
        assertEquals(101320.0, service.getCharacteristicValue(CharacteristicType.PRESSURE).getNumericValue(service).doubleValue(), 1e-6);
        assertEquals("1.0.0", service.getSensorSession().getFirmwareVersion());
        assertEquals("SN00A050123456", service.getSensorSession().getProperty("btDisSerialNumber"));
        assertEquals(Integer.valueOf(80), service.getSensorSession().getBatteryLevel());
        // The new name is checked on StandInSensor and in the session only after a further idle,
        // because the write completes on the looper.
        assertTrue(service.setDeviceName("Garden"));
        idle(1);
        assertEquals("Garden", StandInSensor.getName());
        assertEquals("Garden", service.getSensorSession().getName());
    }

    @Test
    public void notifiedReadingIsBroadcast() {
        connect();
        // Cleared after connecting so that lastChanged sees only the notification triggered below.
        events.clear();
        StandInSensor.setReading("wind", 7.25);
        idle(1);
        assertEquals(7.25, lastChanged(CharacteristicType.TRUE_WIND_SPEED).getNumericValue(service).doubleValue(), 1e-9);
    }

    @Test
    public void offsetIsSetAndReadBack() {
        connect();
        CharacteristicManager sdc = service.getCharacteristicManager(CharacteristicType.GALMEVEL_DEVICE_CONTROL);
        // Writes a set-offset command carrying -150 as a two-byte integer, then a get-offset
        // command. The response parsed from the last device-control change must echo the get
        // opcode and carry -150.
        service.writeBytes(sdc, SdcProtocol.buildCommand(SensorType.TEMPERATURE.getSetOffsetCommand(), ByteUtils.intToBytes(-150, 2)));
        idle(1);
        service.writeBytes(sdc, SdcProtocol.buildCommand(SensorType.TEMPERATURE.getGetOffsetCommand()));
        idle(1);
        SdcProtocol.Response response = SdcProtocol.parseResponse(lastChanged(CharacteristicType.GALMEVEL_DEVICE_CONTROL).getRawBytes());
        assertEquals(SensorType.TEMPERATURE.getGetOffsetCommand(), response.getRequestOpCode());
        assertTrue(response.isSuccessful());
        assertEquals(Integer.valueOf(-150), response.getResponseInt());
        // The offset must also be in StandInSensor's USER_TEMPERATURE slot, which shows it was
        // stored and not only echoed back.
        assertEquals(-150, StandInSensor.getOffset(StandInSensor.SdcType.USER_TEMPERATURE));
    }

    @Test
    public void firmwareIsUploadedThroughTheBootloader() throws InterruptedException {
        connect();
        // Filled from EVENT_PROGRESS broadcasts, so the test can check that VERIFY_CHECKSUM was
        // passed through and not only the final state.
        List<Object> states = new ArrayList<>();
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getSerializableExtra(SensorUpgradeProcess.EXTRA_STATE));
            }
        }, new IntentFilter(SensorUpgradeProcess.EVENT_PROGRESS));
        service.installFirmware(new File("stubs/firmware/sensor-2.1.0.cyacd"));
        // the file is parsed by an AsyncTask on a background thread
        for (int i = 0; i < 100 && !states.contains(SensorUpgradeProcess.State.EXIT_BOOTLOADER); i++) {
            Thread.sleep(10);
            idle(1);
        }
        idle(10);
        assertTrue(states.contains(SensorUpgradeProcess.State.VERIFY_CHECKSUM));
        assertEquals(SensorUpgradeProcess.State.EXIT_BOOTLOADER, service.getUpgradeProcess().getState());
        // The test expects four rows to be programmed from this firmware file.
        assertEquals(4, StandInSensor.getProgrammedRows());
        assertTrue(service.isActive());
        assertEquals("2.1.0", service.getSensorSession().getFirmwareVersion());
    }

    @Test
    public void scanFindsOnlySensorsAdvertisingEnvironmentalSensing() throws InterruptedException {
        // A second sensor is added with false as its third argument; only StandInSensor.ADDRESS
        // may be reported.
        StandInSensor.addSensor("00:A0:50:00:00:01", "Other", false);
        List<String> found = new ArrayList<>();
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                found.add(((BluetoothDevice) intent.getParcelableExtra(SensorDiscoveryService.EXTRA_DISCOVERED_DEVICE)).getAddress());
            }
        }, new IntentFilter(SensorDiscoveryService.ACTION_DEVICE_DISCOVERED));
        service.startService(new Intent(service, SensorDiscoveryService.class).setAction(SensorDiscoveryService.ACTION_START_DISCOVERY));
        // Waits in real time for the first discovery broadcast, because scanning runs off the main
        // thread. The 11-second idle that follows also collects any further discoveries, and then
        // the whole list is compared.
        for (int i = 0; i < 100 && found.isEmpty(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        idle(11);
        assertEquals(List.of(StandInSensor.ADDRESS), found);
    }

    @Test
    public void sensorWithoutEnvironmentalSensingGivesError1() {
        // addSensor returns the device, which is connected directly; the service must end inactive
        // with state detail 1.
        service.connectDevice(StandInSensor.addSensor("00:A0:50:00:00:01", "Other", false));
        idle(10);
        assertTrue(service.isInactive());
        assertEquals(1, service.getStateDetail());
    }
}
