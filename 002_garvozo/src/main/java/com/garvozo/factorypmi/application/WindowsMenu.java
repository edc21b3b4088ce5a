/*
 * Keeps a desktop's Windows menu in step with its internal frames: a Close entry, a Close All
 * entry, a separator, then one radio item per tracked frame, sorted by title ignoring case.
 * setRoot registers the menu as a DesktopListener on an FPMIApp and adds items for the frames that
 * app already has. Open, focus, close and remove events then add, select or drop items, and a
 * title listener on each frame moves its item when the frame is renamed. The windows map, the
 * ButtonGroup and selectedFrame are shared state that these handlers update together.
 */
package com.garvozo.factorypmi.application;

import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.factorypmi.application.model.DesktopListener;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.InternalFrameEvent;

import org.apache.commons.lang3.StringUtils;

public class WindowsMenu extends JMenu implements DesktopListener, PropertyChangeListener {

    /**
     * Count of fixed entries ahead of the frame items: Close, Close All and the separator take
     * indices 0 to 2, so a frame ranked first goes at index 3.
     */
    private static int MENU_OFFSET = 3;

    private FPMIApp root;

    /**
     * One entry per tracked frame; its size decides whether Close All is enabled.
     */
    Map<JInternalFrame, FrameMenuItem> windows;

    ButtonGroup bg = new ButtonGroup();

    /**
     * Frame the Close action acts on and whose title appears in its label; null disables Close.
     */
    JInternalFrame selectedFrame;

    LoggerEx log = VisionModule.getLogger("WindowsMenu");

    public WindowsMenu(FPMIApp root) {
        super(TranslationUtils._t("fpmi.WindowsMenu.Title"));
        init(root);
    }

    private void init(FPMIApp root) {
        // The map must exist before setRoot runs, because setRoot clears and then fills it.
        windows = new HashMap<JInternalFrame, FrameMenuItem>();
        setRoot(root);

        add(actClose);
        add(actCloseAll);
        addSeparator();
    }

    /**
     * Close currently selected window
     */
    AbstractAction actClose = new AbstractAction(TranslationUtils._t("words.close")) {
        public void actionPerformed(ActionEvent e) {
            if (selectedFrame != null) {
                selectedFrame.doDefaultCloseAction();
            }
        }
    };

    /**
     * Close all open windows
     */
    AbstractAction actCloseAll = new AbstractAction(TranslationUtils._t("words.closeall")) {
        public void actionPerformed(ActionEvent e) {
            // Copied first so the loop can go on even if closing a frame removes its entry from
            // windows.
            List<FrameMenuItem> framesToClose = new ArrayList<FrameMenuItem>(windows.values());
            boolean runtime = FPMISystem.getMode() == FPMISystem.Mode.RUNTIME;

            for (FrameMenuItem item : framesToClose) {
                // In runtime mode, frames that are not closable are skipped; in any other mode
                // every tracked frame gets its default close action.
                if (runtime) {
                    if (!item.frame.isClosable()) {
                        continue;
                    }
                }

                item.frame.doDefaultCloseAction();
            }
        }
    };


    private void clear() {
        log.debug("clear()");
        Iterator<FrameMenuItem> values = windows.values().iterator();
        while (values.hasNext()) {
            FrameMenuItem item = values.next();
            remove(item.menuItem);
            item.frame.removePropertyChangeListener("title", this);
        }

        // A fresh group, since the old one still holds the items that were just removed.
        bg = new ButtonGroup();
        windows.clear();
        setSelectedFrame(null);
        actCloseAll.setEnabled(false);
    }

