/*
 * Reads a byte range of the source stream, decrypts it in place when asked, runs it through the
 * codec into codec.decodeBuffer, and appends the decoded result as a new region of the shared
 * PieceStream. The region's offset word is cached against the range, so asking again for the same
 * start and end returns the same index without reading or decoding.
 */
package com.solvalio.font.type1.support;

import java.io.IOException;
import java.io.InputStream;

public class BlockDecoder extends StreamDecoder {
	private OpenHashMap offsetMap = OpenHashMap.createLongIntMap(50);
	PieceStream pool;
	byte[] buffer;
	int windowSize;
	FontProgram codec;

	public BlockDecoder(InputStream source, PieceStream pool, short[] writeBuffer, int windowSize, int bufferSize, FontProgram codec) {
		super(source, bufferSize);
		this.windowSize = windowSize;
		this.pool = pool;
		buffer = new byte[codec.decodeBuffer.length];
		this.codec = codec;
	}

	public int readBlock(int startOffset, int endOffset, boolean isEncrypted, int encoding) throws IOException {
		// Packs the range into one long key, start in the low 32 bits and end in the high 32;
		// start 10, end 20 gives 20 << 32 plus 10.
		long keyLong = ((long) startOffset) + (((long) endOffset) << 32);
		int existingBlockIndex = offsetMap.getIntByLongKey(keyLong);
		if (!offsetMap.isFound()) {
			int length = endOffset - startOffset;
			// The raw bytes must fit the scratch buffer, which is sized like codec.decodeBuffer;
			// an empty range passes this check.
			if (startOffset < 0 || length < 0 || length > buffer.length) {
				throw new IOException("invalid block range");
			}
			seek(startOffset);
			int total = 0;
			// A single read may return fewer bytes than asked, so this loops until the whole range
			// is in the buffer.
			while (total < length) {
				int n = input.read(buffer, total, length - total);
				if (n < 0) {
					throw new IOException("unexpected end of stream");
				}
				total += n;
			}
			if (isEncrypted) {
				// The end index is inclusive, so length - 1 decrypts exactly the bytes read.
				ScrambledInputStream.decodeBytes(buffer, 0, length - 1);
			}
			int blockEnd = codec.decode(buffer, length, encoding, codec.decodeBuffer, 0, windowSize);
			// flag bit stored along with the piece offset
			int blockIndex = pool.appendPiece(blockEnd, 268435456);
			// Keeps only the low 16 bits of the offset word, which is the start position inside
			// the piece; getPiece reads the piece number from the bits above.
			int blockOffset = pool.toUnsigned(blockIndex);
			short[] piece = (short[]) pool.getPiece(blockIndex);
			System.arraycopy(codec.decodeBuffer, 0, piece, blockOffset, blockEnd);

			// Cached only after the copy succeeds, so a range whose read throws is tried again on
			// the next call.
			offsetMap.putLongInt(keyLong, blockIndex);

			return blockIndex;
		} else {
			return existingBlockIndex;
		}
	}
}
