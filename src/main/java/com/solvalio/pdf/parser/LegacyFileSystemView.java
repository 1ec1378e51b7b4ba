/*
 * Gives Swing file dialogs their roots as DirectoryFile objects built from each root's path. It
 * makes each new folder under the first free name before calling mkdir.
 */
package com.solvalio.pdf.parser;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileSystemView;

/**
 * File system view for the file dialogs that lists the file system roots as
 * {@link DirectoryFile}s, so they are not probed on disk, and creates new folders itself.
 */
public class LegacyFileSystemView extends FileSystemView {

	/**
	 * Creates "NewFolder" in the given directory, or "NewFolder.1", "NewFolder.2", ... when that
	 * exists.
	 */
	public File createNewFolder(File containingDir) throws IOException {
		if (containingDir == null) {
			throw new IOException("Containing directory is null");
		}
		File newFolder = createFileObject(containingDir, "NewFolder");
		int i = 1;
		// With NewFolder and NewFolder.1 both taken, the loop lands on NewFolder.2.
		while (newFolder.exists()) {
			newFolder = createFileObject(containingDir, "NewFolder." + i++);
		}
		// mkdir reports failure by returning false, which is turned into an IOException here.
		if (!newFolder.mkdir()) {
			throw new IOException("Directory not created: " + newFolder.getAbsolutePath());
		}
		return newFolder;
	}

	public File[] getRoots() {
		File[] roots = File.listRoots();
		File[] dirs = new File[roots.length];
		for (int i = 0; i < roots.length; i++) {
			dirs[i] = new DirectoryFile(roots[i].getPath());
		}
		return dirs;
	}
}
