/*
 * Turns a page's PDF content streams into a list of drawing commands for later Java2D rendering.
 * parseStream hands the streams to a parser, which calls process once per operator with that
 * operator's operands on a stack. process routes each operator, by membership in static operator
 * sets, to a parse method that pops its operands, updates the current entry of a graphics-state
 * stack, and may return a command for the shared output list. Path operators only build a path in
 * the state; a later painting operator turns it into a path or clip command, mapped into a y-down
 * space of height pageHeight. Text, color, image, form, shading and extended-state operators look
 * up their named resources in the page resources and the caches held by the render context.
 */
package com.solvalio.render;

import com.solvalio.license.LicenseCheck;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.NameObject;
import com.solvalio.pdf.objects.Operator;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.StringObject;
import com.solvalio.pdf.parser.ContentStreamParser;
import com.solvalio.pdf.parser.LookaheadReader;
import com.solvalio.pdf.parser.OperatorHandler;
import com.solvalio.pdf.parser.PdfUtil;
import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.pdf.parser.StreamSequenceInputStream;
import com.solvalio.colorspace.ColorSpace2;
import com.solvalio.colorspace.DeviceCMYKColorSpace;
import com.solvalio.colorspace.DeviceGrayColorSpace;
import com.solvalio.colorspace.DeviceRGBColorSpace;
import com.solvalio.colorspace.PatternColorSpace;
import com.solvalio.font.BaseFont;
import com.solvalio.image.PdfImage;
import com.solvalio.render.ops.ClipCommand;
import com.solvalio.render.ops.ColorCommand;
import com.solvalio.render.ops.CommandGroup;
import com.solvalio.render.ops.EmptyTextCommand;
import com.solvalio.render.ops.FillCompositeCommand;
import com.solvalio.render.ops.FillPaintCommand;
import com.solvalio.render.ops.FormCommand;
import com.solvalio.render.ops.GraphicsCommand;
import com.solvalio.render.ops.ImageCommand;
import com.solvalio.render.ops.LineWidthCommand;
import com.solvalio.render.ops.NamedStateCommand;
import com.solvalio.render.ops.NoOpCommand;
import com.solvalio.render.ops.PathCommand;
import com.solvalio.render.ops.RestoreCommand;
import com.solvalio.render.ops.SaveCommand;
import com.solvalio.render.ops.ShadingCommand;
import com.solvalio.render.ops.StrokeCompositeCommand;
import com.solvalio.render.ops.StrokePaintCommand;
import com.solvalio.render.ops.TextArrayCommand;
import com.solvalio.render.ops.TextShowCommand;
import com.solvalio.paint.ShadingPaint;
import com.solvalio.paint.TilingPattern;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Stack;
import java.util.Vector;

/**
 * Serves as the parser's operator callback. parseStream builds a fresh state on each call but
 * never empties commands, so a second call appends to what the first produced.
 */
public class ContentStreamRenderer implements OperatorHandler {
	/**
	 * Output list in operator order. process appends to it, and parseColorCommand also appends
	 * directly, so a pattern's ColorCommand lands just ahead of the paint command it belongs to.
	 */
	private Vector commands;
	/**
	 * Used to flip y into a y-down space: a PDF y becomes pageHeight - y, so with pageHeight 792 a
	 * point at y 100 lands at 692.
	 */
	private float pageHeight;
	private PageResources resources;
	private RenderContext renderContext;
	/**
	 * Created by parseStream from the caller's initial state, and every parse method reads it, so
	 * process must not run before parseStream.
	 */
	private GraphicsStateStack graphicsState;
	/**
	 * dispatchCommand checks these sets in a fixed order, and no operator appears in two of them.
	 * An operator must be listed in a set and also matched inside that set's parse method;
	 * otherwise the parse method throws PDFException.
	 */
	public static final HashSet colorOperators = new HashSet();
	private static final HashSet paintOperators = new HashSet();
	private static final HashSet pathOperators = new HashSet();
	private static final HashSet graphicsStateOperators = new HashSet();
	private static final HashSet type3Operators = new HashSet();
	private static final HashSet textOperators = new HashSet();
	private static final HashSet xObjectOperators = new HashSet();
	private static final HashSet markedContentOperators = new HashSet();
	private static final HashSet inlineImageOperators = new HashSet();
	
