/*
 * A Swing date-range picker: a text field shows and edits the selected span, and a slider below
 * draws the wider outer range as a track with a draggable box for the selection. PMIDateRange
 * keeps a list of granularity units, ordered coarse to fine, and a current unit index. It re-picks
 * that index whenever the outer range or width changes, and uses it for rounding, text formatting,
 * tick painting and scroll step size. Changes flow through property events: the slider fires
 * "selection" and "range", the text field fires "value", and propertyChange routes each to the
 * other side and re-fires them as bean properties. Start/end values and outer-range bounds are
 * stored in the slider, not in this class.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.components.calendar.common.PMICalendarUtils;
import com.garvozo.factorypmi.application.components.chart.easychart.IHistogram;
import com.garvozo.factorypmi.application.components.chart.easychart.TimestampQueryBackedHistogram;
import com.garvozo.factorypmi.application.components.util.ClickableIconButton;
import com.garvozo.factorypmi.application.components.util.HoldDownArrowButton;
import com.garvozo.factorypmi.application.components.util.testing.ComponentTestHarness;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.vision.api.client.components.model.AbstractVisionPanel;
import com.garvozo.vision.api.client.components.model.DesignerInitializable;
import com.garvozo.vision.api.client.components.model.EnabledEx;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropRenamed;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;
import com.garvozo.vision.api.client.components.touchscreen.TouchscreenMouseListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.jfree.chart.axis.DateTickUnit;

/**
 * Vision panel that owns the editor, shift buttons, zoom buttons and DateRangeSlider. It is also
 * the ActionListener for all four buttons and the PropertyChangeListener for both the text field
 * and the slider. The annotation maps the older "enabled" and "opaque" property names onto
 * componentEnabled and fillBackground.
 */
@PropertyAmendments(
    removals = @PropRemoved(value = "antialias"),
    renames = {
        @PropRenamed(oldName = "enabled", newName = "componentEnabled"),
        @PropRenamed(oldName = "opaque", newName = "fillBackground")
    })
