/*
 * Reads a catalog's optional-content layer definitions into Layer objects. Each layer is kept both
 * in a list and in a table keyed by its dictionary, so content that names a layer dictionary can
 * find its Layer. readLayers and registerLayer append to the same list, so getLayer indexes across
 * layers from both.
 */
package com.solvalio.render;

import com.solvalio.annotations.LayerRef;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.NameObject;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.StringObject;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class LayerManager {
	/**
	 * Maps a layer Dictionary to its Layer; lookups depend on Dictionary's equals and hashCode.
	 */
	private Hashtable layersByRef = new Hashtable();
	private Vector layers = new Vector();

	public Vector readLayers(Dictionary cat)
			throws PDFException {
		// Read layer definitions
		Dictionary oc = (Dictionary) PdfObject.dereference(cat
				.get("OCProperties"));
		if (oc != null) {
			Dictionary d = (Dictionary) PdfObject.dereference(oc.get("D"));
			if (d != null) {
				NameObject bs = (NameObject) PdfObject
						.dereference(d.get("BaseState"));
				// Defaults to 1, or to 0 only when BaseState is the name OFF. For example, with
				// BaseState OFF, a layer listed in ON gets 1 and a layer in neither list gets 0.
				int defVis = bs != null && bs.equalsName("OFF") ? 0 : 1;

				// Gather turned on layers
				HashSet onLayers = new HashSet();
				PdfArray on = (PdfArray) PdfObject.dereference(d.get("ON"));
				if (on != null) {
					for (int i = 0; i < on.size(); i++)
						onLayers.add(PdfObject.dereference(on.get(i)));
				}

				// Gather turned off layers
				HashSet offLayers = new HashSet();
				PdfArray off = (PdfArray) PdfObject.dereference(d.get("OFF"));
				if (off != null) {
					for (int i = 0; i < off.size(); i++)
						offLayers.add(PdfObject.dereference(off.get(i)));
				}

				// Read layer order, create layer info objects
				PdfArray order = (PdfArray) PdfObject
						.dereference(d.get("Order"));
				// ON is checked before OFF, so a layer listed in both is visible.
				for (int i = 0; order != null && i < order.size(); i++) {
					Dictionary lay = (Dictionary) PdfObject
							.dereference(order.get(i));
					String laynm = ((StringObject) lay.get("Name")).asString();

					int vis = defVis;
					if (onLayers.contains(lay))
						vis = 1;
					else if (offLayers.contains(lay))
						vis = 0;

					// A LayerRef, as addLayer makes, so a loaded layer can be drawn on too.
					Layer lay2 = new LayerRef(lay, laynm, vis);
					layers.add(lay2);

					// Remember this layer
					layersByRef.put(lay, lay2);
				}
			}
		}
		// Returns this manager's own list, so later registerLayer calls also appear in it; calling
		// readLayers again appends the layers a second time.
		return layers;
	}

	/**
	 * Returns null for a dictionary that was neither read nor registered.
	 */
	public Layer layerFor(Dictionary oc) {
		return (Layer) layersByRef.get(oc);
	}

	public void registerLayer(Dictionary lay, Layer lay2) {
		layersByRef.put(lay, lay2);
		layers.add(lay2);
	}

	public int getLayerCount() {
		return layers.size();
	}

	public Layer getLayer(int n) {
		return (Layer) layers.get(n);
	}
}
