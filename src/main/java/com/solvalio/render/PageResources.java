/*
 * Holds one page-tree node's resource dictionary and resolves resource names through a chain of
 * parent nodes. The constructor caches each category's sub-dictionary. Each find method looks in
 * the local cache first and then asks the parent, so the nearest definition of a name wins. The
 * add methods register an indirect object under a generated name that is unique within its
 * category. A repeated call for the same target returns the stored name. They first call
 * getResources so that a node with no Resources of its own gets one, filled with copies of its
 * nearest ancestor's entries.
 */
package com.solvalio.render;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.IndirectRef;
import com.solvalio.pdf.objects.NameObject;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;

import java.util.Enumeration;
import java.util.Hashtable;

public class PageResources {
	/**
	 * Cached category dictionaries; each stays null when the category is absent, and the find
	 * methods then fall through to the parent.
	 */
	private Dictionary shading;	
	private Dictionary font;
	private Dictionary colorSpace;
	private Dictionary xObject;
	private Dictionary properties;
	private PdfArray procSet;
	/**
	 * Next number to try for generated "FontN" names; it only grows, so a number skipped because
	 * it was taken is never retried.
	 */
	private int fontCounter = 1;
	/**
	 * Maps a font's target object to the name already given to it, so adding the same font twice
	 * yields one dictionary entry.
	 */
	private Hashtable fontNames = new Hashtable();
	private int imageCounter = 1;
	private Hashtable imageNames = new Hashtable();
	private int formCounter = 1;
	private Hashtable formNames = new Hashtable();
	/**
	 * Patterns and ExtGStates are named through ResourceNamer, built with the category key and the
	 * name prefix.
	 */
	private ResourceNamer extGState;
	private ResourceNamer pattern;
	/**
	 * Fallback for every lookup, and the source that getResources copies from when this node has
	 * no dictionary yet.
	 */
	private PageResources parent;
	/**
	 * Null until getResources(page, true) creates one and attaches it to the page.
	 */
	private Dictionary resourceDict;
	/**
	 * Shared by every instance built without a resource dictionary; it is created on first use.
	 */
	private static PdfArray defaultProcSet;	
	
	public PageResources(PageResources parent, Dictionary resourceDict) throws PDFException {
		this.parent = parent;
		this.resourceDict = resourceDict;
		
		if (resourceDict != null) {
			// Entries may be indirect references, so each is dereferenced before the cast.
			shading = (Dictionary) PdfObject.dereference(resourceDict.getIgnoreCase("Shading"));
			font = (Dictionary) PdfObject.dereference(resourceDict.getIgnoreCase("Font"));
			colorSpace = (Dictionary) PdfObject.dereference(resourceDict.getIgnoreCase("ColorSpace"));
			xObject = (Dictionary) PdfObject.dereference(resourceDict.getIgnoreCase("XObject"));
			properties = (Dictionary) PdfObject.dereference(resourceDict.getIgnoreCase("Properties"));
			pattern = new ResourceNamer((Dictionary) PdfObject.dereference(resourceDict.getIgnoreCase("Pattern")), "Pattern", "P");
			extGState = new ResourceNamer((Dictionary) PdfObject.dereference(resourceDict.getIgnoreCase("ExtGState")), "ExtGState", "GS");
			procSet = (PdfArray) PdfObject.dereference(resourceDict.getIgnoreCase("ProcSet"));
		} else {
			// Without a dictionary only the two namers and the default ProcSet exist; every other
			// category stays null.
			pattern = new ResourceNamer(null, "Pattern", "P");
			extGState = new ResourceNamer(null, "ExtGState", "GS");
			procSet = createDefaultProcSet();
		}
	}
	
	public void setXObject(Dictionary value) {
		xObject = value;
	}
	
	public void setFont(Dictionary value) {
		font = value;
	}
	
