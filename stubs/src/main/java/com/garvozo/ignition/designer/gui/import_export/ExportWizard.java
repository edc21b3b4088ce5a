// Stand-in for the host platform: the wizard that exports objects of a module to a file and imports
// them back. An import asks for a file of the handler's kind, reads it with the designer's
// deserializer and hands the result to the handler.
package com.garvozo.ignition.designer.gui.import_export;

import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ExportWizard {

    /** Lets the user pick a file and imports it; nothing happens when no file is picked. */
    public static void runImport(DesignerContext context, ImportExportHandler<?> handler) {
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(handler.getFileSelectionInstructions());
        chooser.setFileFilter(new FileNameExtensionFilter(handler.getFileDescription(), handler.getExtension()));
        if (chooser.showOpenDialog(context.getFrame()) == JFileChooser.APPROVE_OPTION) {
            importFile(context, handler, chooser.getSelectedFile());
        }
    }

    /** Reads the file and hands what it holds to the handler. */
    public static void importFile(DesignerContext context, ImportExportHandler<?> handler, File file) {
        try {
            XMLDeserializer deserializer = context.createDeserializer();
            handler.onBeforeImport(deserializer);
            DeserializationContext result = deserializer.deserialize(Files.readAllBytes(file.toPath()));
            handler.onImportDone(result);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(context.getFrame(), "Unable to import " + file.getName() + ": " + e.getMessage());
        }
    }
}
