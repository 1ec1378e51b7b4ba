/*
 * Turns annotation model objects into PDF dictionary entries and, for free-text annotations, into
 * appearance content streams. createAnnotationDict supplies the entries shared by every subtype.
 * fillAnnotationEntries then picks the annotation's class, adds that subtype's keys, and writes
 * Rect, F and NM. Y coordinates are flipped with pageHeight from the Java top-down space to PDF
 * bottom-up space. Free-text annotations go through fillFreeTextEntries, which sets up font
 * resources and calls writeTextAppearance, which uses computeTextPosition for each line's x
 * offset. Small private helpers convert colors, border styles and link actions.
 */
package com.solvalio.annotations;

import com.solvalio.action.Action;
import com.solvalio.action.GoToAction;
import com.solvalio.action.HideAction;
import com.solvalio.action.LaunchAction;
import com.solvalio.action.RemoteGoToAction;
import com.solvalio.action.URIAction;
import com.solvalio.font.BaseFont;
import com.solvalio.font.FontFactory2;
import com.solvalio.render.PageTree;
import com.solvalio.render.TextState;
import com.solvalio.document.PageGraphics;
import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.Annotation;
import com.solvalio.pdf.annotation.CircleAnnotation;
import com.solvalio.pdf.annotation.FileAttachmentAnnotation;
import com.solvalio.pdf.annotation.FormWidget;
import com.solvalio.pdf.annotation.FreeTextAnnotation;
import com.solvalio.pdf.annotation.InkAnnotation;
import com.solvalio.pdf.annotation.LineAnnotation;
import com.solvalio.pdf.annotation.LinkAnnotation;
import com.solvalio.pdf.annotation.PolygonAnnotation;
import com.solvalio.pdf.annotation.SoundAnnotation;
import com.solvalio.pdf.annotation.SquareAnnotation;
import com.solvalio.pdf.annotation.StampAnnotation;
import com.solvalio.pdf.annotation.TextAnnotation;
import com.solvalio.pdf.annotation.TextMarkupAnnotation;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.IndirectRef;
import com.solvalio.pdf.objects.NameObject;
import com.solvalio.pdf.objects.NumberObject;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.StringObject;
import com.solvalio.pdf.parser.PageBox;
import com.solvalio.pdf.parser.PdfUtil;
import com.solvalio.pdf.parser.PdfUtil2;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/**
 * Every member is static, so the class needs no instance and keeps no state between calls.
 */
public class AnnotationWriter {

    /**
     * Creates a dictionary with the entries that belong to annotations of all
     * types.
     */
    public static Dictionary createAnnotationDict(Annotation annot,
            Dictionary page) {
        Dictionary d = new Dictionary();
        d.put("Type", new NameObject("Annot"));
        d.put("Subtype", new NameObject(annot.getSubtype()));
        // The page is stored by indirect reference under P, so the annotation points back to the
        // page dictionary passed in.
        d.put("P", new IndirectRef(page));

        // The modification date is the current date
        GregorianCalendar cal = new GregorianCalendar();
        // Two-digit zero padding keeps every date field fixed-width, e.g. a minute value of 7
        // becomes "07".
        DecimalFormat df = new DecimalFormat("00");
        // Builds a date string of the form D:YYYYMMDDHHmmSS from local time with no time-zone
        // suffix; the month is shifted by one, so Calendar.MONTH 2 is written as 03.
        String dateStr = new StringBuffer("D:")
                .append(cal.get(Calendar.YEAR))
                .append(df.format(cal.get(Calendar.MONTH) + 1))
				// Calendar months are in the range 0 to 11.
                .append(df.format(cal.get(Calendar.DAY_OF_MONTH)))
                .append(df.format(cal.get(Calendar.HOUR_OF_DAY)))
                .append(df.format(cal.get(Calendar.MINUTE)))
                .append(df.format(cal.get(Calendar.SECOND))).toString();
        d.put("M", new StringObject(dateStr.toCharArray()));

        // Add the flags.
        d.put("F", new NumberObject(annot.getFlags()));

        return d;
    }

