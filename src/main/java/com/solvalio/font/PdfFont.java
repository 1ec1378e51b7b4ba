/*
 * Stands for a named font backed by a font program resource on the classpath, with an AWT Font to
 * fall back on. createGlyph is the entry point: on its first call it loads the program once, then
 * builds a ProgramFont from it. If loading failed, it builds an AwtFont from the fallback Font at
 * the requested size. A missing encoding is taken from the program's built-in encoding, or
 * otherwise chosen by font name. The method is synchronized so that the lazy load and the
 * programLoaded flag change together.
 */
package com.solvalio.font;

import com.solvalio.font.type1.support.Encoding;
import com.solvalio.font.type1.support.FontProgram;
import com.solvalio.pdf.PDFException;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class PdfFont {
	private String fontName;
	private String resourcePath;
	private boolean programLoaded;
	private FontProgram fontProgram;
	private Font font;
	/**
	 * True until setFont replaces the constructor's font.
	 */
	private boolean defaultFont;
	private FontDescriptor fallbackDescriptor;
	
	/**
	 * Creates a new PdfFont
	 */
	public PdfFont(String fontName, String resourcePath, Font font, FontDescriptor descriptor) {
		this.fontName = fontName;
		this.resourcePath = resourcePath;
		this.font = font;
		defaultFont = true;
		programLoaded = false;
		fallbackDescriptor = descriptor;
	}
	
	public void setFont(Font font2) {
		font = font2;
		defaultFont = false;
	}

	public Font getFont() {
		return font;
	}

	public String getFontName() {
		return fontName;
	}

	public boolean isDefaultFont() {
		return defaultFont;
	}

	public synchronized BaseFont createGlyph(String name, float size, Encoding encodingTable, FontDescriptor descriptor) {
		if (fontProgram == null && !programLoaded) {
			// The flag is set before loading, so a load that returns null is never tried again.
			programLoaded = true;
			fontProgram = loadFontProgram(resourcePath);
		}

		if (fontProgram != null) {
			// getDefaultEncoding returns null when the program can't supply its encoding, so
			// ProgramFont may still get a null encoding.
			if (encodingTable == null) {// Use the font program's built-in
										// encoding
				encodingTable = getDefaultEncoding();
			}
			return new ProgramFont(fontProgram, size, name, encodingTable, descriptor);
		} else {
			// Without the program, its built-in encoding is that of the standard font it stands for.
			if (encodingTable == null)
				encodingTable = Encoding.forName("symbol".equals(fontName) ? "Symbol" : "zapfdingbats".equals(fontName) ? "ZapfDingbats" : "StandardEncoding");
			// Only the exact lowercase names "symbol" and "zapfdingbats" get their own encodings;
			// this path uses fallbackDescriptor, not the descriptor argument.
			return new AwtFont(font.deriveFont(size), name, encodingTable, fallbackDescriptor);
		}
	}
	
	private Encoding getDefaultEncoding() {
		try {
			return fontProgram.getBuiltInEncoding();
		} catch (PDFException e) {}
		return null;
	}

	private FontProgram loadFontProgram(String  fontPath) {
		FontProgram program;
		try {
			// The path must be absolute (start with '/') to be found on the classpath.
			InputStream in = PdfFont.class.getResourceAsStream(fontPath);
			// A missing resource, like any exception below, gives null, which sends createGlyph to
			// the AWT fallback.
			if(in==null) {
				return null;
			}
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] bytes = new byte[10240];
			int ct = in.read(bytes);
			// read returns -1 at end of stream, which ends the loop; the whole resource is copied
			// into memory before FontProgram parses it.
			while(ct > 0){
				bo.write(bytes, 0, ct);
				ct = in.read(bytes);
			}
			in.close();
			ByteArrayInputStream bi = new ByteArrayInputStream(bo.toByteArray());
			bo.close();
			program = new FontProgram(bi, true);
			
		} catch(Exception e) {
			return null;
		}
		return program;
	}
	
}