    /**
     * Add a menu item corresponding to a new internal frame
     *
     * @param frame the frame to add
     */
    private void addFrame(JInternalFrame frame) {
        log.debugf("addFrame('%s')", frame.getTitle());

        // This listener lets propertyChange re-sort the item when the frame is renamed; clear and
        // removeFrame detach it.
        frame.addPropertyChangeListener("title", this);

        FrameMenuItem item = new FrameMenuItem(frame);
        bg.add(item.menuItem);
        // The frame is put in the map before indexOf runs, so its own title is in the sorted set.
        // For example, with titles beta, Alpha and gamma, the ranks are Alpha 0, beta 1 and gamma
        // 2, so beta is inserted at 3 + 1 = 4.
        windows.put(frame, item);

        //title: location must be sorted this guarantees sortedness, but is a kind of a hack...
        int index = MENU_OFFSET + indexOf(frame.getTitle());
        insert(item.menuItem, index);

        actCloseAll.setEnabled(windows.size() > 0);
    }

    /**
     * Remove a frame item when this internal frame closes
     *
     * @param frame the frame that was closed
     */
    private void removeFrame(JInternalFrame frame) {
        log.debugf("removeFrame(\"%s\")", frame.getTitle());
        // Clearing the selection first disables Close and resets its label.
        if (frame == selectedFrame) {
            setSelectedFrame(null);
        }

        frame.removePropertyChangeListener("title", this);

        FrameMenuItem item = windows.get(frame);
        // Null when the frame was never tracked or was already removed, for example when
        // windowClosed and then windowRemoved arrive for the same frame.
        if (item != null) {
            this.remove(item.menuItem);
            bg.remove(item.menuItem);
            windows.remove(frame);
            actCloseAll.setEnabled(windows.size() > 0);
        }
    }

    /**
     * Get the target index of the window entry
     *
     * @param title the title of the window
     */
    private int indexOf(String title) {
        //sort titles without case sensitivity
        SortedSet<String> windowTitles = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        Iterator<JInternalFrame> keys = windows.keySet().iterator();
        while (keys.hasNext()) {
            String nextTitle = keys.next().getTitle();
            // Null titles count as the empty string, and titles that are equal ignoring case count
            // only once.
            windowTitles.add(nextTitle == null ? "" : nextTitle);
        }

        Iterator<String> titles = windowTitles.iterator();
        int idx = 0;
        while (titles.hasNext()) {
            String nextTitle = titles.next();
            // The match is case-sensitive; the method returns -1 when no title matches.
            if (nextTitle.equals(title)) {
                return idx;
            }
            idx++;
        }

        return -1;
    }

