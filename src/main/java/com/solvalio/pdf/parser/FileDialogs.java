/*
 * Swing file dialogs and file path helpers. showFileDialog builds a chooser, replaces its filters
 * with an all-files filter plus an optional extension filter, shows an open, save or custom
 * dialog, and on approval remembers the chosen file's directory in static lastDirectory for the
 * next call. Save dialogs use SaveAwareFileChooser, which adds the default extension before asking
 * about overwriting, and showFileDialog applies the same extension rule to the file it returns.
 * The remaining helpers split names into base name and extension, build relative paths from
 * canonical path components, and copy files.
 */
package com.solvalio.pdf.parser;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

public class FileDialogs {
	/**
	 * Dialog types are compared by value; any other value shows no dialog, leaves the result at -1
	 * and makes the call return null.
	 */
	public static int SAVE_DIALOG = 0;
	public static int OPEN_DIALOG = 1;
	public static int CUSTOM_DIALOG = 2;
	
	/**
	 * Shared by every showFileDialog call: null until a file is approved or setLastDirectory is
	 * called; showMultiFileDialog neither reads nor updates it.
	 */
	private static File lastDirectory = null;
	
	protected static JFileChooser createFileChooser() {
		JFileChooser dlg = null;
		
		// older runtimes (before 1.4) get the legacy file system view
		if (PlatformUtil.getJavaMajor() > 1 || PlatformUtil.getJavaMinor() >= 4) {
			dlg = new JFileChooser();
		} else {
			dlg = new JFileChooser(new LegacyFileSystemView());
		}
		
		return dlg;
	}
	
	/******
	 * Uses a chooser that asks before overwriting an existing file.
	 */
	protected static JFileChooser createSaveAwareChooser() {
		SaveAwareFileChooser dlg = null;
		
		// older runtimes (before 1.4) get the legacy file system view
		if (PlatformUtil.getJavaMajor() > 1 || PlatformUtil.getJavaMinor() >= 4) {
			dlg = new SaveAwareFileChooser();
		} else {
			dlg = new SaveAwareFileChooser(new LegacyFileSystemView());
		}
		
		return dlg;
	}

	/**
	 * Returns the approved file, or null on cancel; a non-null name sets the starting directory
	 * over lastDirectory and, when load is true, is also preselected.
	 */
	public static File showFileDialog(Component parent, String name, boolean load, int dialogType, String[] extensions, String defaultSaveFileExtension) {
		JFileChooser dlg = null;
		if(dialogType == SAVE_DIALOG){
			// The cast holds because createSaveAwareChooser always builds a SaveAwareFileChooser;
			// the extension is set before the dialog opens so approveSelection can use it.
			dlg = createSaveAwareChooser();
			((SaveAwareFileChooser) dlg).defaultExtension = defaultSaveFileExtension;
		}
		else{
			dlg = createFileChooser();
			
		}
		dlg.setCurrentDirectory(lastDirectory);

		File file = null;
		if (name != null) {
			file = new File(name);
			dlg.setCurrentDirectory(file);

			if (load) {
				dlg.setSelectedFile(file);
			}
		}
		
		// Get rid of previous file filters
		javax.swing.filechooser.FileFilter[] filters = dlg.getChoosableFileFilters();
		// Clearing every filter also drops the chooser's built-in accept-all filter, which
		// AllFilesFilter replaces, so the list holds at most the two filters added below.
		if (filters != null) {
			for (int i = 0; i < filters.length; i++) {
				dlg.removeChoosableFileFilter(filters[i]);
			}
		}
		
		javax.swing.filechooser.FileFilter allFiles = new AllFilesFilter(); 
		dlg.addChoosableFileFilter(allFiles);

		ExtensionFileFilter extFileFilter;
		if (extensions != null) {
			// Making the extension filter active opens the dialog filtered; with null extensions
			// only the all-files filter remains.
			extFileFilter = new ExtensionFileFilter(extensions);
			dlg.addChoosableFileFilter(extFileFilter);
			dlg.setFileFilter(extFileFilter);
		}
		
		int nDlgItemid = -1;
		
		if (dialogType == OPEN_DIALOG) {
			nDlgItemid = dlg.showOpenDialog(parent);
		} else if (dialogType == SAVE_DIALOG) {
			nDlgItemid = dlg.showSaveDialog(parent);
		} else if (dialogType == CUSTOM_DIALOG) {
			nDlgItemid = dlg.showDialog(parent, "Choose"); //$NON-NLS-1$
		}
		if (nDlgItemid == JFileChooser.APPROVE_OPTION) {
			file = dlg.getSelectedFile();
			// With default "pdf", a typed "report" becomes "report.pdf" while "report.txt" is
			// kept; this is the same name approveSelection checked for overwriting.
			if (dialogType == SAVE_DIALOG && !PdfUtil2.isBlank(defaultSaveFileExtension)) {
				// make sure file save with correct extension
				if (PdfUtil2.isBlank(FileDialogs.getLowerCaseExtension(dlg.getSelectedFile())))
					file = new File(dlg.getSelectedFile().getAbsolutePath() + "." //$NON-NLS-1$
							+ defaultSaveFileExtension);
			}
			
			// The next showFileDialog opens in the directory of this file.
			lastDirectory = file.getParentFile();
			
			return file;
		} else
			return null;
	}
	
