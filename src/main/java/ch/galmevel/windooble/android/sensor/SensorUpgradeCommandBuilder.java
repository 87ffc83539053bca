/*
 * Builds framed byte commands for a sensor bootloader: each frame holds a start byte, a command
 * code, a little-endian payload length, the payload, a two-byte checksum and an end byte. The
 * checksum algorithm depends on checksumType, so setChecksumType must be called before
 * buildCommand whenever a non-zero type is wanted. isCommand reads the command code back out of a
 * raw byte line.
 */
package ch.galmevel.windooble.android.sensor;

import ch.galmevel.windooble.android.utils.FirmwareUtils;

import java.util.Arrays;

/**
 * Class that builds raw bootloader commands used during a firmware upgrade procedure.
 */
public class SensorUpgradeCommandBuilder {

	public enum Command {
		// Bootloader commands
		VERIFY_CHECKSUM(0x31),
		GET_FLASH_SIZE(0x32),
		SEND_DATA(0x37),
		ENTER_BOOTLOADER(0x38),
		PROGRAM_ROW(0x39),
		VERIFY_ROW(0x3a),
		EXIT_BOOTLOADER(0x3b);

		private int code;

		Command(final int code) {
			this.code = code;
		}

	}
	private int checksumType;


	/**
	 * Only byte 1 is compared. Lines shorter than two bytes return false. Every code lies between
	 * 0x31 and 0x3b, below 0x80, so the signed byte compares equal to the int code.
	 */
	public static boolean isCommand(byte[] hexFileLine, Command command) {
		if (hexFileLine.length < 2) {
			return false;
		}
		return hexFileLine[1] == command.code;
	}

	/**
	 * A value of 0, the default, selects the two's complement checksum. Any other value selects
	 * CRC16.
	 */
	public void setChecksumType(int checksumType) {
		this.checksumType = checksumType;
	}

	public byte[] buildCommand(Command command) {
		return buildCommand(command, null);
	}

	/**
	 * For example, PROGRAM_ROW with a 3-byte payload gives a 10-byte frame: 01 39 03 00, then the
	 * payload at 4–6, the checksum at 7–8 and 0x17 at 9. A null payload gives a 7-byte frame with
	 * length 0.
	 */
	public byte[] buildCommand(final Command command, final byte[] payload) {
		int payloadLength = payload != null ? payload.length : 0;

		// Start byte, command, 2 length bytes, payload, 2 checksum bytes, end byte
		byte[] buffer = new byte[1 + 1 + 2 + payloadLength + 2 + 1];
		buffer[0] = 1;
		buffer[1] = (byte) command.code;
		buffer[2] = (byte) payloadLength;
		// A payload longer than 65535 bytes keeps only the low 16 bits of its length.
		buffer[3] = (byte) (payloadLength >> 8);
		for (int i = 0; i < payloadLength; i++) {
			buffer[i + 4] = payload[i];
		}
		// The checksum covers everything before the checksum field: start byte, command, length
		// and payload.
		int checksum = computeChecksum(buffer, 1 + 1 + 2 + payloadLength);
		// Low byte first, matching the length field.
		buffer[1 + 1 + 2 + payloadLength] = (byte) checksum;
		buffer[1 + 1 + 2 + payloadLength + 1] = (byte) (checksum >> 8);
		buffer[1 + 1 + 2 + payloadLength + 2] = 0x17;
		return buffer;
	}

	private int computeChecksum(final byte[] buffer, final int length) {
		if (checksumType != 0) {
			// The CRC is given a copy cut to length; the other algorithm gets the whole buffer
			// plus the length.
			return FirmwareUtils.computeCrc16(Arrays.copyOf(buffer, length));
		} else {
			return FirmwareUtils.computeTwoComplementChecksum(buffer, length);
		}
	}

}
