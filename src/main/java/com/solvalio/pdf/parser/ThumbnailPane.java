/*
 * Shows page thumbnails in a scrolling PageList. setPages builds a PageListModel of placeholder
 * ThumbnailPanels, each sized to its page's aspect ratio, and queues one request per page on a
 * low-priority ThumbnailWorker thread. The worker renders each page off the event thread, then
 * sets the image and notifies the model on the Swing thread. cancel resets the model and drops the
 * worker's queue so the worker stops after its current page. reloadThumbnail and insertThumbnail
 * each start a fresh one-request worker against the current model.
 */
package com.solvalio.pdf.parser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

import com.solvalio.pdf.viewer.PageView;
import com.solvalio.pdf.viewer.ViewableDocument;

public class ThumbnailPane extends JScrollPane {

	private PageList view;
	private ThumbnailWorker worker;
	public static final int THUMB_WIDTH = 75;
	public static final int THUMB_HEIGHT = 75;
	
	public ThumbnailPane(DocumentListener docListener, boolean contextMenuEnabled) {
		this.setBorder(new BevelBorder(BevelBorder.LOWERED, Color.lightGray, Color.gray, Color.gray, Color.darkGray));
		view = new PageList(docListener, contextMenuEnabled);
		this.getViewport().setView(view);
	}
		
	public void setPages(ViewableDocument v) {
		PageListModel lm = new PageListModel();
		worker = new ThumbnailWorker(lm);	
		for (int i=0; i<v.getPageCount(); i++) {
			PageView pv = v.getPage(i);
			ThumbnailPanel thumb = new ThumbnailPanel(computeThumbnailSize(pv));		
			lm.addElement(thumb);
			worker.enqueue(new ThumbnailRequest(pv, thumb, i));
		}
		view.setModel(lm);
		getVerticalScrollBar().setValue(0);
		
		worker.setPriority( Thread.MIN_PRIORITY );
		// All requests are queued before start because run exits the first time it finds the queue
		// empty.
		worker.start();
	}
	
	public synchronized void cancel() {
		view.resetModel();
		if (worker != null) {
			worker.cancel();
			worker = null;
		}
	}
	
	public void reloadThumbnail(PageView page, int pageIndex){
		PageListModel plm = view.getPageModel();
		if(plm!=null) {
			// This local worker shadows the field, so cancel() cannot reach it; it renders its
			// single request and exits.
			ThumbnailWorker worker = new ThumbnailWorker(plm);
			ThumbnailPanel pp = (ThumbnailPanel) plm.getElementAt(pageIndex);
			worker.enqueue(new ThumbnailRequest(page, pp, pageIndex));
			worker.setPriority( Thread.MIN_PRIORITY );
			worker.start();
		}
	}
	
	public void insertThumbnail(PageView page, int pageIndex) {
		PageListModel plm = view.getPageModel();
		if(plm != null) {
			ThumbnailWorker worker = new ThumbnailWorker(plm);
			ThumbnailPanel pp = new ThumbnailPanel(computeThumbnailSize(page));
			plm.add(pageIndex, pp);
			worker.enqueue(new ThumbnailRequest(page, pp, pageIndex));
			worker.setPriority( Thread.MIN_PRIORITY );
			worker.start();
		}
		
	}
		
	/*
	 * Return the adjusted thumbnail size to properly reflect the aspect ratio of the page
	 */
	public Dimension computeThumbnailSize(PageView page)  {
		if(page != null) {
			// Absolute values keep the ratio positive when rotation places the bounding corner on
			// a negative axis.
			PageBox lrinfo = PdfUtil2.rotateBoundsXY(Math.toRadians(page.getRotation()), page.getScale(), page.getZoom());
			double pageWidth = Math.abs(lrinfo.point.getX());
			double pageHeight = Math.abs(lrinfo.point.getY());
						
			// Width is capped at 75 and height is derived from it. A 600×800 page gives width
			// min(75, 56.25) = 56 and height min(75, 56×800/600) = 74, while an 800×600 page gives
			// 75×56.
			int thumbAdjustedWidth = (int)Math.min(THUMB_WIDTH, THUMB_WIDTH * pageWidth / pageHeight);
			int thumbAdjustedHeight = (int)Math.min(THUMB_HEIGHT, thumbAdjustedWidth * pageHeight / pageWidth);
			
			return new Dimension(thumbAdjustedWidth, thumbAdjustedHeight);
		}
		else
			return new Dimension(THUMB_WIDTH, THUMB_HEIGHT);
	}
	
	public void removeThumbnail(int pageIndex)  {
		PageListModel plm = view.getPageModel();
		if(plm != null) {
			plm.removeElementAt(pageIndex);
		}
		
	}
	
	private static class ThumbnailRequest {
		public PageView page;
		public ThumbnailPanel thumbnail;
		public int index;		
		
		public ThumbnailRequest(PageView pv, ThumbnailPanel tp, int index) {
			page = pv;
			thumbnail = tp;
			this.index = index;
		}
		
		public int getIndex() {
			return index;
		}
	}
	
	
	public void selectPage(int pageIndex) {
		view.setSelectionEnabled(false);
		view.setSelectedIndex(pageIndex);
		view.setSelectionEnabled(true);
	}

	private static class ThumbnailWorker extends Thread {
		protected PageListModel model;
		private Vector queue = new Vector();
		
		public ThumbnailWorker(PageListModel lm) {
			model = lm;
		}
		
		public void enqueue(ThumbnailRequest req) {
			queue.add(req);
		}
		
		@Override
		public void run() {
			while (true) {				
				final ThumbnailRequest request = takeNext(false);
				if (request == null) {
					// A null request means the queue was empty or cancelled, so the worker drops
					// its queue and the thread ends.
					queue = null;
					return;
				}
				int width = request.thumbnail.getItemWidth();
				int height = request.thumbnail.getItemHeight();			
				// Rendering runs on this worker thread; only the image hand-off and model
				// notification go to the Swing event thread, and invokeAndWait holds the worker
				// until they finish.
				final BufferedImage image = request.page.renderImage(width, height, true);
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						@Override
						public void run() {
							request.thumbnail.setImage(image);
							model.notifyChanged(request.getIndex(), request.getIndex());
						}
					});
				} catch (Throwable t) {
					// If the hand-off to the event thread fails or is interrupted, the image is
					// still set, but the list model is not notified.
					request.thumbnail.setImage(image);
				}
			}
		}

		public void cancel() {
			takeNext(true);
		}
		
		/**
		 * Synchronized so that cancel() from another thread and the worker's own take never
		 * interleave. Once queue is null, every later call returns null, so the worker stops after
		 * the page it is rendering.
		 */
		private synchronized ThumbnailRequest takeNext(boolean cancel) {
			if (cancel) {
				queue = null;
				return null;
			} else if(queue == null || queue.size() <= 0 ) {
				queue = null;
				return null;
			}
			// Requests are served in the order they were enqueued.
			return (ThumbnailRequest) queue.remove(0);
		}
	}
}