	public static void setLastDirectory(File newLastDirectory){
		// Stores the parent of the given file rather than the file itself; newLastDirectory must
		// be non-null.
		lastDirectory = newLastDirectory.getParentFile();
	}
	
	public static void copyFile(File in, File out) throws Exception {
        FileInputStream fis   = new FileInputStream(in);
        FileOutputStream fos = new FileOutputStream(out);

        // Only the i bytes actually read are written, since the last read may fill the buffer only
        // partly.
        byte[] buf = new byte[1024];
        int i = 0;
        
        while ((i = fis.read(buf)) != -1) {
            fos.write(buf, 0, i);
        }
        
        fis.close();
        fos.close();

    }
		
	// Extract the extension/suffix from the file object.
	public static String getExtension(File f) {
		String ext = null;
		if (f != null) {
			String filename = f.getName();
			int i = filename.lastIndexOf('.');

			// i > 0 skips names that only start with a dot, such as ".profile", and the upper
			// bound rejects a trailing dot, so "name." gives null and "a.tar.gz" gives "gz".
			if (i > 0 && i < filename.length() - 1) {
				ext = filename.substring(i + 1);
			}
		}
		return ext;
	}

	/**
	 * Same rule as getExtension, lowercased so "A.PDF" matches the filter entry "pdf"; f must be
	 * non-null.
	 */
	public static String getLowerCaseExtension(File f) {
		String ext = null;
		
		String filename = f.getName();
		int i = filename.lastIndexOf('.');

		if (i > 0 && i < filename.length() - 1) {
			ext = filename.substring(i + 1).toLowerCase();
		}
	
		return ext;
	}

	// Names of the canonical path, from the file itself up to the root.
	private static List getPathComponents(File f) {
		// Goes from the file up to the root, so "/home/u/a.pdf" gives [a.pdf, u, home, ""]; an
		// IOException from canonicalisation returns null.
		List components = new ArrayList();
		try {
			for (File current = f.getCanonicalFile(); current != null; current = current.getParentFile()) {
				components.add(current.getName());
			}
			return components;
		} catch (IOException e) {
			e.printStackTrace();
			components = null;
		}
		return components;
	}

