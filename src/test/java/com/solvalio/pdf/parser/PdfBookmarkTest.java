/*
 * Loads a small PDF whose two outline items carry action chains, and checks that each chain is
 * read as a flat list of actions. It then adds a third item and checks how the outline
 * dictionaries are relinked around it. A go-to action added to that item is written into its
 * dictionary and read back through DestinationResolver, so writing and reading are checked against
 * each other.
 */
package com.solvalio.pdf.parser;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.solvalio.action.GoToAction;
import com.solvalio.action.HideAction;
import com.solvalio.action.LaunchAction;
import com.solvalio.action.RemoteGoToAction;
import com.solvalio.action.URIAction;
import com.solvalio.pdf.Bookmark;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.render.NamedDestinations;

/**
 * Outlines read with their action chains, and edited.
 */
class PdfBookmarkTest {

	/**
	 * The file has no xref table, so it is read from its objects alone. Item 6's GoTo has a Next
	 * array holding a URI action and a Hide action with two targets, one a string and one a field
	 * dictionary. Item 7's GoToR nests Next inside Next.
	 */
	static final String FILE = "%PDF-1.4\n"
			+ "1 0 obj << /Type /Catalog /Pages 2 0 R /Outlines 5 0 R /Dests << /intro [4 0 R /Fit] >> >> endobj\n"
			+ "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >> endobj\n"
			+ "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n"
			+ "4 0 obj << /Type /Page /Parent 2 0 R >> endobj\n"
			+ "5 0 obj << /Type /Outlines /First 6 0 R /Last 7 0 R /Count 2 >> endobj\n"
			+ "6 0 obj << /Title (Intro) /Parent 5 0 R /Next 7 0 R /A << /S /GoTo /D /intro /Next ["
			+ "<< /S /URI /URI (http://example.test/) >> << /S /Hide /T [(f1) << /T (f2) >>] /H false >>] >> >> endobj\n"
			+ "7 0 obj << /Title (More) /Parent 5 0 R /Prev 6 0 R /A << /S /GoToR /F << /F (other.pdf) >> /D [2 /Fit]"
			+ " /Next << /S /Launch /F (app.exe) /Next << /S /Named /N /NextPage >> >> >> >> endobj\n"
			+ "trailer << /Root 1 0 R >>\n%%EOF\n";

	@Test
	void readsActionsAndAddsChildren() throws Exception {
		Dictionary trailer = PdfStreamReaderTest.load(FILE);
		Dictionary catalog = (Dictionary) PdfObject.dereference(trailer.get("Root"));
		Dictionary outlines = (Dictionary) PdfObject.dereference(catalog.get("Outlines"));
		PdfBookmark root = new PdfBookmark(null, outlines, catalog, new NamedDestinations(catalog), true);

		assertEquals(2, root.getChildCount());
		Vector intro = ((Bookmark) root.getChildAt(0)).getActions();
		// Four actions come from three dictionaries, because the Hide action with two targets
		// yields one HideAction per target.
		assertEquals(4, intro.size());
		// The named destination intro points at object 4, the second kid of the page tree, which
		// reads as page index 2.
		assertEquals(2, ((GoToAction) intro.get(0)).getPageIndex());
		assertEquals("http://example.test/", ((URIAction) intro.get(1)).getUri());
		assertEquals("f1", ((HideAction) intro.get(2)).getTargetName());
		assertEquals("f2", ((HideAction) intro.get(3)).getTargetName());
		assertFalse(((HideAction) intro.get(3)).isHidden());

		Vector moreActions = ((Bookmark) root.getChildAt(1)).getActions();
		assertEquals("other.pdf", ((RemoteGoToAction) moreActions.get(0)).getFileName());
		// The integer 2 in the GoToR's D array comes back as page index 2.
		assertEquals(2, ((RemoteGoToAction) moreActions.get(0)).getPageIndex());
		assertEquals("app.exe", ((LaunchAction) moreActions.get(1)).getFileName());
		// The Named action at the end of the chain is expected as an action whose type is Null.
		assertEquals("Null", ((com.solvalio.action.Action) moreActions.get(2)).getType());

		Bookmark added = root.addChild("Added");
		assertEquals(3, root.getChildCount());
		assertSame(added, root.getChildAt(2));
		// Adding a child raises the outline's Count from 2 to 3 and makes the new dictionary Last,
		// linked both ways with item 7.
		assertEquals("3", outlines.get("Count").toString());
		Dictionary addedDict = (Dictionary) PdfObject.dereference(outlines.get("Last"));
		Dictionary more = (Dictionary) PdfObject.dereference(addedDict.get("Prev"));
		assertEquals("More", ((com.solvalio.pdf.objects.StringObject) more.get("Title")).asString());
		assertSame(addedDict, PdfObject.dereference(more.get("Next")));

		// a go-to action written back reads as the same page
		added.addAction(new GoToAction(1));
		Dictionary action = (Dictionary) PdfObject.dereference(addedDict.get("A"));
		Vector<com.solvalio.action.Action> actions = new Vector<>();
		com.solvalio.annotation.widget.DestinationResolver.collectDestinations(action, actions,
				new NamedDestinations(catalog));
		assertEquals(1, ((GoToAction) actions.get(0)).getPageIndex());
		// Page index 1 was written as a reference to the first kid of the page tree, so pages
		// count from 1 in both directions.
		assertSame(PdfObject.dereference(((PdfArray) PdfObject.dereference(
				((Dictionary) PdfObject.dereference(catalog.get("Pages"))).get("Kids"))).get(0)),
				PdfObject.dereference(((PdfArray) action.get("D")).get(0)));
	}
}
