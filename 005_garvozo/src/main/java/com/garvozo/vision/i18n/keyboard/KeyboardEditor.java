/*
 * Runs the Designer's singleton window for viewing and editing touchscreen keyboard layouts and
 * sends the resulting changes to the Gateway. Built-in system layouts are listed read-only above a
 * separator, with user layouts below it. Each layout is wrapped with its own JSON document model
 * and add, duplicate, remove, import and edit state flags. Picking a row in the list swaps that
 * model into the JSON editor, and edits flow back through property-change events that repaint the
 * row. On OK the list model folds every wrapper's flags, plus the ids it removed, into one
 * added/updated/deleted diff for a single RPC call.
 */
package com.garvozo.vision.i18n.keyboard;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.jsonedit.DocumentModel;
import com.garvozo.ignition.client.jsonedit.DocumentNode;
import com.garvozo.ignition.client.jsonedit.JsonEditor;
import com.garvozo.ignition.client.jsonedit.JsonEditorErrorLabel;
import com.garvozo.ignition.client.jsonedit.NodeType;
import com.garvozo.ignition.client.jsonedit.ReadOnlyDocumentModel;
import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.stream.JsonWriter;
import com.garvozo.ignition.common.i18n.keyboard.KeyboardLayout;
import com.garvozo.ignition.common.i18n.keyboard.KeyboardLayoutDiff;
import com.garvozo.ignition.common.i18n.keyboard.SystemKey;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.NameUtil;
import com.garvozo.ignition.designer.gui.BrandedFrame;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.vision.client.touchscreen.InternationalKeypadDialog;
import com.garvozo.vision.client.touchscreen.KeyboardLayoutManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedWriter;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.NonNull;

public class KeyboardEditor extends BrandedFrame {

    /**
     * Shared window for showEditor; it is cleared on dispose, so the next call builds a fresh
     * editor that reloads layouts from KeyboardLayoutManager.
     */
    private static KeyboardEditor INSTANCE = null;
    /**
     * Lazily creates the window on first use, then re-centres it on the given parent and raises it
     * on every call, so repeated calls reuse one window and its unsaved edits.
     */
    public static synchronized void showEditor(Frame parentFrame) {
        if (INSTANCE == null) {
            INSTANCE = new KeyboardEditor();
        }
        CommonUI.centerComponent(INSTANCE, parentFrame);
        INSTANCE.setVisible(true);
        INSTANCE.toFront();
    }
    /**
     * Called from dispose so that a closed window, and its discarded edits, is never shown again.
     */
    private static synchronized void removeCachedInstance() {
        INSTANCE = null;
    }

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("KeyboardEditor");

    private final LayoutList layoutList;
    private final LayoutEditor editor;
    private WrappedKeyboardLayout currentLayout = null;

