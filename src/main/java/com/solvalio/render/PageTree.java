/*
 * Walks and edits a PDF page tree of interior Pages nodes and leaf Page nodes. collectPages
 * recurses down from a Pages node and builds one PageTree for each interior node. That object
 * carries the Resources, MediaBox, CropBox and Rotate a leaf inherits. Each leaf is handed to a
 * PageVisitor. The static insert, remove and lookup methods find a page by its zero-based index,
 * skipping whole subtrees by their Count entries. insertPage and removePage rewrite Count on every
 * node along the path they descend.
 */
package com.solvalio.render;

import com.solvalio.license.LicenseCheck;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.IndirectRef;
import com.solvalio.pdf.objects.NullObject;
import com.solvalio.pdf.objects.NumberObject;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.parser.PdfUtil;
import com.solvalio.pdf.parser.PdfUtil2;

import java.awt.geom.Rectangle2D;

public class PageTree {
	private PageResources resources;
	/**
	 * Taken from this node when present, otherwise from the parent; null when no node on the chain
	 * defines it.
	 */
	private Rectangle2D mediaBox;
	private Rectangle2D cropBox;
	private int rotate;
	private Dictionary node;
	/**
	 * The dictionary supplied by PageVisitor.getRootNode when this node was built.
	 */
	private Dictionary root;
	
	/**
	 * Returns the running page count. For example, with pageCount 0 and Kids [Page, Pages with two
	 * leaves], the first leaf is visited (1), and the recursion visits two more and returns 3.
	 */
	public static int collectPages(Dictionary node, PageTree parent, int pageCount, PageVisitor v, boolean destructive) throws PDFException {
		if (node == null)
			throw new PDFException("Missing Pages entry in file catalog.");
		
		// The node's PageTree is built before its kids are visited, so each leaf and child subtree
		// sees this node's inherited values.
		PageTree page = new PageTree(node, parent, v.getRootNode());
		
		PdfArray kids = (PdfArray) PdfObject.dereference(node.getIgnoreCase("Kids"));
		int i = 0;
		while (i < kids.size()) {
			
			// Once LicenseCheck reports unlicensed and ten pages have been counted, every
			// remaining kid of this node is removed. Count is then recomputed from the leaves that
			// are left.
			if (LicenseCheck.isUnlicensed() && pageCount >= 10) {
				while (i < kids.size()) {
					kids.removeAt(i);
				}
				node.put( "Count", new NumberObject( countPages( node ) ) );
				return pageCount;
			}
			
			Dictionary kid = (Dictionary) PdfObject.dereference(kids.get(i));
			String type = nodeType(kid);
			
			// In destructive mode the visited kid is removed from the front and i stays at 0, so
			// the next kid moves into position and Kids ends empty.
			if (destructive)
				kids.removeAt(0);
			else
				++i;
			
			// nodeType returns one of two string literals, so identity comparison matches them.
			if (type == "Pages")
				pageCount = collectPages(kid, page, pageCount, v, destructive);
			else {
				v.visitPage(page, kid);
				++pageCount;
			}
		}
		return pageCount;
	}

	/**
	 * A node with no Type is classified by whether it has Kids. A Type other than Pages or Page
	 * raises PDFException.
	 */
	public static String nodeType(Dictionary node) throws PDFException {
		String type = null;
		
		if (node.getIgnoreCase("Type") == null) {					
			if (node.getIgnoreCase("Kids") != null)
				type = "Pages";
			else
				type = "Page";
		} else if (node.getIgnoreCase("Type").equalsName("Pages"))
			type = "Pages";
		else if (node.getIgnoreCase("Type").equalsName("Page"))
			type = "Page";
		else
			throw new PDFException("Invalid page tree node.");
		return type;
	}

