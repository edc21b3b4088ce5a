/*
 * Shows Swing file choosers for client scripts and returns the chosen paths as strings. Each
 * dialog sets the chooser's default locale to the client's current locale, builds a chooser
 * through the inherited `getChooser` factory, and shows it between `startPopup` and `endPopup`
 * calls on a popup context. Save methods can append the expected extension. `saveToFile` also
 * confirms overwrites, creates the file and hands it to a writer callback. Open methods all funnel
 * into `openFileOrFiles`, whose return type depends on the multi-selection flag. Instance
 * overloads use the stored parent component, while static overloads take the parent as an
 * argument.
 */
package com.garvozo.factorypmi.application.script.builtin;

import com.garvozo.factorypmi.application.FPMISystem;
import com.garvozo.factorypmi.application.i18n.ClientLocalizationManagerImpl;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.ignition.client.model.ClientLocalizationManager;
import com.garvozo.ignition.client.script.ClientFileUtilities;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.builtin.PythonBuiltinLib;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.swing.JFileChooser;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

@PythonBuiltinLib(mountPath="system.file", scope="C")
public class FPMIFileUtilities extends ClientFileUtilities {
    static {
        // Registers this class's resource bundle under its simple name, with its package path in
        // slash form, so the translation keys used below (such as
        // "FPMIFileUtilities.Error.Overwrite.Text") resolve.
        BundleUtil.get().addBundle(FPMIFileUtilities.class.getSimpleName()
            ,FPMIFileUtilities.class.getClassLoader()
            ,FPMIFileUtilities.class.getName().replace('.', '/'));
    }
    
    /**
     * Parent component for dialogs shown by the instance overloads.
     */
    Component app;
    
    public FPMIFileUtilities(Component parent) {
        app = parent;
    }

    @NoHint
    public String saveFile(String filename) {
        String extension = null;
        // The extension is the text after the last dot, without the dot. For example, "report.csv"
        // gives "csv", and "report" gives none.
        int lastPer = filename.lastIndexOf(".");
        
        if (lastPer != -1) {
            extension = filename.substring(lastPer + 1, filename.length());
            // A trailing dot, as in "report.", leaves an empty extension, which is treated as no
            // extension.
            if (extension.length() < 1)
                extension = null;
        }
        // For "report.csv", this calls the three-argument form with "csv" and "CSV Files". With no
        // extension, both arguments are null.
        return saveFile(filename, extension, extension == null ? null : extension.toUpperCase() + " Files");
    }
    
    
    @ScriptFunction(docBundlePrefix = "FPMIFileUtilities")
    public String saveFile(@ScriptArg("filename") String filename,
            @ScriptArg(value="extension", optional=true) String extension,
            @ScriptArg(value="typeDesc", optional=true) String fileTypeDescription) 
    {
        ClientLocalizationManager lm = ClientLocalizationManagerImpl.get();
        Locale locale = lm.getCurrentLocale();
        // This is a static default, so it must be set before the chooser is created for the new
        // chooser to pick up the client locale.
        JFileChooser.setDefaultLocale(locale);
        
        JFileChooser chooser = ClientFileUtilities.getChooser(JFileChooser.SAVE_DIALOG,fileTypeDescription,extension);
        chooser.updateUI();
        // Pre-fills the dialog with the suggested name.
        chooser.setSelectedFile(new File(filename));
        WindowUtilities.PopupContext context = WindowUtilities.createPopupContext();
        // The modal dialog is shown only between the start and end calls on the popup context.
        context.startPopup();
        int ret = chooser.showSaveDialog(app);
        context.endPopup();
        
        if( ret == JFileChooser.APPROVE_OPTION ) {
            File file = chooser.getSelectedFile();
            // If the chosen name lacks the extension, it is added with exactly one dot. For
            // example, "data" with "csv" or ".csv" becomes "data.csv".
            if( StringUtils.isNotBlank(extension) && !StringUtils.endsWith( file.getName(), extension ) ) {
                file = new File( file.toString()
                                    + FilenameUtils.EXTENSION_SEPARATOR_STR
                                    + StringUtils.removeStart( extension, FilenameUtils.EXTENSION_SEPARATOR_STR ) );
            }
            return file.getPath();
        }
        // A cancelled or closed dialog yields null.
        return null;
    }
    
