/*
 * Describes the calibratable sensor channels as user and factory pairs for each of four
 * characteristics. Each constant ties together a BLE characteristic, a display unit, the
 * SdcProtocol opcodes that read and write its offset, and integer bounds for values and offsets.
 * Arithmetic, rounding and range checks switch between double and int math depending on whether
 * the characteristic reports scaling for the given DataStore.
 */
package ch.galmevel.windooble.android.sensor;

import app.ble.CharacteristicType;
import data.DataStore;
import app.measurement.MeasurementUnit;

public enum SensorType {
  TEMPERATURE(CharacteristicType.TEMPERATURE, MeasurementUnit.CELSIUS, SdcProtocol.OpCode.GET_USER_TEMPERATURE_OFFSET, SdcProtocol.OpCode.SET_USER_TEMPERATURE_OFFSET, -25, 60, -20, 20),
  FACTORY_TEMPERATURE(CharacteristicType.TEMPERATURE, MeasurementUnit.CELSIUS, SdcProtocol.OpCode.GET_FACTORY_TEMPERATURE_OFFSET, SdcProtocol.OpCode.SET_FACTORY_TEMPERATURE_OFFSET, -25, 60, -20, 20),
  HUMIDITY(CharacteristicType.HUMIDITY, MeasurementUnit.PERCENT_RELATIVE_HUMIDITY, SdcProtocol.OpCode.GET_USER_HUMIDITY_OFFSET, SdcProtocol.OpCode.SET_USER_HUMIDITY_OFFSET, 0, 100, -20, 20),
  FACTORY_HUMIDITY(CharacteristicType.HUMIDITY, MeasurementUnit.PERCENT_RELATIVE_HUMIDITY, SdcProtocol.OpCode.GET_FACTORY_HUMIDITY_OFFSET, SdcProtocol.OpCode.SET_FACTORY_HUMIDITY_OFFSET, 0, 100, -20, 20),
  PRESSURE(CharacteristicType.PRESSURE, MeasurementUnit.HECTOPASCALS, SdcProtocol.OpCode.GET_USER_PRESSURE_OFFSET, SdcProtocol.OpCode.SET_USER_PRESSURE_OFFSET, 30000, 120000, -3000, 3000),
  FACTORY_PRESSURE(CharacteristicType.PRESSURE, MeasurementUnit.HECTOPASCALS, SdcProtocol.OpCode.GET_FACTORY_PRESSURE_OFFSET, SdcProtocol.OpCode.SET_FACTORY_PRESSURE_OFFSET, 30000, 120000, -3000, 3000),
  UV_INDEX(CharacteristicType.UV_INDEX, MeasurementUnit.UV_INDEX, SdcProtocol.OpCode.GET_USER_UV_INDEX_OFFSET, SdcProtocol.OpCode.SET_USER_UV_INDEX_OFFSET, 0, 15, -4, 4),
  FACTORY_UV_INDEX(CharacteristicType.UV_INDEX, MeasurementUnit.UV_INDEX, SdcProtocol.OpCode.GET_FACTORY_UV_INDEX_OFFSET, SdcProtocol.OpCode.SET_FACTORY_UV_INDEX_OFFSET, 0, 15, -4, 4);

  private CharacteristicType characteristic;
  private MeasurementUnit unit;
  private SdcProtocol.OpCode getOffsetCommand;
  private SdcProtocol.OpCode setOffsetCommand;
  private int min;
  private int max;
  private int minOffset;
  private int maxOffset;

  SensorType(CharacteristicType characteristic, MeasurementUnit unit, SdcProtocol.OpCode getOffsetCommand, SdcProtocol.OpCode setOffsetCommand, int min, int max, int minOffset, int maxOffset) {
    this.characteristic = characteristic;
    this.unit = unit;
    this.getOffsetCommand = getOffsetCommand;
    this.setOffsetCommand = setOffsetCommand;
    this.min = min;
    this.max = max;
    this.minOffset = minOffset;
    this.maxOffset = maxOffset;
  }

  /**
   * Returns value2 minus value1. For example, 20.5 and 22.0 give 1.5 when scaled, and 20 and 22
   * give 2 otherwise. difference subtracts the other way round.
   */
  public Number delta(DataStore dataStore, Number value1, Number value2) {
    if (characteristic.requiresScaling(dataStore))
      return value2.doubleValue() - value1.doubleValue();
    else
      return value2.intValue() - value1.intValue();
  }

  public SdcProtocol.OpCode getSetOffsetCommand() {
    return setOffsetCommand;
  }

  public CharacteristicType getCharacteristic() {
    return characteristic;
  }

  public MeasurementUnit getUnit() {
    return unit;
  }

  public boolean isAdmin() {
    return SdcProtocol.AuthCode.ADMIN.equals(setOffsetCommand.getAuthCode());
  }

  public Number toValue(Integer rawSensorValue) {
    return rawSensorValue != null ? characteristic.applyExponent(rawSensorValue) : null;
  }

  /**
   * Rounds to the unit's decimal count. With 1 decimal, 21.46 × 10 = 214.6, rounds to 215, then /
   * 10 = 21.5. Unscaled values are truncated by intValue.
   */
  public Number roundValue(DataStore dataStore, Number value) {
    if (characteristic.requiresScaling(dataStore)) {
      double multiplier = Math.pow(10, unit.getDecimals());
      return Math.round(value.doubleValue() * multiplier) / multiplier;
    }
    else
      return value.intValue();
  }

  /**
   * Both bounds are inclusive, and null is out of range. In the unscaled path intValue truncates
   * first, so for TEMPERATURE 60.9 becomes 60 and passes.
   */
  public boolean isInRange(DataStore dataStore, Number value) {
    if (value == null)
      return false;

    boolean result = false;
    if (characteristic.requiresScaling(dataStore))
      result = value.doubleValue() >= min && value.doubleValue() <= max;
    else
      result = value.intValue() >= min && value.intValue() <= max;

    return result;
  }

  /**
   * Inverse direction of toValue. The exponent-removed value is rounded as a float with
   * Math.round, and null passes through as null.
   */
  public Integer toRawInteger(Number value) {
    return value != null ? Integer.valueOf(Math.round(characteristic.removeExponent(value).floatValue())) : null;
  }

  public Number difference(DataStore dataStore, Number value1, Number value2) {
    if (characteristic.requiresScaling(dataStore))
      return value1.doubleValue() - value2.doubleValue();
    else
      return value1.intValue() - value2.intValue();
  }

  /**
   * Only types whose set-offset opcode needs ADMIN authorisation have a counterpart. It is the
   * first non-admin type in declaration order with the same characteristic, or null if none
   * exists.
   */
  public SensorType getUserCounterpart() {
    if (!isAdmin())
      return null;

    SensorType counterpart = null;

    for (SensorType type : values()) {
      if (type.isAdmin() || !characteristic.equals(type.characteristic))
        continue;

      counterpart = type;
      break;
    }

    return counterpart;
  }

  public SdcProtocol.OpCode getGetOffsetCommand() {
    return getOffsetCommand;
  }

  public int getMax() {
    return max;
  }

  public int getMaxOffset() {
    return maxOffset;
  }

  public int getMin() {
    return min;
  }

  public int getMinOffset() {
    return minOffset;
  }
}
