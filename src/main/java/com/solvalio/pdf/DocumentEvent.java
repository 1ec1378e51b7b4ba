package com.solvalio.pdf;

import com.solvalio.pdf.viewer.ViewableDocument;

/**
 * This class represents an Event in a Document
 */
public class DocumentEvent {

	/**
	 * Used for event type that a page has changed
	 */
	public static final int PAGE_CHANGED = 1;
	/**
	 * Used for event type that a layer has been inserted
	 */
	public static final int INSERT_LAYER = 2;
	/**
	 * Used for event type that a page has been added
	 */
	public static final int PAGE_ADDED = 3;
	/**
	 * Used for event type that a page has been removed
	 */
	public static final int PAGE_REMOVED = 4;
	/**
	 * Used for event type that annotations have been imported
	 */
	public static final int ANNOTATIONS_IMPORTED = 5;
	/**
	 * Used for event type that widgets have been removed
	 */
	public static final int WIDGETS_REMOVED = 6;
	/**
	 * Used for event type that the document has changed
	 */
	public static final int DOCUMENT_CHANGED = 7;
	/**
	 * Used for event type that an annotation has been added
	 */
	public static final int ANNOTATION_ADDED = 8;
	
	/**
	 * Page the event refers to. The constructors store it for every event type.
	 */
	private int pageIndex;

	/**
	 * One of the type constants above. The value is not checked against them.
	 */
	private int eventType;
	private ViewableDocument document;
	/**
	 * Stays null when the three-argument constructor is used.
	 */
	private Object userObject;

	/**
	 * Create a new Document Event
	 * @param document the document that the event is associated with
	 * @param eventType the type of event
	 * @param pageIndex
	 */
	public DocumentEvent(ViewableDocument document, int eventType, int pageIndex) {
		this.document = document;
		this.eventType = eventType;
		this.pageIndex = pageIndex;
	}
	
	/**
	 * Create a new Document Event
	 * @param document the document that the event is associated with
	 * @param eventType the type of event
	 * @param pageIndex
	 * @param object the object related to this event
	 */
	public DocumentEvent(ViewableDocument document, int eventType, int pageIndex, Object object) {
		this.document = document;
		this.eventType = eventType;
		this.pageIndex = pageIndex;
		this.userObject = object;
	}


	/**
	 * Return the User Object associated with this Document Event
	 * @return
	 */
	public Object getObject() {
		return userObject;
	}
	
	/**
	 * Get the event type
	 * 
	 * @return event type
	 */
	public int getEventType() {
		return eventType;
	}
	
	/**
	 * Return the Document the Event is associated with
	 * @return document
	 */
	public ViewableDocument getDocument() {
		return document;
	}
	
	/**
	 * Return the page index associated with this event
	 * @return page index
	 */
	public int getPageIndex() {
		return pageIndex;
	}
}