	static {
		// Operator texts are matched exactly, so case matters: "g" and "G" are distinct entries
		// routed to different branches.
		colorOperators.add("cs"); //$NON-NLS-1$
		colorOperators.add("CS"); //$NON-NLS-1$
		colorOperators.add("sc"); //$NON-NLS-1$
		colorOperators.add("scn"); //$NON-NLS-1$
		colorOperators.add("SC"); //$NON-NLS-1$
		colorOperators.add("SCN"); //$NON-NLS-1$
		colorOperators.add("g"); //$NON-NLS-1$
		colorOperators.add("G"); //$NON-NLS-1$
		colorOperators.add("rg"); //$NON-NLS-1$
		colorOperators.add("RG"); //$NON-NLS-1$
		colorOperators.add("k"); //$NON-NLS-1$
		colorOperators.add("K"); //$NON-NLS-1$
		
		paintOperators.add("S"); //$NON-NLS-1$
		paintOperators.add("s"); //$NON-NLS-1$
		paintOperators.add("F"); //$NON-NLS-1$
		paintOperators.add("f"); //$NON-NLS-1$
		paintOperators.add("f*"); //$NON-NLS-1$
		paintOperators.add("B*"); //$NON-NLS-1$
		paintOperators.add("b*"); //$NON-NLS-1$
		paintOperators.add("B"); //$NON-NLS-1$
		paintOperators.add("b"); //$NON-NLS-1$
		paintOperators.add("n"); //$NON-NLS-1$
		
		pathOperators.add("m"); //$NON-NLS-1$
		pathOperators.add("l"); //$NON-NLS-1$
		pathOperators.add("c"); //$NON-NLS-1$
		pathOperators.add("v"); //$NON-NLS-1$
		pathOperators.add("y"); //$NON-NLS-1$
		pathOperators.add("re"); //$NON-NLS-1$
		pathOperators.add("h"); //$NON-NLS-1$
		pathOperators.add("W"); //$NON-NLS-1$
		pathOperators.add("W*"); //$NON-NLS-1$
		
		graphicsStateOperators.add("Q"); //$NON-NLS-1$
		graphicsStateOperators.add("q"); //$NON-NLS-1$
		graphicsStateOperators.add("cm"); //$NON-NLS-1$
		graphicsStateOperators.add("w"); //$NON-NLS-1$
		graphicsStateOperators.add("J"); //$NON-NLS-1$
		graphicsStateOperators.add("j"); //$NON-NLS-1$
		graphicsStateOperators.add("M"); //$NON-NLS-1$
		graphicsStateOperators.add("d"); //$NON-NLS-1$
		graphicsStateOperators.add("ri"); //$NON-NLS-1$
		graphicsStateOperators.add("i"); //$NON-NLS-1$
		graphicsStateOperators.add("gs"); //$NON-NLS-1$
		
		type3Operators.add("d0"); //$NON-NLS-1$
		type3Operators.add("d1"); //$NON-NLS-1$
		type3Operators.add("BX"); //$NON-NLS-1$
		type3Operators.add("EX"); //$NON-NLS-1$
		// sh is grouped with the Type 3 glyph operators, so shading fills are handled in
		// parseType3Command.
		type3Operators.add("sh"); //$NON-NLS-1$
		
		textOperators.add("BT"); //$NON-NLS-1$
		textOperators.add("ET"); //$NON-NLS-1$
		textOperators.add("Td"); //$NON-NLS-1$
		textOperators.add("TD"); //$NON-NLS-1$
		textOperators.add("Tm"); //$NON-NLS-1$
		textOperators.add("T*"); //$NON-NLS-1$
		textOperators.add("Tc"); //$NON-NLS-1$
		textOperators.add("Tw"); //$NON-NLS-1$
		textOperators.add("Tz"); //$NON-NLS-1$
		textOperators.add("TL"); //$NON-NLS-1$
		textOperators.add("Tf"); //$NON-NLS-1$
		textOperators.add("Tr"); //$NON-NLS-1$
		textOperators.add("Ts"); //$NON-NLS-1$
		textOperators.add("Tj"); //$NON-NLS-1$
		textOperators.add("'"); //$NON-NLS-1$
		textOperators.add("\""); //$NON-NLS-1$
		textOperators.add("TJ"); //$NON-NLS-1$
		
		xObjectOperators.add("Do"); //$NON-NLS-1$
		
		markedContentOperators.add("BMC"); //$NON-NLS-1$
		markedContentOperators.add("BDC"); //$NON-NLS-1$
		markedContentOperators.add("EMC"); //$NON-NLS-1$
		markedContentOperators.add("DP"); //$NON-NLS-1$
		markedContentOperators.add("MP"); //$NON-NLS-1$
		
		inlineImageOperators.add("EI"); //$NON-NLS-1$
	}

	/**
	 * Only stores its arguments; the graphics-state stack does not exist until parseStream runs.
	 */
	public ContentStreamRenderer(float pageHeight, PageResources resources, RenderContext renderContext) {
		this.pageHeight = pageHeight;
		this.resources = resources;
		this.renderContext = renderContext;
		
		commands = new Vector();
	}
	
	/**
	 * Returns the field itself rather than a copy, so callers share the vector that this renderer
	 * keeps appending to.
	 */
	public Vector getCommands() {
		return commands;
	}
	
	/**
	 * Chains the given streams into one input through StreamSequenceInputStream and
	 * LookaheadReader, then lets ContentStreamParser drive this object's process method. A new
	 * GraphicsStateStack starting from initialState replaces any earlier one.
	 */
	public void parseStream(Vector streams, GraphicsState initialState) throws PDFException {
		ContentStreamParser parser = new ContentStreamParser();
		graphicsState = new GraphicsStateStack(initialState);
		StreamSequenceInputStream is = new StreamSequenceInputStream(streams) ;
		LookaheadReader lar = new LookaheadReader(is);
		parser.parseContent(this, lar);
	}
	
	/**
	 * @see com.solvalio.pdf.parser.OperatorHandler#process(Operator, Stack)
	 */
	public void process(Operator operator, Stack operands) throws PDFException {
		// Operators that only change state, such as cm, m or Tf, yield null and add nothing to the
		// list.
		GraphicsCommand gc = dispatchCommand(operator, operands);
		if (gc != null)
			commands.add(gc);
	}

	private GraphicsCommand dispatchCommand(Operator operator,
			Stack operands) throws PDFException {
		String txt = operator.getText();
		
		// Painting operators receive the transform that is current when S, f or n arrives, not the
		// one in force when m or l ran, because path points are kept in user space until they are
		// painted. A trailing %%EOF token is tolerated; any other unknown operator throws.
		if (graphicsStateOperators.contains(txt))
			return parseGraphicsState(operator, operands);
		else if (pathOperators.contains(txt)) {
			// Path construction never emits a command; it only extends the state's current path.
			parsePathCommand(operator, operands);
			return null;
		} else if (paintOperators.contains(txt))
			return paintPath(operator, operands, graphicsState.getState().getTransform());
		else if (colorOperators.contains(txt))
			return parseColorCommand(operator, operands);
		else if (textOperators.contains(txt))
			return parseTextCommand(operator, operands);
		else if (xObjectOperators.contains(txt))
			return parseXObject(operator, operands);
		else if (type3Operators.contains(txt))
			return parseType3Command(operator, operands);
		else if (markedContentOperators.contains(txt))
			return parseMarkedContent(operator, operands);
		else if (inlineImageOperators.contains(txt))
			return parseInlineImage(operator, operands);
		else if (operator.matches("%%EOF")) //$NON-NLS-1$
			return null;
		else
			throw new PDFException("Unrecognized command: " + operator.getText());
	}
	/**
	 * BMC yields a NamedStateCommand carrying its tag, and EMC yields a NoOpCommand. BDC and DP
	 * discard their two operands (tag and property list), and MP discards its tag; all three emit
	 * nothing.
	 */
	private GraphicsCommand parseMarkedContent(Operator operator,
			Stack operands) throws PDFException {
		if (operator.matches("BMC")) { //$NON-NLS-1$
			NameObject tag = (NameObject)operands.pop();
			return new NamedStateCommand(tag.getValue(), graphicsState.getState());
		} else if (operator.matches("BDC")) { //$NON-NLS-1$
			operands.pop();
			operands.pop();
			return null;
		} else if (operator.matches("EMC")) { //$NON-NLS-1$
			return new NoOpCommand();
		} else if (operator.matches("DP")) { //$NON-NLS-1$
			operands.pop();
			operands.pop();
			return null;
		} else if (operator.matches("MP")) { //$NON-NLS-1$
			operands.pop();
			return null;
		} else 
			throw new PDFException("Unrecognized marked content command: " + operator.getText());	
	}

