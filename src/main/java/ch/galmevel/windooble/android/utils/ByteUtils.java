package ch.galmevel.windooble.android.utils;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A central place for the handling of bytes and byte arrays.
 */
public class ByteUtils {

    /**
     * Reverse a byte array.
     * @param value The value to be reversed.
     * @return The reversed value as a byte array.
     */
    public static byte[] reverseBytes(byte[] value) {
        int length = value.length;
        // A new array is returned and the input is left unchanged.
        byte[] reversed = new byte[length];

        for (int i = 0; i < length; i++) {
            reversed[i] = value[length - i - 1];
        }

        return reversed;
    }

    /**
     * Convert a hexadecimal representation of a byte into a real byte.
     * @param value The hexadecimal representation of one byte (2 characters, 0-9a-f).
     * @return The byte equivalent.
     */
    public static Byte hexToByte(String value) {
        if (value.length() > 2) {
            throw new IllegalArgumentException("Bytes are represented by 2 hexadecimal characters; got " + value);
        }

        Integer i = hexToInt(value);

        // "ff" gives 255, stored as the byte -1. The result is null when the text is not
        // hexadecimal.
        return i != null ? (byte)(i & 0xFF) : null;
    }

    /**
     * Convert a hexadecimal representation of an integer into a Java integer.
     * @param value The hexadecimal representation of one integer (2-8 characters, 0-9a-f).
     * @return The integer equivalent, or null if the value is not hexadecimal.
     */
    public static Integer hexToInt(String value) {
        if (value.length() > 8) {
            throw new IllegalArgumentException("Integers are represented by up to 2-8 hexadecimal characters (1-4 bytes); got " + value);
        }

        Integer result = null;
        try {
            // parseInt takes signed values, so 8 digits above 7fffffff overflow and give null.
            result = Integer.parseInt(value, 16);
        } catch (NumberFormatException e) {
            // Nothing to do here
        }

        return result;
    }

    public static String bytesToHex(byte[] bytes) {
        return bytesToHex(bytes, false);
    }

    /**
     * Convert a byte array into a hexadecimal string representation.
     * @param bytes The bytes which will be converted.
     * @param beautify Add a space character between each byte to beautify the output.
     * @return The hexadecimal string representation.
     */
    public static String bytesToHex(byte[] bytes, boolean beautify) {
        // A null array gives null; an empty array gives an empty string.
        if (bytes == null) {
            return null;
        }

        StringBuilder result = new StringBuilder();
        int length = bytes.length;
        for (int i = 0; i < length; i++) {
            if (beautify && i != 0) {
                result.append(" ");
            }
            // %02X prints a negative byte as its unsigned value, so -1 becomes "FF". With
            // beautify, 0A and FF give "0A FF".
            result.append(String.format("%02X", bytes[i]));
        }
        return result.toString();
    }

    /**
     * Convert an integer into a hexadecimal string representation.
     * @param i The integer which needs to be transformed.
     * @param beautify Add a space character between each byte to beautify the output.
     * @return The hexadecimal string representation.
     */
    public static String intToHex(int i, boolean beautify) {
        byte[] b = new byte[4];
        // The most significant byte comes first: 0x01020304 gives "01020304", or "01 02 03 04"
        // with beautify.
        b[0] = (byte)(i >> 24);
        b[1] = (byte)(i >> 16);
        b[2] = (byte)(i >> 8);
        b[3] = (byte)(i);

        return bytesToHex(b, beautify);
    }

    /**
     * Convert a byte array into an integer.
     * @param bytes The bytes which will be converted.
     * @return The integer equivalent of the byte array.
     */
    public static int bytesToInt(byte[] bytes) {
        return bytesToInt(bytes, false);
    }

    /**
     * Convert a byte array into an integer.
     * @param bytes The bytes which will be converted.
     * @param signed Must the conversion be signed.
     * @return The integer equivalent of the byte array.
     */
    public static int bytesToInt(byte[] bytes, boolean signed) {
        int length = bytes.length;

        // More than 4 bytes throws; an empty array gives 0.
        if (length > 4) {
            throw new IllegalArgumentException("Integers cannot contain more than 4 bytes; got " + bytes.length + " bytes");
        }

        // Pad the array to contain 4 bytes
        ByteBuffer bb = ByteBuffer.allocate(4);
        // Leading zero bytes make the value big-endian and unsigned: 01 02 gives 0x00000102 = 258.
        for (int i = 0; i < 4 - length; i++) {
            bb.put((byte)0);
        }
        bb.put(bytes);

        // Convert to int
        int i = bb.getInt(0);

        // Handle signed negative numbers
        if (signed && length <= 3 && (i >> length * 8 - 1) == 1) {
            // Only 1 to 3 byte inputs reach here; 4 bytes already come out signed from getInt. The
            // shift leaves just the top bit of the input. Example: FF FE gives 65534, (~65534 + 1)
            // & 0xFFFF = 2, so the result is -2.
            int bitSize = (int) Math.pow(2, (length * 8));
            int iPositive = (~i + 1) & (bitSize - 1);
            i = -iPositive;
        }

        return i;
    }

    public static byte[] intToBytes(int i, int byteCount) {
        // Only upper bounds are checked.
        if (byteCount > 4) {
            throw new IllegalArgumentException("Integers cannot contain more than 4 bytes; size " + byteCount + " was given");
        } else if (byteCount == 3 && i > 16777215) {
            throw new IllegalArgumentException("Integer " + i + " is too large to fit into 3 bytes");
        } else if (byteCount == 2 && i > 65535) {
            throw new IllegalArgumentException("Integer " + i + " is too large to fit into 2 bytes");
        } else if (byteCount == 1 && i > 255) {
            throw new IllegalArgumentException("Integer " + i + " is too large to fit into 1 byte");
        }

        if (byteCount == 0) {
            return new byte[]{};
        }

        byte[] bytes = new byte[byteCount];
        for (int j = 0; j < byteCount; j++) {
            // Bytes are taken big-endian from the low end of i: intToBytes(0x1234, 2) gives 12 34.
            bytes[j] = (byte)(i >> ((byteCount - j - 1) * 8));
        }

        return bytes;
    }

    public static String byteRangeToHex(byte[] bytes, int from, int to) {
        return bytesToHex(byteRange(bytes, from, to));
    }

    public static int byteRangeToInt(byte[] bytes, int from, int to) {
        // The range is read as unsigned big-endian; a range longer than 4 bytes throws.
        return ByteUtils.bytesToInt(byteRange(bytes, from, to));
    }

    public static byte[] byteRange(byte[] bytes, int from, int to) {
        // from is inclusive and to exclusive. A to past the end pads with zero bytes, and a from
        // greater than to throws.
        return Arrays.copyOfRange(bytes, from, to);
    }

}
