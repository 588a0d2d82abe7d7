package edu.ucla.bmap.multitracer;

import ij.ImagePlus;
import ij.io.FileInfo;
import ij.io.FileOpener;
import ij.io.ImportDialog;

import java.io.File;

/**
 * Imports a headerless raw file through ImageJ's own raw import, for DataVolumes.myImportClass.
 * The user gives the width, height, number of images, type and byte order in ImageJ's dialog, or
 * a macro gives them through ij.Macro options, e.g.
 * "image=[16-bit Unsigned] width=256 height=256 number=124 little-endian".
 */
public class RawImporter {
	private final String filename;

	public RawImporter(String filename) {
		this.filename = filename;
	}

	/**
	 * DataVolumes calls this by reflection, as the one public method returning an ImagePlus.
	 *
	 * @return the image, or null if the dialog was cancelled or the file could not be read
	 */
	public ImagePlus getImagePlus() {
		File f = new File(filename).getAbsoluteFile();
		FileInfo fi = new ImportDialog(f.getName(), f.getParent() + File.separator).getFileInfo();
		if (fi == null) return null;
		return new FileOpener(fi).openImage();
	}
}
