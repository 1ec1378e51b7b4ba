package com.solvalio.pdf.parser;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The tokens of a PostScript calculator function and of a ToUnicode CMap, and
 * text in the codes of a standard font.
 */
class TokenizerTest {

	@Test
	void postScriptTokens() throws Exception {
		LookaheadReader in = new LookaheadReader(new ByteArrayInputStream(
				"{360 mul%degrees\n sin -.5 2{true}{false}ifelse}".getBytes(StandardCharsets.ISO_8859_1)));
		Tokenizer tokenizer = new Tokenizer();
		List<Object> tokens = new ArrayList<>();
		Object token;
		while (!((token = tokenizer.nextToken(in)) instanceof Tokenizer.EndOfStream))
			tokens.add(token);
		assertEquals(List.of("{", 360, "mul", "sin", -0.5, 2, "{", true, "}", "{", false, "}", "ifelse", "}"), tokens);
	}

	@Test
	void cmapKeywordsAreOperators() throws Exception {
		LookaheadReader in = new LookaheadReader(new ByteArrayInputStream(
				"1 beginbfchar <0041> <0042> endbfchar".getBytes(StandardCharsets.ISO_8859_1)));
		NamedObjectResolver parser = new NamedObjectResolver();
		assertEquals("1", parser.nextToken(in).toString());
		assertTrue(parser.nextToken(in).matches("beginbfchar"));
		parser.nextToken(in);
		parser.nextToken(in);
		assertTrue(parser.nextToken(in).matches("endbfchar"));
		assertTrue(parser.nextToken(in) instanceof com.solvalio.pdf.objects.BooleanObject);
	}

	@Test
	void winAnsiTextEncoding() {
		assertEquals("Caf\u00e9 \u0080", PdfTextEncoding.encode("Caf\u00e9 \u20ac"));
		assertNull(PdfTextEncoding.encode("\u4e2d"));
	}
}
