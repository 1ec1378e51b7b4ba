/*
 * Holds PDF name keys and values as String constants, grouped by the dictionaries they appear in,
 * so other code can look entries up without literal strings. Several constants share one value,
 * such as "F", "H", "I", "C", "S", "T", "TU" and "DV". The same string therefore means different
 * things depending on the dictionary it is read from, and constants with equal values can't be
 * told apart in a comparison.
 */
package com.solvalio.pdf.parser;

/** 
 *  A list of canned names that are commonly found in PDF files
 */
public class PdfNames {
	/**
	 * Values hold the bare name, without the leading slash that PDF name syntax writes.
	 */
	public final static String TRAILER = "Trailer"; //$NON-NLS-1$
	
	//XRef fields
	public final static String INFO = "Info"; //$NON-NLS-1$
	/**
	 * Root, Info, ID and Encrypt are keys of the PDF trailer dictionary; F_KEY holds the same "F"
	 * as FILE_NAME.
	 */
	public final static String ROOT = "Root"; //$NON-NLS-1$
	public final static String FILE_ID = "ID"; //$NON-NLS-1$
	public final static String F_KEY = "F"; //$NON-NLS-1$
	public final static String ENCRYPT = "Encrypt"; //$NON-NLS-1$
	
	//Page Tree fields
	public final static String PAGES = "Pages"; //$NON-NLS-1$
	/**
	 * In a page tree, Kids lists child nodes and Parent points back up. Count gives the number of
	 * leaf pages below a Pages node, and a Type of Page or Pages tells a leaf from an inner node.
	 */
	public final static String KIDS = "Kids"; //$NON-NLS-1$
	public final static String PAGE = "Page"; //$NON-NLS-1$
	public final static String PARENT = "Parent"; //$NON-NLS-1$
	public final static String COUNT = "Count"; //$NON-NLS-1$
 
	//Stream Types
	public final static String LENGTH = "Length"; //$NON-NLS-1$
	/**
	 * Length gives the byte count of a stream's data. Filter names the decoders to apply to it, in
	 * order when it is an array.
	 */
	public final static String FILTER = "Filter"; //$NON-NLS-1$
	
	public final static String TYPE = "Type"; //$NON-NLS-1$
	public final static String SUBTYPE = "Subtype"; //$NON-NLS-1$
	/**
	 * XOBJECT and XOBJECT_SUBTYPE hold the same string, so either matches a Type value or a
	 * resource key.
	 */
	public final static String XOBJECT = "XObject"; //$NON-NLS-1$
	
	//Image Types
	public final static String WIDTH = "Width"; //$NON-NLS-1$
	public final static String HEIGHT = "Height"; //$NON-NLS-1$
	/**
	 * EarlyChange is a decode parameter of the LZW filter.
	 */
	public final static String EARLY_CHANGE = "EarlyChange"; //$NON-NLS-1$
	
	//DecodeParms
	public final static String PREDICTOR = "Predictor"; //$NON-NLS-1$
	/**
	 * A row of predicted data spans Columns × Colors × BitsPerComponent bits; for example, 5
	 * columns of 3 colors at 8 bits give 15 bytes per row.
	 */
	public final static String COLUMNS = "Columns"; //$NON-NLS-1$
	public final static String COLORS = "Colors"; //$NON-NLS-1$
	public final static String BITS_PER_COMPONENT = "BitsPerComponent"; //$NON-NLS-1$
	
	//ColorSpace
	public final static String COLOR_SPACE = "ColorSpace"; //$NON-NLS-1$
	public final static String PATTERN = "Pattern"; //$NON-NLS-1$
	public final static String EXT_G_STATE = "ExtGState"; //$NON-NLS-1$
	
	
	//Form XObject types
	public final static String FORM = "Form"; //$NON-NLS-1$
	/**
	 * Form and Image are the Subtype values that separate the two kinds of XObject stream.
	 */
	public final static String IMAGE = "Image"; //$NON-NLS-1$
	
	
	//Resource Types
	public final static String SIZE = "Size"; //$NON-NLS-1$
	/**
	 * Font, XObject, Shading, Properties, ProcSet, ExtGState, ColorSpace and Pattern name entries
	 * of a Resources dictionary.
	 */
	public final static String RESOURCES = "Resources"; //$NON-NLS-1$
	public final static String FONT = "Font"; //$NON-NLS-1$
	public final static String ENCODING = "Encoding"; //$NON-NLS-1$
	public final static String BASE_FONT = "BaseFont"; //$NON-NLS-1$
	public final static String XOBJECT_SUBTYPE = "XObject"; //$NON-NLS-1$
	public final static String SHADING = "Shading"; //$NON-NLS-1$
	public final static String PROPERTIES = "Properties"; //$NON-NLS-1$
	public final static String PROC_SET = "ProcSet"; //$NON-NLS-1$
	
