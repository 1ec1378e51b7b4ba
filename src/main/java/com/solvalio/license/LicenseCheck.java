/*
 * Keeps one static licence level for the whole process and sets it from a key string. applyKey
 * resets the level to 0, then tries three checks in order and stops at the first non-zero result:
 * a mode-bound key decrypted with KeyCipher, keys derived from each local network address, and a
 * key derived from the local host name. verifyAppletHost and checkDateKey set the level directly
 * by other routes, and isUnlicensed and getLevel read it. Every derivation relies on
 * java.util.Random giving the same sequence for the same seed, so the same inputs always produce
 * the same expected key.
 */
package com.solvalio.license;

import java.applet.Applet;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Random;

/**
 * Methods for license checking
 */
public final class LicenseCheck {
	/**
	 * Number of values drawn and thrown away from each generator before the one that is used;
	 * getMaxLevel also reports it.
	 */
	public static final int ROUNDS = 10;
	
	/**
	 * This is used as a checksum pad for all keys
	 */
	private static final byte CHECK_BYTE = 0x31;
	private static final int SEED_MULTIPLIER = 695695;

	/**
	 * The current license level, 0 means unlicensed
	 */
	private static int licenseLevel = 0;

	public static final int MODE_FLAG = 2;

	private static final String Debug = "Debug";
	/**
	 * Read once when the class loads, so setting the system property later has no effect.
	 */
	private static final boolean debugEnabled = "true".equals(System.getProperty(Debug));

	/**
	 * Set from the EchoContent system property.
	 */
	private static final String EchoContent = "EchoContent";
	/**
	 * Public and not final, so unlike debugEnabled it can be changed at run time.
	 */
	public static boolean echoContent = "true".equals(System.getProperty(EchoContent));

	public static final boolean isDebugAndEcho() {
		// True only when both system properties were the string "true".
		return ((debugEnabled) && (echoContent)) ? true : false;
	}

	public static final int getLevel() {
		return licenseLevel;
	}

	public static final int getMaxLevel() {
		return ROUNDS;
	}

	/**
	 * Determines whether the library is unlicensed.
	 */
	public static boolean isUnlicensed() {
		// Any non-zero level counts as licensed, whichever check set it.
		return (licenseLevel == 0) ? true : false;
	}

	public static final boolean isDebug() {
		return debugEnabled;
	}

	/**
	 * Decodes a 16 hex digit key for the given product mode and returns the level it carries, or 0 if the key is not
	 * valid.
	 */
	private static final int decodeKey(String key, byte mode) {
		// Keys of any other length are rejected before parsing. A 16-character key with non-hex
		// digits makes Integer.parseInt below throw NumberFormatException, which is not caught
		// here or in applyKey.
		if (key.length() != 16)
			return 0;

        // derive the cipher key from a generator seeded with the mode
        Random rand = new Random( 0xa9d8f0000L | (((long)mode&0xff) << 8) | CHECK_BYTE );
        // The generator seed depends only on the mode, so each mode always produces the same
        // cipher key.
        for ( int i = 0; i < ROUNDS; i++ )
            rand.nextLong();
        long seed = rand.nextLong();

        // create the key
        byte[] encKey = new byte[8];
		// Splits the long into 8 bytes, most significant first.
		encKey[0] = (byte) ((seed & 0xff00000000000000L) >> 56);
		encKey[1] = (byte) ((seed & 0x00ff000000000000L) >> 48);
		encKey[2] = (byte) ((seed & 0x0000ff0000000000L) >> 40);
		encKey[3] = (byte) ((seed & 0x000000ff00000000L) >> 32);
		encKey[4] = (byte) ((seed & 0x00000000ff000000L) >> 24);
		encKey[5] = (byte) ((seed & 0x0000000000ff0000L) >> 16);
		encKey[6] = (byte) ((seed & 0x000000000000ff00L) >> 8);
		encKey[7] = (byte) ((seed & 0x00000000000000ffL) >> 0);
        KeyCipher kc = new KeyCipher( encKey, 0, 8 );

		byte[] k = new byte[8];
		// Hex pairs are read out of order: counting 2-digit pairs from 0, k[0] to k[7] take pairs
		// 0, 7, 2, 6, 1, 5, 3, 4.
		k[0] = (byte) Integer.parseInt(key.substring(0, 2), 16);
		k[1] = (byte) Integer.parseInt(key.substring(14, 16), 16);
		k[2] = (byte) Integer.parseInt(key.substring(4, 6), 16);
		k[3] = (byte) Integer.parseInt(key.substring(12, 14), 16);
		k[4] = (byte) Integer.parseInt(key.substring(2, 4), 16);
		k[5] = (byte) Integer.parseInt(key.substring(10, 12), 16);
		k[6] = (byte) Integer.parseInt(key.substring(6, 8), 16);
		k[7] = (byte) Integer.parseInt(key.substring(8, 10), 16);
		
		// Decrypts in place, using the same array as both input and output.
		kc.decrypt(k, k );
		// After decryption k[3] must equal the mode and k[4] must equal CHECK_BYTE; a mismatch in
		// either returns 0.
		if (mode != k[3])
			return 0;
		if (CHECK_BYTE != k[4])
			return 0;
		byte lv = k[5];
		// int arithmetic: the seed product may overflow before widening
		int factor = (unsigned(k[6]) << 8) + unsigned(k[7]);
		// Example: a factor of 258 gives the seed 258 * 695695 = 179489310.
		rand = new Random(factor * SEED_MULTIPLIER);
		// The unsigned level byte, 0 to 255, sets how many values are skipped, so the check value
		// depends on both the level and the factor.
		for (int i = 0; i < unsigned(lv); i++) {
			rand.nextLong();
		}
		// Only the low 24 bits are kept, to match the three bytes assembled on the next line.
		long keyValid = rand.nextLong() & 0x0000000000FFFFFFL;
		// k[0] is the high byte: 0x12, 0x34 and 0x56 give 0x123456.
		long keyComp = (unsigned(k[0]) << 16) + (unsigned(k[1]) << 8) + unsigned(k[2]);

		if (keyComp != keyValid) {
			return 0;
		}

		// On success the result is the level byte read as unsigned, so a level byte of 0 gives the
		// same result as a rejected key.
		return unsigned(lv);
	}

