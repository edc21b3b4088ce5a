package com.garvozo.factorypmi.designer.workspace;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.binding.Adapter;
import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.DefaultInteractionController;
import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.InteractionDescriptor;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.application.binding.PropertyKey;
import com.garvozo.factorypmi.application.components.util.FPMILayout;
import com.garvozo.factorypmi.designer.workspace.tools.PasteTool;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.vision.api.client.components.model.SelfBinder;
import com.garvozo.vision.api.client.components.model.TopLevelContainer;
import com.garvozo.vision.api.client.components.model.VisionContainer;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.geom.Rectangle2D;
import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Copy, cut, paste, delete and duplicate for the window workspace.
 * <p>
 * A copy is XML made by the designer's serializer: the selected components, then an interaction
 * controller holding the adapters (bindings, event handlers) of the components and everything in
 * them. A binding whose source is not among the copied components keeps the source as a path, which
 * a paste looks up again in the window pasted into; one it can't find there is left out.
 * <p>
 * A paste is started first (the components are read from the XML) and then placed into a
 * container: at once, or, for an interactive paste, where the user clicks with the paste tool.
 * Pasting keeps the components' arrangement, with their top-left corner at the point given; each
 * paste and delete is one undoable step.
 */
public class CopyPasteHandler {
    private static final Logger log = Logger.getLogger("Vision.CopyPaste");

    /** Root attribute marking the XML as copied components. */
    private static final String CLIPBOARD_MARK = "vision-clipboard";
    private static final String CLIPBOARD_KIND = "components";

    /** The clipboard used where there is no system clipboard (headless). */
    private static final Clipboard LOCAL_CLIPBOARD = new Clipboard("vision");

    private final WindowWorkspace workspace;
    /**
     * Copy-on-write lets a listener add listeners during a notification without a
     * ConcurrentModificationException.
     */
    private final List<CopyPasteListener> listeners = new CopyOnWriteArrayList<>();

    /** The XML of the pending paste, read again for each placement. */
    private String pendingXml;
    /** The pending paste's components and adapters, from a format that can't be read twice. */
    private Pending pendingLegacy;

    public CopyPasteHandler(WindowWorkspace workspace) {
        this.workspace = workspace;
    }

    public void addCopyPasteListener(CopyPasteListener listener) {
        listeners.add(listener);
    }

    // ---- the selection ----

    /** The selected components that can be copied or deleted: not windows or their root containers. */
    private List<JComponent> copyableSelection() {
        List<JComponent> items = new ArrayList<>();
        for (JComponent c : workspace.getSelectedItems()) {
            // The parent must be a VisionContainer, because delete and duplicate cast it to one.
            if (!(c instanceof TopLevelContainer) && !isRootContainer(c) && c.getParent() instanceof VisionContainer) {
                items.add(c);
            }
        }
        // A component whose container is also selected goes with its container.
        List<JComponent> top = new ArrayList<>();
        // A child copied with its container and again on its own would be written, and pasted,
        // twice.
        for (JComponent c : items) {
            boolean nested = false;
            for (JComponent other : items) {
                if (other != c && other.isAncestorOf(c)) {
                    nested = true;
                    break;
                }
            }
            if (!nested) {
                top.add(c);
            }
        }
        return top;
    }

    private static boolean isRootContainer(JComponent c) {
        FPMIWindow window = IgnitionSwingUtilities.getAncestorOfClass(FPMIWindow.class, c);
        return window != null && window.getRootContainer() == c;
    }

    public boolean canCopy() {
        return !copyableSelection().isEmpty();
    }

    public boolean canDelete() {
        return !copyableSelection().isEmpty();
    }