	/**
	 * Appends the kid, sets its Parent and raises only this node's Count by one; ancestors' counts
	 * are left as they are.
	 */
	public static void addChild(Dictionary node, Dictionary kid) throws PDFException {
		PdfArray kids = (PdfArray) node.getIgnoreCase("Kids");
		if (kids == null) {
			kids = new PdfArray();
			node.put("Kids", kids);
		}
		
		kids.add(new IndirectRef(kid));
		kid.put("Parent", new IndirectRef(node));
		
		int count = PdfUtil2.toInt(node.getIgnoreCase("Count")) + 1;
		node.put("Count", new NumberObject(count));
	}

	/**
	 * When pageIndex is at or past this node's Count, the page is appended to this node's Kids.
	 * Otherwise index tracks how many pages precede each kid. For Kids [Page, Pages with Count 3,
	 * Page] and pageIndex 4, the leaf brings index to 1, and 1+3 >= 4 sends 3 into the subtree,
	 * which appends there.
	 */
	public static void insertPage(Dictionary node, Dictionary page, int pageIndex) throws PDFException {
		int count = PdfUtil2.toInt(PdfObject.dereference(node.getIgnoreCase("Count")));
		
		if (pageIndex < count) {
			int index = 0;
			PdfArray kids = (PdfArray) node.getIgnoreCase("Kids");

			for (int i = 0; i < kids.size(); ++i) {
				Dictionary kid = (Dictionary) PdfObject.dereference(kids.get(i));
				
				if (nodeType(kid) == "Pages") {
					int kidCount = PdfUtil2.toInt(PdfObject.dereference(kid.getIgnoreCase("Count")));
					// The test uses >=, so an index just past a subtree's last page inserts at the
					// end of that subtree.
					if (index + kidCount >= pageIndex) {					
						insertPage(kid, page, pageIndex - index);					
						node.put("Count", new NumberObject(count + 1));
						break;
					}
					
					index += kidCount;
				} else if (index == pageIndex) {
					kids.insert(new IndirectRef(page), i);
					page.put("Parent", new IndirectRef(node));
					node.put("Count", new NumberObject(count + 1));
					break;
				} else ++index;
			}
		} else {
			PdfArray kids = (PdfArray) PdfObject.dereference(node.getIgnoreCase("Kids"));					
			kids.add(new IndirectRef(page));
			page.put("Parent", new IndirectRef(node));
			node.put("Count", new NumberObject(count + 1));
		}		
	}

	/**
	 * Uses >, unlike insertPage, because the page must lie inside the subtree. Each node on the
	 * path has its Count re-read and lowered by one.
	 */
	public static void removePage(Dictionary node, int pageIndex) throws PDFException {
		int index = 0;
		PdfArray kids = (PdfArray) node.getIgnoreCase("Kids");
		for (int i = 0; i < kids.size(); ++i) {
			Dictionary kid = (Dictionary) PdfObject.dereference(kids.get(i));
			
			if (nodeType(kid) == "Pages") {
				int kidCount = PdfUtil2.toInt(PdfObject.dereference(kid.getIgnoreCase("Count")));
				if (index + kidCount > pageIndex) {					
					removePage(kid, pageIndex - index);					
					int _count = PdfUtil2.toInt(PdfObject.dereference(node.getIgnoreCase("Count"))) - 1;
					node.put("Count", new NumberObject(_count));
					break;
				}
				
				index += kidCount;
			} else if (index == pageIndex) {
				kids.removeAt(i);
				int _count = PdfUtil2.toInt(PdfObject.dereference(node.getIgnoreCase("Count"))) - 1;
				node.put("Count", new NumberObject(_count));
				break;
			} else ++index;
		}
	}

	/**
	 * Returns a new indirect reference to the leaf, or a NullObject when the index falls outside
	 * the tree.
	 */
	public static PdfObject getPage(Dictionary node, int pageIndex) throws PDFException {
		PageLocation page = findPage(node, pageIndex);
		if (page != null)
			return new IndirectRef(PdfObject.dereference(page.kids.get(page.index)));

		return new NullObject();
	}
	
