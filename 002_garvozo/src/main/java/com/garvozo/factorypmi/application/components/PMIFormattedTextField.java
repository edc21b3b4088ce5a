package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.StyleListener;
import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.binding.util.DynamicPropertyUtil;
import com.garvozo.factorypmi.application.components.border.TranslatableTitledBorder;
import com.garvozo.factorypmi.application.components.overlay.OverlayUtility;
import com.garvozo.factorypmi.application.components.util.RegExFormatter;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.FormatUtil;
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
import com.garvozo.vision.api.client.components.touchscreen.TouchscreenMouseListener;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

import javax.swing.JFormattedTextField;
import javax.swing.border.Border;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;
import javax.swing.text.NumberFormatter;

import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;

/**
 * Extends the Java JFormattedTextField object.
 * Adds validation of the edited text against a Regular Expression pattern or a formatted mask.
 * Fires the textValid and committedValue properties when the value or edit validity changes.
 * @see javax.swing.JFormattedTextField
 */
@PropertyAmendments(
        removals = {
                @PropRemoved("opaque"),
                @PropRemoved("antialias")
        },
        renames = {
                @PropRenamed(oldName = "enabled", newName = "componentEnabled")
        }
)
public class PMIFormattedTextField extends JFormattedTextField
        implements PropertyChangeListener, MutableDynamicPropertyProvider, StyleProvider,
        VisionComponent, TouchscreenMouseListener.TouchscreenEnabledComponent, EnabledEx, LocaleListener {
    
    private String strValidationPattern;
    private RegExFormatter regExFormatter = new RegExFormatter();
    
    private boolean bolIsTextValid;
    
    private String strCommittedText;
    
    private int validationMode = REG_EX_MODE;
    private String strFormattedMaskPattern;

    public static final int REG_EX_MODE = 1;
    public static final int FORMATTED_MASK_MODE = 2;

    protected int touchscreenMode = 1;
    private String keyboardName = null;
    protected boolean antialias = false;

    /**
     * Construct the PMIFormattedTextField
     */
    public PMIFormattedTextField() {
        super();
        styleListener = new StyleListener(this);
        addPropertyChangeListener(styleListener);
        addPropertyChangeListener("value", this);
        addPropertyChangeListener("editValid", this);
        this.setPreferredSize(new Dimension(64,22));
        this.addMouseListener(new TouchscreenMouseListener(this));
        // set up the initial formatter
        reInitFormatter();
    }
    
    
	   //  Methods added to support the dynamic Cursor change capability    	  
  	protected int cursorCode = 2; //text cursor default

  	public int getCursorCode(){
  		return cursorCode;
  	}

  	public void setCursorCode(int code){
  		// Only the 14 predefined AWT cursor codes, 0 through 13, are accepted; other values are
  		// silently ignored and fire no event.
  		if(code >= 0 && code <= 13){
  			int old = cursorCode;
  			cursorCode = code;
  			this.setCursor(Cursor.getPredefinedCursor(code));
  			firePropertyChange("cursorCode",old,cursorCode);
  		}
  	}
  	
 //  Methods added to support the dynamic cursor change capability    	  
      
    
    // ---------------------------------------------- //
    // ------------- COMPONENT ENABLED -------------- //
    // ---------------------------------------------- //

    /**
     * Internal componentEnabled state of the component, not necessarily final.
     */
    private boolean componentEnabled = true;

    public boolean isComponentEnabled() {
        return this.componentEnabled;
    }

    public void setComponentEnabled(boolean enabled) {
        this.componentEnabled = enabled;
        evaluateEnabled();
    }

    public void evaluateEnabled() {
        boolean protectedByPermissions = Boolean.TRUE.equals(
                this.getClientProperty("vision-disabled-permissions")
        );
        // The field is enabled only when the component flag is set and the permissions client
        // property is not TRUE, so either source can disable it.
        this.setEnabled(isComponentEnabled() && !protectedByPermissions);
    }

    @Override
    public void setVisible(boolean visible) {
        boolean oldValue = isVisible();
        // The explicit event makes visibility changes observable as a "visible" property; the
        // event is dropped when the state did not change.
        super.setVisible(visible);
        firePropertyChange("visible", oldValue, visible);
    }

    @Override
    public void setName(String newName) {
        // lets the parent container veto a name change
        String oldName = getName();
        // A veto from a parent VisionContainer aborts the rename before the name changes, so font
        // scaling and the stored name stay as they were.
        if (getParent() instanceof VisionContainer) {
            VisionContainer parent = (VisionContainer) getParent();
            try {
                parent.vetoableChange(new PropertyChangeEvent(this, "name", oldName, newName));
            }
            catch (PropertyVetoException vetoed) {
                return;
            }
        }

        IgnitionLookAndFeel.disableFontScaling(newName);
        super.setName(newName);
    }

    /**
     * What property to expose in touchscreen mode
     */
    @Override
    public String getTouchscreenPropertyName() {
        return "committedValue"; // set and committed, as an edit the user commits
    }

    /**
     * Is edit allowed
     */
    @Override
    public boolean isTouchscreenEditAllowed() {
        return isEnabled() && isEditable();
    }

    /**
     * @return current touchscreen mode
     */
    @Override
    public int getTouchscreenMode() {
        return this.touchscreenMode;
    }

    /**
     * set touchscreen mode
     * @param touchscreenMode mode
     */
    public void setTouchscreenMode(int touchscreenMode) {
        this.touchscreenMode = touchscreenMode;
    }

    /**
     * Should simple, complex or auto-detected keyboard be used?
     */
    @Override
    public com.garvozo.factorypmi.application.components.util.TouchscreenMouseListener.KeyboardStyle getTouchscreenStyle() {
        return com.garvozo.factorypmi.application.components.util.TouchscreenMouseListener.KeyboardStyle.Auto;
    }


    public void setKeyboardName(String keyboardName) {this.keyboardName = keyboardName;}

    @Nullable
    public String getKeyboardName() {return keyboardName;}

    /**
     * @return the antialias
     */
    public boolean isAntialias() { return true;}

    /**
     * @param ignored the antialias to set
     */
    public void setAntialias(boolean ignored) {}
    
    /**
     * Set TextValid Property and fire the property Change event.
     *
     * */
    public void setTextValid(boolean bolIsValid){
        // The old value is always the opposite of the new one, so the event always fires, even
        // when validity did not change.
        firePropertyChange("textValid", !bolIsValid, bolIsValid);
    }
    
    /**
     * Returns the textValid property, which is the current edit validity state.
     * @return boolean the current validation state.
     * */
    public boolean isTextValid(){
        // The cached field is refreshed on every read; the getter always reports the live
        // editValid state rather than a stored flag.
        bolIsTextValid = isEditValid();
        return bolIsTextValid;
    }
    /**
     * Sets the regEx Pattern and attempts to compile it.
     * @param strValidationPattern the pattern String (Regular Expression).
     */
    public void setValidationPattern(String strValidationPattern){
        try{
            if(strValidationPattern != null && !strValidationPattern.isEmpty()){
                if (getValidationMode() == PMIFormattedTextField.REG_EX_MODE){
                    // The reset runs before the new pattern is applied, clearing the mask-pattern
                    // field and dropping any formatter from the other mode.
                    this.reInitFormatter();
                    // An invalid regex makes setPattern throw; the catch below reports it and
                    // skips storing the pattern, so the previous string is kept.
                    regExFormatter.setPattern(strValidationPattern);
                    setFormatterFactory(new DefaultFormatterFactory(regExFormatter));
                }
                else{
                    ErrorUtil.showError("Error setting pattern.  Validation Mode must be set to Regular Expression.");
                    // A pattern given outside regex mode is stored as empty rather than kept, so
                    // getValidationPattern reflects that no regex is active.
                    strValidationPattern = "";
                }
            }
            this.strValidationPattern = strValidationPattern;
        }catch (Exception ex){
            ex.printStackTrace();
            ErrorUtil.showError("Pattern Matching Error.  Please select or enter a valid pattern.");
        }
    }
    /**
     * Returns the Pattern String (Regular Expression).
     * @return String The Pattern String set through setValidationPattern.
     */
    public String getValidationPattern(){
        return this.strValidationPattern;
    }
    /**
     * Toggles the regEx Pattern matcher ability to allow invalid characters into the edit buffer.
     * If we are utilizing the regEx pattern matcher we can set whether or not
     * we prohibit the user from producing an invalid character.
     * @param bolAllowsInvalid flag to allow or prohibit invalid character entry.
     */
    public void setAllowsInvalid(boolean bolAllowsInvalid){
        regExFormatter.setAllowsInvalid(bolAllowsInvalid);
    }
    /**
     * Gets the regEx Pattern matcher ability to allow invalid characters into the edit buffer.
     *  
     */
    public boolean isAllowsInvalid(){
        return regExFormatter.getAllowsInvalid();
    }

    /**
     * @param bolOverwriteMode If we are utilizing the regEx pattern matcher select
     * whether or not we insert or overstrike characters as they are entered.
     */
    public void setOverwriteMode(boolean bolOverwriteMode){
        regExFormatter.setOverwriteMode(bolOverwriteMode);
    }
    /**
     * @return The overwrite mode flag.
     */
    public boolean isOverwriteMode(){
        return regExFormatter.getOverwriteMode();
    }

    /**
     * @param bolCommitsOnValidEdit Set the flag that trigger the regEx pattern matcher to force an edit commit.
     */
    public void setCommitsOnValidEdit(boolean bolCommitsOnValidEdit){
        regExFormatter.setCommitsOnValidEdit(bolCommitsOnValidEdit);
    }
    /**
     * @return The commit on valid edit flag.
     */
    public boolean isCommitsOnValidEdit(){
        return regExFormatter.getCommitsOnValidEdit();
    }

    /**
     * Sets the text without invoking the formatter
     */
    public void setText(String t){
        super.setText(t);
    }
    /**
     * Sets the text and commits it, if the current formatter accepts it.
     */
    public void setCommittedValue(String text){
        JFormattedTextField.AbstractFormatter format = this.getFormatter();
        if(format == null){
            // With no formatter, the text is set as the value.
            this.setValue(text);
            return;
        }
        boolean valid = false;
        
        try {
            // The text is first checked against the current formatter alone, so rejected text
            // never replaces the field's contents.
            format.stringToValue(text);
            valid = true;
        } catch (ParseException e) {
            // invalid text is ignored
        }
        
        if(valid){
            this.setText(text);
            try {
                // A commit failure after a successful parse is ignored, leaving the new text shown
                // but uncommitted.
                this.commitEdit();
            } catch (ParseException e) {
            }
        }
    }
    /**
     * Returns the committed value of the widget as a string.
     */
    public String getCommittedValue(){

        try
        {
        	// A null value is reported as an empty string, matching what propertyChange stores for
        	// the same case.
        	if (this.getValue() == null)
	          	  return "";
        	else
        	{
        		strCommittedText = this.getValue().toString();
        		return strCommittedText;
        	}
        }
        catch (Exception e)
        {
        	Logger.getLogger(this.getClass()).error("Unable to retrieve value as string.",e);
        	return "";
        }

    }
    /**
     * PropertyChangeListener interface, listening to property change.
     * When the value is changed or firing of editValid propertyChange validate the text.
     */
    public void propertyChange(PropertyChangeEvent e) {
        // This listener is registered for both "value" and "editValid", so either change refreshes
        // textValid and committedValue together.
        setTextValid(isEditValid());
        String oldText = strCommittedText;

        if(this.getValue() != null){  	
        	strCommittedText = this.getValue().toString();
        }
        else
        {
        	strCommittedText = "";
        }
        
        // PropertyChangeSupport drops events whose old and new values are equal, so committedValue
        // fires only when the text form actually changes.
        firePropertyChange("committedValue", oldText, strCommittedText);
    }

   /**
    * Gets the validation mode
    * @return The validation mode
    */
	public int getValidationMode() {
		return validationMode;
	}

	/**
	 * Sets the validation mode
	 * @param validationMode  The validation Mode
	 */
	public void setValidationMode(int validationMode) {
		this.validationMode = validationMode;
		reInitFormatter();
	}

	/**
	 * @return the strFormattedMaskPattern
	 */
	public String getFormattedMaskPattern() {
		return strFormattedMaskPattern;
	}

	/**
	 * Sets the mask Pattern and attempts to compile it.
	 * @param strFormattedMaskPattern a predefined format name or a MaskFormatter mask.
	 */
	public void setFormattedMaskPattern(String strFormattedMaskPattern) {

        try{
            if(strFormattedMaskPattern != null && !strFormattedMaskPattern.isEmpty()){
                if (getValidationMode() == PMIFormattedTextField.FORMATTED_MASK_MODE){
                    this.reInitFormatter();
                                        
                    if (strFormattedMaskPattern.equals("PERCENT"))
                    {
                        NumberFormat percentEditFormat = FormatUtil.getNumberInstance(Locale.getDefault());
                        percentEditFormat.setMinimumFractionDigits(2);                                                   
                        NumberFormat percentFormat = FormatUtil.getPercentInstance(Locale.getDefault());
                        percentFormat.setMinimumFractionDigits(2);
                        
                        // edit formatter that shows and accepts the value scaled by 100, without the "%" symbol.
                        NumberFormatter percentEditFormatter = new NumberFormatter(percentEditFormat)
                        {
                            public String valueToString(Object o) throws ParseException 
                            {
                                Number number = (Number) o;
                                if (number != null) 
                                    number = number.doubleValue() * 100;
                                return super.valueToString(number);
                            }

                            public Object stringToValue(String s) throws ParseException 
                            {
                                // A null parse result passes through unscaled, so an empty or
                                // cleared edit does not throw here.
                                Number number = (Number) super.stringToValue(s);
                                if (number != null) 
                                    number = number.doubleValue() / 100;
                                return number;
                            }							
                        };
                        
                        // Each numeric mode seeds a numeric value before swapping formatters, so
                        // the new formatter is never asked to render text left over from the
                        // previous mode.
                        this.setValue(0.0);                        
                        // Factory order is default, display, edit: the percent sign shows while
                        // the field is unfocused, and the scaled plain number appears while
                        // editing.
                        setFormatterFactory(new DefaultFormatterFactory
                        (
                            new NumberFormatter(percentFormat),
                            new NumberFormatter(percentFormat),
                            percentEditFormatter
                        ));                       
                    }
                    else if (strFormattedMaskPattern.equals("FORMATTED_DECIMAL"))
                    {                                                
                        NumberFormat numEditFormat = FormatUtil.getNumberInstance(Locale.getDefault());
                        numEditFormat.setMinimumFractionDigits(2);                        
                        numEditFormat.setGroupingUsed(false);                                        
                        NumberFormat numFormat = FormatUtil.getNumberInstance(Locale.getDefault());                        
                        numFormat.setGroupingUsed(true);
                        numFormat.setMinimumFractionDigits(2);                                         
                        this.setValue(0.0);                        
                        // The edit formatter drops grouping separators so typed text parses
                        // without them, while the display formatter groups thousands, e.g.
                        // 1,234.50 shown and 1234.50 edited.
                        setFormatterFactory(new DefaultFormatterFactory
                        (
                            new NumberFormatter(numFormat),
                            new NumberFormatter(numFormat),
                            new NumberFormatter(numEditFormat)
                        ));
                    }
                    else if (strFormattedMaskPattern.equals("UNFORMATTED_DECIMAL"))
                    {                        
                        NumberFormat numFormat = FormatUtil.getNumberInstance(Locale.getDefault());
                        numFormat.setGroupingUsed(false);
                        numFormat.setMinimumFractionDigits(2);
                        this.setValue(0.0);
                        setFormatterFactory(new DefaultFormatterFactory
                        (
                            new NumberFormatter(numFormat),
                            new NumberFormatter(numFormat),
                            new NumberFormatter(numFormat)
                        ));
                    }
                    else if (strFormattedMaskPattern.equals("INTEGER"))
                    {                                        
                        NumberFormat numFormat = FormatUtil.getNumberInstance(Locale.getDefault());
                        numFormat.setGroupingUsed(false);
                        // Zero fraction digits means a typed 3.7 is displayed rounded, but the
                        // parsed value may still carry the fraction until it is formatted again.
                        numFormat.setMaximumFractionDigits(0);
                        // Integer mode seeds an Integer zero rather than 0.0 so the initial value
                        // matches the whole-number format.
                        this.setValue(0);
                        setFormatterFactory(new DefaultFormatterFactory
                        (
                            new NumberFormatter(numFormat),
                            new NumberFormatter(numFormat),
                            new NumberFormatter(numFormat)
                        ));
                    }
                    else if (strFormattedMaskPattern.equals("FORMATTED_DOLLAR"))
                    {                        
                        NumberFormat numEditFormat = FormatUtil.getNumberInstance(Locale.getDefault());
                        // Editing accepts 0 to 2 fraction digits with no currency symbol or
                        // grouping, so the user can type "1234.5" while the display shows the
                        // locale's currency form.
                        numEditFormat.setMinimumFractionDigits(0);
                        numEditFormat.setMaximumFractionDigits(2);                         
                        numEditFormat.setGroupingUsed(false);
                        NumberFormat numFormat = FormatUtil.getCurrencyInstance(Locale.getDefault());                        
                        numFormat.setGroupingUsed(true);
                        numFormat.setMinimumFractionDigits(2);
                        numFormat.setMaximumFractionDigits(2);                                       
                        this.setValue(0.0);                        
                        setFormatterFactory(new DefaultFormatterFactory
                        (
                            new NumberFormatter(numFormat),
                            new NumberFormatter(numFormat),
                            new NumberFormatter(numEditFormat)
                        ));
                    }
                    else if (strFormattedMaskPattern.equals("FORMATTED_DATE"))
                    {                        
                        // the value stays a String; stringToValue only checks that it parses as a date
                        DefaultFormatter dateEditFormatter = new DefaultFormatter()
                        {
                            public String valueToString(Object o) throws ParseException 
                            {
                            	// The value class is String and the committed value is the text
                            	// itself, so the cast holds for values set through this formatter;
                            	// a non-String value set directly would throw here.
                            	String date = (String)o;                            	
                            	return super.valueToString(date);
                            }						

                            public Object stringToValue(String s) throws ParseException 
                            {
                            	// simple format to test for valid format								
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd H:mm:ss");
                                dateFormat.setLenient(false);
                                Date date = dateFormat.parse(s);                                
                                if(date != null)
                                    s = new String(dateFormat.format(date));                                
                                return s;
                            }							
                        };
                        
                        // Without a String value class, DefaultFormatter would try to build the
                        // value from a constructor of the current value's class instead of keeping
                        // the returned string.
                        dateEditFormatter.setValueClass(java.lang.String.class);
                        // The empty string is set before the factory is installed, so the field
                        // starts from a String value that matches the date formatter's value
                        // class.
                        this.setValue(new String(""));                        
                        setFormatterFactory(new DefaultFormatterFactory(dateEditFormatter));
                        
                    }
                    else
                    {
                        // The value is cleared before installing a MaskFormatter, because an
                        // earlier value of another type might not fit the mask.
                        this.setValue(null);
                        // Any name not matched above is treated as a MaskFormatter mask; a
                        // malformed mask throws ParseException, caught below, and leaves the
                        // previous pattern field unchanged.
                        MaskFormatter formatter = new MaskFormatter(strFormattedMaskPattern);
                        setFormatterFactory(new DefaultFormatterFactory(formatter));
                    }
                }
                else{
                    ErrorUtil.showError("Error setting formatted mask.  Validation Mode must be set to Formatted Mask.");
                    // A mask set while not in formatted-mask mode is rejected and stored as empty,
                    // so the property never holds a pattern that isn't applied.
                    strFormattedMaskPattern = "";
                }
            }
            // Null and empty patterns skip the formatter setup but are still stored, so clearing
            // the property leaves the reset formatter from the last reInitFormatter.
            this.strFormattedMaskPattern = strFormattedMaskPattern;
        }catch (ParseException exc){
			exc.printStackTrace();
			System.err.println("Formatted Mask Pattern Error.  Pattern is configured incorrectly.");
	    }
        catch (Exception ex){
            ex.printStackTrace();
            ErrorUtil.showError("Formatted Mask Pattern Error.  Please select or enter a valid pattern.");
        }
	}
	
	public void reInitFormatter()
	{
        if(getValidationMode() == PMIFormattedTextField.FORMATTED_MASK_MODE)
        {
        	// Only the pattern of the inactive mode is cleared, so switching modes discards the
        	// other mode's setting while keeping the current one.
        	strValidationPattern="";
        }
        else
        {
        	strFormattedMaskPattern = "";
        }
		
		// initializing the regex object
	    regExFormatter.setPattern("");
	    // Removing the factory leaves the field with no formatter until a pattern setter installs
	    // one; commitEdit below then has nothing to validate against.
	    this.setFormatterFactory(null);
		
	    try {
			// The commit synchronizes value with the current text after the formatter change,
			// which fires the value listener and refreshes committedValue.
			commitEdit();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	

 ///////////////////////STYLE SUPPORT//////////////////////////////
    //style supports
    private StyleListener styleListener = null;
    private Dataset styles = null;

    public Dataset getStyles() { return styles; }

    public void setStyles(Dataset styleDS) {
        Dataset oldDS = styles;
        styles = styleDS;
        firePropertyChange("styleDataSet", oldDS, styles);
    }

    //style supports


    
    //dynamic properties support
  	private TreeMap<String, DynamicPropertyDescriptor> dynamicProps;

  	public TreeMap<String, DynamicPropertyDescriptor> getDynamicProps()
  	{
  		return dynamicProps;
  	}

  	public void setDynamicProps(TreeMap<String, DynamicPropertyDescriptor> map)
  	{
  		dynamicProps = map;
  	}

    public void setPropertyValue(String propertyName, Object value)
            		throws ClassCastException
                    	{
    	DynamicPropertyUtil.setPropertyValue(this, propertyName, value);
                    	}

    public Object getPropertyValue(String propertyName)
    {
    	return DynamicPropertyUtil.getPropertyValue(this, propertyName);
    }

    public DynamicPropertyDescriptor[] getProperties()
    {
    	return DynamicPropertyUtil.getProperties(dynamicProps);
    }

    public boolean isPropertyDefined(String propertyName)
    {
    	return DynamicPropertyUtil.isPropertyDefined(this, propertyName);
    }
  ///////////////////////DYNAMIC PROPERTIES SUPPORT//////////////////////////////


  	// QUALITY DESCRIPTOR STUFF //
  	private QualityCode quality = null;

    public com.garvozo.ignition.common.model.values.QualityCode getQuality()   {
        return quality;
    }

    public int getDataQuality()   {
        // Maps the QualityCode to a DataQuality integer; setDataQuality does nothing, so this
        // property is read-only in effect.
        return DataQuality.getQualityFor(getQuality()).getIntValue();
    }

    public void setDataQuality(int index) { }

  	
  	public void setQuality(QualityCode quality)
  	{
  		QualityCode oldQuality = this.quality;
  		this.quality = quality;
  		// Repainting after the change lets the quality overlay drawn in paintChildren reflect the
  		// new code.
  		firePropertyChange("dataQuality",oldQuality,quality);
  		this.repaint();
  	}

  	public void updateQuality(String propertyName, com.garvozo.ignition.common.model.values.QualityCode quality)
    {
        OverlayUtility.updateQuality(this, propertyName, quality);
	}
  	// QUALITY DESCRIPTOR STUFF //


  	   //paint tag quality update stuff
    protected void paintChildren(Graphics g)
    {
        super.paintChildren(g);

      // The overlay is painted after the children so it sits on top of the text field's contents.
      OverlayUtility.paintOverlay(this, g);
    }
    
	@Override
	protected void paintComponent(java.awt.Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		// The hint is set on the shared Graphics before the superclass paints, so text is always
		// antialiased regardless of the antialias property.
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		super.paintComponent(g);
	}	

    public void localeChanged(Locale loc) {
        Border b = getBorder();
        // Only a translatable titled border needs updating; other borders carry no
        // locale-dependent text.
        if (b != null && b instanceof TranslatableTitledBorder) {
            TranslatableTitledBorder ttb = (TranslatableTitledBorder) b;
            ttb.localeChanged(loc);
        }
    }
    //paint tag quality update stuff

	    
    protected VisionClientContext context; 

    @Override
    public final void startupComponent(VisionClientContext context) {
        this.context = context;
        // The running flag is fired after the context is set, so listeners reacting to it can
        // already use getAppContext.
        this.firePropertyChange("componentRunning",false, true);
    }

    @Override
    public final void shutdownComponent() {
        // Shutdown fires before clearing the context, the reverse of startup, so listeners still
        // see a valid context.
        this.firePropertyChange("componentRunning",true,false);
        this.context = null;
    }
    
    public VisionClientContext	getAppContext() {
        return context;
    }

}
