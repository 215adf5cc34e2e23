/*
 * Decodes base32 text by packing 5 bits per character into an int buffer and emitting each full
 * byte, and writes bytes as lower-case hex.
 */
package com.valvivan.bittorrent;

/**
 * RFC 4648 base32 (A-Z, 2-7), as used by 32-character magnet btih hashes, and hex output.
 */
public class Base32 {

	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/* Letters of either case are accepted; "=" padding ends the input. */
	public static byte[] decode(String s) {
		s = s.toUpperCase();
		int end = s.indexOf('=');
		if (end < 0)
			end = s.length();
		// 32 characters carry 160 bits, so 32 * 5 / 8 = 20 bytes; fewer than 8 bits left over at
		// the end are dropped.
		byte[] result = new byte[end * 5 / 8];
		int buffer = 0, bits = 0, n = 0;
		for (int i = 0; i < end; i++) {
			int value = ALPHABET.indexOf(s.charAt(i));
			if (value < 0)
				throw new IllegalArgumentException("not base32: " + s.charAt(i));
			// Only the low bits + 8 bits of buffer are read, so high bits shifted past 32 do not
			// matter.
			buffer = (buffer << 5) | value;
			bits += 5;
			if (bits >= 8) {
				bits -= 8;
				result[n++] = (byte) (buffer >> bits);
			}
		}
		return result;
	}

	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
		return sb.toString();
	}
}