	/**
	 * Sets the license level if the given key matches the host of the applet's document base.
	 * 
	 * @param key
	 *            A key generated based on the host name.
	 * @param mode
	 *            The product code
	 */
	public static final void verifyAppletHost(String key, byte mode, Applet app) {
		// The host of the page that holds the applet goes through the same derivation that
		// checkHostKey uses for the local host name.
		String codebaseHost = app.getDocumentBase().getHost();

		// extract the trash level from the key
		byte trash = (byte) Integer.parseInt(key.substring(2, 4), 16);

		// build the key that should match the one sent in
		String hostNameKey = keyFromHostName(codebaseHost, trash);

		// Hex digits 2 and 3 are left out of the comparison because they carry the skip count,
		// which also becomes the level. The rest must match exactly, and Long.toHexString gives
		// lowercase, so uppercase hex digits fail to match.
		if (key.substring(0, 2).equals(hostNameKey.substring(0, 2)) && key.substring(4).equals(hostNameKey.substring(4)))
			licenseLevel = unsigned(trash);
	}

	/**
	 * Sets the license level from the given key, trying a product key, then the network addresses and then the host
	 * name of this machine.
	 * 
	 * @param key
	 *            A license key
	 * @param mode
	 *            The product code
	 */
	public static final void applyKey(String key, byte mode) {
		// Resetting first means a null or rejected key leaves the library unlicensed, even if an
		// earlier key was accepted.
		licenseLevel = 0;
		if (key == null)
			return;
		
		// Decode a key if it is generated for the product
		licenseLevel = decodeKey(key, mode);
		if (licenseLevel != 0)
			return;
		
		// Check network keys
		licenseLevel = checkNetworkKey(key);
		if (licenseLevel != 0)
			return;

		// Check host name
		licenseLevel = checkHostKey(key);
		if (licenseLevel != 0)
			return;

	}

	/**
	 * Checks a key derived from the current date, also accepting the previous day.
	 */
	public static final boolean checkDateKey(String key) {
		// Null key means no valid key
		if (key == null)
			return false;
		try {
			long mod = 42458;
			long val = 237251252677059L;

			Random the;

			GregorianCalendar date = new GregorianCalendar();
			// Year times 1000 plus day of year, so day 45 of year Y gives Y * 1000 + 45 and the
			// expected value changes each day.
			long yeardate = (date.get(Calendar.YEAR) * 1000) + date.get(Calendar.DAY_OF_YEAR);
			the = new Random(yeardate);
			// pop off top Rounds...
			for (int p = 0; p < ROUNDS; p++)
				the.nextInt();

			// The key must be hex that fits in a signed long, or parsing throws and the catch
			// returns false. The key passes when the key minus the generator value minus val is an
			// exact multiple of mod.
			long compVal = (Long.parseLong(key, 16) - the.nextInt() - val) % mod;
			if (compVal == 0) {
				// Sets the level to 3 as a side effect, as well as returning true.
				licenseLevel = 3;
				return true;
			}
			// attempt to allow a day lag...
			date.add(Calendar.DAY_OF_YEAR, -1);
			// Calendar.add rolls over the year boundary, so day 1 is checked against the last day
			// of the previous year.
			yeardate = (date.get(Calendar.YEAR) * 1000) + date.get(Calendar.DAY_OF_YEAR);
			the = new Random(yeardate);
			// pop off top Rounds...
			for (int p = 0; p < ROUNDS; p++)
				the.nextInt();

			long compValPrev = (Long.parseLong(key, 16) - the.nextInt() - val) % mod;

			if (compValPrev == 0) {
				licenseLevel = 3;
				return true;
			}

			licenseLevel = 0;
			return false;
		} catch (Throwable t) {
			// Any exception, including a parse failure, clears the level.
			licenseLevel = 0;
			return false;
		}
	}

