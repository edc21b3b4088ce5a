/*
 * Lays out a preview of the tab strip it is given beside a TabAttributesPanel built over the same
 * strip and designer context. The strip is docked on the BorderLayout side matching its
 * orientation code, and the attributes panel fills the center. When the strip reports an
 * orientation change, the panel rebuilds its layout and widens the owning dialog. That step
 * requires this panel's parent to be a TabStripCustomizer.
 */
package com.garvozo.factorypmi.designer.property.customizers.tabstrip;

import com.garvozo.factorypmi.application.components.tabstrip.PMITabStrip;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.client.IgnitionLookAndFeel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Displays the faux tabstrip that gets passed in from TabStripCustomizer as a preview, together with a
 * TabAttributesPanel that displays the tab attribute data and allows it to be edited.
 */
public class PreviewPanel extends JPanel implements PropertyChangeListener {

    private PMITabStrip fauxTabStrip;
    private TabAttributesPanel tabAttributesPanel;
    private VisionDesignerImpl context;

    public PreviewPanel(PMITabStrip fauxTabStrip, VisionDesignerImpl context) {
        super(new BorderLayout());
        setBorder(BorderFactory.createTitledBorder("Preview"));
        fauxTabStrip.setBackground(IgnitionLookAndFeel.Colors.Base100);
        fauxTabStrip.setOpaque(true);
        this.fauxTabStrip = fauxTabStrip;
        // Registers this panel on the strip so that orientation changes made from other controls
        // reach propertyChange.
        this.fauxTabStrip.addPropertyChangeListener("orientation", this);
        this.fauxTabStrip.addPropertyChangeListener("renderer", this);
        this.context = context;
        // The attributes panel must exist before addComponents runs, because that method places it
        // in the center region.
        initComponents();
        addComponents();
    }

    private void initComponents() {
        tabAttributesPanel = new TabAttributesPanel(
            fauxTabStrip,
            context
        );
    }

    private void addComponents() {

        // place the tabstrip on the side matching its orientation: 1 = left, 2 = bottom, 3 = right, otherwise top
        switch (fauxTabStrip.getOrientation()) {
            case 1:
                fauxTabStrip.setPreferredSize(new Dimension(150, 0));
                fauxTabStrip.setMinimumSize(new Dimension(150, 0));
                add(fauxTabStrip, BorderLayout.WEST);
                break;
            case 2:
                fauxTabStrip.setMinimumSize(new Dimension(0, 40));
                fauxTabStrip.setPreferredSize(new Dimension(0, 40));
                add(fauxTabStrip, BorderLayout.SOUTH);
                break;
            case 3:
                fauxTabStrip.setPreferredSize(new Dimension(150, 0));
                fauxTabStrip.setMinimumSize(new Dimension(150, 0));
                add(fauxTabStrip, BorderLayout.EAST);
                break;
            default:
                fauxTabStrip.setMinimumSize(new Dimension(0, 40));
                fauxTabStrip.setPreferredSize(new Dimension(0, 40));
                add(fauxTabStrip, BorderLayout.NORTH);
                break;
        }
        add(tabAttributesPanel, BorderLayout.CENTER);

    }

    /**
     * If we change the orientation, then we have to move the fake tabstrip to a new location.
     */
    @Override
    public void propertyChange(PropertyChangeEvent e) {
        if ("orientation".equals(e.getPropertyName())) {
            // Clearing and re-adding is how the strip moves to another side. BorderLayout holds
            // one component per region, and the new region depends on the new orientation.
            removeAll();
            addComponents();
            revalidate();
            resizeEverything();
        }
    }

    public void resizeEverything() {
        // Throws ClassCastException unless the parent is a TabStripCustomizer.
        TabStripCustomizer tsc = (TabStripCustomizer)getParent();
        JDialog ownerD = tsc.getOwner();
        ownerD.doLayout();
        // Width follows the dialog's recomputed preferred width, while the user's current height
        // is kept.
        ownerD.setSize(new Dimension(ownerD.getPreferredSize().width, ownerD.getSize().height));
    }
}