	/**
	 * The operands sit with the last one on top, so wx, the first operand of d0 and d1, is popped
	 * last; for d1 the five values popped before it are wy and the glyph box. Example: "500 0 d0"
	 * gives LineWidthCommand(500). BX and EX are accepted and have no effect.
	 */
	private GraphicsCommand parseType3Command(Operator operator, Stack operands) throws PDFException {
		if (operator.matches("d0")) { //$NON-NLS-1$
			operands.pop();
			double wx = PdfUtil2.toDouble(operands.pop());
			return new LineWidthCommand(wx);
		} else if (operator.matches("d1")) { //$NON-NLS-1$
			operands.pop();
			operands.pop();
			operands.pop();
			operands.pop();
			operands.pop();
			double wx = PdfUtil2.toDouble(operands.pop());
			return new LineWidthCommand(wx);
		} else if (operator.matches("BX")) //$NON-NLS-1$
			return null;
		else if (operator.matches("EX")) //$NON-NLS-1$
			return null;
		else if (operator.matches("sh")) { //$NON-NLS-1$
			// The shading is found by name in the page resources; if the name is absent, a
			// PDFException stops parsing.
			NameObject shadingName = (NameObject)operands.pop();
			Dictionary shadingDict = resources.findShading(shadingName.getValue());
			if (shadingDict == null)
				throw new PDFException("Missing Shading dictionary.");
			Paint p = ShadingPaint.createShadingPaint(shadingDict, renderContext, pageHeight);
			// BBox is optional. When present, its origin is flipped to y-down: y 100 and height 50
			// on a 792-high page give y 642 (792 - 100 - 50).
			Rectangle2D bounding = PdfUtil.toRectangle((PdfArray)shadingDict.getIgnoreCase("BBox")); //$NON-NLS-1$
			if (bounding != null)
				bounding = new Rectangle2D.Double(bounding.getX(), pageHeight - bounding.getY() - bounding.getHeight(), bounding.getWidth(), bounding.getHeight());
			return new ShadingCommand(p, bounding, graphicsState.getState());
		} else
			throw new PDFException("Unrecognized type 3 command: " + operator.toString());
	}

	/**
	 * Maps a user-space path through at, then flips each y against pageHeight, keeping the winding
	 * rule; a new GeneralPath is built and the source is left unchanged. Example: with an identity
	 * at and pageHeight 792, moveTo(100, 100) becomes moveTo(100, 692).
	 */
	private GeneralPath transformPath(GeneralPath gp, AffineTransform at) {
		GeneralPath retVal = new GeneralPath(gp.getWindingRule());
		
		// Six floats hold the up to three coordinate pairs of a cubic segment.
		float[] coords = new float[6];
		
		PathIterator pi = gp.getPathIterator(at);
		while (!pi.isDone()) {
			int type = pi.currentSegment(coords);
			
			if (type == PathIterator.SEG_MOVETO) {
				retVal.moveTo(coords[0], pageHeight-coords[1]);
			} else if (type == PathIterator.SEG_LINETO) {
				retVal.lineTo(coords[0], pageHeight-coords[1]);
			} else if (type == PathIterator.SEG_CUBICTO) {
				retVal.curveTo(coords[0], pageHeight-coords[1],
						coords[2], pageHeight-coords[3],
						coords[4], pageHeight-coords[5]);
			} else if (type == PathIterator.SEG_QUADTO) {
				retVal.quadTo(coords[0], pageHeight-coords[1],
						coords[2], pageHeight-coords[2]);
			} else if (type == PathIterator.SEG_CLOSE)
				retVal.closePath();
			pi.next();
		}
		
		return retVal;
	}
	
	/**
	 * Tf pushes the font name and then the size, so the size is popped first. The font dictionary
	 * is resolved by name in resources, turned into a BaseFont at that size through the render
	 * context's font cache, and stored in the current state.
	 */
	private void parseSetFont(Operator operator, Stack operands) throws PDFException {
		double size = PdfUtil2.toDouble(operands.pop());
		NameObject name = (NameObject)operands.pop();
		Dictionary fon = resources.findFont(name.getValue());
		if (fon == null)
			throw new PDFException("Missing Font: " + name);
		
		BaseFont bt = renderContext.getFontCache().getFont(fon, size, renderContext);
		graphicsState.getState().setFont(bt);
	}
	
