/*
 * Builds device control commands as byte arrays and parses raw replies into Response objects.
 * buildCommand writes one op code byte, then that op code's four auth code bytes (or zeros), then
 * an optional payload, and it reverses the byte order of both the auth code and the payload.
 * parseResponse reads the echoed op code at index 5, the response code at index 6 and any bytes
 * after those, and maps both codes through the enums' byCode lookups. Response then tells whether
 * the command succeeded and can turn its bytes into an integer.
 */
package ch.galmevel.windooble.android.sensor;

import app.util2.ByteUtils;

import java.nio.ByteBuffer;

/**
 * Class to simplify creating, parsing, and interpreting commands exchanged between the BL device
 * and this app with the device control bluetooth characteristic.
 */
public class SdcProtocol {

	/*
	 * Command
	 * Length = 5 Bytes + payload:
	 * - 1 byte (OP Code)
	 * - 4 bytes (Auth code)
	 * - >= 0 bytes (Optional payload)
	 */

	public enum AuthCode {

		ADMIN(-93480316),
		OPERATOR(1438427691);

		private byte[] code;

		AuthCode(final int code) {
			// ByteBuffer writes big-endian by default, so the most significant byte comes first
			// here, and buildCommand reverses it when sending.
			this.code = ByteBuffer.allocate(4).putInt(code).array();
		}

		public byte[] getCode() {
			return code;
		}

	}


	/**
	 * Each op code carries the auth code that buildCommand places after it. A null auth code sends
	 * four zero bytes.
	 */
	public enum OpCode {
		// Parameter setting
		SET_FACTORY_TEMPERATURE_OFFSET(0x02, AuthCode.ADMIN),
		SET_FACTORY_HUMIDITY_OFFSET(0x03, AuthCode.ADMIN),
		SET_FACTORY_PRESSURE_OFFSET(0x04, AuthCode.ADMIN),
		SET_FACTORY_UV_INDEX_OFFSET(0x05, AuthCode.ADMIN),
		SET_USER_TEMPERATURE_OFFSET(0x06, null),
		SET_USER_HUMIDITY_OFFSET(0x07, null),
		SET_USER_PRESSURE_OFFSET(0x08, null),
		SET_USER_UV_INDEX_OFFSET(0x09, null),
		SET_TEST_MODE(0x0C, AuthCode.ADMIN),
		// Parameter retrieval
		GET_FACTORY_TEMPERATURE_OFFSET(0x22, AuthCode.ADMIN),
		GET_FACTORY_HUMIDITY_OFFSET(0x23, AuthCode.ADMIN),
		GET_FACTORY_PRESSURE_OFFSET(0x24, AuthCode.ADMIN),
		GET_FACTORY_UV_INDEX_OFFSET(0x25, AuthCode.ADMIN),
		GET_USER_TEMPERATURE_OFFSET(0x26, null),
		GET_USER_HUMIDITY_OFFSET(0x27, null),
		GET_USER_PRESSURE_OFFSET(0x28, null),
		GET_USER_UV_INDEX_OFFSET(0x29, null),
		GET_TEST_MODE(0x2C, AuthCode.ADMIN),
		// Action commands
		ENABLE_BOOTLOADER(0x40, AuthCode.OPERATOR),
		CALIBRATE_COMPASS(0x41, AuthCode.OPERATOR);

		private byte code;
		private AuthCode authCode;

		/**
		 * Linear search over the constants. A byte that no constant uses gives null, which
		 * parseResponse stores as-is and which makes isSuccessful false.
		 */
		public static OpCode byCode(byte code) {
			for (OpCode opCode : OpCode.values()) {
				if (code == opCode.getCode()) {
					return opCode;
				}
			}
			return null;
		}

		OpCode(final int code, AuthCode authCode) {
			// Values above 0xFF are rejected while the enum initialises, so a bad constant fails
			// on first use of OpCode.
			if (code > 0xFF) {
				throw new IllegalArgumentException("Galmevel device control command code cannot be larger than one byte (supplied value is " + code + ")");
			}
			// The cast keeps the low byte, and byCode compares byte to byte, so codes from 0x80 to
			// 0xFF would still be found again.
			this.code = (byte) code;
			this.authCode = authCode;
		}

		public byte getCode() {
			return code;
		}

		public AuthCode getAuthCode() {
			return authCode;
		}

	}


	// Command sizes
	private static final int AUTH_CODE_SIZE = 4;
	private static final int OP_CODE_SIZE = 1;


	/**
	 * With no payload, the command is just the 5-byte header.
	 */
	public static byte[] buildCommand(final OpCode op) {
		return buildCommand(op, null);
	}

