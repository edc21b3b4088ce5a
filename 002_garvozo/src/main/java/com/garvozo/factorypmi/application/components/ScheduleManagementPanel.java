/*
 * Builds a Swing panel for managing user schedules and holidays: a vertical split holds a schedule
 * table above a holiday table, and each table's add and edit actions slide over to a form editor.
 * The tables load their rows from the gateway through named calls, and optional script extension
 * functions filter those rows. Each editor binds its fields to a schedule or holiday model through
 * Cinch annotations. Saves and deletions run on background workers that first offer the change to
 * a script hook through a PySaveContext, call the gateway unless the hook rejects it, and then
 * reset the editor and reload the table. Locale, enabled-state, touchscreen and colour setters on
 * the outer panel pass down to the tables and editors.
 */
package com.garvozo.factorypmi.application.components;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.garvozo.factorypmi.application.components.managementpanel.AbstractManagerPanel;
import com.garvozo.factorypmi.application.components.managementpanel.EditMode;
import com.garvozo.factorypmi.application.components.managementpanel.EditingModel;
import com.garvozo.factorypmi.application.components.managementpanel.SavablePanel;
import com.garvozo.factorypmi.application.components.managementpanel.ScheduleView;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.util.gui.AbstractCRUDTable;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.client.util.gui.ScrollablePanel;
import com.garvozo.ignition.client.util.gui.SelfDescribingCheckBox;
import com.garvozo.ignition.client.util.gui.SlidingPane;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.messages.UIResponse;
import com.garvozo.ignition.common.user.schedule.AbstractScheduleModel;
import com.garvozo.ignition.common.user.schedule.BasicScheduleModel;
import com.garvozo.ignition.common.user.schedule.CompositeScheduleModel;
import com.garvozo.ignition.common.user.schedule.HolidayModel;
import com.garvozo.ignition.common.user.schedule.ScheduleRepeatStyle;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.Timeline;
import com.garvozo.vision.api.client.components.model.EnabledEx;
import com.garvozo.vision.api.client.components.model.ExtensibleComponent;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;
import com.garvozo.vision.api.client.components.touchscreen.TouchscreenAutoResizingTextArea;
import com.garvozo.vision.api.client.components.touchscreen.TouchscreenMouseListener;
import com.garvozo.vision.api.client.components.touchscreen.TouchscreenTextField;
import com.jidesoft.combobox.DateExComboBox;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.JideTitledBorder;
import com.palantir.ptoss.cinch.core.Bindings;
import com.palantir.ptoss.cinch.swing.Bound;
import com.palantir.ptoss.cinch.swing.BoundSelection;
import com.palantir.ptoss.cinch.swing.EnabledIf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.python.core.Py;

/**
 * Component containing two tables and corresponding editors that allow a user to manage both schedules and holidays.
 * <p/>
 * <b>Extension functions:</b>
 * <ul>
 * <li>
 * <b>filterSchedule(name)</b> - called for each schedule name when the schedule table is loaded.
 * Returns true if the schedule should be visible, false otherwise.</li>
 * <li>
 * <b>onCreateSchedule</b> - called when the add button of the schedule table is pressed, before the editor opens.
 * The passed save context may reject the creation.</li>
 * <li>
 * <b>onSaveSchedule(oldName, newName)</b> - called when a schedule is saved, before it is sent to the gateway.
 * The passed save context may reject the save.</li>
 * <li>
 * <b>onDeleteSchedule(name)</b> - called for each schedule being deleted.
 * The passed save context may reject the deletion.</li>
 * </ul>
 * The holiday table offers the same hooks as filterHoliday, onCreateHoliday, onSaveHoliday and onDeleteHoliday.
 */
@PropertyAmendments(
        removals = {
                @PropRemoved("antialias")
        },
        renames = {}
)
public class ScheduleManagementPanel extends AbstractManagerPanel implements EnabledEx, LocaleListener, ExtensibleComponent {

    // Shared by every inner class: it is passed to the week preview, to every extension-function
    // call and to the warnings logged when a translated format string is malformed.
    LoggerEx log = VisionModule.getLogger("UserManagementBean.SchedulePane");

    ScheduleTable scheduleTable;

    HolidayTable holidayTable;

    ScheduleEditor scheduleEditor;

    HolidayEditor holidayEditor;

    JideSplitPane split;

    // Forwarded to the text fields of both editors by setTouchscreenMode. The editors also read it
    // in their constructors, so they start with the initial value 1 until the setter runs.
    private int touchscreenMode = 1;

    // Colour painted over the split pane's divider after the split pane paints itself. It starts
    // as the system window colour and is replaced by setWindowBackground.
    private Color dividerColor = SystemColor.window;

    // Only the two editors are built here. The tables and the split pane are built later in
    // initPanels, so the editors exist before any table calls scheduleEditor or holidayEditor.
    public ScheduleManagementPanel() {
        scheduleEditor = new ScheduleEditor();
        holidayEditor = new HolidayEditor();
    }

