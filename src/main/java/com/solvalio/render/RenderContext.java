package com.solvalio.render;

import com.solvalio.colorspace.ColorSpaceFactory;
import com.solvalio.font.FontFactory2;
import com.solvalio.function.FunctionFactory;
import com.solvalio.image.ImageFactory;
import com.solvalio.paint.PatternFactory;
import com.solvalio.pdf.PDFException;

/**
 *	Holds the factories and the document state used while rendering.  Each of them
 *	is created the first time it is requested.
 */
public class RenderContext {

	/**
	 * Every field starts null and is created by its getter on first use; later calls to the same
	 * getter return that same instance.
	 */
	private ColorSpaceFactory colorSpaceFactory;
	private FormFactory forms;
	private LayerManager documentState;
	private FunctionFactory functionFactory;
	private ImageFactory imageCache;
	private FontFactory2 fontCache;
	private PatternFactory shadingCache;

	/*
	 *	Create an empty Render Context
	 */
	public RenderContext() throws PDFException {
	}

	/**
	 *	Create a Render Context that uses the given document state.
	 */
	public RenderContext(LayerManager documentState) {
		// A null argument is allowed; getDocumentState then creates a new LayerManager on its
		// first call.
		this.documentState = documentState;
	}

	/**
	 *	Get the Form Factory associated with this Render Context.
	 */
	public FormFactory getForms() {
		if (forms == null) {
			forms = new FormFactory();
		}

		return forms;
	}

	/**
	 *	Get Document State object associated with this Render Context.
	 */
	public LayerManager getDocumentState() {
		if (documentState == null) {
			documentState = new LayerManager();
		}

		return documentState;
	}

	/**
	 *	Get the Color Space Factory associated with this Render Context.
	 */
	public ColorSpaceFactory getLayers() {
		if (colorSpaceFactory == null) {
			colorSpaceFactory = new ColorSpaceFactory();
		}

		return colorSpaceFactory;
	}

	/**
	 *	Return the Image factory object of this Render Context.
	 *
	 *	@return Image Factory object.
	 */
	public ImageFactory getImageCache() {
		if (imageCache == null) {
			imageCache = new ImageFactory();
		}

		return imageCache;
	}

	/**
	 *	Return the Font factory object of this Render Context.
	 *
	 *	@return Font Factory object.
	 */
	public FontFactory2 getFontCache() {
		if (fontCache == null) {
			fontCache = new FontFactory2();
		}

		return fontCache;
	}

	/**
	 *	Return the shading factory of this Render Context.
	 *
	 *	@return the shading factory.
	 */
	public PatternFactory getShadingCache() {
		if (shadingCache == null) {
			shadingCache = new PatternFactory();
		}

		return shadingCache;
	}

	/**
	 * Returns the FunctionFactory, creating it on the first call and reusing it after that.
	 */
	public FunctionFactory getColorSpaces() {
		if (functionFactory == null) {
			functionFactory = new FunctionFactory();
		}

		return functionFactory;
	}
}
