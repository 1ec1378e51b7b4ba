/*
 * Feeds whole arrays, single bytes and low-byte-first integers into one MD5 digest, which digest
 * returns and then resets.
 */
package com.solvalio.pdf.filters;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Collects bytes for the MD5 digests of the standard security handler.
 */
public class DigestBuffer {
	private final MessageDigest md5;

	public DigestBuffer() {
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// every JDK provides MD5
			throw new IllegalStateException(e);
		}
	}

	public void update(byte[] b) {
		md5.update(b);
	}

	public void update(byte[] b, int off, int len) {
		md5.update(b, off, len);
	}

	public void updateByte(byte b) {
		md5.update(b);
	}

	/**
	 * Adds the n low-order bytes of value, low byte first.
	 */
	public void updateInt(int value, int n) {
		// Example: value 0x01020304 with n 4 adds 04, 03, 02 and 01, while n 2 adds only 04 and
		// 03.
		for (int i = 0; i < n; i++)
			md5.update((byte) (value >> (8 * i)));
	}

	/**
	 * @return the 16-byte MD5 digest; the buffer starts anew
	 */
	public byte[] digest() {
		return md5.digest();
	}
}
