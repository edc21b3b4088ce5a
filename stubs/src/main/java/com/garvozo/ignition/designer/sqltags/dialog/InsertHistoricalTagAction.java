// Stand-in for the host platform: picks a historical tag and puts its path, between the
// delimiters, into a text field.
package com.garvozo.ignition.designer.sqltags.dialog;

import com.garvozo.ignition.client.util.ClientQualifiedPathUtils;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

public class InsertHistoricalTagAction extends AbstractAction {
    private final DesignerContext context;
    private final JTextComponent field;
    private String openDelim = "{";
    private String closeDelim = "}";

    public InsertHistoricalTagAction(DesignerContext context, JTextComponent field) {
        super("Insert Tag");
        putValue(SHORT_DESCRIPTION, "Choose a historical tag");
        this.context = context;
        this.field = field;
    }

    public void setOpenDelim(String openDelim) {
        this.openDelim = openDelim;
    }

    public void setCloseDelim(String closeDelim) {
        this.closeDelim = closeDelim;
    }

    /** Writes the path into the field, between the delimiters. */
    public void insert(QualifiedPath path) {
        field.setText(openDelim + ClientQualifiedPathUtils.toStringFromHistoricalPath(path) + closeDelim);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        HistoricalTagTreeBrowserPanel panel = new HistoricalTagTreeBrowserPanel(context);
        panel.refresh();
        int option = JOptionPane.showConfirmDialog(field, panel, "Choose Historical Tag",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (option == JOptionPane.OK_OPTION) {
            List<QualifiedPath> paths = panel.getSelectedPaths();
            if (!paths.isEmpty()) {
                insert(paths.get(0));
            }
        }
    }
}
