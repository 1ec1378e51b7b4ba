/*
 * Loads the XFA part of an AcroForm dictionary into two parsed trees, the template and the
 * datasets, and links them. load accepts either an array of name and stream pairs or one stream
 * holding the whole packet. buildNodeMap then walks the first data element under xfa:data
 * alongside the template, recording for each data node the template node it matches. getNodeFor
 * reads that map, findNode resolves dotted names in the template, and saveDatasets writes the
 * datasets tree back into the PDF object it came from.
 */
package com.solvalio.pdf.forms2;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.StringObject;
import com.solvalio.pdf.parser.PdfUtil2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import xml.StructTree;

public class XfaForm {
	/**
	 * The XFA object as loaded, kept so saveDatasets can write back into the same array or stream.
	 */
	private PdfObject xfaNode;
	private StructTree datasetsDom;
	private StructTree templateDom;
	/**
	 * Maps template nodes to data nodes; stays null until buildNodeMap finds a data root.
	 */
	private Hashtable nodeMap;

	public static XfaForm load(Dictionary acroform) throws PDFException {
		PdfObject xfa = PdfObject.dereference(acroform.getIgnoreCase("XFA"));

		// Returns null when the AcroForm has no XFA entry.
		if (xfa != null) {
			XfaForm form = new XfaForm();
			form.xfaNode = xfa;

			// In the array form each section is its own stream; a missing section leaves an empty
			// tree named datasets or template.
			if (xfa instanceof PdfArray) {
				PdfStream datasets = findSection((PdfArray) xfa, "datasets");//$NON-NLS-1$
				PdfStream template = findSection((PdfArray) xfa, "template");//$NON-NLS-1$

				form.datasetsDom = new StructTree("datasets"); //$NON-NLS-1$
				form.templateDom = new StructTree("template"); //$NON-NLS-1$

				try {
					// parse the data section
					if (datasets != null) {
						ByteArrayInputStream is = new ByteArrayInputStream(datasets.decodeData());
						// InputStreamReader here decodes with the platform default charset.
						form.datasetsDom.parse(new InputStreamReader(is));
					}

					// parse the template section
					if (template != null) {
						ByteArrayInputStream is = new ByteArrayInputStream(template.decodeData());
						form.templateDom.parse(new InputStreamReader(is));
					}
				} catch (IOException e) {
					// The IOException detail is dropped; callers see only a generic PDFException.
					throw new PDFException("Error reading XFA form."); //$NON-NLS-1$
				}

				form.buildNodeMap();
			} else {
				try {
					ByteArrayInputStream is = new ByteArrayInputStream(((PdfStream) xfa).decodeData());
					StructTree tree = new StructTree();
					tree.parse(new InputStreamReader(is));

					form.datasetsDom = tree.getChild("datasets"); //$NON-NLS-1$
					form.templateDom = tree.getChild("template"); //$NON-NLS-1$

					form.buildNodeMap();
				} catch (IOException e) {
					throw new PDFException("Error reading XFA form."); //$NON-NLS-1$
				}
			}

			return form;
		}

		return null;
	}

	/**
	 * Returns early without clearing nodeMap when there is no datasets tree or xfa:data is missing
	 * or empty, so an earlier map stays in place; only the first child of xfa:data is mapped.
	 */
	private void buildNodeMap() {
		if (datasetsDom == null) {
			return;
		}

		StructTree xfaData = datasetsDom.getChild("xfa:data"); //$NON-NLS-1$

		if (xfaData == null || xfaData.childCount() == 0) {
			return;
		}

		StructTree dataRoot = (StructTree) xfaData.getChildren().get(0);

		nodeMap = new Hashtable();
		// The template root serves as the parent in which the data root's tag is looked up.
		mapNode(templateDom, dataRoot, nodeMap);
	}

	/**
	 * Resolves a dotted path from the template root: each segment may end in a zero-based [n]
	 * index, a leading # picks the n-th element by tag through findElements, and other segments
	 * match Name attributes through findChild. For example #subform[1] takes the second element
	 * findElements returns for subform. Returns null at the first segment that cannot be resolved
	 * or whose index is not a number.
	 */
	public StructTree findNode(String xfaName) {
		StructTree node = templateDom;

		StringTokenizer tokens = new StringTokenizer(xfaName, "."); //$NON-NLS-1$

		while (tokens.hasMoreTokens()) {
			String key = tokens.nextToken();

			int index = 0;

			int indexStart = key.indexOf('[');
			int indexEnd = key.indexOf(']');

			// Brackets count only when ] follows [; otherwise the whole segment, brackets
			// included, is the name and the index stays 0.
			if (indexStart != -1 && indexEnd != -1 && indexEnd > indexStart) {
				try {
					index = Integer.parseInt(key.substring(indexStart + 1, indexEnd));
				} catch (Throwable t) {
					return null;
				}

				key = key.substring(0, indexStart);
			}

			if (key.charAt(0) == '#') {
				Vector children = node.findElements(key.substring(1));

				if (children == null || index >= children.size()) {
					return null;
				}

				node = (StructTree) children.get(index);
			} else {
				if ((node = findChild(node, key, index)) == null) {
					return null;
				}
			}
		}

		return node;
	}

