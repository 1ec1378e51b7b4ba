/*
 * Builds an in-memory Bookmark tree from a PDF outline dictionary, recursively reading each node's
 * title, action or destination, children, color and style. With keepRefs set, each node keeps its
 * dictionary and the catalog, and the overridden setters, addChild and addAction write every edit
 * back into those dictionaries so the outline stays in step with the tree. Without keepRefs, edits
 * stay in memory only. One identity-based visited set is shared through the whole recursive build
 * so that a repeated outline dictionary ends the sibling walk. GoTo actions locate their target
 * page by walking the catalog's page tree.
 */
package com.solvalio.pdf.parser;

import com.solvalio.action.Action;
import com.solvalio.action.GoToAction;
import com.solvalio.action.LaunchAction;
import com.solvalio.action.NullAction;
import com.solvalio.action.RemoteGoToAction;
import com.solvalio.action.URIAction;
import com.solvalio.render.NamedDestinations;
import com.solvalio.annotation.widget.DestinationResolver;
import com.solvalio.pdf.Bookmark;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.IndirectRef;
import com.solvalio.pdf.objects.NameObject;
import com.solvalio.pdf.objects.NullObject;
import com.solvalio.pdf.objects.NumberObject;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.StringObject;

import java.awt.Color;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.Vector;

public class PdfBookmark extends Bookmark {

	/**
	 * Dictionary which corresponds to this bookmark
	 */
	private Dictionary dict;
	
	/**
	 * Document catalog, used to find page references for new go-to actions
	 */
	private Dictionary catalog;

	private PdfBookmark(Bookmark parent) {
		super(parent);
	}

	/**
	 * When keepRefs is set, the dictionaries are kept so that later edits are written back to them.
	 */
	public PdfBookmark(Bookmark parent, Dictionary dict, Dictionary catalog,
			NamedDestinations nd, boolean keepRefs) throws PDFException {
		// The set is backed by an IdentityHashMap, so visited checks compare dictionary objects by
		// identity rather than through Dictionary.equals.
		this(parent, dict, catalog, nd, keepRefs,
				Collections.newSetFromMap(new IdentityHashMap<Dictionary, Boolean>()));
	}

	private PdfBookmark(Bookmark parent, Dictionary dict, Dictionary catalog,
			NamedDestinations nd, boolean keepRefs, Set<Dictionary> visited) throws PDFException {
		super(parent);
		// Registered before the children are read, so a kid chain that leads back to this
		// dictionary is caught by the check in the loop below.
		visited.add(dict);
		if (keepRefs) {
			this.dict = dict;
			this.catalog = catalog;
		}

		StringObject title = (StringObject) PdfObject.dereference(dict.getIgnoreCase("Title"));
		if (title != null)
			super.setTitle(PdfUtil.decodeString(title));

		Dictionary actionDict = (Dictionary) PdfObject.dereference(dict.get("A"));
		PdfObject destRef = PdfObject.dereference(dict.get("Dest"));

		// An A entry takes precedence; Dest is consulted only when there is no action dictionary.
		if (actionDict != null) {
			Vector<Action> vActions = new Vector<Action>();
			DestinationResolver.collectDestinations(actionDict, vActions, nd);
			for (int i = 0; i < vActions.size(); i++)
				super.addAction(vActions.get(i));
		} else if (destRef != null) {
			// A destination that does not resolve to a page (null) adds no action.
			Integer pageNumResult = nd.resolveDestination(destRef);
			if (pageNumResult != null) {
				super.addAction(new GoToAction(pageNumResult));
			}
		}

		PdfObject kid = PdfObject.dereference(dict.getIgnoreCase("First"));
		if (kid != null) {
			// Walks the sibling chain from First through Next. A missing or null Next ends it, and
			// any other non-dictionary value is rejected as a malformed tree.
			while (kid != null) {
				if (visited.contains(kid))
					break;
				super.addChildNode(new PdfBookmark(this, (Dictionary) kid, catalog, nd, keepRefs, visited));
				PdfObject nextObj = PdfObject.dereference(((Dictionary) kid).getIgnoreCase("Next"));
				if (nextObj == null || nextObj instanceof NullObject)
					kid = null;
				else if (nextObj instanceof Dictionary)
					kid = nextObj;
				else
					throw new PDFException("Invalid bookmark tree.");
			}
		}
		
		PdfArray color = (PdfArray) PdfObject.dereference(dict.getIgnoreCase("C"));
		if (color != null) {
			// The first three array entries are passed as RGB floats, which Color's float
			// constructor requires to lie in 0..1.
			super.setTextColor(new Color(PdfUtil2.toFloat(color.get(0)), PdfUtil2.toFloat(color.get(1)), PdfUtil2.toFloat(color.get(2))));
		}

		NumberObject styleObj = (NumberObject) PdfObject.dereference(dict.getIgnoreCase("F"));
		if (styleObj != null) {
			super.setTextStyle(styleObj.getValue());
		}
	
	}

