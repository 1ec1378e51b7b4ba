/*
 * Lookup-table function: the stream body holds samples packed at BitsPerSample bits each, laid out
 * over a grid whose dimensions come from Size. evaluate clamps each input to Domain, maps it
 * through Encode onto grid coordinates, and takes the samples at the truncated coordinates. It
 * then maps each sample through Decode and clips it to Range. Encode defaults to 0 through Size-1
 * for each input, and Decode defaults to Range.
 */
package com.solvalio.function;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.PdfUtil2;

public class SampledFunction extends Function {

	private int[] sizes;
	private int maxSampleValue;
	private int bitsPerSample;
	private int order;
	private float[][] encodeRanges;
	private float[][] decodeRanges;
	private byte[] samples;
	
	private static final String SIZE_KEY = "Size";
	private static final String BITS_PER_SAMPLE_KEY = "BitsPerSample";
	private static final String ORDER_KEY = "Order";
	private static final String ENCODE_KEY = "Encode";
	private static final String DECODE_KEY = "Decode";
	

	public SampledFunction(PdfStream stream) throws PDFException {
		super(stream);

		samples = stream.decodeData();

		PdfArray sizesArray = (PdfArray) PdfObject.dereference(stream.getIgnoreCase(SIZE_KEY));
		sizes = new int[sizesArray.size()];

		for (int i = 0; i < sizesArray.size(); i++) {
			sizes[i] = PdfUtil2.toInt(sizesArray.get(i));
		}

		bitsPerSample = PdfUtil2.toInt(stream.getIgnoreCase(BITS_PER_SAMPLE_KEY));
		// The largest raw sample value; for example 8 bits gives 255. It is the top of the input
		// interval when samples are decoded.
		maxSampleValue = (int) Math.pow(2, bitsPerSample) - 1;
		// Order defaults to 1 when absent and is exposed through getOrder.
		if (stream.getIgnoreCase(ORDER_KEY) != null) {
			order = PdfUtil2.toInt(stream.getIgnoreCase(ORDER_KEY));
		}
		else {
			order = 1;
		}

		encodeRanges = parseRangePairs((PdfArray) PdfObject.dereference(stream.getIgnoreCase(ENCODE_KEY)));
		if (encodeRanges == null) {
			encodeRanges = new float[sizes.length][2];

			for (int i = 0; i < sizes.length; i++) {
				encodeRanges[i][0] = 0;
				encodeRanges[i][1] = sizes[i] - 1;
			}
		}

		decodeRanges = parseRangePairs((PdfArray) PdfObject.dereference(stream.getIgnoreCase(DECODE_KEY)));
		if (decodeRanges == null) {
			decodeRanges = range;
		}
	}

	/**
	 * Linear map of x from [xMin, xMax] to [yMin, yMax]; for example 0.5 from [0,1] to [0,10]
	 * gives 5.
	 */
	protected float interpolate(float x, float xMin, float xMax, float yMin, float yMax) {
		return yMin + (x - xMin) * (yMax - yMin) / (xMax - xMin);
	}

	public float[] evaluate(float[] input) {
		float[] output = new float[domain.length];

		for (int i = 0; i < domain.length; i++) {
			output[i] = Math.min(Math.max(input[i], domain[i][0]), domain[i][1]);
			output[i] = interpolate(output[i], domain[i][0], domain[i][1], encodeRanges[i][0], encodeRanges[i][1]);
			// Clamping to 0 through Size-1 keeps the coordinate inside the grid even when Encode
			// reaches past it.
			output[i] = Math.min(Math.max(output[i], 0), sizes[i] - 1);
		}

		// Coordinates are truncated, so the lower grid point is used. The first dimension varies
		// fastest: with Size [4 3], coordinates (2,1) give 2 + 1*4 = 6.
		int index = (int) output[0];
		int stride = 1;

		for (int dim = 1; dim < domain.length; dim++) {
			stride *= sizes[dim-1];
			index += (int) output[dim] * stride;
		}

		// Each grid point holds one sample per output, so the point index is scaled by the output
		// count before conversion to a bit position. For example index 6, 3 outputs and 4 bits
		// give bit 72, which is byte 9, offset 0.
		index = index * range.length;
		int byteIndex = (index * bitsPerSample) / 8; 
		int bitOffset = (index * bitsPerSample) % 8;
		
		float[] result = new float[range.length];
		
		for (int k = 0; k < range.length; k++) {
			result[k] = readSample(byteIndex, bitOffset);
			result[k] = interpolate(result[k], 0, maxSampleValue, decodeRanges[k][0], decodeRanges[k][1]);
			result[k] = Math.min(Math.max(result[k], range[k][0]), range[k][1]);
			
			// Moves past the sample just read, carrying whole bytes into byteIndex; for example
			// offset 4 plus 12 bits gives byte +2, offset 0.
			int nextOffset = bitOffset + bitsPerSample;
			byteIndex += nextOffset / 8;
			bitOffset = nextOffset % 8;
		}
		
		return result;
	}

	// Reads bitsPerSample bits, most significant first, starting at the given bit of the given byte
	private long readSample(int byteIndex, int bitOffset) {
		// Eight-bit samples are whole bytes, so they are read directly.
		if (bitsPerSample == 8) {
			if (!isInSamples(byteIndex)) {
				return 0;
			}
			return 0xFF & samples[byteIndex];
		}
		
		// The mask starts at the requested bit counted from the top (offset 3 gives 0x10) and
		// moves right, wrapping to the top bit of the next byte.
		int mask = 128 >> bitOffset;
		long val = 0;
		
		for (int b = 0; b < bitsPerSample; b++) {
			val = val << 1;
			
			if (isInSamples(byteIndex) && (samples[byteIndex] & mask) > 0) {
				val += 1;
			}
			
			mask = mask >> 1;
			
			if (mask == 0) {
				mask = 128;
				byteIndex++;
			}
		}
		
		return val;
	}
	
	// Bits that lie outside the sample data read as zero
	private boolean isInSamples(int byteIndex) {
		return samples != null && byteIndex >= 0 && byteIndex < samples.length;
	}
	
	public int getOrder() {
		return order;
	}
}
