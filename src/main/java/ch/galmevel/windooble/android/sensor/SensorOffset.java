package ch.galmevel.windooble.android.sensor;

import ch.galmevel.windooble.android.bluetooth.BluetoothCharacteristicType;
import ch.galmevel.windooble.android.measuring.MeasurementUnit;

/**
 * Represents a configurable sensor offset
 */
public enum SensorOffset {
    /**
     * Arguments are the characteristic, unit, get/set opcodes, allowed value range, then allowed
     * offset range. Each user entry has a factory twin for the same characteristic.
     */
    TEMPERATURE(BluetoothCharacteristicType.TEMPERATURE, MeasurementUnit.CELSIUS, GalmevelDeviceControl.OpCode.GET_USER_TEMPERATURE_OFFSET, GalmevelDeviceControl.OpCode.SET_USER_TEMPERATURE_OFFSET, -25, 60, -20, 20),
    FACTORY_TEMPERATURE(BluetoothCharacteristicType.TEMPERATURE, MeasurementUnit.CELSIUS, GalmevelDeviceControl.OpCode.GET_FACTORY_TEMPERATURE_OFFSET, GalmevelDeviceControl.OpCode.SET_FACTORY_TEMPERATURE_OFFSET, -25, 60, -20, 20),
    HUMIDITY(BluetoothCharacteristicType.HUMIDITY, MeasurementUnit.PERCENT_RELATIVE_HUMIDITY, GalmevelDeviceControl.OpCode.GET_USER_HUMIDITY_OFFSET, GalmevelDeviceControl.OpCode.SET_USER_HUMIDITY_OFFSET, 0, 100, -20, 20),
    FACTORY_HUMIDITY(BluetoothCharacteristicType.HUMIDITY, MeasurementUnit.PERCENT_RELATIVE_HUMIDITY, GalmevelDeviceControl.OpCode.GET_FACTORY_HUMIDITY_OFFSET, GalmevelDeviceControl.OpCode.SET_FACTORY_HUMIDITY_OFFSET, 0, 100, -20, 20),
    PRESSURE(BluetoothCharacteristicType.PRESSURE, MeasurementUnit.HECTOPASCALS, GalmevelDeviceControl.OpCode.GET_USER_PRESSURE_OFFSET, GalmevelDeviceControl.OpCode.SET_USER_PRESSURE_OFFSET, 30000, 120000, -3000, 3000),
    FACTORY_PRESSURE(BluetoothCharacteristicType.PRESSURE, MeasurementUnit.HECTOPASCALS, GalmevelDeviceControl.OpCode.GET_FACTORY_PRESSURE_OFFSET, GalmevelDeviceControl.OpCode.SET_FACTORY_PRESSURE_OFFSET, 30000, 120000, -3000, 3000),
    UV_INDEX(BluetoothCharacteristicType.UV_INDEX, MeasurementUnit.UV_INDEX, GalmevelDeviceControl.OpCode.GET_USER_UV_INDEX_OFFSET, GalmevelDeviceControl.OpCode.SET_USER_UV_INDEX_OFFSET, 0, 15, -4, 4),
    FACTORY_UV_INDEX(BluetoothCharacteristicType.UV_INDEX, MeasurementUnit.UV_INDEX, GalmevelDeviceControl.OpCode.GET_FACTORY_UV_INDEX_OFFSET, GalmevelDeviceControl.OpCode.SET_FACTORY_UV_INDEX_OFFSET, 0, 15, -4, 4);

    private BluetoothCharacteristicType type;
    private MeasurementUnit unit;
    private GalmevelDeviceControl.OpCode getterOpCode;
    private GalmevelDeviceControl.OpCode setterOpCode;
    private int minimum;
    private int maximum;
    private int minimumOffset;
    private int maximumOffset;

    /**
     * Initializes a sensor offset
     * @param type
     * @param unit
     * @param getterOpCode
     * @param setterOpCode
     * @param minimum
     * @param maximum
     * @param minimumOffset
     * @param maximumOffset
     */
    private SensorOffset(BluetoothCharacteristicType type, MeasurementUnit unit, GalmevelDeviceControl.OpCode getterOpCode, GalmevelDeviceControl.OpCode setterOpCode, int minimum, int maximum, int minimumOffset, int maximumOffset) {
        this.type = type;
        this.unit = unit;
        this.getterOpCode = getterOpCode;
        this.setterOpCode = setterOpCode;
        this.minimum = minimum;
        this.maximum = maximum;
        this.minimumOffset = minimumOffset;
        this.maximumOffset = maximumOffset;
    }

