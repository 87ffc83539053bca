/*
 * Stand-in for the Bluetooth LE weather sensor (the BL peripheral), which cannot be had here.
 *
 * It is a plain simulated peripheral, reached only through Android's own Bluetooth classes: the
 * shadows ShadowStandInDevice (connectGatt, bonding, name), ShadowStandInGatt (discovery, reads,
 * writes, notifications, callbacks posted to the main looper) and ShadowStandInLeScanner (scan
 * results), registered for every test in src/test/resources/robolectric.properties.
 *
 * Usage: call StandInSensor.install() at the start of a test (it resets the stand-in, switches the
 * Bluetooth adapter on and grants the Bluetooth permissions); one sensor, named NAME, advertises
 * 0x181A at ADDRESS. Set readings with setReading(quantity, value), quantity one of "wind" (m/s),
 * "direction" (degrees), "temperature" (°C), "humidity" (%), "pressure" (hPa), "uv" (index),
 * "battery" (%), "dewpoint" and "windchill" (°C, derived from the others unless set); a connected
 * app with notifications on gets a notification at once. Reported values include the offsets set
 * through SDC (getOffset(SdcType) reads them back, raw units). getName() is the name the app may
 * have renamed it to; isTestMode()/isCompassCalibrating() tell what SDC commands set. For the
 * upgrade: setFirmwareVersion(v) is the firmware revision reported now (default "1.0.0"),
 * setUpgradeFirmwareVersion(v) the one reported after a completed bootloader upload (default "2.1.0",
 * the version of stubs/firmware/sensor-2.1.0.cyacd, whose silicon id 1E9602AA/rev 00 the bootloader
 * reports by default; setSilicon changes it); getProgrammedRows() counts the rows written. addSensor(address, name, ess) adds another peripheral (ess=false: no 0x181A service, not
 * found by the scan); setInRange(false) drops its link and makes connection attempts fail. setModel("Galmevel BL300")
 * (before the app connects) makes it a model without what that model lacks: no pressure below 400,
 * no UV index below 500. Drive the app's timers and
 * the posted callbacks with shadowOf(getMainLooper()).idleFor(...)/idle().
 */
