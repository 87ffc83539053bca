package ch.galmevel.windooble.android.sensor;

import app.util2.Checksums;

public class BootloaderPacketBuilder {
  public static enum BootloaderCommand {
    VERIFY_CHECKSUM(0x31),
    GET_FLASH_SIZE(0x32),
    SEND_DATA(0x37),
    ENTER_BOOTLOADER(0x38),
    PROGRAM_ROW(0x39),
    VERIFY_ROW(0x3A),
    EXIT_BOOTLOADER(0x3B);

    private int code;

    BootloaderCommand(int code) {
      this.code = code;
    }
  }

  private int checksumType;

  /**
   * Checksum type 0 sums only the bytes before the checksum. Any other type receives the whole
   * array, whose checksum and end bytes are still zero at that point.
   */
  private int computeChecksum(byte[] packet, int dataLength) {
    return checksumType != 0 ? Checksums.checksum16(packet) : Checksums.checksum(packet, dataLength);
  }

  public static boolean matchesCommand(byte[] packet, BootloaderCommand command) {
    // Command codes must stay below 0x80 because packet bytes are signed.
    return packet.length >= 2 && packet[1] == command.code;
  }

  public byte[] buildPacket(BootloaderCommand command) {
    return buildPacket(command, null);
  }

  // Layout: start byte, command, data length (little-endian), data, checksum (little-endian), end byte
  public byte[] buildPacket(BootloaderCommand command, byte[] dataBlock) {
    int dataLength = dataBlock != null ? dataBlock.length : 0;
    // There are seven framing bytes: start, command, two for length, two for checksum, and end.
    // Three data bytes give a 10-byte packet with the checksum at 7 and 8 and the end byte at 9.
    byte[] packet = new byte[dataLength + 7];

    packet[0] = 0x01;
    packet[1] = (byte)command.code;
    // Lengths above 65535 keep only their low 16 bits.
    packet[2] = (byte)dataLength;
    packet[3] = (byte)(dataLength >> 8);

    for (int i = 0; i < dataLength; i++)
      packet[4 + i] = dataBlock[i];

    int checksum = computeChecksum(packet, 4 + dataLength);
    packet[4 + dataLength] = (byte)checksum;
    packet[4 + dataLength + 1] = (byte)(checksum >> 8);

    packet[4 + dataLength + 2] = 0x17;

    return packet;
  }

  public void setChecksumType(int checksumType) {
    this.checksumType = checksumType;
  }
}