    /**
     * Writes the appearance stream for a free-text annotation into content: a clipped box, a
     * background fill with an optional border, then the text lines. width and height give the box
     * size and may be replaced by the rotated box size. fontInfo must select the font and size,
     * and bf must match that font, because its metrics drive line spacing and x placement.
     */
    public static void writeTextAppearance(FreeTextAnnotation fta, double width, double height,
            String fontInfo, BaseFont bf, ContentBuilder content) {
        String text = fta.getValueText();

        // The whole stream is wrapped in Tx marked content, and q saves the graphics state; both
        // are closed in the same order by Q EMC at the end.
        content.append("/Tx BMC q ");

        // Clipping to 0 0 width height with W n keeps the fill, the border and the text from
        // drawing outside the annotation box.
        content.append(new StringBuffer("0 0 ").append(width).append(" ").append(height).append(" re W n").toString());

        Rectangle2D borderRect = null;
        Color color = null;

        // Add the background color;
        double bw = fta.getLineWidth();
        // Without a border width or a border rectangle, only the background is filled, inset by
        // one unit on each side: for a 100 by 40 box the rectangle is 1 1 98 38.
        if (bw == 0 || fta.getBorderRect() == null) {
            color = fta.getColor();
            // Color channels are scaled from 0–255 to the 0–1 range that rg expects, e.g. red 255
            // becomes 1.0 and 51 becomes 0.2.
            content.append(new StringBuffer("\n").append(
                    (double) color.getRed() / 255d).append(" ").append(
                            (double) color.getGreen() / 255d).append(" ").append(
                                    (double) color.getBlue() / 255d).append(" rg").toString());
            content.append(new StringBuffer("\n1 1 ").append(
                    FormWidget.numberFormat.format(width - 2)).append(" ").append(
                            FormWidget.numberFormat.format(height - 2)).append(
                                    " re f").toString());

        } else {
            // With a border, the fill and the stroke use the same rectangle, the border rectangle
            // inset by one unit, so the stroke is drawn over the edge of the fill.
            borderRect = fta.getBorderRect();
            color = fta.getColor();
            content.append(new StringBuffer("\n").append(
                    (double) color.getRed() / 255d).append(" ").append(
                            (double) color.getGreen() / 255d).append(" ").append(
                                    (double) color.getBlue() / 255d).append(" rg").toString());
            content
            .append(new StringBuffer("\n")
                    .append(borderRect.getX() + 1)
                    .append(" ")
                    .append(borderRect.getY() + 1)
                    .append(" ")
                    .append((borderRect.getWidth() - 2))
                    .append(" ")
                    .append((borderRect.getHeight() - 2))
                    .append(" re f").toString());

            // RG sets the stroke color, which is separate from the rg fill color set above.
            color = fta.getBorderColor();
            content.append(new StringBuffer("\n").append(
                    (double) color.getRed() / 255d).append(" ").append(
                            (double) color.getGreen() / 255d).append(" ").append(
                                    (double) color.getBlue() / 255d).append(" RG").toString());

            // The line width bw is set with w before stroking; re s closes the rectangle path and
            // strokes it.
            content.append(new StringBuffer("\n").append(bw).append(" w").toString());
            content
            .append(new StringBuffer("\n")
                    .append(borderRect.getX() + 1)
                    .append(" ")
                    .append(borderRect.getY() + 1)
                    .append(" ").append((borderRect.getWidth() - 2))
                    .append(" ").append((borderRect.getHeight() - 2))
                    .append(" re s").toString());
        }

        // Add the text.
        content.append("\nBT\n");
        // fontInfo is written inside BT so its font and size are in effect for every line shown
        // below; the text color set next overrides its fill color.
        content.append(fontInfo);

        // Blank text leaves an empty BT ET block, so the appearance still shows the background and
        // the border.
        if (!PdfUtil2.isBlank(text)) {
            // Add the color of the text.
            color = fta.getTextColor();
            content.append(new StringBuffer("\n").append(
                    (double) color.getRed() / 255d).append(" ").append(
                            (double) color.getGreen() / 255d).append(" ").append(
                                    (double) color.getBlue() / 255d).append(" rg").toString());

            Vector lines = fta.getLines();
            if (lines != null && lines.size() >= 1) {
                // For a rotated annotation, a Tm matrix from the rotated bounds is written. width
                // and height then become the absolute coordinates of the rotated box's point, so
                // the alignment below works inside the rotated frame.
                if (fta.getRotation() != 0) {
                    PageBox box = PdfUtil2.rotateBounds(Math.toRadians(fta.getRotation()), fta.getBounds());
                    content.append("\n");
                    content.appendTransform(box.transform, "Tm");

                    width = Math.abs(box.point.getX());
                    height = Math.abs(box.point.getY());
                }

                // Every line advances by the font's getHeight3(), so three lines at 12 units give
                // a content height of 36.
                float contentHeight = (float) bf.getHeight3() * lines.size();
                float spacing = (float) bf.getHeight3();

                int align = fta.getAlignment();
                // Top alignment is the default: y is the distance from the top edge to the first
                // baseline, one line height minus the descent plus bw plus one. With spacing 12,
                // getDescent() 3 and bw 1, y is 11.
                float y = (float) (spacing - bf.getDescent() + bw) + 1;
                if (fta.getVerticalAlignment() == FreeTextAnnotation.ALIGN_CENTER) {
                    // Centered: the free space is split evenly above and below the block, e.g. a
                    // height of 100 and content of 36 leave 32 above the first line.
                    y = ((float) (height - contentHeight) / 2) + (float) (spacing - bf.getDescent());
                } else if (fta.getVerticalAlignment() == FreeTextAnnotation.ALIGN_BOTTOM) {
                    // Bottom: the first baseline lands 2 × line width + contentHeight − spacing
                    // above the bottom. With three lines of 12 and a line width of 1 that is 26,
                    // and the last line, after two TL steps, lands at 2.
                    y = (float) (height - (2 * fta.getLineWidth()) - contentHeight + spacing);
                }

                String line0 = (String) lines.get(0);
                // Only the x coordinate of the result is used; the vertical position comes from y
                // above.
                Point2D next = computeTextPosition(line0, bf, width, height,
                        bw, align);

                double lastX = next.getX();

                // height - y turns the top-down distance y into a baseline measured up from the
                // box's lower edge.
                content.append(new StringBuffer("\n ").append(
                        FormWidget.numberFormat.format(next.getX())).append(" ").append(
                                FormWidget.numberFormat.format(height - y)).append(" Td").toString());

                // TL sets the leading used by the ' operator, so each following line drops by
                // exactly spacing.
                content.append(new StringBuffer("\n ").append(spacing).append(
                        " TL").toString());
                content.append("\n(");
                // Each line is escaped by StringObject.format and then encoded with the font's
                // encoding, so the bytes inside the parentheses match bf.
                content.appendBytes(bf.getEncoding().encode(
                        StringObject.format(line0.toCharArray(), false, false),
                        false));
                content.append(") Tj");

                for (int i = 1; i < lines.size(); i++) {
                    String line = (String) lines.get(i);
                    next = computeTextPosition(line, bf, width, height, bw,
                            align);

                    // Offset relative to the start of the previous line
                    lastX = next.getX() - lastX;

                    // Td moves only horizontally, by the difference between the two x starts: a
                    // first line at 10 and a second at 30 give an offset of 20. The ' operator
                    // then moves down one leading and shows the line.
                    content.append(new StringBuffer("\n ").append(
                            FormWidget.numberFormat.format(lastX)).append(" 0.0").append(" Td").toString());
                    content.append("\n(");
                    content.appendBytes(bf.getEncoding().encode(
                            StringObject.format(line.toCharArray(), false,
                                    false), false));
                    content.append(") '");

                    // lastX is reset to the absolute x so that the next difference is again
                    // relative to this line.
                    lastX = next.getX();
                }
            }
        }

        // Closes the text object, restores the state saved by q and ends the Tx marked content
        // opened at the start.
        content.append("\nET \nQ EMC\n");
    }

