package com.solvalio.function;

import static com.solvalio.function.PdfObjects.parse;
import static com.solvalio.function.PdfObjects.stream;
import static org.junit.jupiter.api.Assertions.*;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.IndirectRef;

import org.junit.jupiter.api.Test;

/**
 * The four function types, built by FunctionFactory from their PDF dictionaries and evaluated at
 * known points.
 */
class FunctionTest {

	static float[] eval(String function, float... input) throws Exception {
		return new FunctionFactory().getFunction(parse(function)).evaluate(input);
	}

	@Test
	void sampledFunctionPicksTheSampleOfEachInput() throws Exception {
		// 2 x 2 samples, first input varying fastest
		String f2 = stream("/FunctionType 0 /Domain [0 1 0 1] /Range [0 1] /Size [2 2] /BitsPerSample 8",
				"\u0000\u0040\u0080\u00ff");
		assertArrayEquals(new float[] { 0x40 / 255f }, eval(f2, 1, 0), 1e-4f);
		assertArrayEquals(new float[] { 0x80 / 255f }, eval(f2, 0, 1), 1e-4f);
		assertArrayEquals(new float[] { 1 }, eval(f2, 1, 1), 1e-4f);

		// 2 x 2 x 2 samples: the third input strides over 4 samples
		String f3 = stream("/FunctionType 0 /Domain [0 1 0 1 0 1] /Range [0 255] /Size [2 2 2] /BitsPerSample 8",
				"\u0000\u0001\u0002\u0003\u0004\u0005\u0006\u0007");
		assertArrayEquals(new float[] { 4 }, eval(f3, 0, 0, 1), 1e-3f);
		assertArrayEquals(new float[] { 7 }, eval(f3, 1, 1, 1), 1e-3f);
	}

	@Test
	void exponentialAndStitchingFunctions() throws Exception {
		String exp = "<< /FunctionType 2 /Domain [0 1] /C0 [0 0] /C1 [1 0.5] /N 2 >>";
		assertArrayEquals(new float[] { 0.25f, 0.125f }, eval(exp, 0.5f), 1e-5f);

		// 0..0.5 maps onto the first function, 0.5..1 onto the second, each encoded to 0..1
		String stitch = "<< /FunctionType 3 /Domain [0 1] /Bounds [0.5] /Encode [0 1 1 0] /Functions ["
				+ "<< /FunctionType 2 /Domain [0 1] /C0 [0] /C1 [1] /N 1 >> "
				+ "<< /FunctionType 2 /Domain [0 1] /C0 [10] /C1 [20] /N 1 >> ] >>";
		assertArrayEquals(new float[] { 0.5f }, eval(stitch, 0.25f), 1e-5f);
		assertArrayEquals(new float[] { 17.5f }, eval(stitch, 0.625f), 1e-5f);
	}

	@Test
	void postScriptCalculator() throws Exception {
		// the larger of two inputs, and 1 or 0 as it reaches 0.5
		String max = stream("/FunctionType 4 /Domain [0 1 0 1] /Range [0 1 0 1]",
				"{ 2 copy lt { exch } if pop dup 0.5 ge { 1 } { 0 } ifelse }");
		assertArrayEquals(new float[] { 0.7f, 1 }, eval(max, 0.2f, 0.7f), 1e-6f);
		assertArrayEquals(new float[] { 0.4f, 0 }, eval(max, 0.4f, 0.1f), 1e-6f);

		// integer division and remainder, then roll brings the pushed 10 to the bottom
		String divide = stream("/FunctionType 4 /Domain [0 10] /Range [0 10 0 10 0 10]",
				"{ cvi dup 3 mod exch 3 idiv 10 3 1 roll % comment\n }");
		assertArrayEquals(new float[] { 10, 1, 2 }, eval(divide, 7));

		// sqrt, sin in degrees, bitshift and index
		String math = stream("/FunctionType 4 /Domain [0 100] /Range [0 100 -1 1 0 100 0 100]",
				"{ sqrt 30 sin 1 3 bitshift 2 index }");
		assertArrayEquals(new float[] { 3, 0.5f, 8, 3 }, eval(math, 9), 1e-5f);

		assertThrows(PDFException.class, () -> eval(stream("/FunctionType 4 /Domain [0 1] /Range [0 1]", "{ 1 frobnicate }"), 0));
		// a type error while running
		assertThrows(PDFException.class, () -> eval(stream("/FunctionType 4 /Domain [0 1] /Range [0 1]", "{ 1.5 2 idiv }"), 0));
	}

	@Test
	void domainGivenAsIndirectObject() throws Exception {
		Dictionary exp = (Dictionary) parse("<< /FunctionType 2 /C0 [0] /C1 [10] /N 1 >>");
		exp.put("Domain", new IndirectRef(parse("[0 1]")));
		assertArrayEquals(new float[] { 5 }, new FunctionFactory().getFunction(exp).evaluate(new float[] { 0.5f }), 1e-5f);
	}
}
