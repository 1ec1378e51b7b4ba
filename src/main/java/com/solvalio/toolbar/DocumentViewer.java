/*
 * Swing panel that shows a PDF document as a vertical column of page views inside a scroll pane,
 * with a navigation toolbar, a selection toolbar and an optional sidebar holding thumbnail,
 * bookmark and layer tabs. Loading a document goes through setDocument, which builds one view per
 * page and then registers this panel as the document's listener, so later page, layer and
 * annotation events keep the views in step. The toolbar's action commands, the zoom combo box and
 * scrolling all lead into goToPage, setZoom and applyRotation. The page number field doubles as
 * the record of the current page. Bookmarks and links are run through visit, which follows go-to,
 * remote go-to, launch, URI and hide actions.
 */
package com.solvalio.toolbar;

import com.solvalio.action.Action;
import com.solvalio.action.ActionVisitor;
import com.solvalio.action.GoToAction;
import com.solvalio.action.HideAction;
import com.solvalio.action.LaunchAction;
import com.solvalio.action.RemoteGoToAction;
import com.solvalio.action.URIAction;
import com.solvalio.license.LicenseCheck;
import com.solvalio.pdf.Bookmark;
import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.IDocumentListener;
import com.solvalio.pdf.IPasswordHandler;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.drawing.ScalableComponent;
import com.solvalio.pdf.drawing.TextSelectTool;
import com.solvalio.pdf.drawing.ToolPanel;
import com.solvalio.pdf.forms.FormDocument;
import com.solvalio.pdf.forms.FormField;
import com.solvalio.pdf.parser.FileDialogs;
import com.solvalio.pdf.parser.ImageLoader;
import com.solvalio.pdf.parser.PageBox;
import com.solvalio.pdf.parser.PasswordDialog;
import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.pdf.parser.PlatformUtil;
import com.solvalio.pdf.parser.ColumnLayout;
import com.solvalio.pdf.parser.ThumbnailPane;
import com.solvalio.pdf.parser.VerticalTabIcon;
import com.solvalio.pdf.viewer.ViewableDocument;
import com.solvalio.render.Document;
import com.solvalio.render.PageView;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessControlException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoundedRangeModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The child index in the page container's content pane equals the 0-based page index; goToPage,
 * getPageComponent, documentChanged and the rotation loop all rely on that order.
 */
