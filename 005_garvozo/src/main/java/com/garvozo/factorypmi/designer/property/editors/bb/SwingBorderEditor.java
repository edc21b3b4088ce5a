/*
 * Edits a Border property through a combo box of preset borders and a button that opens a modal
 * chooser dialog. Both paths end in setValue, which records the value in the superclass, selects
 * it in the combo and caches it in the border field that seeds the dialog next time.
 * initComponents has to run before setValue or applyAutomationName, since both use the combo and
 * the button. The dialog is built on the first button click and the same object is kept for later
 * clicks. BorderCellRenderer draws each combo entry as a small swatch painted with the border,
 * followed by a text description.
 */
package com.garvozo.factorypmi.designer.property.editors.bb;

import com.garvozo.factorypmi.designer.property.editors.ConfiguratorEditorSupport;
import com.garvozo.factorypmi.designer.property.editors.components.EditorButton;
import com.garvozo.factorypmi.designer.property.editors.components.EditorComboBox;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gui.border.ButtonBorder;
import com.garvozo.ignition.common.gui.border.FieldBorder;
import com.garvozo.plaf.ComboListCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

/**
 * The BorderBean Editor.
 */
public class SwingBorderEditor extends ConfiguratorEditorSupport {

    private JComboBox borderCombo;
    private JButton borderButton;
    private BorderDialog borderDialog;

    /**
     * Kept so the dialog, which may be created after applyAutomationName ran, can still be given
     * names derived from the property.
     */
    private String automationName;

    /**
     * Preset list whose order becomes the combo's item order; index 0 is the empty border.
     */
    private Border borders[];
	/**
	 * Last value passed to setValue; used to preselect the border in the chooser when the dialog
	 * opens.
	 */
	private Border border;


	/**
	 *    Builds the components that will be displayed on the screen.
	 */
    
    @Override
	protected void initComponents() {

        // Ten presets, so the combo holds items 0 to 9 in this order.
        borders = new Border[] {
            BorderFactory.createEmptyBorder(),
            BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
            BorderFactory.createEtchedBorder(EtchedBorder.RAISED),
            BorderFactory.createLoweredBevelBorder(),
            BorderFactory.createRaisedBevelBorder(),
            BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder()),
            new FieldBorder(),
            BorderFactory.createLineBorder(Color.black),
            BorderFactory.createLineBorder(Color.red),
            BorderFactory.createLineBorder(Color.blue)
        };

        panel.setBackground(Color.WHITE);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setAlignmentX(0f);

        // The edit icon is stored under this key in the shared UIDefaults and read back below, so
        // the put has to come before the getIcon call.
        UIDefaults table = UIManager.getDefaults();
        table.put("beaninfo.BorderIcon", VectorIcons.get("edit"));

        borderCombo = createComboBox();
        borderButton = new EditorButton(UIManager.getIcon("beaninfo.BorderIcon"));

        setAlignment(borderCombo);
        setAlignment(borderButton);

        panel.add(borderCombo);
        panel.add(Box.createRigidArea(new Dimension(5, 0)));
        panel.add(borderButton);

