// Stand-in for the host platform: client file utilities (client.script).
package com.garvozo.ignition.client.script;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public abstract class ClientFileUtilities {
    /**
     * A file chooser for an open or save dialog (JFileChooser.OPEN_DIALOG / SAVE_DIALOG) showing the
     * files with the given extensions, under the given description.
     */
    public static JFileChooser getChooser(int dialogType, String description, String[] extensions) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogType(dialogType);
        if (extensions != null && extensions.length > 0) {
            chooser.setFileFilter(new FileNameExtensionFilter(description, extensions));
        }
        return chooser;
    }

    /** As getChooser with one extension (null for all files). */
    public static JFileChooser getChooser(int dialogType, String description, String extension) {
        return getChooser(dialogType, description, extension == null ? null : new String[]{extension});
    }

    /** Writes the content of a file the user chose. */
    public interface FileWritingTask {
        void writeToFile(File file) throws IOException;
    }

    /** Writes text (UTF-8) into the file. */
    public abstract static class CharFileWritingTask implements FileWritingTask {
        public abstract void writeToFile(Writer out) throws IOException;

        @Override
        public void writeToFile(File file) throws IOException {
            try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                writeToFile(w);
            }
        }
    }

    /** Writes bytes into the file. */
    public abstract static class BinaryFileWritingTask implements FileWritingTask {
        public abstract void writeToFile(FileOutputStream out) throws IOException;

        @Override
        public void writeToFile(File file) throws IOException {
            try (FileOutputStream out = new FileOutputStream(file)) {
                writeToFile(out);
            }
        }
    }
}
