// Stand-in for JIDE Docking Framework: a frame that the docking manager docks, floats or hides;
// here a panel with a key, title, icon, content pane, sizes and dock context.
package com.jidesoft.docking;

import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.docking.event.DockableFrameListener;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JPanel;

public class DockableFrame extends JPanel {
    private final String key;
    private String title;
    private String tabTitle;
    private String sideTitle;
    private Icon frameIcon;
    private Container contentPane = new JPanel();
    private final DockContext context = new DockContext();
    private Rectangle undockedBounds;
    private int autohideWidth;
    private int autohideHeight;
    private int dockedWidth;
    private int dockedHeight;

    public DockableFrame(String key) {
        this(key, null);
    }

    public DockableFrame(String key, Icon frameIcon) {
        super(new BorderLayout());
        this.key = key;
        this.title = key;
        this.frameIcon = frameIcon;
        setName(key);
        // The content pane fills the whole panel: this stub draws no title bar or frame buttons,
        // whereas JIDE's dockable frame shows a title bar above its content.
        add(contentPane, BorderLayout.CENTER);
    }

    /** Shows or hides the frame (a tab shown or hidden) and tells the "visible" listeners. */
    @Override
    public void setVisible(boolean visible) {
        boolean old = isVisible();
        super.setVisible(visible);
        firePropertyChange("visible", old, visible);
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        String old = this.title;
        this.title = title;
        firePropertyChange("title", old, title);
    }

    /** The title on the frame's tab; the title when none is set. */
    public String getTabTitle() {
        return tabTitle == null ? title : tabTitle;
    }

    public void setTabTitle(String tabTitle) {
        String old = this.tabTitle;
        this.tabTitle = tabTitle;
        firePropertyChange("tabTitle", old, tabTitle);
    }

    /** The title on the frame's side bar button when auto-hidden; the tab title when none is set. */
    public String getSideTitle() {
        return sideTitle == null ? getTabTitle() : sideTitle;
    }

    public void setSideTitle(String sideTitle) {
        String old = this.sideTitle;
        this.sideTitle = sideTitle;
        firePropertyChange("sideTitle", old, sideTitle);
    }

    public Icon getFrameIcon() {
        return frameIcon;
    }

    public void setFrameIcon(Icon frameIcon) {
        Icon old = this.frameIcon;
        this.frameIcon = frameIcon;
        firePropertyChange("frameIcon", old, frameIcon);
    }

    public Container getContentPane() {
        return contentPane;
    }

    public void setContentPane(Container contentPane) {
        remove(this.contentPane);
        this.contentPane = contentPane;
        add(contentPane, BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    public DockContext getContext() {
        return context;
    }

    public void setInitMode(int mode) {
        context.setInitMode(mode);
    }

    public void setInitSide(int side) {
        context.setInitSide(side);
    }

    public void setInitIndex(int index) {
        context.setInitIndex(index);
    }

    public Rectangle getUndockedBounds() {
        return undockedBounds;
    }

    public void setUndockedBounds(Rectangle undockedBounds) {
        this.undockedBounds = undockedBounds;
    }

    public int getAutohideWidth() {
        return autohideWidth;
    }

    public void setAutohideWidth(int autohideWidth) {
        this.autohideWidth = autohideWidth;
    }

    public int getAutohideHeight() {
        return autohideHeight;
    }

    public void setAutohideHeight(int autohideHeight) {
        this.autohideHeight = autohideHeight;
    }

    public int getDockedWidth() {
        return dockedWidth;
    }

    public void setDockedWidth(int dockedWidth) {
        this.dockedWidth = dockedWidth;
    }

    public int getDockedHeight() {
        return dockedHeight;
    }

    public void setDockedHeight(int dockedHeight) {
        this.dockedHeight = dockedHeight;
    }

    public void addDockableFrameListener(DockableFrameListener l) {
        listenerList.add(DockableFrameListener.class, l);
    }

    public void removeDockableFrameListener(DockableFrameListener l) {
        listenerList.remove(DockableFrameListener.class, l);
    }

    /** Tells the listeners of an event of this frame (one of the DockableFrameEvent ids). */
    public void fireDockableFrameEvent(int id) {
        DockableFrameEvent e = new DockableFrameEvent(this, id);
        for (DockableFrameListener l : listenerList.getListeners(DockableFrameListener.class)) {
            switch (id) {
                case DockableFrameEvent.DOCKABLE_FRAME_SHOWN -> l.dockableFrameShown(e);
                case DockableFrameEvent.DOCKABLE_FRAME_HIDDEN -> l.dockableFrameHidden(e);
                case DockableFrameEvent.DOCKABLE_FRAME_DOCKED -> l.dockableFrameDocked(e);
                case DockableFrameEvent.DOCKABLE_FRAME_FLOATING -> l.dockableFrameFloating(e);
                // Any other id reaches no listener in this stub, because its listener has only
                // four methods; JIDE's DockableFrameListener also has methods for other frame
                // events, such as activation.
                default -> {
                }
            }
        }
    }
}