    @NoHint
    public static String saveToFile(Component parent,
            String filename, 
            String extension, 
            String fileTypeDescription,
            ClientFileUtilities.FileWritingTask writer)
    {
        // Mobile clients cannot use this method. It throws instead of opening a dialog.
        if (FPMISystem.isMobile()) {
            throw new IllegalStateException("system.file.saveToFile not available in mobile.");
        }
        
        ClientLocalizationManager lm = ClientLocalizationManagerImpl.get();
        Locale locale = lm.getCurrentLocale();
        JFileChooser.setDefaultLocale(locale);
        
        // The extension is stored with its dot from here on. For example, "csv" becomes ".csv",
        // and the filter and suffix check below both use that form.
        extension = "." + extension;
        JFileChooser chooser = ClientFileUtilities.getChooser(JFileChooser.SAVE_DIALOG,fileTypeDescription,extension);
        
        // The suffix check lower-cases only the filename. For example, "report" becomes
        // "report.csv".
        if(!filename.toLowerCase().endsWith(extension) ) {
            filename += extension;
        }
        chooser.updateUI();
        chooser.setSelectedFile(new File(filename));
        WindowUtilities.PopupContext context = WindowUtilities.createPopupContext();
        context.startPopup();
        int ret = chooser.showSaveDialog(parent);
        context.endPopup();
        
        if(ret == JFileChooser.APPROVE_OPTION ) {
            File file = chooser.getSelectedFile();
            // An existing file is overwritten only after the user picks the translated "Yes".
            // Otherwise the file is created empty first, so the writability check below applies to
            // a real file.
            if (file.exists()) {
                Object[] options = {TranslationUtils.t("Yes"), TranslationUtils.t("No")};
                Boolean confirmed = ErrorUtil.showConfirm(
                        TranslationUtils._t("FPMIFileUtilities.Error.Overwrite.Text", file.getPath()),
                        TranslationUtils._t("FPMIFileUtilities.Error.Overwrite.Title"),
                        options);
                
                // A null result means the confirm dialog was dismissed without an answer, and it
                // is treated like "No".
                if (confirmed == null || !confirmed)
                    return null;
            } else {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    // A failed create is reported to the user, and the method returns null instead
                    // of throwing.
                    ErrorUtil.showError(TranslationUtils._t("FPMIFileUtilities.Error.Create.Text", file.getPath()), e);
                    return null;
                }
            }
            
            if (file.canWrite()) {
                try {
                    // The returned path shows that the writer finished without an IOException.
                    // Write failures are shown to the user and give null.
                    writer.writeToFile(file);
                    return file.getPath();
                } catch (IOException e) {
                    ErrorUtil.showError(TranslationUtils._t("FPMIFileUtilities.Error.Write.Text",file.getPath()), e);
                    return null;
                }
            } else {
                // A file that cannot be written gets an error dialog and then falls through to the
                // final null.
                ErrorUtil.showError(TranslationUtils._t("FPMIFileUtilities.Error.UnableWrite.Text",file.getPath()));
            }
        }
        return null;
    }
    
    @NoHint
    public String openFile() {
        return openFile(null);
    }

    @NoHint
    public String openFile(@ScriptArg(value="extension", optional=true) String extension) {
        return openFile(app, extension, null);
    }
    
    @ScriptFunction(docBundlePrefix = "FPMIFileUtilities")
    public String openFile(@ScriptArg(value = "extension", optional = true) String extension,
            @ScriptArg(value = "defaultLocation", optional = true) String defaultLocation) {
        return openFile(app, extension, defaultLocation);
    }
    
    @NoHint
    public static String openFile(Component parent, String extension) {
        return openFile(parent, extension, null);
    }
    
    @NoHint
    public static String openFile(Component parent, String extension, final String defaultLocation) {
        // Wraps a single extension in an array. The String cast holds because the multi-selection
        // flag is false here.
        return (String) openFileOrFiles(parent, extension == null ? null : new String[]{extension}, defaultLocation, false);
    }
    
    @NoHint
    public String[] openFiles() {
        return openFiles(app, null, null);
    }
    
    @NoHint
    public String[] openFiles(@ScriptArg(value="extension", optional=true) String extension) {
        return openFiles(app, extension, null);
    }
    
    @ScriptFunction(docBundlePrefix = "FPMIFileUtilities")
    public String[] openFiles(@ScriptArg(value = "extension", optional = true) String extension,
            @ScriptArg(value = "defaultLocation",optional = true) String defaultLocation) {
        return openFiles(app, extension, defaultLocation);
    }
    
    @NoHint
    public static String[] openFiles(Component parent, String extension, final String defaultLocation) {
        // The String[] cast holds because the multi-selection flag is true.
        return (String[]) openFileOrFiles(parent, extension == null ? null : new String[]{extension}, defaultLocation, true);
    }

    @NoHint
    public String[] openFiles(String[] extensions, String defaultLocation) {
        return (String[]) openFileOrFiles(app, extensions, defaultLocation, true);
    }
    
    
    /**
     * Opens either one or more files.
     * @return A single String if multiSelectionEnabled is false. An array if multiSelectionEnabled is true.
     */
    private static Object openFileOrFiles(Component parent, String[] extensions, final String defaultLocation,
            final boolean multiSelectionEnabled) {
        if (FPMISystem.isMobile()) {
            // The mobile check comes before any chooser is built.
            throw new IllegalStateException(TranslationUtils._t("FPMIFileUtilities.Error.Mobile"));
        }
        ClientLocalizationManager lm = ClientLocalizationManagerImpl.get();
        Locale locale = lm.getCurrentLocale();
        JFileChooser.setDefaultLocale(locale);
        
        // The type description is built only when extensions are given; otherwise the chooser
        // shows no filter.
        JFileChooser chooser = getChooser(JFileChooser.OPEN_DIALOG,
                (extensions == null) ? null : TranslationUtils._t("FPMIFileUtilities.Dialog.openFileType", String.join(", ", extensions).toUpperCase()),
                extensions);
        // Without a default location, the chooser starts in its own default directory.
        if (defaultLocation != null) {
            chooser.setCurrentDirectory(new File(defaultLocation));
        }
        // This flag also picks the return shape below: `getSelectedFiles` for multiple files,
        // `getSelectedFile` for one.
        chooser.setMultiSelectionEnabled(multiSelectionEnabled);
        chooser.updateUI();
        WindowUtilities.PopupContext context = WindowUtilities.createPopupContext();
        context.startPopup();
        int ret = chooser.showOpenDialog(parent);
        context.endPopup();
        
        if( ret == JFileChooser.APPROVE_OPTION) {
            if (multiSelectionEnabled) {
                // Each selected File is copied to its path string in selection order.
                File[] files = chooser.getSelectedFiles();
                String[] fileNames = new String[files.length];
                int counter = 0;
                for (File f : files) {
                    fileNames[counter] = f.getPath();
                    counter ++;
                }
                return fileNames;
            } else {
                return chooser.getSelectedFile().getPath();
            }
        }
        // A cancelled dialog returns null in both modes, not an empty array.
        return null;
    }
}
