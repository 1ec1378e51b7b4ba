/*
 * The constructor runs the key schedule over a 256-entry permutation. process then XORs each byte
 * with the next keystream byte, so the same call both encrypts and decrypts.
 */
package com.solvalio.pdf.filters;

/**
 * The RC4 stream cipher of the standard security handler. Each instance
 * starts from its key, so one instance serves one string or stream.
 */
public class RC4Cipher {
	private final int[] state = new int[256];
	private int x, y;

	public RC4Cipher(byte[] key, int off, int len) {
		for (int i = 0; i < 256; i++)
			state[i] = i;
		for (int i = 0, j = 0; i < 256; i++) {
			// The key repeats across the 256 steps, so len must be at least 1.
			j = (j + state[i] + key[off + i % len]) & 0xFF;
			int t = state[i];
			state[i] = state[j];
			state[j] = t;
		}
	}

	/**
	 * Encrypts or decrypts in.length bytes into out, which may be in itself.
	 */
	public void process(byte[] in, byte[] out) {
		// x and y persist between calls, so consecutive calls continue one keystream.
		for (int i = 0; i < in.length; i++) {
			x = (x + 1) & 0xFF;
			y = (y + state[x]) & 0xFF;
			int t = state[x];
			state[x] = state[y];
			state[y] = t;
			out[i] = (byte) (in[i] ^ state[(state[x] + state[y]) & 0xFF]);
		}
	}
}
