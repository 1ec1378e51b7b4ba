/*
 * Builds image XObject streams in memory, decodes them through RenderContext's image cache and
 * checks pixel colours. The source bytes come from ImageIO writers, the project's JBIG2 arithmetic
 * encoder wrapped in hand-written segments, and a bit string of CCITT Group 4 codes. One test
 * passes a raster straight to RawImage.decodeRaster instead. Colours are compared with a tolerance
 * because several codecs are lossy.
 */
package com.solvalio.image;

import static com.solvalio.function.PdfObjects.parse;
import static com.solvalio.function.PdfObjects.stream;
import static org.junit.jupiter.api.Assertions.*;

import com.solvalio.bitmap.PackedBitmap;
import com.solvalio.jbig2.ArithmeticEncoder;
import com.solvalio.jbig2.EncoderState;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.render.RenderContext;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Image XObjects decoded by ImageFactory through their filters: DCT, JBIG2 and CCITT.
 */
class ImageDecodeTest {

	static BufferedImage decode(String dict, byte[] data) throws Exception {
		PdfStream image = (PdfStream) parse(stream("/Type /XObject /Subtype /Image " + dict,
				new String(data, StandardCharsets.ISO_8859_1)));
		RenderContext rc = new RenderContext();
		PdfImage pdfImage = rc.getImageCache().getImage(image, null, rc);
		// A PlaceholderImage result counts as a failed decode, so no pixel check ever runs on it.
		assertFalse(pdfImage instanceof PlaceholderImage);
		return pdfImage.getImage();
	}

	static void assertColor(int expected, BufferedImage image, int x, int y) {
		Color want = new Color(expected), got = new Color(image.getRGB(x, y));
		// Each channel may differ by at most 23, which allows for JPEG ringing: red 255 decoded as
		// 240 passes, 230 fails.
		assertTrue(Math.abs(want.getRed() - got.getRed()) < 24 && Math.abs(want.getGreen() - got.getGreen()) < 24
				&& Math.abs(want.getBlue() - got.getBlue()) < 24, "at " + x + "," + y + ": " + got);
	}

	@Test
	void dctImage() throws Exception {
		BufferedImage source = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = source.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 8, 8);
		g.setColor(Color.blue);
		g.fillRect(8, 0, 8, 8);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(source, "jpeg", jpeg);

		BufferedImage rgb = decode("/Width 16 /Height 8 /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode", jpeg.toByteArray());
		assertEquals(16, rgb.getWidth());
		// The samples sit well away from the red/blue edge at x 8, where JPEG blurs the colours.
		assertColor(0xff0000, rgb, 2, 4);
		assertColor(0x0000ff, rgb, 13, 4);