    /**
     * Fills in the type-specific entries of an annotation dictionary, followed
     * by its rectangle, flags and unique name.
     */
    public static void fillAnnotationEntries(Annotation annot, Dictionary root,
            double pageHeight, Dictionary page, PdfDocument doc)
            throws PDFException {

        // Only the first instanceof that matches decides which type-specific entries are written.
        if (annot instanceof SoundAnnotation) {
            SoundAnnotation sa = (SoundAnnotation) annot;
            root.put("C", colorToArray(sa.getColor()));
            byte[] sdData = sa.getSoundData();
            if (sdData != null) {
                AudioFormat f = sa.getAudioFormat();
                // The sound bytes are wrapped in an AudioInputStream whose length is given in
                // frames: 44100 bytes at a 4-byte frame size give 11025 frames. Null sound data
                // writes no Sound entry.
                int frameLength = sdData.length / f.getFrameSize();
                AudioInputStream ais = new AudioInputStream(new ByteArrayInputStream(
                        sdData), f, frameLength);
                SoundObject so = new SoundObject(ais);
                root.put("Sound", new IndirectRef(so));
            }
        } else if (annot instanceof TextAnnotation) {
            TextAnnotation ta = (TextAnnotation) annot;
            putContents(root, ta.getValueText());
            root.put("Open", new PdfBoolean(ta.isOpen()));
            root.put("Name", new NameObject(ta.getIconName()));
            root.put("C", colorToArray(ta.getColor()));
            root.put("CA", new PdfReal(annot.getBorderWidth()));
        } else if (annot instanceof FreeTextAnnotation) {
            fillFreeTextEntries((FreeTextAnnotation) annot, root, doc);
        } else if (annot instanceof LineAnnotation) {
            LineAnnotation la = (LineAnnotation) annot;

            putContents(root, la.getValueText());

            PdfArray linePoints = new PdfArray();
            // Note that we need to convert the coordinates from our internal
            // Java coordinate system back to the pdf coordinate system.
            linePoints.add(new PdfReal(la.getStartX()));
            // With a page height of 792, a start y of 100 becomes 692.
            linePoints.add(new PdfReal(pageHeight - la.getStartY()));
            linePoints.add(new PdfReal(la.getEndX()));
            linePoints.add(new PdfReal(pageHeight - la.getEndY()));

            root.put("L", linePoints);
            root.put("C", colorToArray(la.getColor()));
            root.put("BS", createBorderStyle(la.getStroke()));
            root.put("CA", new PdfReal(annot.getBorderWidth()));

            PdfArray endStyle = new PdfArray();
            // Two elements: the style of the start point and the end point
            // respectively.
            endStyle.add(new NameObject(la.getStartStyleName()));
            endStyle.add(new NameObject(la.getEndStyleName()));
            root.put("LE", endStyle);

        } else if (annot instanceof SquareAnnotation) {
            SquareAnnotation sa = (SquareAnnotation) annot;
            putContents(root, sa.getValueText());
            root.put("CA", new PdfReal(annot.getBorderWidth()));
            root.put("C", colorToArray(sa.getColor()));
            root.put("BS", createBorderStyle(sa.getStroke()));
            // A null fill color removes IC, so any interior color already in root is dropped and
            // the shape is written unfilled.
            if (sa.getFillColor() != null) {
                root.put("IC", colorToArray(sa.getFillColor()));
            } else {
                root.remove("IC");
            }
        } else if (annot instanceof CircleAnnotation) {
            CircleAnnotation ca = (CircleAnnotation) annot;
            putContents(root, ca.getValueText());
            root.put("CA", new PdfReal(annot.getBorderWidth()));
            root.put("C", colorToArray(ca.getColor()));
            root.put("BS", createBorderStyle(ca.getStroke()));
            if (ca.getFillColor() != null) {
                root
                .put("IC", colorToArray(ca.getFillColor()));
            } else {
                root.remove("IC");
            }

        } else if (annot instanceof InkAnnotation) {
            InkAnnotation ia = (InkAnnotation) annot;
            putContents(root, ia.getValueText());
            root.put("CA", new PdfReal(annot.getBorderWidth()));
            root.put("C", colorToArray(ia.getColor()));
            root.put("BS", createBorderStyle(ia.getStroke()));

            // InkList holds one array per path, each flattened to x, y pairs with y flipped: a
            // path of three points becomes six numbers.
            PdfArray arcs = new PdfArray();
            Vector paths = ia.getPaths();
            for (int j = 0; j < paths.size(); j++) {
                PdfArray pa = new PdfArray();
                Vector path = (Vector) paths.get(j);
                for (int k = 0; k < path.size(); k++) {
                    Point2D p = (Point2D) path.get(k);
                    pa.add(new PdfReal(p.getX()));
                    pa.add(new PdfReal(pageHeight - p.getY()));
                }

                arcs.add(pa);
            }

            root.put("InkList", arcs);

        } else if (annot instanceof PolygonAnnotation) {
            PolygonAnnotation pa = (PolygonAnnotation) annot;
            putContents(root, pa.getValueText());
            root.put("CA", new PdfReal(pa.getBorderWidth()));
            root.put("C", colorToArray(pa.getColor()));
            root.put("BS", createBorderStyle(pa.getStroke()));
            if (pa.getFillColor() != null) {
                root.put("IC", colorToArray(pa.getFillColor()));
            } else {
                root.remove("IC");
            }

            // Vertices is one flat list of x, y pairs in the order of getPoints(), with y flipped
            // against pageHeight like the other shapes.
            PdfArray points = new PdfArray();
            Vector ps = pa.getPoints();
            for (int j = 0; j < ps.size(); j++) {
                Point2D p = (Point2D) ps.get(j);
                points.add(new PdfReal(p.getX()));
                points.add(new PdfReal(pageHeight - p.getY()));
            }

            root.put("Vertices", points);
        } else if (annot instanceof LinkAnnotation) {
            LinkAnnotation la = (LinkAnnotation) annot;
            Vector actions = la.getValues();
            Dictionary previous = null;
            // Actions are chained in list order: the first goes under A and each later one under
            // the previous action's Next, so three actions form A, then Next, then Next. An empty
            // list writes no A entry.
            for (int i = 0; i < actions.size(); i++) {
                Action a = (Action) actions.get(i);
                Dictionary action = createActionDict(a, page);

                // The first action goes into the annotation, the others are chained via Next
                if (previous == null) {
                    root.put("A", new IndirectRef(action));
                } else {
                    previous.put("Next", new IndirectRef(action));
                }

                previous = action;
            }
            root.put("C", colorToArray(la.getColor()));
            // The link border is built from getLineWidth() alone; a new BasicStroke has no dash
            // array, so createBorderStyle writes it as solid.
            root.put("BS", createBorderStyle(new BasicStroke(
                    (float) la.getLineWidth())));
        } else if (annot instanceof TextMarkupAnnotation) {
            TextMarkupAnnotation tma = (TextMarkupAnnotation) annot;
            putContents(root, tma.getValueText());
            PdfArray points = new PdfArray();
            Vector qpoints = tma.getQuadPoints();
            // Each QuadPoints element is an array of points of which the first four are read,
            // giving eight numbers per quadrilateral.
            for (int i = 0; i < qpoints.size(); i++) {
                Point2D.Double[] pts = (Point2D.Double[]) qpoints.get(i);
                for (int j = 0; j < 4; j++) {
                    points.add(new PdfReal(pts[j].getX()));
                    points.add(new PdfReal(pageHeight - pts[j].getY()));
                }
            }

            root.put("QuadPoints", points);
            root.put("C", colorToArray(tma.getColor()));
        } else if (annot instanceof FileAttachmentAnnotation) {
            // File attachments get no further entries
            return;
        } else if (annot instanceof StampAnnotation) {
            StampAnnotation sa = (StampAnnotation) annot;
            root.put("CA", new PdfReal(annot.getBorderWidth()));
            putContents(root, sa.getValueText());
            if (sa.getStampName() != null) {
                root.put("Name", new NameObject(sa.getStampName()));
            }

            if (sa.getImage() != null) {
                Image img = sa.getImage();
                Rectangle rect = new Rectangle();
                rect.setRect(0.0, 0.0, img.getWidth(null), img.getHeight(null));
                // The stamp image is drawn at its own size into a form XObject whose box matches
                // the image, and that form becomes the normal appearance N.
                FormXObject form = new FormXObject(doc, null, rect);
                form.createGraphics().drawImage(img, new AffineTransform(), null);
                Dictionary apd = new Dictionary();
                apd.put("N", new IndirectRef(form.getDictionary()));
                root.put("AP", apd);
            }
        } else if (annot instanceof FormWidget) {
            // Form widgets get no type-specific entries here
        } else {
            // Any annotation class not matched above is rejected before Rect or flags are written.
            throw new PDFException(new StringBuffer("Annotations of type ")
                    .append(annot.getSubtype()).append(" are not supported.").toString());
        }

        // File attachments return before this point, so they get no Rect, F or NM from this
        // method; every other supported type, form widgets included, reaches it.
        if (annot.getBounds() != null) {
            root.put("Rect", PdfUtil.toPdfArray(annot.getBounds(),
                    pageHeight));
        }

        // F is written after the type-specific entries, so it reflects getFlags() even when root
        // came from createAnnotationDict.
        root.put("F", new NumberObject(annot.getFlags()));
        // NM is only written when a unique id is set; otherwise any NM already in root is left as
        // it is.
        if (annot.getUniqueId() != null) {
            root.put("NM", new StringObject(annot.getUniqueId()));
        }
    }

