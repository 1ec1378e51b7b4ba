package com.sun.image.codec.jpeg;

import java.util.Vector;

/**
 * Stand-in for the decode parameters of the old com.sun.image.codec.jpeg API: gives the payloads
 * of the APPn marker segments found before the first scan.
 */
public class JPEGDecodeParam {
	public static final int APP14_MARKER = 0xEE;

	private byte[] data;

	JPEGDecodeParam(byte[] data) {
		this.data = data;
	}

	/**
	 * Returns the payloads (the bytes after the 2-byte length) of every segment with this marker,
	 * or null if there is none.
	 */
	public byte[][] getMarkerData(int marker) {
		Vector found = new Vector();
		int pos = 2; // after SOI
		while (pos + 4 <= data.length && (data[pos] & 0xff) == 0xff) {
			int code = data[pos + 1] & 0xff;
			if (code == 0xff) { // fill byte
				pos++;
				continue;
			}
			if (code == 0xDA || code == 0xD9) // start of scan, end of image
				break;
			int length = ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
			if (length < 2 || pos + 2 + length > data.length)
				break;
			if (code == marker) {
				byte[] payload = new byte[length - 2];
				System.arraycopy(data, pos + 4, payload, 0, payload.length);
				found.add(payload);
			}
			pos += 2 + length;
		}
		return found.isEmpty() ? null : (byte[][]) found.toArray(new byte[found.size()][]);
	}
}