	public final static String NAME = "Name"; //$NON-NLS-1$
	
	public final static String FORM_TYPE = "FormType"; //$NON-NLS-1$
	public final static String BBOX = "BBox"; //$NON-NLS-1$
	
	public final static String GROUP = "Group"; //$NON-NLS-1$
	public final static String TRANSPARENCY = "Transparency"; //$NON-NLS-1$
	
	//Optional Content
	public final static String OC = "OC";	//$NON-NLS-1$
	public final static String OC_PROPERTIES = "OCProperties"; //$NON-NLS-1$
	public final static String OCGS = "OCGs"; //$NON-NLS-1$
	public final static String CREATOR = "Creator"; //$NON-NLS-1$
	/**
	 * D holds the default configuration inside OCProperties; its BaseState and its ON and OFF
	 * arrays decide which optional content groups start visible.
	 */
	public final static String OC_DEFAULT_CONFIG = "D"; //$NON-NLS-1$
	public final static String BASE_STATE = "BaseState"; //$NON-NLS-1$
	public final static String CONFIGS = "Configs"; //$NON-NLS-1$
	public final static String ORDER = "Order"; //$NON-NLS-1$
	public final static String OFF = "OFF"; //$NON-NLS-1$
	public final static String ON = "ON"; //$NON-NLS-1$
	
	//Rectangles
	public final static String MEDIA_BOX = "MediaBox"; //$NON-NLS-1$
	/**
	 * Each box is an array of four numbers giving two opposite corners of a rectangle.
	 */
	public final static String CROP_BOX = "CropBox"; //$NON-NLS-1$
	public final static String BLEED_BOX = "BleedBox"; //$NON-NLS-1$
	public final static String TRIM_BOX = "TrimBox"; //$NON-NLS-1$
	
	//Annotation types
	public final static String CONTENTS = "Contents"; //$NON-NLS-1$
	public final static String ROTATE = "Rotate"; //$NON-NLS-1$
	public final static String RECT = "Rect"; //$NON-NLS-1$
	public final static String BORDER = "Border"; //$NON-NLS-1$
	public final static String ANNOTS = "Annots"; //$NON-NLS-1$
	public final static String ACTION = "A";  //$NON-NLS-1$
	public final static String ADDITIONAL_ACTIONS = "AA"; //$NON-NLS-1$
	public final static String DEST = "Dest"; //$NON-NLS-1$
	/**
	 * S shares its value with BORDER_STYLE. In an action dictionary it names the action type, such
	 * as GoTo, GoToR, Launch, URI or Hide, and Next chains further actions.
	 */
	public final static String ACTION_TYPE = "S"; //$NON-NLS-1$
	public final static String NEXT = "Next"; //$NON-NLS-1$
	public final static String GOTO = "GoTo";	 //$NON-NLS-1$
	public final static String GOTO_REMOTE = "GoToR";	 //$NON-NLS-1$
	public final static String LAUNCH = "Launch";	 //$NON-NLS-1$
	public final static String URI = "URI";		 //$NON-NLS-1$
	public final static String NULL_ACTION = "Null";	 //$NON-NLS-1$
	public final static String HIDE = "Hide";	 //$NON-NLS-1$
	public final static String HIGHLIGHT_MODE = "H";  //$NON-NLS-1$
	public final static String LINK = "Link"; //$NON-NLS-1$
	public final static String TEXT = "Text"; //$NON-NLS-1$
	public final static String OPEN = "Open"; //$NON-NLS-1$
	public final static String FREE_TEXT = "FreeText"; //$NON-NLS-1$
	public final static String LINE = "Line"; //$NON-NLS-1$
	public final static String SQUARE = "Square"; //$NON-NLS-1$
	public final static String CIRCLE = "Circle"; //$NON-NLS-1$
	public final static String HIGHLIGHT = "Highlight"; //$NON-NLS-1$
	public final static String UNDERLINE = "Underline"; //$NON-NLS-1$
	public final static String STRIKE_OUT = "StrikeOut"; //$NON-NLS-1$
	public final static String STAMP = "Stamp"; //$NON-NLS-1$
	public final static String SQUIGGLY = "Squiggly"; //$NON-NLS-1$
	public final static String POPUP = "Popup"; //$NON-NLS-1$
	public final static String INK = "Ink"; //$NON-NLS-1$
	public final static String INK_LIST = "InkList"; //$NON-NLS-1$
	public final static String POLYGON = "Polygon"; //$NON-NLS-1$
	public final static String POLYLINE = "Polyline"; //$NON-NLS-1$
	public final static String VERTICES = "Vertices"; //$NON-NLS-1$
	public final static String BORDER_EFFECT = "BE"; //$NON-NLS-1$
	public final static String BORDER_STYLE = "S"; //$NON-NLS-1$
	public final static String BORDER_EFFECT_ICON = "I"; //$NON-NLS-1$
	public final static String NAME_UNIQUE = "NM"; //$NON-NLS-1$
	/**
	 * CA is a constant opacity from 0 to 1.
	 */
	public final static String OPACITY = "CA"; //$NON-NLS-1$
	