	/**
	 * Descends like removePage and returns the leaf's parent node, its Kids array and its position
	 * there, or null when the index is not found.
	 */
	private static PageTree.PageLocation findPage(Dictionary node, int pageIndex) throws PDFException {
		int index = 0;
		PdfArray kids = (PdfArray) node.getIgnoreCase("Kids");
		for (int i = 0; i < kids.size(); ++i) {
			Dictionary kid = (Dictionary) PdfObject.dereference(kids.get(i));
			
			if (nodeType(kid) == "Pages") {
				int kidCount = PdfUtil2.toInt(PdfObject.dereference(kid.getIgnoreCase("Count")));
				if (index + kidCount > pageIndex)
					return findPage(kid, pageIndex - index);
				index += kidCount;
			} else if (index == pageIndex) {
				return new PageLocation(node, kids, i);
			} else ++index;
		}
		return null;
	}
	
	public PageTree(Dictionary node, PageTree parent, Dictionary root) throws PDFException {
		this.node = node;
		this.root = root;
		PageResources parentResources = null;
		if (parent != null)
			parentResources = parent.getResources();
		// Chaining to the parent's PageResources makes resource lookups fall back up the tree.
		resources = new PageResources(parentResources, (Dictionary) PdfObject.dereference(node.getIgnoreCase("Resources")));
		
		mediaBox = PdfUtil.toRectangle((PdfArray) PdfObject.dereference(node.getIgnoreCase("MediaBox")));	
		if (mediaBox == null && parent != null)
			mediaBox = parent.getMediaBox();
		
		cropBox = PdfUtil.toRectangle((PdfArray) PdfObject.dereference(node.getIgnoreCase("CropBox")));	
		if (cropBox == null && parent != null)
			cropBox = parent.getCropBox();
		
		rotate = PdfUtil2.toInt(node.getIgnoreCase("Rotate"));
		
		// When this node has no Rotate and a parent exists, the parent's value replaces whatever
		// toInt returned for the missing entry.
		if (node.getIgnoreCase("Rotate") == null && parent != null)
			rotate = parent.getRotate();
	}
	
	/**
	 * Returns the document catalog the walk was started with.
	 */
	public Dictionary getDictionary() {
		return root;
	}
	
	public PageResources getResources() {
		return resources;
	}
	
	public Rectangle2D getMediaBox() {
		return mediaBox;
	}

	public Rectangle2D getCropBox() {
		return cropBox;
	}
	
	public int getRotate() {
		return rotate;
	}
	
	public void setCropBox(Rectangle2D newvalue) {
		cropBox = newvalue;
	}
	
	public void setMediaBox(Rectangle2D newvalue) {
		mediaBox = newvalue;
	}
	
	public void setResources(PageResources newvalue) {
		resources = newvalue;
	}
	
	public void setRotate(int newvalue) {
		rotate = newvalue;
	}	
	
	/**
	 * Supplies the root stored in every PageTree. visitPage is called once per leaf, in Kids
	 * order, with the PageTree of the leaf's direct parent.
	 */
	public static interface PageVisitor {
		public Dictionary getRootNode();
		public void visitPage(PageTree page, Dictionary node) throws PDFException;
	}
	
	/**
	 * Result of findPage: the leaf's parent node, its Kids array and the leaf's position in that
	 * array.
	 */
	private static class PageLocation {
		public Dictionary node;
		public PdfArray kids;
		public int index;
		
		public PageLocation(Dictionary node, PdfArray kids, int index) {
			this.node = node;
			this.kids = kids;
			this.index = index;
		}
	}
	
	/***
	 * Counts the pages in the subtree below the given node.
	 */
	private static int countPages(Dictionary node) throws PDFException {
		int total = 0;
		PdfArray kids = (PdfArray) node.getIgnoreCase("Kids");
		for (int i = 0; i < kids.size(); i++) {
			Dictionary kid = (Dictionary) PdfObject.dereference(kids.get(i));
			
			// Leaves are counted directly instead of trusting Count entries, because collectPages
			// calls this after removing kids.
			if (PageTree.nodeType(kid) == "Pages") {
				total += countPages(kid);
			} else {
				total++;
			}
		}

		return total;
	}
}
