package app.util2;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Byte/string conversion utility.
 */
public abstract class ByteUtils {

    /**
     * from is inclusive and to is exclusive. A to beyond the array length pads with zero bytes,
     * and from greater than to throws IllegalArgumentException.
     */
    public static byte[] copyRange(byte[] data, int from, int to) {
        return Arrays.copyOfRange(data, from, to);
    }

    /**
     * Converts byte array to hexadecimal notation, without spaces.
     */
    public static String toHexStringRange(byte[] data, int from, int to) {
        return toHexString(copyRange(data, from, to));
    }

    /**
     * For example, {0x01, 0x02, 0x03} with from 1 and to 3 reads 0x0203, which is 515.
     */
    public static int toIntRange(byte[] data, int from, int to) {
        return toInt(copyRange(data, from, to));
    }

    /**
     * Converts byte array to hexadecimal notation, without spaces.
     */
    public static String toHexString(byte[] data) {
        return toHexStringWithSpaces(data, false);
    }

    /**
     * Converts byte array to hexadecimal notation.
     */
    public static String toHexStringWithSpaces(byte[] data, boolean spaced) {
        if (data == null) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0, len = data.length; i < len; i++) {
            if (spaced && i != 0) {
                b.append(" ");
            }
            // A byte is formatted at its own width, so (byte) -1 prints as "FF", not "FFFFFFFF".
            b.append(String.format("%02X", data[i]));
        }
        return b.toString();
    }

    /**
     * Converts byte array to integer, in MSB order.
     */
    public static int toInt(byte[] data) {
        return toIntWithSign(data, false);
    }

    /**
     * Converts byte array to integer, in MSB order, with signing if required.
     */
    public static int toIntWithSign(byte[] data, boolean signed) {
        // A null array throws NullPointerException, and an empty array yields 0.
        int byteLen = data.length;
        if (byteLen > 4) {
            throw new IllegalArgumentException("Integers cannot contain more than 4 bytes; got "
                    + data.length + " bytes");
        }
        // Zeros are written first so the data lands in the low end of the big-endian int, e.g.
        // {0x12, 0x34} reads as 0x00001234.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        int paddingBytes = 4 - data.length;
        for (int i=0; i<paddingBytes; i++) {
            buffer.put((byte) 0);
        }
        int value = buffer.put(data).getInt(0);
        // getInt already sign-extends 4-byte values, so only shorter inputs need manual sign
        // handling.
        if (signed && byteLen <= 3) {
            // Tests the top bit of the used width; for 2 bytes this is value >> 15, set when
            // 0x8000 is present.
            boolean isNegative = (value >> ((8 * byteLen) - 1)) == 0x01;
            if (isNegative) {
                int mask = (int) Math.pow(2, 8 * byteLen) - 1;
                // Example: {0xFF, 0xFE} reads as 0xFFFE. ~0xFFFE + 1 is 0xFFFF0002, masking gives
                // 0x0002, and negating gives -2.
                value = -((~value + 1) & mask);
            }
        }
        return value;
    }

    /**
     * Converts hexadecimal notation to byte.
     * @return byte or null if incorrect value
     * @throws IllegalArgumentException value is bigger than 2 chars
     */
    public static Byte hexToByte(String value) {
        if (value.length() > 2) {
            throw new IllegalArgumentException("Bytes are represented by 2 hexadecimal characters; got " + value);
        }
        Integer integerValue = hexToInt(value);
        // The cast keeps the low 8 bits, so "FF" parses to 255 and becomes (byte) -1.
        return integerValue != null ? (byte) integerValue.intValue() : null;
    }

    /**
     * Converts hexadecimal notation to integer.
     * @return integer or null if incorrect value
     * @throws IllegalArgumentException value is bigger than 8 chars (4 bytes)
     */
    public static Integer hexToInt(String value) {
        if (value.length() > 8) {
            throw new IllegalArgumentException("Integers are represented by up to 2-8 " +
                    "hexadecimal characters (1-4 bytes); got " + value);
        }
        try {
            // Empty or non-hex text returns null. Integer.parseInt accepts a leading sign, and 8
            // digits above 7FFFFFFF overflow and also return null.
            return Integer.parseInt(value, 16);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Converts an integer to a byte array, given its size in bytes.
     * @throws IllegalArgumentException if the provided is larger than 4 bytes.
     */
    public static byte[] intToBytes(int value, int sizeBytes) {
        if (sizeBytes > 4) {
            throw new IllegalArgumentException("Integers cannot contain more than 4 bytes; " +
                    "size " + sizeBytes + " was given");
        }
        // Only the upper bound is checked. Negative values pass and keep their low bytes, e.g. -1
        // with size 2 gives {0xFF, 0xFF}.
        if (sizeBytes == 3 && value > Math.pow(256, 3) - 1) {
            throw new IllegalArgumentException("Integer " + value + " is too large to fit into 3 bytes");
        }
        if (sizeBytes == 2 && value > Math.pow(256, 2) - 1) {
            throw new IllegalArgumentException("Integer " + value + " is too large to fit into 2 bytes");
        }
        if (sizeBytes == 1 && value > Math.pow(256, 1) - 1) {
            throw new IllegalArgumentException("Integer " + value + " is too large to fit into 1 byte");
        }
        // A negative sizeBytes reaches new byte[...] and throws NegativeArraySizeException.
        if (sizeBytes == 0) {
            return new byte[0];
        }
        byte[] result = new byte[sizeBytes];
        for (int i = 0; i < sizeBytes; i++) {
            // Big-endian order: the first element holds the most significant requested byte, so
            // 0x0203 with size 2 gives {0x02, 0x03}.
            int offset = (sizeBytes - i - 1) * 8;
            result[i] = (byte) (value >> offset);
        }
        return result;
    }

    /**
     * Reverses bytes into a new array.
     */
    public static byte[] reverseBytes(byte[] data) {
        byte[] result = new byte[data.length];
        for (int i=0, en = data.length; i<en; i++) {
            result[i] = data[data.length - i - 1];
        }
        return result;
    }

}