		// a four-component JPEG is CMYK: its raw samples go through the colour space
		java.awt.image.WritableRaster cmyk = java.awt.image.Raster.createInterleavedRaster(java.awt.image.DataBuffer.TYPE_BYTE, 8, 8, 4, null);
		// Each pixel is C 0, M 255, Y 0, with K 0 in the left half and K 255 in the right, so the
		// left half decodes to magenta and the right to black.
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++)
				cmyk.setPixel(x, y, new int[] { 0, 255, 0, x < 4 ? 0 : 255 });
		javax.imageio.ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		jpeg.reset();
		writer.setOutput(ImageIO.createImageOutputStream(jpeg));
		// The raster is written with no colour model, which yields a four-component JPEG.
		writer.write(null, new javax.imageio.IIOImage(cmyk, null, null), null);
		writer.dispose();
		BufferedImage fromCmyk = decode("/Width 8 /Height 8 /ColorSpace /DeviceCMYK /BitsPerComponent 8 /Filter /DCTDecode", jpeg.toByteArray());
		assertColor(0xff00ff, fromCmyk, 1, 4);
		assertColor(0x000000, fromCmyk, 6, 4);
	}

	/**
	 * Writes a JBIG2 segment header (four-byte number, type byte, referred-to count, one-byte page
	 * association, four-byte data length), then the data.
	 */
	static void segment(DataOutputStream out, int number, int type, byte[] data) throws Exception {
		out.writeInt(number);
		out.writeByte(type);
		out.writeByte(0); // no referred-to segments
		out.writeByte(1); // page 1
		out.writeInt(data.length);
		out.write(data);
	}

	@Test
	void jbig2Image() throws Exception {
		// a 20 x 6 bitmap: a diagonal and a block, coded as a generic region by the project's encoder
		PackedBitmap bitmap = new PackedBitmap(20, 6);
		for (int i = 0; i < 6; i++)
			bitmap.setPixel(i, i, true);
		for (int x = 12; x < 18; x++)
			for (int y = 1; y < 4; y++)
				bitmap.setPixel(x, y, true);
		EncoderState state = new EncoderState();
		// The encoder collects its output in state.output; flush ends the arithmetic code so the
		// last bits are in it before it is copied below.
		ArithmeticEncoder.encodeBitmap(state, bitmap, false);
		ArithmeticEncoder.flush(state);

		ByteArrayOutputStream page = new ByteArrayOutputStream();
		DataOutputStream p = new DataOutputStream(page);
		// Page information: width 20, height 6, both resolutions 0, then a flags byte and a
		// two-byte striping field, both zero.
		p.writeInt(20); p.writeInt(6); p.writeInt(0); p.writeInt(0); p.writeByte(0); p.writeShort(0);
		ByteArrayOutputStream region = new ByteArrayOutputStream();
		DataOutputStream r = new DataOutputStream(region);
		// Region segment information: the region is the whole 20 x 6 page at 0,0, followed by its
		// combination-operator byte.
		r.writeInt(20); r.writeInt(6); r.writeInt(0); r.writeInt(0); r.writeByte(0);
		r.writeByte(0); // arithmetic coding, template 0, no TPGDON
		r.write(new byte[] { 3, -1, -3, -1, 2, -2, -2, -2 });
		r.write(state.output.toByteArray());
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(data);
		// The page information segment comes first so that the page exists before the region is
		// drawn on it; end of page follows the region.
		segment(d, 0, 48, page.toByteArray());
		segment(d, 1, 39, region.toByteArray()); // immediate lossless generic region
		segment(d, 2, 49, new byte[0]);

		BufferedImage image = decode("/Width 20 /Height 6 /ColorSpace /DeviceGray /BitsPerComponent 1 /Filter /JBIG2Decode", data.toByteArray());
		// A set JBIG2 pixel must decode to black and a clear one to white; for example 0,0 on the
		// diagonal is black and 1,0 is white.
		for (int y = 0; y < 6; y++)
			for (int x = 0; x < 20; x++)
				assertEquals(bitmap.getPixel(x, y) == 1 ? 0 : 0xffffff, image.getRGB(x, y) & 0xffffff, x + "," + y);

		// as a stencil mask, which may leave out BitsPerComponent: black pixels are painted
		BufferedImage mask = decode("/Width 20 /Height 6 /ImageMask true /Filter /JBIG2Decode", data.toByteArray());
		// In the mask, alpha is 255 where the source pixel is set (3,3 is on the diagonal) and 0
		// where it is clear (3,4).
		assertEquals(255, mask.getRGB(3, 3) >>> 24);
		assertEquals(0, mask.getRGB(3, 4) >>> 24);
	}

	@Test
	void jpxImageWithoutColorSpace() throws Exception {
		BufferedImage source = new BufferedImage(8, 8, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = source.createGraphics();
		g.setColor(Color.green);
		g.fillRect(0, 0, 8, 4);
		ByteArrayOutputStream jpx = new ByteArrayOutputStream();
		// ImageIO.write returns false when no JPEG 2000 writer is installed, so this test needs
		// such a plugin on the classpath.
		assertTrue(ImageIO.write(source, "jpeg2000", jpx));
		// JPXDecode images take their colour space from the data
		BufferedImage image = decode("/Width 8 /Height 8 /Filter /JPXDecode", jpx.toByteArray());
		assertColor(0x00ff00, image, 3, 1);
		// Rows 4 to 7 were never painted and keep the image's zero fill, which reads as black.
		assertColor(0x000000, image, 3, 6);
	}

	@Test
	void ccittImage() throws Exception {
		// Group 4, 8 x 2: row 1 four white then four black (horizontal mode), row 2 the reverse
		// (horizontal mode, then vertical V0), then EOFB
		String bits = "001" + "1011" + "011" + "001" + "00110101" + "011" + "1" + "000000000001000000000001";
		// The 49 bits round up to 7 bytes. Bit i sets mask 0x80 >> (i % 8) in byte i / 8, most
		// significant bit first, and the spare low bits stay 0.
		byte[] data = new byte[(bits.length() + 7) / 8];
		for (int i = 0; i < bits.length(); i++)
			if (bits.charAt(i) == '1')
				data[i / 8] |= 0x80 >> (i % 8);
		// K -1 selects pure two-dimensional Group 4 coding.
		BufferedImage image = decode("/Width 8 /Height 2 /ColorSpace /DeviceGray /BitsPerComponent 1 /Filter /CCITTFaxDecode "
				+ "/DecodeParms << /K -1 /Columns 8 /Rows 2 >>", data);
		for (int x = 0; x < 8; x++) {
			assertEquals(x < 4 ? 0xffffff : 0, image.getRGB(x, 0) & 0xffffff, "row 0, " + x);
			assertEquals(x < 4 ? 0 : 0xffffff, image.getRGB(x, 1) & 0xffffff, "row 1, " + x);
		}
	}

	@Test
	void iccImageFollowsItsDecodeArray() throws Exception {
		// an inverted Decode turns 0 samples into full intensity: white
		java.awt.image.WritableRaster raster = java.awt.image.Raster.createInterleavedRaster(java.awt.image.DataBuffer.TYPE_BYTE, 2, 2, 3, null);
		com.solvalio.colorspace.ICCColorSpace srgb = new com.solvalio.colorspace.ICCColorSpace(java.awt.color.ICC_Profile.getInstance(java.awt.color.ColorSpace.CS_sRGB));
		// The raster is zero-filled. Each Decode pair 1 0 maps sample 0 to component 1 in all
		// three channels, so sRGB gives white at any pixel.
		assertColor(0xffffff, RawImage.decodeRaster(null, raster, 8, new double[] { 1, 0, 1, 0, 1, 0 }, srgb), 1, 1);
	}
}
