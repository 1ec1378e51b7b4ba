/*
 * Turns a PDF action dictionary into viewer Action objects, taking each action before the actions
 * its /Next entry chains after it. Arrays of actions are walked in order, and references are
 * resolved at every step. An identity set of visited dictionaries makes a /Next chain that loops
 * back stop instead of recursing forever. Each /S type maps to one or more actions, and an unknown
 * type adds a NullAction.
 */
package com.solvalio.annotation.widget;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.Vector;

import com.solvalio.action.Action;
import com.solvalio.action.GoToAction;
import com.solvalio.action.HideAction;
import com.solvalio.action.LaunchAction;
import com.solvalio.action.NullAction;
import com.solvalio.action.RemoteGoToAction;
import com.solvalio.action.URIAction;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.NumberObject;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.StringObject;
import com.solvalio.pdf.parser.PdfUtil;
import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.render.NamedDestinations;

/**
 * Builds the Action objects of an action dictionary and of the actions that
 * its /Next entry chains after it.
 */
public class DestinationResolver {

	public static void collectDestinations(Dictionary action, Vector<Action> actions,
			NamedDestinations nd) throws PDFException {
		// The set compares by identity, so a dictionary met a second time is skipped even though
		// it is never compared by content.
		collect(action, actions, nd, Collections.newSetFromMap(new IdentityHashMap<PdfObject, Boolean>()));
	}

	private static void collect(PdfObject obj, Vector<Action> actions, NamedDestinations nd,
			Set<PdfObject> visited) throws PDFException {
		// Dereferencing first lets both the array test and the visited set see the object itself
		// rather than the reference.
		obj = PdfObject.dereference(obj);
		if (obj instanceof PdfArray) {
			PdfArray array = (PdfArray) obj;
			for (int i = 0; i < array.size(); i++)
				collect(array.get(i), actions, nd, visited);
			return;
		}
		// Null, names, numbers and other non-dictionaries are ignored; add returns false for a
		// dictionary already taken, which ends a loop.
		if (!(obj instanceof Dictionary) || !visited.add(obj))
			return;
		Dictionary action = (Dictionary) obj;
		Object type = action.getIgnoreCase("S");

		if (PdfUtil2.equalsText(type, "GoTo")) {
			// Without NamedDestinations, or when the destination does not resolve to a page, a
			// GoTo adds no action at all.
			Integer page = nd == null ? null : nd.resolveDestination(PdfObject.dereference(action.getIgnoreCase("D")));
			if (page != null)
				actions.add(new GoToAction(page.intValue()));
		} else if (PdfUtil2.equalsText(type, "GoToR")) {
			// -1 is kept unless /D is an array whose first entry is a number; for example, [3
			// /Fit] gives page 3, while a named destination keeps -1.
			int page = -1;
			PdfObject dest = PdfObject.dereference(action.getIgnoreCase("D"));
			if (dest instanceof PdfArray && ((PdfArray) dest).size() > 0
					&& PdfObject.dereference(((PdfArray) dest).get(0)) instanceof NumberObject)
				page = PdfUtil2.toInt(PdfObject.dereference(((PdfArray) dest).get(0)));
			actions.add(new RemoteGoToAction(fileName(action), page));
		} else if (PdfUtil2.equalsText(type, "Launch")) {
			actions.add(new LaunchAction(fileName(action)));
		} else if (PdfUtil2.equalsText(type, "URI")) {
			actions.add(new URIAction(text(action.getIgnoreCase("URI"))));
		} else if (PdfUtil2.equalsText(type, "Hide")) {
			PdfObject h = PdfObject.dereference(action.getIgnoreCase("H"));
			// A missing /H counts as hiding, so only an explicit false value makes the targets
			// visible.
			boolean hidden = h == null || PdfUtil2.isTrue(h);
			PdfObject targets = PdfObject.dereference(action.getIgnoreCase("T"));
			// An array of targets gives one HideAction per target, all with the same flag; a
			// single target gives one.
			if (targets instanceof PdfArray) {
				PdfArray array = (PdfArray) targets;
				for (int i = 0; i < array.size(); i++)
					actions.add(new HideAction(fieldName(array.get(i)), hidden));
			} else {
				actions.add(new HideAction(fieldName(targets), hidden));
			}
		} else {
			// Any other or missing /S adds a NullAction.
			actions.add(new NullAction());
		}

		// /Next is followed after the current action, whether it holds a dictionary, an array or
		// nothing.
		collect(action.getIgnoreCase("Next"), actions, nd, visited);
	}

	/**
	 * @return the F entry: a string, or the /F of a file specification
	 */
	private static String fileName(Dictionary action) throws PDFException {
		PdfObject file = PdfObject.dereference(action.getIgnoreCase("F"));
		if (file instanceof Dictionary)
			file = PdfObject.dereference(((Dictionary) file).getIgnoreCase("F"));
		return text(file);
	}

	/**
	 * @return the field name of a Hide target: a string, or a field's /T
	 */
	private static String fieldName(PdfObject target) throws PDFException {
		target = PdfObject.dereference(target);
		if (target instanceof Dictionary)
			target = PdfObject.dereference(((Dictionary) target).getIgnoreCase("T"));
		return text(target);
	}

	/**
	 * Strings are decoded through PdfUtil.decodeString; any other object is turned into text by
	 * toStringOrNull.
	 */
	private static String text(PdfObject obj) throws PDFException {
		obj = PdfObject.dereference(obj);
		if (obj instanceof StringObject)
			return PdfUtil.decodeString((StringObject) obj);
		return PdfUtil2.toStringOrNull(obj);
	}
}
