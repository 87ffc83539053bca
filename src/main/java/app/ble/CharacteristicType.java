/*
 * Lists the GATT characteristics the app knows. Each is tied to its service and UUID, and numeric
 * ones also carry a unit, an integer format and a decimal exponent. readValue returns a string
 * when a type has no exponent; otherwise it returns an integer scaled by ten to the exponent, with
 * an extra factor in test mode for types that set one. fromUuid and forService look types up by
 * UUID or by service. applyExponent and removeExponent convert between raw integers and scaled
 * values.
 */
package app.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import app.measurement.MeasurementType;
import data.DataStore;
import app.util2.BluetoothUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public enum CharacteristicType {
    DEVICE_NAME(GattUuid.GENERIC_ACCESS, 10752),
    MANUFACTURER_NAME_STRING(GattUuid.DEVICE_INFORMATION, 10793),
    MODEL_NUMBER_STRING(GattUuid.DEVICE_INFORMATION, 10788),
    SERIAL_NUMBER_STRING(GattUuid.DEVICE_INFORMATION, 10789),
    HARDWARE_REVISION_STRING(GattUuid.DEVICE_INFORMATION, 10791),
    FIRMWARE_REVISION_STRING(GattUuid.DEVICE_INFORMATION, 10790),
    SOFTWARE_REVISION_STRING(GattUuid.DEVICE_INFORMATION, 10792),
    /**
     * formatType is passed to getIntValue.
     */
    TRUE_WIND_SPEED(GattUuid.ENVIRONMENTAL_SENSING, 10864, MeasurementType.SPEED, BluetoothGattCharacteristic.FORMAT_UINT16, -2),
    TRUE_WIND_DIRECTION(GattUuid.ENVIRONMENTAL_SENSING, 10865, MeasurementType.DIRECTION, BluetoothGattCharacteristic.FORMAT_UINT16, -2),
    TEMPERATURE(GattUuid.ENVIRONMENTAL_SENSING, 10862, MeasurementType.TEMPERATURE, BluetoothGattCharacteristic.FORMAT_SINT16, -2),
    PRESSURE(GattUuid.ENVIRONMENTAL_SENSING, 10861, MeasurementType.PRESSURE, BluetoothGattCharacteristic.FORMAT_UINT32, -1),
    HUMIDITY(GattUuid.ENVIRONMENTAL_SENSING, 10863, MeasurementType.HUMIDITY, BluetoothGattCharacteristic.FORMAT_UINT16, -2),
    DEW_POINT(GattUuid.ENVIRONMENTAL_SENSING, 10875, MeasurementType.TEMPERATURE, BluetoothGattCharacteristic.FORMAT_SINT8, 0),
    WIND_CHILL(GattUuid.ENVIRONMENTAL_SENSING, 10873, MeasurementType.TEMPERATURE, BluetoothGattCharacteristic.FORMAT_SINT8, 0),
    UV_INDEX(GattUuid.ENVIRONMENTAL_SENSING, 10870, MeasurementType.UV_INDEX, BluetoothGattCharacteristic.FORMAT_UINT8, 0),
    /**
     * A numeric type without a unit; its constructor passes a null unit.
     */
    BATTERY_LEVEL(GattUuid.BATTERY_LEVEL, 10777, BluetoothGattCharacteristic.FORMAT_UINT8, 0),
    /**
     * Types built from a full UUID string carry no exponent, so readValue returns their value as a
     * string.
     */
    GALMEVEL_DEVICE_CONTROL(GattUuid.GALMEVEL_DEVICE_CONTROL, "495d0f12-5678-4fd8-a4af-ea77d7b06705"),
    BOOTLOADER_OTA_FIRMWARE_UPGRADE(GattUuid.BOOTLOADER, "00060001-f8ce-11e4-abf4-0002a5d5c51b");
    
    /**
     * Reverse lookup filled in the static block and used by fromUuid.
     */
    private static final Map<UUID, CharacteristicType> BY_UUID;
    private final GattUuid service;
    private final UUID uuid;
    private final MeasurementType unit;
    private final Integer formatType;
    private final Integer exponent;
    /**
     * Optional multiplier that readValue applies in test mode; it is set only in the static block.
     */
    private Double scale;
    private boolean scaleEnabled = false;

	static {
        BY_UUID = new HashMap<>(values().length);
        for (CharacteristicType type : values()) {
            BY_UUID.put(type.getUuid(), type);
        }
        // Enum constants are constructed before this block runs, so this overrides the null the
        // constructor stored. Example: in test mode a raw UV reading of 32 with exponent 0 becomes
        // 32 × 0.0625 = 2.0.
        UV_INDEX.scale = 0.0625D;
        UV_INDEX.scaleEnabled = true;
    }

    private CharacteristicType(GattUuid service, int bluetoothUuid) {
        // No unit, format or exponent, which makes the characteristic string-valued.
        this(service, BluetoothUtils.toBluetoothUuid(bluetoothUuid), null, null, null);
    }

    private CharacteristicType(GattUuid service, int bluetoothUuid, MeasurementType unit, int formatType, int exponent) {
        this(service, BluetoothUtils.toBluetoothUuid(bluetoothUuid), unit, Integer.valueOf(formatType), Integer.valueOf(exponent));
    }

    private CharacteristicType(GattUuid service, int bluetoothUuid, int formatType, int exponent) {
        this(service, bluetoothUuid, null, formatType, exponent);
    }

    /**
     * Every other constructor ends here, and scale starts unset.
     */
    private CharacteristicType(GattUuid service, UUID uuid, MeasurementType unit, Integer formatType, Integer exponent) {
        this.service = service;
        this.uuid = uuid;
        this.unit = unit;
        this.formatType = formatType;
        this.exponent = exponent;
        this.scale = null;
        this.scaleEnabled = false;
    }

    private CharacteristicType(GattUuid service, String uuid) {
        this(service, UUID.fromString(uuid), null, null, null);
    }

    /**
     * Returns the matching types in declaration order, or an empty list if none match.
     */
    public static List<CharacteristicType> forService(GattUuid service) {
        List<CharacteristicType> result = new ArrayList<>();
        for (CharacteristicType type : values()) {
            if (type.getService() == service) {
                result.add(type);
            }
        }
        return result;
    }

    public static CharacteristicType fromUuid(UUID uuid) {
        // An unknown UUID throws IllegalArgumentException instead of returning null.
        if (BY_UUID.containsKey(uuid)) {
            return BY_UUID.get(uuid);
        }
        throw new IllegalArgumentException("Unsupported bluetooth ESP characteristic: " + uuid);
    }

    public Object readValue(DataStore settings, BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            return null;
        }
        // Without an exponent, the value is read as a string from offset 0.
        if (!hasExponent()) {
            return characteristic.getStringValue(0);
        }
        Number number = null;
        // getIntValue returns null when the value is too short for the format at offset 0.
        Integer value = characteristic.getIntValue(this.formatType.intValue(), 0);
        if (value == null) {
            return null;
        }
        // Example: TRUE_WIND_SPEED with raw value 1234 and exponent -2 gives 12.34 as a Double. An
        // exponent of 0 returns the Integer unchanged.
        Number value2 = applyExponent(value);
        if (settings != null && settings.isTestMode() && this.scale != null) {
            number = Double.valueOf(value2.doubleValue() * this.scale.doubleValue());
        }
        return number == null ? value2 : number;
    }

    public Number applyExponent(Number number) {
        // Returns the argument as it is for null input, a missing exponent or an exponent of 0;
        // otherwise the result is a Double.
        return (number == null || this.exponent == null || this.exponent.intValue() == 0) ? number : Double.valueOf(number.doubleValue() * Math.pow(10.0D, this.exponent.intValue()));
    }

    public Number removeExponent(Number number) {
        // Inverse of applyExponent, rounded to a Long. With exponent -2, the value 12.34 × 100
        // rounds to 1234.
        return (number == null || this.exponent == null || this.exponent.intValue() == 0) ? number : Long.valueOf(Math.round(number.doubleValue() * Math.pow(10.0D, -this.exponent.intValue())));
    }

    public GattUuid getService() {
        return this.service;
    }

    public String toString() {
        return name() + (this.uuid != null ? " (" + this.uuid.toString() + ")" : "");
    }

    public MeasurementType getUnit() {
        return this.unit;
    }

    public UUID getUuid() {
        return this.uuid;
    }

    public boolean requiresScaling(DataStore settings) {
        // True in test mode for types with scaleEnabled, which only UV_INDEX sets. It is also true
        // for any type with a negative exponent, such as TRUE_WIND_SPEED (-2) or PRESSURE (-1).
        return (settings != null && settings.isTestMode() && this.scaleEnabled) || (this.exponent != null && this.exponent.intValue() < 0);
    }

    public boolean hasExponent() {
        // False for string-valued types. readValue and CharacteristicManager use this to choose
        // between text and numbers.
        return this.exponent != null;
    }
}