    /**
     * Gets the corresponding user offset for a factory offset, or null if the current offset isn't a factory one.
     * @return SensorOffset corresponding user offset (for factory offsets), or null
     */
    public SensorOffset getCorrespondingUserOffset() {
        if(!this.isFactoryOffset()) {
            return null;
        }

        // The first non-factory entry with the same characteristic wins, so each characteristic
        // needs exactly one user entry.
        for(SensorOffset offset : values()) {
            if(!offset.isFactoryOffset() && this.type.equals(offset.type)) {
                return offset;
            }
        }

        return null;
    }

    /**
     * Returns whether or not the current offset is a factory offset or not
     * @return boolean
     */
    public boolean isFactoryOffset() {
        // Factory versus user depends only on whether the setter opcode requires the ADMIN auth
        // code.
        return GalmevelDeviceControl.AuthCode.ADMIN.equals(setterOpCode.getAuthCode());
    }

    /**
     * Validates whether or not a value is within the set bounds for the current offset
     * @param context
     * @param value
     * @return boolean
     */
    public boolean valueIsWithinBounds(SensorContext context, Number value) {
        // A null value counts as out of bounds. Only minimum and maximum are checked here, not the
        // offset range.
        if(value == null) {
            return false;
        } else if(this.type.isFloat(context)) {
            return value.doubleValue() >= minimum && value.doubleValue() <= maximum;
        } else {
            // Integer characteristics truncate first, so 60.9 becomes 60 and passes a maximum of
            // 60.
            return value.intValue() >= minimum && value.intValue() <= maximum;
        }
    }

    /**
     * Computes the actual corrected value provided the original value and current offset
     * @param context
     * @param originalValue
     * @param offsetValue
     * @return Number
     */
    public Number getActualValue(SensorContext context, Number originalValue, Number offsetValue) {
        if(this.type.isFloat(context)) {
            // For example, original 21.5 with offset 1.5 gives 20.0.
            return originalValue.doubleValue() - offsetValue.doubleValue();
        } else {
            // Both inputs are truncated before subtracting, so 21.9 minus 1.9 gives 20.
            return originalValue.intValue() - offsetValue.intValue();
        }
    }

    /**
     * Gets the necessary correction needed to turn the provided original value into the target value
     * @param context
     * @param originalValue
     * @param targetValue
     * @return Number
     */
    public Number getOffset(SensorContext context, Number originalValue, Number targetValue) {
        if(this.type.isFloat(context)) {
            // For example, original 20.0 with target 21.5 gives 1.5.
            return targetValue.doubleValue() - originalValue.doubleValue();
        } else {
            return targetValue.intValue() - originalValue.intValue();
        }
    }

    /**
     * Parses raw offset data obtained from the sensor, and converts it to a Number that suits the offset
     * @param offset
     * @return Number
     */
    public Number parseRawOffsetValue(Integer offset) {
        // Conversion is left to the characteristic type; null in gives null out.
        return offset != null ? this.type.convertFromBluetoothValue(offset) : null;
    }

    /**
     * Converts a Number datatype offset value to its raw value counterpart so that it can be sent
     * to the device.
     * @param offset
     * @return Integer
     */
    public Integer dumpOffsetToRawValue(Number offset) {
        // Rounds through float to the nearest integer, with halves going up: 2.5 becomes 3 and
        // -2.5 becomes -2.
        return offset != null ? Math.round(this.type.convertToBluetoothValue(offset).floatValue()) : null;
    }

    /**
     * Rounds a raw value obtained from sensors to the precision of the offset's unit
     * @param context
     * @param value
     * @return Rounded value
     */
    public Number roundValue(SensorContext context, Number value) {
        if(this.type.isFloat(context)) {
            // With a unit precision of 1 the factor is 10, so 21.47 becomes 21.5.
            double precision = Math.pow(10, unit.getPrecision());
            return (double)Math.round(value.doubleValue() * precision)/precision;
        } else {
            return value.intValue();
        }
    }

    public BluetoothCharacteristicType getType() {
        return type;
    }

    public MeasurementUnit getUnit() {
        return unit;
    }

    public GalmevelDeviceControl.OpCode getGetterOpCode() {
        return getterOpCode;
    }

    public GalmevelDeviceControl.OpCode getSetterOpCode() {
        return setterOpCode;
    }

    public int getMinimum() {
        return minimum;
    }

    public int getMaximum() {
        return maximum;
    }

    public int getMinimumOffset() {
        return minimumOffset;
    }

    public int getMaximumOffset() {
        return maximumOffset;
    }
}