	private GraphicsCommand parseGraphicsState(Operator operator,
			Stack operands) throws PDFException {
		// q and Q change the state stack here and also emit Save and Restore commands, so the
		// command list nests exactly like the parse-time states.
		if (operator.matches("q")) { //$NON-NLS-1$
			graphicsState.saveState();
			return new SaveCommand();
		} else if (operator.matches("Q")) { //$NON-NLS-1$
			graphicsState.restoreState();
			return new RestoreCommand();
		} else if (operator.matches("cm")) { //$NON-NLS-1$
			// Operands a b c d e f sit with f on top, hence the reverse pops. The new transform is
			// current × at, so at applies first: under a current scale of 2, an at that translates
			// by (10, 0) sends the origin to (20, 0).
			double f = PdfUtil2.toDouble(operands.pop());
			double e = PdfUtil2.toDouble(operands.pop());
			double d = PdfUtil2.toDouble(operands.pop());
			double c = PdfUtil2.toDouble(operands.pop());
			double b = PdfUtil2.toDouble(operands.pop());
			double a = PdfUtil2.toDouble(operands.pop());
			
			AffineTransform at = new AffineTransform(a, b, c, d, e, f);
			// cm sets a new current transform, so commands that kept the earlier one stay put.
			AffineTransform t = new AffineTransform(graphicsState.getState().getTransform());
			t.concatenate(at);
			graphicsState.getState().setTransform(t);
			return null;
		} else if (operator.matches("w")) { //$NON-NLS-1$
			// Line-style operators change only the stroke in the current state and return no
			// command.
			float lineWidth = PdfUtil2.toFloat(operands.pop());
			setLineWidth(lineWidth);
			return null;
		} else if (operator.matches("J")) { //$NON-NLS-1$
			int lineCap = PdfUtil2.toInt(operands.pop());
			setLineCap(lineCap);
			return null;
		} else if (operator.matches("j")) { //$NON-NLS-1$
			int lineJoin = PdfUtil2.toInt(operands.pop());
			setLineJoin(lineJoin);
			return null;
		} else if (operator.matches("M")) { //$NON-NLS-1$
			float miterLimit = PdfUtil2.toFloat(operands.pop());
			setMiterLimit(miterLimit);
			return null;
		} else if (operator.matches("d")) { //$NON-NLS-1$
			// d pushes the dash array and then the phase, so the phase is popped first.
			float phase = PdfUtil2.toFloat(operands.pop());
			PdfArray dashes = (PdfArray)operands.pop();
			setDashPattern(phase, dashes);
			return null;
		} else if (operator.matches("gs")) { //$NON-NLS-1$
			return parseExtGState(operator, operands);
		} else if (operator.matches("ri")) { //$NON-NLS-1$
			// ri and i consume their single operand and are otherwise ignored.
			operands.pop();
			return null;
		} else if (operator.matches("i")) { //$NON-NLS-1$
			operands.pop();
			return null;
		} else
			throw new PDFException("Unrecognized command: " + operator.getText());
	}

	/**
	 * BasicStroke is immutable, so this setter and the ones below rebuild it, copying every other
	 * field from the current stroke. An empty array gives a solid line through the constructor
	 * that takes no dash array.
	 */
	private void setDashPattern(float phase, PdfArray dashes) {
		if (dashes.size() > 0) {
			float[] b = new float[dashes.size()];
			for (int i = 0; i < dashes.size(); i++)
				b[i] = PdfUtil2.toFloat(dashes.get(i));
				
			BasicStroke s = graphicsState.getState().getStroke();
			graphicsState.getState().setStroke(new BasicStroke(s.getLineWidth(), s.getEndCap(), s.getLineJoin(), s.getMiterLimit(), b, phase));
		} else {
			BasicStroke s = graphicsState.getState().getStroke();
			graphicsState.getState().setStroke(new BasicStroke(s.getLineWidth(), s.getEndCap(), s.getLineJoin(), s.getMiterLimit()));
		}
	}

	/**
	 * Converts the width to device scale at the moment w runs: the vector (w, 0) goes through the
	 * linear part of the current transform, and its length becomes the width. Example: width 2
	 * under a uniform scale of 3 gives 6; under scale (3, 1) it also gives 6, since only the x
	 * direction is measured. A later cm does not rescale the stored width.
	 */
	private void setLineWidth(float lineWidth) {
		Point2D p = new Point2D.Double(lineWidth, 0);
		AffineTransform at = graphicsState.getState().getTransform();
		at.deltaTransform(p, p);
		float scaledWidth = (float)Point2D.distance(0, 0, p.getX(), p.getY());
		
		BasicStroke s = graphicsState.getState().getStroke();
		graphicsState.getState().setStroke(new BasicStroke(scaledWidth, s.getEndCap(), s.getLineJoin(), s.getMiterLimit(), s.getDashArray(), s.getDashPhase()));		
	}

	private void setMiterLimit(float miterLimit) {
		BasicStroke s = graphicsState.getState().getStroke();
		graphicsState.getState().setStroke(new BasicStroke(s.getLineWidth(), s.getEndCap(), s.getLineJoin(), miterLimit, s.getDashArray(), s.getDashPhase()));
	}

	/**
	 * 0 selects butt and 1 round; any other value, including out-of-range ones such as 7, falls
	 * through to square.
	 */
	private void setLineCap(int lineCap) {
		BasicStroke s = graphicsState.getState().getStroke();
		if (lineCap == 0) // BUTT_CAP
			graphicsState.getState().setStroke(new BasicStroke(s.getLineWidth(), BasicStroke.CAP_BUTT, s.getLineJoin(), s.getMiterLimit(), s.getDashArray(), s.getDashPhase()));
		else if (lineCap == 1) // ROUND_CAP
			graphicsState.getState().setStroke(new BasicStroke(s.getLineWidth(), BasicStroke.CAP_ROUND, s.getLineJoin(), s.getMiterLimit(), s.getDashArray(), s.getDashPhase()));
		else 				// PROJECTING_SQUARE_CAP
			graphicsState.getState().setStroke(new BasicStroke(s.getLineWidth(), BasicStroke.CAP_SQUARE, s.getLineJoin(), s.getMiterLimit(), s.getDashArray(), s.getDashPhase()));
	}

