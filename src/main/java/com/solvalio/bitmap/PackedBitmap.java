/*
 * Stores a 1-bit-per-pixel bitmap row by row, with each row padded to whole bytes and the leftmost
 * pixel in the most significant bit; a set bit is black through PALETTE. Pixels arrive from a
 * BitmapLoader or from setPixel. drawBitmap merges another bitmap: the OR case at non-negative
 * offsets runs byte-wise, and other cases go through per-pixel combineBitmap. getPackedWord gives
 * the encoder 32-bit slices of a row. setSize reallocates and clears data, so it must come before
 * any pixel is written.
 */
package com.solvalio.bitmap;

import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.util.Arrays;

import com.solvalio.jbig2.error.Jbig2Exception;

public class PackedBitmap {
	public static final int OP_OR = 0;
	public static final int OP_AND = 1;
	public static final int OP_XOR = 2;
	public static final int OP_XNOR = 3;
	public static final int OP_REPLACE = 4;

	public int width, height, rowBytes;
	public byte[] data;

	/**
	 * Index 0 is 0xFF in every channel (white) and index 1 is 0, so a set bit shows as black.
	 */
	private static byte[] paletteBytes = new byte[] { -1, 0 };
	public static IndexColorModel PALETTE = new IndexColorModel(1, 2, paletteBytes, paletteBytes, paletteBytes) {
		public int getTransparency() {
			return Transparency.BITMASK;
		}
	};

	public PackedBitmap(int w, int h) {
		setSize(w, h);
	}

	public PackedBitmap(Image img) throws Jbig2Exception {
		BitmapLoader bl = new BitmapLoader();
		bl.load(img, this);
	}

	public void setSize(int w, int h) {
		width = w;
		height = h;

		// Rows round up to whole bytes: width 13 gives rowBytes 2, with the last 3 bits of each
		// row as padding.
		rowBytes = (int) Math.ceil(((double) width) / 8.0);
		data = new byte[rowBytes * height];
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getRowBytes() {
		return rowBytes;
	}

	public void setPixel(int x, int y, boolean b) {
		if (x < 0 || x >= width || y < 0 || y >= height)
			return;

		// Example: x 10, y 2 and rowBytes 3 give byte 7 and shift 5. rmask has only bit 5 clear,
		// so the old bit is cleared before the new one is ORed in.
		int byteno = (y * rowBytes) + (x / 8);
		int shift = 7 - (x % 8);

		int rmask = 1 << shift ^ 0xff;
		data[byteno] &= rmask;
		data[byteno] |= (b ? 1 : 0) << shift;
	}

	public int getPixel(int x, int y) {
		if (x < 0 || x >= width || y < 0 || y >= height)
			return 0;

		int byteno = (y * rowBytes) + (x / 8);
		int shift = 7 - (x % 8);

		return (data[byteno] >> shift) & 1;
	}

	public void fill(boolean b) {
		int filler = b ? 0xff : 0;
		Arrays.fill(data, (byte) filler);
	}

	public BufferedImage toBufferedImage() {
		BufferedImage ret = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, PALETTE);
		ret.setData(Raster.createPackedRaster(new DataBufferByte(data, data.length), width, height, 1, null));
		return ret;
	}