	/**
	 * Applies findNode's segment rules to the data node's tag name, looks up the match under
	 * templateNode and records template to data. An unmatched data node is dropped along with its
	 * whole subtree; a matched one recurses with its template match as the new parent.
	 */
	private void mapNode(StructTree templateNode, StructTree datasetNode, Hashtable map) {
		String key = datasetNode.getTagName();

		int index = 0;

		int indexStart = key.indexOf('[');
		int indexEnd = key.indexOf(']');

		if (indexStart != -1 && indexEnd != -1 && indexEnd > indexStart) {
			try {
				index = Integer.parseInt(key.substring(indexStart + 1, indexEnd));
			} catch (Throwable t) {
				return;
			}

			key = key.substring(0, indexStart);
		}

		StructTree templateChild = null;

		if (key.charAt(0) == '#') {
			Vector children = templateNode.findElements(key.substring(1));

			if (children == null || index >= children.size()) {
				return;
			}

			templateChild = (StructTree) children.get(index);
		} else {
			templateChild = findChild(templateNode, key, index);
		}

		if (templateChild == null) {
			return;
		}

		// Keyed by template node, so a later data node resolving to the same template node
		// replaces the earlier entry.
		map.put(templateChild, datasetNode);

		if (datasetNode.childCount() > 0) {
			Vector children = datasetNode.getChildren();

			for (int i = 0; i < children.size(); i++) {
				mapNode(templateChild, (StructTree) children.get(i), map);
			}
		}
	}

	/**
	 * Returns the index-th child whose Name attribute matches case-insensitively; when fewer
	 * direct matches exist, each child's subtree is searched depth-first for the rest. For example
	 * with index 2 and one direct match, instances ends at 1 and each subtree is asked for its
	 * match at index 1, the second one.
	 */
	private StructTree findChild(StructTree parent, String name, int index) {
		int instances = 0;

		// first go thru children at the current level looking for
		// the one matching the name
		Vector children = parent.getChildren();
		for (int i = 0; i < children.size(); i++) {
			StructTree node = (StructTree) children.get(i);

			if (name.equalsIgnoreCase(node.getAttribute("Name"))) { //$NON-NLS-1$
				if (instances == index) {
					return node;
				} else {
					instances++;
				}
			}
		}

		// look in descendents now
		for (int i = 0; i < children.size(); i++) {
			StructTree node = (StructTree) children.get(i);
			// The remaining count restarts inside each child's subtree rather than running across
			// the descendants as a whole.
			StructTree child = findChild(node, name, index - instances);

			if (child != null) {
				return child;
			}
		}

		return null;
	}

	/**
	 * Returns null when no map was built or the template node was never matched.
	 */
	public StructTree getNodeFor(StructTree templateNode) {
		return nodeMap == null ? null : (StructTree) nodeMap.get(templateNode);
	}

	private static PdfStream findSection(PdfArray array, String elementName) throws PDFException {
		// run thru the array looking for the section (Such as template or
		// datasets) that we're looking for. These appear in pairs, such
		// as 'template, <stream>, 'datasets', <stream> where we need to
		// return the stream in the pair that we're looking for

		for (int i = 0; i < array.size(); i += 2) {
			String name = ((StringObject) array.get(i)).asString();
			if (PdfUtil2.equalsText(name, elementName)) {
				// The first matching name decides the result, so a match with no stream after it
				// returns null instead of searching further.
				if (i + 1 < array.size()) {
					return (PdfStream) PdfObject.dereference(array.get(i + 1));
				}

				break;
			}
		}

		return null;
	}

	public StructTree getDatasets() {
		return datasetsDom;
	}

	/**
	 * Rebuilds the map against the new tree; see buildNodeMap for when the old map survives.
	 */
	public void setDatasets(StructTree datasets) {
		datasetsDom = datasets;
		buildNodeMap();
	}

	public StructTree getTemplate() {
		return templateDom;
	}

	/**
	 * Does nothing without an XFA object or datasets tree. The array form replaces only the
	 * datasets stream's data and does nothing if that section is absent; the single-stream form
	 * re-parses the stored packet, swaps in the current datasets tree and rewrites the whole
	 * stream.
	 */
	public void saveDatasets() throws PDFException {
		if (xfaNode == null || datasetsDom == null) {
			return;
		}

		if (xfaNode instanceof PdfArray) {
			PdfStream datasets = findSection((PdfArray) xfaNode, "datasets"); //$NON-NLS-1$
			if (datasets != null) {
				// getBytes encodes with the platform default charset, the same default the readers
				// in load decode with.
				datasets.setCompressedData(datasetsDom.toString().getBytes());
			}
		} else if (xfaNode instanceof PdfStream) {
			try {
				ByteArrayInputStream is = new ByteArrayInputStream(((PdfStream) xfaNode).decodeData());
				StructTree tree = new StructTree();
				tree.parse(new InputStreamReader(is));

				// Removing the parsed datasets child first keeps it from being written alongside
				// the current tree.
				StructTree oldDatasets = tree.getChild("datasets"); //$NON-NLS-1$
				if (oldDatasets != null) {
					tree.removeChild(oldDatasets);
				}

				tree.addChild(datasetsDom);

				((PdfStream) xfaNode).setCompressedData(tree.toString().getBytes());
			} catch (IOException e) {
				throw new PDFException("Error reading XFA form."); //$NON-NLS-1$
			}
		}
	}
}