	/**
	 * 0 selects miter and 1 round; every other value becomes bevel.
	 */
	private void setLineJoin(int lineJoin) {
		BasicStroke s = graphicsState.getState().getStroke();
		if (lineJoin == 0) // MITER_JOIN
			graphicsState.getState().setStroke(new BasicStroke(s.getLineWidth(), s.getEndCap(), BasicStroke.JOIN_MITER, s.getMiterLimit(), s.getDashArray(), s.getDashPhase()));
		else if (lineJoin == 1) // ROUND_JOIN
			graphicsState.getState().setStroke(new BasicStroke(s.getLineWidth(), s.getEndCap(), BasicStroke.JOIN_ROUND, s.getMiterLimit(), s.getDashArray(), s.getDashPhase()));
		else 				// BEVEL_JOIN
			graphicsState.getState().setStroke(new BasicStroke(s.getLineWidth(), s.getEndCap(), BasicStroke.JOIN_BEVEL, s.getMiterLimit(), s.getDashArray(), s.getDashPhase()));
	}

	private GraphicsCommand parseInlineImage(Operator operator, Stack operands)
		throws PDFException {
		// The parser delivers an inline image as one PdfStream operand by the time EI arrives. It
		// is loaded through the image cache's loadImage, whereas Do images go through getImage.
		if (operator.matches("EI")) { //$NON-NLS-1$
			PdfStream imgStream = (PdfStream)operands.pop();
			PdfImage img = renderContext.getImageCache().loadImage(imgStream, resources, renderContext);
			return new ImageCommand(img, pageHeight, graphicsState.getState());
		} else 
			throw new PDFException("Unrecognized inline image command: " + operator);
	}

	private GraphicsCommand parseXObject(Operator operator, Stack operands)
		throws PDFException {

		// The name is resolved among the XObject resources, and a missing entry throws. Image
		// subtypes become an ImageCommand; Form subtypes are built by the forms helper from the
		// current state and resources, then wrapped with the current transform. Any other subtype
		// throws.
		NameObject nm = (NameObject)operands.pop();
		Dictionary xobj = resources.findXObject(nm.getValue());
		if (xobj == null)
			throw new PDFException("Missing XObject: " + nm.getValue());
		
		if (xobj.getIgnoreCase( "Subtype").equalsName("Image")) { //$NON-NLS-1$ //$NON-NLS-2$
			PdfImage ii = renderContext.getImageCache().getImage((PdfStream)xobj, resources, renderContext);
			return new ImageCommand(ii, pageHeight, graphicsState.getState());
		} else if (xobj.getIgnoreCase("Subtype").equalsName("Form")) { //$NON-NLS-1$ //$NON-NLS-2$
			FormGroup fg = renderContext.getForms().buildForm((PdfStream)xobj, renderContext, graphicsState.getState(), resources);
			return new FormCommand(fg, graphicsState.getState().getTransform(), pageHeight);
		} else
			throw new PDFException("Unsupported XObject type: " + xobj.getIgnoreCase("Subtype")); //$NON-NLS-1$
	}

	/**
	 * A path is created on first use after the previous paint. Clearing the text slot at that
	 * point drops any clip marker left over from before.
	 */
	private void parsePathCommand(Operator operator, Stack operands) throws PDFException {
		GeneralPath gp = graphicsState.getState().getPath();
		if (gp == null) {
			gp = new GeneralPath();
			graphicsState.getState().setPath(gp);
			graphicsState.getState().setText(null);
		}

		if (operator.matches("m")) { //$NON-NLS-1$
			float y = PdfUtil2.toFloat(operands.pop());
			float x = PdfUtil2.toFloat(operands.pop());
			gp.moveTo(x, y);
		} else if (operator.matches("l")) { //$NON-NLS-1$
			float y = PdfUtil2.toFloat(operands.pop());
			float x = PdfUtil2.toFloat(operands.pop());
			gp.lineTo(x, y);
		} else if (operator.matches("c")) { //$NON-NLS-1$
			float y3 = PdfUtil2.toFloat(operands.pop());
			float x3 = PdfUtil2.toFloat(operands.pop());
			float y2 = PdfUtil2.toFloat(operands.pop());
			float x2 = PdfUtil2.toFloat(operands.pop());
			float y1 = PdfUtil2.toFloat(operands.pop());
			float x1 = PdfUtil2.toFloat(operands.pop());
			gp.curveTo(x1, y1, x2, y2, x3, y3);
		} else if (operator.matches("v")) { //$NON-NLS-1$
			float y3 = PdfUtil2.toFloat(operands.pop());
			float x3 = PdfUtil2.toFloat(operands.pop());
			float y2 = PdfUtil2.toFloat(operands.pop());
			float x2 = PdfUtil2.toFloat(operands.pop());
			// v takes the current point as its first control point, while y below repeats the end
			// point as its second control point.
			gp.curveTo((float)gp.getCurrentPoint().getX(), (float)gp.getCurrentPoint().getY(), x2, y2, x3, y3);
		} else if (operator.matches("y")) { //$NON-NLS-1$
			float y3 = PdfUtil2.toFloat(operands.pop());
			float x3 = PdfUtil2.toFloat(operands.pop());
			float y1 = PdfUtil2.toFloat(operands.pop());
			float x1 = PdfUtil2.toFloat(operands.pop());
			gp.curveTo(x1, y1, x3, y3, x3, y3);
		} else if (operator.matches("h")) { //$NON-NLS-1$
			gp.closePath();
		} else if (operator.matches("re")) { //$NON-NLS-1$
			double ph = PdfUtil2.toDouble(operands.pop());
			double pw = PdfUtil2.toDouble(operands.pop());
			double py = PdfUtil2.toDouble(operands.pop());
			double px = PdfUtil2.toDouble(operands.pop());
			// Negative sizes are folded so the origin is the minimum corner: x 10 with width -4
			// becomes x 6 with width 4, and likewise for height. The rectangle is appended as its
			// own subpath, not joined to the previous one.
			if (pw < 0) {
				px += pw;
				pw = -pw;
			}
			if (ph < 0) {
				py += ph;
				ph = -ph;
			}
			gp.append(new Rectangle2D.Double(px, py, pw, ph), false);
		} else if (operator.matches("W")) { //$NON-NLS-1$
			// W and W* do not clip at once; they store the operator text in the state's text slot,
			// which paintPath reads at the next painting operator.
			graphicsState.getState().setText(operator.getText());
		} else if (operator.matches("W*")) { //$NON-NLS-1$
			graphicsState.getState().setText(operator.getText());
		} else 
			throw new PDFException("Unrecognized path command: " + operator.getText());
	}