	public void drawBitmap(PackedBitmap bm, int xo, int yo, int op) {
		// only OR at non-negative offsets is done byte-wise, everything else goes pixel by pixel
		if (op != OP_OR || xo < 0 || yo < 0) {
			combineBitmap(bm, xo, yo, op);
			return;
		}

		int srcw = bm.getWidth(), srch = bm.getHeight();

		if (xo < 0) {
			srcw += xo;
			xo = 0;
		}
		if (yo < 0) {
			srch += yo;
			yo = 0;
		}

		srcw = xo + srcw < width ? srcw : width - xo;
		srch = yo + srch < height ? srch : height - yo;

		// byte0 and byte1 are the destination byte columns of the first and last copied pixel, and
		// left is the bit offset of xo inside byte0.
		int byte0 = xo >> 3, byte1 = (xo + srcw - 1) >> 3;
		int left = xo & 7;
		int src = 0, dst;
		int slin = src, dlin = dst = yo * rowBytes + (xo >> 3);

		byte mask;

		if (byte0 == byte1) {
			// The clipped row fits in one destination byte. mask keeps the top srcw bits of the
			// source byte (srcw 3 gives 256 - 32 = 0xE0), and that result is shifted right by
			// left.
			mask = (byte) (256 - (256 >> srcw));
			for (int y = 0; y < srch; ++y) {
				data[dst] |= ((bm.data[src] & mask) & 0xff) >> left;
				dst += rowBytes;
				src += bm.rowBytes;
			}
			return;
		}

		if (left == 0) {
			// In the byte-aligned case, full bytes are ORed unchanged and only the last byte is
			// masked to its leading srcw & 7 bits; srcw 13 gives 0xF8.
			mask = (srcw & 7) != 0 ? (byte) (256 - (1 << (8 - (srcw & 7)))) : (byte) 0xff;
			for (int y = 0; y < srch; ++y) {
				for (int x = byte0; x < byte1; ++x) {
					data[dst++] |= bm.data[src++];
				}
				data[dst] |= bm.data[src] & mask;

				src = slin += bm.rowBytes;
				dst = dlin += rowBytes;
			}
			return;
		}

		// ispill is true when the destination span needs one more byte than the source row has.
		// Example: xo 5 and srcw 8 give one source byte and two destination bytes. tmask = (256 -
		// 8) >> 3 = 0x1F then carries the source byte's low 5 bits into the top of the second
		// destination byte.
		boolean ispill = ((srcw + 7) >> 3) < (((xo + srcw + 7) >> 3) - (xo >> 3));

		// mask picks the top 8 - left bits of a source byte, which go to the low end of the
		// current destination byte. ~mask picks the low left bits, which go to the top of the next
		// destination byte.
		mask = (byte) (256 - (1 << left));
		byte tmask;
		if (ispill) {
			tmask = (byte) (256 - (256 >> ((xo + srcw) & 7)) >> (8 - left));
		} else
			tmask = (byte) (256 - (256 >> (srcw & 7)));

		for (int y = 0; y < srch; ++y) {
			data[dst] |= ((bm.data[src] & mask) & 0xff) >> left;
			++dst;

			for (int x = byte0; x < byte1 - 1; ++x) {
				data[dst] |= ((bm.data[src] & ~mask) & 0xff) << (8 - left);
				++src;
				data[dst] |= ((bm.data[src] & mask) & 0xff) >> left;
				++dst;
			}
			if (ispill)
				data[dst] |= ((bm.data[src] & tmask) & 0xff) << (8 - left);
			else
				data[dst] |= ((((bm.data[src] & ~mask) & 0xff) << (8 - left))) | ((bm.data[src + 1] & tmask) & 0xff)
						>> left;

			src = slin += bm.rowBytes;
			dst = dlin += rowBytes;
		}
	}

	private void combineBitmap(PackedBitmap bm, int xo, int yo, int op) {
		int srcw = bm.getWidth(), srch = bm.getHeight();
		int sxo = 0, syo = 0;

		// A negative offset skips that many leading source columns or rows. For example, xo -3
		// starts reading at source column 3 and shortens the width by 3.
		if (xo < 0) {
			srcw += xo;
			sxo = -xo;
			xo = 0;
		}
		if (yo < 0) {
			srch += yo;
			syo = -yo;
			yo = 0;
		}

		if ((xo + srcw) >= width)
			srcw = width - xo;
		if ((yo + srch) >= height)
			srch = height - yo;

		for (int y = 0; y < srch; ++y) {
			for (int x = 0; x < srcw; ++x) {
				int p1 = bm.getPixel(x + sxo, y + syo);
				int p2 = getPixel(x + xo, y + yo);
				int o = 0;

				switch (op) {
				case OP_OR:
					o = p1 | p2;
					break;
				case OP_AND:
					o = p1 & p2;
					break;
				case OP_XOR:
					o = p1 ^ p2;
					break;
				case OP_XNOR:
					o = (~p1) ^ p2;
					break;
				case OP_REPLACE:
					o = p1;
					break;
				}

				setPixel(xo + x, yo + y, (o & 1) != 0);
			}
		}
	}

	public long getPackedWord(int line, int word) {
		long ret = 0;
		// Packs bytes word*4 to word*4+3 of the row big-endian, reading bytes past rowBytes as 0.
		// For example, rowBytes 5 and word 1 give data[4] << 24.
		for (int idx = word * 4; idx < (word * 4 + 4); ++idx) {
			ret <<= 8;
			if (idx < rowBytes)
				ret |= (data[line * rowBytes + idx] & 0xff);
		}
		return ret;
	}
}