    public void setRoot(FPMIApp root) {
        // Detach from the previous root so its desktop events stop reaching this menu.
        if (this.root != null) {
            this.root.removeDesktopListener(this);
        }

        clear();

        this.root = root;

        if (root != null) {
            root.addDesktopListener(this);

            for (JInternalFrame frame : root.getAllFrames()) {
                addFrame(frame);
            }

            // Mirror the root's current selection in the radio group and the Close label.
            JInternalFrame selected = root.getSelectedFrame();
            if (selected != null) {
                setSelectedFrame(selected);
            }
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        try {
            if (evt.getPropertyName().equals("title")) {
                // Only renames from a non-null title of a tracked frame are handled; the frame is
                // already in the map, so indexOf ranks it under its new title.
                if (evt.getOldValue() != null) {
                    if (windows.containsKey(evt.getSource())) {
                        log.debugf("name change \"%s\" => \"%s\"", evt.getOldValue(), evt.getNewValue());
                        //item.title changed, try to reinsert into the correct location
                        String newTitle = evt.getNewValue() == null ? "" : evt.getNewValue().toString();
                        FrameMenuItem item = windows.get(evt.getSource());
                        if (item != null) {
                            // The item is taken out before being inserted again at its new rank.
                            this.remove(item.menuItem);
                            item.menuItem.setText(newTitle);
                            // A blank title gets the same fixed 50x22 size that FrameMenuItem
                            // gives it.
                            if (newTitle.equals("")) {
                                item.menuItem.setPreferredSize(new Dimension(50, 22));
                            }
                            int index = MENU_OFFSET + indexOf(newTitle);
                            this.insert(item.menuItem, index);

                            // Selecting the frame again refreshes the Close label with the new
                            // title.
                            if (selectedFrame == item.frame) {
                                setSelectedFrame(item.frame);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            ErrorUtil.showError("Error in Windows menu.", e);
        }
    }

    public JInternalFrame getSelectedFrame() {
        return selectedFrame;
    }

    public void setSelectedFrame(JInternalFrame selectedFrame) {
        log.debugf("setSelectedFrame(\"%s\")", selectedFrame == null ? "null" : selectedFrame.getTitle());
        this.selectedFrame = selectedFrame;
        // In runtime mode Close also requires the frame to be closable; in other modes any
        // selected frame enables it.
        if (FPMISystem.getMode() == FPMISystem.Mode.RUNTIME) {
            actClose.setEnabled(selectedFrame != null && selectedFrame.isClosable());
        } else {
            actClose.setEnabled(selectedFrame != null);
        }

        if (selectedFrame != null) {
            FrameMenuItem item = windows.get(selectedFrame);
            if (item != null) {
                item.menuItem.setSelected(true);
            }

            // The label names the selected window, using its title as the argument of the
            // translation key.
            actClose.putValue(Action.NAME,
                    TranslationUtils._t("fpmi.WindowsMenu.CloseNamedWindow.Name", selectedFrame.getTitle()));
        } else {
            actClose.putValue(Action.NAME, TranslationUtils._t("words.close"));
        }
    }

    public void windowClosed(InternalFrameEvent ife) {
        try {
            // Both windowClosed and windowRemoved drop the item; any error is shown in an error
            // dialog.
            removeFrame((JInternalFrame) ife.getSource());
        }
        catch (Exception e) {
            ErrorUtil.showError("Error in Windows menu.", e);
        }
    }

    public void windowClosing(InternalFrameEvent ife) {
    }

    public void windowRemoved(InternalFrameEvent ife) {
        try {
            removeFrame((JInternalFrame) ife.getSource());
        }
        catch (Exception e) {
            ErrorUtil.showError("Error in Windows menu.", e);
        }
    }

    public void windowGainedFocus(InternalFrameEvent ife) {
        try {
            JInternalFrame frame = (JInternalFrame) ife.getSource();
            // A frame that gains focus before it is tracked is added first, so the radio selection
            // has an item to select.
            if (!windows.containsKey(frame)) {
                addFrame(frame);
            }
            setSelectedFrame(frame);
        }
        catch (Exception e) {
            ErrorUtil.showError("Error in Windows menu.", e);
        }
    }

    public void windowLostFocus(InternalFrameEvent ife) {
        try {
            JInternalFrame frame = (JInternalFrame) ife.getSource();
            // Only clears the selection if the frame losing focus is the selected one, so focus
            // moving to another frame keeps that frame's selection.
            if (selectedFrame == frame) {
                setSelectedFrame(null);
            }
        }
        catch (Exception e) {
            ErrorUtil.showError("Error in Windows menu.", e);
        }
    }

    public void windowOpened(InternalFrameEvent ife) {
        try {
            JInternalFrame frame = (JInternalFrame) ife.getSource();
            addFrame(frame);
        }
        catch (Exception e) {
            ErrorUtil.showError("Error in Windows menu.", e);
        }
    }

    public void windowResized(InternalFrameEvent ife) {
    }


    /**
     * Pairs a frame with its radio item; all items share the menu's ButtonGroup, so only one item
     * shows as selected.
     */
    private static class FrameMenuItem {
        JInternalFrame frame;
        JRadioButtonMenuItem menuItem;

        FrameMenuItem(final JInternalFrame frame) {
            this.frame = frame;
            this.menuItem = new JRadioButtonMenuItem(frame.getTitle());
            if (StringUtils.isBlank(frame.getTitle())) {
                menuItem.setPreferredSize(new Dimension(50, 22));
            }

            // Clicking the item selects its frame; a veto is ignored and leaves the current
            // selection unchanged.
            this.menuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        frame.setSelected(true);
                    }
                    catch (PropertyVetoException e1) {
                        //swallow
                    }
                }
            });
        }
    }

}
