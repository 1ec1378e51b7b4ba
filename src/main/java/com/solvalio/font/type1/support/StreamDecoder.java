/*
 * Buffers a whole font-program source in memory, so subclasses read through input and can jump to
 * any absolute offset with seek.
 */
package com.solvalio.font.type1.support;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Seekable source of font program bytes: the source is read once into memory, and seek
 * positions input at an absolute offset.
 */
public abstract class StreamDecoder {
	protected InputStream input;
	private byte[] data;

	public StreamDecoder(InputStream source, int bufferSize) {
		try {
			// A failed read leaves data empty, so input then yields no bytes.
			data = source.readAllBytes();
		} catch (IOException e) {
			data = new byte[0];
		}
		input = new ByteArrayInputStream(data);
	}

	public void seek(int offset) {
		// A new stream over the same bytes: seek(10) makes the next read return data[10], and an
		// offset past the end leaves nothing to read.
		input = new ByteArrayInputStream(data, offset, Math.max(0, data.length - offset));
	}
}
