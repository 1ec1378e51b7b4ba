/*
 * Runtime and OS helpers: the Java version split into numbers once at class load, OS detection by
 * os.name, opening files and URLs through platform commands, memory reporting and a sleep that
 * ignores interruption. openUrl normalises the URL and picks a launcher by OS; on Windows it uses
 * rundll32, on macOS open, and elsewhere the first browser that which finds.
 */
package com.solvalio.pdf.parser;

import com.solvalio.pdf.PDFException;

import java.io.File;
import java.text.DecimalFormat;
import java.util.StringTokenizer;

public class PlatformUtil {
	private static int javaMajor = 0, javaMinor = 0, javaPatch = 0;
	private static DecimalFormat decimalFormat = new DecimalFormat("0.00");
	
	public PlatformUtil() {
	}
	
	static {
		// Splits java.version on dots, commas and underscores and takes the first three tokens as
		// major, minor and patch; a missing token leaves 0.
		StringTokenizer st = new StringTokenizer(System.getProperty(
				"java.version"), ".,_");
		if (st.hasMoreTokens()) {
			javaMajor = PdfUtil2.toInt(st.nextToken());
		}
		if (st.hasMoreTokens()) {
			javaMinor = PdfUtil2.toInt(st.nextToken());
		}
		if (st.hasMoreTokens()) {
			javaPatch = PdfUtil2.toInt(st.nextToken());
		}
	}
	
	public static int getJavaMajor() {
		return javaMajor;
	}

	public static int getJavaMinor() {
		return javaMinor;
	}

	public static int getJavaPatch() {
		return javaPatch;
	}
	
	public static String getOsName() {
		return System.getProperty("os.name");
	}

	public static boolean isWindows() {
		// A case-insensitive substring test, so any os.name containing "windows" counts.
		if (System.getProperty("os.name").toLowerCase().indexOf("windows") == -1)
			return false;
		else
			return true;
	}

	public static boolean isMac() {
		if (System.getProperty("os.name").toLowerCase().indexOf("mac") == -1)
			return false;
		else
			return true;
	}

	public static String getJavaVersion() {
		return System.getProperty("java.version");
	}

	/**
	 * The file must exist; Windows gets a single command string, other systems get open on macOS
	 * or xdg-open, with the path as a separate argument.
	 */
	public static void openFile(File file) throws Exception {

		if (!file.exists())
			throw new PDFException("Could not find file: " + file.getPath());

		if (isWindows()) {
			Runtime.getRuntime()
					.exec(
							new StringBuffer("rundll32 url.dll,FileProtocolHandler ")
									.append(file.getAbsolutePath()).toString());

		}

		else {

			try {
				Runtime.getRuntime().exec(new String[] { isMac() ? "open" : "xdg-open",
						file.getAbsolutePath() });

			} catch (Throwable th) {
				throw new Exception("Unable to open browser: "
						+ th.getMessage());
			}

		}
	}

	public static void openUrl(String url) throws Exception {

		if (url == null)
			return;

		url = toHttpUrl(encodeUrl(url));

		if (PlatformUtil.isWindows()) {
			launchWindowsBrowser(url);
		} else {
			if (PlatformUtil.isMac()) {
				launchOpenCommand(url);
			} else {
				launchUnixBrowser(url);
			}
		}

	}

	// the url is handed to the default protocol handler as a single argument
	private static void launchWindowsBrowser(String url) throws Exception {

		try {
			Runtime.getRuntime().exec(
					new String[] { "rundll32", "url.dll,FileProtocolHandler", url });
		} catch (Throwable th) {
			throw (new Exception("Error launching browser"));
		}

	}

	private static void launchUnixBrowser(String url) throws Exception {

		String unixBrowsers[] = new String[] { "firefox", "opera", "konqueror",
				"epiphany", "mozilla", "netscape" };

		String browser = null;

		// Probes the names in list order with which and takes the first one whose exit code is 0.
		for (int count = 0; count < unixBrowsers.length && browser == null; count++)
			if (Runtime.getRuntime().exec(
					new String[] { "which", unixBrowsers[count] }).waitFor() == 0)
				browser = unixBrowsers[count];

		if (browser == null)
			throw new Exception("Could not find web browser");

		Runtime.getRuntime().exec(new String[] { browser, url });

	}

	private static void launchOpenCommand(String url) throws Exception {

		try {
			// Encoding again changes nothing, since no spaces are left after the first pass.
			Runtime.getRuntime().exec(new String[] {"open", encodeUrl(url)});
	
		} catch (Throwable th) {
			throw new Exception("Unable to open browser: " + th.getMessage());
		}
		
	}

	private static String toHttpUrl(String strUrl) {
		if (!strUrl.toLowerCase().startsWith("http:") && !strUrl.toLowerCase().startsWith("https:") && !strUrl.toLowerCase().startsWith("ftp:")
				&& !strUrl.toLowerCase().startsWith("file:") && !strUrl.toLowerCase().startsWith("mailto:"))
			strUrl = new StringBuffer("http://").append(strUrl)
					.toString();

		return strUrl;
	}

	private static String encodeUrl(String strUrl) {
		strUrl = strUrl.trim();

		StringBuffer sb = new StringBuffer();

		int index = 0;
		while (index < strUrl.length()) {
			if (strUrl.charAt(index)==' ') sb.append("%20");
			else sb.append(strUrl.charAt(index));
			
			index++;
		}

		return sb.toString();
	}
	
	public static void printMemoryUsage() {
		long used = Runtime.getRuntime().totalMemory()
				- Runtime.getRuntime().freeMemory();
		System.out.println(new StringBuffer().append(formatBytes(used)).append(
				" of ").append(formatBytes(Runtime.getRuntime().totalMemory()))
				.toString());
	}

	private static String formatBytes(long bytes) {
		// 512 gives "512b", 1536 gives "1.50kb" and 1048576 gives "1.00mb".
		if (bytes < 1024)
			return new StringBuffer().append(bytes).append("b").toString();
		else if (bytes < 1048576)
			return new StringBuffer().append(
					decimalFormat.format(((double) bytes) / 1024)).append("kb")
					.toString();

		return new StringBuffer().append(
				decimalFormat.format(((double) bytes) / (1024 * 1024))).append(
				"mb").toString();

	}
	
	public static void sleep(long millis) {
		// An interrupt ends the sleep early and is not passed on.
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {}
	}
}