	//Widget
	public final static String WIDGET = "Widget"; //$NON-NLS-1$
	/**
	 * FT gives a field's type and Ff its flag bits. FIELD_TITLE, TEXT_TITLE and FIELD_NAME all
	 * hold "T", TOOLTIP and FIELD_TOOLTIP both hold "TU", and DEFAULT_VALUE and
	 * DEFAULT_VALUE_FIELD both hold "DV".
	 */
	public final static String FIELD_TYPE = "FT"; //$NON-NLS-1$
	public final static String HIGHLIGHT_FIELD = "H"; //$NON-NLS-1$
	public final static String DEFAULT_APPEARANCE = "DA"; //$NON-NLS-1$
	public final static String INDEX = "I"; //$NON-NLS-1$
	public final static String OPTIONS = "O"; //$NON-NLS-1$
	public final static String PARENT_FIELD = "P"; //$NON-NLS-1$
	public final static String FIELD_TITLE = "T"; //$NON-NLS-1$
	public final static String TEXT_TITLE = "T"; //$NON-NLS-1$
	public final static String TOOLTIP = "TU"; //$NON-NLS-1$
	public final static String MAPPING_NAME = "TM"; //$NON-NLS-1$
	public final static String FLAGS = "Ff"; //$NON-NLS-1$
	public final static String FIELD_NAME = "T";	 //$NON-NLS-1$
	public final static String FIELD_TOOLTIP = "TU"; //$NON-NLS-1$
	public final static String VALUE = "V"; //$NON-NLS-1$
	public final static String DEFAULT_VALUE = "DV"; //$NON-NLS-1$
	public final static String APPEARANCE_CHARACTERISTICS = "MK"; //$NON-NLS-1$
	public final static String DEFAULT_VALUE_FIELD = "DV"; //$NON-NLS-1$
	/**
	 * AS picks which state of the AP dictionary's appearances is shown; N names the normal
	 * appearance within AP.
	 */
	public final static String APPEARANCE_STATE = "AS"; //$NON-NLS-1$
	public final static String APPEARANCE = "AP"; //$NON-NLS-1$
	public final static String NORMAL_APPEARANCE = "N"; //$NON-NLS-1$
	public final static String MAX_LEN = "MaxLen"; //$NON-NLS-1$
	
	public final static String BORDER_STYLE_DICT = "BS"; //$NON-NLS-1$
	public final static String COLOR_KEY = "C"; //$NON-NLS-1$
	public final static String INTERIOR_COLOR = "IC"; //$NON-NLS-1$
	public final static String LINE_ENDINGS = "LE"; //$NON-NLS-1$
	/**
	 * Q is the text quadding: 0 left, 1 centred, 2 right.
	 */
	public final static String QUADDING = "Q"; //$NON-NLS-1$
	public final static String QUAD_POINTS = "QuadPoints"; //$NON-NLS-1$
	
	//Sound
	public final static String SOUND = "Sound"; //$NON-NLS-1$
	/**
	 * Sound stream keys: R is the sample rate, C the channel count, B the bits per sample, and E
	 * the encoding, whose values are Raw, Signed, muLaw or ALaw; C here is the same string as
	 * COLOR_KEY.
	 */
	public final static String CHANNELS = "C"; //$NON-NLS-1$
	public final static String SAMPLE_RATE = "R"; //$NON-NLS-1$
	public final static String BITS = "B"; //$NON-NLS-1$
	public final static String SOUND_ENCODING = "E"; //$NON-NLS-1$
	public final static String A_LAW = "ALaw"; //$NON-NLS-1$
	public final static String MU_LAW = "muLaw"; //$NON-NLS-1$
	public final static String SIGNED = "Signed"; //$NON-NLS-1$
	public final static String RAW = "Raw"; //$NON-NLS-1$
	
	//File attachments
	public final static String FILE_ATTACHMENT = "FileAttachment"; //$NON-NLS-1$
	/**
	 * FS holds the file specification of an attachment annotation, and EF holds its embedded file
	 * streams.
	 */
	public final static String FILE_SPEC = "FS"; //$NON-NLS-1$
	public final static String EMBEDDED_FILE = "EF"; //$NON-NLS-1$
	public final static String FILE_NAME = "F"; //$NON-NLS-1$
	
}