package standin.sensor;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public final class StandInSensor {

    public static final String ADDRESS = "00:A0:50:12:34:56";
    public static final String NAME = "BL500 Stand-in";
    public static final String MODEL = "Galmevel BL500";

    /** Offset kinds kept by the SDC characteristic (factory and user, per quantity). */
    public enum SdcType { FACTORY_TEMPERATURE, FACTORY_HUMIDITY, FACTORY_PRESSURE, FACTORY_UV,
        USER_TEMPERATURE, USER_HUMIDITY, USER_PRESSURE, USER_UV }

    static UUID uuid16(int u) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", u));
    }

    static final UUID CCCD = uuid16(0x2902);
    static final UUID GAP = uuid16(0x1800), DIS = uuid16(0x180A), BAS = uuid16(0x180F), ESS = uuid16(0x181A);
    static final UUID DEVICE_NAME = uuid16(0x2A00);
    static final UUID SDC_SERVICE = UUID.fromString("3510f09a-d4c4-4812-b2fa-d0150cd06c8b");
    static final UUID SDC = UUID.fromString("495d0f12-5678-4fd8-a4af-ea77d7b06705");
    static final UUID BOOT_SERVICE = UUID.fromString("00060000-f8ce-11e4-abf4-0002a5d5c51b");
    static final UUID BOOT = UUID.fromString("00060001-f8ce-11e4-abf4-0002a5d5c51b");
    static final int MANUFACTURER = 0x2A29, MODEL_NUMBER = 0x2A24, SERIAL = 0x2A25, HARDWARE = 0x2A27,
            FIRMWARE = 0x2A26, SOFTWARE = 0x2A28;
    /** ESS characteristics: quantity, 16-bit UUID. */
    static final Object[][] ESS_CHARS = {{"wind", 0x2A70}, {"direction", 0x2A71}, {"temperature", 0x2A6E},
            {"pressure", 0x2A6D}, {"humidity", 0x2A6F}, {"dewpoint", 0x2A7B}, {"windchill", 0x2A79}, {"uv", 0x2A76}};
    static final int ADMIN = 0xFA6D9A84, OPERATOR = 0x55BCAA2B;

    private static final Map<String, Peripheral> peripherals = new LinkedHashMap<>();
    /** The application the peripherals belong to: each test (a new application) starts afresh. */
    private static android.app.Application owner;

    private StandInSensor() {
    }

    /** Resets the stand-in, switches Bluetooth on and grants the Bluetooth permissions. */
    public static void install() {
        reset();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Shadows.shadowOf(adapter).setEnabled(true);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Back to one fresh sensor at ADDRESS (also done at the start of every test). */
    public static void reset() {
        owner = RuntimeEnvironment.getApplication();
        peripherals.clear();
        peripherals.put(ADDRESS, new Peripheral(ADDRESS, NAME, true));
    }

    private static Map<String, Peripheral> peripherals() {
        if (owner != RuntimeEnvironment.getApplication()) {
            reset();
        }
        return peripherals;
    }

    /** Adds a peripheral; with ess false it offers no Environmental Sensing service. */
    public static BluetoothDevice addSensor(String address, String name, boolean ess) {
        peripherals().put(address, new Peripheral(address, name, ess));
        return device(address);
    }

    public static BluetoothDevice device() {
        return device(ADDRESS);
    }

    public static BluetoothDevice device(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    public static void setReading(String quantity, double value) {
        main().setReading(quantity, value);
    }

    public static double getReading(String quantity) {
        return main().reading(quantity.toLowerCase(Locale.ROOT));
    }

    public static String getName() {
        return main().name;
    }

    public static int getOffset(SdcType type) {
        return main().offsets[type.ordinal()];
    }

    public static boolean isTestMode() {
        return main().testMode;
    }

    public static boolean isCompassCalibrating() {
        return main().compass;
    }

    public static void setModel(String model) {
        main().model = model;
    }

    public static void setFirmwareVersion(String version) {
        main().firmware = version;
    }

    public static String getFirmwareVersion() {
        return main().firmware;
    }

    public static void setUpgradeFirmwareVersion(String version) {
        main().upgradeFirmware = version;
    }

    public static void setBatteryLevel(int percent) {
        setReading("battery", percent);
    }

    /** Silicon id and revision the bootloader reports (must match the .cyacd header). */
    public static void setSilicon(int id, int revision) {
        main().siliconId = id;
        main().siliconRevision = revision;
    }

    /** Checksum type the bootloader expects on packets: 0 two's-complement sum, 1 CRC-16. */
    public static void setBootloaderChecksumType(int type) {
        main().checksumType = type;
    }

    public static int getProgrammedRows() {
        return main().rows.size();
    }

    public static boolean isBootloader() {
        return main().bootloader;
    }

    public static boolean isConnected() {
        return !main().gatts.isEmpty();
    }

    /** Out of range, the link (if any) drops and connection attempts fail; back in range, they work again. */
    public static void setInRange(boolean inRange) {
        main().inRange = inRange;
        if (!inRange) {
            main().dropConnection();
        }
    }

    static Peripheral main() {
        return peripherals().get(ADDRESS);
    }

    static Peripheral find(String address) {
        return peripherals().get(address);
    }

    static List<Peripheral> all() {
        return new ArrayList<>(peripherals().values());
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static int sum(byte[] b, int from, int to) {
        int s = 0;
        for (int i = from; i < to; i++) {
            s += b[i] & 0xFF;
        }
        return s;
    }

    static int crc16(byte[] b, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            int t = b[i] & 0xFF;
            for (int k = 0; k < 8; k++, t >>= 1) {
                crc = (((crc ^ t) & 1) != 0) ? (crc >> 1) ^ 0x8408 : crc >> 1;
            }
        }
        crc = ~crc & 0xFFFF;
        return ((crc << 8) | (crc >> 8)) & 0xFFFF;
    }

    /** One simulated peripheral: its GATT table, readings, SDC state and bootloader. */
    static final class Peripheral {
        final String address;
        final boolean ess;
        String name, model = MODEL, firmware = "1.0.0", upgradeFirmware = "2.1.0";
        boolean inRange = true, testMode, compass, bootloader;
        int bondState = BluetoothDevice.BOND_NONE;
        final Map<String, Double> readings = new LinkedHashMap<>();
        final int[] offsets = new int[SdcType.values().length];
        /** The phone's GATT clients on the link (one link, shared by every client, as on a phone). */
        final List<ShadowStandInGatt> gatts = new ArrayList<>();
        // bootloader state
        int siliconId = 0x1E9602AA, siliconRevision = 0x00, checksumType = 0;
        final ByteArrayOutputStream rowBuffer = new ByteArrayOutputStream();
        final Map<Integer, byte[]> rows = new TreeMap<>();
        boolean rowFailed;

        Peripheral(String address, String name, boolean ess) {
            this.address = address;
            this.name = name;
            this.ess = ess;
            readings.put("wind", 3.5);
            readings.put("direction", 270.0);
            readings.put("temperature", 21.5);
            readings.put("humidity", 45.0);
            readings.put("pressure", 1013.2);
            readings.put("uv", 3.0);
            readings.put("battery", 80.0);
        }

        double reading(String q) {
            Double v = readings.get(q);
            if (v != null) {
                return v;
            }
            double t = readings.get("temperature");
            if (q.equals("dewpoint")) { // Magnus formula
                double g = Math.log(readings.get("humidity") / 100.0) + 17.62 * t / (243.12 + t);
                return 243.12 * g / (17.62 - g);
            }
            if (q.equals("windchill")) {
                double v16 = Math.pow(readings.get("wind") * 3.6, 0.16);
                return 13.12 + 0.6215 * t - 11.37 * v16 + 0.3965 * t * v16;
            }
            throw new IllegalArgumentException("unknown quantity " + q);
        }

        void setReading(String quantity, double value) {
            String q = quantity.toLowerCase(Locale.ROOT);
            if (q.equals("speed") || q.equals("windspeed")) q = "wind";
            if (!q.equals("battery")) {
                reading(q); // rejects unknown names
            }
            readings.put(q, value);
            if (q.equals("battery")) {
                notifyValue(uuid16(0x2A19));
            } else {
                for (Object[] c : ESS_CHARS) {
                    notifyValue(uuid16((Integer) c[1])); // derived values may change too
                }
            }
        }

        /** The little-endian encoding of a characteristic's current value. */
        byte[] encode(UUID uuid) {
            int u = (int) (uuid.getMostSignificantBits() >>> 32);
            switch (u) {
                case 0x2A70: return le(Math.round(reading("wind") * 100), 2);
                case 0x2A71: return le(Math.round(reading("direction") * 100), 2);
                case 0x2A6E: return le(Math.round(reading("temperature") * 100) + offset(0), 2);
                case 0x2A6F: return le(Math.round(reading("humidity") * 100) + offset(1), 2);
                case 0x2A6D: return le(Math.round(reading("pressure") * 1000) + offset(2), 4);
                case 0x2A7B: return le(Math.round(reading("dewpoint")), 1);
                case 0x2A79: return le(Math.round(reading("windchill")), 1);
                case 0x2A76: return le(Math.round(reading("uv") * (testMode ? 16 : 1)) + offset(3), 1);
                case 0x2A19: return le(Math.round(reading("battery")), 1);
                case 0x2A00: return utf8(name);
                case MANUFACTURER: return utf8("Galmevel");
                case MODEL_NUMBER: return utf8(model);
                case SERIAL: return utf8("SN" + address.replace(":", ""));
                case HARDWARE: return utf8("1.0");
                case FIRMWARE: return utf8(firmware);
                case SOFTWARE: return utf8(firmware);
                default: return new byte[0];
            }
        }

        private int offset(int quantity) {
            return offsets[quantity] + offsets[quantity + 4];
        }

        static byte[] le(long v, int n) {
            byte[] b = new byte[n];
            for (int i = 0; i < n; i++) {
                b[i] = (byte) (v >> (8 * i));
            }
            return b;
        }

        static byte[] utf8(String s) {
            return s.getBytes(StandardCharsets.UTF_8);
        }

        /** Fresh GATT table for the current mode (sensor or bootloader). */
        List<BluetoothGattService> buildServices() {
            List<BluetoothGattService> list = new ArrayList<>();
            BluetoothGattService gap = new BluetoothGattService(GAP, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            gap.addCharacteristic(ch(DEVICE_NAME, false));
            list.add(gap);
            if (bootloader) {
                BluetoothGattService boot = new BluetoothGattService(BOOT_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                boot.addCharacteristic(ch(BOOT, true));
                list.add(boot);
                return list;
            }
            BluetoothGattService dis = new BluetoothGattService(DIS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int u : new int[]{MANUFACTURER, MODEL_NUMBER, SERIAL, HARDWARE, FIRMWARE, SOFTWARE}) {
                dis.addCharacteristic(ch(uuid16(u), false));
            }
            list.add(dis);
            if (ess) {
                BluetoothGattService es = new BluetoothGattService(ESS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                for (Object[] c : ESS_CHARS) {
                    if (fitted((String) c[0])) {
                        es.addCharacteristic(ch(uuid16((Integer) c[1]), true));
                    }
                }
                list.add(es);
            }
            BluetoothGattService bas = new BluetoothGattService(BAS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            bas.addCharacteristic(ch(uuid16(0x2A19), true));
            list.add(bas);
            BluetoothGattService sdc = new BluetoothGattService(SDC_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            sdc.addCharacteristic(ch(SDC, true));
            list.add(sdc);
            return list;
        }

        /** A BL300 has no pressure sensor, a model below 500 no UV sensor (the model number's digits). */
        boolean fitted(String quantity) {
            String digits = model.replaceAll("\\D", "");
            int number = digits.isEmpty() ? 500 : Integer.parseInt(digits);
            return !(quantity.equals("pressure") && number < 400) && !(quantity.equals("uv") && number < 500);
        }

        private static BluetoothGattCharacteristic ch(UUID uuid, boolean notify) {
            int props = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                    | (notify ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0);
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, props,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if (notify) {
                c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            return c;
        }

        void notifyValue(UUID uuid) {
            sendNotification(uuid, encode(uuid));
        }

        void sendNotification(UUID uuid, byte[] value) {
            for (ShadowStandInGatt gatt : gatts) {
                gatt.notifyPeripheralValue(uuid, value);
            }
        }

        /** A write from the app (already acknowledged); SDC and bootloader answer by notification. */
        void onWrite(UUID uuid, byte[] v) {
            if (uuid.equals(DEVICE_NAME)) {
                name = new String(v, StandardCharsets.UTF_8);
            } else if (uuid.equals(SDC)) {
                onSdc(v);
            } else if (uuid.equals(BOOT)) {
                onBootloader(v);
            }
        }

        private void onSdc(byte[] v) {
            if (v.length < 5) {
                sendNotification(SDC, sdcReply(v.length > 0 ? v[0] : 0, 6, null));
                return;
            }
            int op = v[0] & 0xFF;
            int auth = (v[1] & 0xFF) | (v[2] & 0xFF) << 8 | (v[3] & 0xFF) << 16 | (v[4] & 0xFF) << 24;
            int need = (op >= 0x02 && op <= 0x05) || (op >= 0x22 && op <= 0x25) || op == 0x0C || op == 0x2C
                    ? ADMIN : (op == 0x40 || op == 0x41) ? OPERATOR : 0;
            int payload = v.length - 5;
            byte[] data = null;
            int result = 1;
            if (need != 0 && auth != need) {
                result = 3;
            } else if (op >= 0x02 && op <= 0x09) {
                if (payload != 2) {
                    result = 6;
                } else {
                    offsets[op - 0x02] = (short) ((v[5] & 0xFF) | (v[6] << 8));
                }
            } else if (op >= 0x22 && op <= 0x29) {
                data = le(offsets[op - 0x22], 2);
            } else if (op == 0x0C) {
                testMode = payload > 0 && (v[5] != 0 || (payload > 1 && v[6] != 0));
            } else if (op == 0x2C) {
                data = le(testMode ? 0x20 : 0, 2);
            } else if (op == 0x41) {
                if (payload != 2 || v[5] != 0x06) {
                    result = 4;
                } else {
                    compass = v[6] != 0;
                }
            } else if (op == 0x40) {
                // The app ignores this reply; the sensor restarts as its bootloader.
                sendNotification(SDC, sdcReply(op, 1, null));
                post(this::restartAsBootloader);
                return;
            } else {
                result = 2;
            }
            sendNotification(SDC, sdcReply(op, result, data));
        }

        private static byte[] sdcReply(int op, int result, byte[] data) {
            byte[] r = new byte[7 + (data != null ? data.length : 0)];
            r[0] = (byte) 0x80;
            r[5] = (byte) op;
            r[6] = (byte) result;
            if (data != null) {
                System.arraycopy(data, 0, r, 7, data.length);
            }
            return r;
        }

        private void restartAsBootloader() {
            dropConnection();
            bootloader = true;
            rows.clear();
            rowBuffer.reset();
            rowFailed = false;
        }

        void dropConnection() {
            for (ShadowStandInGatt g : new ArrayList<>(gatts)) {
                gatts.remove(g);
                g.peripheralDisconnected();
            }
        }

        private void onBootloader(byte[] p) {
            if (p.length < 7 || p[0] != 0x01 || p[p.length - 1] != 0x17) {
                return; // not a packet: a real bootloader stays silent
            }
            int cmd = p[1] & 0xFF;
            int len = (p[2] & 0xFF) | (p[3] & 0xFF) << 8;
            if (len + 7 != p.length) {
                sendNotification(BOOT, bootReply(0x03, null)); // ERR_LENGTH
                return;
            }
            int expected = checksumType == 0 ? (~sum(p, 0, 4 + len) + 1) & 0xFFFF : crc16(p, 4 + len);
            int got = (p[4 + len] & 0xFF) | (p[5 + len] & 0xFF) << 8;
            if (expected != got) {
                sendNotification(BOOT, bootReply(0x08, null)); // ERR_CHECKSUM
                return;
            }
            byte[] d = new byte[len];
            System.arraycopy(p, 4, d, 0, len);
            switch (cmd) {
                case 0x38: // ENTER: silicon id (LE), revision, bootloader version
                    byte[] e = new byte[8];
                    System.arraycopy(le(siliconId, 4), 0, e, 0, 4);
                    e[4] = (byte) siliconRevision;
                    e[5] = 1; e[6] = 1; e[7] = 0;
                    sendNotification(BOOT, bootReply(0, e));
                    break;
                case 0x32: // GET_FLASH_SIZE: first and last row
                    sendNotification(BOOT, bootReply(0, new byte[]{0x00, 0x00, (byte) 0xFF, 0x01}));
                    break;
                case 0x37: // SEND_DATA
                    rowBuffer.write(d, 0, d.length);
                    sendNotification(BOOT, bootReply(0, null));
                    break;
                case 0x39: // PROGRAM_ROW: array id, row (LE), rest of the data
                    if (len < 3) {
                        sendNotification(BOOT, bootReply(0x03, null));
                        break;
                    }
                    rowBuffer.write(d, 3, len - 3);
                    rows.put((d[0] & 0xFF) << 16 | (d[1] & 0xFF) | (d[2] & 0xFF) << 8, rowBuffer.toByteArray());
                    rowBuffer.reset();
                    sendNotification(BOOT, bootReply(0, null));
                    break;
                case 0x3A: // VERIFY_ROW: checksum of the row as received
                    byte[] row = len >= 3 ? rows.get((d[0] & 0xFF) << 16 | (d[1] & 0xFF) | (d[2] & 0xFF) << 8) : null;
                    if (row == null) {
                        rowFailed = true;
                        sendNotification(BOOT, bootReply(0x0A, null)); // ERR_ROW
                    } else {
                        sendNotification(BOOT, bootReply(0, new byte[]{(byte) (~sum(row, 0, row.length) + 1)}));
                    }
                    break;
                case 0x31: // VERIFY_CHECKSUM: the application image is valid
                    sendNotification(BOOT, bootReply(0, new byte[]{(byte) (!rows.isEmpty() && !rowFailed ? 1 : 0)}));
                    break;
                case 0x3B: // EXIT: restart as the sensor, on the new firmware if the image is valid
                    if (!rows.isEmpty() && !rowFailed) {
                        firmware = upgradeFirmware;
                    }
                    post(() -> {
                        dropConnection();
                        bootloader = false;
                    });
                    break;
                default:
                    sendNotification(BOOT, bootReply(0x05, null)); // ERR_CMD
            }
        }

        private byte[] bootReply(int status, byte[] data) {
            int len = data != null ? data.length : 0;
            byte[] r = new byte[len + 7];
            r[0] = 0x01;
            r[1] = (byte) status;
            r[2] = (byte) len;
            r[3] = (byte) (len >> 8);
            if (data != null) {
                System.arraycopy(data, 0, r, 4, len);
            }
            int ck = checksumType == 0 ? (~sum(r, 0, 4 + len) + 1) & 0xFFFF : crc16(r, 4 + len);
            r[4 + len] = (byte) ck;
            r[5 + len] = (byte) (ck >> 8);
            r[6 + len] = 0x17;
            return r;
        }

        /** The advertising packet: flags, 0x181A when sensing, complete local name. */
        byte[] advertisement() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
            if (ess) {
                out.write(new byte[]{3, 0x03, 0x1A, 0x18}, 0, 4);
            }
            byte[] n = utf8(name);
            out.write(n.length + 1);
            out.write(0x09);
            out.write(n, 0, n.length);
            return out.toByteArray();
        }
    }
}
