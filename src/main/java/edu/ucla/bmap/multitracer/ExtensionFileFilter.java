/*
 * File-chooser filter that shows directories and files whose path ends with the given extension.
 * When allowGzip is set, it also accepts the same extension followed by ".gz".
 */
package edu.ucla.bmap.multitracer;

import java.io.File;

import javax.swing.filechooser.FileFilter;

class ExtensionFileFilter extends FileFilter {
    String extension;
    String description;
    boolean allowGzip;

    ExtensionFileFilter(String extension, String description, boolean allowGzip) {
        this.extension = extension;
        this.description = description;
        this.allowGzip = allowGzip;
    }
    public boolean accept(File file) {
	// A null extension turns the filter off, so every entry is accepted.
	if (extension == null) return true;
        if (file.isDirectory()) return true;
        if (file.getPath().endsWith(extension))
            return true;
	if (allowGzip) {
	    if (file.getPath().endsWith(extension + ".gz"))
	        return true;
	}
        return false;
    }
    public String getDescription() {return description;}
}
