/*
 * Wraps one characteristic reading: its type, the parsed value, an optional raw byte copy and the
 * time it was created. The typed getters check the type's numeric flag before casting, and the
 * display path hands numeric values to the type's unit. Parcelable support writes type, raw bytes,
 * value and date in that order, and the private Parcel constructor reads them back in the same
 * order.
 */
package ch.galmevel.windooble.android.bluetooth;

import android.os.Parcel;
import android.os.Parcelable;

import ch.galmevel.windooble.android.sensor.SensorContext;

import java.util.Date;

public class BluetoothCharacteristicValue implements Parcelable {
    private BluetoothCharacteristicType type;
    private byte[] rawValue;
    private Object value;
    private Date date;

    public BluetoothCharacteristicValue(BluetoothCharacteristicType type, Object value) {
        this.type = type;
        this.value = value;
        // The timestamp is the moment of construction, not the moment of the Bluetooth read.
        this.date = new Date();
    }

    /**
     * Throws for non-numeric types; otherwise narrows the stored Number to double or int according
     * to isFloat, so 21.5 stays 21.5 for a float type but would truncate to 21 for a non-float
     * one.
     */
    public Number getNumericValue(SensorContext ctx) {
        if (! type.isNumeric())
            throw new IllegalArgumentException("Characteristic " + type.getUuid() + " is not numeric");
        if (this.value == null)
            return null;
        if (this.type.isFloat(ctx))
            return ((Number) value).doubleValue();
        return ((Number) value).intValue();
    }

    public String getStringValue() {
        if (type.isNumeric())
            throw new IllegalArgumentException("Characteristic " + type.getUuid() + " is numeric");
        if (this.value == null)
            return null;
        return this.value.toString();
    }

    /**
     * Numeric types with a unit are formatted through the unit, which may receive a null value;
     * everything else uses toString, or null when there is no value.
     */
    public String getDisplayValue(SensorContext ctx) {
        if (type.isNumeric() && type.getUnit() != null)
            return this.type.getUnit().display(ctx, (Number) this.value);
        return this.value != null ? this.value.toString() : null;
    }

    public BluetoothCharacteristicType getType() {
        return this.type;
    }
    public Object getValue() {
        return this.value;
    }
    public Date getDate() { return this.date; }
    public byte[] getRawValue() { return rawValue; }
    public void setRawValue(byte[] rawValue) { this.rawValue = rawValue; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.type);
        // The length goes ahead of the array so the reader can allocate an array of matching size
        // before readByteArray; a null raw value travels as an empty array and comes back
        // non-null.
        dest.writeInt((this.rawValue != null) ? this.rawValue.length : 0);
        dest.writeByteArray((this.rawValue != null) ? this.rawValue : new byte[0]);
        dest.writeValue(this.value);
        // -1 encodes a missing date, and the reader turns any negative value back into null.
        dest.writeLong(this.date != null ? this.date.getTime() : -1);
    }

    public static final Parcelable.Creator<BluetoothCharacteristicValue> CREATOR = new Parcelable.Creator<BluetoothCharacteristicValue>() {
            public BluetoothCharacteristicValue createFromParcel(Parcel in) {
                return new BluetoothCharacteristicValue(in);
            }

            public BluetoothCharacteristicValue[] newArray(int size) {
                return new BluetoothCharacteristicValue[size];
            }
        };

        private BluetoothCharacteristicValue(Parcel in) {
            this.type = (BluetoothCharacteristicType) in.readSerializable();

            this.rawValue = new byte[in.readInt()];
            in.readByteArray(this.rawValue);

            // A null class loader makes readValue use the framework default, which is enough for
            // boxed numbers and strings.
            this.value = in.readValue(null);

            long d = in.readLong();

            this.date = d >= 0 ? new Date(d) : null;
        }

}