	@Override
	public Bookmark addChild(String title) throws PDFException {
		// A child created here has no dictionary of its own unless this node kept its refs.
		PdfBookmark child = new PdfBookmark(this);
		addChildNode(child);
		if (dict != null) {
			child.dict = new Dictionary();
			child.dict.put("Parent", new IndirectRef(dict));
			child.dict.put("Title", new StringObject(title));
			child.catalog = catalog;
			
			IndirectRef childRef = new IndirectRef(child.dict);
			// Last must be read before it is overwritten. For example, if Last was kid2, then
			// kid2.Next and child.Prev link the two and Last becomes the child; with no previous
			// Last, the child also becomes First.
			Dictionary lastKid = (Dictionary) PdfObject.dereference(dict.getIgnoreCase("Last"));
			dict.put("Last", childRef);
			
			if (lastKid != null) {
				lastKid.put("Next", childRef);
				child.dict.put("Prev", new IndirectRef(lastKid));
			} else {
				dict.put("First", childRef);
			}
			
			// Count is taken from the in-memory child list, which already includes the new child
			// because addChildNode ran first.
			dict.put("Count", new NumberObject(getChildCount()));
		}
		return child;
	}
	
	@Override
	public void addAction(Action action) throws PDFException {
		// The in-memory action is added first; the dictionary form is written only when refs were
		// kept. Action types other than those handled below get just Type and S.
		super.addAction(action);
		if (dict != null) {
		
			Dictionary actionDict = new Dictionary();
			actionDict.put("Type", new NameObject("Action"));
			actionDict.put("S", new NameObject(action.getType()));
			
			if (action instanceof GoToAction) {
				GoToAction goToAction = (GoToAction) action;
				PdfArray destArray = new PdfArray();
				destArray.add(pageRef(goToAction.getPageIndex()));
				destArray.add(new NameObject("XYZ"));
				actionDict.put("D", destArray);
			} else if (action instanceof RemoteGoToAction) {
				RemoteGoToAction goToAction = (RemoteGoToAction) action;
				actionDict.put("F", new StringObject(goToAction.getFileName()));
				PdfArray destArray = new PdfArray();
				// Unlike GoTo, the remote target page is written as a plain number, not a page
				// reference.
				destArray.add(new NumberObject(goToAction.getPageIndex()));
				destArray.add(new NameObject("XYZ"));
				actionDict.put("D", destArray);
			} else if (action instanceof LaunchAction) {
				LaunchAction launch = (LaunchAction) action;
				actionDict.put("F", new StringObject(launch.getFileName()));
			} else if (action instanceof NullAction) {
				// do nothing
			} else if (action instanceof URIAction) {
				URIAction uriAction = (URIAction) action;
				actionDict.put("URI", new StringObject(uriAction.getUri()));
			}
			
			
			Dictionary firstAction = (Dictionary) PdfObject.dereference(dict.get("A"));
			// The new action is linked after the last dictionary in the Next chain, so existing
			// actions keep their order.
			if (firstAction != null) {
				// append the new action at the end of the action chain
				PdfObject nextAction = firstAction.getIgnoreCase("Next");
				while (nextAction != null) {
					firstAction = (Dictionary) PdfObject.dereference(nextAction);
					nextAction = firstAction.getIgnoreCase("Next");
				}
				firstAction.put("Next", new IndirectRef(actionDict));
			} else {
				dict.put("A", new IndirectRef(actionDict));
			}
		}
		
	}
	
	@Override
	public void setTextColor(Color textColor) {
		super.setTextColor(textColor);
		if (dict != null) {
			PdfArray color = new PdfArray();
			// Components are scaled from 0..255 to 0..1, for example 255 becomes 1.0 and 128 about
			// 0.502.
			color.add(new PdfReal(textColor.getRed() / 255d));
			color.add(new PdfReal(textColor.getGreen() / 255d));
			color.add(new PdfReal(textColor.getBlue() / 255d));
			dict.put("C", color);
		}
	}
	
	@Override
	public void setTextStyle(int textStyle) {
		super.setTextStyle(textStyle);
		if (dict != null) {
			dict.put("F", new NumberObject(textStyle));
		}
	}
	
	@Override
	public void setTitle(String title) {
		super.setTitle(title);
		if (dict != null) {
			dict.put("Title", new StringObject(title));
		}
	}
	
	private PdfObject pageRef(int pageIndex) throws PDFException {
		// Without a catalog, or when no page matches, the destination gets a NullObject in place
		// of a page reference.
		if (catalog != null) {
			PdfArray kids = (PdfArray) PdfObject.dereference(((Dictionary) PdfObject.dereference(catalog.getIgnoreCase("Pages")))
					.getIgnoreCase("Kids"));
			// One counter is shared across the recursion, so leaves are numbered in document order
			// across all subtrees.
			Counter c = new Counter();
			c.count = 0;
			Dictionary resultPage = findKidByIndex(kids, pageIndex, c);
			if (resultPage != null) {
				return new IndirectRef(resultPage);
			}
		}
		return new NullObject();
	}
	
	private static class Counter {
		public int count;
	}
	
	/**
	 * Walks the page tree, counting leaf pages until the counter reaches pageIndex.
	 */
	private Dictionary findKidByIndex(PdfArray kids, int pageIndex, Counter c) throws PDFException {
		for (int i = 0; i < kids.size(); i++) {
			Dictionary kid = (Dictionary) PdfObject.dereference(kids.get(i));
			// A node with a Kids entry is treated as an intermediate node and searched
			// recursively; any other node counts as a page.
			if (kid.getIgnoreCase("Kids") != null) {
				Dictionary found = findKidByIndex((PdfArray) PdfObject.dereference(kid.getIgnoreCase("Kids")), pageIndex, c);
				if (found != null)
					return found;
			} else {
				// The count is incremented before the comparison, so matching is 1-based. With
				// Kids [A, B[C, D]] and pageIndex 3, A, C and D receive counts 1, 2 and 3, and D
				// is returned; pageIndex 0 never matches.
				c.count++;
				if (c.count == pageIndex)
					return kid;
			}
		}
		return null;
	}

}
