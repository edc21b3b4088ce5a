// Stand-in for the host platform: a gallery of thumbnails of browsable items, grouped by category.
package com.garvozo.ignition.designer.thumbnailbrowser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

public abstract class AbstractBrowsableGalleryPanel<B extends Browsable, C extends Category> extends JPanel {

    protected final BrowsableLibrary<B, C> library;
    protected final BrowsableSelectionModel<B> selectionModel = new BrowsableSelectionModel<>();
    /** The panel holding the thumbnails of the shown items. */
    protected final JPanel thumbnailPanel;
    private final boolean multiSelect;
    private final DefaultListModel<C> categoryModel = new DefaultListModel<>();
    private final JList<C> categoryList = new JList<>(categoryModel);
    private final JPanel categoryPanel = new JPanel(new BorderLayout());
    private final JTextField searchField = new JTextField(16);
    private final List<B> browsables = new ArrayList<>();

    /**
     * @param library          the items and categories
     * @param selectedCategory the category shown first (null: none)
     * @param multiSelect      whether several thumbnails may be selected at once
     * @param thumbnailColumns the thumbnails per row
     */
    protected AbstractBrowsableGalleryPanel(BrowsableLibrary<B, C> library, C selectedCategory, boolean multiSelect,
                                            int thumbnailColumns) {
        super(new BorderLayout());
        this.library = library;
        this.multiSelect = multiSelect;
        thumbnailPanel = new JPanel(new GridLayout(0, Math.max(1, thumbnailColumns), 6, 6));

        JComponent banner = createBannerPanel();
        if (banner != null) {
            add(banner, BorderLayout.NORTH);
        }

        categoryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        categoryList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus) {
                Object shown = value instanceof Category c ? c.getGroup() + " / " + c.getDisplay() : value;
                return super.getListCellRendererComponent(list, shown, index, sel, focus);
            }
        });
        categoryList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && categoryList.getSelectedValue() != null) {
                showCategory(categoryList.getSelectedValue());
            }
        });
        rebuildCategoryNorth();
        categoryPanel.add(new JScrollPane(categoryList), BorderLayout.CENTER);
        add(categoryPanel, BorderLayout.WEST);

        JPanel center = new JPanel(new BorderLayout());
        JPanel search = new JPanel(new BorderLayout(4, 0));
        search.add(new JLabel("Search"), BorderLayout.WEST);
        search.add(searchField, BorderLayout.CENTER);
        searchField.addActionListener(e -> setBrowsables(library.getSearchBrowsables(searchField.getText())));
        center.add(search, BorderLayout.NORTH);
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.add(thumbnailPanel, BorderLayout.NORTH);
        center.add(new JScrollPane(wrap), BorderLayout.CENTER);
        JComponent south = createThumbnailSouthPanel();
        if (south != null) {
            center.add(south, BorderLayout.SOUTH);
        }
        add(center, BorderLayout.CENTER);

        JComponent preview = createPreviewPanel(selectionModel);
        if (preview != null) {
            add(preview, BorderLayout.SOUTH);
        }

        library.addChangeListener(e -> updateCategoryPanel());
        updateCategoryPanel();
        if (selectedCategory != null) {
            categoryList.setSelectedValue(selectedCategory, true);
        }
    }

    /** The panel that shows the selected items. */
    protected abstract JComponent createPreviewPanel(BrowsableSelectionModel<B> selectionModel);

    /** Called when the user asks for a refresh (F5). */
    protected void onRefresh() {
    }

    /** The category groups listed, in order; by default those of the library's categories. */
    protected String[] getCategoryGroups() {
        Set<String> groups = new LinkedHashSet<>();
        List<C> cats = library.getCategories();
        if (cats != null) {
            for (C c : cats) {
                groups.add(c.getGroup());
            }
        }
        return groups.toArray(new String[0]);
    }

    protected JComponent createBannerPanel() {
        return null;
    }

    /** Shown above the category list (rebuilt with it). */
    protected JComponent createCategoryNorthPanel() {
        return null;
    }

    protected JComponent createThumbnailSouthPanel() {
        return null;
    }

    public BrowsableSelectionModel<B> getSelectionModel() {
        return selectionModel;
    }

    private void rebuildCategoryNorth() {
        Component old = ((BorderLayout) categoryPanel.getLayout()).getLayoutComponent(BorderLayout.NORTH);
        if (old != null) {
            categoryPanel.remove(old);
        }
        JComponent north = createCategoryNorthPanel();
        if (north != null) {
            categoryPanel.add(north, BorderLayout.NORTH);
        }
    }

    /** Lists the library's categories of the groups again, sorted within each group. */
    public void updateCategoryPanel() {
        C selected = categoryList.getSelectedValue();
        categoryModel.clear();
        List<C> cats = library.getCategories() == null ? new ArrayList<>() : new ArrayList<>(library.getCategories());
        Collections.sort(cats);
        for (String group : getCategoryGroups()) {
            for (C c : cats) {
                if (Objects.equals(group, c.getGroup())) {
                    categoryModel.addElement(c);
                }
            }
        }
        rebuildCategoryNorth();
        if (selected != null && categoryModel.contains(selected)) {
            categoryList.setSelectedValue(selected, true);
        }
        categoryPanel.revalidate();
        categoryPanel.repaint();
    }

    /** Shows the items of the category. */
    public void showCategory(C category) {
        setBrowsables(library.getBrowsables(category));
    }

    /** The items shown now. */
    public List<B> getBrowsables() {
        return Collections.unmodifiableList(browsables);
    }

    /** Shows the items as thumbnails; the selection is cleared. */
    public void setBrowsables(List<B> items) {
        browsables.clear();
        if (items != null) {
            browsables.addAll(items);
        }
        selectionModel.clearSelection();
        thumbnailPanel.removeAll();
        for (B b : browsables) {
            JToggleButton t = new JToggleButton(b.getName(), b.getThumbnail());
            t.setVerticalTextPosition(SwingConstants.BOTTOM);
            t.setHorizontalTextPosition(SwingConstants.CENTER);
            t.addActionListener(e -> {
                if (multiSelect) {
                    List<B> sel = new ArrayList<>(selectionModel.getSelection());
                    if (t.isSelected()) {
                        sel.add(b);
                    } else {
                        sel.remove(b);
                    }
                    selectionModel.setSelection(sel);
                } else {
                    selectionModel.setSelected(b);
                    for (Component c : thumbnailPanel.getComponents()) {
                        if (c != t && c instanceof JToggleButton other) {
                            other.setSelected(false);
                        }
                    }
                    t.setSelected(true);
                }
            });
            thumbnailPanel.add(t);
        }
        thumbnailPanel.revalidate();
        thumbnailPanel.repaint();
    }
}
