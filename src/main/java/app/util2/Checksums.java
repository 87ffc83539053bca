package app.util2;

/**
 * Checksums of the bootloader packets and program rows.
 */
public class Checksums {

    /**
     * 16-bit two's-complement of the sum of the first length bytes, taken unsigned.
     */
    public static int checksum(byte[] data, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += data[i] & 0xFF;
        }
        return (~sum + 1) & 0xFFFF;
    }

    /**
     * CRC-16 (reflected polynomial 0x8408, initial value 0xFFFF, complemented, bytes swapped) of a
     * whole packet. The packet's last 3 bytes (checksum and end byte) are not yet filled in, so
     * they are left out.
     */
    public static int checksum16(byte[] packet) {
        int crc = 0xFFFF;
        for (int i = 0; i < packet.length - 3; i++) {
            int data = packet[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++, data >>= 1) {
                if (((crc & 0x0001) ^ (data & 0x0001)) != 0) {
                    crc = (crc >> 1) ^ 0x8408;
                } else {
                    crc >>= 1;
                }
            }
        }
        crc = ~crc & 0xFFFF;
        return ((crc << 8) | (crc >> 8)) & 0xFFFF;
    }
}
