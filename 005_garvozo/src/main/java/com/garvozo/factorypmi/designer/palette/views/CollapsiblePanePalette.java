/*
 * Builds a dockable palette window that shows each palette group as a collapsible pane, with a
 * toolbar of auxiliary actions, expand and collapse buttons and a search field. The constructor
 * builds one GroupView per group in model order, then listens to the palette model and inserts,
 * removes or replaces panes at the same indices as the group list changes, so pane index i must
 * stay aligned with group index i. Typing in the search field makes every GroupView hide items
 * whose name and description both fail the filter, and hides a pane when none of its items match.
 * Pressing the popup trigger on a pane title opens one shared popup menu for that pane's group.
 */
package com.garvozo.factorypmi.designer.palette.views;

import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.palette.model.PaletteImpl;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.ResourceWorkspaceFrame;
import com.garvozo.ignition.designer.palette.CollapseAction;
import com.garvozo.ignition.designer.palette.ExpandAction;
import com.garvozo.vision.api.designer.VisionDesignerInterface;
import com.garvozo.vision.api.designer.palette.PaletteItem;
import com.garvozo.vision.api.designer.palette.PaletteItemGroup;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.filter.Filter;
import com.jidesoft.grid.QuickFilterField;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.CollapsiblePanes;
import com.jidesoft.plaf.CollapsiblePaneUI;
import com.jidesoft.swing.JideButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * A docking window showing the palette item groups
 */
public class CollapsiblePanePalette extends DockableFrame implements ResourceWorkspaceFrame {
    /**
     * Used as this frame's key when it is passed to the DockableFrame constructor.
     */
    public static final String DOCKING_KEY = "Palette - Collapsible";

    VisionDesignerImpl fpmi;
    PaletteImpl palette;
    /**
     * Holds one GroupView per palette group in model order, followed by whatever addExpansion
     * appends.
     */
    CollapsiblePanes panes;
    /**
     * One menu is shared by every pane; PopupMouseListener points it at a group with setGroup just
     * before showing it.
     */
    PaletteItemGroupPopupMenu popupMenu;
    JPanel mainPanel;
    JToolBar toolbar;

    /**
     * The palette field must be set before initComponents, which reads it; searchField and
     * paletteModelListener are field initializers, so both already exist when the constructor body
     * runs.
     */
    public CollapsiblePanePalette(VisionDesignerImpl fpmi) {
        super(DOCKING_KEY, IconUtil.getIcon("palette"));
        this.fpmi = fpmi;
        this.palette = fpmi.getPalette();
        popupMenu = new PaletteItemGroupPopupMenu(fpmi);
        initComponents();

        // show a crosshair cursor while a palette item is selected
        palette.getSelectionModel().addChangeListener(e -> {
            if (palette.isItemSelected()) {
                setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            } else {
                setCursor(Cursor.getDefaultCursor());
            }
        });

        // Registered only after initComponents has built panes from the current model, so later
        // list events refer to indices that already have panes.
        palette.addListDataListener(paletteModelListener);
    }

