/*
 * Shows a dataset as a Swing combo box, turning each row into a selection with an int value, a
 * string value and a label, and exposing the selected value, string value and label as bound
 * properties. The selection setters look up a matching row. On a miss, strict selection mode
 * clears the selection and remembers the request so a later dataset can apply it, while the other
 * modes keep a custom selection that has no row. The inner model redoes this matching each time
 * the dataset is replaced. An action listener compares every new selection with the previous one
 * and fires property changes for the values that differ. The display mode swaps between the list
 * UI and a table popup UI, and the popup settings take effect only in table mode.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.StyleListener;
import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.binding.util.DynamicPropertyUtil;
import com.garvozo.factorypmi.application.components.border.TranslatableTitledBorder;
import com.garvozo.factorypmi.application.components.combobox.TableComboBoxPopup;
import com.garvozo.factorypmi.application.components.combobox.TableComboBoxUI;
import com.garvozo.factorypmi.application.components.overlay.OverlayUtility;
import com.garvozo.factorypmi.application.components.util.EventDelegateDispatcher;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.vision.api.client.binding.MutableDynamicPropertyProvider;
import com.garvozo.vision.api.client.binding.StyleProvider;
import com.garvozo.vision.api.client.components.model.EnabledEx;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropRenamed;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;
import com.garvozo.vision.api.client.components.model.VisionComponent;
import com.garvozo.vision.api.client.components.model.VisionContainer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListDataEvent;
import javax.swing.plaf.ComboBoxUI;

import org.apache.commons.lang3.StringUtils;
import org.python.core.PyIgnoreMethodTag;

/**
 * The renderer, the action listener and the typed getters all cast the selected item to
 * DataSetComboBoxModel.CBSelection, so the model installed in the constructor must keep holding
 * only those objects.
 */
@PropertyAmendments(
        removals = {
                @PropRemoved("opaque"),
                @PropRemoved("antialias")
        },
        renames = {
                @PropRenamed(oldName = "enabled",
                        newName = "componentEnabled")
        }
)
public class PMIComboBox extends JComboBox implements MutableDynamicPropertyProvider, StyleProvider, VisionComponent, EnabledEx, LocaleListener {
    // Selection-mode values, stored in selectionMode; setSelectionMode accepts only these three.
    public static final int MODE_STRICT = 0;
    public static final int MODE_LENIENT = 1;
    public static final int MODE_EDITABLE = 2;
    // Display-mode values for setMode; they share the numbers 0 and 1 with MODE_STRICT and
    // MODE_LENIENT but belong to the separate mode field.
    public static final int LIST = 0;
    public static final int TABLE = 1;
    public static final String LABEL_FORMAT = "Label.%d";

    // Decides how rows are keyed: INT_STR matches rows by the int in column 0, STR_STR by the
    // string in column 0.
    private enum ValueMode {INT_STR, STR_STR}

    // Hold the most recent value that failed to get assigned
    private DataSetComboBoxModel.CBSelection rememberFailedSelection = null;

    // Same object that the constructor passes to setModel, so this field and JComboBox's dataModel
    // refer to one model.
    protected DataSetComboBoxModel model;
    // Holds LIST or TABLE; its initial MODE_STRICT is 0, which equals LIST.
    private int mode = MODE_STRICT;
    private int selectionMode = MODE_LENIENT;

    // Read by DataSetListCellRenderer for highlighted rows; changing it repaints but fires no
    // property change.
    protected Color selectionBackground;
    static {
        // Key-selection time factor of 2s
       UIManager.put("ComboBox.timeFactor", 2000l);
    }

    // Captured in the constructor before any table UI is set, so setMode(LIST) can restore the
    // original look-and-feel UI.
    private ComboBoxUI oldUI = null;
    // Null except in TABLE mode; the table setters dereference it only after checking mode ==
    // TABLE.
    private TableComboBoxUI tableComboBoxUI;

    // The table setters store these only while in TABLE mode, so before that they keep their
    // defaults, which setMode(TABLE) then pushes into the new popup.
    private boolean showTableHeader = true;
    // Comma-separated column indexes; the default "0" hides the first column, which the model uses
    // as the value column.
    private String hideTableColumns = "0";
    private int maxTableWidth = 500;
    private int maxTableHeight = 100;

    // The dataset exactly as given; after a locale change the model is built from a translated
    // copy while this field keeps the untranslated data.
    protected Dataset data;