public class DocumentViewer extends JPanel implements
		ActionListener, IPasswordHandler, IDocumentListener, ActionVisitor {

	/**
	 * Null when nothing is loaded, and replaced only through setDocument.
	 */
	private ViewableDocument document;
	private JScrollPane scrollPane;
	/**
	 * Cleared by goToPage around its own scroll so that syncPageWithScroll does not overwrite the
	 * page number goToPage has just set.
	 */
	private boolean syncScroll = true;

	private JSplitPane splitPane;
	private JPanel layersPanel;
	private JScrollPane bookmarksScroll;
	private JTree bookmarkTree;
	private JTabbedPane tabbedPane;

	private PageNavigationToolBar toolbar = null;
	private SelectionToolBar selectionBar = null;
	private PrintSettings printSettings = new PrintSettings(true, true, false, false);
	
	/**
	 * Set by loadFromPath and cleared by the other loaders; resolvePath uses its parent directory
	 * for relative action targets.
	 */
	protected File file;
	protected URL url;
	
	protected ThumbnailPane thumbnails;
	/**
	 * A JRootPane rather than a plain panel so the ToolPanel glass pane can lie over the pages;
	 * getRootPane returns it.
	 */
	private JRootPane pageContainer;
	
	/**
	 * Viewer rotation in degrees, kept in 0..359 by applyRotation and added to each page's own
	 * rotation.
	 */
	private int rotation = 0;
	
	/**
	 * Remembered so that page views created later, by setDocument or a PAGE_ADDED event, get the
	 * same setting.
	 */
	private boolean antialiased = false;

	/**
	 * Point of the last press or drag step in content-pane coordinates; null when no left-button
	 * press is in progress.
	 */
	private Point dragOrigin;

	/**
	 * Starts as this viewer, so getPassword shows the dialog, until setPasswordHandler replaces
	 * it; the loaders pass it to Document.
	 */
	private IPasswordHandler passwordHandler;

	
	private static final String TITLE = "jPDFViewer v3.80";
	private static final String DEMO_TITLE = TITLE + " - Demo Version";

	private static final int PAGE_MARGIN = 5;
	/**
	 * Gap left above a page when scrolling to it, and on each side when fitting a page to the
	 * viewport.
	 */
	private static final int SCROLL_MARGIN = 5;
	
	private static final String PRINT_COMMAND = "print";
	private static final String OPEN_COMMAND = "open";
	
	private static final String ZOOM_OUT_COMMAND = "magless";
	private static final String ZOOM_IN_COMMAND = "magmore";
	private static final String SET_PAGE_COMMAND = "setpage";
	private static final String NEXT_PAGE_COMMAND = "pagemore";
	private static final String PREV_PAGE_COMMAND = "pageless";
	private static final String LAST_PAGE_COMMAND = "pagelast";
	private static final String FIRST_PAGE_COMMAND = "pagefirst";
	private static final String ROTATE_CCW_COMMAND = "rotateccw";
	private static final String ROTATE_CW_COMMAND = "rotatecw";
	private static final String ACTUAL_SIZE_COMMAND = "actualsize";
	private static final String FIT_HEIGHT_COMMAND = "fitheight";
	private static final String FIT_WIDTH_COMMAND = "fitwidth";
	
	protected static final String START_SELECT_COMMAND = "StartSelect";
	protected static final String STOP_SELECT_COMMAND = "StopSelect";
	
	private static final String LAYER_KEY = "Layer";
	
	public static final int SIDEBAR_HIDDEN = 0;
	public static final int SIDEBAR_AUTO = 1;
	public static final int SIDEBAR_SHOWN = 2;
	
	/**
	 * One of the SIDEBAR_ constants; updateSidebarVisibility reads it for each new document.
	 */
	private int sidebarMode = SIDEBAR_AUTO;
	
	/**
	 * Widest the sidebar opens to; otherwise the split pane uses a quarter of the panel width.
	 */
	private static final int SIDEBAR_WIDTH = 150;

	/**
	 * These listeners only forward to protected methods, so a subclass can override the handling
	 * without rewiring the components.
	 */
	private ItemListener zoomListener = new ItemListener()
	{
		public void itemStateChanged(ItemEvent e){onZoomSelected(e);}
	};
	private AdjustmentListener scrollListener = new AdjustmentListener()
	{
		public void adjustmentValueChanged(AdjustmentEvent e){syncPageWithScroll(e);}
	};
	private MouseMotionAdapter dragListener = new DragPanListener(this);
	private MouseListener pressListener = new PressPanListener(this);
	private ChangeListener layerListener = new ChangeListener()
	{
		public void stateChanged(ChangeEvent e){onLayerToggled(e);}
	};
	private TreeSelectionListener bookmarkListener = new TreeSelectionListener()
	{
		public void valueChanged(TreeSelectionEvent e){onBookmarkSelected(e);}
	};

	
	public DocumentViewer()
	{
		passwordHandler = this;

		setLayout(new BorderLayout(0, 0));
		
		pageContainer = new JRootPane();
		// Pages are stacked in one centred column, with PAGE_MARGIN pixels between them.
		pageContainer.getContentPane().setLayout(new ColumnLayout(
				ColumnLayout.ALIGN_CENTER, PAGE_MARGIN, PAGE_MARGIN));
		// Setting cursor to hand.gif
		Cursor cur = ImageLoader.loadCursor("/images/hand.gif", new Point(5, 0));

		pageContainer.getContentPane().setCursor(cur);
		// Press, release and drag all go to panByMouse, which pans the view by dragging.
		pageContainer.getContentPane().addMouseListener(pressListener);
		pageContainer.getContentPane().addMouseMotionListener(dragListener);
				
		ToolPanel gp = new ToolPanel();
		// TextSelectTool is later installed on this glass pane through getRootPane.
		pageContainer.setGlassPane(gp);
		
		bookmarkTree = new JTree();
		// The root Bookmark is only a container, so its children show as the top entries.
		bookmarkTree.setRootVisible(false);
		bookmarkTree.setShowsRootHandles(true);
		((DefaultTreeCellRenderer) bookmarkTree.getCellRenderer()).setLeafIcon(
				ImageLoader.loadIcon("/images/bkleaf.gif"));
		((DefaultTreeCellRenderer) bookmarkTree.getCellRenderer()).setClosedIcon(
				ImageLoader.loadIcon("/images/bkparent.gif"));
		((DefaultTreeCellRenderer) bookmarkTree.getCellRenderer()).setOpenIcon(
				ImageLoader.loadIcon("/images/bkparent.gif"));
		// Setting cursor to point.gif
		Cursor treecur = ImageLoader.loadCursor("/images/point.gif", new Point(5, 0));
		((DefaultTreeCellRenderer) bookmarkTree.getCellRenderer()).setCursor(
				treecur);
		bookmarkTree.addTreeSelectionListener(bookmarkListener);

		bookmarksScroll = new JScrollPane();
		// A zero minimum size lets the split pane divider collapse the sidebar fully.
		bookmarksScroll.setMinimumSize(new Dimension(0, 0));
		bookmarksScroll.setBorder(new BevelBorder(
				BevelBorder.LOWERED, Color.lightGray, Color.gray, Color.gray,
				Color.darkGray));
		bookmarksScroll.setBackground(Color.white);
		bookmarksScroll.setViewportView(bookmarkTree);
		
		layersPanel = new JPanel();
		layersPanel.setMinimumSize(new Dimension(0, 0));
		layersPanel.setBorder(new BevelBorder(BevelBorder.LOWERED,
				Color.lightGray, Color.gray, Color.gray, Color.darkGray));
		layersPanel.setLayout(new ColumnLayout(ColumnLayout.ALIGN_LEFT,
				5, 5));
		layersPanel.setBackground(Color.white);

		// The cast needs createThumbnails to return a ThumbnailPane, even when a subclass
		// overrides it.
		thumbnails = (ThumbnailPane) createThumbnails();
		
		// build a new tabbed ui
		
		Insets restore = UIManager.getInsets("TabbedPane.tabInsets");
		Object restore2 = UIManager.get("TabbedPane.textIconGap");
		// The gap and insets are changed only around the JTabbedPane constructor, which reads them
		// from UIManager while installing its UI. They are restored right after so other tabbed
		// panes keep the defaults.
		UIManager.put("TabbedPane.textIconGap", new Integer(1));
		if (restore != null) // look and feels such as Nimbus have no tab insets
			UIManager.put("TabbedPane.tabInsets", new Insets(
					restore.left, restore.top, restore.right, restore.bottom));
		tabbedPane = new JTabbedPane(JTabbedPane.LEFT);
		UIManager.put("TabbedPane.textIconGap", restore2);
		UIManager.put("TabbedPane.tabInsets", restore);
		tabbedPane.setFont(new Font("dialog", Font.PLAIN, 10));
		// Thumbnails are always the first tab; the bookmark and layer tabs are added or removed
		// for each document.
		tabbedPane.addTab(null, new VerticalTabIcon(tabbedPane, "Pages", false), thumbnails);
		
		scrollPane = new JScrollPane(pageContainer);
		scrollPane.getVerticalScrollBar().setUnitIncrement(10);
		// Scrolling keeps the page number field and the thumbnail selection in step through
		// syncPageWithScroll.
		scrollPane.getVerticalScrollBar().addAdjustmentListener(scrollListener);
		
		scrollPane.setMinimumSize(new Dimension(25, 25));
		scrollPane.setBorder(new BevelBorder(BevelBorder.LOWERED,
				Color.lightGray, Color.gray, Color.darkGray, Color.gray));

		// The split pane is built now but not added; setSidebar swaps it in and out with
		// scrollPane.
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, false, tabbedPane, scrollPane);
		splitPane.setOneTouchExpandable(true);
		// Collapsed at first, with 150 remembered so the one-touch expand button opens the sidebar
		// to that width.
		splitPane.setDividerLocation(0);
		splitPane.setLastDividerLocation(SIDEBAR_WIDTH);
		styleSplitPane(splitPane);
        splitPane.setBorder(null);

		// Only the page scroll pane is shown until setSidebar puts the split pane in its place.
		add(scrollPane, BorderLayout.CENTER);
		
		JPanel tbpanel = new JPanel();
		tbpanel.setLayout(new BorderLayout());
		// Calling getToolbar here also creates the toolbar, which updatePageCountLabel and
		// syncPageWithScroll then read straight from the field.
		tbpanel.add(getToolbar(), BorderLayout.WEST);
		tbpanel.add(getSelectionBar(), BorderLayout.CENTER);
		add(tbpanel, BorderLayout.NORTH);

	}
	
	/**
	 * Sets a 7-pixel divider and gives the divider a 1-pixel empty border on its left and right;
	 * the divider is found by type among the split pane's children.
	 */
	private void styleSplitPane(JSplitPane splitPane){
		splitPane.setDividerSize(7);
		
		// Loop through the split pane's sub components
		for(int cpt = 0; cpt < splitPane.getComponentCount(); cpt ++){
			// Removing the border of the divider
			if(splitPane.getComponent(cpt) instanceof BasicSplitPaneDivider){
				((BasicSplitPaneDivider)splitPane.getComponent(cpt)).setBorder(BorderFactory.createEmptyBorder(0,1,0,1));
			}
		}
		
	}

	/**
	 * Sets the document to display. If an InputStream, URL, or
	 * filename are known pointing to the document,
	 * {@link #loadFromStream(InputStream)}, {@link #loadFromUrl(URL)}, or
	 * {@link #loadFromPath(String)} can be used, respectively.
	 */
	public void setDocument(ViewableDocument doc) {
		// Detach from the old document so its events stop reaching this panel's views.
		if (document != null) {
			document.removeDocumentListener(this);
		}
		
		document = doc;
		// Each new document starts unrotated, so the new page views get no viewer rotation.
		rotation = 0;
		pageContainer.getContentPane().removeAll();
		updatePageCountLabel();

		if (document != null) {
			// One view per page, in page order, each scaled to the zoom selected in the combo box;
			// for example "150" gives scale 1.5.
			for (int i = 0; i < document.getPageCount(); i++) {
				document.getPage(i).setAntialiased(antialiased);
				ScalableComponent pan = createPageView(document.getPage(i));
				pan.setScale(PdfUtil2.toInt(getToolbar().getZoomComboBox()
						.getSelectedItem()) / 100.0);
				pageContainer.getContentPane().add(pan);				
			}
			// Tabs must be rebuilt before updateSidebarVisibility, which decides by whether the
			// bookmark and layer tabs are present.
			updateLayersPanel();
			thumbnails.setPages(document);
			updateBookmarks();
			updateSidebarVisibility();
			goToPage(1);
			// Registered last, after all views exist, so incoming events find a view for each page
			// index.
			document.addDocumentListener(this);

		}
		else
		{
			getToolbar().getPageNumberField().setText("");
			// Without a document the split pane is removed from the panel entirely.
			setSidebar(false, false);
			thumbnails.cancel();
		}

		pageContainer.invalidate();
		pageContainer.repaint();
		layersPanel.revalidate();
		layersPanel.repaint();
		bookmarksScroll.revalidate();
		bookmarksScroll.repaint();
	}

	/**
	 * Sets the label to "of N", or to empty without a document. It then pins the preferred,
	 * minimum and maximum sizes to the text width plus the border insets plus 2, at the page
	 * field's height; for example insets of 2 and 2 with 30-pixel text give width 36. Needs
	 * getToolbar to have run and the label to have a border.
	 */
	private void updatePageCountLabel() {
		String text = "";
		if (document != null) {
			text = new StringBuffer("of ").append(document.getPageCount())
					.toString();
		}

		toolbar.getPageCountLabel().setText(text);

		// give the page count label a fixed size that fits its text
		FontMetrics fm = toolbar.getPageCountLabel().getFontMetrics(
				toolbar.getPageCountLabel().getFont());
		Insets labelInsets = toolbar.getPageCountLabel()
				.getBorder()
				.getBorderInsets(toolbar.getPageCountLabel());
		Dimension des = new Dimension(labelInsets.left + labelInsets.right
				+ fm.stringWidth(text) + 2, (int) toolbar.getPageNumberField()
				.getPreferredSize().getHeight());
		toolbar.getPageCountLabel().setPreferredSize(des);
		toolbar.getPageCountLabel().setMinimumSize(des);
		toolbar.getPageCountLabel().setMaximumSize(des);
		toolbar.getPageCountLabel().setSize(des);
		toolbar.revalidate();
		toolbar.repaint();
	}

	private void updateLayersPanel() {
		// update layers
		layersPanel.removeAll();
		// Each checkbox carries its Layer as a client property under LAYER_KEY, which
		// onLayerToggled reads back; document must be non-null here.
		for (int i = 0; i < document.getLayerCount(); i++) {
			Layer layer = document.getLayer(i);
			JCheckBox box = new JCheckBox(layer.getName());
			box.setOpaque(false);
			box.setSelected(layer.isVisible());
			box.putClientProperty(LAYER_KEY, layer);
			box.addChangeListener(layerListener);
			box.setBorder(new LineBorder(Color.black, 1));
			layersPanel.add(box);
			layersPanel.revalidate();
			layersPanel.repaint();
		}
		
		if (document.getLayerCount() == 0) {
			// The tab is shown only when the document has layers, and it is added at most once
			// because indexOfComponent finds an existing tab.
			tabbedPane.remove(layersPanel);
		} else if (tabbedPane.indexOfComponent(layersPanel) == -1) {
			tabbedPane.addTab(null, new VerticalTabIcon(tabbedPane,
					"Layers", false), layersPanel);
			layersPanel.setVisible(true);
			
		}
	}

	private void updateBookmarks() {
		Bookmark bkRoot = document.getBookmarkRoot();
		// No root, or a root with no children, removes the tab, leaving bookmarksScroll without a
		// parent; updateSidebarVisibility tests exactly that.
		if (bkRoot == null || bkRoot.getChildCount() == 0) {
			tabbedPane.remove(bookmarksScroll);
		} else {
			// DefaultTreeModel needs the Bookmark root to be a TreeNode.
			bookmarkTree.setModel(new DefaultTreeModel(bkRoot));
			if (tabbedPane.indexOfComponent(bookmarksScroll) == -1) {
				tabbedPane.addTab(null, new VerticalTabIcon(tabbedPane,
						"Bookmarks", false), bookmarksScroll);
				bookmarksScroll.setVisible(true);
			}
		}
	}
	
	/**
	 * Applies sidebarMode. AUTO shows the sidebar and selects bookmarks, else layers, else
	 * thumbnails; HIDDEN removes it; SHOWN shows it, expanded only when there are bookmarks or
	 * layers. Whether a tab is present is read from its component having a parent.
	 */
	private void updateSidebarVisibility() {
		if (sidebarMode == SIDEBAR_AUTO) {
			// Show the sidebar; expand it if it wasn't shown before or there are bookmarks or layers
			setSidebar(true, !isSidebarVisible() || bookmarksScroll.getParent() != null || layersPanel.getParent() != null);
			if (bookmarksScroll.getParent () != null) {
				tabbedPane.setSelectedIndex(tabbedPane
						.indexOfComponent(bookmarksScroll));
			} else if (layersPanel.getParent () != null) {
				tabbedPane.setSelectedIndex(tabbedPane
						.indexOfComponent(layersPanel));
			} else {
				tabbedPane.setSelectedIndex(tabbedPane.indexOfComponent(thumbnails));
			}
		} else if (sidebarMode == SIDEBAR_HIDDEN) {
			setSidebar(false, false);		
		} else {
			// SHOWN mode with only thumbnails: the sidebar is shown but left at its current
			// divider position.
			if (layersPanel.getParent() == null && bookmarksScroll.getParent() == null) {
				setSidebar(true, false);
			} else {
				setSidebar(true, true);
				if (bookmarksScroll.getParent() != null) {
					tabbedPane.setSelectedIndex(tabbedPane
							.indexOfComponent(bookmarksScroll));
				} else {
					tabbedPane.setSelectedIndex(tabbedPane
							.indexOfComponent(layersPanel));
				}
			}
		}
	}

	/**
	 * Runs one document action: in-document and remote jumps, URIs, launched files and field
	 * hiding. Other action types are ignored.
	 */
	public void visit(Action action) {
		if (action instanceof GoToAction) {
			// The index is passed as is to the 1-based goToPage, while the remote case below adds
			// one; -1 means there is no target page.
			int pg = ((GoToAction) action).getPageIndex();
			if (pg != -1) {
				goToPage(pg);
			}
		} else if (action instanceof RemoteGoToAction) {
			RemoteGoToAction rAction = (RemoteGoToAction) action;
			try {
				// Loading replaces the whole document and sets file, so later relative paths
				// resolve against the new file's directory.
				loadFromPath(resolvePath(rAction.getFileName()));
				if (rAction.getPageIndex() != -1) {
					// Lay out the new page views first, because goToPage scrolls to the target
					// view's y position.
					pageContainer.getContentPane().doLayout();
					goToPage(rAction.getPageIndex() + 1);
				}
			} catch (PDFException pdfe) {
				JOptionPane.showMessageDialog(this, pdfe.getMessage());
			}
		} else if (action instanceof URIAction) {
			String uri = ((URIAction) action).getUri();
			// Blank URIs are skipped silently; a failure to open the URL shows the exception's
			// message.
			if (!PdfUtil2.isBlank(uri)) {
				try {
					PlatformUtil.openUrl(uri);
				} catch (Exception pfce) {
					JOptionPane.showMessageDialog(this, pfce.getMessage());
				}
			}
		} else if (action instanceof LaunchAction) {
			String fileName = resolvePath(((LaunchAction) action).getFileName());
			// The file opens only if the user answers Yes; No or closing the dialog returns
			// without action.
			int answer = JOptionPane.showConfirmDialog(this,
					"The document is requesting to open the following file:\n"
							+ fileName + "\nDo you want to open it?",
					"Launch File", JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE);
			if (answer != JOptionPane.YES_OPTION) {
				return;
			}
			try {
				File fLaunch = new File(fileName);
				PlatformUtil.openFile(fLaunch);
			} catch (PDFException pe) {
				JOptionPane.showMessageDialog(this, pe.getMessage());
			} catch (Exception e){
				JOptionPane.showMessageDialog(this, "Error launching " + fileName);
			}
		} else if (action instanceof HideAction) {
			HideAction ha = (HideAction) action;
			// The action may carry its field directly; otherwise the field is looked up by target
			// name in the form document.
			FormField ff = ha.getAnnotation();
			// links and bookmarks name their target field only
			if (ff == null && document.getFormDocument() != null) {
				ff = document.getFormDocument().getField(ha.getTargetName());
			}
			try {
				// isHidden true hides the field and false shows it.
				ff.setVisible(!ha.isHidden());
			} catch (Exception e){
				JOptionPane.showMessageDialog(this, "Error hiding field");
			}
		}
	}
	
	/**
	 * Absolute paths are returned unchanged. A relative path is joined to the loaded file's
	 * directory, or to the first file-system root when the document came from a URL or a stream;
	 * for example "b.pdf" next to "/docs/a.pdf" gives "/docs/b.pdf".
	 */
	private String resolvePath(String path) {
		if (new File(path).isAbsolute()) { // absolute path
			return path;
		} else // relative path
		{
			if (file != null && file.getParentFile() != null) {
				return new File(file.getParentFile(), path).getAbsolutePath();
			} else {
				return new File(File.listRoots()[0], path).getAbsolutePath();
			}
		}
	}

	/**
	 * Returns the document catalog associated with the loaded document
	 */
	public FormDocument getDocumentCatalog() {
		// Needs a loaded document, since document is used without a null check here.
		return document.getFormDocument();
	}

	/**
	 * Returns the document associated with the loaded document
	 */
	public ViewableDocument getDocument() {
		return document;
	}

	/**
	 * Loads a document from a URL
	 * 
	 * @param u
	 *            the URL to load from
	 * @throws PDFException
	 *             if an error occurred while loading the URL
	 */
	public void loadFromUrl(URL u) throws PDFException {
		// Document is built before setDocument, so a load failure leaves the current document,
		// file and url unchanged. A PDFException passes through as is; any other Throwable is
		// printed and wrapped with an "Error loading PDF: " prefix.
		try {
			setDocument(new Document(u, passwordHandler));
			file = null;
			url = u; // we opened from a url
		} catch (PDFException p) {
			throw p;
		} catch (Throwable e) {
			e.printStackTrace();
			throw new PDFException(
					new StringBuffer("Error loading PDF: ").append(
							e.getMessage()).toString());
		}
	}

	/**
	 * Closes the PDF document
	 */
	public void closeDocument() {
		setDocument(null);
	}
	
	/**
	 * Loads a document from an InputStream
	 * 
	 * @param inputStream
	 *            the InputStream to load from
	 * @throws PDFException
	 *             if an error occurred while loading the file
	 */
	public void loadFromStream(InputStream inputStream) throws PDFException {
		// Same flow as loadFromUrl; file and url are both cleared because a stream has no location
		// for resolvePath to use.
		try {
			setDocument(new Document(inputStream, passwordHandler));
			file = null;
			url = null;
		} catch (PDFException p) {
			throw p;
		} catch (Throwable e) {
			e.printStackTrace();
			throw new PDFException(
					new StringBuffer("Error loading PDF: ").append(
							e.getMessage()).toString());
		}
	}
	
	/**
	 * Loads a document from the filesystem
	 * 
	 * @param filePath
	 *            the path of the file to load from
	 * @throws PDFException
	 *             if an error occurred while loading the file
	 */
	public void loadFromPath(String filePath) throws PDFException {
		// file is recorded only after a successful load, and resolvePath uses its parent directory
		// for relative actions.
		try {
			setDocument(new Document(filePath, passwordHandler));
			file = new File(filePath);
			url = null;
		} catch (PDFException p) {
			throw p;
		} catch (Throwable e) {
			e.printStackTrace();
			throw new PDFException(
					new StringBuffer("Error loading PDF: ").append(
							e.getMessage()).toString());
		}
	}

	/**
	 * A positive p selects that percentage. Zero or a negative value selects the last combo entry
	 * (10 with getToolbar's list) and uses its value. The centre of the view is then kept fixed
	 * while the content resizes.
	 */
	public void setZoom(int p) {
		if (p > 0) {
			// note also that this triggers the change zoom on
			// the page viewer.

			// if this is a custom zoom, try to set it
			getToolbar().getZoomComboBox().setSelectedItem(String.valueOf(p));
		} else {
			// select the last entry of the combo box
			getToolbar().getZoomComboBox().setSelectedIndex(
					getToolbar().getZoomComboBox().getItemCount() - 1);
			p = PdfUtil2.toInt(getToolbar().getZoomComboBox()
					.getSelectedItem());
		}

		// Centre of the visible area in content coordinates, taken before rescaling.
		int oldy = scrollPane.getVerticalScrollBar().getValue() + scrollPane.getViewport().getHeight() / 2;
		int oldx = scrollPane.getHorizontalScrollBar().getValue() + scrollPane.getViewport().getWidth() / 2;

		int oldhw = scrollPane.getHorizontalScrollBar().getMaximum();
		int oldvw = scrollPane.getVerticalScrollBar().getMaximum();

		for (int i = 0; i < pageContainer.getContentPane()
				.getComponentCount(); i++) {
			((ScalableComponent)pageContainer.getContentPane().getComponent(i)).setScale(p / 100.0);
		}
		pageContainer.revalidate();
		// Layout must run now so the scroll bar maxima read below reflect the new page sizes.
		scrollPane.getViewport().doLayout();

		// Scales the old centre by the growth of the scroll range and re-centres on it. For
		// example, centre 1300 with a range growing from 4000 to 8000 gives 2600, so with a
		// 600-pixel viewport the bar moves to 2300.
		int noldy = (int) (oldy * ((double) scrollPane.getVerticalScrollBar().getMaximum() / oldvw));
		int noldx = (int) (oldx * ((double) scrollPane.getHorizontalScrollBar().getMaximum() / oldhw));

		scrollPane.getVerticalScrollBar().setValue(noldy - scrollPane.getViewport().getHeight() / 2);
		scrollPane.getHorizontalScrollBar().setValue(noldx - scrollPane.getViewport().getWidth() / 2);

		pageContainer.repaint();
	}

	/**
	 * Reads the combo box, so it reports whatever the selected item says.
	 */
	public int getZoom() {
		return PdfUtil2.toInt(getToolbar().getZoomComboBox()
				.getSelectedItem());
	}

	/**
	 * Created lazily through the overridable createToolbar and wired once; later calls return the
	 * same instance.
	 */
	public PageNavigationToolBar getToolbar() {
		if (toolbar == null) {
			toolbar = createToolbar();

			// Entries are in descending order, which stepZoom's scans rely on to pick the nearest
			// larger or smaller zoom.
			toolbar.getZoomComboBox().addItem("1600");
			toolbar.getZoomComboBox().addItem("800");
			toolbar.getZoomComboBox().addItem("400");
			toolbar.getZoomComboBox().addItem("200");
			toolbar.getZoomComboBox().addItem("150");
			toolbar.getZoomComboBox().addItem("125");
			toolbar.getZoomComboBox().addItem("100");
			toolbar.getZoomComboBox().addItem("75");
			toolbar.getZoomComboBox().addItem("50");
			toolbar.getZoomComboBox().addItem("25");
			toolbar.getZoomComboBox().addItem("10");
			// Selected before the item listener is attached, so this initial choice does not call
			// setZoom.
			toolbar.getZoomComboBox().setSelectedItem("100");
			toolbar.getZoomComboBox().addItemListener(zoomListener);
			// Starts with zero size; updatePageCountLabel sizes it when a document is set.
			toolbar.getPageCountLabel().setPreferredSize(new Dimension(0, 0));
			toolbar.getPageCountLabel().setSize(0, 0);
			toolbar.getPageNumberField().setActionCommand(SET_PAGE_COMMAND);
			toolbar.getPageNumberField().addActionListener(this);
			toolbar.getOpenButton().setActionCommand(OPEN_COMMAND);
			toolbar.getOpenButton().addActionListener(this);
			toolbar.getPrintButton().setActionCommand(PRINT_COMMAND);
			toolbar.getPrintButton().addActionListener(this);
			toolbar.getZoomOutButton().setActionCommand(ZOOM_OUT_COMMAND);
			toolbar.getZoomOutButton().addActionListener(this);
			toolbar.getZoomInButton().setActionCommand(ZOOM_IN_COMMAND);
			toolbar.getZoomInButton().addActionListener(this);
			toolbar.getPreviousPageButton().setActionCommand(PREV_PAGE_COMMAND);
			toolbar.getPreviousPageButton().addActionListener(this);
			toolbar.getNextPageButton().setActionCommand(NEXT_PAGE_COMMAND);
			toolbar.getNextPageButton().addActionListener(this);
			toolbar.getLastPageButton().setActionCommand(LAST_PAGE_COMMAND);
			toolbar.getLastPageButton().addActionListener(this);
			toolbar.getFirstPageButton().setActionCommand(FIRST_PAGE_COMMAND);
			toolbar.getFirstPageButton().addActionListener(this);
			toolbar.getRotateCounterClockwiseButton().setActionCommand(
					ROTATE_CCW_COMMAND);
			toolbar.getRotateCounterClockwiseButton().addActionListener(this);
			toolbar.getRotateClockwiseButton()
					.setActionCommand(ROTATE_CW_COMMAND);
			toolbar.getRotateClockwiseButton().addActionListener(this);
			toolbar.getActualSizeButton().setActionCommand(ACTUAL_SIZE_COMMAND);
			toolbar.getActualSizeButton().addActionListener(this);
			toolbar.getFitHeightButton().setActionCommand(FIT_HEIGHT_COMMAND);
			toolbar.getFitHeightButton().addActionListener(this);
			toolbar.getFitWidthButton().setActionCommand(FIT_WIDTH_COMMAND);
			toolbar.getFitWidthButton().addActionListener(this);
		}
		return toolbar;
	}
	
	public SelectionToolBar getSelectionBar(){
		if (selectionBar == null){
			selectionBar = new SelectionToolBar();
			
			//Add listeners to the two buttons
			
			selectionBar.getHandButton().setActionCommand (STOP_SELECT_COMMAND);
			selectionBar.getHandButton().addActionListener (this);
			
			selectionBar.getSelectButton().setActionCommand (START_SELECT_COMMAND);
			selectionBar.getSelectButton().addActionListener (this);			
		}
		return selectionBar;
	}

	/**
	 * Only SELECTED events act, so deselecting the previous item does nothing. A non-numeric item
	 * is replaced by "100", whose own selection event then applies 100 percent.
	 */
	protected void onZoomSelected(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			if (!PdfUtil2.isNumeric(e.getItem())) /* custom zoom non numeric */ {
				toolbar.getZoomComboBox().setSelectedItem("100");
			} else {
				setZoom(PdfUtil2.toInt(e.getItem()));
			}
		}
	}

	/**
	 * Commands are compared with ==, which matches because the event returns the very constant
	 * strings set in getToolbar and getSelectionBar.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand() == OPEN_COMMAND) {
			try {
				openFromChooser();
			} catch (PDFException ex) {
				showOpenError("Error opening document", ex);
			}
		} else if (e.getActionCommand() == PRINT_COMMAND) {
			try {
				print (printSettings);
			} catch (Exception ex) {
				showOpenError("Error printing document", ex);
			}
		} else if (e.getActionCommand() == ZOOM_OUT_COMMAND) {
			stepZoom(-1);
		} else if (e.getActionCommand() == ZOOM_IN_COMMAND) {
			stepZoom(1);
		} else if (e.getActionCommand() == PREV_PAGE_COMMAND) {
			// Previous and next are counted from the page field text; goToPage clamps any result
			// outside 1..page count.
			goToPage(PdfUtil2.toInt(getToolbar().getPageNumberField().getText()) - 1);
		} else if (e.getActionCommand() == NEXT_PAGE_COMMAND) {
			goToPage(PdfUtil2.toInt(getToolbar().getPageNumberField().getText()) + 1);
		} else if (e.getActionCommand() == SET_PAGE_COMMAND) {
			goToPage(PdfUtil2.toInt(getToolbar().getPageNumberField().getText()));
		} else if (e.getActionCommand() == LAST_PAGE_COMMAND) {
			// The component count equals the page count, so this is the last page.
			goToPage(pageContainer.getContentPane().getComponentCount());
		} else if (e.getActionCommand() == FIRST_PAGE_COMMAND) {
			goToPage(1);
		} else if (e.getActionCommand() == ROTATE_CCW_COMMAND) {
			applyRotation(rotation - 90);
		} else if (e.getActionCommand() == ROTATE_CW_COMMAND) {
			applyRotation(rotation + 90);
		} else if (e.getActionCommand() == ACTUAL_SIZE_COMMAND) {
			setZoom(100);
		} else if (e.getActionCommand() == FIT_HEIGHT_COMMAND) {
			fitTo(FIT_HEIGHT_COMMAND);
		} else if (e.getActionCommand() == FIT_WIDTH_COMMAND) {
			fitTo(FIT_WIDTH_COMMAND);
		} else if (e.getActionCommand() == START_SELECT_COMMAND){
			TextSelectTool selectTool = new TextSelectTool();
			// A fresh TextSelectTool is installed on the page container's ToolPanel glass pane on
			// every click.
			selectTool.install(this, (ToolPanel)getRootPane().getGlassPane());
		} else if (e.getActionCommand() == STOP_SELECT_COMMAND){
			ToolPanel toolPanel = (ToolPanel)getRootPane().getGlassPane();
			if (toolPanel.getTool() != null){
				// Only the current tool, if there is one, is reset; the ToolPanel itself stays in
				// place.
				toolPanel.getTool().reset();
			}
		}
	}

	/**
	 * Normalises theta into 0..359, for example -90 gives 270 and 450 gives 90. It then turns
	 * every view by that amount plus its page's own rotation, lays out again, and scrolls back to
	 * the page that was current.
	 */
	private void applyRotation(int theta) {
		// Read before rotating, because the relayout moves every page and would change which page
		// the scroll position shows.
		int mypage = PdfUtil2.toInt(getToolbar().getPageNumberField()
				.getText());

		rotation = theta;
		// Negatives are lifted first because Java's % keeps the sign of the dividend.
		while (rotation < 0) {
			rotation += 360;
		}
		rotation %= 360;

		for (int i = 0; i < pageContainer.getContentPane()
				.getComponentCount(); i++) {
			((ScalableComponent) pageContainer.getContentPane()
					.getComponent(i)).setRotation(Math.toRadians(rotation
					+ document.getPage(i).getRotation()));
		}
		pageContainer.revalidate();
		scrollPane.getViewport().doLayout();
		pageContainer.doLayout();
		goToPage(mypage);
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int theta) {
		applyRotation(theta);
	}

	public void rotateClockwise() {
		applyRotation(rotation + 90);
	}

	public void rotateCounterClockwise() {
		applyRotation(rotation - 90);
	}

	/**
	 * Limits n to 1..component count; for example 0 gives 1, and 12 gives 10 when there are ten
	 * pages. With no pages the result is 0.
	 */
	protected int clampPage(int n) {
		if (n <= 0) {
			n = 1;
		}
		if (n > pageContainer.getContentPane().getComponentCount()) {
			n = pageContainer.getContentPane().getComponentCount();
		}
		return n;
	}

	/**
	 * Scrolls to the specified page. The page number is 1-based.
	 */
	private void goToPage(int n) {
		n = clampPage(n);

		// Checked after clamping, because with no pages the clamp returns 0 and there is no view
		// to scroll to.
		if (pageContainer.getContentPane().getComponentCount() == 0) {
			return;
		}

		getToolbar().getPageNumberField().setText(Integer.toString(n));
		thumbnails.selectPage(n - 1);
		// n is 1 based. but pan index is 0 based;
		ScalableComponent pan = (ScalableComponent) pageContainer.getContentPane().getComponent(n - 1);

		// prevent updating the page number, we already set it
		syncScroll = false;
		// Scrolls so the page top sits SCROLL_MARGIN pixels below the top of the viewport.
		scrollPane.getVerticalScrollBar().setValue(pan.getY() - SCROLL_MARGIN);
		syncScroll = true;
	}

	/**
	 * Moves one entry through the descending zoom list. Zooming out picks the first entry below
	 * the current value and zooming in picks the last entry above it, so 100 goes to 75 or 125; at
	 * 10 or 1600 nothing changes. Selecting the index fires onZoomSelected, which applies the
	 * zoom.
	 */
	private void stepZoom(int d) {
		int currentZoom = PdfUtil2.toInt(getToolbar().getZoomComboBox()
				.getSelectedItem());

		if (d < 0) // zoom out
		{
			for (int i = 0; i < getToolbar().getZoomComboBox().getItemCount(); i++) {
				int v = PdfUtil2.toInt(getToolbar().getZoomComboBox()
						.getItemAt(i));
				if (v < currentZoom) {
					getToolbar().getZoomComboBox().setSelectedIndex(i);
					break;
				}
			}
		} else // zoom in
		{
			for (int i = getToolbar().getZoomComboBox().getItemCount() - 1; i >= 0; i--) {
				int v = PdfUtil2.toInt(getToolbar().getZoomComboBox()
						.getItemAt(i));
				if (v > currentZoom) {
					getToolbar().getZoomComboBox().setSelectedIndex(i);
					break;
				}
			}
		}
	}


	/**
	 * A null path means the dialog was cancelled. An AccessControlException, raised where file
	 * access is denied, becomes a PDFException that actionPerformed shows.
	 */
	private void openFromChooser() throws PDFException {
		try {
			String filePath = FileDialogs.showFileDialogPath(this, null, true,
					FileDialogs.OPEN_DIALOG, new String[] { "pdf" }, "pdf");

			if (filePath != null) {
				loadFromPath(filePath);
			}
		} catch (AccessControlException e1) {
			throw new PDFException("Security violation.");
		}
	}
	
	/**
	 * Pans by dragging with the left button. A press records the origin, each drag scrolls by the
	 * distance moved, and a release clears the origin. Drags with no recorded origin are ignored.
	 */
	protected void panByMouse(MouseEvent evt) {
		if ((evt.getModifiers() & InputEvent.BUTTON1_MASK) > 0) {
			if (evt.getID() == MouseEvent.MOUSE_DRAGGED) {
				if (dragOrigin != null) {
					// viewH
					int oldy = scrollPane.getVerticalScrollBar().getValue();
					// The new bar value is the old one plus the pointer movement, clamped to
					// 0..maximum; for example value 300 with the pointer moving from y 500 to 480
					// gives 320.
					int newTargY = Math.min(
							Math.max(0, oldy + (int) (dragOrigin.getY() - evt
									.getY())),
							scrollPane.getVerticalScrollBar().getMaximum());
					scrollPane.getVerticalScrollBar().setValue(
							newTargY);

					// viewW
					int oldx = scrollPane.getHorizontalScrollBar().getValue();
					int newTargX = Math.min(Math.max(0, oldx
							+ (int) (dragOrigin.getX() - evt.getX())),
							scrollPane.getHorizontalScrollBar().getMaximum());
					scrollPane.getHorizontalScrollBar().setValue(
							newTargX);
					// The event point is in content coordinates, which shift by the scroll just
					// applied, so the origin moves by the same amount; in the example it becomes
					// 480+20 = 500, the same spot on screen.
					dragOrigin = evt.getPoint();
					dragOrigin.translate(newTargX - oldx, newTargY - oldy);
				}
			} else if (evt.getID() == MouseEvent.MOUSE_PRESSED) {
				dragOrigin = evt.getPoint();
			} else if (evt.getID() == MouseEvent.MOUSE_RELEASED) {
				dragOrigin = null;
			}
		}
	}

	/**
	 * Sets the page number field and thumbnail to the last page whose top, less half the viewport
	 * height, is at or before the scroll value, so a page becomes current once its top enters the
	 * upper half of the view. Skipped while goToPage scrolls and while the layout is invalid,
	 * because the y positions are then stale.
	 */
	protected void syncPageWithScroll(AdjustmentEvent e) {
		if (syncScroll == false) {
			return;
		}

		if (!pageContainer.getContentPane().isValid()
				|| pageContainer.getContentPane().getComponentCount() == 0) {
			return;
		}

		int yOffset = scrollPane.getVerticalScrollBar().getValue();

		int l = 0;
		int h = pageContainer.getContentPane().getComponentCount() - 1;

		int vOffset = scrollPane.getViewport().getHeight() / 2;
		// binary search to find page heights around scroll
		while (h - l > 1) {
			int m = l + (h - l) / 2;

			ScalableComponent cm = (ScalableComponent) pageContainer
					.getContentPane().getComponent(m);

			if (clampScrollPosition(cm.getY() - vOffset) > yOffset) {
				// too high
				h = m;
			} else if (clampScrollPosition(cm.getY() - vOffset) < yOffset) {
				// too low
				l = m;
			} else {
				// exactly right
				toolbar.getPageNumberField().setText(Integer.toString(m + 1));
				return;
			}
		}

		ScalableComponent currentPage = (ScalableComponent) pageContainer
				.getContentPane().getComponent(h);

		// Example: viewport 600, page tops 5, 805 and 1605, scroll value 900. m=1 gives 505 < 900,
		// so l=1; then 1305 > 900, so page 2 is current.
		if (clampScrollPosition(currentPage.getY() - vOffset) <= yOffset) {
			toolbar.getPageNumberField().setText(Integer.toString(h + 1));
			thumbnails.selectPage(h);
		} else {
			toolbar.getPageNumberField().setText(Integer.toString(l + 1));
			thumbnails.selectPage(l);
		}
	}

	/**
	 * Limits y to the range the scroll bar can reach, min..max-extent; for example min 0, max 4000
	 * and extent 600 turn 3800 into 3400.
	 */
	private int clampScrollPosition(int y) {
		BoundedRangeModel m = scrollPane.getVerticalScrollBar().getModel();
		int ext = m.getExtent();
		int min = m.getMinimum();
		int max = m.getMaximum();

		y = Math.max(y, min);
		if (y + ext > max)
			y = max - ext;
		return y;
	}

	/**
	 * Parses the page number field, which goToPage and scrolling keep current.
	 */
	public int getCurrentPage() {
		return PdfUtil2.toInt(getToolbar().getPageNumberField().getText());
	}

	/**
	 * Gets the given page as a component. 1-based
	 */
	public JComponent getPageComponent(int n) {
		// A page number out of range returns null rather than throwing.
		if (n < 1 || n > pageContainer.getContentPane().getComponentCount()) {
			return null;
		}

		return (ScalableComponent) pageContainer.getContentPane().getComponent(n - 1);
	}

	/**
	 * Returns the number of pages in the current document.
	 */
	public int getPageCount() {
		if (document != null)
			return document.getPageCount();
		else
			return 0;
	}
	
	/**
	 * IPasswordHandler callback used while a Document is being built. The dialog is owned by the
	 * enclosing Frame when there is one and centred over it, otherwise centred on screen. Its
	 * password is read after setVisible returns.
	 */
	public byte[] getPassword() {
		Window w = SwingUtilities.windowForComponent(this);
		Frame win = w instanceof Frame ? (Frame) w : null;
		PasswordDialog pwd = new PasswordDialog(win);
		if (win != null) {
			PdfUtil2.centerOver(win, pwd);
		} else {
			pwd.setLocationRelativeTo(null);
		}

		pwd.setVisible(true);
		return pwd.getPassword2();
	}

	/**
	 * Prints the current document. If the PDF settings prohibit printing, a
	 * PDFPermissionException is thrown.
	 */
	public void print(PrintSettings settings) throws PDFPermissionException, PrinterException {
		// Having no document is reported as a PrinterException, which actionPerformed shows
		// through showOpenError.
		if (document == null) {
			throw new PrinterException("No document to print");
		}

		document.printDocument(settings);
	}
        
	/**
	 * Sets the PrintSettings used when printing from the toolbar
	 * 
	 * @param pSettings
	 *            the settings to copy
	 */         
        public void setPrintSettings(PrintSettings pSettings)
        {                       
            printSettings = new PrintSettings(pSettings);
        }
	/**
	 * Sets the current page
	 */
	public void setCurrentPage(int p) {
		goToPage(p);
	}

	/**
	 * Returns the title of this library. It takes into account the licensed
	 * status of the library. If the library is not licensed, the title ends
	 * with " - Demo Version".
	 */
	public static String getTitle() {
		if (LicenseCheck.isUnlicensed()) {
			return DEMO_TITLE;
		} else {
			return TITLE;
		}
	}

	/**
	 * Registers a custom password handler with this library. If no password
	 * handler is registered, the default behavior is to call getPassword()
	 * within this object.
	 */
	public void setPasswordHandler(IPasswordHandler ph) {
		// Affects only documents loaded afterwards, because the loaders read it when building a
		// Document.
		passwordHandler = ph;
	}

	/**
	 * Gets the password handler for this object. By default this object itself.
	 */
	public IPasswordHandler getPasswordHandler() {
		return passwordHandler;
	}

	/**
	 * Registers this component with a run-time license.
	 */
	public static void registerLicense(String key) {
		LicenseCheck.applyKey(key, (byte) 17);
	}

	/**
	 * Registers this component with a run-time license.
	 * 
	 * @param applet in which the viewer is hosted
	 */
	public static void registerLicenseApplet(String key, Applet applet) {
		LicenseCheck.verifyAppletHost(key, (byte) 17, applet);
	}
    
    /**
     * Showing moves scrollPane into the right side of the split pane and puts the split pane in
     * its place; hiding does the reverse. Expanding opens a collapsed sidebar to min(150, a
     * quarter of the width), for example 100 at width 400.
     */
    public void setSidebar(boolean show, boolean expand) {
            if (show) {
                    // Read before the split pane is added, so a sidebar that is already open keeps
                    // the user's divider position.
                    boolean expandedFirst = isSidebarExpanded();
                    
                    // Add the split pane if it isn't there already
                    if (!isSidebarVisible()) {
                            remove(scrollPane);
                            // add with an index and no constraint places the component in
                            // BorderLayout's centre.
                            add(splitPane, 0);
                            splitPane.setRightComponent(scrollPane);
                    }
                    
                    if (expand && !expandedFirst){
                            splitPane.setDividerLocation((int)Math.min(SIDEBAR_WIDTH, getWidth()*0.25));
                    }
            } else if (!show && isSidebarVisible()) {
                    // Remove the split pane, put back what was left
                    remove(splitPane);
                    // Adding scrollPane here takes it out of the split pane, since a component has
                    // only one parent.
                    add(scrollPane, 0);
            }
            
            revalidate();
            repaint();
    }
    
    public boolean isSidebarVisible() {
            if (splitPane.getParent() != null) {
                    return true;
            } else {
                    return false;
            }
    }
    
    public boolean isSidebarExpanded() {
            // A divider within 10 pixels of the edge counts as collapsed.
            if (isSidebarVisible() && splitPane.getDividerLocation() > 10) {
                    return true;
            } else {
                    return false;
            }
    }
    
    /**
     * Expanding restores the last divider position if that was open, else min(150, a quarter of
     * the width); collapsing sets the divider to 0. Asking to expand an already expanded sidebar
     * does nothing.
     */
    public void setSidebarExpanded(boolean expanded) {
            if (expanded && splitPane.getDividerLocation() <= 10) {
                    if (splitPane.getLastDividerLocation() > 10) {
                            splitPane.setDividerLocation(splitPane.getLastDividerLocation());
                    } else {
                            splitPane.setDividerLocation((int)Math.min(SIDEBAR_WIDTH, getWidth()*0.25));
                    }
            } else if (!expanded) {
                    splitPane.setDividerLocation(0);
            }
    }
	
	/**
	 * Reads the Layer stored on the checkbox and sets its visibility from the box; repainting the
	 * container redraws the pages with the change.
	 */
	protected void onLayerToggled(ChangeEvent e) {
		if (e.getSource() instanceof JCheckBox) {
			JCheckBox box = (JCheckBox) e.getSource();
			Layer layer = (Layer) box.getClientProperty(LAYER_KEY);
			if (layer != null) {
				layer.setVisible(box.isSelected());
				pageContainer.repaint();
			}
		}
	}


	/**
	 * Each selection runs the bookmark's actions in order through visit.
	 */
	protected void onBookmarkSelected(TreeSelectionEvent e) {
		TreePath sel = bookmarkTree.getSelectionPath();
		if (sel != null) {
			Bookmark bookmark = (Bookmark) sel.getLastPathComponent();
			Vector actions = bookmark.getActions();
			if (actions != null) {
				for (int i = 0; i < actions.size(); i++) {
					Action action = (Action) actions.get(i);
					visit(action);
				}
			}
		}
	}

	/**
	 * Keeps the views in step with the document. Page indexes in events are 0-based, like
	 * component indexes, so a view is inserted or removed at the event's index and
	 * getPageComponent is given index + 1.
	 */
	public void documentChanged(DocumentEvent de) {
		if (de.getEventType() == DocumentEvent.INSERT_LAYER) { // layers changed
			updateLayersPanel();
		} else if (de.getEventType() == DocumentEvent.PAGE_CHANGED) { // page changed
			pageContainer.getContentPane().getComponent(de.getPageIndex()).repaint();
			thumbnails.reloadThumbnail(document.getPage(de.getPageIndex()),
					de.getPageIndex());
		} else if (de.getEventType() == DocumentEvent.PAGE_ADDED) { // page added
			updatePageCountLabel();
			document.getPage(de.getPageIndex()).setAntialiased(antialiased);
			// A page added later gets the current zoom, viewer rotation and antialiasing, matching
			// the views built by setDocument and turned by applyRotation.
			ScalableComponent pan = createPageView(document.getPage(de.getPageIndex()));
			pan.setScale(PdfUtil2.toInt(getToolbar().getZoomComboBox().getSelectedItem()) / 100.0);
			pan.setRotation(Math.toRadians(rotation + document.getPage(de.getPageIndex()).getRotation()));
			pageContainer.getContentPane().add(pan, de.getPageIndex());
			thumbnails.insertThumbnail(document.getPage(de.getPageIndex()), de.getPageIndex());
			scrollPane.revalidate();
		} else if (de.getEventType() == DocumentEvent.PAGE_REMOVED) { // page removed
			pageContainer.getContentPane().remove(de.getPageIndex());
			thumbnails.removeThumbnail(de.getPageIndex());
			updatePageCountLabel();
			scrollPane.revalidate();
			pageContainer.revalidate();
			scrollPane.repaint();
			pageContainer.repaint();
		} else if (de.getEventType() == DocumentEvent.ANNOTATIONS_IMPORTED) {
			//page annotations added
			Hashtable annotHash = (Hashtable)de.getObject();
			if (annotHash != null){
				Enumeration pageIndexes = annotHash.keys();
				while (pageIndexes.hasMoreElements()){
					Object nextKey = pageIndexes.nextElement();
					Vector formFields = (Vector)annotHash.get(nextKey);
					int pageIndex = ((Integer)nextKey).intValue();
					if (pageIndex < getPageCount()){
						//Add the form fields
						PageView pv = (PageView)getPageComponent(pageIndex + 1);
						pv.addAnnotations(formFields, this, this);
					}
					
					//Update thumb
					thumbnails.reloadThumbnail(getDocument().getPage(pageIndex), pageIndex);
				}
			}
		} else if (de.getEventType() == DocumentEvent.ANNOTATION_ADDED) { // single annotation added
			Object annotation = de.getObject();
			int pageIndex = de.getPageIndex();
			if (pageIndex < getPageCount()){
				PageView pv = (PageView)getPageComponent(pageIndex + 1);
				//Add the form field. (Has to be done in a vector)
				Vector v = new Vector();
				v.add(annotation);
				pv.addAnnotations(v, this, this);
				//Update thumb
				thumbnails.reloadThumbnail(getDocument().getPage(de.getPageIndex()), de.getPageIndex());
			}
		} else if (de.getEventType() == DocumentEvent.WIDGETS_REMOVED) { // annotations cleared
			// Clears the annotation views on every page view.
			for (int i = 0; i < getDocument().getPageCount(); i++){
				PageView pv = (PageView)getPageComponent(i + 1);
				pv.clearAnnotationViews();
			}			
		}
		
	}
	
	
	
	public JScrollPane getScrollPane() {
		return scrollPane;
	}
	
	/**
	 * Overrides JComponent.getRootPane to return the page container, so callers here get it and
	 * its ToolPanel glass pane rather than the window's root pane.
	 */
	public JRootPane getRootPane() {
		return pageContainer;
	}
	
	public JTree getBookmarkTree() {
		return bookmarkTree;
	}
	
	public JTabbedPane getTabbedPane() {
		return tabbedPane;
	}
	
	public JSplitPane getSplitPane() {
		return splitPane;
	}
	
    public int getSidebarMode() {
            return sidebarMode;
    }
    
    /**
     * Only a change of mode re-runs updateSidebarVisibility.
     */
    public void setSidebarMode(int mode) {
            if (mode != sidebarMode) {
                    sidebarMode = mode;
                    updateSidebarVisibility();
            }
    }

	/**
	 * Creates the thumbnail pane shown in the sidebar.
	 * 
	 * @return An instance of ThumbnailPane.
	 */
	protected JScrollPane createThumbnails(){
		return new ThumbnailPane(new PageNavigationAdapter(this), false);
	}
	
	/**
	 * Creates the component that displays the given page.
	 * @param pan
	 * @return An instance of a class which extends ScalableComponent.
	 */
	protected ScalableComponent createPageView(com.solvalio.pdf.viewer.PageView pan) {
		// Called for each page by setDocument and on PAGE_ADDED; the result is added to the page
		// column.
		return pan.createPageTask(this, this);
	}
	
	/**
	 * Creates an instance of PageNavigationToolBar or an instance of a class which
	 * extends PageNavigationToolBar.
	 * @return An instance of PageNavigationToolBar or and instance of a class that extends PageNavigationToolBar.
	 */
	protected PageNavigationToolBar createToolbar(){
		return new PageNavigationToolBar();
	}
	
	/**
	 * Computes the zoom at which the current page fits the viewport less two SCROLL_MARGINs, using
	 * the page's extent after its own and the viewer's rotation. Math.abs covers negative
	 * components left by rotation. For example, height 800 against an extent of 792 gives
	 * 100*790/792 = 99.
	 */
	private void fitTo(String fitType) {
		if (document == null)
			return; // no document present, do nothing...
		
		// Stays 100 for any fitType other than the two fit commands.
		int zoom = 100; // default zoom
		int page = getCurrentPage();
		com.solvalio.pdf.viewer.PageView pv = document
				.getPage(page - 1);
		// the page as shown, turned by its own and the viewer's rotation
		PageBox shown = PdfUtil2.rotateBoundsXY(Math.toRadians(rotation + pv.getRotation()), pv.getScale(), pv.getZoom());
		
		if (fitType == FIT_HEIGHT_COMMAND) {
			zoom = (int) (100.0
					* ((scrollPane.getViewport().getHeight() - SCROLL_MARGIN * 2) / Math.abs(shown.point
							.getY())));
		} else if (fitType == FIT_WIDTH_COMMAND) {
			zoom = (int) (100.0
					* ((scrollPane.getViewport().getWidth() - SCROLL_MARGIN * 2) / Math.abs(shown.point
							.getX())));
		}
		
		setZoom(zoom);
		// setZoom keeps the old view centre; the fitted page is shown as going to it does
		goToPage(page);
	}
	
	/**
	 * Permission failures get an explanation about the permissions password; other errors show the
	 * message, a newline and the exception's message.
	 */
	protected void showOpenError(String message, Throwable t) {
		if (t instanceof PDFPermissionException) {
			JOptionPane
					.showMessageDialog(
							this,
							new StringBuffer(
									String
											.valueOf(PdfUtil2
													.toStringOrEmpty(t
															.getMessage()))).append(
									"\nYou have no permission to " +
									"perform this operation. If you know the permissions password, " +
									"\nyou can reopen the document using this password. All permissions will then be granted").toString(),
							"Permission Exception", JOptionPane.ERROR_MESSAGE);
		} else {
			JOptionPane
					.showMessageDialog(
							this,
							new StringBuffer(
									String
											.valueOf(PdfUtil2
													.toStringOrEmpty(message)))
									.append("\n").append(
											PdfUtil2.toStringOrEmpty(t
													.getMessage()))
									.toString(), "Error",
							JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Blank messages are replaced by a fixed "System Error" text.
	 */
	protected void showError(String message) {
		if (PdfUtil2.isBlank(message)) {
			JOptionPane.showMessageDialog(this, "System Error");
		} else {
			JOptionPane.showMessageDialog(this, message);
		}
	}

    /**
     * Coordinates are in the page container's content pane. Returns the 0-based index of the first
     * page view containing the point, or -1 between and outside pages.
     */
    public int getPageIndexAt (int xPos, int yPos){
            for (int cpt = 0; cpt < getRootPane().getContentPane().getComponentCount(); cpt ++){
                    if (((ScalableComponent)getRootPane().getContentPane().getComponent(cpt)).getBounds().contains(xPos, yPos)) return cpt;
            }

            return - 1;
    }
    
    
    /**
     * Applies the flag to every page of the loaded document and keeps it for pages created later;
     * the repaint shows the change.
     */
    public void setAntialiased(boolean antialiased) {
            this.antialiased = antialiased;
            if (document != null) {
                    for (int i = 0; i < document.getPageCount(); i++) {
                            document.getPage(i).setAntialiased(antialiased);
                    }
            }
            invalidate();
            pageContainer.repaint();
    }
}