    protected void initComponents() {
        panes = new CollapsiblePanes();
        for (int i = 0; i < palette.getSize(); i++) {
            PaletteItemGroup group = palette.getGroupAt(i);
            JComponent view = createGroupViewForGroup(group);
            panes.add(view);
        }
        // Appends a component after the group panes; the filter loops skip any child that is not a
        // GroupView.
        panes.addExpansion();

        mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(new JScrollPane(panes), BorderLayout.CENTER);

        // Must follow the creation of panes and mainPanel, because the expand and collapse actions
        // are bound to panes and the bar is added to mainPanel.
        buildToolbar();
        setContentPane(mainPanel);

        // Rebuilds the whole toolbar whenever the palette's auxiliary action list changes.
        palette.addPropertyChangeListener("auxiliaryActions", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                buildToolbar();
            }
        });
    }

    /**
     * Replaces any earlier toolbar so only one sits in the NORTH slot. With two auxiliary actions
     * the bar reads: two action buttons, separator, expand, collapse, separator, search field;
     * with none, the first separator is left out. The same searchField instance is moved into each
     * new bar, so the typed filter survives a rebuild.
     */
    private void buildToolbar() {
        if (toolbar != null)
            mainPanel.remove(toolbar);

        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        IgnitionLookAndFeel.setOpaque(bar, false);

        for (Action a : palette.getAuxiliaryActions()) {
            bar.add(new JideToolbarButton(a));
        }
        if (palette.getAuxiliaryActions().size() > 0)
            bar.addSeparator();
        bar.add(new JideToolbarButton(new ExpandAction(panes)));
        bar.add(new JideToolbarButton(new CollapseAction(panes)));
        bar.addSeparator();
        bar.add(searchField);
        mainPanel.add(bar, BorderLayout.NORTH);

        toolbar = bar;
    }

    public boolean isInitiallyVisible() {
        return true;
    }

    /**
     * Each call makes a new view; the model listeners use it to build replacements instead of
     * reusing old panes.
     */
    private JComponent createGroupViewForGroup(PaletteItemGroup group) {
        return new GroupView(fpmi, group);
    }

    /**
     * The instance initializer enables wildcard matching and sets the localized hint text when the
     * field is built.
     */
    private final QuickFilterField searchField = new QuickFilterField() {
        {
            setWildcardEnabled(true);
            setHintText(BundleUtil.i18n("words.filter"));
        }

        // A null or empty string restores every item and pane; any other text filters each
        // GroupView with the field's current filter.
        public void applyFilter(String filterString) {
            if (StringUtils.isEmpty(filterString)) {
                for (int i = 0; i < panes.getComponentCount(); i++) {
                    if (panes.getComponent(i) instanceof GroupView) {
                        GroupView pane = (GroupView) panes.getComponent(i);
                        pane.clearFilter();
                    }
                }
            } else {
                for (int i = 0; i < panes.getComponentCount(); i++) {
                    if (panes.getComponent(i) instanceof GroupView) {
                        GroupView pane = (GroupView) panes.getComponent(i);
                        Filter<String> filter = getFilter();
                        pane.filter(filter);
                    }
                }
            }
        }
    };

    /**
     * Some platforms report the popup trigger on press and others on release, so the press result
     * is remembered and ORed with the release result, and the menu is shown on release in either
     * case.
     */
    class PopupMouseListener extends MouseAdapter {
        PaletteItemGroupView view;
        boolean doPopup = false;

        public PopupMouseListener(PaletteItemGroupView view) {
            this.view = view;
        }

        public void mousePressed(MouseEvent e) {
            doPopup = e.isPopupTrigger();
        }

        public void mouseReleased(MouseEvent e) {
            doPopup |= e.isPopupTrigger();
            if (doPopup) {
                // Points the shared menu at this pane's group so its actions and enabled states
                // match that group.
                popupMenu.setGroup(view.getPaletteItemGroup());
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    /**
     * Implemented by both item views, so GroupView can cast its content pane to it without knowing
     * which kind it holds.
     */
    private interface FilterableGroupView {
        void clearFilter();
        int filter(Filter<String> filter);
    }

    /**
     * Listens to its own group so the title and icon follow renames and icon changes.
     */
    private class GroupView extends CollapsiblePane implements PaletteItemGroupView, PropertyChangeListener {
        JComponent items;
        PaletteItemGroup group;
        PopupMouseListener listener;
        GroupView(VisionDesignerInterface fpmi, PaletteItemGroup group) {
            super(group.getName(), group.getIcon());
            this.group = group;
            group.addPropertyChangeListener(this);
            setStyle(1);

            // Mutable groups get a CustomView with a capture button and serialized item buttons;
            // other groups get a View of toggle buttons.
            if (group.isMutable()) {
                items = new CustomView(fpmi, group);
            } else {
                items = new View(fpmi, group);
            }

            setContentPane(items);
            setTitlePaneOpaque(true);
        }

        public void clearFilter() {
            ((FilterableGroupView) items).clearFilter();
            setVisible(true);
        }

        /**
         * The pane stays visible only if at least one item matches; for example, a group of three
         * items with one match stays shown with a single button.
         */
        public void filter(Filter<String> filter) {
            int matching = ((FilterableGroupView) items).filter(filter);
            setVisible(matching > 0);
        }

        private class View extends AbstractPaletteItemGroupView implements FilterableGroupView {
            /**
             * Maps each item to its button so that filtering can show or hide it; it is created on
             * first use in createPaletteItemViewComponent.
             */
            Map<PaletteItem, JComponent> itemMap;

            public View(VisionDesignerInterface vision, PaletteItemGroup group) {
                // flowy stacks the buttons vertically, and hidemode 3 makes hidden buttons take no
                // space, so filtered-out items leave no gaps.
                super(vision, new MigLayout("ins 0, flowy, fillx, gap 1px, hidemode 3", "[fill]"), group);
            }
            protected JComponent createPaletteItemViewComponent(PaletteItem item) {
                AbstractButton button = new DefaultPaletteItemToggleButton(item, true);
                button.setIcon(item.getSmallIcon());
                button.setHorizontalAlignment(SwingConstants.LEFT);
                Insets insets = button.getMargin();
                // Adds 20 pixels to the left margin, which indents each button under its pane
                // title.
                button.setMargin(new Insets(insets.top, insets.left + 20, insets.bottom, insets.right));

                if (itemMap == null) {
                    itemMap = new HashMap<>();
                }
                itemMap.put(item, button);

                return button;
            }

            public void clearFilter() {
                for (int i = 0; i < group.getSize(); i++) {
                    PaletteItem item = group.getPaletteItem(i);
                    // Relies on every item of the group having an entry in itemMap, found by item.
                    itemMap.get(item).setVisible(true);
                }
            }

            /**
             * An item matches if either its display name or its short description passes the
             * filter; the count of matches decides whether GroupView stays visible.
             */
            public int filter(Filter<String> filter) {
                int count = 0;
                for (int i = 0; i < group.getSize(); i++) {
                    PaletteItem item = group.getPaletteItem(i);
                    boolean nameMatch = !filter.isValueFiltered(item.getDisplayName());
                    boolean descMatch = !filter.isValueFiltered(item.getShortDescription());
                    boolean match = nameMatch || descMatch;
                    itemMap.get(item).setVisible(match);
                    if (match)
                        count++;
                }
                return count;
            }
        }

        private class CustomView extends AbstractCustomGroupView implements FilterableGroupView {
            Map<PaletteItem, JComponent> itemMap;

            CustomView(VisionDesignerInterface vision, PaletteItemGroup group) {
                super(vision, new MigLayout("ins 0, flowy, fillx, gap 1px, hidemode 3", "[fill]"), group);
            }

            /**
             * Sets captureButton from createCaptureButton, then adds it and a 5-pixel vertical gap
             * to this panel.
             */
            protected void initPreComponents() {
                captureButton = createCaptureButton();
                configureCaptureButton();

                add(captureButton);
                add(Box.createVerticalStrut(5));
            }

            protected AbstractButton createCaptureButton() {
                return new JideButton(IconUtil.getIcon("select_objects"));
            }

            protected JComponent createPaletteItemViewComponent(PaletteItem item) {
                if (itemMap == null) {
                    itemMap = new HashMap<>();
                }
                // Shows the item's text and uses its small icon.
                JComponent button = new DefaultSerializedPaletteItemButton(vision, item, true, true);
                itemMap.put(item, button);
                return button;
            }

            public void clearFilter() {
                for (int i = 0; i < group.getSize(); i++) {
                    PaletteItem item = group.getPaletteItem(i);
                    itemMap.get(item).setVisible(true);
                }
            }

            public int filter(Filter<String> filter) {
                int count = 0;
                for (int i = 0; i < group.getSize(); i++) {
                    PaletteItem item = group.getPaletteItem(i);
                    boolean nameMatch = !filter.isValueFiltered(item.getDisplayName());
                    boolean descMatch = !filter.isValueFiltered(item.getShortDescription());
                    boolean match = nameMatch || descMatch;
                    itemMap.get(item).setVisible(match);
                    if (match)
                        count++;
                }
                return count;
            }
        }

        public PaletteItemGroup getPaletteItemGroup() {
            return group;
        }

        /**
         * The listener is created once and reused, so the same instance is attached to each new
         * title pane; no listener is added if the UI provides no title pane.
         */
        public void updateUI() {
            super.updateUI();
            // the title pane is recreated with the UI, so the popup listener has to be attached again
            Component titlePane = ((CollapsiblePaneUI) getUI()).getTitlePane();
            if (titlePane != null) {
                if (listener == null) {
                    listener = new PopupMouseListener(this);
                }
                titlePane.addMouseListener(listener);
            }
        }

        public void propertyChange(PropertyChangeEvent evt) {
            // Only events from this pane's own group update the title and icon.
            if (evt.getSource() == group) {
                setTitle(group.getName());
                setIcon(group.getIcon());
            }
        }
    }

    private ListDataListener paletteModelListener = new ListDataListener() {

        // Replaces each pane in the changed range with a new view for the current group and copies
        // the old pane's collapsed state; for index0=1 and index1=2 it replaces pane 2 and then
        // pane 1.
        public void contentsChanged(ListDataEvent e) {
            int low = e.getIndex0();
            int high = e.getIndex1();
            for (int i = high; i >= low; i--) {
                PaletteItemGroup newGroup = palette.getGroupAt(i);
                JComponent view = createGroupViewForGroup(newGroup);
                CollapsiblePane oldPane = (CollapsiblePane) panes.getComponent(i);
                panes.remove(i);
                panes.add(view, i);

                // If the new pane vetoes the change, it keeps its default collapsed state.
                try {
                    ((CollapsiblePane) view).setCollapsed(oldPane.isCollapsed());
                } catch (PropertyVetoException ignore) {
                    // expand/collapse refused?  Oh well
                }
            }
        }

        // Inserts in ascending order so each new pane lands at its model index; groups added at
        // 2..3 go in at 2 and then 3.
        public void intervalAdded(ListDataEvent e) {
            int low = e.getIndex0();
            int high = e.getIndex1();
            for (int i = low; i <= high; i++) {
                PaletteItemGroup newGroup = palette.getGroupAt(i);
                JComponent view = createGroupViewForGroup(newGroup);
                panes.add(view, i);
            }
            panes.revalidate();
            panes.repaint();
        }

        // Removes in descending order so earlier removals do not shift later indices; for 1..2 it
        // removes pane 2 and then pane 1, whereas ascending order would remove 1 and then what was
        // pane 3.
        public void intervalRemoved(ListDataEvent e) {
            int low = e.getIndex0();
            int high = e.getIndex1();
            for (int i = high; i >= low; i--) {
                panes.remove(i);
            }
            panes.revalidate();
            panes.repaint();
        }
    };
}
