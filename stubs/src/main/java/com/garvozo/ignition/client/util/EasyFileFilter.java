// Stand-in for the host platform: a file chooser filter for one extension: it shows folders and
// the files ending in ".extension" (any case), under the description.
package com.garvozo.ignition.client.util;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

public class EasyFileFilter extends FileFilter {
    private final String extension;
    private final String description;

    public EasyFileFilter(String extension, String description) {
        this.extension = extension.startsWith(".") ? extension.substring(1) : extension;
        this.description = description;
    }

    public String getExtension() {
        return extension;
    }

    @Override
    public boolean accept(File f) {
        return f.isDirectory() || f.getName().toLowerCase(Locale.ROOT).endsWith("." + extension.toLowerCase(Locale.ROOT));
    }

    @Override
    public String getDescription() {
        return description;
    }
}