    // Creates both tables, gives each a translated titled border, stacks the schedule table above
    // the holiday table in a vertical split, and hands the split to the slider as its first view.
    @Override
    protected void initPanels(SlidingPane slider) {
        split = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT) {

            // Paints a white base and lets the split pane draw its children. It then fills the
            // bounds of divider 0 with dividerColor. With exactly two panes there is one divider,
            // so index 0 covers it.
            @Override
            protected void paintComponent(Graphics g) {
                g.setColor(getBackground());
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, getWidth(), getHeight());
                super.paintComponent(g);
                g.setColor(dividerColor);
                g.fillRect(getDividerAt(0).getX(), getDividerAt(0).getY(), getDividerAt(0).getWidth(), getDividerAt(0).getHeight());
            }
        };

        setName(TranslationUtils._t(this, "fpmi.Components.ScheduleManagementPanel.Schedules"));


        scheduleTable = new ScheduleTable();
        holidayTable = new HolidayTable();

        // setComponentBorder carries over the title colour of any titled border the table already
        // has, so a colour set earlier survives a new border.
        setComponentBorder(scheduleTable, newTitledBorder(TranslationUtils._t(this, "fpmi.Components.ScheduleManagementPanel.Schedules")));
        setComponentBorder(holidayTable, newTitledBorder(TranslationUtils._t(this, "fpmi.Components.ScheduleManagementPanel.Holidays")));
        split.add(scheduleTable);
        split.add(holidayTable);
        // In proportional layout one proportion is given for two panes, so the schedule table gets
        // 70% of the height and the holiday table takes the remaining 30%.
        split.setProportionalLayout(true);
        split.setProportions(new double[]{0.7});
        split.setName(TranslationUtils._t(this, "fpmi.Components.ScheduleManagementPanel.Schedules"));

        slider.add(split);
    }

    // User-facing enabled flag. It is only one input to the real enabled state, which
    // evaluateEnabled works out.
    private boolean componentEnabled = true;

    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        evaluateEnabled();
    }

    // Enables the panel only when componentEnabled is true and the "vision-disabled-permissions"
    // client property is not Boolean.TRUE. For example, with componentEnabled true and that
    // property absent (null), the panel is enabled. If the property is TRUE, everything is
    // disabled. The result is pushed to both tables and both editors, followed by a relayout and
    // repaint.
    public void evaluateEnabled() {
        boolean en = isComponentEnabled() && !Boolean.TRUE.equals(getClientProperty("vision-disabled-permissions"));
        setEnabled(en);

        scheduleTable.setEnabled(en);
        holidayTable.setEnabled(en);

        scheduleEditor.setEnabled(en);
        holidayEditor.setEnabled(en);


        revalidate();
        repaint();
    }

    public int getTouchscreenMode() {
        return touchscreenMode;
    }

    public void setTouchscreenMode(int touchscreenMode) {
        this.touchscreenMode = touchscreenMode;
        scheduleEditor.setTouchscreenMode(this.touchscreenMode);
        holidayEditor.setTouchscreenMode(this.touchscreenMode);
    }

    // Relays the new locale to each editor, each table and the inherited title, so every
    // translated label is fetched again.
    public void localeChanged(Locale newLocale) {
        scheduleEditor.localeChanged(newLocale);
        holidayEditor.localeChanged(newLocale);
        holidayTable.localeChanged(newLocale);
        scheduleTable.localeChanged(newLocale);
        title.localeChanged(newLocale);
    }

    // Keeps the title colour of the panel's current titled border. When the panel already has a
    // JideTitledBorder, the new border is cast to JideTitledBorder too, so it must be one in that
    // case. If the panel has no border or a different kind, the new border is set as given.
    public void setComponentBorder(JPanel panel, Border border) {

        Border panelBorder = panel.getBorder();
        if (panelBorder != null && panelBorder instanceof JideTitledBorder) {
            Color old = ((JideTitledBorder) panelBorder).getTitleColor();
            ((JideTitledBorder) border).setTitleColor(old);
        }
        panel.setBorder(border);
    }

    //////////////
    // Sub Components
    //////////////

    private class ScheduleEditor extends JScrollPane implements SavablePanel, LocaleListener {

        // Binding model

        private final BasicScheduleModel model = new BasicScheduleModel() {
            // Every model update also redraws the week preview, so changes made through the bound
            // fields show in the preview at once.
            @Override
            public void update() {
                super.update();
                weekPreview.updateSchedule();
            }
        };

        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(Color.WHITE);
            g.clearRect(0, 0, getWidth(), getHeight());
            super.paintComponent(g);
        }

        /**
         * Holds the editor's EditMode. SaveTask reads the mode captured at save time to choose
         * between the add and edit gateway calls, and the mode is reset to NotInitialized when a
         * save finishes.
         */
        private final EditingModel editModel = new EditingModel();

        @EnabledIf(to = "editable")
        @Bound(to = "name")
        TouchscreenTextField name = new TouchscreenTextField(20);

        /**
         * Wraps the name field with the uniqueness and non-blank check from the constructor. The
         * wrapper, not the raw field, is what goes into the layout, and save consults it before
         * anything is sent.
         */
        ValidatedTextField nameValidator;

        @EnabledIf(to = "editable")
        @Bound(to = "description")
        TouchscreenAutoResizingTextArea description = new TouchscreenAutoResizingTextArea(2, 10, 20);

        @EnabledIf(to = "editable")
        @Bound(to = "observeHolidays")
        SelfDescribingCheckBox observeHolidays = new SelfDescribingCheckBox(true);

        /**
         * The all-days checkbox drives the other rows: while it is checked, allDayTime is enabled
         * and the weekDays checkbox is disabled through the INVERTED condition.
         */
        @Bound(to = "allDays")
        JCheckBox allDays = new JCheckBox();

        @EnabledIf(to = "allDays")
        @Bound(to = "allDayTime")
        TouchscreenTextField allDayTime = new TouchscreenTextField(20);

        @EnabledIf(to = "allDays", type = EnabledIf.Type.INVERTED)
        @Bound(to = "weekDays")
        JCheckBox weekDays = new JCheckBox();

        /**
         * Needs both conditions: all-days unchecked and weekdays checked. With all-days checked,
         * this field stays disabled even if weekDays was left ticked.
         */
        @EnabledIf(to = "!allDays && weekDays")
        @Bound(to = "weekDayTime")
        TouchscreenTextField weekDayTime = new TouchscreenTextField(20);

        /**
         * The per-day checkboxes follow the model's useDays property, and each day's time field
         * further requires its own day to be checked.
         */
        @EnabledIf(to = "useDays")
        @Bound(to = "monday")
        JCheckBox monday = new JCheckBox();

        @EnabledIf(to = "useDays && monday")
        @Bound(to = "mondayTime")
        TouchscreenTextField mondayTime = new TouchscreenTextField(20);

        @EnabledIf(to = "useDays")
        @Bound(to = "tuesday")
        JCheckBox tuesday = new JCheckBox();

        @EnabledIf(to = "useDays && tuesday")
        @Bound(to = "tuesdayTime")
        TouchscreenTextField tuesdayTime = new TouchscreenTextField(20);

        @EnabledIf(to = "useDays")
        @Bound(to = "wednesday")
        JCheckBox wednesday = new JCheckBox();

        @EnabledIf(to = "useDays && wednesday")
        @Bound(to = "wednesdayTime")
        TouchscreenTextField wednesdayTime = new TouchscreenTextField(20);

        @EnabledIf(to = "useDays")
        @Bound(to = "thursday")
        JCheckBox thursday = new JCheckBox();

        @EnabledIf(to = "useDays && thursday")
        @Bound(to = "thursdayTime")
        TouchscreenTextField thursdayTime = new TouchscreenTextField(20);

        @EnabledIf(to = "useDays")
        @Bound(to = "friday")
        JCheckBox friday = new JCheckBox();

        @EnabledIf(to = "useDays && friday")
        @Bound(to = "fridayTime")
        TouchscreenTextField fridayTime = new TouchscreenTextField(20);

        @EnabledIf(to = "useDays")
        @Bound(to = "saturday")
        JCheckBox saturday = new JCheckBox();

        @EnabledIf(to = "useDays && saturday")
        @Bound(to = "saturdayTime")
        TouchscreenTextField saturdayTime = new TouchscreenTextField(20);

        @EnabledIf(to = "useDays")
        @Bound(to = "sunday")
        JCheckBox sunday = new JCheckBox();

        @EnabledIf(to = "useDays && sunday")
        @Bound(to = "sundayTime")
        TouchscreenTextField sundayTime = new TouchscreenTextField(20);

        /**
         * Lists every ScheduleRepeatStyle constant. The item labels come from
         * TranslatableListCellRenderer, which translates each constant's text.
         */
        @BoundSelection(to = "repeat")
        JComboBox repeat = new JComboBox<ScheduleRepeatStyle>(ScheduleRepeatStyle.values());

        /**
         * The spinner model has a minimum of 1, a step of 1 and a maximum of Integer.MAX_VALUE, so
         * zero or negative on/off lengths cannot be entered. The control is enabled only while the
         * model reports repeating.
         */
        @Bound(to = "repeatOn")
        @EnabledIf(to = "repeating")
        JSpinner repeatOn = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));

        @Bound(to = "repeatOff")
        @EnabledIf(to = "repeating")
        JSpinner repeatOff = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));

        /**
         * Start date of a repeating schedule. save refuses to proceed when the repeat style is
         * anything but Off and this is still empty.
         */
        @BoundSelection(to = "startingAt")
        @EnabledIf(to = "repeating")
        JComboBox startingAt = new DateExComboBox();

        /**
         * The placeholder text is replaced by updatePreviewWeekText before the editor is shown.
         */
        JLabel previewWeekOf = new JLabel("Test");

        /**
         * Week preview whose schedule comes from this editor's bound model through getModel. It is
         * redrawn on every model update.
         */
        CustomWeekView weekPreview = new CustomWeekView(log);


        // Panel composition

        private final ScrollablePanel panel = new ScrollablePanel(
                new MigLayout("fillx, ins 1mm 0 0 2mm")) {

            // The single scrollable view holding the whole form. It is painted white before its
            // children so transparent sub-panels and checkboxes show a white base.
            @Override
            protected void paintComponent(Graphics g) {
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, getWidth(), getHeight());
                super.paintComponent(g);
            }
        };
        /**
         * Holds one row per schedule line: a label, a checkbox and a validated time-range field,
         * added by addScheduleRow.
         */
        private final JPanel schedulePanel;

        /**
         * Holds the repetition controls in a single column, with each header label directly above
         * its control.
         */
        private JPanel repeatPanel;

        // State
        private String originalName;

        /**
         * Lays out the schedule form: name and observe-holidays, description, the day rows beside
         * the repetition controls, then the week preview with previous/next links. The bindings
         * are wired only after every annotated field exists. Then the first preview is drawn and
         * listeners are attached that keep the "week of" label in step with the preview's date.
         */
        ScheduleEditor() {
            schedulePanel = new JPanel(new MigLayout("ins 0"));

            // The name is rejected when blank, or when it matches another schedule in the table
            // ignoring case. originalName is excluded from that check, so while editing, a
            // schedule does not collide with itself; while adding, originalName is null and every
            // row counts.
            nameValidator = new ValidatedTextField(name) {

                @Override
                protected String validate(String newName) {

                    if (StringUtils.isBlank(newName)) {
                        return TranslationUtils._t(ScheduleManagementPanel.this, "phrase.NameRequired");
                    } else if (scheduleTable.collides(newName, originalName)) {
                        return TranslationUtils._t(ScheduleManagementPanel.this, "phrase.NameUnique");
                    }
                    return null;
                }
            };

            ((DateExComboBox) startingAt).setShowNoneButton(false);

            // Fills the day labels from the weekday names of the default locale and the two group
            // labels from translations. The label objects exist as fields, so the rows below show
            // whatever text they hold.
            setWeekdayLabels();

            // The last flag is true only for Sunday, so every row but the last wraps to a new line
            // and the Sunday row closes the panel without a trailing wrap.
            addScheduleRow(allDaysLabel, allDays, allDayTime, false);
            addScheduleRow(weekdaysLabel, weekDays, weekDayTime, false);
            addScheduleRow(mondayLabel, monday, mondayTime, false);
            addScheduleRow(tuesdayLabel, tuesday, tuesdayTime, false);
            addScheduleRow(wednesdayLabel, wednesday, wednesdayTime, false);
            addScheduleRow(thursdayLabel, thursday, thursdayTime, false);
            addScheduleRow(fridayLabel, friday, fridayTime, false);
            addScheduleRow(saturdayLabel, saturday, saturdayTime, false);
            addScheduleRow(sundayLabel, sunday, sundayTime, true);

            // One renderer translates the repeat-style items. The spinners and date box copy its
            // background so the repetition controls share one colour.
            TranslatableListCellRenderer renderer = new TranslatableListCellRenderer();

            repeat.setRenderer(renderer);
            repeatOn.setBackground(renderer.getBackground());
            repeatOff.setBackground(renderer.getBackground());
            startingAt.setBackground(renderer.getBackground());

            repeatPanel = new JPanel(new MigLayout("ins 0"));
            repeatHeaderLabel = new HeaderLabel(TranslationUtils._t(ScheduleManagementPanel.this, "fpmi.Components.ScheduleManagementPanel.Repeat"));
            offForHeaderLabel = new HeaderLabel(TranslationUtils._t(ScheduleManagementPanel.this, "fpmi.Components.ScheduleManagementPanel.OffFor"));
            startingAtHeaderLabel = new HeaderLabel(TranslationUtils._t(ScheduleManagementPanel.this, "fpmi.Components.ScheduleManagementPanel.StartingAt"));

            // "wrap 0" puts each control directly under its header with no gap, and "wrap u"
            // leaves the unrelated-component gap before the next header. The shared "sgx a" size
            // group gives the two spinners and the date box equal widths.
            repeatPanel.add(repeatHeaderLabel, "wrap 0");
            repeatPanel.add(repeat, "gapleft 1mm, wrap u");
            // onForHeaderLabel comes from its field initializer, which runs before this
            // constructor body, unlike the other header labels created here.
            repeatPanel.add(onForHeaderLabel, "wrap 0");
            repeatPanel.add(repeatOn, "gapleft 1mm, wmin 2cm, sgx a, wrap u");
            repeatPanel.add(offForHeaderLabel, "wrap 0");
            repeatPanel.add(repeatOff, "gapleft 1mm, wmin 2cm, sgx a, wrap u");
            repeatPanel.add(startingAtHeaderLabel, "wrap 0");
            repeatPanel.add(startingAt, "gapleft 1mm, wmin 2cm, sgx a");

            nameHeaderLabel = new HeaderLabel(TranslationUtils._t(ScheduleManagementPanel.this, "words.name"));
            observeHolidaysHeaderLabel = new HeaderLabel(TranslationUtils._t(ScheduleManagementPanel.this, "fpmi.Components.ScheduleManagementPanel.ObserveHolidays"));
            panel.add(nameHeaderLabel);
            panel.add(observeHolidaysHeaderLabel, "wrap 0");

            // The name validator, not the bare field, takes the growing first column, so its error
            // display sits next to the field.
            panel.add(nameValidator, "gapleft 1mm, gapright 3mm, pushx, growx");
            panel.add(observeHolidays, "wrap u");

            descriptionHeaderLabel = new HeaderLabel(TranslationUtils._t(ScheduleManagementPanel.this, "words.description"));
            panel.add(descriptionHeaderLabel, "wrap 0");
            panel.add(new JScrollPane(description), "gapleft 1mm, spanx 2, growx, pushx, height pref!, wrap u");

            scheduleHeader = new JLabel(TranslationUtils._t(ScheduleManagementPanel.this, "fpmi.Components.ScheduleManagementPanel.Schedule"));
            scheduleHeader.setFont(HeaderLabel.FONT);
            repeatHeader = new JLabel(TranslationUtils._t(ScheduleManagementPanel.this, "fpmi.Components.ScheduleManagementPanel.Repetition"));
            repeatHeader.setFont(HeaderLabel.FONT);
            panel.add(scheduleHeader, "pushx, growx, gapright 3mm");
            panel.add(repeatHeader, "pushx, growx, wrap");

            panel.add(schedulePanel, "pushx, growx, gapleft 1mm, gapright 3mm");
            panel.add(repeatPanel, "gapleft 1mm, ay 0%,wrap u");


            // make the sub panels transparent
            schedulePanel.setOpaque(false);
            repeatPanel.setOpaque(false);


            // make the check boxes transparent
            allDays.setOpaque(false);
            weekDays.setOpaque(false);
            monday.setOpaque(false);
            tuesday.setOpaque(false);
            wednesday.setOpaque(false);
            thursday.setOpaque(false);
            friday.setOpaque(false);
            saturday.setOpaque(false);
            sunday.setOpaque(false);
            observeHolidays.setOpaque(false);


            previewHeader = new JLabel(TranslationUtils._t(ScheduleManagementPanel.this, "words.preview"));
            previewHeader.setFont(HeaderLabel.FONT);
            panel.add(previewHeader, "spanx 3, growx,pushx,wrap r");

            // prevWeek and nextWeek are fields declared further down, but their initializers run
            // before the constructor body, so the actions are non-null here.
            prevWeekButton = new LinkButton(prevWeek);
            prevWeekButton.setForeground(getForeground());
            panel.add(prevWeekButton, "spanx 3, pushx,split");

            panel.add(previewWeekOf, "growx,ax 50%");

            nextWeekButton = new LinkButton(nextWeek);
            nextWeekButton.setForeground(getForeground());
            panel.add(nextWeekButton, "ax 100%,wrap r");

            panel.add(weekPreview, "gapleft 1mm, push, grow, spanx 2");

            previewWeekOf.setHorizontalAlignment(JLabel.CENTER);

            // Binding must come after every annotated component exists, and it links both model
            // and editModel to the fields, so the enable rules start working from here.
            Bindings.standard().bind(this);

            weekPreview.updateSchedule();


            // Tracking the viewport width keeps the form as wide as the scroll pane, so it scrolls
            // only vertically.
            panel.setScrollableTracksViewportWidth(true);

            setViewportView(panel);

            setBorder(null);


            // The previous/next actions change the preview's year, month and day one property at a
            // time. Each change fires this listener, so the "week of" label is recomputed after
            // every step.
            PropertyChangeListener previewWeekListener = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    updatePreviewWeekText();
                }
            };


            weekPreview.addPropertyChangeListener("year", previewWeekListener);
            weekPreview.addPropertyChangeListener("month", previewWeekListener);
            weekPreview.addPropertyChangeListener("day", previewWeekListener);

            updatePreviewWeekText();

            // Listeners are attached once here, while setTouchscreenMode can be called again later
            // from the outer panel to switch modes.
            setTouchscreenListeners();
            setTouchscreenMode(touchscreenMode);
        }

        /**
         * Gives each time field, the name field and the description a TouchscreenMouseListener.
         * The checkboxes, spinners and combo boxes get none.
         */
        private void setTouchscreenListeners() {
            name.addMouseListener(new TouchscreenMouseListener(name));
            allDayTime.addMouseListener(new TouchscreenMouseListener(allDayTime));
            weekDayTime.addMouseListener(new TouchscreenMouseListener(weekDayTime));
            mondayTime.addMouseListener(new TouchscreenMouseListener(mondayTime));
            tuesdayTime.addMouseListener(new TouchscreenMouseListener(tuesdayTime));
            wednesdayTime.addMouseListener(new TouchscreenMouseListener(wednesdayTime));
            thursdayTime.addMouseListener(new TouchscreenMouseListener(thursdayTime));
            fridayTime.addMouseListener(new TouchscreenMouseListener(fridayTime));
            saturdayTime.addMouseListener(new TouchscreenMouseListener(saturdayTime));
            sundayTime.addMouseListener(new TouchscreenMouseListener(sundayTime));
            description.addMouseListener(new TouchscreenMouseListener(description));

        }

        /**
         * Covers the same eleven text components that setTouchscreenListeners wires, so mode and
         * listener stay paired.
         */
        public void setTouchscreenMode(int x) {
            name.setTouchscreenMode(x);
            allDayTime.setTouchscreenMode(x);
            weekDayTime.setTouchscreenMode(x);
            mondayTime.setTouchscreenMode(x);
            tuesdayTime.setTouchscreenMode(x);
            wednesdayTime.setTouchscreenMode(x);
            thursdayTime.setTouchscreenMode(x);
            fridayTime.setTouchscreenMode(x);
            saturdayTime.setTouchscreenMode(x);
            sundayTime.setTouchscreenMode(x);
            description.setTouchscreenMode(x);

        }

        /**
         * Builds the "week of" text from the preview's year, month (1-based, as Joda expects) and
         * day, moved to the Monday of that ISO week. A Sunday therefore maps back six days. The
         * date is formatted in MEDIUM style and substituted into the translated pattern.
         * IllegalFormatException extends IllegalArgumentException, so a malformed translation is
         * only logged and the label keeps its old text.
         */
        private void updatePreviewWeekText() {
            DateTime date = new DateTime(weekPreview.getYear(), weekPreview.getMonth(), weekPreview.getDay(), 0, 0).withDayOfWeek(DateTimeConstants.MONDAY);
            DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
            String weekOfString = TranslationUtils._t(ScheduleManagementPanel.this, "fpmi.Components.ScheduleManagementPanel.WeekOf");
            try {
                previewWeekOf.setText(String.format(weekOfString, format.format(new Date(date.getMillis()))));
            } catch (IllegalArgumentException ex) {
                log.warn("Translation string is not correct format.", ex);
            }
        }

        /**
         * These header labels are created in the constructor, and localeChanged and setForeground
         * set their text and colour after that.
         */
        private HeaderLabel nameHeaderLabel;
        private JLabel mondayLabel = new JLabel();
        private JLabel tuesdayLabel = new JLabel();
        private JLabel wednesdayLabel = new JLabel();
        private JLabel thursdayLabel = new JLabel();
        private JLabel fridayLabel = new JLabel();
        private JLabel saturdayLabel = new JLabel();
        private JLabel sundayLabel = new JLabel();
        private JLabel allDaysLabel = new JLabel();
        private JLabel weekdaysLabel = new JLabel();
        private JLabel scheduleHeader;
        private JLabel repeatHeader;
        private JLabel previewHeader;
        private HeaderLabel observeHolidaysHeaderLabel;
        private HeaderLabel descriptionHeaderLabel;
        private HeaderLabel repeatHeaderLabel;
        private HeaderLabel onForHeaderLabel = new HeaderLabel(TranslationUtils._t(ScheduleManagementPanel.this, "fpmi.Components.ScheduleManagementPanel.OnFor"));
        private HeaderLabel offForHeaderLabel;
        private HeaderLabel startingAtHeaderLabel;
        private LinkButton prevWeekButton;
        private LinkButton nextWeekButton;


        /**
         * Convenience overload that wraps a plain string in a new JLabel.
         */
        private void addScheduleRow(String label, JCheckBox box, JTextField textField, boolean last) {
            addScheduleRow(new JLabel(label), box, textField, last);
        }

        /**
         * Puts a label, a checkbox and a ScheduleField-wrapped time field on one row. The time
         * field grows to fill the width, and a wrap follows unless this is the last row.
         */
        private void addScheduleRow(JLabel label, JCheckBox box, JTextField textField, boolean last) {

            schedulePanel.add(label);
            schedulePanel.add(box);
            schedulePanel.add(new ScheduleField(textField), "pushx, growx" + (last ? "" : ", wrap"));
        }

        /**
         * Records the schedule's current name before loading it, so the name validator excludes it
         * and SaveTask can send it as the old name when the name changes. The given model is
         * passed to the bound model's set, and the mode becomes Editing.
         */
        public void editSchedule(BasicScheduleModel model) {
            setName(BundleUtil.get().getStringLenient("fpmi.Components.ScheduleManagementPanel.EditSchedule"));
            originalName = model.getName();
            this.model.set(model);
            editModel.setMode(EditMode.Editing);
        }

        /**
         * Clears originalName so every existing schedule counts in the collision check. The bound
         * model's name is cleared, then the model is set from a fresh schedule named "New
         * Schedule", and the mode becomes Adding.
         */
        public void addSchedule() {
            setName(BundleUtil.get().getStringLenient("fpmi.Components.ScheduleManagementPanel.AddSchedule"));
            originalName = null;
            BasicScheduleModel newModel = new BasicScheduleModel();
            newModel.setName("New Schedule");
            model.setName("");
            model.set(newModel);
            editModel.setMode(EditMode.Adding);
        }

        /**
         * Validation stops at the first failure and reports it through context.validationError
         * without starting a task. First the name validator is checked, then, for any repeat style
         * but Off, whether a start date is present.
         */
        public void save(final SaveContext context) {
            if (!nameValidator.isDataValid()) {
                context.validationError(nameValidator.getErrorMessage());
                return;
            }

            if (model.getRepeat() != ScheduleRepeatStyle.Off && model.getStartingAt() == null) {
                context.validationError("Starting date not specified");
                return;
            }

            // The background save works on a copy of the edited model.
            BasicScheduleModel copy = new BasicScheduleModel();
            // The background task gets a separate BasicScheduleModel filled from the bound one, so
            // further edits in the form do not touch the data being sent.
            copy.set(model);

            // The mode and originalName are read now and passed in, so the task uses the state at
            // the moment of saving.
            new SaveTask(context, editModel.getMode(), originalName, copy).execute();
        }

        // Class internals

        private class ScheduleField extends ValidatedTextField {

            public ScheduleField(JTextField field) {
                super(field);
            }

            /**
             * A blank time range gives the blank message. Otherwise the text must parse with the
             * Timeline time-of-day parser, and any exception from parsing gives the range-error
             * message. A null return means the field is valid.
             */
            @Override
            protected String validate(String data) {
                if (StringUtils.isBlank(data)) {
                    return TranslationUtils._t(ScheduleManagementPanel.this, "fpmi.Components.ScheduleManagementPanel.TimeRangeBlank");
                } else {
                    try {
                        Timeline.createParser(Timeline.TimelineStyle.TimeOfDay).parse(data);
                        return null;
                    } catch (Exception e) {
                        return TranslationUtils._t(ScheduleManagementPanel.this, "fpmi.Components.ScheduleManagementPanel.TimeRangeError");
                    }

                }
            }
        }

        /**
         * Week preview that always draws the editor's bound model and formats times with the
         * locale's time format. The colour setters map the panel's colour properties onto
         * ScheduleView's properties.
         */
        private class CustomWeekView extends ScheduleView {

            CustomWeekView(LoggerEx log) {
                super(log);
                setUseLocaleTimeFormat(true);
            }

            /**
             * Returns the enclosing editor's bound model, not a copy, so the preview shows unsaved
             * edits.
             */
            @Override
            protected AbstractScheduleModel getModel() {
                return model;
            }

            /**
             * setWindowBackground and setWindowForeground call the superclass setters directly, so
             * ScheduleEditor.setBackground can reach the preview without recursing into its own
             * override.
             */
            public void setWindowBackground(Color color) {
                super.setBackground(color);
            }

            public void setWindowForeground(Color color) {
                super.setForeground(color);
            }

            /**
             * One table colour sets both the calendar and weekday-header backgrounds, and the
             * table foreground sets both the weekday and hour text.
             */
            public void setTableBackground(Color color) {
                super.setCalendarBackground(color);
                super.setWeekDaysBackground(color);
            }

            public void setTableForeground(Color color) {
                super.setWeekDaysForeground(color);
                super.setHourForeground(color);
            }

            /**
             * The schedule is redrawn after the colour changes, so existing available blocks take
             * the new colour at once.
             */
            public void setAvailableHighlightColor(Color color) {
                super.setAdjAvailable(color);
                super.updateSchedule();
            }

            public Color getAvailableHighlightColor() {
                return super.getAdjAvailableColor();
            }

            @Override
            protected void paintComponent(Graphics g) {
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, getWidth(), getHeight());
                super.paintComponent(g);
            }

        }

        /**
         * Background save of one schedule. The script hook runs first, then the gateway add or
         * edit call. On the UI side, the result is shown, the SaveContext is told the outcome, and
         * the editor and table are reset.
         */
        private class SaveTask extends GatewayInvokeWorker {

            SaveContext context;
            String originalName;
            EditMode mode;
            BasicScheduleModel model;

            public SaveTask(SaveContext context, EditMode mode, String originalName, BasicScheduleModel model) {

                this.context = context;
                this.originalName = originalName;
                this.mode = mode;
                this.model = model;
            }

            /**
             * Hands the old and new names to onSaveSchedule (the old name is null when adding). If
             * the hook rejects, a warning response is returned and the gateway is not contacted.
             */
            @SuppressWarnings({"unchecked"})
            protected UIResponse doInBackground(GatewayInterface gi) throws Exception {
                String newScheduleName = model.getName();
                PySaveContext ctx = new PySaveContext();
                ExtensionFunction.invoke(ScheduleManagementPanel.this, log, "onSaveSchedule", Void.class, null, ctx, originalName, newScheduleName);
                if (ctx.isReject()) {
                    log.info(ctx.getReason());
                    UIResponse response = new UIResponse(Locale.getDefault());
                    response.warn(ctx.getReason());
                    return response;
                }

                // Editing sends originalName with the model so the gateway can find the schedule
                // even after a rename. Adding sends only the model. Any other mode throws, and
                // done reports that as a save error.
                if (mode == EditMode.Editing) {
                    return (UIResponse) gi.invoke("Users.editSchedule", Locale.getDefault(), originalName, model);
                } else if (mode == EditMode.Adding) {
                    return (UIResponse) gi.invoke("Users.addSchedule", Locale.getDefault(), model);
                } else {
                    throw new IllegalStateException();
                }
            }

            /**
             * A response from get(), including a rejection warning, is shown and counted as a
             * successful save. Any exception from get() is logged and passed to
             * saveFinishedWithError. In both cases the mode goes back to NotInitialized and the
             * schedule table reloads.
             */
            protected void done() {
                try {
                    UIResponse response = (UIResponse) get();
                    showUIResponse(response);
                    context.saveFinishedSuccessfully();
                } catch (Exception ex) {
                    log.error("Error editing schedule.", ex);
                    context.saveFinishedWithError(ex);
                }

                editModel.setMode(EditMode.NotInitialized);
                scheduleTable.update();
            }
        }

        /**
         * DateFormatSymbols.getWeekdays returns an array indexed by the Calendar day constants
         * (SUNDAY is 1, MONDAY 2, and so on, with index 0 empty). Indexing by those constants
         * therefore picks the right name for each label, whatever the locale's first day of the
         * week.
         */
        protected void setWeekdayLabels() {
            String[] weekdayNames = DateFormatSymbols.getInstance().getWeekdays();

            mondayLabel.setText(weekdayNames[Calendar.MONDAY]);
            tuesdayLabel.setText(weekdayNames[Calendar.TUESDAY]);
            wednesdayLabel.setText(weekdayNames[Calendar.WEDNESDAY]);
            thursdayLabel.setText(weekdayNames[Calendar.THURSDAY]);
            fridayLabel.setText(weekdayNames[Calendar.FRIDAY]);
            saturdayLabel.setText(weekdayNames[Calendar.SATURDAY]);
            sundayLabel.setText(weekdayNames[Calendar.SUNDAY]);

            allDaysLabel.setText(TranslationUtils._t(ScheduleManagementPanel.this, "fpmi.Components.ScheduleManagementPanel.AllDays"));
            weekdaysLabel.setText(TranslationUtils._t(ScheduleManagementPanel.this, "fpmi.Components.ScheduleManagementPanel.WeekDays"));
        }

        /**
         * Reloads every translated string in the editor, switches the date box to the new locale's
         * MEDIUM format, and refreshes the preview, the week links and the "week of" label.
         */
        public void localeChanged(Locale newLocale) {

            setWeekdayLabels();
            scheduleHeader.setText(TranslationUtils._t(ScheduleManagementPanel.this, "fpmi.Components.ScheduleManagementPanel.Schedule"));
            repeatHeader.setText(TranslationUtils._t(ScheduleManagementPanel.this, "fpmi.Components.ScheduleManagementPanel.Repetition"));
            previewHeader.setText(TranslationUtils._t(ScheduleManagementPanel.this, "words.preview"));
            nameHeaderLabel.setText(TranslationUtils._t(ScheduleManagementPanel.this, "words.name"));
            observeHolidaysHeaderLabel.setText(TranslationUtils._t(ScheduleManagementPanel.this, "fpmi.Components.ScheduleManagementPanel.ObserveHolidays"));
            descriptionHeaderLabel.setText(TranslationUtils._t(ScheduleManagementPanel.this, "words.description"));
            repeatHeaderLabel.setText(TranslationUtils._t(ScheduleManagementPanel.this, "fpmi.Components.ScheduleManagementPanel.Repeat"));
            onForHeaderLabel.setText(TranslationUtils._t(ScheduleManagementPanel.this, "fpmi.Components.ScheduleManagementPanel.OnFor"));
            offForHeaderLabel.setText(TranslationUtils._t(ScheduleManagementPanel.this, "fpmi.Components.ScheduleManagementPanel.OffFor"));
            startingAtHeaderLabel.setText(TranslationUtils._t(ScheduleManagementPanel.this, "fpmi.Components.ScheduleManagementPanel.StartingAt"));

            String trueText = TranslationUtils._t(ScheduleManagementPanel.this, "words.true");
            String falseText = TranslationUtils._t(ScheduleManagementPanel.this, "words.false");

            observeHolidays.setText(trueText, falseText);

            ((DateExComboBox) startingAt).setFormat(DateFormat.getDateInstance(DateFormat.MEDIUM, newLocale));
            // The format and the locale are set together so the date box's popup and its text both
            // follow the new locale.
            startingAt.setLocale(newLocale);

            // Adding and removing a null item makes the combo box model fire change events, which
            // prompt the items to be drawn again through the translating renderer with the new
            // language.
            repeat.addItem(null);
            repeat.removeItem(null);

            weekPreview.localeChanged(newLocale);

            String nxt = TranslationUtils._t(ScheduleManagementPanel.this, "words.next") + " >";
            String prv = "< " + TranslationUtils._t(ScheduleManagementPanel.this, "words.previous");

            // The Action name and the button text are both updated so the link shows the new text
            // even if the button does not re-read its action's name.
            nextWeek.putValue(Action.NAME, nxt);
            prevWeek.putValue(Action.NAME, prv);


            nextWeekButton.setText(nxt);
            prevWeekButton.setText(prv);
            updatePreviewWeekText();

        }


        /**
         * Moves the preview back seven days with Calendar arithmetic, which rolls month and year
         * as needed. For example, day 3 of month 1 goes to day 27 of month 12 in the year before.
         * Setting year, month and day separately fires a property change for each, so the label
         * updates after every set.
         */
        private Action prevWeek = new AbstractAction("< " + TranslationUtils._t(ScheduleManagementPanel.this, "words.previous")) {
            public void actionPerformed(ActionEvent e) {
                Calendar cal = Calendar.getInstance();
                // The preview's month is 1-based while Calendar months are 0-based, hence the
                // minus one here and the plus one when reading back.
                cal.set(weekPreview.getYear(), weekPreview.getMonth() - 1, weekPreview.getDay(), 0, 0, 0);
                cal.add(Calendar.DAY_OF_MONTH, -7);
                weekPreview.setYear(cal.get(Calendar.YEAR));
                weekPreview.setMonth(cal.get(Calendar.MONTH) + 1);
                weekPreview.setDay(cal.get(Calendar.DAY_OF_MONTH));
                prevWeekButton.setForeground(panel.getForeground());
            }
        };

        /**
         * Same as prevWeek but seven days forward, for example day 28 of a 30-day month going to
         * day 5 of the next month.
         */
        private Action nextWeek = new AbstractAction(TranslationUtils._t(ScheduleManagementPanel.this, "words.next") + " >") {
            public void actionPerformed(ActionEvent e) {
                Calendar cal = Calendar.getInstance();
                cal.set(weekPreview.getYear(), weekPreview.getMonth() - 1, weekPreview.getDay(), 0, 0, 0);
                cal.add(Calendar.DAY_OF_MONTH, 7);
                weekPreview.setYear(cal.get(Calendar.YEAR));
                weekPreview.setMonth(cal.get(Calendar.MONTH) + 1);
                weekPreview.setDay(cal.get(Calendar.DAY_OF_MONTH));
                nextWeekButton.setForeground(panel.getForeground());
            }
        };


        /**
         * Uses each item's toString as a translation key and shows the translated text. The
         * selection and focus flags are ignored, so selected items get no highlight from this
         * renderer.
         */
        private class TranslatableListCellRenderer extends JLabel implements ListCellRenderer {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                String listText = value.toString();
                setText(TranslationUtils.t(ScheduleManagementPanel.this, listText));
                return this;
            }
        }


        /**
         * The JScrollPane constructor can set the background before this class's fields are
         * initialised, so every child is reached only after the null checks. repeat.getParent() is
         * repeatPanel, whose background follows the form's.
         */
        public void setBackground(Color color) {
            super.setBackground(color);
            if (panel != null) {

                panel.setBackground(color);
                scheduleHeader.setBackground(color);
                previewHeader.setBackground(color);
                repeatHeader.setBackground(color);
                schedulePanel.setBackground(color);
                repeat.getParent().setBackground(color);

                observeHolidays.setBackground(color);

                allDays.setBackground(color);
                weekDays.setBackground(color);
                monday.setBackground(color);

                tuesday.setBackground(color);
                wednesday.setBackground(color);
                thursday.setBackground(color);

                friday.setBackground(color);
                saturday.setBackground(color);
                sunday.setBackground(color);

            }
            if (weekPreview != null) {
                weekPreview.setWindowBackground(color);
            }
        }

        /**
         * Guarded on mondayLabel for the same reason as setBackground: the superclass constructor
         * may set the foreground before the labels exist. Once that label exists, the constructor
         * has created the remaining labels and links too.
         */
        public void setForeground(Color color) {
            super.setForeground(color);
            if (mondayLabel != null) {

                mondayLabel.setForeground(color);
                tuesdayLabel.setForeground(color);
                wednesdayLabel.setForeground(color);
                thursdayLabel.setForeground(color);
                fridayLabel.setForeground(color);
                saturdayLabel.setForeground(color);
                sundayLabel.setForeground(color);
                allDaysLabel.setForeground(color);
                weekdaysLabel.setForeground(color);

                scheduleHeader.setForeground(color);
                repeatHeader.setForeground(color);
                previewHeader.setForeground(color);
                nameHeaderLabel.setForeground(color);
                observeHolidaysHeaderLabel.setForeground(color);
                observeHolidays.setForeground(color);
                descriptionHeaderLabel.setForeground(color);
                repeatHeaderLabel.setForeground(color);
                onForHeaderLabel.setForeground(color);
                offForHeaderLabel.setForeground(color);
                startingAtHeaderLabel.setForeground(color);
                prevWeekButton.setForeground(color);
                nextWeekButton.setForeground(color);
                previewWeekOf.setForeground(color);
            }
            if (weekPreview != null) {
                weekPreview.setWindowForeground(color);
            }
        }

        /**
         * Only the week preview has a table-like area, so the table colours and highlight setters
         * forward to it when it exists.
         */
        public void setTableBackground(Color color) {
            if (weekPreview != null) {
                weekPreview.setTableBackground(color);
            }
        }

        public void setTableForeground(Color color) {
            if (weekPreview != null) {
                weekPreview.setTableForeground(color);
            }
        }

        public void setAvailableHighlightColor(Color color) {
            if (weekPreview != null) {
                weekPreview.setAvailableHighlightColor(color);
            }
        }

        public Color getAvailableHighlightColor() {
            return weekPreview.getAvailableHighlightColor();
        }


        /**
         * Unlike the setters above there is no null check, so this may only be called after the
         * editor is built.
         */
        public void setEventForeground(Color color) {
            weekPreview.setEventForeground(color);
        }

        public Color getEventForeground() {
            return weekPreview.getEventForeground();
        }
    }

    // Schedule list table. items loads the visible schedules from the gateway, add and edit open
    // the schedule editor, and delete runs a background task. The schedule named "Always" can be
    // neither edited nor deleted, and composite schedules cannot be edited.
    private class ScheduleTable extends AbstractCRUDTable<AbstractScheduleModel> implements LocaleListener {

        public ScheduleTable() {
        }

        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, getWidth(), getHeight());
            super.paintComponent(g);
        }

        protected String getNoun() {
            return TranslationUtils._t(ScheduleManagementPanel.this, "fpmi.Components.ScheduleManagementPanel.Schedule");
        }

        /**
         * Returns true as soon as a row other than the excluded one has newName ignoring case. The
         * exclusion is exact and case-sensitive. For example, with rows "Day" and "Night" and
         * "Day" excluded, newName "night" collides, while "DAY" does not, so a schedule may change
         * only the case of its own name. With exclude null, "day" collides with "Day".
         */
        public boolean collides(String newName, String exclude) {
            for (AbstractScheduleModel s : model.getItems()) {
                if ((exclude != null && Objects.equal(exclude, s.getName())) || !StringUtils.equalsIgnoreCase(s.getName(), newName)) {
                    continue;
                }

                return true;
            }

            return false;
        }

        /**
         * The columns are added in name, description order, and updateColumnNames relies on those
         * positions 0 and 1.
         */
        @SuppressWarnings({"ConstantConditions"})
        protected void initColumns(List<Column> columns) {
            columns.add(new Column(this, String.class, TranslationUtils._t(ScheduleManagementPanel.this, "words.name"), false) {

                public String getValue(AbstractScheduleModel item) {
                    return item.getName();
                }
            });

            columns.add(new Column(this, String.class, TranslationUtils._t(ScheduleManagementPanel.this, "words.description"), false) {

                public String getValue(AbstractScheduleModel item) {
                    return item.getDescription();
                }
            });
        }

        /**
         * Sets the translated headers by column position, then fires a structure change so the
         * table rebuilds its header from the new names.
         */
        protected void updateColumnNames() {
            tableColumns.get(0).setHeader(TranslationUtils._t(ScheduleManagementPanel.this, "words.name"));
            tableColumns.get(1).setHeader(TranslationUtils._t(ScheduleManagementPanel.this, "words.description"));
            model.fireTableStructureChanged();
        }

        /**
         * Editing is allowed only for exactly one selected row that is not a
         * CompositeScheduleModel and is not named "Always". Zero or several selected rows give
         * false.
         */
        protected boolean canEdit() {
            List<AbstractScheduleModel> selected = getSelected();

            if (selected.size() == 1 && !(selected.get(0) instanceof CompositeScheduleModel)) {
                return !"Always".equals(selected.get(0).getName());
            }
            return false;
        }

        /**
         * Deletion needs at least one selected row, and a single "Always" row anywhere in the
         * selection blocks the whole deletion.
         */
        @Override
        protected boolean canDelete() {
            List<AbstractScheduleModel> selected = getSelected();
            if (selected.size() > 0) {
                for (AbstractScheduleModel model : selected) {
                    if ("Always".equals(model.getName())) {
                        return false;
                    }
                }
                return true;

            } else {
                return false;
            }
        }


        /**
         * Asks the onCreateSchedule hook first. A rejection is shown as a warning and the editor
         * stays closed. Otherwise the editor is reset for a new schedule before sliding into view.
         */
        protected void onAdd() {
            PySaveContext ctx = new PySaveContext();
            ExtensionFunction.invoke(ScheduleManagementPanel.this, log, "onCreateSchedule", Void.class, null, ctx);

            if (ctx.isReject()) {
                log.info(ctx.getReason());
                UIResponse response = new UIResponse(Locale.getDefault());
                response.warn(ctx.getReason());
                showUIResponse(response);
            } else {
                scheduleEditor.addSchedule();
                slideToEditor(scheduleEditor);
            }
        }

        /**
         * Only the first row is used, and only a BasicScheduleModel opens the editor. Any other
         * model type does nothing, which matches canEdit excluding composites.
         */
        protected void onEdit(List<AbstractScheduleModel> toEdit) {
            if (toEdit.get(0) instanceof BasicScheduleModel) {
                scheduleEditor.editSchedule((BasicScheduleModel) toEdit.get(0));
                slideToEditor(scheduleEditor);
            }
        }

        /**
         * An empty list starts no task and makes no gateway call.
         */
        protected void onDelete(@Nonnull List<AbstractScheduleModel> toDelete) {
            if (toDelete.size() > 0) {
                new DeleteTask(toDelete).execute();
            }
        }

        /**
         * Runs onDeleteSchedule once per selected schedule, sends one gateway removal for all
         * accepted names, adds a warning for each rejection, and reloads the table when done.
         */
        private class DeleteTask extends GatewayInvokeWorker {

            List<AbstractScheduleModel> toDelete;

            public DeleteTask(List<AbstractScheduleModel> toDelete) {
                this.toDelete = toDelete;
            }

            /**
             * Each name gets its own PySaveContext, so one rejection does not affect the others.
             * For example, deleting A, B and C with B rejected sends "Users.removeSchedules" with
             * [A, C] and adds one warning with B's reason.
             */
            @SuppressWarnings({"unchecked"})
            protected UIResponse doInBackground(GatewayInterface gi) throws Exception {
                UIResponse response = null;
                ArrayList<String> names = new ArrayList<String>(toDelete.size());
                List<String> rejectReasons = new LinkedList<String>();
                for (AbstractScheduleModel model : toDelete) {
                    String name = model.getName();
                    PySaveContext ctx = new PySaveContext();
                    ExtensionFunction.invoke(ScheduleManagementPanel.this, log, "onDeleteSchedule", Void.class, null, ctx, name);
                    if (ctx.isReject()) {
                        log.info(ctx.getReason());
                        rejectReasons.add(ctx.getReason());
                    } else {
                        names.add(name);
                    }
                }
                // When every name was rejected, a local empty response stands in for the gateway
                // reply so the warnings below still have somewhere to go.
                if (names.isEmpty()) {
                    response = new UIResponse(Locale.getDefault());
                } else {
                    response = (UIResponse) gi.invoke("Users.removeSchedules", Locale.getDefault(), names);
                }
                for (String reason : rejectReasons) {
                    response.warn(reason);
                }
                return response;
            }

            /**
             * After the superclass finishes, the table reloads so removed rows disappear and
             * rejected ones remain.
             */
            protected void done() {
                super.done();

                update();
            }
        }

        /**
         * Fetches all schedule names, filters them through the filterSchedule hook with
         * Boolean.TRUE as the default argument, then fetches each remaining model with its own
         * gateway call. Names whose model comes back null are skipped.
         */
        protected Collection<AbstractScheduleModel> items() throws Exception {
            GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();

            Collection<String> scheduleNames = (Collection<String>) gi.invoke("Users.getSchedules");
            // Guava's Collections2.filter returns a lazy view, so the hook runs while the loop
            // below iterates it, once per name.
            Collection<String> filteredNames = Collections2.filter(scheduleNames, new Predicate<String>() {
                public boolean apply(String input) {
                    return ExtensionFunction.invoke(ScheduleManagementPanel.this, log, "filterSchedule", Boolean.class, Boolean.TRUE, Py.newStringOrUnicode(input));
                }
            });

            List<AbstractScheduleModel> schedules = new ArrayList<AbstractScheduleModel>();
            for (String s : filteredNames) {
                AbstractScheduleModel model = (AbstractScheduleModel) gi.invoke("Users.getScheduleModel", s);
                if (model != null) {
                    schedules.add(model);
                }
            }

            return schedules;
        }


        /**
         * setFillsViewportHeight makes the table stretch to the scroll pane's height, so the
         * background colour also covers the empty area below the last row.
         */
        public void setBackground(Color color) {
            super.setBackground(color);
            if (table != null) {
                table.setBackground(color);
                table.setFillsViewportHeight(true);
            }
        }

        public Color getBackground() {
            return super.getBackground();
        }

        public void setForeground(Color color) {
            super.setForeground(color);
            if (table != null) {
                table.setForeground(color);
            }
        }


        /**
         * Reapplies translated column headers, the titled border, the delete confirmation and the
         * add/edit/delete button texts. Each button text substitutes the translated noun into its
         * own format string, and a malformed pattern is only logged, leaving that text as it was.
         */
        public void localeChanged(Locale newLocale) {

            updateColumnNames();
            setBorder(newTitledBorder(TranslationUtils._t(ScheduleManagementPanel.this, "fpmi.Components.ScheduleManagementPanel.Schedules")));
            String deleteConfirmText = TranslationUtils._t(ScheduleManagementPanel.this, "CRUDTable.ConfirmDeleteOne");
            String yesText = TranslationUtils._t(ScheduleManagementPanel.this, "words.yes");
            String noText = TranslationUtils._t(ScheduleManagementPanel.this, "words.no");
            updateDeleteConfirm(deleteConfirmText, yesText, noText, log);

            String addFormatText = TranslationUtils._t(ScheduleManagementPanel.this, "CRUDTable.Add");
            String editFormatText = TranslationUtils._t(ScheduleManagementPanel.this, "CRUDTable.Edit");
            String deleteFormatText = TranslationUtils._t(ScheduleManagementPanel.this, "CRUDTable.Delete");
            // Each String.format is tried separately, so a bad pattern in one translation does not
            // stop the other two button texts from updating.
            try {
                updateAddText(String.format(addFormatText, getNoun()));
            } catch (IllegalFormatException ex) {
                if (log != null) {
                    log.warn(addFormatText + " is not formatted correctly.");
                }
            }
            try {
                updateEditText(String.format(editFormatText, getNoun()));
            } catch (IllegalFormatException ex) {
                if (log != null) {
                    log.warn(editFormatText + " is not formatted correctly.");
                }
            }
            try {
                updateDeleteText(String.format(deleteFormatText, getNoun()));
            } catch (IllegalFormatException ex) {
                if (log != null) {
                    log.warn(deleteFormatText + " is not formatted correctly.");
                }
            }

        }


        /**
         * A null border is ignored. When the current border is a CompoundBorder, its outer
         * JideTitledBorder's title colour is copied to the new one, which must then also be a
         * CompoundBorder with a JideTitledBorder outside.
         */
        public void setBorder(Border border) {
            if (border == null) {
                return;
            }
            Border currentBorder = getBorder();
            if (currentBorder != null && currentBorder instanceof CompoundBorder) {

                Color old = ((JideTitledBorder) ((CompoundBorder) currentBorder).getOutsideBorder()).getTitleColor();
                ((JideTitledBorder) ((CompoundBorder) border).getOutsideBorder()).setTitleColor(old);
            }
            super.setBorder(border);
        }

        /**
         * Recolours the current title in place. It only has an effect when the current border is a
         * CompoundBorder with a titled outer border.
         */
        public void setBorderTextColor(Color color) {
            Border currentBorder = getBorder();
            if (currentBorder != null && currentBorder instanceof CompoundBorder) {
                ((JideTitledBorder) ((CompoundBorder) currentBorder).getOutsideBorder()).setTitleColor(color);
            }
        }
    }


    // Holiday list table. It works like ScheduleTable with a single name column, sorted holidays,
    // the filterHoliday hook and no protected rows, so any selection can be edited or deleted as
    // AbstractCRUDTable allows.
    private class HolidayTable extends AbstractCRUDTable<HolidayModel> implements LocaleListener {

        public HolidayTable() {

        }

        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, getWidth(), getHeight());
            super.paintComponent(g);
        }

        protected String getNoun() {
            return TranslationUtils._t(ScheduleManagementPanel.this, "fpmi.Components.ScheduleManagementPanel.Holidays");
        }

        /**
         * Same matching rule as ScheduleTable.collides: the excluded name is skipped exactly, and
         * any other name equal to newName ignoring case collides.
         */
        public boolean collides(String newName, String exclude) {
            for (HolidayModel h : model.getItems()) {
                if ((exclude != null && Objects.equal(exclude, h.getName())) || !StringUtils.equalsIgnoreCase(h.getName(), newName)) {
                    continue;
                }

                return true;
            }

            return false;
        }

        /**
         * One column, so updateColumnNames touches only position 0.
         */
        @SuppressWarnings({"ConstantConditions"})
        protected void initColumns(List<Column> columns) {
            columns.add(new Column(this, String.class, TranslationUtils._t(ScheduleManagementPanel.this, "words.name"), false) {

                public String getValue(HolidayModel item) {
                    return item.getName();
                }
            });

        }

        protected void updateColumnNames() {
            tableColumns.get(0).setHeader(TranslationUtils._t(ScheduleManagementPanel.this, "words.name"));
            model.fireTableStructureChanged();
        }

        /**
         * Asks onCreateHoliday first. On rejection a warning is shown, otherwise the holiday
         * editor is reset for a new entry and slid into view.
         */
        protected void onAdd() {
            PySaveContext ctx = new PySaveContext();
            ExtensionFunction.invoke(ScheduleManagementPanel.this, log, "onCreateHoliday", Void.class, null, ctx);

            if (ctx.isReject()) {
                log.info(ctx.getReason());
                UIResponse response = new UIResponse(Locale.getDefault());
                response.warn(ctx.getReason());
                showUIResponse(response);
            } else {
                holidayEditor.addHoliday();
                slideToEditor(holidayEditor);
            }
        }

        /**
         * Every row here is a HolidayModel, so the first selected row always opens the editor.
         */
        protected void onEdit(List<HolidayModel> toEdit) {
            holidayEditor.editHoliday(toEdit.get(0));
            slideToEditor(holidayEditor);
        }

        protected void onDelete(List<HolidayModel> toDelete) {
            if (toDelete.size() > 0) {
                new DeleteTask(toDelete).execute();
            }
        }

        /**
         * Runs onDeleteHoliday once per selected holiday, sends the accepted names in one
         * "Users.removeHolidays" call (or none if all are rejected), adds a warning per rejection,
         * and reloads when done.
         */
        private class DeleteTask extends GatewayInvokeWorker {

            List<HolidayModel> toDelete;

            public DeleteTask(List<HolidayModel> toDelete) {
                this.toDelete = toDelete;
            }

            @SuppressWarnings({"unchecked"})
            protected UIResponse doInBackground(GatewayInterface gi) throws Exception {
                UIResponse response = null;
                ArrayList<String> names = new ArrayList<String>(toDelete.size());
                List<String> rejectReasons = new LinkedList<String>();
                for (HolidayModel model : toDelete) {
                    String name = model.getName();
                    PySaveContext ctx = new PySaveContext();
                    ExtensionFunction.invoke(ScheduleManagementPanel.this, log, "onDeleteHoliday", Void.class, null, ctx, name);
                    if (ctx.isReject()) {
                        log.info(ctx.getReason());
                        rejectReasons.add(ctx.getReason());
                    } else {
                        names.add(model.getName());
                    }
                }
                if (names.isEmpty()) {
                    response = new UIResponse(Locale.getDefault());
                } else {
                    response = (UIResponse) gi.invoke("Users.removeHolidays", Locale.getDefault(), names);
                }
                for (String reason : rejectReasons) {
                    response.warn(reason);
                }
                return response;
            }

            protected void done() {
                super.done();

                update();
            }
        }

        /**
         * Sorts the fetched list by HolidayModel's natural order, then returns a lazy Guava filter
         * view over it. filterHoliday is therefore called with each holiday name every time the
         * view is iterated, not once here.
         */
        protected Collection<HolidayModel> items() throws Exception {
            GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
            List<HolidayModel> holidays = (List<HolidayModel>) gi.invoke("Users.getHolidays");
            Collections.sort(holidays);
            return Collections2.filter(holidays, new Predicate<HolidayModel>() {
                public boolean apply(HolidayModel input) {
                    return ExtensionFunction.invoke(ScheduleManagementPanel.this, log, "filterHoliday", Boolean.class, Boolean.TRUE, Py.newStringOrUnicode(input.getName())).booleanValue();
                }
            });
        }

        public void setBackground(Color color) {
            super.setBackground(color);
            if (table != null) {
                table.setBackground(color);
                table.setFillsViewportHeight(true);
            }
        }

        public void setForeground(Color color) {
            super.setForeground(color);
            if (table != null) {
                table.setForeground(color);
            }
        }


        /**
         * Refreshes the headers, the border, the delete confirmation and the three button texts.
         * Each format string is tried on its own, and a malformed translation is only logged.
         */
        public void localeChanged(Locale newLocale) {

            updateColumnNames();
            setBorder(newTitledBorder(TranslationUtils._t(ScheduleManagementPanel.this, "fpmi.Components.ScheduleManagementPanel.Holidays")));

            String addFormatText = TranslationUtils._t(ScheduleManagementPanel.this, "CRUDTable.Add");
            String editFormatText = TranslationUtils._t(ScheduleManagementPanel.this, "CRUDTable.Edit");
            String deleteFormatText = TranslationUtils._t(ScheduleManagementPanel.this, "CRUDTable.Delete");
            String deleteConfirmText = TranslationUtils._t(ScheduleManagementPanel.this, "CRUDTable.ConfirmDeleteOne");
            String yesText = TranslationUtils._t(ScheduleManagementPanel.this, "words.yes");
            String noText = TranslationUtils._t(ScheduleManagementPanel.this, "words.no");

            updateDeleteConfirm(deleteConfirmText, yesText, noText, log);

            try {
                updateAddText(String.format(addFormatText, getNoun()));
            } catch (IllegalFormatException ex) {
                if (log != null) {
                    log.warn(addFormatText + " is not formatted correctly.");
                }
            }
            try {
                updateEditText(String.format(editFormatText, getNoun()));
            } catch (IllegalFormatException ex) {
                if (log != null) {
                    log.warn(editFormatText + " is not formatted correctly.");
                }
            }
            try {
                updateDeleteText(String.format(deleteFormatText, getNoun()));
            } catch (IllegalFormatException ex) {
                if (log != null) {
                    log.warn(deleteFormatText + " is not formatted correctly.");
                }
            }
        }


        /**
         * Same rule as ScheduleTable.setBorder: null is ignored, and a CompoundBorder keeps its
         * outer title colour when replaced.
         */
        public void setBorder(Border border) {
            if (border == null) {
                return;
            }
            Border currentBorder = getBorder();
            if (currentBorder != null && currentBorder instanceof CompoundBorder) {

                Color old = ((JideTitledBorder) ((CompoundBorder) currentBorder).getOutsideBorder()).getTitleColor();
                ((JideTitledBorder) ((CompoundBorder) border).getOutsideBorder()).setTitleColor(old);
            }
            super.setBorder(border);
        }

        public void setBorderTextColor(Color color) {
            Border currentBorder = getBorder();
            if (currentBorder != null && currentBorder instanceof CompoundBorder) {
                ((JideTitledBorder) ((CompoundBorder) currentBorder).getOutsideBorder()).setTitleColor(color);
            }

        }
    }

    // Holiday form with a name, date and repeat-annually flag bound to one HolidayModel. save
    // checks the mode and name and then hands a copy of the model to a background task, which runs
    // the onSaveHoliday hook before the gateway call.
    private class HolidayEditor extends JPanel implements SavablePanel, LocaleListener {

        /**
         * The bound model stays the same object throughout. addHoliday and editHoliday load new
         * values into it through set instead of replacing it, so the bindings keep working.
         */
        private final HolidayModel model = new HolidayModel("", new Date(), true);
        private final EditingModel editModel = new EditingModel();
        private String originalName = null;

        @EnabledIf(to = "editable")
        @Bound(to = "name")
        TouchscreenTextField name = new TouchscreenTextField(20);

        @EnabledIf(to = "editable")
        @Bound(to = "repeatAnually")
        SelfDescribingCheckBox repeats = new SelfDescribingCheckBox(true);

        @EnabledIf(to = "editable")
        @BoundSelection(to = "date")
        DateExComboBox dateBox = new DateExComboBox();

        ValidatedTextField nameValidator;

        /**
         * Builds the form as three header-over-control pairs, wires the Cinch bindings after all
         * annotated fields exist, and applies the touchscreen listener and mode to the name field.
         */
        @SuppressWarnings({"unchecked"})
        HolidayEditor() {
            super(new MigLayout());

            // Blank names and names that match another holiday ignoring case are rejected.
            // originalName excludes the holiday being edited and is null while adding.
            nameValidator = new ValidatedTextField(name) {

                @Override
                protected String validate(String newName) {

                    if (StringUtils.isBlank(newName)) {
                        return TranslationUtils._t(ScheduleManagementPanel.this, "phrase.NameRequired");
                    } else if (holidayTable.collides(newName, originalName)) {
                        return TranslationUtils._t(ScheduleManagementPanel.this, "phrase.NameUnique");
                    }
                    return null;
                }
            };
            nameHeaderLabel = new HeaderLabel(TranslationUtils._t(ScheduleManagementPanel.this, "words.name"));
            dateHeaderLabel = new HeaderLabel(TranslationUtils._t(ScheduleManagementPanel.this, "words.date"));
            repeatAnnuallyHeaderLabel = new HeaderLabel(TranslationUtils._t(ScheduleManagementPanel.this, "phrase.RepeatAnnually"));
            add(nameHeaderLabel, "wrap 0");
            add(nameValidator, "gapleft 1mm, wrap u");
            add(dateHeaderLabel, "wrap 0");
            add(dateBox, "gapleft 1mm, wmin 4cm, wrap u");
            add(repeatAnnuallyHeaderLabel, "wrap 0");
            add(repeats, "gapleft 1mm, wrap u");

            repeats.setOpaque(false);

            Bindings.standard().bind(this);

            setTouchscreenListeners();
            setTouchscreenMode(touchscreenMode);
        }

        private HeaderLabel nameHeaderLabel;
        private HeaderLabel dateHeaderLabel;
        private HeaderLabel repeatAnnuallyHeaderLabel;

        /**
         * Refuses to save while the mode is NotInitialized, which is the state after every
         * finished save until addHoliday or editHoliday runs again. It also refuses when the name
         * fails validation. saveStarted is reported before the task begins, and the task gets
         * model.copy() so further edits do not reach it.
         */
        public void save(final SaveContext context) {
            if (editModel.getMode() == EditMode.NotInitialized) {
                context.validationError("Invalid mode");
                return;
            }
            if (!nameValidator.isDataValid()) {
                context.validationError("Name is not valid.");
                return;
            }
            context.saveStarted();
            new SaveTask(editModel.getMode(), originalName, model.copy(), context).execute();
        }

        /**
         * Updates the translated headers and checkbox texts, and switches the date box to the
         * MEDIUM format and locale of the new language.
         */
        public void localeChanged(Locale newLocale) {
            nameHeaderLabel.setText(TranslationUtils._t(ScheduleManagementPanel.this, "words.name"));
            dateHeaderLabel.setText(TranslationUtils._t(ScheduleManagementPanel.this, "words.date"));
            repeatAnnuallyHeaderLabel.setText(TranslationUtils._t(ScheduleManagementPanel.this, "phrase.RepeatAnnually"));
            String trueText = TranslationUtils._t(ScheduleManagementPanel.this, "words.true");
            String falseText = TranslationUtils._t(ScheduleManagementPanel.this, "words.false");
            repeats.setText(trueText, falseText);
            dateBox.setFormat(DateFormat.getDateInstance(DateFormat.MEDIUM, newLocale));
            dateBox.setLocale(newLocale);
        }

        /**
         * Only the name field takes part in touchscreen mode, since it is this editor's only text
         * field.
         */
        public void setTouchscreenMode(int x) {
            name.setTouchscreenMode(x);
        }

        private void setTouchscreenListeners() {
            name.addMouseListener(new TouchscreenMouseListener(name));
        }

        /**
         * Background holiday save. It runs onSaveHoliday with the old and new names, then calls
         * the gateway add or edit operation unless the hook rejects.
         */
        private class SaveTask extends GatewayInvokeWorker {

            EditMode mode;

            String originalName;

            HolidayModel model;

            SaveContext context;

            public SaveTask(EditMode mode, String originalName, HolidayModel model, SaveContext context) {
                this.mode = mode;
                this.originalName = originalName;
                this.model = model;
                this.context = context;
            }

            @SuppressWarnings({"unchecked"})
            protected UIResponse doInBackground(GatewayInterface gi) throws Exception {
                String newHolidayName = model.getName();
                PySaveContext ctx = new PySaveContext();
                ExtensionFunction.invoke(ScheduleManagementPanel.this, log, "onSaveHoliday", Void.class, null, ctx, originalName, newHolidayName);

                if (ctx.isReject()) {
                    log.info(ctx.getReason());
                    UIResponse response = new UIResponse(Locale.getDefault());
                    response.warn(ctx.getReason());
                    return response;
                }
                // Adding sends only the model, editing also sends originalName so the gateway can
                // find a renamed holiday, and any other mode throws and is reported as an error in
                // done.
                if (mode == EditMode.Adding) {
                    return (UIResponse) gi.invoke("Users.addHoliday", Locale.getDefault(), model);
                } else if (mode == EditMode.Editing) {
                    return (UIResponse) gi.invoke("Users.editHoliday", Locale.getDefault(), originalName, model);
                } else {
                    throw new IllegalStateException();
                }
            }

            /**
             * A shown response, including a rejection warning, counts as success. An exception
             * from get() is logged and passed to saveFinishedWithError. The mode then returns to
             * NotInitialized and the holiday table reloads.
             */
            protected void done() {
                try {
                    UIResponse response = (UIResponse) get();
                    showUIResponse(response);
                    context.saveFinishedSuccessfully();
                } catch (Exception ex) {
                    log.error("Error editing holiday.", ex);
                    context.saveFinishedWithError(ex);
                }

                editModel.setMode(EditMode.NotInitialized);
                holidayTable.update();
            }
        }

        /**
         * Clears originalName so every holiday counts in the collision check, loads a fresh
         * HolidayModel with an empty name and the current date, and switches to Adding.
         */
        public void addHoliday() {
            originalName = null;
            HolidayModel newHoliday = new HolidayModel("", new Date(), true);
            model.set(newHoliday);
            setName(BundleUtil.get().getStringLenient("fpmi.Components.ScheduleManagementPanel.NewHoliday"));
            editModel.setMode(EditMode.Adding);
        }

        /**
         * Records the holiday's name before loading it, for the validator's exclusion and as the
         * old name sent on save, then switches to Editing.
         */
        public void editHoliday(HolidayModel toEdit) {
            originalName = toEdit.getName();
            model.set(toEdit);
            setName(BundleUtil.get().getStringLenient("fpmi.Components.ScheduleManagementPanel.NewHoliday"));
            editModel.setMode(EditMode.Editing);
        }


        /**
         * The JPanel constructor may set colours before the fields exist, so the children are
         * reached only once repeatAnnuallyHeaderLabel, the last label created, is non-null.
         */
        public void setBackground(Color color) {
            super.setBackground(color);
            if (repeatAnnuallyHeaderLabel != null) {
                repeatAnnuallyHeaderLabel.setBackground(color);
                repeats.setBackground(color);
            }
        }

        public void setForeground(Color color) {
            super.setForeground(color);
            if (repeatAnnuallyHeaderLabel != null) {
                repeatAnnuallyHeaderLabel.setForeground(color);
                nameHeaderLabel.setForeground(color);
                dateHeaderLabel.setForeground(color);
            }
        }

        protected void paintComponent(Graphics g) {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, getWidth(), getHeight());
            super.paintComponent(g);
        }
    }


    // Pushes the window background to both tables, both editors and the slider, each after a null
    // check so this can run before initPanels has built the tables. It also stores the colour for
    // the split pane's divider painting.
    public void setWindowBackground(Color color) {
        super.setBackground(color);
        if (scheduleTable != null) {
            scheduleTable.setWindowBackground(color);
        }
        if (holidayTable != null) {
            holidayTable.setWindowBackground(color);
        }
        if (scheduleEditor != null) {
            scheduleEditor.setBackground(color);
        }
        if (holidayEditor != null) {
            holidayEditor.setBackground(color);
        }
        if (slider != null) {
            slider.setBackground(color);
        }
        dividerColor = color;
    }

    // Besides each table's foreground, this also recolours the titles of the tables' borders so
    // the headings match the window text.
    public void setWindowForeground(Color color) {
        super.setForeground(color);
        if (scheduleTable != null) {
            scheduleTable.setWindowForeground(color);
            scheduleTable.setBorderTextColor(color);
        }
        if (holidayTable != null) {
            holidayTable.setWindowForeground(color);
            holidayTable.setBorderTextColor(color);
        }
        if (scheduleEditor != null) {
            scheduleEditor.setForeground(color);

        }
        if (holidayEditor != null) {
            holidayEditor.setForeground(color);

        }

    }

    // The schedule editor is included because its week preview takes the table colours. The
    // holiday editor has no table area.
    public void setTableBackground(Color color) {
        if (scheduleTable != null) {
            scheduleTable.setTableBackground(color);
        }
        if (holidayTable != null) {
            holidayTable.setTableBackground(color);
        }
        if (scheduleEditor != null) {
            scheduleEditor.setTableBackground(color);
        }
    }

    public void setTableForeground(Color color) {
        if (scheduleTable != null) {
            scheduleTable.setTableForeground(color);
        }
        if (holidayTable != null) {
            holidayTable.setTableForeground(color);
        }
        if (scheduleEditor != null) {
            scheduleEditor.setTableForeground(color);
        }
    }

    // Header colours apply only to the two tables.
    public void setTableHeaderBackground(Color color) {
        if (scheduleTable != null) {
            scheduleTable.setHeaderBackground(color);
        }
        if (holidayTable != null) {
            holidayTable.setHeaderBackground(color);
        }
    }

    public void setTableHeaderTextColor(Color color) {
        if (scheduleTable != null) {
            scheduleTable.setHeaderTextColor(color);
        }
        if (holidayTable != null) {
            holidayTable.setHeaderTextColor(color);
        }
    }

    public void setSchedulePreviewAvailableColor(Color color) {
        if (scheduleEditor != null) {
            scheduleEditor.setAvailableHighlightColor(color);
        }
    }

    public void setEventForeground(Color color) {
        if (scheduleEditor != null) {
            scheduleEditor.setEventForeground(color);
        }
    }

    // The window-header colours belong to the inherited title bar and its save button, so these
    // accessors simply delegate to the superclass.
    public void setWindowHeaderBackground(Color color) {
        super.setTitleBackground(color);
    }

    public void setWindowHeaderForeground(Color color) {
        super.setTitleForeground(color);
    }

    public Color getWindowHeaderForeground() {
        return super.getTitleForeground();
    }

    public Color getWindowHeaderBackground() {
        return super.getTitleBackground();
    }

    public void setWindowHeaderSaveButtonBackground(Color color) {
        super.setTitleSaveButtonBackground(color);
    }

    public void setWindowHeaderSaveButtonForeground(Color color) {
        super.setSaveButtonForeground(color);
    }

    public Color getWindowHeaderSaveButtonForeground() {
        return super.getSaveButtonForeground();
    }

    public Color getWindowHeaderSaveButtonBackground() {
        return super.getTitleSaveButtonBackground();
    }

    // Table colour getters read the schedule table alone. The matching setters give both tables
    // the same value, so it stands for both.
    public Color getTableHeaderTextColor() {
        return scheduleTable.getHeaderTextColor();
    }

    public Color getTableHeaderBackground() {
        return scheduleTable.getHeaderBackground();
    }

    public Color getWindowBackground() {
        return super.getBackground();
    }

    public Color getWindowForeground() {
        return super.getForeground();
    }


    public Color getTableBackground() {
        return scheduleTable.getTableBackground();
    }

    public Color getTableForeground() {
        return scheduleTable.getTableForeground();
    }

    // Read from the schedule editor's week preview, which is the only place these two colours are
    // used.
    public Color getSchedulePreviewAvailableColor() {
        return scheduleEditor.getAvailableHighlightColor();
    }

    public Color getEventForeground() {
        return scheduleEditor.getEventForeground();
    }


    // Script functions set by the component host. They are looked up by name (filterSchedule,
    // onSaveHoliday and the rest) on each ExtensionFunction.invoke call made with this component.
    Map<String, ExtensionFunction> extensionFunctions = null;

    @Override
    public Map<String, ExtensionFunction> getExtensionFunctions() {
        return extensionFunctions;
    }

    // While the component is running, both tables reload at once so new filter functions take
    // effect on the rows shown.
    @Override
    public void setExtensionFunctions(Map<String, ExtensionFunction> map) {
        extensionFunctions = map;
        if (isComponentRunning()) {
            updateTables();
        }
    }


    // Reloads the holiday table first, then the schedule table. Each reload fetches from the
    // gateway and runs the current filter hooks.
    private void updateTables() {
        holidayTable.update();
        scheduleTable.update();
    }


    // Passed to the onCreate, onSave and onDelete script hooks. A hook calls rejectSave to block
    // the action, and the Java side then checks isReject and shows getReason as a warning. A new
    // instance is made for each hook call, so a rejection never carries over.
    public static class PySaveContext {
        private boolean reject = false;
        private String reason;

        /**
         * Marks the action as rejected and keeps the reason. Calling it again replaces the reason,
         * and the rejection cannot be undone on the same instance.
         */
        public void rejectSave(String reason) {
            this.reject = true;
            this.reason = reason;
        }

        public boolean isReject() {
            return reject;
        }

        public String getReason() {
            return reason;
        }
    }


}