    /**
     * Writes the free-text entries. Only when auto-size is on and a font is set does it also build
     * an appearance stream and a DA string; otherwise only Contents, Q, Rotate, BS and C are
     * written.
     */
    private static void fillFreeTextEntries(FreeTextAnnotation fta, Dictionary root, PdfDocument doc) throws PDFException {

        putContents(root, fta.getValueText());
        root.put("Q", new NumberObject(fta.getAlignment()));
        if (fta.getRotation() != 0) {
            root.put("Rotate", new NumberObject(fta.getRotation()));
        }
        root.put("BS", createBorderStyle(new BasicStroke((float) fta.getLineWidth())));

        if (fta.getColor() != null) {
            root.put("C", colorToArray(fta.getColor()));
        }

        if (fta.isAutoSize() && fta.getFont() != null) {
            Font font = fta.getFont();
            Object unused = null;
            IndirectRef fontRef;
            // Logical font names are matched to the document's serif, monospaced or sans fonts
            // without regard to case; any other name falls back to the sans font. The requested
            // style and size are kept in every case.
            if (PdfUtil2.equalsTextIgnoreCase(font.getName(), "serif")) {
                fontRef = doc.getFontObject(PageGraphics.SERIF_FONT.deriveFont(font.getStyle(), font.getSize2D()));
            } else if (PdfUtil2.equalsTextIgnoreCase(font.getName(), "monospaced")) {
                fontRef = doc.getFontObject(PageGraphics.MONOSPACED_FONT.deriveFont(font.getStyle(), font.getSize2D()));
            } else if (PdfUtil2.equalsTextIgnoreCase(font.getName(), "sansserif")) {
                fontRef = doc.getFontObject(PageGraphics.SANS_FONT.deriveFont(font.getStyle(), font.getSize2D()));
            } else {
                fontRef = doc.getFontObject(PageGraphics.SANS_FONT.deriveFont(font.getStyle(), font.getSize2D()));
            }

            // The ContentBuilder is itself the appearance stream: its Resources map font1 to the
            // font reference, matching the /font1 name in the fontInfo passed below.
            ContentBuilder content = new ContentBuilder();
            Dictionary resources = new Dictionary();
            content.put("Resources", resources);
            Dictionary fonts = new Dictionary();
            resources.put("Font", fonts);
            fonts.put("font1", fontRef);
            FontFactory2 ff = new FontFactory2();
            // The font dictionary is read back from the reference so that FontFactory2 can build a
            // BaseFont with the same metrics the stream will use.
            Dictionary fontDict = (Dictionary) PdfObject.dereferenceQuiet(fontRef);
            BaseFont bf = ff.getFont(fontDict, font.getSize(), null);

            double width = fta.getBounds().getWidth();
            double height = fta.getBounds().getHeight();
            // BBox spans 0 0 width height in the annotation's own space, the same box that
            // writeTextAppearance clips to.
            PdfArray bbox = new PdfArray();
            bbox.add(new PdfReal(0.0));
            bbox.add(new PdfReal(0.0));
            bbox.add(new PdfReal(width));
            bbox.add(new PdfReal(height));

            content.put("BBox", bbox);
            // fontInfo uses Font.getSize(), the integer point size, while the derived font above
            // uses the float size.
            writeTextAppearance(fta, width, height, new StringBuffer("/font1 ").append(font.getSize()).append(" Tf 0 g").toString(), bf, content);

            Dictionary ao = new Dictionary();
            ao.put("N", new IndirectRef(content));
            root.put("AP", ao);

            // DA starts as a single space when there is no text color; with one, the prefix is "[r
            // g b] r " in 0–1 units, e.g. white gives [1.0 1.0 1.0].
            String da = " ";
            if (fta.getTextColor() != null)
                da = new StringBuffer("[").append((double) fta.getTextColor().getRed() / 255).append(" ").append((double) fta.getTextColor().getGreen() / 255).append(" ").append((double) fta.getTextColor().getBlue() / 255).append("] r ").toString();

            // The font part uses the BaseFont's name and its size truncated to an int, e.g. 10.7
            // becomes 10.
            da += new StringBuffer("/").append(bf.getName()).append(" ").append((int) bf.getSize()).append(" Tf").toString();
            root.put("DA", new StringObject(da));
        }
    }

