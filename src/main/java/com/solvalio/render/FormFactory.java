package com.solvalio.render;

import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.PdfUtil;
import com.solvalio.pdf.parser.PdfUtil2;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.Vector;

public class FormFactory {
	
	/** The cache. */
	private Hashtable cache;
	
	/** The Constant MATRIX. */
	private final static String MATRIX = "matrix";
	
	/** The Constant RESOURCES. */
	private final static String RESOURCES = "resources";
	
	/** The Constant BBOX. */
	private final static String BBOX = "bbox";
	
	public FormFactory() {
		cache = new Hashtable();
	}
	
	/**
	 * Builds the form.
	 *
	 * @param stream the stream
	 * @param rc the rc
	 * @param gs the gs
	 * @param resources the resources
	 * @return the form group
	 * @throws PDFException the PDF exception
	 */
	public FormGroup buildForm(PdfStream stream, RenderContext rc, GraphicsState gs, PageResources resources) throws PDFException {
		// Lookup is by the stream object itself. A form drawn from a content stream takes the
		// inherited state and resources, so only forms built without them are reused.
		FormGroup cached = (FormGroup)cache.get(stream);
		if (cached != null && gs == null && resources == null) {
			return cached;
		}
		
		AffineTransform matrix = null;
		// Matrix is optional. When it is present, its first six numbers are read in order as a b c
		// d e f.
		if (stream.getIgnoreCase(MATRIX) != null) {
			PdfArray m = (PdfArray)PdfObject.dereference(stream.getIgnoreCase(MATRIX));
			matrix = new AffineTransform(PdfUtil2.toDouble(m.get(0)), PdfUtil2.toDouble(m.get(1)),
					PdfUtil2.toDouble(m.get(2)), PdfUtil2.toDouble(m.get(3)),
					PdfUtil2.toDouble(m.get(4)), PdfUtil2.toDouble(m.get(5)));
		}

		// The form's own resources are layered over the enclosing page resources.
		PageResources formResources = new PageResources(resources, (com.solvalio.pdf.objects.Dictionary)PdfObject.dereference(stream.getIgnoreCase(RESOURCES)));
		Rectangle2D bbox = PdfUtil.toRectangle((PdfArray)PdfObject.dereference(stream.getIgnoreCase(BBOX)));

		GraphicsState formGS;
		// The caller's state is cloned so that parsing the form leaves it unchanged. A null state
		// starts from the defaults.
		if (gs != null) {
			formGS = (GraphicsState)gs.clone();
		} else {
			formGS = new GraphicsState();
		}
		
		// The form transform replaces the inherited one rather than being combined with it.
		// Without a Matrix it is the identity.
		if (matrix != null) {
			formGS.setTransform(matrix);
		} else {
			formGS.setTransform(new AffineTransform());
		}
		
		Vector streams = new Vector();
		streams.addElement(stream);
		
		// The BBox height is passed as the float height the renderer works against.
		ContentStreamRenderer parser = new ContentStreamRenderer((float)bbox.getHeight(), formResources, rc);
		parser.parseStream(streams, formGS);
		
		Layer layer = null;

		// OC is looked up with exact case, unlike the other keys.
		com.solvalio.pdf.objects.Dictionary oc = (com.solvalio.pdf.objects.Dictionary)PdfObject.dereference(stream.get("OC"));
		if (oc != null) {
			layer = rc.getDocumentState().layerFor(oc);
		}
		
		// The transformed bounds are the box around BBox after Matrix. For example, BBox 0 0 100
		// 50 scaled by 2 gives 0 0 200 100.
		GeneralPath transformedPath = new GeneralPath(bbox);
		
		FormGroup form = new FormGroup(parser.getCommands(), bbox, transformedPath.createTransformedShape(matrix).getBounds2D(), layer);
		if (gs == null && resources == null)
			cache.put(stream, form);
		return form;
	}

}