public class PMIDateRange extends AbstractVisionPanel implements ActionListener, PropertyChangeListener, LocaleListener,
    DesignerInitializable, EnabledEx {
    
    // Values for startupMode. onStartup re-applies the startup range and selection only when the
    // mode equals STARTUP_AUTO.
    public static final int STARTUP_NONE = 0;
    public static final int STARTUP_AUTO = 1;

    // When true, the panel paints its own background. isOpaque reports true only if this flag is
    // set and the background has full alpha.
    protected boolean fillBackground = false;
    
    // Maps the unit word of strings like "30 days" to Calendar field constants. parseAutoDateRange
    // strips one trailing "s" before the lookup, so only singular and short forms are keys. "week"
    // and "wk" map to WEEK_OF_MONTH, which Calendar.add treats as a step of seven days.
    static Map<String, Integer> CAL_UNITS = new HashMap<String, Integer>();
    
    static {
        CAL_UNITS.put("year", Calendar.YEAR);
        CAL_UNITS.put("yr", Calendar.YEAR);
        CAL_UNITS.put("month", Calendar.MONTH);
        CAL_UNITS.put("week", Calendar.WEEK_OF_MONTH);
        CAL_UNITS.put("wk", Calendar.WEEK_OF_MONTH);
        CAL_UNITS.put("day", Calendar.DATE);
        CAL_UNITS.put("hour", Calendar.HOUR_OF_DAY);
        CAL_UNITS.put("hr", Calendar.HOUR_OF_DAY);
        CAL_UNITS.put("minute", Calendar.MINUTE);
        CAL_UNITS.put("min", Calendar.MINUTE);
        CAL_UNITS.put("second", Calendar.SECOND);
        CAL_UNITS.put("sec", Calendar.SECOND);
    }
    
    // Editor whose value is a DateRange. Its text is produced and parsed by Formatter using the
    // current unit's format, and the zoom buttons sit inside it.
    JFormattedTextField textRangeEditor;
    HoldDownArrowButton shiftRightButton;
    HoldDownArrowButton shiftLeftButton;
    ClickableIconButton zoomInButton;
    ClickableIconButton zoomOutButton;
    
    // units is rebuilt by createUnits whenever the locale or a style changes. Any code that holds
    // a Unit from the old list must be handed the new one, as localeChanged does for the slider.
    DateRangeSlider slider;
    List<Unit> units;
    
    // Shared scratch Calendar. initComponents and parseAutoDateRange overwrite its time before
    // each use, so no state carries between calls.
    Calendar calendar;
    
    int unit = 0; //index into units, 0 being the coarsest (years)
    
    // Ideal ticks per pixel of panel width. At 0.01, a 500 px wide panel aims for Math.round(5.0)
    // = 5 ticks across the outer range.
    float tickDensity = 0.01F;
    
    // Startup range and selection are stored as "# units" strings. Their setters validate them
    // through parseAutoDateRange and turn them into dates only when initializeStartupRange runs.
    int startupMode = STARTUP_AUTO;
    // Style codes read by the switches in createUnits. Any value those switches do not handle
    // falls back to patterns derived from the locale.
    int dateStyle = 0;
    int timeStyle = 15;
    String startupRange = "30 days";
    String startupSelection = "2 days";
    
    // Dataset behind the track histogram. maxSelectionSizeActual is the parsed millisecond length
    // of maxSelectionSize, and Formatter and the slider both check sizes against it.
    Dataset densityData;
    String maxSelectionSize;
    long maxSelectionSizeActual = Long.MAX_VALUE;

    // Construction order matters. units must exist before initComponents, because the editor's
    // formatter reads units.get(unit). The shared calendar must exist before initComponents too,
    // because that method computes the initial dates with it.
    public PMIDateRange() {
        super(null);
        createUnits(getLocale());
        calendar = Calendar.getInstance();
        initComponents();
        // unit starts at 0, so this call differs from the current value and goes past setUnit's
        // early return. That is what first hands a Unit to the slider; until then the slider's
        // unit is null and its ticks are not painted.
        setUnit(Calendar.DATE);
        setMaxSelectionSize("120 days");
    }
    
    // Standalone entry point that shows a default instance in a test harness window.
    public static void main(String[] args) {
        PMIDateRange dateRange = new PMIDateRange();
        
        
        ComponentTestHarness.test(dateRange);
    }
    
    
    // Builds the unit ladder for a locale. Each entry pairs a Calendar field used for rounding, an
    // editor text pattern (coarser for coarse units) and a JFreeChart DateTickUnit that sets tick
    // spacing, roll step and tick label format.
    private void createUnits(Locale locale) {
        boolean useShortFormat = true;

        String ym;
        String ymd;

        // Explicit date styles give fixed year-month and year-month-day patterns. The default case
        // derives both from the locale's short date pattern.
        switch (dateStyle) {
            case 1:
                ym = "M/yy";
                ymd = "M/d/yy";
                break;
            case 2:
                ym = "M/yy";
                ymd = "d/M/yy";
                break;
            case 3:
                ym = "yy/M";
                ymd = "yy/M/d";
                break;
            default:
                // Year-month is made by deleting the day field together with its delimiter. For
                // "M/d/yy", the first regex removes "/d" to give "M/yy". For "dd.MM.yy", the first
                // regex finds nothing, and the second removes "dd." to give "MM.yy". The third
                // regex removes a day field followed by the quoted character shown.
                SimpleDateFormat dateFormat = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, locale);
                String delimiterPattern1 = "[ /\\.-]d+";
                String delimiterPattern2 = "d+[/\\.-]";
                String hkDelimiterPattern = "d'\u65e5'";
                ymd = dateFormat.toPattern();
                ym = ymd.replaceAll(delimiterPattern1, "");
                ym = ym.replaceAll(delimiterPattern2, "");
                ym = ym.replaceAll(hkDelimiterPattern, "");
                break;
        }

        String h, hm, hms;

        // Hour, hour-minute and full time patterns come from explicit style codes, or by default
        // are cut down from the locale's medium time pattern.
        switch (timeStyle) {
            case 16:
                h = "h a";
                hm = "h:mm a";
                hms = "h:mm:ss a";
                break;
            case 17:
                h = "HH:mm";
                hm = "HH:mm";
                hms = "HH:mm:ss";
                break;
            default:
                final DateFormat defaultFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);

                SimpleDateFormat timeFormat = (SimpleDateFormat) defaultFormat;
                hms = timeFormat.toPattern();
                // Removing ":ss" from "h:mm:ss a" gives "h:mm a". Removing ":mm" from that gives
                // "h a" for the hour-only pattern. A 24-hour pattern such as "HH:mm:ss" has no
                // "a", so h keeps minutes ("HH:mm").
                hm = hms.replace(":ss", ""); //messy but should work
                if (hm.contains("a")) {
                    h = hm.replace(":mm", "");
                } else {
                    h = hm;
                }
                break;
        }

        // Tick label patterns for month-day and short month-year come from a shared calendar
        // helper, in short form because useShortFormat is fixed to true.
        String md = PMICalendarUtils.getMonthDayFormat(locale, useShortFormat);
        String myy = PMICalendarUtils.getMonthYYFormat(locale, useShortFormat);

        // Sixteen units from coarsest (index 0, five-year ticks) to finest (ten-second ticks).
        // recalcIdealUnit scans them in this order, and setUnit clamps any index into this range.
        // Hour, minute and second entries extend the editor pattern with a time part, so typed and
        // shown ranges gain precision as the unit gets finer.
        List<Unit> units = new ArrayList<Unit>(4);
        units.add(new Unit(Calendar.YEAR, "yyyy", new DateTickUnit(DateTickUnit.YEAR, 5, DateTickUnit.YEAR, 1,
            new SimpleDateFormat("`yy", locale))));
        units.add(new Unit(Calendar.MONTH, ym, new DateTickUnit(DateTickUnit.MONTH, 12, DateTickUnit.MONTH, 4, 
            new SimpleDateFormat(myy, locale))));
        units.add(new Unit(Calendar.MONTH, ym, new DateTickUnit(DateTickUnit.MONTH, 3, DateTickUnit.MONTH, 1,
            new SimpleDateFormat(myy, locale))));
        units.add(new Unit(Calendar.DATE, ymd, new DateTickUnit(DateTickUnit.DAY, 28, DateTickUnit.DAY, 7,
            new SimpleDateFormat(md, locale))));
        units.add(new Unit(Calendar.DATE, ymd, new DateTickUnit(DateTickUnit.DAY, 10, DateTickUnit.DAY, 2,
            new SimpleDateFormat(md, locale))));
        units.add(new Unit(Calendar.DATE, ymd, new DateTickUnit(DateTickUnit.DAY, 5, DateTickUnit.DAY, 1,
            new SimpleDateFormat(md, locale))));
        units.add(new Unit(Calendar.HOUR_OF_DAY, ymd + " " + h, new DateTickUnit(DateTickUnit.HOUR, 24, DateTickUnit.HOUR, 8,
            new SimpleDateFormat(md, locale))));
        units.add(new Unit(Calendar.HOUR_OF_DAY, ymd + " " + h, new DateTickUnit(DateTickUnit.HOUR, 8, DateTickUnit.HOUR, 1,
            new SimpleDateFormat(h, locale))));
        units.add(new Unit(Calendar.MINUTE, ymd + " " + hm, new DateTickUnit(DateTickUnit.MINUTE, 240, DateTickUnit.MINUTE, 60,
            new SimpleDateFormat(h, locale))));
        units.add(new Unit(Calendar.MINUTE, ymd + " " + hm, new DateTickUnit(DateTickUnit.MINUTE, 120, DateTickUnit.MINUTE, 30,
            new SimpleDateFormat(h, locale))));
        units.add(new Unit(Calendar.MINUTE, ymd + " " + hm, new DateTickUnit(DateTickUnit.MINUTE, 60, DateTickUnit.MINUTE, 15,
            new SimpleDateFormat(h, locale))));
        units.add(new Unit(Calendar.MINUTE, ymd + " " + hm, new DateTickUnit(DateTickUnit.MINUTE, 30, DateTickUnit.MINUTE, 5,
            new SimpleDateFormat(hm, locale))));
        units.add(new Unit(Calendar.MINUTE, ymd + " " + hm, new DateTickUnit(DateTickUnit.MINUTE, 15, DateTickUnit.MINUTE, 1,
            new SimpleDateFormat(hm, locale))));
        units.add(new Unit(Calendar.MINUTE, ymd + " " + hm, new DateTickUnit(DateTickUnit.MINUTE, 5, DateTickUnit.MINUTE, 1,
            new SimpleDateFormat(hm, locale))));
        units.add(new Unit(Calendar.SECOND, ymd + " " + hms, new DateTickUnit(DateTickUnit.SECOND, 60, DateTickUnit.SECOND, 10,
            new SimpleDateFormat(hm, locale))));
        units.add(new Unit(Calendar.SECOND, ymd + " " + hms, new DateTickUnit(DateTickUnit.SECOND, 10, DateTickUnit.SECOND, 2,
            new SimpleDateFormat(hms, locale))));
        // The field is replaced in one assignment, so readers never see a half-filled list.
        this.units = units;
    }
    
    // Tooltips are looked up through translate, so this is called again from localeChanged to pick
    // up the new language.
    protected void updateTooltipText() {
        textRangeEditor.setToolTipText(translate("fpmi.Components.DateRange.SelectedDateRange"));
        shiftRightButton.setToolTipText(translate("fpmi.Components.DateRange.ShiftSelectionRight"));
        shiftLeftButton.setToolTipText(translate("fpmi.Components.DateRange.ShiftSelectionLeft"));
        zoomInButton.setToolTipText(translate("fpmi.Components.DateRange.ZoomIn"));
        zoomOutButton.setToolTipText(translate("fpmi.Components.DateRange.ZoomOut"));
    }

    // After the units are rebuilt, the editor is given its own value again so Formatter re-renders
    // the text with the new pattern. The slider is then handed the Unit at the same index from the
    // new list.
    public void localeChanged(Locale newLocale) {
        super.localeChanged(newLocale);
        updateTooltipText();
        createUnits(newLocale);
        slider.localeChanged(newLocale);
        textRangeEditor.setValue(textRangeEditor.getValue());
        slider.setUnit(units.get(unit));
    }
    
    // Formatted field that a touchscreen mouse listener can edit through the "textDirect"
    // property. Editing is allowed only while the owning PMIDateRange is enabled.
    public static class TouchscreenField extends JFormattedTextField
        implements TouchscreenMouseListener.TouchscreenEnabledComponent {
        PMIDateRange dateRange;
        
        public TouchscreenField(PMIDateRange dateRange) {
            this.dateRange = dateRange;
            addMouseListener(new TouchscreenMouseListener(this));
        }

        @Override
        public int getTouchscreenMode() {
            // Mode and keyboard style are values read by TouchscreenMouseListener; their meaning
            // is defined there.
            return 1;
        }

        @Override
        public String getTouchscreenPropertyName() {
            return "textDirect";
        }

        @Override
        public boolean isTouchscreenEditAllowed() {
            return dateRange.isEnabled();
        }

        @Override
        public com.garvozo.factorypmi.application.components.util.TouchscreenMouseListener.KeyboardStyle getTouchscreenStyle() {
            return com.garvozo.factorypmi.application.components.util.TouchscreenMouseListener.KeyboardStyle.Alphanumeric;
        }
                
        public String getTextDirect() {
            return getText();
        }
        
        /**
         * Text entered on the touchscreen is committed at once, so Formatter parses it and the
         * "value" change reaches the slider. A parse failure shows an error dialog and leaves the
         * value unchanged.
         */
        public void setTextDirect(String s) {
            setText(s);
            try {
                commitEdit();
            } catch (ParseException e) {
                ErrorUtil.showError(e);
            }
        }
    }
    
    // Sets the initial outer range from the start of the day one month back to the end of the day
    // two days ahead. Each step starts from a fresh currentTimeMillis, so the add calls do not
    // stack.
    protected void initComponents() {
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.DATE, 2);
        Date end = getRoundedUpDate(calendar.getTime(), Calendar.DATE);
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.MONTH, -1);
        Date start = getRoundedDownDate(calendar.getTime(), Calendar.DATE);

        // The value is set before the formatter factory is installed. This editor's listeners are
        // attached only at the end of this method, so this setup reaches no
        // PropertyChangeListener.
        textRangeEditor = new TouchscreenField(this);
        textRangeEditor.setValue(new DateRange(start, end));
        textRangeEditor.setFormatterFactory(new FormatterFactory(this));
        // When focus leaves with text that Formatter rejects (reversed, too large or unparseable),
        // the field reverts to its last valid DateRange rather than keeping the bad text.
        textRangeEditor.setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
        textRangeEditor.setPreferredSize(new Dimension(250, textRangeEditor.getPreferredSize().height));

        textRangeEditor.setHorizontalAlignment(JFormattedTextField.CENTER);

        shiftRightButton = new HoldDownArrowButton(14, true);
        shiftLeftButton = new HoldDownArrowButton(14, false);
        shiftRightButton.addActionListener(this);
        shiftLeftButton.addActionListener(this);
        
        shiftRightButton.setMinimumSize(shiftRightButton.getPreferredSize());
        shiftLeftButton.setMinimumSize(shiftLeftButton.getPreferredSize());
        
        zoomInButton = new ClickableIconButton(createIcon("images/zoom_in.png"), 2);
        zoomOutButton = new ClickableIconButton(createIcon("images/zoom_out.png"), 2);
        
        zoomInButton.setCursor(Cursor.getDefaultCursor());
        zoomOutButton.setCursor(Cursor.getDefaultCursor());
        zoomInButton.addActionListener(this);
        zoomOutButton.addActionListener(this);
        
        updateTooltipText();
        
        // The editor's own layout is wrapped so the zoom buttons added next are placed at its
        // inner edges after the normal text layout runs.
        textRangeEditor.setLayout(new JFTFSubLayout(textRangeEditor.getLayout()));
        textRangeEditor.add(zoomInButton);
        textRangeEditor.add(zoomOutButton);
        
        // slider.setRange fires a "range" event here, but nothing is listening yet because the
        // listeners are added only after the components.
        slider = new DateRangeSlider(this);
        slider.setRange(start, end);
        
        // default selection: start of yesterday through end of today
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(java.util.Calendar.DATE, -1);
        slider.setSelectedRange(getRoundedDownDate(calendar.getTime(), Calendar.DATE), getRoundedUpDate(new Date(), Calendar.DATE));
        
        add(shiftLeftButton);
        add(textRangeEditor);
        add(shiftRightButton);
        add(slider);
        setLayout(new MainLayout());
        
        // Listeners are attached last so the initial value, range and selection set above do not
        // run propertyChange before every component exists.
        textRangeEditor.addPropertyChangeListener("value", this);
        slider.addPropertyChangeListener("selection", this);
        slider.addPropertyChangeListener("range", this);
    }
    
    // Loads an icon from a resource path relative to this class's package.
    protected Icon createIcon(String name) {
        return new ImageIcon(getClass().getResource(name));
    }
    
    // Puts the left arrow, editor and right arrow in a row, with the slider underneath filling the
    // remaining height. Preferred and minimum sizes are the same.
    private class MainLayout implements LayoutManager {

        public void addLayoutComponent(String name, Component comp) {
        }

        public void layoutContainer(Container parent) {
            Insets insets = parent.getInsets();
            int availWidth = parent.getWidth() - insets.left - insets.right;
            int availHeight = parent.getHeight() - insets.top - insets.bottom;

            Dimension editor = textRangeEditor.getPreferredSize();
            Dimension dBut = shiftLeftButton.getPreferredSize();
            Dimension uBut = shiftRightButton.getPreferredSize();

            int hGap = 3;

            //how wide does our layout need to be?
            int minWidth = dBut.width + uBut.width + editor.width + 2;
            //what's the highest of all the three components?
            int maxYOnTop = Math.max(Math.max(dBut.height, uBut.height), editor.height);

            int sliderHeight = 40;

            final int totalHeight = maxYOnTop + hGap + sliderHeight;

            int y;
            // When there is spare height, the editor row plus the slider band of sliderHeight is
            // centred vertically. Otherwise the row starts at the top inset.
            if (availHeight > totalHeight) {
                // center the contents vertically
                y = insets.top + (availHeight - totalHeight) / 2;
            } else {
                y = insets.top;
            }



            //if there is too much width, we need to space out the date range

            int gap = 0;
            // Spare width pads both sides, up to 30 px each. For example, with 20 px buttons and a
            // 250 px editor, minWidth is 292. An available width of 400 gives sizeForGap 108 and
            // gap min(30, 54) = 30.
            if (availWidth > minWidth) {
                int sizeForGap = availWidth - minWidth;
                gap = Math.min(30, sizeForGap/2);
            }

            // The editor takes all width left after the buttons, 1 px gaps and side padding. In
            // the example above that is 400 − 40 − 2 − 60 = 298 px, so it can grow wider than its
            // preferred 250.
            int editorWidth = availWidth - dBut.width - uBut.width - 2 - 2 * gap;

            int x = insets.left + gap;
            shiftLeftButton.setBounds(x, y + (maxYOnTop - dBut.height) / 2, dBut.width, dBut.height);
            x += dBut.width + 1;
            textRangeEditor.setBounds(x, y, editorWidth, editor.height);
            x += editorWidth + 1;
            shiftRightButton.setBounds(x, y + (maxYOnTop - uBut.height) / 2, uBut.width, uBut.height);

            y += maxYOnTop + 3; //vgap
            // The slider spans the full inner width and takes the height from just below the
            // editor row to the bottom inset.
            slider.setBounds(insets.left, y, availWidth, availHeight - y + insets.top);
        }
        
        /**
         * Reports the row width and height plus a 3 px gap and 50 px for the slider. Both minimum
         * and preferred layout size return this value.
         */
        private Dimension calcSize(Container parent) {
            Insets insets = parent.getInsets();
            int height = insets.top + insets.bottom;
            int width = insets.left + insets.right;
            
            Dimension editor = textRangeEditor.getPreferredSize();
            Dimension dBut = shiftLeftButton.getPreferredSize();
            Dimension uBut = shiftRightButton.getPreferredSize();
            int max = Math.max(Math.max(dBut.height, uBut.height), editor.height);
            
            height += max;
            width += dBut.width;
            width += uBut.width;
            width += editor.width;
            width += 2; //horizontal gaps;
            
            height += 3; //vgap;
            height += 50; //slider
            
            return new Dimension(width, height);
        }

        public Dimension minimumLayoutSize(Container parent) {
            return calcSize(parent);
        }

        public Dimension preferredLayoutSize(Container parent) {
            return calcSize(parent);
        }

        public void removeLayoutComponent(Component comp) {
        }
    }
    
    // Propagates enabled state to every child, so the editor, buttons and slider stop taking input
    // together.
    public void setEnabled(boolean en) {
        super.setEnabled(en);
        textRangeEditor.setEnabled(en);
        slider.setEnabled(en);
        zoomInButton.setEnabled(en);
        zoomOutButton.setEnabled(en);
        shiftLeftButton.setEnabled(en);
        shiftRightButton.setEnabled(en);
    }

    private boolean componentEnabled = true;

    /**
     * Returns the $(ComponentBean.componentenabled.short) flag on this component's model.
     *
     * @return the $(ComponentBean.componentenabled.long) flag.
     */
    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        evaluateEnabled();
    }

    @Override
    public void evaluateEnabled() {
        // The effective enabled state needs both the componentEnabled property and the absence of
        // a TRUE "vision-disabled-permissions" client property.
        setEnabled(isComponentEnabled() && !Boolean.TRUE.equals(getClientProperty("vision-disabled-permissions")));
    }

    public Date getEndDate() {
        return slider.getEndDate();
    }

    // Changes one end of the selection and keeps the other end as the slider currently holds it.
    // The slider may then clamp the length to maxSize or grow its bounds to fit.
    public void setEndDate(Date endDate) {
        slider.setSelectedRange(slider.getStartDate(), endDate);
    }

    public Date getStartDate() {
        return slider.getStartDate();
    }

    public void setStartDate(Date startDate) {
        slider.setSelectedRange(startDate, slider.getEndDate());
    }

    public Date getOuterRangeEndDate() {
        return getGrossRange().getEndDate();
    }

    // The new end is rounded up to the current unit's field. If the existing start would lie after
    // it, the start becomes the rounded-down start of that same unit, for example the start of the
    // end's day when the unit is daily.
    public void setOuterRangeEndDate(Date rangeEndDate) {
        rangeEndDate = getRoundedUpDate(rangeEndDate, units.get(unit).calendarField);
        Date startDate = getOuterRangeStartDate();
        if (startDate.getTime() > rangeEndDate.getTime()) {
            startDate = getRoundedDownDate(rangeEndDate, units.get(unit).calendarField);
        }
        setGrossRange(new DateRange(startDate, rangeEndDate));
    }

    public Date getOuterRangeStartDate() {
        return getGrossRange().getStartDate();
    }

    // Mirror of setOuterRangeEndDate. The start is rounded down, and if the existing end lies
    // before it, the end becomes the end of the start's unit.
    public void setOuterRangeStartDate(Date rangeStartDate) {
        rangeStartDate = getRoundedDownDate(rangeStartDate, units.get(unit).calendarField);
        Date endDate = getOuterRangeEndDate();
        if (endDate.getTime() < rangeStartDate.getTime()) {
            endDate = getRoundedUpDate(rangeStartDate, units.get(unit).calendarField);
        }
        setGrossRange(new DateRange(rangeStartDate, endDate));
    }

    // The outer range is stored as the slider's lower and upper bounds. Setting it may shift or
    // shrink the selection to stay inside, and it fires a "range" event.
    protected void setGrossRange(DateRange range) {
        slider.setRange(range.getStartDate(), range.getEndDate());
    }
    
    protected DateRange getGrossRange() {
        return slider.getRange();
    }
    
    // Script entry point that accepts arguments in either order and puts the earlier date first.
    // No rounding is applied, unlike setOuterRange.
    @ScriptFunction
    public void setRange(@ScriptArg("start")Date rangeStartDate, @ScriptArg("end")Date rangeEndDate) {
        if (rangeStartDate.getTime() <= rangeEndDate.getTime()) {
            slider.setSelectedRange(rangeStartDate, rangeEndDate);
        } else {
            slider.setSelectedRange(rangeEndDate, rangeStartDate);
        }
    }
    
    // Both ends are rounded outward to the current unit before the order check, so the outer range
    // covers whole units.
    @ScriptFunction
    public void setOuterRange(@ScriptArg("start")Date rangeStartDate, @ScriptArg("end")Date rangeEndDate) {
        rangeStartDate = getRoundedDownDate(rangeStartDate, units.get(unit).calendarField);
        rangeEndDate = getRoundedUpDate(rangeEndDate, units.get(unit).calendarField);
        if (rangeStartDate.getTime() <= rangeEndDate.getTime()) {
            setGrossRange(new DateRange(rangeStartDate, rangeEndDate));
        } else {
            setGrossRange(new DateRange(rangeEndDate, rangeStartDate));
        }
    }
    
    public float getTickDensity() {
        return tickDensity;
    }

    // A new density changes the ideal tick count, so the unit is re-picked for the current outer
    // range.
    public void setTickDensity(float tickDensity) {
        this.tickDensity = tickDensity;
        DateRange dr = getGrossRange();
        recalcIdealUnit(dr.getStartDate().getTime(), dr.getEndDate().getTime());
    }

    public Dataset getDensityData() {
        return densityData;
    }

    // The dataset is wrapped in a histogram that the slider's track samples once per pixel.
    public void setDensityData(Dataset densityData) {
        this.densityData = densityData;
        setHistogram(new TimestampQueryBackedHistogram(densityData));
    }
    
    public void setHistogram(IHistogram histogram) {
        slider.setHistogram(histogram);
    }
    
    public int getTrackMargin() {
        return slider.getMargin();
    }

    public void setTrackMargin(int trackMargin) {
        slider.setMargin(trackMargin);
    }
    
    public Color getEditorBackground() {
        return textRangeEditor.getBackground();
    }
    
    public void setEditorBackground(Color bg) {
        textRangeEditor.setBackground(bg);
    }

    public Color getTodayIndicatorColor() {
        return slider.getTodayIndicatorColor();
    }
    
    public void setTodayIndicatorColor(Color todayIndicatorColor) {
        slider.setTodayIndicatorColor(todayIndicatorColor);
    }

    public Color getBoxFill() {
        return slider.getBoxFill();
    }
    
    public void setBoxFill(Color boxFill) {
        slider.setBoxFill(boxFill);
    }
    
    public Color getSelectionHighlight() {
        return slider.getSelectionHighlight();
    }
    
    public void setSelectionHighlight(Color selectionHighlight) {
        slider.setSelectionHighlight(selectionHighlight);
    }
    
    public Color getHighDensityColor() {
        return slider.getHighDensityColor();
    }
    
    public void setHighDensityColor(Color color) {
        slider.setHighDensityColor(color);
    }
    
    public String getMaxSelectionSize() {
        return maxSelectionSize;
    }

    // The size is measured by parsing without rounding, so "120 days" gives the span from now
    // minus 120 days to now, about 120 × 86,400,000 ms. An invalid string shows an error and keeps
    // the previous limit.
    public void setMaxSelectionSize(String maxSelectionSize) {
        try {
            DateRange dr = parseAutoDateRange(maxSelectionSize, false);
            this.maxSelectionSize = maxSelectionSize;
            maxSelectionSizeActual = dr.getSize();
            slider.setMaxSize(maxSelectionSizeActual);
        } catch (ParseException ex) {
            ErrorUtil.showError(ex.getMessage());
        }
    }
    
    public int getStartupMode() {
        return startupMode;
    }

    public void setStartupMode(int startupMode) {
        this.startupMode = startupMode;
    }

    public int getDateStyle() {
        return dateStyle;
    }

    // createUnits swaps in new formats, and the editor is re-rendered with its own value. The
    // "value" listener is detached meanwhile, so the reformat is not passed to the slider as a
    // user edit. setTimeStyle below follows the same steps.
    public void setDateStyle(int dateStyle) {
        this.dateStyle = dateStyle;
        createUnits(getLocale());
        textRangeEditor.removePropertyChangeListener("value", this);
        textRangeEditor.setValue(textRangeEditor.getValue());
        textRangeEditor.addPropertyChangeListener("value", this);
    }
    
    public int getTimeStyle() {
        return timeStyle;
    }

    public void setTimeStyle(int timeStyle) {
        this.timeStyle = timeStyle;
        createUnits(getLocale());
        textRangeEditor.removePropertyChangeListener("value", this);
        textRangeEditor.setValue(textRangeEditor.getValue());
        textRangeEditor.addPropertyChangeListener("value", this);
    }

    public String getStartupRange() {
        return startupRange;
    }

    // The string is parsed only to validate it, and is stored only when it parses. The same holds
    // for setStartupSelection.
    public void setStartupRange(String startupRange) {
        try {
            parseAutoDateRange(startupRange, true);
            this.startupRange = startupRange;
        } catch (ParseException ex) {
            ErrorUtil.showError(ex.getMessage());
        }
    }

    public String getStartupSelection() {
        return startupSelection;
    }

    public void setStartupSelection(String startupSelection) {
        try {
            parseAutoDateRange(startupSelection, true);
            this.startupSelection = startupSelection;
        } catch (ParseException ex) {
            ErrorUtil.showError(ex.getMessage());
        }
    }
    
    @Override
    public void setOpaque(boolean isOpaque) {
        // Translate opaque into `fillBackground` instead of a function which paints the component opaque.
        setFillBackground(isOpaque);
    }

    // A translucent background makes the panel report non-opaque, so Swing paints what lies behind
    // it. paintComponent then fills the translucent colour itself.
    @Override
    public boolean isOpaque() {
        int alpha = 255;
        if (getBackground() != null) {
            alpha = getBackground().getAlpha();
        }
        return fillBackground && alpha == 255; //only opaque when filling with a fully opaque background
    }

    public boolean isFillBackground() {
        return fillBackground;
    }

    // Fires a change so the designer sees the new value, and repaints because isOpaque and the
    // background fill depend on this flag.
    public void setFillBackground(boolean fillBackground) {
        boolean old = this.fillBackground;
        this.fillBackground = fillBackground;
        firePropertyChange("fillBackground", old, fillBackground);
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        //when the background should be filled but is translucent, isOpaque is false,
        //so fill our bounds ourselves before painting.
        if (!isOpaque() && fillBackground) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        super.paintComponent(g);
    }
     
    // Turns "N units" into a span ending now. The part before the first space must be an integer;
    // the rest, lowercased with one trailing "s" removed, must be a CAL_UNITS key. For "30 days"
    // with round true, the start is 30 days ago rounded down to the start of that day, and the end
    // is now rounded up to the end of today. A string without a space, a bad number or an unknown
    // unit throws ParseException.
    private DateRange parseAutoDateRange(String str, boolean round) throws ParseException {
        int firstSpace = str.indexOf(' ');
        if (firstSpace == -1) {
            throw new ParseException("Range '" + str + "' not valid. Must be in form \"# units\" like \"30 days\".", 0);
        }
        
        String numPart = str.substring(0, firstSpace).trim();
        String unitPart = str.substring(firstSpace + 1).trim().toLowerCase();
        
        if (unitPart.endsWith("s")) { //strip the plural 's'
            unitPart = unitPart.substring(0, unitPart.length() - 1);
        }
        
        int num;
        try {
            num = Integer.parseInt(numPart);
        } catch (NumberFormatException ex) {
            throw new ParseException("Range '" + str + "' not valid: number '" + numPart + "' unknown. Must be in form \"# units\" like \"30 days\".", 0);
        }
        
        Integer calUnit = CAL_UNITS.get(unitPart);
        if (calUnit == null) {
            throw new ParseException("Range '" + str + "' not valid: unit '" + unitPart + "' unknown. Must be in form \"# units\" like \"30 days\".", 0);
        }

        // One now is used for both ends, so start and end come from the same moment.
        long now = System.currentTimeMillis();

        calendar.setTimeInMillis(now);
        calendar.add(calUnit, -num);
        
        // With round false, the start is exactly N units before now and the end is now, which is
        // what setMaxSelectionSize uses as a pure length.
        Date startDate = round ? getRoundedDownDate(calendar.getTime(), calUnit) : calendar.getTime();
        calendar.setTimeInMillis(now);
        Date endDate = round ? getRoundedUpDate(calendar.getTime(), calUnit) : calendar.getTime();

        return new DateRange(startDate, endDate);
    }
    
    // Designer initialisation assigns an empty t_stamp/weight dataset to the field directly,
    // without going through setDensityData, and then applies the startup range.
    public void initialize() {
        densityData = DatasetBuilder.newBuilder().colNames(new String[]{"t_stamp", "weight"})
            .colTypes(new Class[]{Date.class, Integer.class}).build();
        initializeStartupRange();
    }
    
    // Only STARTUP_AUTO re-applies the startup strings; STARTUP_NONE keeps whatever range and
    // selection are already set.
    protected void onStartup() {
        if (getStartupMode() == STARTUP_AUTO) {
            initializeStartupRange();
        }
    }
    
    // Both strings are parsed before anything changes, so a bad value leaves the range and
    // selection untouched and only prints the stack trace.
    public void initializeStartupRange() {
        try {
            DateRange range = parseAutoDateRange(getStartupRange(), true);
            DateRange selection = parseAutoDateRange(getStartupSelection(), true);
            setGrossRange(range);
            // Clearing lastSelection makes the next "selection" event carry a null old value.
            // propertyChange treats that as a clean startup and fires both startDate and endDate.
            slider.lastSelection = null;
            slider.setSelectedRange(selection.getStartDate(), selection.getEndDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
    
    // Snaps a time to the closer of the start of its own unit and the start of the next one. With
    // unit DATE and 15:00, low is today 00:00 and high is tomorrow 00:00; lowDif 15 h is not below
    // highDif 9 h, so high is returned. A tie also returns high.
    private static long getNearestDownDate(long time, int unit) {
        long low = getRoundedDownTime(time, unit);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.add(unit, 1);
        long high = getRoundedDownTime(cal.getTimeInMillis(), unit);
        
        long lowDif = time - low;
        long highDif = high - time;
        
        if (lowDif < highDif) {
            return low;
        } else {
            return high;
        }
    }
    
    // Snaps to the closer end-of-unit instant, this one's or the previous one's. With unit DATE
    // and 15:00, high is today 23:59:59.999 and low is yesterday 23:59:59.999. lowDif is just over
    // 15 h and highDif just under 9 h, so high is returned.
    private static long getNearestUpDate(long time, int unit) {
        long high = getRoundedUpTime(time, unit);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.add(unit, -1);
        long low = getRoundedUpTime(cal.getTimeInMillis(), unit);
        
        long lowDif = time - low;
        long highDif = high - time;
        
        if (lowDif < highDif) {
            return low;
        } else {
            return high;
        }
    }
    
    private static Date getRoundedUpDate(Date time, int unit) {
        return new Date(getRoundedUpTime(time.getTime(), unit));
    }
    
    private static Date getRoundedDownDate(Date time, int unit) {
        return new Date(getRoundedDownTime(time.getTime(), unit));
    }
    
    // Calendar field constants grow as fields get finer (MONTH < DATE < HOUR_OF_DAY < MINUTE <
    // SECOND). So each check resets every field finer than unit to its maximum. For unit DATE,
    // second, minute and hour are maxed, giving 23:59:59.999 of the same day. For MONTH, the day
    // is also set to the month's last day.
    private static long getRoundedUpTime(long time, int unit) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        
        // Milliseconds are maxed for every unit, so even SECOND rounds up to x.999.
        cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
        if (unit < Calendar.SECOND) {
            cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
        }
        if (unit < Calendar.MINUTE) {
            cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
        }
        if (unit < Calendar.HOUR_OF_DAY) {
            cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
        }
        if (unit < Calendar.DATE) {
            cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
        }
        if (unit < Calendar.MONTH) {
            cal.set(Calendar.MONTH, cal.getActualMaximum(Calendar.MONTH));
        }
        
        return cal.getTimeInMillis();
    }
    
    // Same cascade as getRoundedUpTime using minima. For unit DATE the result is 00:00:00.000 of
    // the same day; for MONTH it is midnight on the 1st.
    private static long getRoundedDownTime(long time, int unit) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        
        cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
        if (unit < Calendar.SECOND) {
            cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
        }
        if (unit < Calendar.MINUTE) {
            cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
        }
        if (unit < Calendar.HOUR_OF_DAY) {
            cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
        }
        if (unit < Calendar.DATE) {
            cal.set(Calendar.DATE, cal.getActualMinimum(Calendar.DATE));
        }
        if (unit < Calendar.MONTH) {
            cal.set(Calendar.MONTH, cal.getActualMinimum(Calendar.MONTH));
        }

        return cal.getTimeInMillis();
    }
    
    // Each shift button moves the selection by one roll step of the current unit, left or right.
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == shiftRightButton) {
            boolean notify = (e.getModifiers() & 0x2000000) == 0; //events carrying this modifier flag don't notify
            slider.doScroll(1, notify);
        } else if (e.getSource() == shiftLeftButton) {
            boolean notify = (e.getModifiers() & 0x2000000) == 0; //events carrying this modifier flag don't notify
            slider.doScroll(-1, notify);
        } else if (e.getSource() == zoomInButton) {
            doZoomIn();
        } else if (e.getSource() == zoomOutButton) {
            doZoomOut();
        }
    }
    
    // First re-centres the outer range on the selection's midpoint, keeping its length. Then it
    // trims a quarter from each end. For example, a 40-day range with a selection in the middle
    // becomes 20 days, 10 days either side of that midpoint, before rounding.
    protected void doZoomIn() {
        DateRange range = getGrossRange();
        DateRange selectedRange = slider.getSelectedRange();

        //center the gross range on the selection before zooming.
        if (range.getSize() > selectedRange.getSize()) {
            long selectedMid = selectedRange.getMidpoint();
            long halfRange = range.getSize() / 2;

            long newRangeEnd = selectedMid + halfRange;
            long newRangeStart = selectedMid - halfRange;

            range = new DateRange(newRangeStart, newRangeEnd);
        }

        // The trimmed ends are then snapped outward to the current unit, so the new range
        // boundaries land on tick boundaries.
        long shiftSize = range.getSize() / 4;

        long zoomedStart = range.getStartDate().getTime() + shiftSize;
        long zoomedEnd = range.getEndDate().getTime() - shiftSize;

        //now take these points and make sure they play nice with the current axis unit.
        zoomedStart = roundDownGranular(zoomedStart, units.get(unit));
        zoomedEnd = roundUpGranular(zoomedEnd, units.get(unit));

        DateRange newRange = new DateRange(new Date(zoomedStart), new Date(zoomedEnd));
        
        // Zooming stops once the range would be 10 s or shorter; the range is left unchanged.
        if (newRange.getSize() <= 10000L) {
            return;
        }
        
        setGrossRange(newRange);
    }
    
    // Re-centres like doZoomIn, then extends the range by a quarter of its length at each end, so
    // a 40-day range becomes 60 days before rounding.
    protected void doZoomOut() {
        DateRange range = getGrossRange();
        DateRange selectedRange = slider.getSelectedRange();

        //center the gross range on the selection before zooming.
        if (range.getSize() > selectedRange.getSize()) {
            long selectedMid = selectedRange.getMidpoint();
            long halfRange = range.getSize() / 2;

            long newRangeEnd = selectedMid + halfRange;
            long newRangeStart = selectedMid - halfRange;

            range = new DateRange(newRangeStart, newRangeEnd);
        }

        long shiftSize = range.getSize() / 4;

        long zoomedStart = range.getStartDate().getTime() - shiftSize;
        long zoomedEnd = range.getEndDate().getTime() + shiftSize;

        //now take these points and make sure they play nice with the current axis unit.
        zoomedStart = roundDownGranular(zoomedStart, units.get(unit));
        zoomedEnd = roundUpGranular(zoomedEnd, units.get(unit));

        DateRange newRange = new DateRange(new Date(zoomedStart), new Date(zoomedEnd));
        
        //don't zoom out to 10 years or more
        if (newRange.getSize() >= TimeUnits.toMillis(10.0, TimeUnits.YEAR)) {
            return;
        }
        
        setGrossRange(newRange);
    }
    
    // For minute units, the time is first floored to a multiple of the tick count, capped at 60
    // minutes. With a 15-minute unit, 10:37 becomes 10:30. Then the nearest start of a calendar
    // unit is taken.
    private long roundDownGranular(long time, Unit unit) {
        int calUnit = unit.getCalendarField();
        if (calUnit == Calendar.MINUTE) { //special case for 'minute' because the tick count may be more than 1 minute
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);

            cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));

            // Minute units have counts of 240, 120, 60, 30, 15 or 5. The cap turns 240 and 120
            // into hour multiples, because minute-of-hour only runs 0–59.
            int minuteUnit = Math.min(unit.getAxisUnit().getCount(), 60);
            int currentMinutes = cal.get(Calendar.MINUTE);

            int diff = currentMinutes % minuteUnit;
            cal.add(Calendar.MINUTE, -diff);
            time = cal.getTimeInMillis();
        }

        return getNearestDownDate(time, calUnit);
    }

    // Minute units are first raised to the next multiple of the tick count, then snapped to the
    // nearest end of a calendar unit. With a 15-minute unit, 10:37 moves up to 10:45.
    private long roundUpGranular(long time, Unit unit) {
        int calUnit = unit.getCalendarField();
        if (calUnit == Calendar.MINUTE) { //special case for 'minute' because the tick count may be more than 1 minute
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);

            cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));

            int minuteUnit = Math.min(unit.getAxisUnit().getCount(), 60);
            int currentMinutes = cal.get(Calendar.MINUTE);

            int diff = currentMinutes % minuteUnit;
            // The step adds minuteUnit − diff: for 37 with a 15-minute unit, diff is 7, so 8
            // minutes are added.
            cal.add(Calendar.MINUTE, minuteUnit - diff);

            time = cal.getTimeInMillis();
        }

        return getNearestUpDate(time, calUnit);
    }

    
    // Routes slider events to bean properties and the editor, and editor edits to the slider.
    // Every event handled here carries DateRange values. Slider "selection" maps to
    // startDate/endDate; any other slider event ("range") maps to
    // outerRangeStartDate/outerRangeEndDate.
    public void propertyChange(PropertyChangeEvent evt) {
        DateRange newVal = (DateRange)evt.getNewValue();
        DateRange oldVal = (DateRange)evt.getOldValue();
        String propName = evt.getPropertyName();
        
        if (evt.getSource() == slider) {
            String startName;
            String endName;
            
            if (propName.equals("selection")) {
                startName = "startDate";
                endName = "endDate";
            } else {
                startName = "outerRangeStartDate";
                endName = "outerRangeEndDate";
            }
            
            // oldMid and newMid hold half of each range's length, so the test asks whether the
            // range grew. If it grew, start is fired before end; otherwise end is fired before
            // start. Only ends that actually changed are fired.
            if (oldVal != null) {
                long oldMid = (oldVal.getEndDate().getTime() - oldVal.getStartDate().getTime()) / 2;
                long newMid = (newVal.getEndDate().getTime() - newVal.getStartDate().getTime()) / 2;

                boolean startChanged = !oldVal.getStartDate().equals(newVal.getStartDate());
                boolean endChanged = !oldVal.getEndDate().equals(newVal.getEndDate());

                //If the midpoint of the range got bigger, the user probably dragged the start point.
                //this matters because setting the end date first in that case will 'drag the selected range along',
                //but setting range start first will do nothing if the range start would be > the non-updated end date
                if (newMid > oldMid) {
                    if (startChanged) firePropertyChange(startName, null, newVal.getStartDate());
                    if (endChanged) firePropertyChange(endName, null, newVal.getEndDate());
                } else {
                    if (endChanged) firePropertyChange(endName, null, newVal.getEndDate());
                    if (startChanged) firePropertyChange(startName, null, newVal.getStartDate());
                }
            } else { //clean startup
                firePropertyChange(startName, null, newVal.getStartDate());
                firePropertyChange(endName, null, newVal.getEndDate());
            }

            // A new outer range can need a different unit. A new selection is pushed into the
            // editor with its listener detached, so the editor's "value" event does not bounce
            // back into slider.setSelectedRange.
            if (propName.equals("range")) {
                recalcIdealUnit(newVal.getStartDate().getTime(), newVal.getEndDate().getTime());
                firePropertyChange("outerDateRange", oldVal, newVal);
            } else {
                textRangeEditor.removePropertyChangeListener("value", this); //don't get called back about this change
                textRangeEditor.setValue(newVal);
                textRangeEditor.addPropertyChangeListener("value", this);
                firePropertyChange("selectedDateRange", oldVal, newVal);
            }
        } else if (evt.getSource() == textRangeEditor) {
            // Text committed in the editor goes to the slider, which may clamp it or widen its
            // bounds. The slider then fires "selection", which updates the editor again with the
            // final range.
            slider.setSelectedRange(newVal);
        }

    }

    // The ideal tick count depends on width, so every resize re-picks the unit for the current
    // outer range.
    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        DateRange dr = getGrossRange();
        recalcIdealUnit(dr.getStartDate().getTime(), dr.getEndDate().getTime());
    }

    // Picks the unit whose tick count over the span is closest to the ideal count. For example, a
    // 500 px width at density 0.01 gives an ideal of 5. Over 30 days, 5-day ticks give 6 (diff 1),
    // 10-day ticks give 3 (diff 2) and 24-hour ticks give 30, so the 5-day unit wins.
    private void recalcIdealUnit(long newStart, long newEnd) {
        //pick the unit whose tick count over the span is closest to the ideal count for this width
        int idealNumTicks = Math.round(getWidth() * tickDensity);
        long span = newEnd - newStart;

        int bestUnit = 0;
        int bestDiff = Integer.MAX_VALUE;

        for (int i = 0; i < units.size(); i++) {
            DateTickUnit dtu = units.get(i).getAxisUnit();

            // getSize is the tick step in milliseconds, and integer division drops partial ticks.
            // A span shorter than one step counts as 0 ticks.
            int numTicks = (int) (span / dtu.getSize());
            int diff = Math.abs(idealNumTicks - numTicks);
            // The strict comparison keeps the first, coarser unit when two units tie.
            if (diff < bestDiff) {
                bestDiff = diff;
                bestUnit = i;
            }
        }

        setUnit(bestUnit);
    }
            

    public int getUnit() {
        return unit;
    }

    // Takes an index into units, not a Calendar field. An equal index returns before clamping;
    // out-of-range values are clamped to the first or last unit. The editor is re-rendered in the
    // new unit's format before the slider and listeners hear of the change.
    public void setUnit(int unit) {
        if (this.unit == unit) {
            return;
        }
        int oldUnit = this.unit;
        if (unit < 0) {
            unit = 0;
        }
        if (unit >= units.size()) {
            unit = units.size()-1;
        }
        this.unit = unit;
        // Re-setting the same value makes Formatter print the text again with the new unit's
        // precision.
        textRangeEditor.setValue(textRangeEditor.getValue());
        slider.setUnit(units.get(unit));
        firePropertyChange("unit", oldUnit, unit);
    }
    
    // One rung of the granularity ladder. calendarField drives rounding of typed and dragged
    // dates, format renders and parses the editor text, axisUnit sets tick spacing and labels, and
    // rollCalendarField sets the step used when scrolling.
    private static class Unit {
        private int calendarField;
        private DateFormat format;
        private DateTickUnit axisUnit;
        private int rollCalendarField;

        public Unit(int calendarField, String format, DateTickUnit axisUnit) {
            this.calendarField = calendarField;
            this.format = new SimpleDateFormat(format);
            this.axisUnit = axisUnit;
            // A temporary DateTickUnit built from the roll unit type exposes that type as a
            // Calendar field, which doScroll needs for Calendar.add.
            DateTickUnit test = new DateTickUnit(axisUnit.getRollUnit(), 1); //create just to retrieve cal unit.  /shrug
            rollCalendarField = test.getCalendarField();
        }
        
        public int getCalendarField() {
            return calendarField;
        }

        public DateFormat getFormat() {
            return format;
        }

        public DateTickUnit getAxisUnit() {
            return axisUnit;
        }

        public int getRollCalendarField() {
            return rollCalendarField;
        }
    }

    // The slider's tick labels use a font 2 points smaller than the editor's. The null check
    // covers calls made during the superclass constructor, before the children exist.
    public void setFont(Font font) {
        super.setFont(font);
        // prevent NPE caused by invocation before fields have been created.
        if (slider != null && textRangeEditor != null) {
            textRangeEditor.setFont(font);
            slider.setFont(font.deriveFont(font.getSize2D() - 2));
        }
    }
    
    public void setForeground(Color fg) {
        super.setForeground(fg);
        // prevent NPE caused by invocation before fields have been created.
        if (slider != null && textRangeEditor != null) {
            textRangeEditor.setForeground(fg);
            slider.setForeground(fg);
        }
    }
    
    public void setEditorForegroundColor(Color color) {
        textRangeEditor.setForeground(color);
    }
    
    public Color getEditorForegroundColor() {
        return textRangeEditor.getForeground();
    }
    
    // Converts between editor text and DateRange using the current unit's format, so typed dates
    // are parsed at the precision being shown.
    private class Formatter extends JFormattedTextField.AbstractFormatter {

        /**
         * Splits the text at the first spaced hyphen, or else at the first hyphen. Both parts
         * are parsed with the current unit's format and widened to its field.
         * Empty, reversed or oversized ranges are rejected.
         */
        @Override
        public Object stringToValue(String text) throws ParseException {
            DateFormat format = units.get(unit).getFormat();
            // When " - " is found at index i, sep becomes i + 1, the hyphen itself. For "1/2/24 -
            // 1/5/24", i is 6 and sep is 7, giving "1/2/24 " and " 1/5/24", which are then
            // trimmed.
            int sep = text.indexOf(" - ");
            sep = sep == -1 ? text.indexOf("-") : sep + 1;
            if (sep == -1) {
                throw new ParseException("Value is not a date range", 0);
            }
            String startText = text.substring(0, sep);
            String endText = text.substring(sep + 1, text.length());
            Date start = getRoundedDownDate(format.parse(startText.trim()), units.get(unit).calendarField);
            Date end = getRoundedUpDate(format.parse(endText.trim()), units.get(unit).calendarField);
            // Equal start and end times are rejected too, because the test is strict.
            if (start.getTime() < end.getTime()) {
                DateRange dr = new DateRange(start, end);
                if (dr.getSize() > maxSelectionSizeActual) {
                    throw new ParseException("Range is too big.", 0);
                }
                return dr;
            }
            throw new ParseException("Range is invalid.", 0);
        }

        /**
         * Joins the two formatted dates with " - ", the separator stringToValue looks for first,
         * so the text it produces can be parsed back.
         */
        @Override
        public String valueToString(Object value) throws ParseException {
            if (!(value instanceof DateRange)) {
                throw new ParseException("Value must be a DateRange", 0);
            }

            DateFormat format = units.get(unit).getFormat();
            DateRange dr = (DateRange)value;
            return format.format(dr.getStartDate()) + " - " + format.format(dr.getEndDate());
        }
    }
    
    // Pair of dates with derived size and midpoint. Sizes are in milliseconds and become negative
    // if the end is before the start.
    public static class DateRange {
        Date startDate;
        Date endDate;
        
        DateRange() {
            startDate = new Date();
            endDate = new Date();
        }
        
        DateRange(long start, long end) {
            this(new Date(start), new Date(end));
        }
        
        DateRange(Date start, Date end) {
            startDate = start;
            endDate = end;
        }
        
        public Date getEndDate() {
            return endDate;
        }

        public Date getStartDate() {
            return startDate;
        }

        /**
         * Rounded ranges end at x.999, so a range of one whole day is 86,399,999 ms.
         */
        public long getSize() {
            return endDate.getTime() - startDate.getTime();
        }
        
        public long getMidpoint() {
            return (endDate.getTime() + startDate.getTime()) / 2;
        }
        
        /**
         * Moves both ends by the same calendar amount, in place. A month shift can change the
         * length when month sizes differ.
         */
        public void shift(int calendarField, int amount) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(startDate);
            cal.add(calendarField, amount);
            startDate = cal.getTime();
            cal.setTime(endDate);
            cal.add(calendarField, amount);
            endDate = cal.getTime();
        }

        @Override
        public String toString() {
            return startDate.toString() + " - " + endDate.toString();
        }

        /**
         * Two ranges are equal when both dates match, with a null date matching only null. This
         * lets property-change firing skip a new DateRange that equals the old one.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            DateRange other = (DateRange)obj;
            if (endDate == null) {
                if (other.endDate != null)
                    return false;
            } else if (!endDate.equals(other.endDate))
                return false;
            if (startDate == null) {
                if (other.startDate != null)
                    return false;
            } else if (!startDate.equals(other.startDate))
                return false;
            return true;
        }
    }
    
    // Hands out one Formatter, created once per PMIDateRange, for every request. That Formatter
    // reads its owner's current unit at each use.
    private static class FormatterFactory extends JFormattedTextField.AbstractFormatterFactory {

        Formatter formatter;
        
        public FormatterFactory(PMIDateRange instance) {
            formatter = instance.new Formatter();
        }
        
        @Override
        public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf) {
            return formatter;
        }
    }
    
    /**
     * Slider showing the outer date range as a track, with a draggable box for the selected range.
     */
    public static class DateRangeSlider extends JComponent {
        
        /**
         * Drag modes index the cursors array in RangeBox; dragMode −1 means no drag is in
         * progress.
         */
        private static final int DRAG_MOVE = 0;
        private static final int DRAG_RESIZE_LEFT = 1;
        private static final int DRAG_RESIZE_RIGHT = 2;
        
        /**
         * lowerBound and upperBound are the outer range, and the selection itself lives in
         * RangeBox. lastSelection and lastRange hold the values passed as "old" in the next event.
         * margin is the horizontal inset of the track on each side.
         */
        PMIDateRange rangeComp;
        
        RangeBox range;
        Track track;
        long lowerBound;
        long upperBound;
        DateRange lastSelection;
        DateRange lastRange;
        Unit unit;
        int margin = 20;
        long maxSize = Long.MAX_VALUE;
        Color todayIndicatorColor = Color.BLUE;
        
        Rectangle rect;
        
        public DateRangeSlider(PMIDateRange rangeComp) {
            setLayout(new SliderLayout());
            this.rangeComp = rangeComp;
            range = new RangeBox();
            track = new Track();
            setForeground(Color.BLACK);
            setFont(new Font("Dialog", Font.PLAIN, 10));
            add(range);
            add(track);
        }
        
        /**
         * Borders are not supported; any call throws.
         */
        public void setBorder(Border b) {
            throw new UnsupportedOperationException("No borders");
        }

        public Color getTodayIndicatorColor() {
            return todayIndicatorColor;
        }

        public void setTodayIndicatorColor(Color todayIndicatorColor) {
            this.todayIndicatorColor = todayIndicatorColor;
            repaint();
        }
        
        protected int getMargin() {
            return margin;
        }

        protected void setMargin(int margin) {
            this.margin = margin;
            revalidate();
            repaint();
        }

        public Color getBoxFill() {
            return range.getBoxFill();
        }

        public void setBoxFill(Color boxFill) {
            range.setBoxFill(boxFill);
        }

        public Color getSelectionHighlight() {
            return range.getSelectionHighlight();
        }

        public void setSelectionHighlight(Color selectionHighlight) {
            range.setSelectionHighlight(selectionHighlight);
        }
        
        public Color getHighDensityColor() {
            return track.getHighDensityColor();
        }
        
        public void setHighDensityColor(Color color) {
            track.setHighDensityColor(color);
        }
        
        /**
         * A new DateRange is built on each call, so callers can change the result without
         * affecting the slider.
         */
        public DateRange getSelectedRange() {
            return new DateRange(new Date(range.getStartTime()), new Date(range.getEndTime()));
        }
        
        public Date getStartDate() {
            return new Date(range.getStartTime());
        }
        
        public Date getEndDate() {
            return new Date(range.getEndTime());
        }
        
        public void setSelectedRange(DateRange range) {
            setSelectedRange(range.getStartDate(), range.getEndDate());
        }

        public void setSelectedRange(Date start, Date end) {
            setSelectedRange(start.getTime(), end.getTime());
        }
        
        public void setSelectedRange(long newStart, long newEnd) {
            setSelectedRange(newStart, newEnd, true);
        }
        
        /**
         * The single path for changing the selection. The length is first capped to maxSize by
         * moving the end. Then the bounds are adjusted so the selection fits, the box is updated,
         * and events fire only if notify is set.
         */
        public void setSelectedRange(long newStart, long newEnd, boolean notify) {
            long oldLowerBound = lowerBound;
            long oldUpperBound = upperBound;
            
            // The cap keeps the start fixed. With a 120-day limit, a 200-day request ends 120 days
            // after its start.
            if (newEnd - newStart > maxSize) {
                newEnd = newStart + maxSize;
            }
            
            // A selection longer than the current bounds becomes the new bounds exactly.
            if (newEnd - newStart > upperBound - lowerBound) {
                upperBound = newEnd;
                lowerBound = newStart;
            } else if (newStart < lowerBound) {
                long dif = lowerBound - newStart;
                lowerBound = newStart;
                if (newEnd <= upperBound - dif) {
                    upperBound -= dif;
                }
            } else if (newEnd > upperBound) {
                long dif = newEnd - upperBound;
                upperBound = newEnd;
                if (newStart >= lowerBound + dif) {
                    lowerBound += dif;
                }
            }

            
            range.setStartTime(newStart);
            range.setEndTime(newEnd);

            //only recompute the density when the bounds moved
            if (oldLowerBound != lowerBound || oldUpperBound != upperBound) {
                track.recalcDensityArray();
            }
            
            // The range event fires before the selection event, so listeners see new bounds before
            // a selection that may lie outside the old ones.
            if (notify) {
                fireRangeEvents();
                fireSelectionEvents();
            }
            doLayout();
            repaint();
        }

        /**
         * lastSelection is updated after firing, so each event carries the previous notified value
         * as old, and equal values fire nothing.
         */
        private void fireSelectionEvents() {
            DateRange newRange = new DateRange(range.getStartTime(), range.getEndTime());
            firePropertyChange("selection", lastSelection, newRange);
            lastSelection = newRange;
        }

        private void fireRangeEvents() {
            DateRange newRange = new DateRange(lowerBound, upperBound);
            firePropertyChange("range", lastRange, newRange);
            lastRange = newRange;
        }
        
        /**
         * Centres the current selection on pixel x of the track.
         */
        void moveSelectionToX(int x, boolean notify) {
            DateRange sel = getSelectedRange();
            moveSelectionToX(x, sel.getStartDate().getTime(), sel.getEndDate().getTime(), notify);
        }
        
        /**
         * Shifts the selection given by fromStart and fromEnd so its midpoint lands on the time
         * under x, snapping both ends to the nearest unit boundaries. If it would leave the
         * bounds, it is pinned to that edge with its original length. Drags pass their start
         * values here, so the shift is always measured from where the drag began.
         */
        void moveSelectionToX(int x, long fromStart, long fromEnd, boolean notify) {
            //compensate for where drag started
            long mid = (fromStart + fromEnd) / 2;
            long click = widthToDate(x);
            long dif = mid - click;
            long newStart = getNearestDownDate(fromStart - dif, unit.getCalendarField());
            long newEnd = getNearestUpDate(fromEnd - dif, unit.getCalendarField());
            
            //don't actually shift it if we would exit the valid min/max range.
            if (newStart < lowerBound) {
                setSelectedRange(lowerBound, lowerBound + (fromEnd - fromStart), notify);
            } else if (newEnd > upperBound) {
                setSelectedRange(upperBound - (fromEnd - fromStart), upperBound, notify);
            } else {
                setSelectedRange(newStart, newEnd, notify);
            }
        }
        
        private void doScrollRight() {
            doScroll(1, true);
        }
        
        protected void doScrollLeft() {
            doScroll(-1, true);
        }
        
        /**
         * Shifts the selection by amount roll steps of the current unit. With the 5-day unit,
         * whose roll step is 1 day, amount −1 moves both ends back one day. Moving past the bounds
         * drags them along through setSelectedRange.
         */
        protected void doScroll(int amount, boolean notify) {
            //shift up or down by one of whatever the current tick unit is.
            DateRange curSel = getSelectedRange();
            DateTickUnit tick = unit.getAxisUnit();
            
            Calendar cal = Calendar.getInstance();
            cal.setTime(curSel.getStartDate());
            cal.add(unit.getRollCalendarField(), tick.getRollCount() * amount);
            Date start = cal.getTime();
            
            cal.setTime(curSel.getEndDate());
            cal.add(unit.getRollCalendarField(), tick.getRollCount() * amount);
            Date end = cal.getTime();
            
            setSelectedRange(start.getTime(), end.getTime(), notify);
        }
        
        public DateRange getRange() {
            return new DateRange(lowerBound, upperBound);
        }

        /**
         * Sets new bounds, then fits the selection inside. It is shrunk to the whole range if too
         * long, otherwise slid right or left with its length kept.
         */
        public void setRange(Date low, Date high) {
            lowerBound = low.getTime();
            upperBound = high.getTime();
            
            long selStart = range.getStartTime();
            long selEnd = range.getEndTime();
            boolean changeSel = false;
            
            //make sure selected date stays inside new range
            if (upperBound - lowerBound < selEnd - selStart) {
                //gotta shrink
                selStart = lowerBound;
                selEnd = upperBound;
                changeSel = true;
            } else if (lowerBound > selStart) {
                //shift right, preserve size
                long selSize = selEnd - selStart;
                selStart = lowerBound;
                selEnd = selStart + selSize;
                changeSel = true;
            } else if (upperBound < range.getEndTime()) {
                //shift left, preserve size
                long selSize = selEnd - selStart;
                selEnd = upperBound;
                selStart = selEnd - selSize;
                changeSel = true;
            }
            
            // Density is recomputed even when the selection is untouched, because the track now
            // covers a different time span.
            track.recalcDensityArray();

            // The range event fires before the selection is moved. setSelectedRange then fires the
            // range again only if its own bounds check changes anything.
            fireRangeEvents();
            if (changeSel) {
                setSelectedRange(selStart, selEnd);
            }
            doLayout();
            repaint();
        }

        /**
         * Ticks need a unit; until setUnit is called, only the child components paint.
         */
        @Override
        public void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics;

            rect = SwingUtilities.calculateInnerArea(this, rect);

            if (unit != null) {
                paintTicks(g, rect);
            }
        }
        
        /**
         * Walks from lowerBound to upperBound one roll step at a time. count adds up roll steps,
         * and every getCount-th step gets a long tick with a label. With the 5-day unit, every day
         * gets a tick and every fifth day a labelled one. Ticks start at y 22, just below the 21
         * px range box.
         */
        protected void paintTicks(Graphics2D g, Rectangle area) {
            g.setColor(getForeground());
            g.setFont(getFont());
            
            DateTickUnit tickUnit = unit.getAxisUnit();
            
            FontMetrics fm = g.getFontMetrics();
            int strHeight = fm.getAscent();
            
            int y = 22;
            long millis = lowerBound;
            int count = 0;
            
            while (millis <= upperBound) {
                int x = margin + dateToWidth(millis);

                Date date = new Date(millis);

                if (count % tickUnit.getCount() == 0) {
                    //draw a long tick
                    g.drawLine(x, y, x, y + 5);

                    //draw the date text
                    String str = tickUnit.dateToString(date);
                    int strWidth = fm.stringWidth(str);
                    g.drawString(str, x - strWidth / 2, y + 5 + strHeight);
                } else {
                    //draw a small tick
                    g.drawLine(x, y, x, y + 2);
                }

                // Rolling the date, rather than adding a fixed number of milliseconds, keeps ticks
                // on calendar boundaries across months and daylight-saving changes.
                millis = tickUnit.rollDate(date).getTime();

                count += tickUnit.getRollCount();
            }
            
            //the 'today is' arrow
            long now = System.currentTimeMillis();
            
            // The arrow for the current time is drawn only when now falls inside the outer range.
            if (now >= lowerBound && now <= upperBound) {
                int x = margin + dateToWidth(now);

                g.setColor(todayIndicatorColor);
                g.drawLine(x, y, x, y + 10);

                for (int px = 1; px < 4; px++) {
                    g.drawLine(x - px, y + px, x + px, y + px);
                }
            }
        }
        
        /**
         * Linear map from a time to a pixel offset inside the track, which is the width minus
         * margin on both sides. With width 440, margin 20 and a 40-day range, a time 10 days in
         * maps to 100. Callers add margin to get a component x.
         */
        protected int dateToWidth(long date) {
            int width = getWidth();
            int trackWidth = width - margin * 2;
            
            double pct = (double) (date - lowerBound) / (upperBound - lowerBound);
            
            return (int)Math.round(trackWidth * pct);
        }
        
        /**
         * Inverse of dateToWidth; x is measured from the track's left edge, not the component's.
         */
        protected long widthToDate(int x) {
            int width = getWidth();
            int trackWidth = width - margin * 2;
            double pct = (double)x / trackWidth;
            return Math.round(pct * (upperBound - lowerBound)) + lowerBound;
        }

        public void setHistogram(IHistogram histogram) {
            track.setHistogram(histogram);
        }
        
        public Unit getUnit() {
            return unit;
        }

        /**
         * Only repaints; the parent PMIDateRange decides which unit applies.
         */
        public void setUnit(Unit tickUnit) {
            unit = tickUnit;
            repaint();
        }
        
        public long getMaxSize() {
            return maxSize;
        }

        public void setMaxSize(long maxSize) {
            this.maxSize = maxSize;
        }
        
        public void setEnabled(boolean en) {
            super.setEnabled(en);
            track.setEnabled(en);
            range.setEnabled(en);
        }

        public void localeChanged(Locale newLocale) {
            range.localeChanged(newLocale);
        }

        /**
         * Draws the outer range as a gradient bar tinted per pixel by histogram density. A left
         * click centres the selection on the clicked point.
         */
        private class Track extends JComponent implements MouseListener {

            Paint fillPaint = new GradientPaint(0,1, Color.LIGHT_GRAY, 0, 10, new Color(255,255,255,0));
            /**
             * Red with its alpha masked down, so density tinting stays see-through.
             */
            Color highDensityColor = new Color(Color.RED.getRGB() & 0xAAFFFFFF, true);
            IHistogram histogram;
            float[] histogramValues;
            
            Track() {
                addMouseListener(this);
            }
            
            @Override
            public void paintComponent(Graphics graphics) {
                Graphics2D g = (Graphics2D) graphics;
                g.setPaint(fillPaint);
                int width = getWidth();
                int height = getHeight();
                g.fillRect(0, 1, width - 1, height - 2);
                
                // Tinting is skipped unless there is exactly one value per pixel of current width,
                // which protects against a stale array after a resize.
                if (histogramValues != null && histogramValues.length == width) {
                    for (int x = 1; x < width; x++) { //start at 1 here to eliminate weirdness at 0,0 in gradient
                        float weight = histogramValues[x];
                        if (weight > 0.0f) {
                            //keep a minimum opacity so low densities still show the color.
                            double ratio = Math.max(0.14, weight);
                            // The weight scales the colour's own alpha, with a floor of 0.14. With
                            // alpha 170, a weight of 0.5 gives 85, and a weight of 0.05 is raised
                            // to 0.14, giving 23.
                            int argb = highDensityColor.getRGB();
                            int alpha = argb >>> 24;
                            alpha = (int) (ratio * alpha);
                            argb = (argb & 0xFFFFFF) | (alpha << 24);
                            
                            g.setColor(new Color(argb, true));
                            g.fillRect(x, 1, 1, height - 2);
                        }
                    }
                }
                
                g.setColor(Color.DARK_GRAY);
                g.drawRect(1, 1, width - 2, height - 2);
                g.setColor(Color.LIGHT_GRAY);
                g.drawLine(0,0,width - 1,0);
                g.drawLine(0,0,0,height - 1);
            }

            public void setHistogram(IHistogram histogram) {
                this.histogram = histogram;
                recalcDensityArray();
                repaint();
            }
            
            /**
             * Rebuilds the density array only when the width changed, keeping it at one value per
             * pixel.
             */
            public void setBounds(int x, int y, int width, int height) {
                super.setBounds(x, y, width, height);
                if (histogramValues == null || histogramValues.length != width) {
                    recalcDensityArray();
                }
            }
            
            /**
             * Without a histogram or width, a zero-filled array is used; the Math.max guard keeps
             * the length non-negative.
             */
            void recalcDensityArray() {
                //one density value per pixel of track width
                if (histogram != null && getWidth() > 0) {
                    histogramValues = histogram.createHistogramArray(lowerBound, upperBound, getWidth());
                } else {
                    histogramValues = new float[Math.max(0, getWidth())];
                    Arrays.fill(histogramValues, 0F);
                }
            }

            /**
             * Only the left button, and only when enabled, moves the selection, and it notifies
             * listeners at once.
             */
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1 && isEnabled()) {
                    moveSelectionToX(e.getX(), true);
                }
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }

            public void mousePressed(MouseEvent e) {
            }

            public void mouseReleased(MouseEvent e) {
            }

            public Color getHighDensityColor() {
                return highDensityColor;
            }
            
            public void setHighDensityColor(Color highDensityColor) {
                this.highDensityColor = highDensityColor;
                repaint();
            }
        }
        
        /**
         * The draggable selection box. Its edges resize and its middle moves. It can take focus
         * for arrow-key scrolling and Escape-to-cancel, and it runs a repeating timer to keep
         * scrolling while a move drag is held past a track edge.
         */
        private class RangeBox extends JComponent implements MouseListener, MouseMotionListener, FocusListener, ActionListener {
            
            long startTime;
            long endTime;
            Color mainBox = Color.DARK_GRAY;
            Color boxHighlight = Color.LIGHT_GRAY;
            /**
             * Fill is the look-and-feel's table selection colour with its alpha lowered.
             */
            Color boxFill = new Color(UIManager.getColor("Table.selectionBackground").getRGB() & 0x88FFFFFF, true);
            Color selectionHighlight = UIManager.getColor("Button.rolloverIndicator");
            DateFormat tooltipFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
            Timer dragTimer; //when the user drags the range to an edge, shift constantly 
            int dragShiftAmount = 0;
            
            Cursor[] cursors;

            RangeBox() {
                setFocusable(true);
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                addMouseListener(this);
                addMouseMotionListener(this);
                cursors = new Cursor[3];
                cursors[DRAG_MOVE] = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
                cursors[DRAG_RESIZE_LEFT] = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
                cursors[DRAG_RESIZE_RIGHT] = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
                
                // Registration is needed so Swing asks getToolTipText, which builds the text on
                // each hover.
                ToolTipManager.sharedInstance().registerComponent(this);
                
                // Fires every 100 ms and starts with no delay, so the first shift happens as soon
                // as the drag passes the edge.
                dragTimer = new Timer(100, this);
                dragTimer.setInitialDelay(0);

                //keystrokes for cancelling a drag and moving the selection left and right
                getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancelDrag");
                getActionMap().put("cancelDrag", new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        cancelDrag();
                    }
                });
                
                getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "moveLeft");
                getActionMap().put("moveLeft", new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        if (dragMode < 0) { //ignored during a drag operation
                            doScrollLeft();
                        }
                    }
                });
                
                getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "moveRight");
                getActionMap().put("moveRight", new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        if (dragMode < 0) { //ignored during a drag operation
                            doScrollRight();
                        }
                    }
                });
                
                addFocusListener(this);
            }

            /**
             * HTML tooltip showing the exact selected times in the current locale's medium format,
             * followed by a translated hint.
             */
            @Override
            public String getToolTipText() {
                StringBuilder sb = new StringBuilder();
                sb.append("<HTML><B>");
                sb.append(tooltipFormat.format(new Date(startTime)));
                sb.append("&nbsp;-&nbsp;");
                sb.append(tooltipFormat.format(new Date(endTime)));
                sb.append("</B><BR>");
                sb.append(TranslationUtils._t("fpmi.Components.DateRange.RangeBoxTooltip"));
                sb.append(".");
                return sb.toString();
            }
            
            /**
             * Two-tone outline with a translucent fill. An inner rectangle is drawn only while the
             * box owns focus, which the focus listener methods trigger repaints for.
             */
            @Override
            public void paintComponent(Graphics graphics) {
                Graphics2D g = (Graphics2D) graphics;
                Rectangle bounds = getBounds();
                g.setColor(mainBox);
                g.drawRect(1, 1, bounds.width - 2, bounds.height - 2);
                g.setColor(boxHighlight);
                g.drawLine(0,0,bounds.width - 1,0);
                g.drawLine(0,0,0,bounds.height - 1);
                
                if (boxFill != null) {
                    g.setColor(boxFill);
                    g.fillRect(2,2,bounds.width - 3, bounds.height - 3);
                }
                
                if (isFocusOwner()) {
                    g.setColor(selectionHighlight);
                    g.drawRect(3,3,bounds.width - 6, bounds.height - 6);
                }
                
            }

            public long getStartTime() {
                return startTime;
            }

            public long getEndTime() {
                return endTime;
            }

            /**
             * Keeps start ≤ end by pulling the end up when needed. setEndTime does the reverse, so
             * the slider can set the two ends in either order.
             */
            public void setStartTime(long start) {
                this.startTime = start;
                if (start > endTime) {
                    endTime = start;
                }
            }

            public void setEndTime(long end) {
                this.endTime = end;
                if (end < startTime) {
                    startTime = end;
                }
            }

            /**
             * Boxes wider than 7 px resize from a 4 px zone at the left (x 0–3) and from x ≥ width
             * − 3 at the right. Narrower boxes resize only from their outermost pixels, so a small
             * selection can still be moved.
             */
            private int getDragMode(int x) {
                int width = getWidth();
                if (width <= 7) {
                    if (x == 0) {
                        return DRAG_RESIZE_LEFT;
                    } else if (x >= width - 1) {
                        return DRAG_RESIZE_RIGHT;
                    } else {
                        return DRAG_MOVE;
                    }
                } else {
                    if (x <= 3) {
                        return DRAG_RESIZE_LEFT;
                    } else if (x >= width - 3) {
                        return DRAG_RESIZE_RIGHT;
                    } else {
                        return DRAG_MOVE;
                    }
                }
            }
            
            /**
             * Drag state: mode, the selection when the drag began (restored by cancelDrag), and
             * the press point's offset from the box centre.
             */
            int dragMode = -1;
            long dragStart;
            long dragEnd;
            int dragOffset;
            public void mouseClicked(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }

            /**
             * A left press on an enabled box starts a drag and records its origin. Any other
             * button pressed during a drag cancels it.
             */
            public void mousePressed(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1) {
                    if (isEnabled()) {
                        dragMode = getDragMode(e.getX());
                        dragStart = RangeBox.this.startTime;
                        dragEnd = RangeBox.this.endTime;
                        // Storing the offset from the centre lets a move drag keep the grabbed
                        // point under the pointer instead of jumping the box's centre to it.
                        dragOffset = getWidth() / 2 - e.getX();
                        if (dragMode == DRAG_RESIZE_LEFT || dragMode == DRAG_RESIZE_RIGHT) {
                            getParent().setCursor(cursors[dragMode]);
                        }
                        
                        requestFocusInWindow();
                    }
                } else if (dragMode >= 0) {
                    cancelDrag();
                }
            }

            /**
             * Restores the selection from the drag start without notifying listeners, resets the
             * cursor and stops any edge scrolling.
             */
            private void cancelDrag() {
                dragMode = -1;
                DateRangeSlider.this.setSelectedRange(dragStart, dragEnd, false);
                getParent().setCursor(Cursor.getDefaultCursor());
                dragTimer.stop();
            }
            
            /**
             * Applies a drag position converted to track coordinates. Move drags either centre the
             * selection there or start edge scrolling. Resize drags snap the dragged edge to the
             * unit, clamp it between the other edge and the outer bound, and ignore any position
             * that would exceed maxSize.
             */
            protected void handleDragEvent(MouseEvent e, boolean notify) {
                if (!isEnabled()) {
                    return;
                }
                
                // The point is converted into slider coordinates and the margin subtracted, so 0
                // is the track's left edge, matching widthToDate.
                int absX = SwingUtilities.convertPoint(RangeBox.this, e.getX(), 0, getParent()).x;
                absX -= margin;
                if (dragMode == DRAG_MOVE) {
                    //absX is the location of the box's left.  but we want to move from its center
                    //so shift it by the mouse offset
                    absX += dragOffset;
                    // Going more than 5 px past either end of the track starts the timer and
                    // scrolls the selection instead of moving it. Returning inside the track stops
                    // it.
                    if (absX > getParent().getWidth() - margin * 2 + 5) { //allow you to drag 5 px past the border
                        if (!dragTimer.isRunning()) {
                            dragShiftAmount = 1;
                            dragTimer.start();
                        }
                    } else if (absX < -5) {
                        if (!dragTimer.isRunning()) {
                            dragShiftAmount = -1;
                            dragTimer.start();
                        }
                    } else {
                        if (dragTimer.isRunning()) {
                            dragTimer.stop();
                        }


                        moveSelectionToX(absX, dragStart, dragEnd, notify);
                    }
                } else if (dragMode == DRAG_RESIZE_LEFT) {
                    // The left edge snaps to the nearest start of a unit, and the right edge below
                    // snaps to the nearest end. Whole units stay selected.
                    long ptTime = widthToDate(absX);
                    ptTime = getNearestDownDate(ptTime, unit.getCalendarField());
                    ptTime = Math.min(ptTime, endTime); //don't allow drag past the one end
                    ptTime = Math.max(ptTime, lowerBound); //or past the outer min
                    
                    // Keeping the drag within maxSize this way leaves the box unchanged, rather
                    // than setSelectedRange cutting the other end.
                    if (endTime - ptTime <= maxSize) {
                        setSelectedRange(ptTime, endTime, notify);
                    }
                } else if (dragMode == DRAG_RESIZE_RIGHT) {
                    long ptTime = widthToDate(absX);
                    ptTime = getNearestUpDate(ptTime, unit.getCalendarField());
                    ptTime = Math.max(ptTime, startTime);
                    ptTime = Math.min(ptTime, upperBound);
                    if (ptTime - startTime <= maxSize) {
                        setSelectedRange(startTime, ptTime, notify);
                    }
                }
            }

            /**
             * Each timer tick scrolls by one roll step in the direction set in handleDragEvent,
             * without notifying; mouseReleased fires the events afterwards.
             */
            public void actionPerformed(ActionEvent e) {
                if (dragMode == DRAG_MOVE && isEnabled()) {
                    DateRangeSlider.this.doScroll(dragShiftAmount, false);
                }
            }
            
            /**
             * The final drag position is applied with notification. If edge scrolling was running,
             * range and selection events are fired again after stopping it, because those timer
             * scrolls did not notify.
             */
            public void mouseReleased(MouseEvent e) {
                if (dragMode >= 0) {
                    handleDragEvent(e, true);
                    dragMode = -1;
                    getParent().setCursor(Cursor.getDefaultCursor());

                    if (dragTimer.isRunning()) {
                        dragTimer.stop();
                        fireRangeEvents();
                        fireSelectionEvents();
                    }
                }
            }

            /**
             * Intermediate drag positions update the box silently; listeners hear only the final
             * result on release.
             */
            public void mouseDragged(MouseEvent e) {
                if (dragMode >= 0) {
                    handleDragEvent(e, false);
                }
            }

            /**
             * While not dragging, the cursor shows whether a press here would move or resize.
             */
            public void mouseMoved(MouseEvent e) {
                if (dragMode < 0 && isEnabled()) {
                    setCursor(cursors[getDragMode(e.getX())]);
                }
            }

            @Override
            public void setEnabled(boolean en) {
                super.setEnabled(en);
                if (!en) {
                    setCursor(Cursor.getDefaultCursor());
                } else {
                    setCursor(cursors[0]);
                }
            }

            public void focusGained(FocusEvent e) {
                repaint();
            }

            public void focusLost(FocusEvent e) {
                repaint();
            }

            public Color getBoxFill() {
                return boxFill;
            }

            public void setBoxFill(Color boxFill) {
                this.boxFill = boxFill;
                repaint();
            }

            public Color getSelectionHighlight() {
                return selectionHighlight;
            }

            public void setSelectionHighlight(Color selectionHighlight) {
                this.selectionHighlight = selectionHighlight;
                repaint();
            }

            public void localeChanged(Locale newLocale) {
                tooltipFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, newLocale);
            }
        }
        
        /**
         * Places the track as an 11 px bar at y 5 inset by margin. The range box is 21 px high, at
         * the pixel span of the selection.
         */
        private class SliderLayout implements LayoutManager {

            public void addLayoutComponent(String name, Component comp) {
            }

            public void layoutContainer(Container parent) {
                track.setBounds(margin, 5, parent.getWidth() - margin * 2, 11);
                int leftSide = dateToWidth(range.getStartTime());
                int rightSide = dateToWidth(range.getEndTime());
                // A minimum width of 2 px for an empty selection, or 3 px otherwise, keeps the box
                // visible and grabbable when its time span maps to less than that.
                int min = range.getEndTime() - range.getStartTime() == 0L ? 2 : 3;
                int rangeWidth = Math.max(min, rightSide - leftSide);
                if (leftSide > parent.getWidth() - margin - min) {
                    leftSide -= parent.getWidth() - margin - min;
                }
                // Box x is margin plus the date offset, so it lines up with the track and with
                // dateToWidth used by the ticks.
                range.setBounds(margin + leftSide, 0, rangeWidth, 21);
            }

            public Dimension minimumLayoutSize(Container parent) {
                return new Dimension(50, 20);
            }

            public Dimension preferredLayoutSize(Container parent) {
                return new Dimension(130, 50);
            }

            public void removeLayoutComponent(Component comp) {
            }

        }

    }
    
    // Runs the editor's own layout, then puts the zoom-in button 2 px inside the right inner edge
    // and the zoom-out button 2 px inside the left. Both are centred vertically. Size queries are
    // passed straight to the wrapped layout.
    private class JFTFSubLayout implements LayoutManager {

        LayoutManager manager;
        Rectangle rect;
        
        JFTFSubLayout(LayoutManager parent) {
            manager = parent;
        }
        
        public void addLayoutComponent(String name, Component comp) {
            manager.addLayoutComponent(name, comp);
        }

        /**
         * The wrapped layout runs first so any placement it makes is overridden by the explicit
         * zoom button bounds.
         */
        public void layoutContainer(Container parent) {
            manager.layoutContainer(parent);
            
            //padding on the inside.
            rect = SwingUtilities.calculateInnerArea((JComponent)parent, rect);
            
            Dimension pref = zoomInButton.getPreferredSize();
            zoomInButton.setBounds(rect.x + rect.width - pref.width - 2, rect.y + (rect.height - pref.height) / 2, pref.width, pref.height);

            pref = zoomOutButton.getPreferredSize();
            zoomOutButton.setBounds(rect.x + 2, rect.y + (rect.height - pref.height) / 2, pref.width, pref.height);
        }

        public Dimension minimumLayoutSize(Container parent) {
            return manager.minimumLayoutSize(parent);
        }

        public Dimension preferredLayoutSize(Container parent) {
            return manager.preferredLayoutSize(parent);
        }

        public void removeLayoutComponent(Component comp) {
            manager.removeLayoutComponent(comp);
        }
        
    }
}