    /**
     * Returns where one line starts. x depends on the alignment: left and right keep a 2-unit
     * margin plus the border width, while center ignores both. With width 100, a 40-wide line and
     * bw 1, left gives 3, right 57 and center 30. Any align other than right or center is treated
     * as left. y centers one line height in the box.
     */
    public static Point2D computeTextPosition(String line, BaseFont bf, double width,
            double height, double bw, int align) {
        // The width is measured on the PdfUtil2-encoded text with a default TextState.
        double lineWidth = bf
                .measureWidth(PdfUtil2.encodeText(line).toCharArray(),
                        new TextState());
        double margin = 2.0;
        double xstart = margin + bw;
        if (align == FreeTextAnnotation.ALIGN_RIGHT) {
            // right aligned
            xstart = width - lineWidth - margin - bw;
        } else if (align == FreeTextAnnotation.ALIGN_CENTER) {
            // centered
            xstart = (width - lineWidth) / 2.0;
        }

        double ystart = (height - bf.getHeight3()) / 2.0;
        return new Point2D.Double(xstart, ystart);
    }

    /**
     * Writes the first three components of the color in its own color space and drops alpha; for
     * an sRGB color these are red, green and blue in 0–1. c must not be null.
     */
    private static PdfArray colorToArray(Color c) {
        PdfArray pa = new PdfArray();
        float[] components = c.getComponents(null);
        pa.add(new PdfReal(components[0]));
        pa.add(new PdfReal(components[1]));
        pa.add(new PdfReal(components[2]));
        return pa;
    }