	/**
	 * Returns the local entry or the nearest ancestor's entry, or null if no node on the chain
	 * defines the name.
	 */
	public Dictionary findShading(String shadingName) throws PDFException {
		Dictionary result = null;
		if (shading != null)
			result = (Dictionary) PdfObject.dereference(shading.getIgnoreCase(shadingName));
		if (result == null && parent != null)
			result = parent.findShading(shadingName);
		return result;
	}
	
	public Dictionary findFont(String fontName) throws PDFException {
		Dictionary result = null;
		if (font != null)
			result = (Dictionary) PdfObject.dereference(font.getIgnoreCase(fontName));
		if (result == null && parent != null)
			result = parent.findFont(fontName);
		return result;
	}

	public PdfObject findColorSpace(String colorSpaceName) throws PDFException {
		PdfObject result = null;
		if (colorSpace != null)
			result = colorSpace.getIgnoreCase(colorSpaceName);
		if (result == null && parent != null)
			result = parent.findColorSpace(colorSpaceName);
		return result;
	}
	
	public Dictionary findXObject(String name) throws PDFException {
		Dictionary result = null;
		if (xObject != null)
			result = (Dictionary) PdfObject.dereference(xObject.getIgnoreCase(name));
		if (result == null && parent != null)
			result = parent.findXObject(name);
		return result;
	}
	
	public Dictionary findPattern(String name) throws PDFException {
		Dictionary result = pattern.getResource(name);
		if (result == null && parent != null)
			result = parent.findPattern(name);
		return result;
	}
	
	public Dictionary findExtGState(String name) throws PDFException {
		Dictionary result = extGState.getResource(name);
		if (result == null && parent != null)
			result = parent.findExtGState(name);
		return result;
	}
	
	public PageResources getParent() {
		return parent;
	}
	
	/**
	 * Returns the existing name when this target object was already added, before any dictionary
	 * is touched.
	 */
	public String addImage(Dictionary page, IndirectRef resource) throws PDFException {
		if (imageNames.containsKey(resource.getTarget()))
			return (String) imageNames.get(resource.getTarget());

		// Creates this node's resource dictionary if needed, copying the nearest ancestor's
		// XObjects, so name clashes are checked against inherited entries too.
		Dictionary resources = getResources(page, true);
		Dictionary xobjects = (Dictionary) PdfObject.dereference(resources.getIgnoreCase("XObject"));
		if (xobjects == null)
		{
			xobjects = new Dictionary();
			resources.put("XObject", xobjects);
			// Updating the cache keeps findXObject in step with the new dictionary.
			xObject = xobjects;
		}
		
		// With the counter at 1 and Img1 and Img2 already present, the loop tries Img1, then Img2,
		// and settles on Img3, leaving the counter at 4.
		String name = new StringBuffer("Img").append(imageCounter++).toString();
		while (xobjects.getIgnoreCase(name) != null)
			name = new StringBuffer("Img").append(imageCounter++).toString();

		// The indirect reference itself is stored, not the object it points to.
		xobjects.put(name, resource);
		imageNames.put(resource.getTarget(), name);
		return name;
	}
	
	public String addExtGState(Dictionary page, IndirectRef resource) throws PDFException {
		return extGState.nameFor(page, resource, getResources(page, true));
	}
	
	public String addPattern(Dictionary page, IndirectRef resource) throws PDFException {
		return pattern.nameFor(page, resource, getResources(page, true));
	}
	
	public String addFont(Dictionary page, IndirectRef resource) throws PDFException {
		if (fontNames.containsKey(resource.getTarget()))
			return (String) fontNames.get(resource.getTarget());
		
		Dictionary resources = getResources(page, true);
		Dictionary fonts = (Dictionary) PdfObject.dereference(resources.getIgnoreCase("Font"));
		if (fonts == null){
			fonts = new Dictionary();
			resources.put("Font", fonts);
			font = fonts;
		}
		
		String name = new StringBuffer("Font").append(fontCounter++).toString();
		while (fonts.getIgnoreCase(name) != null){
			name = new StringBuffer("Font").append(fontCounter++).toString();
		}
		
		fonts.put(name, resource);
		fontNames.put(resource.getTarget(), name);
		return name;
	}