	/**
	 * A painting operator with no current path emits nothing. Otherwise the path and clip marker
	 * are consumed, so the next path starts empty. Without a marker, a PathCommand carries the
	 * paint operator; with W or W*, the path narrows the state's clip and only a ClipCommand is
	 * returned, so "W n" and "W f" both produce just a clip.
	 */
	private GraphicsCommand paintPath(Operator operator, Stack operands,
			AffineTransform at) throws PDFException {
		
		if (graphicsState.getState().getPath() == null)
			return null;
		
		GeneralPath gp = transformPath(graphicsState.getState().getPath(), at);
		
		String command = graphicsState.getState().getText();
		graphicsState.getState().setPath(null);
		graphicsState.getState().setText(null);
		
		if (command == null)
			return new PathCommand(gp, operator, graphicsState.getState());
		else {
			Area clip;
			// An existing clip Area is intersected in place; with no clip yet, the transformed
			// path becomes the clip.
			if ((clip = graphicsState.getState().getClip()) != null) {
				clip.intersect(new Area(gp));
			} else {
				graphicsState.getState().setClip(new Area(gp));
			}
			
			return new ClipCommand(gp, command);
		}
	}

	private GraphicsCommand parseTextCommand(Operator operator, Stack operands) throws PDFException {
		// The text matrix is flip(pageHeight) × CTM × scale(1, -1). With an identity CTM and
		// pageHeight 792, these combine into a translation by 792, so text-space y grows downward:
		// text point (0, 10) maps to (0, 802). This y-down text space is why Td and TD negate ty.
		if (operator.matches("BT")) { //$NON-NLS-1$
			AffineTransform at = new AffineTransform(1, 0, 0, -1, 0, pageHeight);
			at.concatenate(graphicsState.getState().getTransform());
			at.scale(1, -1);
			graphicsState.getState().setTextMatrix(at);
			graphicsState.getState().resetTextMatrix();
			return null;
		} else if (operator.matches("ET")) { //$NON-NLS-1$
			return new EmptyTextCommand();
		} else if (operator.matches("Td")) { //$NON-NLS-1$
			// "0 12 Td" in PDF moves up by 12, and here it becomes translateText(0, -12) in the
			// y-down text space.
			double ty = PdfUtil2.toDouble(operands.pop());
			double tx = PdfUtil2.toDouble(operands.pop());
			graphicsState.getState().translateText(tx, -ty);
			return null;
		} else if (operator.matches("TD")) { //$NON-NLS-1$
			// TD stores -ty through setFontSize, the same setter TL calls with its operand, then
			// moves exactly as Td does.
			double ty = PdfUtil2.toDouble(operands.pop());
			double tx = PdfUtil2.toDouble(operands.pop());
			graphicsState.getState().setFontSize(-ty);
			graphicsState.getState().translateText(tx, -ty);
			return null;
		} else if (operator.matches("Tc")) { //$NON-NLS-1$
			double charSpace = PdfUtil2.toDouble(operands.pop());
			graphicsState.getState().setCharacterSpacing(charSpace);
			return null;
		} else if (operator.matches("Tw")) { //$NON-NLS-1$
			double wordSpace = PdfUtil2.toDouble(operands.pop());
			graphicsState.getState().setWordSpacing(wordSpace);
			return null;
		} else if (operator.matches("Tz")) { //$NON-NLS-1$
			// Tz gives a percentage, stored as a fraction: 100 becomes 1.0 and 50 becomes 0.5.
			double scale = PdfUtil2.toDouble(operands.pop());
			graphicsState.getState().setHorizontalScale(scale / 100);
			return null;
		} else if (operator.matches("TL")) { //$NON-NLS-1$
			double leading = PdfUtil2.toDouble(operands.pop());
			graphicsState.getState().setFontSize(leading);
			return null;
		} else if (operator.matches("Tf")) { //$NON-NLS-1$
			parseSetFont(operator, operands);
			return null;
		} else if (operator.matches("Tr")) { //$NON-NLS-1$
			int render = PdfUtil2.toInt(operands.pop());
			graphicsState.getState().setRenderMode(render);
			return null;
		} else if (operator.matches("Ts")) { //$NON-NLS-1$
			double rise = PdfUtil2.toDouble(operands.pop());
			graphicsState.getState().setRise(rise);
			return null;
		} else if (operator.matches("Tj")) { //$NON-NLS-1$
			// The show command receives the string's characters together with the current state,
			// font and text matrix included.
			StringObject txt = (StringObject)operands.pop();
			return new TextShowCommand(txt.getChars(), graphicsState.getState());
		} else if (operator.matches("'")) { //$NON-NLS-1$
			// The ' operator advances one line before showing, as T* would.
			StringObject txt = (StringObject)operands.pop();
			graphicsState.getState().nextLine();
			return new TextShowCommand(txt.getChars(), graphicsState.getState());
		} else if (operator.matches("\"")) { //$NON-NLS-1$
			// Operands are aw, ac and the string, with the string on top, so the string is popped
			// first, then ac, then aw. Both spacings are set before the line advance and the show.
			StringObject txt = (StringObject)operands.pop();
			double acw = PdfUtil2.toDouble(operands.pop());
			double aw = PdfUtil2.toDouble(operands.pop());
			graphicsState.getState().setWordSpacing(aw);
			graphicsState.getState().setCharacterSpacing(acw);
			graphicsState.getState().nextLine();
			return new TextShowCommand(txt.getChars(), graphicsState.getState());
		} else if (operator.matches("TJ")) { //$NON-NLS-1$
			// The TJ array of strings and spacing adjustments is passed whole to TextArrayCommand.
			PdfArray arr = (PdfArray)operands.pop();
			return new TextArrayCommand(arr, graphicsState.getState());
		} else if (operator.matches("Tm")) { //$NON-NLS-1$
			// Operands are popped in reverse, as for cm. The matrix is built the same way as for
			// BT, with Tm placed between the CTM and the final y-flip, and it replaces the earlier
			// text matrix rather than combining with it.
			double f = PdfUtil2.toDouble(operands.pop());
			double e = PdfUtil2.toDouble(operands.pop());
			double d = PdfUtil2.toDouble(operands.pop());
			double c = PdfUtil2.toDouble(operands.pop());
			double b = PdfUtil2.toDouble(operands.pop());
			double a = PdfUtil2.toDouble(operands.pop());
			AffineTransform at = new AffineTransform(a, b, c, d, e, f);
			
			AffineTransform flip = new AffineTransform(1, 0, 0, -1, 0, pageHeight);
			flip.concatenate(graphicsState.getState().getTransform());
			flip.concatenate(at);
			flip.scale(1, -1);
			at = flip;
			graphicsState.getState().setTextMatrix(at);
			graphicsState.getState().resetTextMatrix();
			return null;
		} else if (operator.matches("T*")) { //$NON-NLS-1$
			graphicsState.getState().nextLine();
			return null;
		} else 
			throw new PDFException("Unrecognized text command: " + operator);
	}