	public static byte[] buildCommand(final OpCode op, final byte[] payload) {
		int payloadLength = payload != null ? payload.length : 0;

		byte[] buffer = new byte[OP_CODE_SIZE + AUTH_CODE_SIZE + payloadLength];

		// Build OP code
		buffer[0] = op.getCode();

		// Add auth code (if any) in little-endian
		for (int i = 0; i < AUTH_CODE_SIZE; i++) {
			// For an auth code whose getCode() is {b0, b1, b2, b3}, indices 1 to 4 receive b3, b2,
			// b1, b0.
			buffer[OP_CODE_SIZE + i] = op.getAuthCode() != null ? op.getAuthCode().getCode()[AUTH_CODE_SIZE - i - 1] : 0;
		}

		// Add payload (if any) in reversed byte order
		if (payload != null) {
			for (int i = 0; i < payloadLength; i++) {
				// A payload {0x0A, 0x0B, 0x0C} lands at indices 5 to 7 as 0x0C, 0x0B, 0x0A, so a
				// value built most-significant-first arrives least-significant-first.
				buffer[OP_CODE_SIZE + AUTH_CODE_SIZE + i] = payload[payloadLength - i - 1];
			}
		}

		return buffer;
	}

	/**
	 * A null input gives a Response with every parsed field null. Short inputs fill only the
	 * fields their length reaches, so the caller must check for null on each getter.
	 */
	public static Response parseResponse(byte[] raw) {
		Response response = new Response(raw);
		if (raw == null) {
			return response;
		}

		// Bytes 0 to 4 are not interpreted here
		int rawLength = raw.length;
		// Parse OP code (byte 5)
		if (rawLength >= OP_CODE_SIZE+AUTH_CODE_SIZE+1) {
			// At least 6 bytes are needed to read index 5.
			response.setRequestOpCode(OpCode.byCode(raw[OP_CODE_SIZE+AUTH_CODE_SIZE]));
		}

		// Parse response code (byte 6)
		if (rawLength >= OP_CODE_SIZE+AUTH_CODE_SIZE+2) {
			response.setResponseCode(ResponseCode.byCode(raw[OP_CODE_SIZE+AUTH_CODE_SIZE+1]));
		}

		// Bytes 7+ represent the response bytes
		if (rawLength >= OP_CODE_SIZE+AUTH_CODE_SIZE+3) {
			// For a 9-byte reply, the count is 9 - 7 = 2, copied from indices 7 and 8. A reply of
			// exactly 7 bytes leaves responseBytes null rather than empty.
			int responseBytesCount = rawLength - (OP_CODE_SIZE+AUTH_CODE_SIZE+2);
			byte[] responseBytes = new byte[responseBytesCount];
			for (int i = 0; i < responseBytesCount; i++) {
				responseBytes[i] = raw[OP_CODE_SIZE+AUTH_CODE_SIZE+2+i];
			}
			response.setResponseBytes(responseBytes);
		}

		return response;
	}


	/**
	 * Response codes returned by the BL to signify the result of an app command.
	 */
	public enum ResponseCode {
		SUCCESS(0x01),
		OP_CODE_NOT_SUPPORTED(0x02),
		AUTHENTICATION_FAILED(0x03),
		INVALID_PARAMETER(0x04),
		OPERATION_FAILED(0x05),
		INVALID_PARAMETER_SIZE(0x06);

		private byte code;

		/**
		 * An unknown byte gives null, which isSuccessful treats as failure.
		 */
		public static ResponseCode byCode(final byte responseCode) {
			for (ResponseCode code : values()) {
				if (responseCode == code.getCode()) {
					return code;
				}
			}
			return null;
		}

		ResponseCode(final int responseCode) {
			if (responseCode > 0xFF) {
				throw new IllegalArgumentException("Galmevel device control response code cannot be larger than one byte (supplied value is " + responseCode + ")");
			}
			this.code = (byte) responseCode;
		}

		public byte getCode() {
			return code;
		}
	}

	/**
	 * A response sent by the BL as a result of the execution of an app command.
	 */
	public static class Response {

		private byte[] rawBytes;
		private OpCode requestOpCode;
		private ResponseCode responseCode;
		private byte[] responseBytes;

		public Response(byte[] rawBytes) {
			this.rawBytes = rawBytes;
		}

		/**
		 * Both the echoed op code and the response code must be known values, and the response
		 * code must be SUCCESS.
		 */
		public boolean isSuccessful() {
			return requestOpCode != null && ResponseCode.SUCCESS.equals(responseCode);
		}

		/**
		 * Null when the reply had no bytes past index 6.
		 */
		public Integer getResponseInt() {
			if (responseBytes == null) {
				return null;
			}
			// Response integer is sent in little-endian
			return ByteUtils.toIntWithSign(ByteUtils.reverseBytes(responseBytes), true);
		}

		public OpCode getRequestOpCode() {
			return requestOpCode;
		}

		public void setRequestOpCode(OpCode requestOpCode) {
			this.requestOpCode = requestOpCode;
		}

		public ResponseCode getResponseCode() {
			return responseCode;
		}

		public void setResponseCode(ResponseCode responseCode) {
			this.responseCode = responseCode;
		}

		public byte[] getResponseBytes() {
			return responseBytes;
		}

		public void setResponseBytes(byte[] responseBytes) {
			this.responseBytes = responseBytes;
		}

		public byte[] getRawBytes() {
			return rawBytes;
		}

		@Override
		public String toString() {
			// When there are no response bytes, the string shows "null" instead of hex.
			return "Response{" +
					"requestOpCode=" + requestOpCode +
					", responseCode=" + responseCode +
					", responseBytes=" + (responseBytes != null ? ByteUtils.toHexString(responseBytes) : responseBytes) +
					'}';
		}

	}

}
