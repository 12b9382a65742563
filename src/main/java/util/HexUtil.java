package util;

/** Byte helpers for the OTP server protocol: header fields, big-endian lengths and hex text. */
public class HexUtil {

	public static void copyBytes(byte[] dst, int dstOffset, byte[] src, int length) {
		System.arraycopy(src, 0, dst, dstOffset, Math.min(length, src.length));
	}

	public static void writeLength(byte[] buffer, int offset, int length) {
		buffer[offset] = (byte) (length >>> 24);
		buffer[offset + 1] = (byte) (length >>> 16);
		buffer[offset + 2] = (byte) (length >>> 8);
		buffer[offset + 3] = (byte) length;
	}

	public static int readLength(byte[] buffer, int offset) {
		return ((buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16)
				| ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
	}

	public static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}
}
