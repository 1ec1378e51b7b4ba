/*
 * Pairs a Layer's name and visibility with an IndirectRef built once from the group dictionary at
 * construction; getReference returns that same object on every call and never a new one.
 */
package com.solvalio.annotations;

import com.solvalio.pdf.Layer;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.IndirectRef;

/**
 * A layer backed by its optional content group dictionary. Every list that names the group (OCGs,
 * Order, ON/OFF and a form's OC entry) shares the one reference this object holds.
 */
public class LayerRef extends Layer {
	private IndirectRef reference;

	public LayerRef(Dictionary ocg, String name, int visibility) {
		super(name, visibility);
		reference = new IndirectRef(ocg);
	}

	/**
	 * @return the reference to the optional content group dictionary
	 */
	public IndirectRef getReference() {
		return reference;
	}
}