    // Registers the style listener first, so it sees the property changes fired by the setters
    // that follow, such as the background change.
    public PMIComboBox() {
        super(new DefaultComboBoxModel());
        styleListener = new StyleListener(this);
        addPropertyChangeListener(styleListener);
        selectionBackground = UIManager.getColor("ComboBox.selectionBackground");
        // Wraps the look-and-feel colour in a plain Color, because Swing replaces UIResource
        // colours on a UI update and a plain Color survives that.
        setBackground(new Color(UIManager.getColor("Panel.background").getRGB()));
        oldUI = getUI();

        // Default empty dataset with an Integer value column and a String label column.
        data = new BasicDataset(new String[]{"Value", "Label"}, new Class[]{Integer.class, String.class}, new Object[][]{});
        // Assigns the field and installs the model in one step, so both references name the same
        // model.
        setModel(model = new DataSetComboBoxModel(data));
        // The renderer must stay a JLabel, because getRendererAsLabel and the alignment and
        // row-height methods cast it to one.
        setRenderer(new DataSetListCellRenderer());
        setEditable(false);
        setPreferredSize(new Dimension(120, 24));

        // forward mouse events of the arrow button
        attachListener();

        // Remembers the last index and selection and fires the four selection properties from
        // them; PropertyChangeSupport skips any pair whose old and new values are equal, so
        // unchanged properties fire nothing.
        addActionListener(new ActionListener() {
            protected int lastSelectionIndex = -1;
            // Seeded with the sentinel that exists when the combo box is built; a later
            // setNoSelection does not update this copy.
            protected DataSetComboBoxModel.CBSelection lastSelection = model.noSelection;

            public void actionPerformed(ActionEvent e) {
                int oldIndex = lastSelectionIndex;
                DataSetComboBoxModel.CBSelection oldSelection = lastSelection;

                // Never null here, because the overridden setSelectedItem replaces null with the
                // model's sentinel.
                lastSelection = getSelectedItem();
                lastSelectionIndex = getSelectedIndex();
				firePropertyChange("selectedIndex", oldIndex, lastSelectionIndex);
                firePropertyChange("selectedValue", oldSelection.getValue(), lastSelection.getValue());
                firePropertyChange("selectedStringValue", oldSelection.getStringValue(), lastSelection.getStringValue());
                firePropertyChange("selectedLabel", oldSelection.getLabel(), lastSelection.getLabel());
            }
        });

    }

    // CBSelection.getLabel calls this on every read, so labels are translated when shown while the
    // row lookups compare the raw labels.
    protected String translateTerm(String term) {
        return TranslationUtils.t(this, term);
    }

    protected int cursorCode = 0;
    protected boolean antialias = false;

    public int getCursorCode() {
        return cursorCode;
    }

    // Accepts only the predefined AWT cursor range from DEFAULT_CURSOR through MOVE_CURSOR; any
    // other code is ignored and fires no event.
    public void setCursorCode(int cursorCode) {
        if (cursorCode >= Cursor.DEFAULT_CURSOR && cursorCode <= Cursor.MOVE_CURSOR) {
            int old = this.cursorCode;
            this.cursorCode = cursorCode;
            setCursor(Cursor.getPredefinedCursor(cursorCode));
            firePropertyChange("cursorCode", old, cursorCode);
        }
    }

