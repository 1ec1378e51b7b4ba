package com.solvalio.pdf.parser;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * This class provides for writing bytes into a byte array. By default, the
 * first chunk of the ChunkedByteBuffer is of size 5120.
 * 
 * This buffer joins several chunks together
 */
public class ChunkedByteBuffer {
	/**
	 * Every chunk except the last is full; only the last, currentChunk, is partly filled, up to
	 * count. size, toByteArray and writeTo rely on this.
	 */
	private byte[] currentChunk;
	private int count;
	private Vector chunks;
	private static final int CHUNK_SIZE = 5120;

	/**
	 * Creates a new ChunkedByteBuffer with a default size of 5120 bytes.
	 */
	public ChunkedByteBuffer() {
		currentChunk = new byte[CHUNK_SIZE];
		count = 0;
		chunks = new Vector();
		chunks.add(currentChunk);
	}

	/**
	 * chunkSize must be positive; later chunks double from it.
	 */
	public ChunkedByteBuffer(int chunkSize) {
		currentChunk = new byte[chunkSize];
		count = 0;
		chunks = new Vector();
		chunks.add(currentChunk);
	}

	/**
	 * Adds one byte to our chunked buffer.
	 * 
	 * @param b
	 *            of byte to add to our chunked buffer.
	 */
	public void writeByte(byte b) {
		if (count >= currentChunk.length) {
			// Each new chunk is twice the last: 5120, 10240, 20480, so n chunks hold 5120 * (2^n -
			// 1) bytes.
			currentChunk = new byte[currentChunk.length * 2];
			count = 0;
			chunks.add(currentChunk);
		}

		currentChunk[count++] = b;
	}
	
	public void writeBytes(byte[] b) {
		int chunkOffset = 0;
		
		// Fills the rest of the current chunk, then opens a larger one, until the remainder fits;
		// an empty array writes nothing.
		while ((count + (b.length - chunkOffset)) > currentChunk.length ) {
			int max = currentChunk.length - count;
			System.arraycopy(b, chunkOffset, currentChunk, count, max);
			chunkOffset += max;
			
			currentChunk = new byte[currentChunk.length * 2];
			count = 0;
			chunks.add(currentChunk);
		}
		
		System.arraycopy(b, chunkOffset, currentChunk, count, b.length - chunkOffset);
		count += (b.length - chunkOffset);
		
	}
	
	/***
	 * Write a portion of bytes array
	 * @param b bytes array
	 * @param offset offset of the source
	 * @param length length of source
	 */
	public void writeRange(byte[] b, int offset, int length) {
		int chunkOffset = offset;
		int lenToWrite = length;
		
		// Same as writeBytes for b[offset .. offset + length); the range must lie within b.
		while (count + lenToWrite > currentChunk.length ) {
			int max = currentChunk.length - count;
			System.arraycopy(b, chunkOffset, currentChunk, count, max);
			
			chunkOffset += max;
			lenToWrite -= max;
			
			currentChunk = new byte[currentChunk.length * 2];
			count = 0;
			chunks.add(currentChunk);
		}
		
		System.arraycopy(b, chunkOffset, currentChunk, count, lenToWrite);
		count += lenToWrite;
	}
	
	/**
	 * 
	 * @return a byte array containing all bytes in the buffer.
	 */
	public byte[] toByteArray() {
		byte[] newBuf = new byte[size()];
		int offset = 0;

		// All chunks but the last are copied whole because they are always full.
		for (int i = 0; i < chunks.size() - 1; i++) {
			byte[] chunk = (byte[]) chunks.get(i);
			System.arraycopy(chunk, 0, newBuf, offset, chunk.length);
			offset += chunk.length;
		}

		System.arraycopy(currentChunk, 0, newBuf, offset, count);

		return newBuf;
	}

	/**
	 * @param length
	 *            length of the output array
	 * @return A byte array of the specified length
	 */
	public byte[] toByteArrayOfLength(int length) {
		// length must not exceed size(); past count the current chunk holds only unwritten zeros.
		byte[] newBuf = new byte[length];
		
		int i = 0, offset = 0;
		
		while (offset < length){
			byte[] chunk = (byte[]) chunks.get(i);
			
			if (length - offset > chunk.length){
				System.arraycopy(chunk, 0, newBuf, offset, chunk.length);
				offset += chunk.length;
			} else {
				System.arraycopy(chunk, 0, newBuf, offset, length - offset);
				offset = length;
			}
			i++;
		}
		
		return newBuf;
	}

	/**
	 * Writes the entire chunked buffer out directly to the specified output
	 * stream, without creating an intermediate buffer.
	 * 
	 * @param out
	 *            output stream to write bytes to.
	 */
	public void writeTo(OutputStream out) throws IOException {
		for (int i = 0; i < chunks.size() - 1; i++) {
			out.write((byte[]) chunks.get(i));
		}

		// A fresh current chunk with nothing in it is skipped.
		if (this.count > 0) {
			out.write(currentChunk, 0, this.count);
		}
	}

	/**
	 * Returns the size of the buffer.
	 * 
	 * @return size of the buffer.
	 */
	public int size() {
		int size = this.count;
		for (int i = 0; i < chunks.size() - 1; i++) {
			size += ((byte[]) chunks.get(i)).length;
		}
		return size;
	}

	/**
	 * Returns the byte at the specified position in the buffer.
	 * 
	 * @param pos
	 *            index of the byte that we want to get.
	 */
	public byte byteAt(int pos) {
		// pos must satisfy 0 <= pos < size().
		byte[] thisChunk = (byte[]) chunks.get(0);
		int i = 0;

		while (pos >= thisChunk.length) {
			pos -= thisChunk.length;
			thisChunk = (byte[]) chunks.get(++i);
		}

		return thisChunk[pos];
	}
}
