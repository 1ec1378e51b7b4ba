/*
 * Groups the mutable state that one arithmetic-encoding pass shares; callers update these public
 * fields directly and collect finished bytes through emit.
 */
package com.solvalio.jbig2;

import java.io.ByteArrayOutputStream;

/**
 * State of the arithmetic encoder (ArithmeticEncoder): the probability state of each 16-bit
 * context, the interval registers and the bytes written so far.
 */
public class EncoderState {
	public byte[] states = new byte[65536];
	public int range = 0x8000;
	public long low = 0;
	public int counter = 12;
	public byte buffer = 0;
	/** -1 until the first byte is formed, which is held back in buffer */
	public int bytesOut = -1;
	public ByteArrayOutputStream output = new ByteArrayOutputStream();

	/**
	 * Appends the held byte to the output.
	 */
	public void emit() {
		// ByteArrayOutputStream.write keeps only the low 8 bits, so the sign of buffer does not
		// matter.
		output.write(buffer);
	}
}