        addComponentListeners();

    }

    private void addComponentListeners() {

		borderButton.addActionListener(e -> {
            // Created lazily; its owner frame is found from the panel's parent as it is on the
            // first click.
            if (borderDialog == null) {
                borderDialog = new BorderDialog(panel.getParent(), "Border Chooser");
            }

            // Names are applied again here because applyAutomationName may have run while the
            // dialog did not exist yet.
            applyDialogNames();

            borderDialog.borderChooser.setSelectedBorder(border);

            // The dialog is modal, so this call blocks until OK, Cancel or a window close hides
            // it.
            Border newBorder = borderDialog.showDialog();
            // Cancel and window close both set the cancel flag, so the chooser's selection is
            // dropped; a null result is ignored too.
            if (!borderDialog.isCancelled()) {
                if (newBorder != null) {
                    setValue(newBorder);
                }
            }
        });

    }

    /**
     * Programatically sets the value of the field. This will throw an exception
     * if the value type does not match the type of the property.
     *
     * @param value The new value of the property.
     */
    
    @Override
	public void setValue(Object value) {
        super.setValue(value);
		// A border that is not one of the presets still becomes the selected item, so a custom
		// border from the dialog shows in the combo. Selecting it can notify the combo's action
		// listener, which calls setValue again with the same item; that second pass stops because
		// the model already holds it.
		borderCombo.getModel().setSelectedItem(value);
		border = (Border) value;
    }

    private JComboBox createComboBox() {
		DefaultComboBoxModel<Border> model = new DefaultComboBoxModel<>();
        for (Border b : borders) {
            model.addElement(b);
        }
        JComboBox c = new EditorComboBox(model);
        c.setRenderer(new BorderCellRenderer());

        c.setPreferredSize(SwingEditorSupport.LARGE_DIMENSION);
		c.setMinimumSize(SwingEditorSupport.TINY_DIMENSION);
        c.setMaximumSize(SwingEditorSupport.LARGE_DIMENSION);

        // Clears the initial selection before the listener is added, so building the combo does
        // not trigger setValue.
        c.setSelectedIndex(-1);
        // Forwards each user pick from the list to setValue.
        c.addActionListener(e -> {
            JComboBox cb = (JComboBox) e.getSource();
            setValue(cb.getSelectedItem());
        });
        return c;
    }

    public static class BorderCellRenderer extends ComboListCellRenderer {
        JLabel label;
        JComponent rigid;
        JPanel renderer;
        Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
        Color bg = UIManager.getColor("Panel.background");


        public BorderCellRenderer() {
            renderer = new JPanel();
            renderer.setLayout(new BoxLayout(renderer, BoxLayout.X_AXIS));
            renderer.setOpaque(true);
            renderer.setBackground(Color.WHITE);
            label = new JLabel();
            Dimension dim = new Dimension(12, 12);
            // Fixed 12 by 12 filler that serves as the swatch; its border is the sample being
            // shown.
            rigid = new Box.Filler(dim, dim, dim);
            rigid.setOpaque(true);
            rigid.setBackground(UIManager.getColor("Panel.background"));
            this.setBorder(noFocusBorder);
            renderer.add(rigid);
            renderer.add(Box.createHorizontalStrut(3));
            renderer.add(label);
        }

        
        @Override
		public Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int modelIndex,
                                                      boolean isSelected,
                                                      boolean cellHasFocus) {
            // The superclass result supplies the list's colors and border; they are copied onto
            // the panel because the panel, not that component, is what gets returned.
            JComponent comp = (JComponent) super.getListCellRendererComponent(list, value, modelIndex, isSelected, cellHasFocus);

            renderer.setBorder(comp.getBorder());
            renderer.setBackground(comp.getBackground());
            renderer.setOpaque(comp.isOpaque());

            // Overrides the copied background, using the list selection color when selected and
            // the panel color otherwise.
            if (isSelected) {

                renderer.setBackground(list.getSelectionBackground());

            } else {
                renderer.setBackground(bg);
            }

            Border b = (Border) value;
            String text = getBorderDesc(b);
            label.setText(text);

            // A null value or a border whose class is named SynthBorder leaves the swatch without
            // a border; the label still gets its text.
            String borderClassName = b != null ? b.getClass().getSimpleName() : null;
            if (!"SynthBorder".equals(borderClassName)) {
                rigid.setBorder(b);
            } else {
                rigid.setBorder(null);
            }
            return renderer;
        }


        /**
         * Order of checks matters: SoftBevelBorder extends BevelBorder, so it has to be tested
         * first, and MatteBorder extends EmptyBorder, so it reads as No Border. Example: the
         * raised-outside, lowered-inside compound preset falls through to the CompoundBorder test
         * and gives Bevel (Double).
         */
        private String getBorderDesc(Border b) {
            if (b == null || b instanceof EmptyBorder) {
                return "No Border";
            }
            if (b instanceof LineBorder) {
                return "Line Border";
            } else if (b instanceof EtchedBorder) {
                EtchedBorder bor = (EtchedBorder) b;
                return "Etched (" + (bor.getEtchType() == EtchedBorder.LOWERED ? "Lowered)" : "Raised)");
            } else if (b instanceof SoftBevelBorder) {
                SoftBevelBorder bor = (SoftBevelBorder) b;
                return "Soft Bevel (" + (bor.getBevelType() == BevelBorder.LOWERED ? "Lowered)" : "Raised)");
            } else if (b instanceof BevelBorder) {
                BevelBorder bor = (BevelBorder) b;
                return "Bevel (" + (bor.getBevelType() == BevelBorder.LOWERED ? "Lowered)" : "Raised)");
            } else if (b instanceof CompoundBorder &&
                    ((CompoundBorder) b).getOutsideBorder() instanceof BevelBorder &&
                    ((CompoundBorder) b).getInsideBorder() instanceof BevelBorder) {
                return "Bevel (Double)";
            } else if (b instanceof TitledBorder) {
                return "Titled Border";
            } else if (b instanceof ButtonBorder) {
                return "Button Border";
            } else if (b instanceof FieldBorder) {
                return "Field Border";
            }
            return "Other Border";
        }


    }


    /**
     * Modal dialog wrapping a BorderChooser; the caller reads the outcome through showDialog and
     * isCancelled.
     */
    public static class BorderDialog extends JDialog {

        JButton okButton;
        BorderChooser borderChooser;
        /**
         * Set only by the OK listener, from the chooser's selection at the moment OK is pressed.
         */
        Border border = null;
		boolean cancel = false;


        public BorderDialog(Component c, String title) {
            // True makes the dialog modal, which is what lets showDialog block.
            super(JOptionPane.getFrameForComponent(c), title, true);

            Container contentPane = getContentPane();
            JPanel buttonPane = new JPanel();

            contentPane.setLayout(new BorderLayout());
            okButton = new JButton(BundleUtil.i18n("words.ok"));
            
            // Added before the hide listener so the selection is captured before the dialog
            // closes.
            ActionListener okListener = e -> border = getBorder();
            

            getRootPane().setDefaultButton(okButton);
            okButton.setActionCommand("OK");
            
            okButton.addActionListener(okListener);            
            okButton.addActionListener(e -> setVisible(false));
            
			JButton cancelButton = new JButton(BundleUtil.i18n("words.cancel"));
			cancelButton.setActionCommand("cancel");
			cancelButton.addActionListener(e -> {
			    cancel = true;
			    setVisible(false);
			});

            borderChooser = new BorderChooser();
            contentPane.add(borderChooser, BorderLayout.CENTER);
            buttonPane.add(okButton);
			buttonPane.add(cancelButton);
            contentPane.add(buttonPane, BorderLayout.SOUTH);
            pack();

            // Closer marks a window close as a cancel; DisposeOnClose disposes the window whenever
            // it is hidden.
            addWindowListener(new Closer());
            addComponentListener(new DisposeOnClose());
        }

        public void setBorder() {
        }


        public Border getBorder() {
            return borderChooser.getSelectedBorder();
        }


        /**
         * Resets the flag on each show so a cancel from an earlier session does not carry over.
         */
        public Border showDialog() {
			cancel = false;
            setVisible(true);
            // Returns the chooser's selection even after a cancel; callers must check isCancelled
            // before using it.
            return getBorder();
        }

		public boolean isCancelled() {
			return cancel;
		}


        /**
         * Closes the dialog when the user closes its window from the system menu.
         */
        class Closer extends WindowAdapter {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing from the window frame counts the same as pressing Cancel.
                cancel = true;
                Window w = e.getWindow();
                w.setVisible(false);
            }
        }

        static class DisposeOnClose extends ComponentAdapter {
            @Override
            public void componentHidden(ComponentEvent e) {
                // Every hide, including after OK, releases the window's native resources; a later
                // setVisible call shows it again.
                Window w = (Window) e.getComponent();
                w.dispose();
            }
        }


    }

    @Override
    public void applyAutomationName(String prop) {
        super.applyAutomationName(prop);
        automationName = prop;
        
        // Component names are derived from the property name with fixed suffixes.
        borderCombo.setName(prop + "-combobox");
        borderButton.setName(prop + "-button");
        
        applyDialogNames();
    }

    private void applyDialogNames() {
        // Does nothing until the first button click has created the dialog.
        if (borderDialog != null) {
            borderDialog.setName(automationName + "-dialog");
            borderDialog.okButton.setName(automationName + "-dialog-okbutton");
            borderDialog.borderChooser.setName(automationName + "-dialog-borderchooser");
        }

    }

}
