/*
 * Builds a panel holding one button per row of a states dataset, acting as a selector among
 * integer values. setStates parses the dataset into an NStateConfig, a list of StateConfig entries
 * that each hold a value and a selected and unselected ButtonConfig. createButtons then throws
 * away and rebuilds every PMIButton in a GridLayout. The indicatorValue decides which buttons get
 * the selected style, and evaluateState reapplies styles when it changes. A click sets
 * controlValue to that button's value, after an optional confirm dialog. The buttons array is kept
 * parallel to the config list, and the cursor, font, rollover, focusable and enabled setters push
 * their value into any existing buttons.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.components.util.EventDelegateDispatcher;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gui.border.ButtonBorder;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.vision.api.client.components.model.AbstractVisionPanel;
import com.garvozo.vision.api.client.components.model.DesignerInitializable;
import com.garvozo.vision.api.client.components.model.EnabledEx;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropRenamed;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

@PropertyAmendments(
        removals = {
            @PropRemoved(value = "antialias"),
            @PropRemoved(value = "background3D")
        },
        renames = {
                @PropRenamed(oldName = "enabled", newName = "componentEnabled")
        }
)
public class PMINStateButton extends AbstractVisionPanel implements DesignerInitializable, EnabledEx {

    // These are the only values setDisplayStyle accepts; any other number is ignored.
    public static final int DISPLAY_COLUMN = 0;
    public static final int DISPLAY_ROW = 1;
    public static final int DISPLAY_WRAP = 2;

    public static final String defaultConfirmTitle = "Confirm";

    // controlValue is what a click requests, while indicatorValue only drives which button looks
    // selected; nothing here copies one into the other.
    int controlValue;
    int indicatorValue;
    int hGap=5;
    int vGap=5;
    int displayStyle=DISPLAY_COLUMN;
    // gridRows and gridCols shape the layout only in DISPLAY_WRAP, and createButtons uses them to
    // center or right-align a short last row.
    int gridRows=3;
    int gridCols=3;
    int alignment=SwingConstants.CENTER;

    // config is null exactly when states is null, because setStates sets both together.
    Dataset states = null;
    NStateConfig config = null;

    // Each index matches the same index in config; the array is null before setStates runs or
    // after a null dataset.
    PMIButton[] buttons;

    boolean confirm=false;
    String confirmText="Are you sure?";

    boolean rollover = true;
    boolean focusable = true;

    protected int cursorCode = Cursor.DEFAULT_CURSOR;
    // Used only to turn LEADING or TRAILING alignment into LEFT or RIGHT. It is read from the
    // default locale when the panel is built, not updated by setLocale.
    private transient ComponentOrientation orientation = ComponentOrientation.getOrientation(Locale.getDefault());

    public PMINStateButton() {
        // Zero rows with one column lets GridLayout add as many rows as there are buttons,
        // matching the DISPLAY_COLUMN default and the 5-pixel gaps.
        super(new GridLayout(0,1, 5, 5));
        setOpaque(false);
        setFont(new Font("Dialog", Font.BOLD, 12));
    }

    @Override
    public void initialize() {

        // Both stay null, so the example rows carry no border value.
        String selBorder = null;
        String unselBorder = null;

        Color defaultFgColor = IgnitionLookAndFeel.Colors.Base800;
        Color defaultBgColor = IgnitionLookAndFeel.Colors.Base100;

        // The rows are deliberately not in value order: buttons follow row order, so "Hand" (2)
        // appears first.
        Dataset exampleData = DatasetBuilder.newBuilder()
                .colNames("value", "selectedText", "unselectedText", "selectedBackground", "unselectedBackground", "selectedForeground", "unselectedForeground", "selectedBorder", "unselectedBorder", "selectedImage", "unselectedImage")
                .colTypes(Integer.class, String.class, String.class, Color.class, Color.class, Color.class, Color.class, String.class, String.class, String.class, String.class)
                .addRow(2, "Hand", "Hand", Color.YELLOW, defaultBgColor, defaultFgColor, defaultFgColor, selBorder, unselBorder, "", "")
                .addRow(0, "Off", "Off", Color.RED, defaultBgColor, Color.WHITE, defaultFgColor, selBorder, unselBorder, "", "")
                .addRow(1, "Auto", "Auto", Color.GREEN, defaultBgColor, defaultFgColor, defaultFgColor, selBorder, unselBorder, "", "")
                .build();
        setStates(exampleData);

    }

    public int getHGap() {
        return hGap;
    }

    public void setHGap(int gap) {
        this.hGap = gap;
        redoLayout();
    }

    public int getVGap() {
        return vGap;
    }

    public void setVGap(int gap) {
        this.vGap = gap;
        redoLayout();
    }

    public int getCursorCode() {
        return cursorCode;
    }

    public void setCursorCode(int cursorCode) {
        // The predefined cursor constants run from DEFAULT_CURSOR (0) to MOVE_CURSOR (13). A code
        // such as 14 is dropped without changing anything or firing an event.
        if (cursorCode < Cursor.DEFAULT_CURSOR || cursorCode > Cursor.MOVE_CURSOR) {
            return;
        }
        int old = this.cursorCode;
        this.cursorCode = cursorCode;
        if (buttons != null) {
            for (JButton btn : buttons) {
                btn.setCursor(Cursor.getPredefinedCursor(cursorCode));
            }
        }
        firePropertyChange("cursorCode", old, this.cursorCode);
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        // The null check covers the time before any states are set, when no buttons exist yet.
        if (buttons != null) {
            for (JButton btn : buttons) {
                btn.setFont(font);
            }
        }
    }

    private boolean componentEnabled = true;

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        evaluateEnabled();
    }

    /**
     * Because this component can be put into a disabled state by different mechanisms, they should be aggregated into a
     * single source of truth here.
     */
    public void evaluateEnabled() {
        // A null or FALSE "vision-disabled-permissions" client property leaves the panel enabled.
        // Only Boolean.TRUE, or componentEnabled being false, disables it.
        boolean en = isComponentEnabled() && !Boolean.TRUE.equals(getClientProperty("vision-disabled-permissions"));
        super.setEnabled(en);

        if(buttons != null) {
            for(PMIButton btn : buttons) {
                // Every button gets the same combined flag, so no button can stay clickable while
                // the panel is disabled.
                btn.setComponentEnabled(en);
            }
        }
    }

    public int getDisplayStyle() {
        return displayStyle;
    }

    public void setDisplayStyle(int displayStyle) {
        if (displayStyle == DISPLAY_COLUMN || displayStyle == DISPLAY_ROW || displayStyle == DISPLAY_WRAP) {
            this.displayStyle = displayStyle;
            redoLayout();
        }
    }

    @Override
    public void setLocale(Locale l) {
        super.setLocale(l);
        // Every button is rebuilt from config, so texts and styles are applied again after the
        // locale changes.
        createButtons();
        revalidate();
        repaint();
    }

    // Column and row styles just swap the layout and keep the existing buttons. Wrap style also
    // rebuilds them, because its padding glue depends on gridRows, gridCols and alignment.
    private void redoLayout() {

        if (displayStyle == DISPLAY_COLUMN) {
            // A rows value of 0 means "as many rows as needed", giving one column. In the next
            // branch, a columns value of 0 gives one row.
            setLayout(new GridLayout(0, 1, hGap, vGap));
        }
        else if (displayStyle == DISPLAY_ROW) {
            setLayout(new GridLayout(1, 0, hGap, vGap));
        } else {
            // GridLayout rejects rows and columns that are both zero, so wrap mode needs at least
            // one of gridRows and gridCols to be non-zero.
            setLayout(new GridLayout(gridRows, gridCols, hGap, vGap));
            createButtons();
        }

        revalidate();
        repaint();
    }

    private void createButtons() {

        // Delete everything and re-create for easy implementation
        removeAll();

        if(config != null){

            // The array is sized once to the config, keeping the invariant that evaluateState
            // asserts.
            buttons = new PMIButton[config.size()];

            // row and col track the grid cell each button lands in, and are used only to decide
            // where glue goes.
            int row = 0;
            int col = 0;

            for( int i=0;i<config.size();i++){

                // Glue emptiness
                if (displayStyle == DISPLAY_WRAP && gridRows > 0 && gridCols > 0 && row == gridRows - 1 && col == 0 && config.size() - i < gridCols) {

                    int align = alignment;

                    // If its leading or trailing, adjust the alignment based on the layout direction of the components.
                    if (align==SwingConstants.LEADING) align = orientation.isLeftToRight()?SwingConstants.LEFT:SwingConstants.RIGHT;
                    else if (align==SwingConstants.TRAILING) align = orientation.isLeftToRight()?SwingConstants.RIGHT:SwingConstants.LEFT;

                    // -1 means no padding, which is the result for LEFT or any value other than
                    // RIGHT and CENTER. In the 3x3 example with 1 remaining, RIGHT gives 2 glue
                    // cells and CENTER gives (3-1)/2 = 1.
                    int pad = -1;
                    if (align == SwingConstants.RIGHT) pad = gridCols - (config.size() - i);
                    else if (align == SwingConstants.CENTER) pad = (gridCols - (config.size() - i)) / 2;

                    // Fill the empty cells before the last row's buttons
                    if (pad != -1) {
                        // col is moved past the glue cells so the wrap check below still ends the
                        // row at the correct cell.
                        col += pad;
                        for (int x = 0; x < pad; x++) {
                            add(Box.createGlue());
                        }
                    }
                }

                // Create button
                StateConfig cfg = config.get(i);
                PMIButton btn = new PMIButton();
                btn.setCursor(Cursor.getPredefinedCursor(cursorCode));
                btn.setFont(this.getFont());
                // The button takes the panel's combined enabled state, which evaluateEnabled has
                // already worked out, rather than componentEnabled alone.
                btn.setComponentEnabled(this.isEnabled());
                btn.setRolloverEnabled(rollover);
                btn.setFocusable(focusable);

                // Duplicate values in the dataset all match, so several buttons can show the
                // selected style at once.
                if(indicatorValue == cfg.getValue())
                    cfg.getSelectedConfig().apply(btn);
                else
                    cfg.getUnselectedConfig().apply(btn);

                // Each listener keeps its own state's value, so a click requests that value no
                // matter which button is currently selected.
                btn.addActionListener(new ButtonListener(cfg.getValue()));

                add(btn);
                buttons[i] = btn;

                EventDelegateDispatcher.initializeDispatchers(btn, this, 3);

                // Update indices
                if (col == gridCols - 1) {
                    col = 0;
                    row += 1;
                } else {
                    col += 1;
                }
            }
        }
        else
        {
            // With no config the panel stays empty, and the setters that loop over buttons skip
            // their loops.
            buttons = null;
        }

        revalidate();
        repaint();
    }

    public Dataset getStates() {
        return states;
    }

    public void setStates(Dataset states) {
        this.states = states;
        // A null dataset produces a null config, which leaves the panel with no buttons.
        if(states == null)
            this.config = null;
        else
            this.config = new NStateConfig(states);
        
        // Set up everything
        createButtons();
    }

    public int getControlValue() {
        return controlValue;
    }

    public void setControlValue(int controlValue) {
        this.controlValue = controlValue;
        // Passing null as the old value means the event fires every time, even when the same
        // button is clicked twice.
        this.firePropertyChange("controlValue", null, controlValue);
    }

    public int getIndicatorValue() {
        return indicatorValue;
    }

    public void setIndicatorValue(int indicatorValue) {
        int old = this.indicatorValue;
        this.indicatorValue = indicatorValue;
        // Unlike controlValue, this int event is skipped when the value is unchanged, but the
        // styles are still reapplied below.
        this.firePropertyChange("indicatorValue", old, indicatorValue);

        evaluateState();
    }

    private void evaluateState(){
        int curVal = this.indicatorValue;

        // Nothing can be styled until setStates has built both config and buttons.
        if(config == null || buttons == null)
            return;

        // Check the invariant size() == buttons.length
        assert config.size() == buttons.length;

        for( int i=0;i<config.size();i++){

            StateConfig cfg = config.get(i);

            // Every button is restyled, not just the two whose state changed, so duplicate values
            // stay consistent.
            if(curVal == cfg.getValue()){
                cfg.getSelectedConfig().apply(buttons[i]);
            }else{
                cfg.getUnselectedConfig().apply(buttons[i]);
            }
        }
    }

    public boolean isConfirm() {
        return confirm;
    }

    public void setConfirm(boolean confirm) {
        this.confirm = confirm;
    }

    public String getConfirmText() {
        // The raw text is stored and translated on each read, so a locale change affects it
        // without calling the setter again.
        return TranslationUtils.t(this,confirmText);
    }

    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
    }

    public String getToolTipText() {
        return TranslationUtils.t(this, super.getToolTipText());
    }

    private class ButtonListener implements ActionListener {

        int setValue;

        ButtonListener(int setValue) {
            this.setValue = setValue;
        }

        public void actionPerformed(ActionEvent e) {

            // When confirm is false the check short-circuits and the value is set at once.
            // Otherwise the dialog, with a translated title, must return true, and declining
            // leaves controlValue unchanged.
            if (!confirm || context.getGuiUtil().confirm(getConfirmText(), TranslationUtils.t((JComponent)e.getSource(), defaultConfirmTitle))) {
                setControlValue(setValue);
            }
        }
    }

    // An ArrayIndexOutOfBoundsException from any lookup is treated as a missing column. Optional
    // columns then keep the ButtonConfig defaults.
    public static class NStateConfig extends ArrayList<StateConfig> {

        public NStateConfig(Dataset ds){
            // The initial capacity is the row count, or 0 for a null dataset.
            super(ds == null?0:ds.getRowCount());

            // If we have a dataset which is non-null, populate it
            if(ds != null && ds.getRowCount() > 0){

                for( int r=0;r<ds.getRowCount();r++){

                    Integer value = 0;
                    ButtonConfig sel = new ButtonConfig();
                    ButtonConfig unsel = new ButtonConfig();

                    try{
                        value = TypeUtilities.coerce(ds.getValueAt(r, "value"), Integer.class);
                    }
                    catch(ArrayIndexOutOfBoundsException ex){

                        // A row without a readable value is skipped entirely, so the list can be
                        // shorter than the row count.
                        continue;
                    }

                    try{
                        sel.setText(TypeUtilities.coerce(ds.getValueAt(r, "selectedText"), String.class));
                    }
                    catch(ArrayIndexOutOfBoundsException ex){

                        // Continue
                    }
                    try{
                        unsel.setText(TypeUtilities.coerce(ds.getValueAt(r, "unselectedText"), String.class));
                    }
                    catch(ArrayIndexOutOfBoundsException ex){

                        // Continue
                    }

                    try{
                        sel.setBackground(TypeUtilities.coerce(ds.getValueAt(r, "selectedBackground"), Color.class));
                    }
                    catch(ArrayIndexOutOfBoundsException ex){

                        // Continue
                    }
                    try{
                        unsel.setBackground(TypeUtilities.coerce(ds.getValueAt(r, "unselectedBackground"), Color.class));
                    }
                    catch(ArrayIndexOutOfBoundsException ex){

                        // Continue
                    }

                    try{
                        sel.setForeground(TypeUtilities.coerce(ds.getValueAt(r, "selectedForeground"), Color.class));
                    }
                    catch(ArrayIndexOutOfBoundsException ex){

                        // Continue
                    }
                    try{
                        unsel.setForeground(TypeUtilities.coerce(ds.getValueAt(r, "unselectedForeground"), Color.class));
                    }
                    catch(ArrayIndexOutOfBoundsException ex){

                        // Continue
                    }

                    try{
                        sel.setBorder(TypeUtilities.coerce(ds.getValueAt(r, "selectedBorder"), Border.class));
                    }
                    catch(ArrayIndexOutOfBoundsException ex){

                        // Continue
                    }
                    try{
                        unsel.setBorder(TypeUtilities.coerce(ds.getValueAt(r, "unselectedBorder"), Border.class));
                    }
                    catch(ArrayIndexOutOfBoundsException ex){

                        // Continue
                    }

                    try{
                        sel.setImagePath(TypeUtilities.coerce(ds.getValueAt(r, "selectedImage"), String.class));
                    }
                    catch(ArrayIndexOutOfBoundsException ex){

                        // Continue
                    }
                    try{
                        unsel.setImagePath(TypeUtilities.coerce(ds.getValueAt(r, "unselectedImage"), String.class));
                    }
                    catch(ArrayIndexOutOfBoundsException ex){

                        // Continue
                    }

                    // Entries are kept in row order, which becomes the button order in
                    // createButtons.
                    this.add(new StateConfig(value, sel, unsel));
                }
            }
        }

        /**
         * Each entry gets new ButtonConfig objects, but those copy field references, so Border and
         * Color instances are shared with the source.
         */
        NStateConfig(NStateConfig copy) {
            super(copy.size());
            for( StateConfig cfg : copy )
                this.add(new StateConfig(cfg.getValue(), new ButtonConfig(cfg.getSelectedConfig()), new ButtonConfig(cfg.getUnselectedConfig())));
        }
    }

    public static class StateConfig {
        int value;
        ButtonConfig selectedConfig;
        ButtonConfig unselectedConfig;

        StateConfig(int value, ButtonConfig selectedConfig, ButtonConfig unselectedConfig) {
            this.value = value;
            this.selectedConfig = selectedConfig;
            this.unselectedConfig = unselectedConfig;
        }

        /**
         * A fallback entry whose selected style uses the IconNegative background on Base000 text,
         * while the unselected style keeps the default Base800 text.
         */
        public StateConfig(int value) {
            this.value = value;
            this.selectedConfig = new ButtonConfig();
            this.selectedConfig.setBackground(IgnitionLookAndFeel.Colors.IconNegative);
            this.selectedConfig.setForeground(IgnitionLookAndFeel.Colors.Base000);
            this.selectedConfig.setBorder(new ButtonBorder());
            this.unselectedConfig = new ButtonConfig();
            this.unselectedConfig.setBackground(IgnitionLookAndFeel.Colors.Base100);
            this.unselectedConfig.setBorder(new ButtonBorder());
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

        public ButtonConfig getSelectedConfig() {
            return selectedConfig;
        }

        public ButtonConfig getUnselectedConfig() {
            return unselectedConfig;
        }
    }

    public static class ButtonConfig {
        /**
         * These defaults apply to any dataset column that is missing.
         */
        String text = "unconfigured";
        Color background = IgnitionLookAndFeel.Colors.Base100;
        Color foreground = IgnitionLookAndFeel.Colors.Base800;
        Border border = new ButtonBorder();
        String imagePath = "";

        ButtonConfig(){
        }

        /**
         * Copies references only, so both configs share the same Border object.
         */
        ButtonConfig(ButtonConfig copy){
            this.text = copy.text;
            this.background = copy.background;
            this.foreground = copy.foreground;
            this.border = copy.border;
            this.imagePath = copy.imagePath;

        }

        /**
         * All five properties are set every time, so switching between selected and unselected
         * fully replaces the previous look.
         */
        public void apply(PMIButton btn){

            btn.setText(text);
            btn.setButtonBG(background);
            btn.setForeground(foreground);
            btn.setBorder(border);
            btn.setPath(imagePath);
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public Color getBackground() {
            return background;
        }

        public void setBackground(Color background) {
            this.background = background;
        }

        public Color getForeground() {
            return foreground;
        }

        public void setForeground(Color foreground) {
            this.foreground = foreground;
        }

        public Border getBorder() {
            return border;
        }

        public void setBorder(Border border) {
            this.border = border;
        }

        public String getImagePath() {
            return imagePath;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }
    }

    public boolean isRolloverEnabled() {
        return rollover;
    }

    // Existing buttons are updated here, and createButtons reads the field for any rebuilt
    // buttons.
    public void setRolloverEnabled(boolean rollover) {
        this.rollover = rollover;
        if (buttons != null) {
            for (JButton btn : buttons) {
                btn.setRolloverEnabled(rollover);
            }
        }
    }

    public boolean isFocusableEnabled() {
        return focusable;
    }

    public void setFocusableEnabled(boolean focusable) {
        this.focusable = focusable;
        if (buttons != null) {
            for (JButton btn : buttons) {
                btn.setFocusable(focusable);
            }
        }
    }

    public void setBackground3D(boolean value){

    }

    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int alignment) {
        // The value is not validated. An unknown value gets no padding, and it matters only in
        // wrap style, where redoLayout rebuilds the buttons.
        this.alignment = alignment;
        redoLayout();
    }

    public int getGridRows() {
        return gridRows;
    }

    public void setGridRows(int gridRows) {
        // A non-positive gridRows or gridCols also turns off the last-row padding check in
        // createButtons.
        this.gridRows = gridRows;
        redoLayout();
    }

    public int getGridCols() {
        return gridCols;
    }

    public void setGridCols(int gridCols) {
        this.gridCols = gridCols;
        redoLayout();
    }
}
