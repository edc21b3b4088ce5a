// Stand-in for JIDE Components: a pane with a title bar above a content pane that can be
// collapsed (content hidden) and expanded; "collapsed" is a constrained, bound property. A
// scrolled content's view that changes its size lays the pane out again.
package com.jidesoft.pane;

import com.jidesoft.plaf.CollapsiblePaneUI;

import java.awt.BorderLayout;
import java.awt.Container;
import java.beans.PropertyVetoException;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class CollapsiblePane extends JPanel {
    public static final int DROPDOWN_STYLE = 0;
    public static final int TREE_STYLE = 1;
    public static final int PLAIN_STYLE = 2;
    public static final int SEPARATOR_STYLE = 3;

    private String title;
    private Icon icon;
    private Container contentPane;
    private boolean collapsed;
    private boolean titlePaneOpaque;
    private int style;

    public CollapsiblePane() {
        this(null, null);
    }

    public CollapsiblePane(String title) {
        this(title, null);
    }

    public CollapsiblePane(String title, Icon icon) {
        super(new BorderLayout());
        this.title = title;
        this.icon = icon;
        this.titlePaneOpaque = true;
        setContentPane(new JPanel());
        // JPanel's constructor installed the UI before the title was set: install it again.
        updateUI();
    }

    @Override
    public void updateUI() {
        setUI(new CollapsiblePaneUI());
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        String old = this.title;
        this.title = title;
        firePropertyChange("title", old, title);
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        Icon old = this.icon;
        this.icon = icon;
        firePropertyChange("icon", old, icon);
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        int old = this.style;
        this.style = style;
        firePropertyChange("style", old, style);
    }

    public boolean isTitlePaneOpaque() {
        return titlePaneOpaque;
    }

    public void setTitlePaneOpaque(boolean opaque) {
        boolean old = titlePaneOpaque;
        titlePaneOpaque = opaque;
        firePropertyChange("titlePaneOpaque", old, opaque);
    }

    public Container getContentPane() {
        return contentPane;
    }

    public void setContentPane(Container contentPane) {
        if (this.contentPane != null) {
            remove(this.contentPane);
        }
        this.contentPane = contentPane;
        if (contentPane instanceof JScrollPane scroll) {
            // a scroll pane revalidates only itself: the pane takes the new size of its view too
            scroll.getViewport().addChangeListener(e -> revalidate());
        }
        contentPane.setVisible(!collapsed);
        add(contentPane, BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    /** Collapses (true) or expands (false) the pane, unless a listener refuses. */
    public void collapse(boolean collapse) {
        try {
            setCollapsed(collapse);
        } catch (PropertyVetoException ignored) {
            // a vetoable change listener refused
        }
    }

    /** Collapses or expands the pane; a vetoable change listener may refuse. */
    public void setCollapsed(boolean collapsed) throws PropertyVetoException {
        if (collapsed == this.collapsed) {
            return;
        }
        fireVetoableChange("collapsed", this.collapsed, collapsed);
        this.collapsed = collapsed;
        contentPane.setVisible(!collapsed);
        revalidate();
        repaint();
        firePropertyChange("collapsed", !collapsed, collapsed);
    }
}