	private GraphicsCommand parseColorCommand(Operator operator, Stack operands)
		throws PDFException {
		
		// Components are clamped to [0, 1], so 1.3 becomes 1.0 and -0.2 becomes 0. Lowercase
		// operators pair with the slot written by setStrokeColor and emit FillPaintCommand;
		// uppercase ones pair with setFillColor and emit StrokePaintCommand. sc, scn, cs and their
		// uppercase forms use the same pairing, so it must be changed everywhere together.
		if (operator.matches("rg") || operator.matches("RG")) { //$NON-NLS-1$ //$NON-NLS-2$
			Color c;
			float b = Math.max(0, Math.min(1.0f, PdfUtil2.toFloat(operands.pop())));
			float g = Math.max(0, Math.min(1.0f, PdfUtil2.toFloat(operands.pop())));
			float r = Math.max(0, Math.min(1.0f, PdfUtil2.toFloat(operands.pop())));
			c = new Color(r, g, b);
			if (operator.matches("rg")) { //$NON-NLS-1$
				graphicsState.getState().setStrokeColor(DeviceRGBColorSpace.getInstance());
				return new FillPaintCommand(c);
			} else {
				graphicsState.getState().setFillColor(DeviceRGBColorSpace.getInstance());
				return new StrokePaintCommand(c);
			}
		} else if (operator.matches("k") || operator.matches("K")) { //$NON-NLS-1$ //$NON-NLS-2$
			Color c;
			// CMYK components are not clamped; they go straight to the DeviceCMYK conversion.
			float k = PdfUtil2.toFloat(operands.pop());
			float y = PdfUtil2.toFloat(operands.pop());
			float m = PdfUtil2.toFloat(operands.pop());
			float ci = PdfUtil2.toFloat(operands.pop());
			c = DeviceCMYKColorSpace.getInstance().toColor(new float[] { ci, m, y, k });
			if (operator.matches("k")) { //$NON-NLS-1$
				graphicsState.getState().setStrokeColor(DeviceCMYKColorSpace.getInstance());
				return new FillPaintCommand(c);
			} else {
				graphicsState.getState().setFillColor(DeviceCMYKColorSpace.getInstance());
				return new StrokePaintCommand(c);
			}
		} else if (operator.matches("g") || operator.matches("G")) { //$NON-NLS-1$ //$NON-NLS-2$
			Color c;
			// A single clamped gray level fills all three RGB channels equally.
			float gray = Math.max(0, Math.min(1.0f, PdfUtil2.toFloat(operands.pop())));
			c = new Color(gray, gray, gray);
			if (operator.matches("g")) { //$NON-NLS-1$
				graphicsState.getState().setStrokeColor(DeviceGrayColorSpace.getInstance());
				return new FillPaintCommand(c);
			} else {
				graphicsState.getState().setFillColor(DeviceGrayColorSpace.getInstance());
				return new StrokePaintCommand(c);
			}
		} else if (operator.matches("sc") || operator.matches("SC") || operator.matches("scn") || operator.matches("SCN")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			ColorSpace2 cs;
			
			// sc and scn read the color space from the slot lowercase cs writes, and SC and SCN
			// read the one uppercase CS writes.
			if (operator.matches("sc") || operator.matches("scn")) //$NON-NLS-1$ //$NON-NLS-2$
				cs = graphicsState.getState().getStrokeColor();
			else
				cs = graphicsState.getState().getFillColor();
			
			NameObject pn = null;
			// scn and SCN may end with a pattern name; popping it first leaves only the numeric
			// components on the stack.
			if ((operator.matches("scn") || operator.matches("SCN")) && operands.peek() instanceof NameObject) { //$NON-NLS-1$ //$NON-NLS-2$
				pn = (NameObject)operands.pop();
			}

			// All remaining operands are read from bottom to top, so "0.2 0.4 0.6 sc" gives [0.2,
			// 0.4, 0.6]. The stack is then cleared, which relies on it holding only this
			// operator's operands.
			float[] vals = new float[operands.size()];
			for (int i = 0; i < operands.size(); i++)
				vals[i] = PdfUtil2.toFloat(operands.elementAt(i));

			operands.clear();
			Paint p;
			
			if (pn != null) {
				// The pattern is resolved through the shading cache into a Paint. For a tiling
				// pattern given components under a Pattern color space, a ColorCommand pairing the
				// pattern with the component color goes straight into commands, ahead of the paint
				// command returned below.
				p = renderContext.getShadingCache().getPaint(resources.findPattern(pn.getValue()), renderContext, pageHeight);
				
				if (vals.length > 0 && cs instanceof PatternColorSpace && p instanceof TilingPattern) {
					commands.add(new ColorCommand((TilingPattern)p, cs.toColor(vals)));
				}
			} else {
				// Without a pattern name, the current color space converts the components into a
				// color.
				p = cs.toColor(vals);
			}

			if (operator.matches("sc") || operator.matches("scn")) //$NON-NLS-1$ //$NON-NLS-2$
				return new FillPaintCommand(p);
			else
				return new StrokePaintCommand(p);
		} else if (operator.matches("CS") || operator.matches("cs")) { //$NON-NLS-1$ //$NON-NLS-2$
			// The operand may be a name or an array; the layers helper resolves it against
			// resources. The result only updates the state, so no command is emitted.
			PdfObject pobj = (PdfObject)operands.pop();
			
			ColorSpace2 cspace = renderContext.getLayers().getColorSpace(pobj, resources, renderContext);
			if (operator.matches("CS")) //$NON-NLS-1$
				graphicsState.getState().setFillColor(cspace);
			else
				graphicsState.getState().setStrokeColor(cspace);
			
			return null;
		} else 
			throw new PDFException("Unsupported color operation: " + operator);
	}

