// Stand-in for the host platform: an action that lets the user pick a tag and puts a reference
// to it, in the chosen style, into a text component.
package com.garvozo.ignition.designer.tags.tree.selection;

import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.util.TextlikeComponent;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class TagReferenceAction extends AbstractAction {

    /** How a tag is written into the text. */
    public enum ReferenceStyle {
        /** The plain tag path, "[default]Folder/Tag". */
        Path {
            @Override
            public String format(String path) {
                return path;
            }
        },
        /** A tag reference of the expression language, "{[default]Folder/Tag}". */
        Expression {
            @Override
            public String format(String path) {
                return "{" + path + "}";
            }
        };

        /** The reference to the tag of the path (written in full, with its provider). */
        public abstract String format(String path);

        public String format(TagPath path) {
            return format(path.toStringFull());
        }
    }

    private TextlikeComponent target;
    private ReferenceStyle style;
    private final Supplier<TagSelectionTreePanel> panelSupplier;

    /**
     * @param style the style of the reference; null for plain paths
     */
    public TagReferenceAction(TextlikeComponent target, ReferenceStyle style,
                              Supplier<TagSelectionTreePanel> panelSupplier) {
        super("Insert Tag", UIManager.getIcon("Tree.leafIcon"));
        putValue(SHORT_DESCRIPTION, "Insert a tag reference");
        this.target = target;
        this.style = style == null ? ReferenceStyle.Path : style;
        this.panelSupplier = panelSupplier;
    }

    public TagReferenceAction setStyle(ReferenceStyle style) {
        this.style = style;
        return this;
    }

    public ReferenceStyle getStyle() {
        return style;
    }

    /** Points the action at another text component. */
    public void reset(TextlikeComponent target) {
        this.target = target;
    }

    /** Puts the reference to the tag into the text. */
    public void insert(TagPath path) {
        if (target != null && path != null) {
            target.setText(style.format(path));
            target.requestFocus();
        }
    }

    public JButton createButton() {
        JButton button = new JButton(this);
        button.setText(null);
        button.setFocusable(false);
        return button;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        TagSelectionTreePanel panel = panelSupplier.get();
        Component parent = e == null || !(e.getSource() instanceof Component) ? null : (Component) e.getSource();
        int option = JOptionPane.showConfirmDialog(parent, panel, "Choose Tag", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE);
        if (option == JOptionPane.OK_OPTION) {
            insert(panel.getComboBoxSelection());
        }
    }
}