	/**
	 * Forms share the XObject dictionary with images but get their own "Form" prefix, counter and
	 * cache.
	 */
	public String addForm(Dictionary page, IndirectRef resource) throws PDFException {
		if (formNames.containsKey(resource.getTarget()))
			return (String) formNames.get(resource.getTarget());

		Dictionary resources = getResources(page, true);
		Dictionary xobjects = (Dictionary) PdfObject.dereference(resources.getIgnoreCase("XObject"));
		if (xobjects == null) {
			resources.put("XObject", xobjects = new Dictionary());
			xObject = xobjects;
		}
		
		String name = new StringBuffer("Form").append(formCounter++).toString();
		while (xobjects.getIgnoreCase(name) != null)
			name = new StringBuffer("Form").append(formCounter++).toString();

		xobjects.put(name, resource);
		formNames.put(resource.getTarget(), name);
		return name;
	}	
	
	/**
	 * With createNew false, or when a dictionary already exists, this only returns the current
	 * dictionary, which may be null.
	 */
	public Dictionary getResources(Dictionary page, boolean createNew) throws PDFException {
		if (resourceDict == null && createNew) {			
			resourceDict = new Dictionary();
			page.put("Resources", resourceDict);
			
			PageResources rParent = findParentWithResources();
			if (rParent != null) {				
				// Each category is copied into a fresh dictionary registered in resourceDict, so
				// later additions here leave the ancestor's dictionaries unchanged. Categories the
				// ancestor lacks stay null.
				xObject = copyResourceMap(rParent.xObject, "XObject");
				extGState.copyFrom(rParent.extGState, resourceDict);				
				colorSpace = copyResourceMap(rParent.colorSpace, "ColorSpace");				
				pattern.copyFrom(rParent.pattern, resourceDict);				
				font = copyResourceMap(rParent.font, "Font");				
				shading = copyResourceMap(rParent.shading, "Shading");							
				properties = copyResourceMap(rParent.properties, "Properties");							
				// The ancestor's ProcSet array is shared, not copied, and is stored as an indirect
				// reference.
				procSet = rParent.procSet;
				if (procSet != null)
					resourceDict.put("ProcSet", new IndirectRef(procSet));
			}
		}		
		return resourceDict;
	}
	
	/**
	 * Walks up the parent chain and returns the first node that has a resource dictionary, or null
	 * when none does.
	 */
	private PageResources findParentWithResources() throws PDFException {
		PageResources rParent = parent;
		while (rParent != null) {			
			if (rParent.resourceDict != null)
				return rParent;
			rParent = rParent.parent;
		}		
		return null;
	}

	/**
	 * The copy is shallow: the same key objects and value objects are put into a new dictionary,
	 * which is also stored in resourceDict under the category key. This requires resourceDict to
	 * be set.
	 */
	private Dictionary copyResourceMap(Dictionary resourceMap, String name) {
		if (resourceMap == null)
			return null;

		Dictionary newmap = new Dictionary();	
		Enumeration names = resourceMap.keys();
		while (names.hasMoreElements()) {
			String n = (String) names.nextElement();
			newmap.put(n, resourceMap.get(n));
		}		

		resourceDict.put(name, newmap);
		return newmap;
	}
	
	/**
	 * Built once and shared; each caller receives the same array object.
	 */
	private PdfArray createDefaultProcSet() {
		if (defaultProcSet == null) {
			defaultProcSet = new PdfArray();
			defaultProcSet.add(new NameObject("PDF"));
			defaultProcSet.add(new NameObject("Text"));
			defaultProcSet.add(new NameObject("ImageB"));
			defaultProcSet.add(new NameObject("ImageC"));
			defaultProcSet.add(new NameObject("ImageI"));
		}		
		return defaultProcSet;
	}
}
