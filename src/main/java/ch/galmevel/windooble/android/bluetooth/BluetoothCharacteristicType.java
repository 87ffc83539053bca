/*
 * Catalogs the GATT characteristics the app knows, tying each to a service and a UUID and, for
 * numeric ones, to an integer format and a decimal exponent that turn the raw integer into a real
 * value. A static map built at class load resolves incoming UUIDs back to constants, and valuesFor
 * picks out the characteristics of one service. parseCharacteristicValue reads a
 * BluetoothGattCharacteristic either as a string or as a scaled number; convertFromBluetoothValue
 * and convertToBluetoothValue scale by a power of ten in opposite directions. Test-mode fields set
 * on UV_INDEX in the static block change what isFloat and parseCharacteristicValue return when the
 * SensorContext is in test mode.
 */
package ch.galmevel.windooble.android.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

import ch.galmevel.windooble.android.measuring.MeasurementUnitType;
import ch.galmevel.windooble.android.sensor.SensorContext;
import ch.galmevel.windooble.android.utils.BluetoothUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public enum BluetoothCharacteristicType {

    // Generic access service
    DEVICE_NAME(BluetoothServiceType.GENERIC_ACCESS, 0x2A00),

    // Device information service
    MANUFACTURER_NAME_STRING(BluetoothServiceType.DEVICE_INFORMATION, 0x2A29),
    MODEL_NUMBER_STRING(BluetoothServiceType.DEVICE_INFORMATION, 0x2A24),
    SERIAL_NUMBER_STRING(BluetoothServiceType.DEVICE_INFORMATION, 0x2A259),
    HARDWARE_REVISION_STRING(BluetoothServiceType.DEVICE_INFORMATION, 0x2A27),
    FIRMWARE_REVISION_STRING(BluetoothServiceType.DEVICE_INFORMATION, 0x2A26),
    SOFTWARE_REVISION_STRING(BluetoothServiceType.DEVICE_INFORMATION, 0x2A28),

    // Environmental sensing service
    TRUE_WIND_SPEED(BluetoothServiceType.ENVIRONMENTAL_SENSING, 0x2A70, MeasurementUnitType.SPEED, 18, -2),
    TRUE_WIND_DIRECTION(BluetoothServiceType.ENVIRONMENTAL_SENSING, 0x2A71, MeasurementUnitType.DIRECTION, 18, -2),
    TEMPERATURE(BluetoothServiceType.ENVIRONMENTAL_SENSING, 0x2A6E, MeasurementUnitType.TEMPERATURE, 34, -2),
    PRESSURE(BluetoothServiceType.ENVIRONMENTAL_SENSING, 0x2A6D, MeasurementUnitType.PRESSURE, 20, -1),
    HUMIDITY(BluetoothServiceType.ENVIRONMENTAL_SENSING, 0x2A6F, MeasurementUnitType.HUMIDITY, 18, -2),
    DEW_POINT(BluetoothServiceType.ENVIRONMENTAL_SENSING, 0x2A7B, MeasurementUnitType.TEMPERATURE, 33, 0),
    WIND_CHILL(BluetoothServiceType.ENVIRONMENTAL_SENSING, 0x2A79, MeasurementUnitType.TEMPERATURE, 33, 0),
    UV_INDEX(BluetoothServiceType.ENVIRONMENTAL_SENSING, 0x2A76, MeasurementUnitType.UV_INDEX, 17, 0),

    // Battery level service
    BATTERY_LEVEL(BluetoothServiceType.BATTERY_LEVEL, 0x2A19, 17, 0),

    // ESP control service
    GALMEVEL_DEVICE_CONTROL(BluetoothServiceType.GALMEVEL_DEVICE_CONTROL, "495d0f12-5678-4fd8-a4af-ea77d7b06705"),

    // Bootloader service
    BOOTLOADER_OTA_FIRMWARE_UPGRADE(BluetoothServiceType.BOOTLOADER, "00060001-f8ce-11e4-abf4-0002a5d5c51b");

    /**
     * Sized for every constant; if two constants shared a UUID, the later one in declaration order
     * would replace the earlier one.
     */
    private final static Map<UUID, BluetoothCharacteristicType> BY_UUID = new HashMap<>(values().length);
    static {
        // The static block runs after all constants exist, so values() is complete here; the
        // test-mode fields set below are mutable state shared by every user of UV_INDEX.
        for (BluetoothCharacteristicType char_ : values())
            BY_UUID.put(char_.getUuid(), char_);

        // If we're in test mode, we want UV index to come through as sensor resolution (1/16), not whole integer
        UV_INDEX.testModeMultiplier = 1.0d / 16.0d;
        UV_INDEX.testModeFloat = true;
    }
    /**
     * Throws IllegalArgumentException for any UUID not declared here, null included, rather than
     * returning null.
     */
    public static BluetoothCharacteristicType byUuid(UUID uuid) {
        if (! BY_UUID.containsKey(uuid))
            throw new IllegalArgumentException("Unsupported bluetooth ESP characteristic: " + uuid);
        return BY_UUID.get(uuid);
    }

    /**
     * Scans linearly in declaration order and returns a new list, which is empty when no
     * characteristic belongs to the service.
     */
    public static List<BluetoothCharacteristicType> valuesFor(BluetoothServiceType service) {
        List<BluetoothCharacteristicType> result = new ArrayList<>();
        for (BluetoothCharacteristicType char_ : BluetoothCharacteristicType.values())
            if (char_.getService() == service)
                result.add(char_);
        return result;
    }

    private final BluetoothServiceType service;
    private final UUID uuid;
    private final MeasurementUnitType unit;
    private final Integer bluetoothNumericFormat;
    private final Integer bluetoothNumericExponent;
    /**
     * Null unless set in the static block, and only UV_INDEX gets one.
     */
    private Double testModeMultiplier;
    private boolean testModeFloat;

    BluetoothCharacteristicType(BluetoothServiceType service, String uuid) {
        this(service, UUID.fromString(uuid), null, null, null);
    }
    BluetoothCharacteristicType(BluetoothServiceType service, int shortCode) {
        this(service, BluetoothUtils.uuidFromShortCode(shortCode), null, null, null);
    }
    BluetoothCharacteristicType(BluetoothServiceType service, int shortCode, int bluetoothNumericFormat, int bluetoothNumericExponent) {
        this(service, shortCode, null, bluetoothNumericFormat, bluetoothNumericExponent);
    }
    BluetoothCharacteristicType(BluetoothServiceType service, int shortCode, MeasurementUnitType unit, int bluetoothNumericFormat, int bluetoothNumericExponent) {
        this(service, BluetoothUtils.uuidFromShortCode(shortCode), unit, bluetoothNumericFormat, bluetoothNumericExponent);
    }
    /**
     * Every other constructor ends up here; a null exponent marks the characteristic as
     * non-numeric, and the test-mode fields start unset.
     */
    BluetoothCharacteristicType(BluetoothServiceType service, UUID uuid, MeasurementUnitType unit, Integer bluetoothNumericFormat, Integer bluetoothNumericExponent) {
        this.service = service;
        this.uuid = uuid;
        this.unit = unit;
        this.bluetoothNumericFormat = bluetoothNumericFormat;
        this.bluetoothNumericExponent = bluetoothNumericExponent;
        this.testModeMultiplier = null;
        this.testModeFloat = false;
    }

    public BluetoothServiceType getService() { return this.service; }
    public UUID getUuid() { return this.uuid; }

    /**
     * Decided by the exponent alone, so format and exponent must always be given together.
     */
    public boolean isNumeric() { return this.bluetoothNumericExponent != null; }
    /**
     * True for negative exponents (e.g. TEMPERATURE with -2) or, in test mode, for characteristics
     * flagged testModeFloat; UV_INDEX has exponent 0, so it is a whole number except in test mode.
     */
    public boolean isFloat(SensorContext ctx) {
        return ((ctx != null && ctx.isInTestMode() && this.testModeFloat) || (this.isNumeric() && this.bluetoothNumericExponent < 0));
    }

    public MeasurementUnitType getUnit() {
        return this.unit;
    }

    /**
     * Returns the parsed value of the given characteristic.
     *
     * @param ctx the SensorContext requiring the value
     * @param ch the characteristic to read
     *
     * @return the parsed value of this characteristic, or null if there is no value
     */
    public Object parseCharacteristicValue(SensorContext ctx, BluetoothGattCharacteristic ch) {
        if (ch == null)
            return null;

        // Non-numeric characteristics are read as a string starting at byte 0.
        if (! isNumeric())
            return ch.getStringValue(0);

        // Android returns null here when the value is missing or too short for the format, and
        // that becomes a null result.
        Integer bluetoothDirectValue = ch.getIntValue(bluetoothNumericFormat, 0);
        if (bluetoothDirectValue == null)
            return null;

        Number val = this.convertFromBluetoothValue(bluetoothDirectValue);

        // If we're in test mode, we want to return the raw sensor values, not the corrected values sent as whole ints
        if (ctx != null && ctx.isInTestMode() && this.testModeMultiplier != null)
            return val.doubleValue() * testModeMultiplier;

        return val;
    }

    /**
     * Multiplies by 10 to the exponent: PRESSURE raw 9876 with exponent -1 gives 987.6; with
     * exponent 0 or none, the input comes back unchanged and keeps its integer type.
     */
    public Number convertFromBluetoothValue(Number val) {
        if (val == null)
            return null;
        if (this.bluetoothNumericExponent == null || this.bluetoothNumericExponent == 0)
            return val;
        return (val.doubleValue() * Math.pow(10, this.bluetoothNumericExponent));
    }
    /**
     * Inverse of convertFromBluetoothValue: TEMPERATURE 21.5 × 10^2 = 2150 after rounding; the
     * product is narrowed to float before Math.round, so the result is an Integer.
     */
    public Number convertToBluetoothValue(Number realValue) {
        if (realValue == null)
            return null;
        if (this.bluetoothNumericExponent == null || this.bluetoothNumericExponent == 0)
            return realValue;
        return Math.round((float) (realValue.doubleValue() * Math.pow(10, -this.bluetoothNumericExponent)));
    }

    @Override
    public String toString() {
        return name() + (this.uuid == null ? "" : " (" + this.uuid.toString() + ")");
    }
}