	/**
	 * Compares the given key with the keys built from the addresses of all network interfaces of this machine. Returns the
	 * level carried by the key on a match, otherwise 0.
	 */
	@SuppressWarnings("unchecked")
	private static final int checkNetworkKey(String key) {
		if (key == null)
			return 0;
		try {
			// The skip count comes from hex digits 2 and 3, at the same position the host-name
			// checks use.
			byte trash = (byte) Integer.parseInt(key.substring(2, 4), 16);
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			while (networkInterfaces.hasMoreElements()) {
				// Every address of every interface is tried in turn until one matches.
				NetworkInterface ni = (NetworkInterface) networkInterfaces.nextElement();
				Enumeration<InetAddress> inetAddresses = ni.getInetAddresses();
				while (inetAddresses.hasMoreElements()) {
					InetAddress ia = (InetAddress) inetAddresses.nextElement();
					byte[] ipBytes = ia.getAddress();
					// keyFromAddress reads only the first four bytes, so a longer address is keyed
					// by its first four bytes.
					String ipKey = keyFromAddress(ipBytes, trash);
					if (key.substring(0, 2).equals(ipKey.substring(0, 2)) && key.substring(4).equals(ipKey.substring(4)))
						return unsigned(trash);
				}
			}
		} catch (Throwable t) {
			// do nothing on exception
		}

		// Reached when nothing matched or anything threw, since the catch above swallows every
		// Throwable.
		return 0;
	}

	/**
	 * Compares the given key with the key built from this computer's host name. Returns the level carried by the key on a
	 * match, otherwise 0.
	 */
	private static final int checkHostKey(String key) {
		try {
			InetAddress localHost = InetAddress.getLocalHost();
			String ourHostname = localHost.getHostName();

			// Only UnknownHostException is caught here, so a bad hex pair throws
			// NumberFormatException back through applyKey.
			byte trash = (byte) Integer.parseInt(key.substring(2, 4), 16);

			String hostNameKey = keyFromHostName(ourHostname, trash);

			if (key.substring(0, 2).equals(hostNameKey.substring(0, 2)) && key.substring(4).equals(hostNameKey.substring(4)))
				return unsigned(trash);

		} catch (UnknownHostException uhe) {
			return 0;
		}

		return 0;
	}

	/**
	 * Builds a 16 hex digit key from the first four bytes of an address.
	 * 
	 * @param b10AddressBytes
	 *            the address bytes from getAddress()
	 * @param trash
	 *            number of extra values skipped in the generator
	 */
	private static final String keyFromAddress(byte[] b10AddressBytes, byte trash) {
		// The four bytes are packed most significant first; bytes 1, 2, 3, 4 give the seed
		// 0x01020304.
		long buildKey = (unsigned(b10AddressBytes[0]) << 24) | (unsigned(b10AddressBytes[1]) << 16) | (unsigned(b10AddressBytes[2]) << 8) | unsigned(b10AddressBytes[3]);

		Random rand = new Random(buildKey);
		// read past the first Rand's + trash
		for (int i = 0; i < ROUNDS + unsigned(trash); i++) {
			// Skips ROUNDS plus the unsigned trash value; trash 0x05 skips 15 values.
			rand.nextLong();
		}

		// toHexString treats the long as unsigned and drops leading zeros, so the loop below pads
		// the result to exactly 16 digits.
		String hexString = Long.toHexString(rand.nextLong());

		while (hexString.length() < 16) {
			hexString = "0" + hexString;
		}

		return hexString;
	}

	/**
	 * Builds a 16 hex digit key from a host name.
	 * 
	 * @param hostName
	 *            the host name
	 * @param trash
	 *            number of extra values skipped in the generator
	 */
	private static final String keyFromHostName(String hostName, byte trash) {
		// ignore case for host names
		String lcHostName = hostName.toLowerCase();

		// Uses String.hashCode of the lowercased name, so names that differ only in case get the
		// same key.
		int hostNameHash = lcHostName.hashCode();

		Random rand = new Random(hostNameHash);
		// read past the first Rand's, plus whatever is in unsigned trash
		for (int i = 0; i < ROUNDS + unsigned(trash); i++) {
			rand.nextLong();
		}

		String hexString = Long.toHexString(rand.nextLong());

		while (hexString.length() < 16) {
			hexString = "0" + hexString;
		}

		return hexString;
	}

	/**
	 * Treats a byte as an unsigned byte.
	 * 
	 * @param value
	 *            is the byte we want to retrieve unsigned values of
	 * @return the unsigned value of the value passed in.
	 */
	private static int unsigned(byte value) {
		// Example: (byte) 0xF0 is -16 as a signed byte and 240 after masking.
		return value & 0xff;
	}
}
