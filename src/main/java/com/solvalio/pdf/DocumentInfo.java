package com.solvalio.pdf;

import com.solvalio.render.Document;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

/**
 * Contains information about a document
 */
public class DocumentInfo {
	/**
	 * Set only by the constructor. There is no setter, so clone passes it back through the
	 * constructor.
	 */
	private int pageCount = 0;
	private String title;
	private String author;
	private String subject;
	private String keywords;
	private String creator;
	private String producer;
	private Date creationDate;
	/**
	 * Stored as given with no defensive copy, so callers share the same Date object.
	 */
	private Date modDate;
	/**
	 * Document info key for the title
	 */
	public static final String KEY_TITLE = "Title";
	/**
	 * Document info key for the Author
	 */
	public static final String KEY_AUTHOR = "Author";
	/**
	 * Document info key for the Subject
	 */
	public static final String KEY_SUBJECT = "Subject";
	/**
	 * Document info key for the keywords
	 */
	public static final String KEY_KEYWORDS = "Keywords";
	/**
	 * Document info key for the Creator
	 */
	public static final String KEY_CREATOR = "Creator";
	/**
	 * Document info key for the PDF Producer
	 */
	public static final String KEY_PRODUCER = "Producer";
	/**
	 * Document info key for the creation date
	 */
	public static final String KEY_CREATIONDATE = "CreationDate";
	/**
	 * Document info key for the last modification date
	 */
	public static final String KEY_MODDATE = "ModDate";
	
	/**
	 * Retrieve the document information for the file
	 * 
	 * @param filename
	 * @param passwordHandler
	 * @return
	 * @throws PDFException
	 */
	public static DocumentInfo getDocumentInfo (String filename, IPasswordHandler passwordHandler) throws PDFException {
		BufferedInputStream instream = null;

		try {
			instream = new BufferedInputStream (new FileInputStream (filename));
	        return Document.load(instream, passwordHandler);
		} catch (FileNotFoundException e) {
			throw new PDFException("File not found: " + filename);
		} finally {
			if (instream != null) {
				try {
					instream.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Retrieve the document information for the stream
	 * 
	 * @param inputStream
	 * @param passwordHandler
	 * @return
	 * @throws PDFException
	 */
	public static DocumentInfo getDocumentInfo (InputStream inputStream, IPasswordHandler passwordHandler) throws PDFException {
        return Document.load(inputStream, passwordHandler);
	}
	
	/**
	 * Retrieve the document information for the url
	 * 
	 * @param url
	 * @param passwordHandler
	 * @return
	 * @throws PDFException
	 */
	public static DocumentInfo getDocumentInfo (URL url, IPasswordHandler passwordHandler) throws PDFException {
		BufferedInputStream instream = null;
		
		try {
			instream = new BufferedInputStream (url.openStream());
	        return Document.load (instream, passwordHandler);
		} catch (IOException e) {
			throw new PDFException ("Error opening URL: " + url.toString());
		} finally {
			if (instream != null) {
				try {
					instream.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	public DocumentInfo(int pageCount) {
		this.pageCount = pageCount;
	}	
	
	/**
	 * Return the document title
	 * 
	 * @return
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Set the PDF Title
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Return the document author
	 * 
	 * @return
	 */
	public String getAuthor () {
		return author;
	}
	
	/**
	 * Return the document subject
	 * 
	 * @return
	 */
	public String getSubject () {
		return subject;
	}
	
	/**
	 * Return the keywords in this document
	 * 
	 * @return
	 */
	public String getKeywords () {
		return keywords;
	}
	
	/**
	 * Return the creator application for this document
	 * 
	 * @return
	 */
	public String getCreator () {
		return creator;
	}
	
	/**
	 * Return the producer application for this document
	 * 
	 * @return
	 */
	public String getProducer () {
		return producer;
	}
	
	/**
	 * Return the date this document was created
	 * 
	 * @return
	 */
	public Date getCreationDate () {
		return creationDate;
	}
	
	/**
	 * Return the date this document was modified
	 * 
	 * @return
	 */
	public Date getModDate () {
		return modDate;
	}
	
	/**
	 * Return the number of pages in this document
	 * 
	 * @return
	 */
	public int getPageCount () {
		return pageCount;
	}

	/**
	 * Set the PDF Author
	 * @param author
	 */
	public void setAuthor(String author) {
		this.author = author;
	}

	/**
	 * Set the PDF Creation Date
	 * @param creationDate
	 */
	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	/**
	 * Set the Creator
	 * @param creator
	 */
	public void setCreator(String creator) {
		this.creator = creator;
	}

	/**
	 * Set the Keywords
	 * @param keywords
	 */
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	/**
	 * Set the PDF Modified Date
	 * @param modDate
	 */
	public void setModifiedDate(Date modDate) {
		this.modDate = modDate;
	}

	/**
	 * Set the PDF Producer
	 * @param producer
	 */
	public void setProducer(String producer) {
		this.producer = producer;
	}

	/**
	 * Set the PDF Subject
	 * @param subject
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * Clone and return a new DocumentInfo Object
	 */
	public Object clone() {
		DocumentInfo dinfo = new DocumentInfo(getPageCount());
		dinfo.author = author;
		dinfo.creationDate = creationDate;
		dinfo.creator = creator;
		dinfo.keywords = keywords;
		dinfo.modDate = modDate;
		dinfo.producer = producer;
		dinfo.subject = subject;
		dinfo.title = title;
		
		return dinfo;
	}
}
