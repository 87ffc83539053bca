/*
 * Holds one decoded characteristic reading with its raw bytes and creation time, and carries it
 * between Android processes as a Parcelable. Readings whose type has an exponent are numeric and
 * are read through getNumericValue or getFormattedValue; all others go through getStringValue. The
 * Parcel constructor must read the fields in exactly the order that writeToParcel writes them.
 */
package app.ble;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import data.DataStore;

public class CharacteristicValue implements Parcelable
{
    public static final Creator<CharacteristicValue> CREATOR = new Creator<CharacteristicValue>() {
        public CharacteristicValue createFromParcel(Parcel source) {
            return new CharacteristicValue(source);
        }

        public CharacteristicValue[] newArray(int size) {
            return new CharacteristicValue[size];
        }
    };
    private CharacteristicType characteristic;
    private Object value;
    private byte[] rawBytes;
    private Date timestamp;
    /**
     * The explicit length is read first only to size the array that readByteArray fills. A null
     * array was written as length zero, so it comes back as an empty array rather than null.
     */
    private CharacteristicValue(Parcel in) {
        this.characteristic = (CharacteristicType) in.readSerializable();
        int rawBytesLength = in.readInt();
        this.rawBytes = new byte[rawBytesLength];
        in.readByteArray(rawBytes);
        this.value = in.readValue(getClass().getClassLoader());
        long timestampMillis = in.readLong();
        // writeToParcel stores -1 for a missing timestamp, so any negative value restores null.
        this.timestamp = timestampMillis >= 0 ? new Date(timestampMillis) : null;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getFormattedValue(DataStore dataStore) {
        // Only a numeric type that has a unit is formatted by that unit; otherwise the value's own
        // toString is used.
        if (characteristic.hasExponent() && characteristic.getUnit() != null) {
            return characteristic.getUnit().formatValue(dataStore, (Number)value);
        }

        else
            return value.toString();
    }

    public Number getNumericValue(DataStore dataStore) {
        if (!characteristic.hasExponent())
            throw new IllegalArgumentException("Characteristic " + characteristic.getUuid() + " is not numeric");

        else if (value == null)
            return null;
        else {
            // Scaled types return a Double; the others truncate through intValue, so a stored 21.7
            // comes back as 21.
            if (characteristic.requiresScaling(dataStore))
                return ((Number)value).doubleValue();

            else
                return ((Number)value).intValue();
        }
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getStringValue() {
        if (characteristic.hasExponent())
            throw new IllegalArgumentException("Characteristic " + characteristic.getUuid() + " is numeric");

        else if (value == null)
            return null;
        else
            return value.toString();
    }

    public Object getValue() {
        return value;
    }

    public void setRawBytes(byte[] rawBytes) {
        this.rawBytes = rawBytes;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(characteristic);
        dest.writeInt(rawBytes != null ? rawBytes.length : 0);
        dest.writeByteArray(rawBytes != null ? rawBytes : new byte[0]);
        dest.writeValue(value);
        dest.writeLong(timestamp != null ? timestamp.getTime() : -1);
    }

    /**
     * The timestamp is the moment of construction, and the raw bytes stay null until setRawBytes
     * is called.
     */
    public CharacteristicValue(CharacteristicType characteristic, Object value) {
        this.characteristic = characteristic;
        this.value = value;
        timestamp = new Date();

    }
}
