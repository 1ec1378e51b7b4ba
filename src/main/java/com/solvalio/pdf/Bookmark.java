/*
 * Holds one node of a bookmark tree, with a title, text color and style, a list of actions, and
 * child bookmarks, and exposes it through the Swing TreeNode interface so it can back a tree view.
 * Subclasses supply addChild, and the protected addChildNode attaches a child node. The child list
 * is created only when the first child is attached, so until then the node reports itself as a
 * leaf.
 */
package com.solvalio.pdf;

import com.solvalio.action.Action;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreeNode;

public abstract class Bookmark implements TreeNode {
	private Bookmark parent;
	private String title;
	/**
	 * Stays null until addChildNode first runs, so every TreeNode method here checks for null
	 * rather than for an empty list.
	 */
	private Vector children;
	private Vector actions;
	private Color textColor;
	private int textStyle;
	
	protected Bookmark(Bookmark parent) {
		this.parent = parent;
		this.actions = new Vector();
	}
	
	public Vector getActions() {
		return actions;
	}
	
	public void addAction(Action action) throws PDFException {
		actions.add(action);
	}
	
	public abstract Bookmark addChild(String title) throws PDFException;
	
	/**
	 * Children keep insertion order, which fixes the indexes used by getChildAt and getIndex.
	 * Duplicates are not checked.
	 */
	protected void addChildNode(Bookmark b) {
		if (children == null)
			children = new Vector();
		children.add(b);
	}
	
	public int getChildCount() {
		if (children == null)
			return 0;
		return children.size();
	}
	
	public boolean getAllowsChildren () {
		return true;
	}
	
	/**
	 * A node is a leaf only while no child has been attached, even though getAllowsChildren always
	 * answers true.
	 */
	public boolean isLeaf () {
		if (children == null)
			return true;
		return false;
	}
	
	/**
	 * Returns null rather than an empty enumeration when no child has ever been added, so callers
	 * must check for null.
	 */
	public Enumeration children () {
		if (children == null)
			return null;
		return children.elements();
	}
	
	public TreeNode getParent() {
		return parent;
	}
	
	public TreeNode getChildAt (int i) {
		if (children == null)
			return null;
		return (TreeNode) children.get(i);
	}
	
	public int getIndex (TreeNode n) {
		if (children == null)
			return -1;
		return children.indexOf(n);
	}
	
	public String toString() {
		return title;
	}

	/**
	 * Set the title of this bookmark
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Return the title of this bookmark
	 * 
	 * @return
	 */
	public String getTitle() {
		return title;
	}
	
	public Color getTextColor() {
		return textColor;
	}
	
	public void setTextColor(Color textColor) {
		this.textColor = textColor;
	}
	
	public int getTextStyle() {
		return textStyle;
	}
	
	public void setTextStyle(int textStyle) {
		this.textStyle = textStyle;
	}
}