    public boolean canPaste(Transferable data) {
        if (workspace.getSelectedContainer() == null || data == null || !data.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            return false;
        }
        try {
            String s = (String) data.getTransferData(DataFlavor.stringFlavor);
            return isCopiedComponents(s);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isCopiedComponents(String xml) {
        // This is a plain text test, with no parsing: any string containing
        // vision-clipboard="components" counts.
        return xml != null && xml.contains(CLIPBOARD_MARK + "=\"" + CLIPBOARD_KIND + "\"");
    }

    // ---- copy, cut, delete ----

    /**
     * Puts the copyable selection on the clipboard and tells the listeners; null (and listeners
     * told null) when there is nothing to copy or it can't be serialized.
     */
    public Transferable doCopy() {
        String xml = serialize(copyableSelection());
        StringSelection selection = null;
        if (xml != null) {
            selection = new StringSelection(xml);
            // The selection acts as its own clipboard owner.
            clipboard().setContents(selection, selection);
        }
        for (CopyPasteListener l : listeners) {
            l.copyPerformed(xml);
        }
        return selection;
    }

    public Transferable doCut() {
        List<JComponent> items = copyableSelection();
        String xml = serialize(items);
        StringSelection selection = null;
        if (xml != null) {
            selection = new StringSelection(xml);
            clipboard().setContents(selection, selection);
            // items is non-empty here, because serialize returns null for an empty list. A cut
            // never asks for confirmation and is always one "Cut" undo step.
            TopLevelContainer window = IgnitionSwingUtilities.getAncestorOfClass(TopLevelContainer.class, items.get(0));
            doDeleteImpl(window, items, items, false, true, "Cut");
        }
        for (CopyPasteListener l : listeners) {
            l.cutPerformed(xml);
        }
        return selection;
    }

    public void doDelete() {
        List<JComponent> items = copyableSelection();
        if (!items.isEmpty()) {
            TopLevelContainer window = IgnitionSwingUtilities.getAncestorOfClass(TopLevelContainer.class, items.get(0));
            doDeleteImpl(window, items, items, true, true);
        }
    }

    /**
     * Deletes components from the window.
     *
     * @param window   the window (or template) of the components
     * @param topLevel the components to take out of their containers
     * @param affected every component the delete concerns, the top-level ones and any others; with
     *                 confirm set, bindings of components outside this list that read one of these
     *                 are reported before anything is deleted
     * @param confirm  whether to ask before a delete that breaks bindings
     * @param addUndo  whether to record the delete with the undo manager; either way the undo step
     *                 is returned (null when nothing was deleted)
     */
    public UndoManager.UndoAction doDeleteImpl(TopLevelContainer window, List<JComponent> topLevel,
                                                List<JComponent> affected, boolean confirm, boolean addUndo) {
        return doDeleteImpl(window, topLevel, affected, confirm, addUndo, "Delete");
    }

    private UndoManager.UndoAction doDeleteImpl(TopLevelContainer window, List<JComponent> topLevel,
                                                 List<JComponent> affected, boolean confirm, boolean addUndo, String verb) {
        if (topLevel == null || topLevel.isEmpty()) {
            return null;
        }
        if (confirm && window != null && breaksBindings(window, affected)) {
            Boolean ok = ErrorUtil.showConfirm("Other components are bound to the components being deleted. "
                + "Delete them anyway?", "Confirm Delete");
            if (!Boolean.TRUE.equals(ok)) {
                return null;
            }
        }
        // Parents are read before execute, while the components are still in them. The list lines
        // up with topLevel by index.
        List<VisionContainer> parents = new ArrayList<>();
        for (JComponent c : topLevel) {
            parents.add((VisionContainer) c.getParent());
        }
        DeleteOrAddUndoAction action = new DeleteOrAddUndoAction(workspace, null, new ArrayList<>(topLevel), parents, verb, false);
        action.execute();
        if (addUndo) {
            UndoManager.getInstance().add(action);
        }
        return action;
    }

    /** Whether a component outside the deleted ones has a binding that reads one of them. */
    private static boolean breaksBindings(TopLevelContainer window, List<JComponent> deleted) {
        // Whole subtrees count as deleted, so a binding from one deleted component to another is
        // not reported.
        List<JComponent> all = new ArrayList<>();
        for (JComponent c : deleted) {
            collect(c, all);
        }
        InteractionController ic = window.getInteractionController();
        for (JComponent c : all) {
            for (InteractionDescriptor id : ic.getInteractionDescriptorsWithSource(c)) {
                Component target = id.getAdapter() == null ? null : id.getAdapter().getTarget();
                if (target != null && !all.contains(target)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void collect(JComponent c, List<JComponent> into) {
        into.add(c);
        for (Component child : c.getComponents()) {
            if (child instanceof JComponent) {
                collect((JComponent) child, into);
            }
        }
    }

    // ---- serialization ----

    /** The components and their adapters as XML, or null when there are none or they can't be written. */
    private String serialize(List<JComponent> items) {
        if (items.isEmpty()) {
            return null;
        }
        BindingRoot root = IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, items.get(0));
        List<JComponent> all = new ArrayList<>();
        for (JComponent c : items) {
            collect(c, all);
        }

        DefaultInteractionController adapters = new DefaultInteractionController();
        HashMap<PropertyKey, PropertyAdapter> propertyAdapters = new HashMap<>();
        HashMap<Component, List<Adapter>> generalAdapters = new HashMap<>();
        List<InteractionDescriptor> madeSymbolic = new ArrayList<>();
        // With no binding root above the selection, the components are copied without any
        // adapters.
        if (root != null) {
            for (JComponent c : all) {
                for (Adapter a : root.getInteractionController().getAllAdaptersForTarget(c)) {
                    for (InteractionDescriptor id : a.getInteractions()) {
                        // Only descriptors not already written as paths are switched and recorded,
                        // so the finally block restores exactly what this copy changed and leaves
                        // every other binding as it was.
                        if (id.getSource() != null && !all.contains(id.getSource()) && !id.isSerializeSymbolically()) {
                            // the source stays behind: it is written as its path
                            id._setSymbolicSourcePath(root.getPathForComponent(id.getSource()));
                            id.setSerializeSymbolically(true);
                            madeSymbolic.add(id);
                        }
                    }
                    if (a instanceof PropertyAdapter) {
                        PropertyAdapter pa = (PropertyAdapter) a;
                        // There is one property adapter per target component and property. A
                        // second adapter for the same key replaces the first.
                        propertyAdapters.put(new PropertyKey(c, pa.getTargetPropertyName()), pa);
                    } else {
                        generalAdapters.computeIfAbsent(c, k -> new ArrayList<>()).add(a);
                    }
                }
            }
        }
        adapters.setPropertyAdapters(propertyAdapters);
        adapters.setGeneralAdapters(generalAdapters);

        try {
            XMLSerializer serializer = workspace.getDesignerContext().createSerializer();
            // isCopiedComponents looks for this attribute. The list is written before the
            // controller, so a paste reads the roots as [components, controller].
            serializer.addRootAttribute(CLIPBOARD_MARK, CLIPBOARD_KIND);
            serializer.addObject(new ArrayList<>(items));
            serializer.addObject(adapters);
            return serializer.serializeXML();
        } catch (SerializationException e) {
            ErrorUtil.showError("Unable to copy the components.", e);
            return null;
        } finally {
            // Runs on success and on failure alike. Without it, the window's live bindings would
            // keep the path form after the copy.
            for (InteractionDescriptor id : madeSymbolic) {
                id.setSerializeSymbolically(false);
                id._setSymbolicSourcePath(null);
            }
        }
    }

    /** What a paste puts into a container: the components and their adapters. */
    private static class Pending {
        final List<JComponent> components = new ArrayList<>();
        /**
         * Each entry is {target component, adapter}.
         */
        final List<Object[]> adapters = new ArrayList<>();
    }

    /** Reads copied components (and the adapters that come with them) from the roots of a document. */
    private static Pending fromRoots(List<?> roots) {
        Pending p = new Pending();
        for (Object o : roots) {
            addRoot(p, o);
        }
        return p;
    }

    private static void addRoot(Pending p, Object o) {
        // Collections and arrays are flattened, so the list written by serialize yields its
        // components one by one.
        if (o instanceof Collection) {
            for (Object item : (Collection<?>) o) {
                addRoot(p, item);
            }
        } else if (o instanceof Object[]) {
            for (Object item : (Object[]) o) {
                addRoot(p, item);
            }
        } else if (o instanceof DefaultInteractionController) {
            DefaultInteractionController ic = (DefaultInteractionController) o;
            if (ic.getPropertyAdapters() != null) {
                for (PropertyAdapter pa : ic.getPropertyAdapters().values()) {
                    p.adapters.add(new Object[]{pa.getTarget(), pa});
                }
            }
            if (ic.getGeneralAdapters() != null) {
                for (Map.Entry<Component, List<Adapter>> e : ic.getGeneralAdapters().entrySet()) {
                    for (Adapter a : e.getValue()) {
                        p.adapters.add(new Object[]{e.getKey(), a});
                    }
                }
            }
        } else if (o instanceof FPMIWindow) {
            // a copied window gives the contents of its root container, with its adapters
            FPMIWindow window = (FPMIWindow) o;
            // This branch comes before the JComponent one, so a window is never pasted as a
            // component itself.
            for (Component c : window.getRootContainer().getComponents()) {
                if (c instanceof JComponent) {
                    p.components.add((JComponent) c);
                }
            }
            addRoot(p, window.getInteractionController());
        } else if (o instanceof JComponent) {
            p.components.add((JComponent) o);
        }
    }

    private Pending read(String xml) throws SerializationException {
        XMLDeserializer deserializer = workspace.getDesignerContext().createDeserializer();
        List<Object> roots = deserializer.deserialize(xml.getBytes(StandardCharsets.UTF_8)).getRootObjects();
        return fromRoots(roots);
    }

    // ---- paste ----

    private static Clipboard clipboard() {
        if (!GraphicsEnvironment.isHeadless()) {
            try {
                // getSystemClipboard can throw HeadlessException or SecurityException, and both
                // are RuntimeExceptions.
                return Toolkit.getDefaultToolkit().getSystemClipboard();
            } catch (RuntimeException e) {
                // no system clipboard here: the local one serves
            }
        }
        return LOCAL_CLIPBOARD;
    }

    /** Starts a paste of what is on the clipboard. */
    public void startPaste(boolean interactive) {
        try {
            // Content that is not text, or any read error, ends with the pending paste cancelled.
            Transferable t = clipboard().getContents(null);
            if (t != null && t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                startPaste((String) t.getTransferData(DataFlavor.stringFlavor), interactive);
                return;
            }
        } catch (Exception e) {
            log.warn("Unable to read the clipboard", e);
        }
        cancelPaste();
    }

    /**
     * Starts a paste of copied components. An interactive paste waits for a click in a window (the
     * paste tool); otherwise the caller places it with doPaste.
     */
    public void startPaste(String xml, boolean interactive) {
        // Cancelling first means a string that is not copied components still ends an earlier
        // pending paste.
        cancelPaste();
        if (!isCopiedComponents(xml)) {
            return;
        }
        pendingXml = xml;
        started(interactive);
    }

    /**
     * Starts a paste of components exported in the older document format, where type says whether
     * the document holds "windows" (whose contents are pasted) or "components".
     */
    public void startPaste(InputStream in, String type, boolean interactive) {
        cancelPaste();
        try {
            byte[] bytes = IOUtils.toByteArray(in);
            List<Object> roots = workspace.getDesignerContext().createDeserializer().deserialize(bytes).getRootObjects();
            Pending p = fromRoots(roots);
            // For "components", any window in the document is skipped along with its adapters.
            // Lists and controllers are still read through addRoot.
            if (!"windows".equals(type)) {
                // only the components themselves, not the contents of any window in the document
                p = new Pending();
                for (Object o : roots) {
                    if (o instanceof JComponent && !(o instanceof FPMIWindow)) {
                        p.components.add((JComponent) o);
                    } else if (!(o instanceof FPMIWindow)) {
                        addRoot(p, o);
                    }
                }
            }
            pendingLegacy = p;
            started(interactive);
        } catch (IOException | SerializationException e) {
            ErrorUtil.showError("Unable to read the components to paste.", e);
        }
    }

    /**
     * Starts a paste of components written with java.beans.XMLEncoder: a window (whose contents are
     * pasted) or components.
     */
    public void startLegacyPaste(String xml, boolean window, boolean interactive) {
        cancelPaste();
        List<Object> roots = new ArrayList<>();
        // A problem with a single element goes to this listener and is logged, and decoding
        // carries on.
        try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
            null, e -> log.warn("Problem reading the components to paste", e), CopyPasteHandler.class.getClassLoader())) {
            // XMLDecoder.readObject throws ArrayIndexOutOfBoundsException once the objects run
            // out, and that is what ends this loop.
            while (true) {
                roots.add(decoder.readObject());
            }
        } catch (ArrayIndexOutOfBoundsException end) {
            // the decoder has no more objects
        }
        Pending p = fromRoots(roots);
        if (!window) {
            p.components.removeIf(c -> c instanceof FPMIWindow);
        }
        pendingLegacy = p;
        started(interactive);
    }

    private void started(boolean interactive) {
        if (interactive) {
            workspace.setCurrentTool(new PasteTool(this));
        }
        workspace.getHandler().cancelPaste.setEnabled(true);
    }

    public boolean isPastePending() {
        return pendingXml != null || pendingLegacy != null;
    }

    public void cancelPaste() {
        pendingXml = null;
        pendingLegacy = null;
        // With no handler there is no cancel action to disable.
        if (workspace.getHandler() != null) {
            workspace.getHandler().cancelPaste.setEnabled(false);
        }
        if (workspace.getCurrentTool() instanceof PasteTool) {
            workspace.setCurrentTool(workspace.getSelectionTool());
        }
    }

    /** Pastes the pending components into the container; the paste is then over. */
    public void doPaste(VisionContainer container, Point location) {
        doPaste(container, location, false);
    }

    /**
     * Pastes the pending components into the container, their top-left corner at the location
     * (container coordinates), or where they were copied from when the location is null.
     *
     * @param keepPending whether the same components can be pasted again (the paste tool stays on)
     */
    public void doPaste(VisionContainer container, Point location, boolean keepPending) {
        if (!isPastePending() || container == null) {
            return;
        }
        Pending p;
        try {
            // The XML is read anew for each placement and gives fresh components, so it can be
            // placed again and again. A legacy Pending holds the component objects themselves, and
            // each of those can sit in only one container.
            if (pendingXml != null) {
                p = read(pendingXml);
            } else {
                p = pendingLegacy;
                // these components can only be placed once
                keepPending = false;
            }
        } catch (SerializationException e) {
            ErrorUtil.showError("Unable to read the components to paste.", e);
            cancelPaste();
            return;
        }
        // The pending paste is cleared before placing, so it ends even if placing fails.
        if (!keepPending) {
            pendingXml = null;
            pendingLegacy = null;
            workspace.getHandler().cancelPaste.setEnabled(false);
        }
        // With nothing to place, the paste ends without an undo step.
        if (p.components.isEmpty()) {
            return;
        }
        List<JComponent> pasted = place(container, p, location);
        DeleteOrAddUndoAction undo = new DeleteOrAddUndoAction(workspace, container, pasted, null, "Paste", true);
        UndoManager.getInstance().add(undo);
        workspace.setSelectedItems(pasted);
    }

    /** Adds the components to the container, then registers their adapters with its binding root. */
    private List<JComponent> place(VisionContainer container, Pending p, Point location) {
        // This needs at least one component, or union stays null. Example: two 20x20 components at
        // (40,30) and (100,80) give a union from (40,30) to (120,100). A location of (10,10) then
        // gives dx = -30 and dy = -20.
        Rectangle2D union = null;
        for (JComponent c : p.components) {
            Rectangle2D b = FPMILayout.getBounds(c);
            if (union == null) {
                union = new Rectangle2D.Double(b.getX(), b.getY(), b.getWidth(), b.getHeight());
            } else {
                union.add(b);
            }
        }
        double dx = location == null ? 0 : location.x - union.getX();
        double dy = location == null ? 0 : location.y - union.getY();

        // This is the container itself when it is a binding root, otherwise its nearest
        // binding-root ancestor. With neither, no bindings are installed and no adapters are
        // added.
        BindingRoot root = container instanceof BindingRoot ? (BindingRoot) container
            : IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, (Component) container);

        // Added back to front: each add goes in front of the ones before, so the copied stacking
        // order is kept.
        List<JComponent> pasted = new ArrayList<>(p.components);
        for (int i = pasted.size() - 1; i >= 0; i--) {
            JComponent c = pasted.get(i);
            Rectangle2D b = FPMILayout.getBounds(c);
            Rectangle2D moved = new Rectangle2D.Double(b.getX() + dx, b.getY() + dy, b.getWidth(), b.getHeight());
            FPMILayout.setBounds(c, moved);
            FPMILayout.setPreferredBounds(c, moved);
            // A self-binding component installs its bindings into the target root before it is
            // added.
            if (c instanceof SelfBinder && root != null) {
                ((SelfBinder) c).installBindings(root.getInteractionController());
            }
            workspace.getLayoutManipulator().add(container, c);
        }

        // An adapter with a path source missing from this window is dropped, not kept unresolved.
        // The identity map counts each dropped adapter once, however many pairs carry it.
        if (root != null) {
            Map<Object, Boolean> dropped = new IdentityHashMap<>();
            for (Object[] pair : p.adapters) {
                Adapter a = (Adapter) pair[1];
                if (resolveSources(root, a)) {
                    root.getInteractionController().addAdapter((Component) pair[0], a);
                } else {
                    dropped.put(a, Boolean.TRUE);
                }
            }
            if (!dropped.isEmpty()) {
                log.info(dropped.size() + " pasted binding(s) refer to components that are not in this window; left out.");
            }
        }
        return pasted;
    }

    /**
     * Finds the sources that were written as paths in the window pasted into; false when one is
     * not there.
     */
    private static boolean resolveSources(BindingRoot root, Adapter a) {
        for (InteractionDescriptor id : a.getInteractions()) {
            // This also catches a descriptor that has no source but does have a path, even when
            // its flag is off.
            if (id.isSerializeSymbolically() || (id.getSource() == null && id._getSymbolicSourcePath() != null)) {
                Component source = root.getComponentForPath(id._getSymbolicSourcePath());
                if (source == null) {
                    return false;
                }
                id.setSource(source);
                id.setSerializeSymbolically(false);
                id._setSymbolicSourcePath(null);
            }
        }
        return true;
    }

    /** Pastes a copy of each group of selected siblings into their container, 10 pixels down and right. */
    public void doDuplicateSelection() {
        // LinkedHashMap keeps the groups in selection order. Each group becomes its own undo step.
        Map<VisionContainer, List<JComponent>> byParent = new LinkedHashMap<>();
        for (JComponent c : copyableSelection()) {
            byParent.computeIfAbsent((VisionContainer) c.getParent(), k -> new ArrayList<>()).add(c);
        }
        List<JComponent> copies = new ArrayList<>();
        for (Map.Entry<VisionContainer, List<JComponent>> e : byParent.entrySet()) {
            String xml = serialize(e.getValue());
            // serialize has already shown the error for this group.
            if (xml == null) {
                continue;
            }
            Rectangle2D union = null;
            for (JComponent c : e.getValue()) {
                Rectangle2D b = FPMILayout.getBounds(c);
                if (union == null) {
                    union = new Rectangle2D.Double(b.getX(), b.getY(), b.getWidth(), b.getHeight());
                } else {
                    union.add(b);
                }
            }
            try {
                // The position is rounded: a group whose union starts at (40.4, 30) is placed at
                // (50, 40).
                List<JComponent> pasted = place(e.getKey(), read(xml),
                    new Point((int) Math.round(union.getX()) + 10, (int) Math.round(union.getY()) + 10));
                UndoManager.getInstance().add(new DeleteOrAddUndoAction(workspace, e.getKey(), pasted, null, "Duplicate", true));
                copies.addAll(pasted);
            } catch (SerializationException ex) {
                ErrorUtil.showError("Unable to duplicate the components.", ex);
            }
        }
        if (!copies.isEmpty()) {
            workspace.setSelectedItems(copies);
        }
    }

    /** Starts a paste of the data, placed by a click in a window; false when it holds no components. */
    public boolean doPasteImpl(Transferable data) {
        if (!canPaste(data)) {
            return false;
        }
        try {
            startPaste((String) data.getTransferData(DataFlavor.stringFlavor), true);
        } catch (Exception e) {
            ErrorUtil.showError("Unable to paste.", e);
            return false;
        }
        // startPaste returns quietly when the XML is not copied components, so the pending state
        // tells whether a paste began.
        return isPastePending();
    }
}
