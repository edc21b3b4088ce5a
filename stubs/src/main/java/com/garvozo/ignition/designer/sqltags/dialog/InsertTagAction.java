// Stand-in for the host platform: the "insert tag" action of designer text editors: picks a tag
// among every provider's tags.
package com.garvozo.ignition.designer.sqltags.dialog;

import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.tree.selection.TagReferenceAction;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreePanel;
import com.garvozo.ignition.designer.util.TextlikeComponent;

public class InsertTagAction extends TagReferenceAction {
    public InsertTagAction(DesignerContext context, TextlikeComponent target) {
        super(target, null, () -> TagSelectionTreePanel.fullBrowseTree(context));
    }
}