	/**
	 * The named ExtGState is looked up, and a missing one throws. LW, LC, LJ and ML are applied
	 * straight to the state through the same setters as w, J, j and M, so LW is scaled by the
	 * current transform as well. CA and ca become composite commands collected in one
	 * CommandGroup.
	 */
	private GraphicsCommand parseExtGState(Operator operator, Stack operands) throws PDFException {
		NameObject name = (NameObject)operands.pop();
		Dictionary extg = resources.findExtGState(name.getValue());
		
		if (extg == null)
			throw new PDFException("Missing Extended Graphic State Dictionary: " + name.getValue());	
		
		CommandGroup cg = new CommandGroup();
		// Keys are visited in the dictionary's enumeration order, so when both CA and ca are
		// present their commands enter the group in that order. Keys not listed below throw only
		// when LicenseCheck.isDebug() is true and are otherwise skipped.
		for (Enumeration en = extg.keys(); en.hasMoreElements();) {
			String s = (String) en.nextElement();
			if (PdfUtil2.equalsText("LW", s)) //$NON-NLS-1$
				setLineWidth(PdfUtil2.toFloat(extg.get(s)));
			else if (PdfUtil2.equalsText("LC", s)) //$NON-NLS-1$
				setLineCap(PdfUtil2.toInt(extg.get(s)));
			else if (PdfUtil2.equalsText("LJ", s)) //$NON-NLS-1$
				setLineJoin(PdfUtil2.toInt(extg.get(s)));
			else if (PdfUtil2.equalsText("ML", s)) //$NON-NLS-1$
				setMiterLimit(PdfUtil2.toFloat(extg.get(s)));
			// the following entries are accepted but not applied
			else if (PdfUtil2.equalsText("D", s)) { //$NON-NLS-1$
			} else if (PdfUtil2.equalsText("RI", s)) { //$NON-NLS-1$
			} else if (PdfUtil2.equalsText("OP", s)) { //$NON-NLS-1$
			} else if (PdfUtil2.equalsText("op", s)) { //$NON-NLS-1$
			} else if (PdfUtil2.equalsText("OPM", s)) { //$NON-NLS-1$
			} else if (PdfUtil2.equalsText("Font", s)) { //$NON-NLS-1$
				// not supported
			} else if (PdfUtil2.equalsText("BG", s)) { //$NON-NLS-1$
			} else if (PdfUtil2.equalsText("BG2", s)) { //$NON-NLS-1$
			} else if (PdfUtil2.equalsText("UCR", s)) { //$NON-NLS-1$
			} else if (PdfUtil2.equalsText("UCR2", s)) { //$NON-NLS-1$
			} else if (PdfUtil2.equalsText("TR", s)) { //$NON-NLS-1$
			} else if (PdfUtil2.equalsText("TR2", s)) { //$NON-NLS-1$
			} else if (PdfUtil2.equalsText("HT", s)) { //$NON-NLS-1$
			} else if (PdfUtil2.equalsText("HT2", s)) { //$NON-NLS-1$
			} else if (PdfUtil2.equalsText("FL", s)) { //$NON-NLS-1$
			} else if (PdfUtil2.equalsText("SM", s)) { //$NON-NLS-1$
			} else if (PdfUtil2.equalsText("SA", s)) { //$NON-NLS-1$
			} else if (PdfUtil2.equalsText("BM", s)) { //$NON-NLS-1$
			} else if (PdfUtil2.equalsText("SMask", s)) { //$NON-NLS-1$
			} else if (PdfUtil2.equalsText("CA", s)) { //$NON-NLS-1$
				// A stroke alpha of 1 or more uses plain SrcOver; anything lower uses SRC_OVER at
				// that alpha, so 0.5 strokes at half opacity.
				float alpha = PdfUtil2.toFloat(extg.get(s));
				
				if (alpha >= 1)
					cg.add(new StrokeCompositeCommand(AlphaComposite.SrcOver));
				else
					cg.add(new StrokeCompositeCommand(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha)));
				
			} else if (PdfUtil2.equalsText("ca", s)) { //$NON-NLS-1$
				// Same rule for fill alpha: ca 0.25 yields a FillCompositeCommand drawing at
				// quarter opacity.
				float alpha = PdfUtil2.toFloat(extg.get(s));
				
				if (alpha >= 1)
					cg.add(new FillCompositeCommand(AlphaComposite.SrcOver));
				else
					cg.add(new FillCompositeCommand(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha)));
			} else if (PdfUtil2.equalsText("AIS", s) ) { //$NON-NLS-1$
			} else if (PdfUtil2.equalsText("TK", s)) { //$NON-NLS-1$
			} else if (PdfUtil2.equalsText("Type", s) || PdfUtil2.equalsText("Name", s)) { //$NON-NLS-1$ //$NON-NLS-2$
				; //Ignore this
			} else if (LicenseCheck.isDebug()) 
				throw new PDFException("Unrecognized extended graphic state entry: " + s);
		}
		
		// A gs that sets only line style or ignored keys returns null and adds no command.
		if (cg.size() > 0)
			return cg;
		else
			return null;
	}
	
}