    private boolean componentEnabled = true;

    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    // Stores the user-facing flag, then recomputes the real Swing enabled state, which also
    // depends on permissions.
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        evaluateEnabled();
    }

    // for EnabledEx interface
    public void evaluateEnabled() {
        // Enabled only when componentEnabled is true and the client property is not Boolean.TRUE;
        // for example, componentEnabled true with the property set to TRUE gives a disabled
        // component.
        boolean enabled = isComponentEnabled() && !(Boolean.TRUE.equals(getClientProperty("vision-disabled-permissions")));
        setEnabled(enabled);
    }

    public void setVisible(boolean visible) {
        boolean oldValue = isVisible();
        super.setVisible(visible);
        // Fires "visible" with the old and new state; an unchanged state fires nothing because the
        // values are equal.
        firePropertyChange("visible", oldValue, visible);
    }

    // Replaces JComboBox's logic. Null becomes the sentinel, so setSelectedIndex(-1), which
    // JComboBox turns into setSelectedItem(null), selects the no-selection entry. The model then
    // notifies item listeners, and an action event follows even when the item is unchanged.
    public void setSelectedItem(Object anObject) {
        if (anObject == null) anObject = model.noSelection;
        Object oldSelection = selectedItemReminder;
        dataModel.setSelectedItem(anObject);
        fireActionEvent();
    }

    // Runs for every model change event, including those fired by the model's setSelectedItem. A
    // selection made through setSelectedItem therefore reaches the action listener twice, and the
    // second pass finds nothing different and fires no property changes.
    public void contentsChanged(ListDataEvent e) {
        // Fire the action event so that selection changes caused by a new dataset reach the listeners
        fireActionEvent();
    }

    public void setToolTipText(String text) {
        // Null or empty text clears the tooltip, which in Swing also unregisters the component
        // from the tooltip manager.
        if (TypeUtilities.isNullOrEmpty(text)) {
            super.setToolTipText(null);
        }
        else {
            super.setToolTipText(text);
        }
    }

    public String getToolTipText() {
        // The raw text stays stored; the translation happens on each read, so a locale change
        // shows up without resetting the tooltip.
        return TranslationUtils.t(this, super.getToolTipText());
    }

    public boolean isAntialias() {
        // Reports true because paintComponent turns antialiasing on for every paint.
        return true;
    }

    public void setAntialias(boolean b) {

    }

    public int getMode() {
        return mode;
    }

    // TABLE builds a fresh TableComboBoxUI each time and re-applies the stored popup settings,
    // which the setters only accept once mode is TABLE. LIST restores the saved original UI. Any
    // other value is stored but leaves the UI as it is.
    public void setMode(int mode) {
        this.mode = mode;
        if (mode == TABLE) {
            tableComboBoxUI = new TableComboBoxUI();
            setUI(tableComboBoxUI);

            // apply initial values for the popup
            setHideTableColumns(hideTableColumns);
            setShowTableHeader(showTableHeader);
            setMaxTableHeight(maxTableHeight);
            setMaxTableWidth(maxTableWidth);
        }
        else if (mode == LIST) {
            tableComboBoxUI = null;
            setUI(oldUI);
        }

        // Runs after the UI swap so that the arrow button the new UI creates also forwards its
        // mouse events.
        attachListener();
    }

    public void setName(String newName) {
        String oldName = getName();
        if (getParent() != null && getParent() instanceof VisionContainer) {
            VisionContainer parent = (VisionContainer) getParent();
            try {
                // A VisionContainer parent can veto the rename; on a veto the method returns
                // quietly and the old name stays.
                parent.vetoableChange(new PropertyChangeEvent(this, "name", oldName, newName));
            } catch (PropertyVetoException vetoed) {
                return;
            }
            super.setName(newName);
        }
        else {
            super.setName(newName);
        }
    }

    public Dataset getData() {
        return data;
    }

    // Translates the last column, which is column 1 of a Value/Label dataset, and column 0 when
    // data is null.
    public Dataset getTranslatedData() {
        int labelColumnIndex = 0;
        if (data != null) {
            labelColumnIndex = data.getColumnCount()-1;
        }
        return TranslationUtils.getTranslatedDataset(data, labelColumnIndex, this);
    }

    public void setData(Dataset set) {
        try {
            Dataset oldData = data;
            // The field changes before the model is rebuilt; if the model throws
            // IllegalArgumentException, an error dialog shows and no "data" change fires.
            data = set;
            // The model is rebuilt from the raw dataset here; translated labels are only fed in by
            // localeChanged.
            model.setDataSet(set);
            firePropertyChange("data", oldData, set);
        }
        catch (IllegalArgumentException e) {
            ErrorUtil.showError("<HTML>Error setting dropdown data for dropdown '" + getName() + "':<BR>" + e.getMessage());
        }
    }

    // Unboxes the selection's int into an Integer; with nothing chosen this is the sentinel's
    // value, -1 by default.
    public Integer getSelectedValue() {
        return getSelectedItem().getValue();
    }

    public String getSelectedStringValue() {
        return getSelectedItem().getStringValue();
    }

    public String getSelectedLabel() {
        return getSelectedItem().getLabel();
    }

    // Narrows JComboBox's Object result; the cast holds because the model converts typed Strings
    // into CBSelection objects before storing them.
    public DataSetComboBoxModel.CBSelection getSelectedItem() {
        return (DataSetComboBoxModel.CBSelection) super.getSelectedItem();
    }

    // Null or the sentinel's value clears the selection. A value found in the list selects its
    // row. On a miss, strict mode remembers the request and clears the selection, and the other
    // modes keep a custom selection. For example, with rows 10 and 20, strict setSelectedValue(30)
    // shows no selection until a dataset containing 30 arrives and setDataSet selects it.
    public void setSelectedValue(Integer value) {
        if (value == null || value.intValue() == model.noSelection.getValue()) {
            rememberFailedSelection = null;
            setSelectedIndex(-1);
            return;
        }

        int idx = model.findValue(value);
        if (idx != -1) {
            rememberFailedSelection = null;
            setSelectedIndex(idx);
        }
        else {
            if (selectionMode == MODE_STRICT) {
                // A MODE_STRICT dropdown doesn't update itself for an invalid value
                DataSetComboBoxModel.CBSelection tmp = model.new CBSelection(value.intValue(), value.toString());
                rememberFailedSelection = tmp;
                setSelectedIndex(-1);
            }
            else {
                DataSetComboBoxModel.CBSelection current = getSelectedItem();
                // Keeps the current string value, takes the new int, and shows the sentinel's
                // label, since no row supplies one.
                DataSetComboBoxModel.CBSelection newSelection = model.new CBSelection(value.intValue(), current.getStringValue(), model.noSelection.getLabel());

                // Goes through setSelectedItem rather than an index, because this selection is not
                // an element of the list.
                setSelectedItem(newSelection);
            }
        }
    }

    // Same flow as setSelectedValue, but keyed on the string value, so an equal string selects the
    // first row whose column-0 text matches.
    public void setSelectedStringValue(String value) {
        if (value == null || value.equals(model.noSelection.getStringValue())) {
            rememberFailedSelection = null;
            setSelectedIndex(-1);
            return;
        }

        int idx = model.findStringValue(value);
        if (idx != -1) {
            rememberFailedSelection = null;
            setSelectedIndex(idx);
        }
        else {
            if (selectionMode == MODE_STRICT) {
                // A MODE_STRICT dropdown doesn't update itself for an invalid value
				DataSetComboBoxModel.CBSelection tmp = model.new CBSelection(value);
 				rememberFailedSelection = tmp;
				setSelectedIndex(-1);
            }
            else {
                DataSetComboBoxModel.CBSelection current = getSelectedItem();
                DataSetComboBoxModel.CBSelection newSelection =
                        model.new CBSelection(current.getValue(), value, model.noSelection.getLabel());
                setSelectedItem(newSelection);
            }
        }
    }

    // Truncates through intValue, so 3.7 selects value 3. Declaring PyIgnoreMethodTag tells Jython
    // to leave this overload out of scripting.
    public void setSelectedValue(Number n) throws PyIgnoreMethodTag {
        setSelectedValue(new Integer(n.intValue()));
    }

    // Compares against the raw label stored in each row, so a translated label text will not match
    // unless it equals the raw one. Null, or text equal to the sentinel's translated label, clears
    // the selection.
    public void setSelectedLabel(String value) {
        if (value == null || value.equals(model.noSelection.getLabel())) {
            setSelectedIndex(-1);
            return;
        }

        int idx = model.findLabel(value);
        if (idx != -1) {
            rememberFailedSelection = null;
            setSelectedIndex(idx);
		}
		else {
        if (selectionMode == MODE_STRICT) {
             // A MODE_STRICT dropdown doesn't update itself for an invalid value
             rememberFailedSelection = model.new CBSelection(value);
             setSelectedIndex(-1);
        }
        else {
           DataSetComboBoxModel.CBSelection current = getSelectedItem();
           DataSetComboBoxModel.CBSelection newSelection =
              model.new CBSelection(current.getValue(), current.getStringValue(), value);
		   setSelectedItem(newSelection);
        }
      }
    }

    public void localeChanged(Locale newLocale) {
        // Rebuilds the model from a translated copy, which runs the same selection matching as any
        // new dataset and fires an action event; the data field keeps the raw dataset.
        model.setDataSet(getTranslatedData());

        Border border = getBorder();
        if (border instanceof TranslatableTitledBorder) {
            ((TranslatableTitledBorder) border).localeChanged(newLocale);
        }
    }

	public boolean isOpaque() {
		// Opaque only for a fully opaque background. A null background, or one with alpha 128,
		// returns false, so Swing paints the parent beneath.
		return getBackground() != null && getBackground().getAlpha() == 255;
	}

    // *********************************************************************************
    // * DataSetComboBoxModel inner class
    // *********************************************************************************
    public class DataSetComboBoxModel extends AbstractListModel implements ComboBoxModel {

        /**
         * Recomputed from the column layout on every setDataSet, so the same combo box can switch
         * between int and string keys.
         */
        ValueMode mode = ValueMode.INT_STR;
        /**
         * The sentinel shown when nothing is chosen, with value -1, an empty string value and a
         * raw label. setNoSelection replaces it as a whole object.
         */
        CBSelection noSelection = new CBSelection(-1, "", "<Select One>");
        /**
         * The combo box turns null into the sentinel before calling setSelectedItem, so this stays
         * non-null through that path.
         */
        protected CBSelection selected = noSelection;
        protected List<CBSelection> items;

        /**
         * The outer selectionMode and rememberFailedSelection are already set when this runs in
         * PMIComboBox's constructor, so the first setDataSet can read them.
         */
        public DataSetComboBoxModel(Dataset data) {
            super();
            setDataSet(data);
        }

        /**
         * Null gives INT_STR and one column gives STR_STR. With two or more columns, a first
         * column type that TypeUtilities.isProperNumber accepts gives INT_STR and any other gives
         * STR_STR. Zero columns fall through to STR_STR.
         */
        private ValueMode calculateMode(Dataset data) {
            if(data == null)
                return ValueMode.INT_STR;
            int cols = data.getColumnCount();
            if (cols == 1)
                return ValueMode.STR_STR;
            if (cols >= 2 && !(TypeUtilities.isProperNumber(data.getColumnTypes().get(0))))
                return ValueMode.STR_STR;
            if (cols >= 2 && TypeUtilities.isProperNumber(data.getColumnTypes().get(0)))
                return ValueMode.INT_STR;
            return ValueMode.STR_STR;
        }

        /**
         * Builds the full list before swapping it in, then matches the current selection against
         * the new rows according to selectionMode, and finally notifies listeners.
         */
        void setDataSet(Dataset ds) throws IllegalArgumentException {
            mode = calculateMode(ds);
            int rows = ds == null ? 0 : ds.getRowCount();
            List<CBSelection> list = new ArrayList<CBSelection>(rows);
            if (ds != null) {
                for (int row = 0; row < ds.getRowCount(); row++) {
                    if (mode == ValueMode.INT_STR) {
                        Object obj = ds.getValueAt(row, 0);
                        // A null value cell takes the sentinel's int; any other cell is coerced to
                        // Integer, so a cell such as 7.0 becomes 7.
                        int value = obj == null ? noSelection.getValue() : ((Integer) TypeUtilities.coerce(obj, Integer.class)).intValue();
                        String lbl = TypeUtilities.toString(ds.getValueAt(row, 1));
                        list.add(new CBSelection(value, lbl));
                    }
                    else {
                        // A single column serves as both the string value and the label; with more
                        // columns, column 0 is the string value, column 1 the label, and later
                        // columns are not read here.
                        if (ds.getColumnCount() == 1)
                            list.add(new CBSelection(TypeUtilities.toString(ds.getValueAt(row, 0))));
                        else
                            list.add(new CBSelection(TypeUtilities.toString(ds.getValueAt(row, 0)), TypeUtilities.toString(ds.getValueAt(row, 1))));
                    }
                }
            }
            // Replaced in one assignment, so the find calls below already search the new rows.
            this.items = list; // let the previous list get garbage collected

            // Strict mode either drops a selection that is no longer present, or, when nothing is
            // selected, applies a remembered failed request that now matches. A selection that is
            // still found keeps its existing object, label included.
            if (selectionMode == MODE_STRICT) {
                // If we have a selection, but it's not in the new set, revert to noSelection
                if (!noSelection.equals(selected) && find(selected) == -1)
                    selected = noSelection;
                // Else if we have a remember-ed failed assignment, try to match that value and
                // unset rememberFailedSelection
                else if(rememberFailedSelection != null && find(rememberFailedSelection) != -1) {
                    selected = items.get(find(rememberFailedSelection));
                    rememberFailedSelection = null;
                }
            }
            else {
                // First, attempt to tie the previous value and stringValue to the defined set if possible
                int idx = find(selected);
                if(idx != -1)
                    selected = items.get(idx);
                // If the label doesn't exist, and we're in MODE_LENIENT, set the label to noSelection's, preserve the rest
                else if(idx == -1 && selectionMode == MODE_LENIENT){
                    selected = new CBSelection(selected.getValue(), selected.getStringValue(), noSelection.getLabel());
                }
                // Else (MODE_EDITABLE), keep the previous selection
            }


            // Index -1 marks a whole-list change. The combo box's contentsChanged override turns
            // it into an action event, so listeners see any selection the matching above altered.
            fireContentsChanged(this, -1, -1);
        }

        /**
         * Linear scan that returns the first hit, so with duplicate labels the lowest index wins.
         * StringUtils.equals treats two nulls as equal.
         */
        public int findLabel(String label) {
            for (int i = 0; i < items.size(); i++)
                if (items.get(i).matchesLabel(label))
                    return i;
            return -1;
        }

        public int findStringValue(String str) {
            for (int i = 0; i < items.size(); i++)
                if (items.get(i).matchesStringValue(str))
                    return i;
            return -1;
        }

        /**
         * Compares plain ints; with duplicate values the first row is selected.
         */
        public int findValue(int value) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).matchesValue(value))
                    return i;
            }
            return -1;
        }

        /**
         * Matches by int value in INT_STR mode and by string value in STR_STR mode, never by
         * label.
         */
        public int find(CBSelection s) {
            if (mode == ValueMode.INT_STR)
                return findValue(s.getValue());
            else
                return findStringValue(s.getStringValue());
        }

        public int getSize() {
            return items.size();
        }

        public Object getElementAt(int index) {
            return items.get(index);
        }

        public Object getSelectedItem() {
            return selected;
        }

        /**
         * A String, such as text typed in editable mode, is matched first against labels, then
         * against string values. On a miss, strict mode chooses the sentinel, and the other modes
         * keep the current value and string value with the typed text as the label. Any other
         * object must be a CBSelection, or the cast throws ClassCastException.
         */
        public void setSelectedItem(Object anObject) {
            if(anObject instanceof String) {
                String str = (String) anObject;
                int idx = findLabel(str);
                if(idx == -1)
                    idx = findStringValue(str);
                if(idx == -1) {
                    if(selectionMode == MODE_STRICT)
                        anObject = noSelection;
                    else // MODE_LENIENT or MODE_EDITABLE
                        anObject = new CBSelection(selected.getValue(), selected.getStringValue(), str);
                }
                else
                    anObject = items.get(idx);
            }
            selected = (CBSelection) anObject;
            fireContentsChanged(this, -1, -1);
            // Notify the combo box that its selected item changed
            selectedItemChanged();
        }

        /**
         * One row or custom selection. The constructors that take only strings set the int value
         * to 0, and the one-string form reuses the string as the label.
         */
        class CBSelection {
            int value;
            String stringValue;
            String label;

            public CBSelection(String value) {
                this(value, value);
            }

            public CBSelection(String value, String label) {
                this(0, value, label);
            }

            public CBSelection(int value, String stringValue) {
                this(value, stringValue, stringValue);
            }

            public CBSelection(int value, String stringValue, String label) {
                this.value = value;
                this.stringValue = stringValue;
                this.label = label;
            }

            public int getValue() {
                return value;
            }

            public String getStringValue() {
                return stringValue;
            }

            public String getLabel() {
                // Translated on every read, while matchesLabel, equals and toString use the stored
                // raw label.
                return translateTerm(label);
            }

            public boolean matchesLabel(String str) {
                return StringUtils.equals(label, str);
            }

            public boolean matchesStringValue(String str) {
                return StringUtils.equals(stringValue, str);
            }

            public boolean matchesValue(int val) {
                return value == val;
            }

            /**
             * Compares value, string value and raw label, so two selections that differ only in
             * label are not equal.
             */
            public boolean equals(Object obj) {
                if (obj instanceof CBSelection) {
                    CBSelection that = (CBSelection) obj;
                    return  TypeUtilities.equals(value, that.value) &&
                            TypeUtilities.equals(stringValue, that.stringValue) &&
                            TypeUtilities.equals(label, that.label);
                }
                else
                    return false;
            }

            public String toString() {
                // Returns the raw, untranslated label.
                return label;
            }
        }

    }
    // End of class

    private JLabel getRendererAsLabel() {
        // Throws ClassCastException if a renderer that is not a JLabel has been installed.
        return (JLabel) getRenderer();
    }

    /** The height of one dropdown row: a line of this combo box's font in the renderer. */
    public int getEffectiveRowHeight() {
        // For example, a font line height of 16 with renderer insets of 1 on top and bottom gives
        // 18.
        return getFontMetrics(getFont()).getHeight() + getRendererAsLabel().getInsets().top + getRendererAsLabel().getInsets().bottom;
    }

    public int getHorizontalAlignment() {
        return getRendererAsLabel().getHorizontalAlignment();
    }

    public void setHorizontalAlignment(int horizontalAlignment) {
        // Stored on the renderer, so installing another renderer loses this alignment.
        getRendererAsLabel().setHorizontalAlignment(horizontalAlignment);
    }

    public int getVerticalAlignment() {
        return getRendererAsLabel().getVerticalAlignment();
    }

    public void setVerticalAlignment(int verticalAlignment) {
        getRendererAsLabel().setVerticalAlignment(verticalAlignment);
    }

    public class DataSetListCellRenderer extends JLabel implements ListCellRenderer {
        public DataSetListCellRenderer() {
            setOpaque(true);
        }

        /**
         * Colours and font come from the combo box, not from the JList, so the popup rows and the
         * closed display match the combo box's own settings.
         */
        public Component getListCellRendererComponent(JList jList, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            if (isSelected) {
                setBackground(PMIComboBox.this.getSelectionBackground());
            } else {
                setBackground(PMIComboBox.this.getBackground());
            }
            setForeground(PMIComboBox.this.getForeground());
            setFont(PMIComboBox.this.getFont());
            DataSetComboBoxModel.CBSelection sel = (DataSetComboBoxModel.CBSelection) value;
            if (sel == null) {
                // A null value shows the sentinel's translated label.
                setText(PMIComboBox.this.getNoSelectionLabel());
            }
            else {
                // A blank label becomes a single space, because a JLabel with empty text shrinks
                // to zero height and the row would collapse.
                setText(StringUtils.defaultIfBlank(sel.getLabel(), " "));
            }
            return this;
        }
    }

    public Color getSelectionBackground() {
        return selectionBackground;
    }

    public void setSelectionBackground(Color selectionColor) {
        selectionBackground = selectionColor;
        repaint();
    }

    // Only the sentinel object is replaced; a selection that already holds the old sentinel keeps
    // it until the next selection or dataset change.
    protected void setNoSelection(DataSetComboBoxModel.CBSelection sel) {
        model.noSelection = sel;
        repaint();
    }

    public int getNoSelectionValue() {
        return model.noSelection.getValue();
    }

    public void setNoSelectionValue(int noSelectionValue) {
        // Each no-selection setter rebuilds the sentinel from the other two getters; the label
        // carried over is the translated text that getLabel returns.
        setNoSelection(model.new CBSelection(noSelectionValue, getNoSelectionString(), getNoSelectionLabel()));
    }

    public String getNoSelectionString() {
        return model.noSelection.getStringValue();
    }

    public void setNoSelectionString(String noSelectionString) {
        setNoSelection(model.new CBSelection(getNoSelectionValue(), noSelectionString, getNoSelectionLabel()));
    }

    public String getNoSelectionLabel() {
        return model.noSelection.getLabel();
    }

    public void setNoSelectionLabel(String noSelectionLabel) {
        setNoSelection(model.new CBSelection(getNoSelectionValue(), getNoSelectionString(), noSelectionLabel));
    }

    public boolean isShowTableHeader() {
        return showTableHeader;
    }

    // Ignored outside TABLE mode, and the stored value does not change there either. The popup may
    // not exist yet, in which case setMode(TABLE) applies the value later.
    public void setShowTableHeader(boolean showTableHeader) {
        if (mode == TABLE) {
            this.showTableHeader = showTableHeader;
            TableComboBoxPopup popup = tableComboBoxUI.getPopup();
            if (popup != null)
                popup.setShowHeader(showTableHeader);
        }

    }

    public String getHideTableColumns() {
        return hideTableColumns;
    }

    // Parses the comma-separated list and keeps only indexes inside the current data's column
    // range. For example, "0,2,x" with three columns gives [0, 2]: "x" fails to parse and is
    // skipped, and " 1" with a space is skipped the same way. An empty result is sent to the popup
    // as null.
    public void setHideTableColumns(String hideTableColumns) {
        if (mode == TABLE) {
            this.hideTableColumns = hideTableColumns;
            TableComboBoxPopup popup = tableComboBoxUI.getPopup();
            if (popup != null) {
                if (hideTableColumns != null) {
                    String[] cols = hideTableColumns.split(",");
                    if (cols != null) {
                        List<Integer> intCols = new ArrayList<Integer>();
                        Dataset comboData = getData();
                        for (int i = 0; i < cols.length; i++) {
                            try {
                                int tmp = Integer.parseInt(cols[i]);

                                // only include valid indexes
                                if (comboData != null && comboData.getColumnCount() > 0
                                        && tmp >= 0 && tmp < comboData.getColumnCount()) {
                                    intCols.add(tmp);
                                }
                            } catch (Exception ex) {
                            }
                        }

                        // don't send empty lists to the popup
                        if (!intCols.isEmpty())
                            popup.setHideColumns(intCols);
                        else
                            popup.setHideColumns(null);
                    }
                    else
                        popup.setHideColumns(null);
                }
                else
                    popup.setHideColumns(null);
            }
        }
    }

    public int getMaxTableWidth() {
        return maxTableWidth;
    }

    // Same pattern as the other table setters: the value is stored and pushed to the popup only in
    // TABLE mode.
    public void setMaxTableWidth(int maxTableWidth) {
        if (mode == TABLE) {
            this.maxTableWidth = maxTableWidth;
            TableComboBoxPopup popup = tableComboBoxUI.getPopup();

            if (popup != null)
                popup.setMaxWidth(maxTableWidth);
        }
    }

    public int getMaxTableHeight() {
        return maxTableHeight;
    }

    public void setMaxTableHeight(int maxTableHeight) {
        if (mode == TABLE) {
            this.maxTableHeight = maxTableHeight;
            TableComboBoxPopup popup = tableComboBoxUI.getPopup();

            if (popup != null)
                popup.setMaxHeight(maxTableHeight);
        }
    }

    public int getSelectionMode() {
        return selectionMode;
    }

    // Values outside 0 to 2 are ignored. Only MODE_EDITABLE makes the combo box editable. The new
    // rule takes effect at the next selection or dataset change; the current selection is not
    // re-matched.
    public void setSelectionMode(int selectionMode) {
        if (selectionMode >= MODE_STRICT && selectionMode <= MODE_EDITABLE) {
            this.selectionMode = selectionMode;
            setEditable(selectionMode == MODE_EDITABLE);
        }
    }

    // Null until setDynamicProps supplies a map; the DynamicPropertyUtil calls below work from
    // this map or from the component itself.
    private TreeMap<String, DynamicPropertyDescriptor> dynamicProps;

    public TreeMap<String, DynamicPropertyDescriptor> getDynamicProps() {
        return dynamicProps;
    }

    public void setDynamicProps(TreeMap<String, DynamicPropertyDescriptor> map) {
        dynamicProps = map;
    }

    public void setPropertyValue(String name, Object value) throws ClassCastException{
        DynamicPropertyUtil.setPropertyValue(this, name, value);
    }

    public Object getPropertyValue(String name) {
        return DynamicPropertyUtil.getPropertyValue(this, name);
    }

    public DynamicPropertyDescriptor[] getProperties() {
        return DynamicPropertyUtil.getProperties(dynamicProps);
    }

    public boolean isPropertyDefined(String name) {
        return DynamicPropertyUtil.isPropertyDefined(this, name);
    }

    //===========================================================================
    //
    // Data Quality
    //
    //===========================================================================

    private QualityCode quality = null; // use the setter to change

    public QualityCode getQuality() {
        return this.quality;
    }

    // Converts the stored QualityCode into DataQuality's integer form on each call.
    public int getDataQuality() {
        return DataQuality.getQualityFor(getQuality()).getIntValue();
    }

    public void setDataQuality(int value) {
        // ignored; quality is set through setQuality
    }

    /**
     * Bound setter for the quality property; fires a "dataQuality" property change.
     *
     * @param value the new quality code
     */
    public void setQuality(QualityCode value) {
        // The event is named "dataQuality" but carries QualityCode objects, so listeners on that
        // name receive the codes, not the integers.
        QualityCode oldQuality = this.quality;
        this.quality = value;
        firePropertyChange("dataQuality", oldQuality, value);
        repaint();
    }

    public void updateQuality(String propName, QualityCode quality) {
        OverlayUtility.updateQuality(this, propName, quality);
    }

    protected void paintChildren(Graphics g) {
        // Children are painted first so that the quality overlay is drawn on top of the arrow
        // button and editor.
        super.paintChildren(g);
        OverlayUtility.paintOverlay(this, g);
    }

    // ====================================================== //
    // ------------------------------------------------------ //
    // ----------------------- Anti-Aliasing ---------------- //
    // ------------------------------------------------------ //
    // ====================================================== //
    protected void paintComponent(Graphics g) {
        // Sets antialiasing on the passed Graphics before the UI paints, so the combo box's own
        // painting is smoothed.
        Graphics2D g2 = (Graphics2D) g;

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        super.paintComponent(g);
    }

    // ====================================================== //
    // ------------------------------------------------------ //
    // ----------------------- Style Props  ----------------- //
    // ------------------------------------------------------ //
    // ====================================================== //
    private StyleListener styleListener = null;
    private Dataset styles = null;
    protected VisionClientContext context;

    public Dataset getStyles() {
        return styles;
    }

    public void setStyles(Dataset styleDS) {
        Dataset oldDS = styles;
        styles = styleDS;
        // Fires under the name "styleDataSet", which is the name listeners must use to see style
        // changes.
        firePropertyChange("styleDataSet", oldDS, styles);
    }

    public final void startupComponent(VisionClientContext context) {
        // The context is set before the event fires, so listeners reacting to componentRunning can
        // already read getAppContext.
        this.context = context;
        firePropertyChange("componentRunning", false, true);
    }

    public final void shutdownComponent() {
        // Fires before clearing the context, so listeners handling the shutdown can still reach
        // it.
        firePropertyChange("componentRunning", true, false);
        context = null;
    }

    public VisionClientContext getAppContext() {
        return context;
    }

    // ====================================================== //
    // ------------------------------------------------------ //
    // ----------------- Button Mouse Listener -------------- //
    // ------------------------------------------------------ //
    // ====================================================== //

    private void attachListener() {
        // Scans direct children for JButtons, which is where the UI keeps the arrow button. Each
        // call adds a new Listener to every button it finds.
        for (Component c : getComponents()) {
            if (c instanceof JButton) {
                Listener l = new Listener(c, this);
                c.addMouseListener(l);
                c.addMouseMotionListener(l);
            }
        }
    }

    // Passes mouse events of a child button on to its other listeners and to the combo box
    private static class Listener extends
        EventDelegateDispatcher.MouseEventDispatcher {

        /**
         * c is the button whose events are relayed and p is the combo box that receives them
         * through the inherited dispatcher.
         */
        Listener(Component c, Component p) {
            super(c, p);
        }

        public void mouseClicked(MouseEvent e) {
            // Walks the button's listeners in their registered order, calling each one directly;
            // when it reaches its own entry it calls the inherited dispatcher instead of recursing
            // into itself.
            for (MouseListener l : child.getMouseListeners()) {
                if (l != this)
                    l.mouseClicked(e);
                else
                    super.mouseClicked(e);
            }

        }

        public void mousePressed(MouseEvent e) {

            for (MouseListener l : child.getMouseListeners()) {
                if (l != this)
                    l.mousePressed(e);
                else
                    super.mousePressed(e);
            }

        }

        public void mouseReleased(MouseEvent e) {
            for (MouseListener l : child.getMouseListeners()) {
                if (l != this)
                    l.mouseReleased(e);
                else
                    super.mouseReleased(e);
            }
        }

        public void mouseDragged(MouseEvent e) {
            // Same relay for motion events, walking the button's motion listeners and handing its
            // own entry to the inherited dispatcher.
            for (MouseMotionListener l : child.getMouseMotionListeners()) {
                if (l != this)
                    l.mouseDragged(e);
                else
                    super.mouseDragged(e);
            }

        }

        public void mouseMoved(MouseEvent e) {

            for (MouseMotionListener l : child.getMouseMotionListeners()) {
                if (l != this)
                    l.mouseMoved(e);
                else
                    super.mouseMoved(e);
            }
        }
    }
}