	/**
	 * Both lists are read from their root end; after the shared prefix, each remaining base
	 * component adds "..", then the remaining target components follow root-first. For base /x/y
	 * and target /x/z/f.pdf this gives "../z/f.pdf"; an identical path gives "", and target /x
	 * gives "..". The base's own name counts as a level, so base should be a directory.
	 */
	private static String buildRelativePath(List base, List target, String separator) {
		String path = "";
		int i = base.size() - 1;
		int j = target.size() - 1;

		// skip the common root
		for (; i >= 0 && j >= 0 && base.get(i).equals(target.get(j)); i--, j--) {
		}

		for (; i >= 0; i--) {
			path = new StringBuffer(path).append("..").append(separator).toString();
		}

		for (; j >= 1; j--) {
			path = new StringBuffer(path).append(target.get(j)).append(separator).toString();
		}

		if (j >= 0) {
			path = new StringBuffer(path).append(target.get(j)).toString();
		}

		// Only one character is removed, so the trailing-separator trim assumes a one-character
		// separator.
		if (path.length() >= 1 && path.endsWith(separator)) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

	public static String getRelativePath(File base, File target, String separator) {
		return buildRelativePath(getPathComponents(base), getPathComponents(target), separator);
	}
	
	/**
	 * Strips the last extension by the same dot rule as getExtension, so "notes.v2.txt" gives
	 * "notes.v2"; getFullName selects the absolute path instead of the bare name.
	 */
	public static String getBaseName(File f, boolean getFullName) {
		String baseName = null;
		if (f != null) {
			if (getFullName)
				baseName = f.getAbsolutePath();
			else
				baseName = f.getName();
			
			int i = baseName.lastIndexOf('.');

			if (i > 0 && i < baseName.length() - 1) {
				baseName = baseName.substring(0, i);
			}
		}
		return baseName;
	}
	
	public static String showFileDialogPath(Component parent, String name,
			boolean load, int dialogType, String[] extensions, String defaultSaveFileExtension) {
		File file = FileDialogs.showFileDialog(parent, name, load, dialogType, extensions, defaultSaveFileExtension);
		
		if (file != null)
			return file.getAbsolutePath();
		else
			return null;
	}
	
	/**
	 * Unlike showFileDialog, uses a plain chooser with multiple selection and ignores
	 * lastDirectory.
	 */
	public static File[] showMultiFileDialog(Component parent, String name, boolean load, int dialogType, String[] extensions) {
		JFileChooser dlg = null;
		dlg = createFileChooser();
		
		dlg.setMultiSelectionEnabled(true);

		File file = new File(""); //$NON-NLS-1$
		// new File(null) throws and is caught, so a null name leaves the empty path as the start.
		try {
			file = new File(name);
		} catch (Exception e) {}
		
		dlg.setCurrentDirectory(file);

		if (load) {
			dlg.setSelectedFile(file);
		} else {
			// A non-load dialog starts with nothing preselected.
			dlg.setSelectedFile(null);
		}
		
		// Get rid of previous file filters
		javax.swing.filechooser.FileFilter[] filters = dlg.getChoosableFileFilters();
		if (filters != null) {
			for (int i = 0; i < filters.length; i++) {
				dlg.removeChoosableFileFilter(filters[i]);
			}
		}
		
		javax.swing.filechooser.FileFilter allFiles = new AllFilesFilter();
		dlg.addChoosableFileFilter(allFiles);
		
		ExtensionFileFilter extFileFilter;
		if (extensions != null) {
			extFileFilter = new ExtensionFileFilter(extensions);
			dlg.addChoosableFileFilter(extFileFilter);
			dlg.setFileFilter(extFileFilter);
		}
		
		
		int nDlgItemid = -1;
		
		if (dialogType == OPEN_DIALOG) {
			nDlgItemid = dlg.showOpenDialog(parent);
		} else if (dialogType == SAVE_DIALOG) {
			nDlgItemid = dlg.showSaveDialog(parent);
		} else if (dialogType == CUSTOM_DIALOG) {
			nDlgItemid = dlg.showDialog(parent, "Choose"); //$NON-NLS-1$
		}
		
		if (nDlgItemid == JFileChooser.APPROVE_OPTION) {
			return dlg.getSelectedFiles();					
		} else
			return null;		
	}

	/******
	 * Checks for an existing file and asks the user before overwriting it.
	 */
	private static class SaveAwareFileChooser extends JFileChooser {
        /**
         * Assigned by showFileDialog before the dialog is shown; blank means no extension is
         * added.
         */
        private String defaultExtension;

        public SaveAwareFileChooser() {
        }

        public SaveAwareFileChooser(FileSystemView fsv) {
                super(fsv);
        }

        /**
         * Returning without super.approveSelection keeps the dialog open so the user can choose
         * another name.
         */
        public void approveSelection() {
                File f = getSelectedFile();
                // the name that will be saved, including the default extension when none was typed
                if (f != null && !PdfUtil2.isBlank(defaultExtension) && PdfUtil2.isBlank(getLowerCaseExtension(f)))
                        f = new File(f.getAbsolutePath() + "." + defaultExtension); //$NON-NLS-1$
                //if file exists, ask before overwriting
                if(f != null && f.exists() && confirmOverwrite(f) == JOptionPane.NO_OPTION) {
                        return;
                }
                super.approveSelection();
        }

        /**
         * Yes/No warning dialog shown over the chooser's parent component.
         */
        private int confirmOverwrite(File f) {
                String message = "File " + f.getAbsolutePath() + " already exists.\nDo you want to overwrite this file?";
                return JOptionPane.showOptionDialog(
                        this.getParent(),
                        message,
                        "Save Warning",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        null,
                        null,
                        null);
        }
  }
}
