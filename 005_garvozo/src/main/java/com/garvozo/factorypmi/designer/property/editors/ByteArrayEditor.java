/*
 * Edits a byte-array property by loading a whole file chosen by the user: the button opens a file
 * chooser, readFile pulls the file into memory, and setValue stores the bytes and shows their size
 * in the label. getValue hands back the stored array as it is. The chooser is one static instance
 * shared by every editor of this kind and is created on first use.
 */
package com.garvozo.factorypmi.designer.property.editors;

import com.garvozo.factorypmi.application.script.builtin.FPMIFileUtilities;
import com.garvozo.factorypmi.designer.property.editors.components.EditorButton;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.designer.gui.IconUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;

public class ByteArrayEditor extends ConfiguratorEditorSupport {

    byte[] val = null;
    JLabel display;
    JButton fileButton;
    static JFileChooser chooser;

    @Override
    protected void initComponents() {
        display = new JLabel("File length display");
        fileButton = new EditorButton(IconUtil.getIcon("folder_view", IconUtil.S_16));
        fileButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                chooseFile();
            }
        });

        // Must be set inside initComponents, because the superclass constructor reads it right
        // after this method returns; the glue added below already pushes the button right, so no
        // second glue is wanted.
        addGlue = false;

        panel.add(display);
        panel.add(Box.createHorizontalGlue());
        panel.add(Box.createHorizontalStrut(3));
        panel.add(fileButton);
    }

    @Override
    public void setValue(Object o) {
        val = (byte[]) o;

        if(o != null) {
            byte[] val = (byte[]) o;

            // Sizes use integer division and strict comparisons: 1024 bytes shows "1024 bytes",
            // 1536 shows "1 KB", 3,000,000 shows "2 MB".
            if(val.length > 1024*1024)
                display.setText((val.length / (1024*1024)) + " MB");
            else if(val.length > 1024)
                display.setText((val.length / 1024) + " KB");
            else
                display.setText(val.length + " bytes");
        }
        else
            display.setText("<empty>");

        super.setValue(o);
    }



    public Object getValue() {
        return val;
    }

    protected void chooseFile() {
        if (chooser == null)
            chooser = FPMIFileUtilities.getChooser(
                    JFileChooser.FILES_ONLY, "Choose file", new String[0]);

        // A cancelled dialog or a failed read leaves the current value untouched; read errors are
        // reported through ErrorUtil.
        int result = chooser.showOpenDialog(display);
        if (result == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            try {
                byte[] arr = readFile(file);
                setValue(arr);
            } catch (IOException e) {
                ErrorUtil.showError(e.getMessage(), e);
            }
        }
    }

    private byte[] readFile(File file) throws IOException {
        String filename = file.getPath();
        // Checks up front so a missing, non-regular or unreadable file fails with a message naming
        // its path; the loop below then copies the stream in 1024-byte chunks until read returns
        // -1.
        if (!file.isFile())
            throw new IOException("File '" + filename + "' doesn't exist or isn't a file.");
        if (!file.canRead())
            throw new IOException("File '" + filename + "' isn't readable.");

        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        byte buf[] = new byte[1024];
        FileInputStream fin = new FileInputStream(file);
        int bytesRead;
        while ((bytesRead = fin.read(buf)) != -1)
            byteOut.write(buf, 0, bytesRead);

        fin.close();
        byteOut.close();
        return byteOut.toByteArray();
    }


}