    private KeyboardEditor() {
        super("Touchscreen Keyboard Layouts");
        LOG.trace("Creating new editor");
        setLayout(new MigLayout("ins 6, fill"));
        setMinimumSize(new Dimension(400, 300));
        setPreferredSize(new Dimension(700, 500));
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        layoutList = new LayoutList();
        // Adjusting events are skipped so a drag across rows swaps the editor model once, when the
        // selection settles; selecting the null separator row passes null and disables the editor.
        layoutList.list.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                WrappedKeyboardLayout selectedKeyboard = layoutList.list.getSelectedValue();
                setCurrentLayout(selectedKeyboard);
            }
        });

        editor = new LayoutEditor();
        // Starts disabled because nothing is selected yet; setCurrentLayout enables it once a
        // layout row is chosen.
        editor.setEnabled(false);

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

        JPanel layoutsPanel = new JPanel(new MigLayout("ins 0"));
        layoutsPanel.add(HeaderLabel.forKey("fpmi.KeyboardEditor.ListHeader"), "wrap");
        layoutsPanel.add(layoutList, "push, grow");
        layoutsPanel.setMinimumSize(new Dimension(200, 300));

        JPanel editorPanel = new JPanel(new MigLayout("ins 0"));
        editorPanel.add(HeaderLabel.forKey("fpmi.KeyboardEditor.EditorHeader"), "pushx, growx");
        editorPanel.add(new JsonEditorErrorLabel(editor), "wrap");
        editorPanel.add(editor, "push, grow, span");

        splitPane.add(layoutsPanel);
        splitPane.add(editorPanel);
        add(splitPane, "push, grow, span");

        // add ok and cancel button
        JPanel buttonPanel = new JPanel(new MigLayout("ax right, ins 12"));

        JButton ok = new JButton(BundleUtil.i18n("words.ok"));
        Listen.toAction(ok, this::handleOk);
        rootPane.setDefaultButton(ok);
        buttonPanel.add(ok);

        JButton cancel = new JButton(BundleUtil.i18n("words.cancel"));
        // Cancel only closes the window; wrapper models live inside it, so pending edits are
        // dropped.
        Listen.toAction(cancel, this::dispose);
        buttonPanel.add(cancel);

        add(buttonPanel, "south");

        pack();
    }

    /**
     * Builds the diff first because each wrapper is re-parsed from its JSON document, and a
     * document that no longer parses makes getDiff throw before anything is sent.
     */
    private void handleOk() {
        KeyboardLayoutDiff diff;
        try {
            diff = layoutList.model.getDiff();
        } catch (JsonParseException ex) {
            ErrorUtil.showError(BundleUtil.i18n("fpmi.KeyboardEditor.ParseError"));
            return;
        }
        // Nothing added, edited or removed, so the window closes without asking or calling the
        // Gateway.
        if (diff.isEmpty()) {
            dispose();
            return;
        }
        Boolean userConfirm = ErrorUtil.showConfirm(
            BundleUtil.i18n("fpmi.KeyboardEditor.Confirm"), BundleUtil.i18n("phrase.AreYouSure")
        );
        // Only an explicit TRUE sends the diff; any other answer falls through to dispose without
        // sending anything.
        if (Boolean.TRUE.equals(userConfirm)) {
            try {
                PlatformRpcInstances.LOCALIZATION_RPC.updateKeyboardLayouts(diff);
            } catch (Exception e) {
                ErrorUtil.showError("Failed to send updated keyboard layouts to the Gateway", e);
                // Returning here keeps the window open after a failed send, so the user's edits
                // stay available for another try.
                return;
            }
        }
        dispose();
    }

    @Override
    public void dispose() {
        super.dispose();
        removeCachedInstance();
    }

    /**
     * Both branches install the wrapper's own model; mutability only decides whether Remove is
     * enabled, while read-only behaviour comes from the ReadOnlyDocumentModel the wrapper already
     * holds. A null wrapper, from an empty selection or the separator row, gets an empty read-only
     * model.
     */
    private void setCurrentLayout(WrappedKeyboardLayout wrapper) {
        if (wrapper != null) {
            if (wrapper.isMutable) {
                editor.setModel(wrapper.model);
                layoutList.remove.setEnabled(true);
            } else {
                editor.setModel(wrapper.model);
                layoutList.remove.setEnabled(false);
            }
            editor.setEnabled(true);
        } else {
            editor.setModel(new ReadOnlyDocumentModel());
            editor.setEnabled(false);
            layoutList.remove.setEnabled(false);
        }
        // Remembered so the Preview error message can name the layout being edited.
        currentLayout = wrapper;
    }

    private static class LayoutList extends JPanel {

        private final JList<WrappedKeyboardLayout> list; // will be wrapped in scrollpane
        private final Model model;
        private final Action remove;

        private LayoutList() {
            super(new BorderLayout());
            // Row order is system layouts, one null separator row, then user layouts; the
            // renderer, nameExists and getDiff all rely on null marking the separator.
            model = new Model(KeyboardLayoutManager.getSystemLayouts(), KeyboardLayoutManager.getUserLayouts());
            list = new JList<>(model);
            list.setCellRenderer(new Renderer());
            DefaultListSelectionModel selectionModel = new DefaultListSelectionModel();
            // Single selection keeps Remove, Duplicate and the editor tied to exactly one row.
            selectionModel.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
            list.setSelectionModel(selectionModel);

            JToolBar actions = new JToolBar(JToolBar.VERTICAL);
            actions.setFloatable(false);
            actions.setBorder(null);

            // Creates a blank layout with a random id, a unique name based on "keyboard", no key
            // rows and default labels for the five system keys. It is flagged mutable, new and
            // dirty, appended at the end, and selected so it opens in the editor at once.
            Action add = BaseAction.create(
                "Actions.Add", VectorIcons.get("add"),
                () -> {
                    var defaultLabels = new EnumMap<SystemKey, String>(SystemKey.class);
                    defaultLabels.put(SystemKey.BACKSPACE, "Backsp");
                    defaultLabels.put(SystemKey.CANCEL, "Cancel");
                    defaultLabels.put(SystemKey.SHIFT, "Shift");
                    defaultLabels.put(SystemKey.SPACE, "Space");
                    defaultLabels.put(SystemKey.SUBMIT, "Enter");
                    KeyboardLayout newLayout = new KeyboardLayout(
                        UUID.randomUUID(),
                        getNextName("keyboard"),
                        "Custom Keyboard",
                        "KB",
                        Collections.emptyList(),
                        Collections.emptyList(),
                        defaultLabels
                    );
                    WrappedKeyboardLayout addedLayout = new WrappedKeyboardLayout(newLayout, true, true, true);
                    model.addElement(addedLayout);
                    list.setSelectedIndex(model.size() - 1);
                }
            );
            actions.add(new JideToolbarButton(add));

            // Duplicates the selected layout under a unique name derived from its own. Copies are
            // always mutable and new even when the source is a read-only system layout, which is
            // how a built-in layout becomes editable. Nothing happens with no selection.
            Action copy = BaseAction.create(
                "Actions.Duplicate", VectorIcons.get("duplicate"),
                () -> {
                    WrappedKeyboardLayout selectedLayout = list.getSelectedValue();
                    if (selectedLayout != null) {
                        WrappedKeyboardLayout copiedLayout = new WrappedKeyboardLayout(
                            selectedLayout.toKeyboardLayout().copy(getNextName(selectedLayout.getLayoutName())),
                            true, true, false
                        );
                        model.addElement(copiedLayout);
                        list.setSelectedIndex(model.size() - 1);
                    }
                }
            );
            actions.add(new JideToolbarButton(copy));

            // Remove is only enabled for mutable rows, and Model.removeElementAt ignores immutable
            // ones. Selection then moves one row up: with rows [sysA, sysB, separator, user1],
            // removing user1 at index 3 selects index 2, the separator, which disables the editor.
            remove = BaseAction.create("Actions.Remove", VectorIcons.get("delete"), () -> {
                int selectedIndex = list.getSelectedIndex();
                model.removeElementAt(selectedIndex);
                list.setSelectedIndex(selectedIndex - 1);
            });
            actions.add(new JideToolbarButton(remove));

            actions.add(Box.createVerticalGlue());

            // Writes the keyboard layout JSON schema to a user-chosen file so layouts can be
            // written and checked outside the Designer. It is made deterministic and indented by
            // two spaces for stable, readable output.
            Action exportSchema = BaseAction.create("fpmi.Actions.KeyboardEditor.ExportSchema",
                    VectorIcons.get("schema"),
                    () -> {
                        JFileChooser exportChooser = new JFileChooser();
                        exportChooser.setFileFilter(new FileNameExtensionFilter("Schema JSON Files", "json"));
                        exportChooser.setSelectedFile(new File("keyboard_schema.json"));
                        int result = exportChooser.showSaveDialog(this);
                        if (result == JFileChooser.APPROVE_OPTION) {
                            Path selectedPath = exportChooser.getSelectedFile().toPath();
                            try {
                                JsonElement rawJson = KeyboardLayout.SCHEMA_JSON;
                                JsonElement sortedJson = JsonUtilities.createDeterministicCopy(rawJson);

                                try (
                                        BufferedWriter writer = Files.newBufferedWriter(selectedPath);
                                        JsonWriter jsonWriter = new JsonWriter(writer)
                                ) {
                                    jsonWriter.setIndent("  ");
                                    KeyboardLayout.GSON.toJson(sortedJson, jsonWriter);
                                }
                            } catch (Exception e) {
                                ErrorUtil.showError(e);
                            }
                        }
                }
            );
            actions.add(new JideToolbarButton(exportSchema));

            JScrollPane scrollPane = new JScrollPane(list);
            scrollPane.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 0, IgnitionLookAndFeel.Colors.Border));

            add(scrollPane, BorderLayout.CENTER);
            add(actions, BorderLayout.EAST);
        }

        /**
         * Candidates are built from the base name with a "_%d" suffix pattern and tested against
         * every named row in the list, so added, duplicated and imported layouts never share a
         * name with any listed layout.
         */
        private String getNextName(String name) {
            return NameUtil.nextName(
                NameUtil.BasicNameFactory.create(name, "_%d"),
                model::nameExists
            );
        }

        private static class Renderer extends DefaultListCellRenderer {

            /**
             * One separator component is reused for the single null row; its empty border adds 6
             * pixels of padding above and below the line.
             */
            private final JSeparator separator;

            private Renderer() {
                separator = new JSeparator();
                separator.setBorder(BorderFactory.createEmptyBorder(6, 0, 6, 0));
            }

            @Override
            public Component getListCellRendererComponent(
                JList<?> jList,
                Object value,
                int index,
                boolean selected,
                boolean focused
            ) {
                // The super call resets text, colours and font for each cell, so the styling below
                // never carries over from a previously rendered row.
                super.getListCellRendererComponent(jList, value, index, selected, focused);
                if (value instanceof WrappedKeyboardLayout wrapper) {
                    // Dirty is checked before new, so an edited new layout shows italic rather
                    // than bold; both get a trailing asterisk.
                    if (wrapper.isDirty) {
                        setText(wrapper.getLayoutName() + "*");
                        setFont(getFont().deriveFont(Font.ITALIC));
                    } else if (wrapper.isNew) {
                        setText(wrapper.getLayoutName() + "*");
                        setFont(getFont().deriveFont(Font.BOLD));
                    } else {
                        setText(wrapper.getLayoutName());
                        // Read-only system layouts are greyed only when unselected, so the
                        // selection highlight keeps its normal contrast.
                        if (!wrapper.isMutable && !selected) {
                            setForeground(IgnitionLookAndFeel.Colors.Base800);
                        }
                    }
                    return this;
                } else {
                    return separator;
                }
            }
        }

        private static class Model extends DefaultListModel<WrappedKeyboardLayout> implements PropertyChangeListener {

            /**
             * Ids of layouts removed from the list; passed unchanged into the diff as deletions.
             */
            private final Set<UUID> deleted = new HashSet<>();

            Model(List<KeyboardLayout> systemLayouts, List<KeyboardLayout> userLayouts) {
                for (KeyboardLayout systemLayout : systemLayouts) {
                    addElement(new WrappedKeyboardLayout(systemLayout));
                }
                addElement(null); // separator
                for (KeyboardLayout userLayout : userLayouts) {
                    addElement(new WrappedKeyboardLayout(userLayout, true, false, false));
                }
            }

            @Override
            public void addElement(WrappedKeyboardLayout element) {
                super.addElement(element);
                if (element != null) {
                    element.addPropertyChangeListener(this);
                }
            }

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                WrappedKeyboardLayout source = (WrappedKeyboardLayout) evt.getSource();
                int i = indexOf(source);
                fireContentsChanged(this, i, i);
            }

            @Override
            public void removeElementAt(int index) {
                WrappedKeyboardLayout wrapper = getElementAt(index);
                if (wrapper.isMutable) {
                    deleted.add(wrapper.toKeyboardLayout().id());
                    super.removeElementAt(index);
                }
            }

            /**
             * Skips the null separator row; the comparison is exact and case-sensitive.
             */
            boolean nameExists(@NonNull String suggested) {
                for (int i = 0; i < getSize(); i++) {
                    WrappedKeyboardLayout elementAt = getElementAt(i);
                    if (elementAt != null && suggested.equals(elementAt.getLayoutName())) {
                        return true;
                    }
                }
                return false;
            }

            /**
             * A new wrapper always goes into the added list even after edits; only pre-existing
             * user layouts that are dirty go into the update map, keyed by the id captured at wrap
             * time. Unchanged rows and the separator are left out. Each included wrapper is
             * re-parsed, so an unparseable document makes this method throw.
             */
            KeyboardLayoutDiff getDiff() {
                var added = new ArrayList<KeyboardLayout>();
                var updated = new HashMap<UUID, KeyboardLayout>();
                for (int i = 0; i < size(); i++) {
                    var wrapper = get(i);
                    if (wrapper != null) {
                        if (wrapper.isNew) {
                            added.add(wrapper.toKeyboardLayout());
                        } else if (wrapper.isDirty) {
                            updated.put(wrapper.id, wrapper.toKeyboardLayout());
                        }
                    }
                }
                KeyboardLayoutDiff diff = new KeyboardLayoutDiff(added, updated, deleted);
                LOG.debugf("Calculated diff: %s", diff);
                return diff;
            }
        }
    }

    private class LayoutEditor extends JsonEditor {

        /**
         * Commits and parses the current document before the dialog opens, so the suggested file
         * name is the layout's name plus ".json". Parse failure stops the export with an error.
         * The written file holds the layout as parsed before the dialog, made deterministic and
         * indented two spaces.
         */
        private final Action exportLayout = BaseAction.create(
            "Actions.Export", VectorIcons.get("export"),
            () -> {
                final JFileChooser exportChooser = new JFileChooser();
                // Any in-progress edit is committed and the layout parsed from the editor before
                // the dialog opens; if the document does not parse, the export does not start.
                commitEdit();
                final KeyboardLayout currentLayout;
                try {
                    currentLayout = getCurrentLayout();
                } catch (JsonParseException ex) {
                    ErrorUtil.showError(BundleUtil.i18n("fpmi.KeyboardEditor.ParseError"));
                    return;
                }
                exportChooser.setFileFilter(new FileNameExtensionFilter("Keyboard Layout JSON", "json"));
                exportChooser.setSelectedFile(new File(currentLayout.name() + ".json"));
                int result = exportChooser.showSaveDialog(KeyboardEditor.this);
                if (result == JFileChooser.APPROVE_OPTION) {
                    commitEdit();
                    Path selectedPath = exportChooser.getSelectedFile().toPath();
                    try {
                        JsonElement rawJson = KeyboardLayout.GSON.toJsonTree(currentLayout);
                        JsonElement sortedJson = JsonUtilities.createDeterministicCopy(rawJson);

                        // Write with indentation for readability
                        try (
                                BufferedWriter writer = Files.newBufferedWriter(selectedPath);
                                JsonWriter jsonWriter = new JsonWriter(writer)
                        ) {
                            jsonWriter.setIndent("  ");
                            KeyboardLayout.GSON.toJson(sortedJson, jsonWriter);
                        }
                    } catch (Exception e) {
                        ErrorUtil.showError(e);
                    }
                }
            }
        );

        /**
         * Reads a layout file and appends it as a mutable, new row renamed to a unique name, so it
         * cannot clash with existing names. The row is not selected, and any read or parse failure
         * shows an error without changing the list.
         */
        private final Action importLayout = BaseAction.create(
            "Actions.Import", VectorIcons.get("import"),
            () -> {
                JFileChooser importChooser = new JFileChooser();
                importChooser.setFileFilter(new FileNameExtensionFilter("Keyboard Layout JSON", "json"));
                int result = importChooser.showOpenDialog(KeyboardEditor.this);
                if (result == JFileChooser.APPROVE_OPTION) {
                    commitEdit();
                    Path selectedPath = importChooser.getSelectedFile().toPath();
                    try {
                        String keyboardJson = Files.readString(selectedPath);
                        KeyboardLayout importedLayout = KeyboardLayout.GSON.fromJson(keyboardJson, KeyboardLayout.class);
                        WrappedKeyboardLayout wrapper = new WrappedKeyboardLayout(
                            importedLayout.copy(layoutList.getNextName(importedLayout.name())), true, true, false
                        );
                        layoutList.model.addElement(wrapper);
                    } catch (Exception e) {
                        ErrorUtil.showError("Failed to import layout", e);
                    }
                }
            }
        );

        /**
         * Commits the current edit and parses the document before opening the alphanumeric keypad
         * with that layout. Any parse or display error is reported using the name of the currently
         * selected layout.
         */
        private final Action preview = BaseAction.create(
            "Actions.Preview", VectorIcons.get("preview"),
            () -> {
                try {
                    commitEdit();
                    KeyboardLayout previewLayout = getCurrentLayout();
                    InternationalKeypadDialog.showAlphaNumericDialog(KeyboardEditor.this, "", 12, false, previewLayout, false);
                } catch (Exception e) {
                    ErrorUtil.showError("Unable to display " + currentLayout.getLayoutName(), e);
                }
            }
        );

        public LayoutEditor() {
            // Starts on an empty read-only model until setCurrentLayout installs a layout's own
            // model.
            super(new ReadOnlyDocumentModel(), false);
            centerComponent().setBorder(BorderFactory.createMatteBorder(1, 1, 1, 0, IgnitionLookAndFeel.Colors.Border));

            JToolBar actions = new JToolBar(JToolBar.VERTICAL);
            actions.setFloatable(false);
            actions.setBorder(null);
            actions.add(new JideToolbarButton(exportLayout));
            actions.add(new JideToolbarButton(importLayout));
            actions.add(new JideToolbarButton(preview));
            add(actions, "East");
        }

        protected boolean isToolbarVisible() {
            return false;
        }

        /**
         * Keeps Export, Import and Preview enabled only while the editor is, so they are off
         * whenever no layout row is selected.
         */
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            exportLayout.setEnabled(enabled);
            importLayout.setEnabled(enabled);
            preview.setEnabled(enabled);
        }

        /**
         * Parses the JSON tree the editor currently shows; throws JsonParseException when the
         * edited document no longer matches the layout type.
         */
        private @NonNull KeyboardLayout getCurrentLayout() {
            return KeyboardLayout.GSON.fromJson(getJsonElement(), KeyboardLayout.class);
        }
    }

    /**
     * Holds one layout's document model and change state for the list. isMutable picks an editable
     * or read-only model, isNew marks rows created in this session, and isDirty marks edits;
     * Model.getDiff reads these to sort rows into added and updated.
     */
    private static final class WrappedKeyboardLayout {

        /**
         * Captured once at construction and used as the update key; the editable model below locks
         * the id value node so the document cannot drift from it.
         */
        private final UUID id;
        private final boolean isMutable;
        private final boolean isNew;
        private boolean isDirty;

        private final DocumentModel model;
        private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

        private WrappedKeyboardLayout(KeyboardLayout layout, boolean isMutable, boolean isNew, boolean isDirty) {
            this.id = layout.id();
            this.isMutable = isMutable;
            this.isNew = isNew;
            this.isDirty = isDirty;
            if (isMutable) {
                model = new DocumentModel(
                    DocumentModel.fromGson(KeyboardLayout.GSON.toJsonTree(layout)),
                    KeyboardLayout.SCHEMA
                ) {
                    public boolean isKeyEditable(DocumentNode node) { return isEditable(node); }
                    public boolean isValueEditable(DocumentNode node) { return isEditable(node); }
                    // Only value nodes keyed "id" are locked; every other node, including
                    // containers, stays editable.
                    private boolean isEditable(DocumentNode node) {
                        return node.getType() != NodeType.Value || !"id".equals(node.getKey());
                    }
                };
                // Relays validation results so the list model repaints the row when validation
                // changes.
                model.addPropertyChangeListener("validationResults", e -> pcs.firePropertyChange("validationResults", e.getOldValue(), e.getNewValue()));
                // Any node change other than validation results marks the wrapper dirty for good.
                // The fired event always goes from false to true, so it is never suppressed as
                // unchanged, even on later edits.
                model.addNodeChangeListener((node, propertyName, oldValue, newValue) -> {
                    if (!propertyName.equals("validationResults")) {
                        this.isDirty = true;
                        pcs.firePropertyChange("isDirty", false, true);
                    }
                });
                // Forwards edits to the top-level name value so the list label updates as the user
                // types. The old value is sent as null so every edit fires. A layout with no name
                // node at wrap time gets no such listener.
                model.getRoot().findChild("name").ifPresent(nameNode -> nameNode.addPropertyChangeListener(
                    "value",
                    (pce) -> pcs.firePropertyChange("name", null, pce.getNewValue())
                ));
            } else {
                model = new ReadOnlyDocumentModel(
                    DocumentModel.fromGson(KeyboardLayout.GSON.toJsonTree(layout)),
                    KeyboardLayout.SCHEMA
                );
            }
        }

        private WrappedKeyboardLayout(KeyboardLayout layout) {
            this(layout, false, false, false);
        }

        private void addPropertyChangeListener(PropertyChangeListener listener) {
            pcs.addPropertyChangeListener(listener);
        }

        /**
         * Re-parses the current document on every call rather than caching, so it always reflects
         * the latest edits and throws on an unparseable document.
         */
        public KeyboardLayout toKeyboardLayout() {
            return KeyboardLayout.GSON.fromJson(model.getAsJsonTree(), KeyboardLayout.class);
        }

        /**
         * Reads the name straight from the document, so it follows unsaved edits; returns null
         * when the document has no name node.
         */
        public String getLayoutName() {
            return model.getRoot().findChild("name")
                .map(DocumentNode::getValue)
                .map(Object::toString)
                .orElse(null)
            ;
        }
    }
}