    /**
     * A stroke with a dash array gives style D, with the dash lengths copied in order; otherwise
     * the style is solid, S. W is the stroke's line width.
     */
    private static Dictionary createBorderStyle(BasicStroke bs) {
        Dictionary d = new Dictionary();
        d.put("Subtype", new NameObject("Border"));
        d.put("W", new PdfReal(bs.getLineWidth()));
        if (bs.getDashArray() != null) {
            d.put("S", new NameObject("D"));
            PdfArray da = new PdfArray();
            for (int i = 0; i < bs.getDashArray().length; i++) {
                da.add(new PdfReal(bs.getDashArray()[i]));
            }

            d.put("D", da);
        } else {
            d.put("S", new NameObject("S"));
        }

        return d;
    }

    /**
     * Null content leaves Contents unset rather than writing an empty string, and any Contents
     * already in root stays.
     */
    private static void putContents(Dictionary root, String content) {
        if (content != null) {
            root.put("Contents", new StringObject(content));
        }
    }

    /**
     * Builds one action dictionary with Type and with S taken from action.getType(). Only GoTo,
     * RemoteGoTo, URI, Launch and Hide actions get extra keys; any other type gets just these two.
     */
    private static Dictionary createActionDict(Action action, Dictionary page)
            throws PDFException {
        Dictionary d = new Dictionary();
        d.put("Type", new NameObject("Action"));
        d.put("S", new NameObject(action.getType()));

        if (action instanceof GoToAction) {
            GoToAction ga = (GoToAction) action;
            PdfArray dest = new PdfArray();
            if (page == null) {
                // Without a page dictionary only the page number can be written.
                dest.add(new NumberObject(ga.getPageIndex()));
            } else {
                // GoTo page indices are 1-based; the page tree counts from 0.
                dest.add(PageTree.getPage(page, ga.getPageIndex() - 1));
            }
            // Fit asks the viewer to show the whole target page.
            dest.add(new NameObject("Fit"));

            d.put("D", dest);
        } else if (action instanceof RemoteGoToAction) {
            RemoteGoToAction rga = (RemoteGoToAction) action;
            d.put("F", new StringObject(rga.getFileName()));
            PdfArray dest = new PdfArray();
            // The remote page index is written as given, without the 1-based adjustment used for
            // local GoTo actions.
            dest.add(new NumberObject(rga.getPageIndex()));
            dest.add(new NameObject("Fit"));
            d.put("D", dest);
        } else if (action instanceof URIAction) {
            d.put("URI", new StringObject(((URIAction) action).getUri()));
        } else if (action instanceof LaunchAction) {
            d.put("F", new StringObject(((LaunchAction) action).getFileName()));
        } else if (action instanceof HideAction) {
            d.put("T", new StringObject(((HideAction) action).getTargetName()));
            // H is written as a boolean.
            d.put("H", new PdfBoolean(((HideAction) action).isHidden()));
        }

        return d;
    }
}
