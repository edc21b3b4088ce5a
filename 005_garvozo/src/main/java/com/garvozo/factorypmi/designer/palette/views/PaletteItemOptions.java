/*
 * Builds a form for naming a palette item, describing it and picking an optional icon image.
 * showDialog runs that form inside a modal OK/Cancel option pane, first filling it from an
 * existing item when one is given. It returns the panel only on OK, so the caller then reads the
 * name, description and icon bytes through the getters. Clicking the icon label opens a file
 * chooser; the chosen file's bytes go into iconData and are also shown on the label, so the bytes
 * and the shown image change together.
 */
package com.garvozo.factorypmi.designer.palette.views;

import com.garvozo.factorypmi.application.script.builtin.FPMIFileUtilities;
import com.garvozo.factorypmi.designer.palette.model.SerializedPaletteItem;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.SelectAllOnFocusListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

class PaletteItemOptions extends JPanel {
    JTextField itemName;
    JTextArea itemDesc;
    JLabel icon;
    /**
     * Raw bytes of the chosen image file, or null when no icon is set; it is kept beside the
     * label's Icon so callers get the file contents rather than the rendered image.
     */
    byte[] iconData;
    private JScrollPane scrollPane;

    public PaletteItemOptions() {
        initComponents();
    }

    private void initComponents() {
        // Zero insets; a fixed 2px column, a natural-width column and a growing column, over six
        // rows. Headers use cells like "cell 0 0 2 1" (column 0, row 0, spanning 2 columns and 1
        // row), while inputs start at column 1 and span columns 1 and 2, so each input sits 2px
        // further right than its header.
        setLayout(new MigLayout("ins 0", "[2px!][][grow]", "[][][][][][]"));

        JLabel label = new HeaderLabel("Item Name");
        add(label, "cell 0 0 2 1,alignx left,aligny center");

        itemName = new JTextField();
        // Caps the height at 20 so the single-line field does not stretch vertically, while
        // leaving its width unbounded.
        itemName.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        itemName.addFocusListener(new SelectAllOnFocusListener());
        add(itemName, "cell 1 1 2 1,growx");

        JLabel lblItemDescription = new HeaderLabel("Item Description");
        lblItemDescription.setToolTipText("");
        add(lblItemDescription, "cell 0 2 2 1");

        scrollPane = new JScrollPane();
        scrollPane.setToolTipText("");
        add(scrollPane, "cell 1 3 2 1,grow");

        itemDesc = new JTextArea(3, 20);
        itemDesc.setLineWrap(true);
        itemDesc.setWrapStyleWord(true);
        itemDesc.setToolTipText(
                "This description will be displayed as a tooltip for the palette item. Optional.");
        scrollPane.setViewportView(itemDesc);

        JLabel lblIcon = new HeaderLabel("Icon");
        add(lblIcon, "cell 0 4 2 1,alignx left,aligny center");

        icon = new JLabel("(click to choose)");
        icon.setToolTipText(
                "Optionally choose an icon to represent this palette item.");
        icon.setIcon(null);
        icon.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        icon.setForeground(Color.BLUE);
        icon.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent me) {
                // Only a left-button event with a click count of 1 opens the chooser; later events
                // of a fast multi-click (count 2 or more) are ignored.
                if (me.getButton() == MouseEvent.BUTTON1
                        && me.getClickCount() == 1) {
                    doLoadIcon();
                }
            }
        });
        add(icon, "cell 1 5 2 1,alignx left,aligny top");
    }

    private void doLoadIcon() {
        
        // The "(32x32)" in the filter description is only text; no image size is checked anywhere
        // below.
        JFileChooser fileChooser = FPMIFileUtilities.getChooser(
                JFileChooser.OPEN_DIALOG,
                "Image Files (32x32)", new String[] { "png", "jpg", "gif" });
        // Removing the accept-all filter leaves png, jpg and gif as the only selectable filter.
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setVisible(true);
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        // If the chooser is cancelled, the previous iconData and label icon are kept unchanged.
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // load icon
            File f = fileChooser.getSelectedFile();
            try (FileInputStream fis = new FileInputStream(f)) {
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                int value;
                // Copies the whole file into memory one byte at a time; read returns -1 at end of
                // stream.
                while ((value = fis.read()) != -1) {
                    byteOut.write(value);
                }
                iconData = byteOut.toByteArray();
                ImageIcon ii = new ImageIcon(iconData);
                icon.setIcon(ii);
            } catch (IOException e) {
                ErrorUtil.showError("Error loading image: " + f.getPath(), e);
                // On a read failure, both the bytes and the label icon are cleared, so no partly
                // loaded image is kept. The stream is already closed by try-with-resources at this
                // point.
                iconData = null;
                icon.setIcon(null);
            }
        }
    }

    /**
     * Returns the field's own array, not a copy.
     */
    public byte[] getIconData() {
        return iconData;
    }

    public JTextArea getItemDesc() {
        return itemDesc;
    }

    public JTextField getItemName() {
        return itemName;
    }

    /**
     * A convenience method for choosing a palette item's name, description.
     * 
     * @param parentComponent a Component, usually the parent of the new dialog
     * @param title the title of the dialog
     * @param existingItem an existing SerializedPaletteItem whose values will
     *                     be used to initialize the dialog.
     * @return a new PaletteItemOptions instance if the user clicker the "ok." Null otherwise.
     * */
    public static PaletteItemOptions showDialog(Component parentComponent,
            String title, SerializedPaletteItem existingItem) {
        PaletteItemOptions options = new PaletteItemOptions();
        // With no existing item, the form starts with empty fields and no icon.
        if (existingItem != null) {
            options.getItemName().setText(existingItem.getName());
            options.getItemDesc().setText(existingItem.getShortDescription());
            Icon img = existingItem.getIcon();
            // Label and bytes are set as a pair, so a missing Icon also clears iconData.
            if (img == null) {
                options.icon.setIcon(null);
                options.iconData = null;
            } else {
                options.icon.setIcon(img);
                options.iconData = existingItem.getImageData();
            }
        }
        // focus the name field shortly after the prompt is shown
        EDTUtil.invokeLater(options.new FocusRunnable(), 40);
            
        // now display the prompt
        JOptionPane pane = new JOptionPane(options, JOptionPane.PLAIN_MESSAGE,
                JOptionPane.OK_CANCEL_OPTION, null, null, null);
        JDialog dialog = pane.createDialog(parentComponent, title);
        dialog.setResizable(true);
        // setVisible blocks until the modal dialog from createDialog is closed, which is why the
        // focus request was scheduled before this call. dispose then releases the dialog window.
        dialog.setVisible(true);
        dialog.dispose();
        // Value is null when the dialog is closed without a button; anything but OK_OPTION means
        // cancel.
        if (pane.getValue() == null
                || ((Integer) pane.getValue()).intValue() != JOptionPane.OK_OPTION) {
            return null;
        } 
        // The caller reads the entered values from this panel through getItemName, getItemDesc and
        // getIconData.
        return options;
    }

    private class FocusRunnable implements Runnable {
        @Override
        public void run() {
            // requestFocusInWindow only asks for focus within the focused window; it does not
            // bring the window to the front.
            getItemName().requestFocusInWindow();
        }
    }

}
