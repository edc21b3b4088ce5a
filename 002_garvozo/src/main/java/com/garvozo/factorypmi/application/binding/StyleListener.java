package com.garvozo.factorypmi.application.binding;

import com.garvozo.factorypmi.application.binding.util.DynamicPropertyUtil;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.vision.api.client.binding.MutableDynamicPropertyProvider;
import com.garvozo.vision.api.client.binding.StyleProvider;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.Timer;

public class StyleListener implements PropertyChangeListener, ActionListener {

    public static final String DATASET_NAME = "styleDataSet";
    public static final String ANIMATION_INDEX = "animationIndex";
    public static final String ANIMATION_DURATION = "animationDuration";
    Component source;
    Dataset styles;
    String stylePropertyName;
    Class stylePropertyClass;
    Map<String, PropertySetter> setterMap;
    SortedMap<Object, Style> styleMap;
    boolean doAnimation;
    Timer animationTimer;
    int aindex;
    int aduration;
    Object animationValue;
    
    /* Need this to compare against the last applied style */
    Style lastStyle;


    public StyleListener(Component src) {
        source = src;
        stylePropertyName = null;
        stylePropertyClass = null;
        styles = null;
        setterMap = new HashMap<String, PropertySetter>();
        styleMap = new TreeMap<Object, Style>(new ObjectComparator());

        doAnimation = false;
        aindex = -1;
        aduration = -1;
        animationTimer = new Timer(0, this);
        animationValue = null;
        
        lastStyle = null;
    }

    public static Set<String> getDrivenProperties(StyleProvider sp) {

        final Dataset style = sp.getStyles();

        final Set<String> ret = new HashSet<>();

        if (style != null) {

            // Column 0 is the bound property itself, so it is skipped; the two animation columns
            // are excluded case-insensitively, and the names are lower-cased.
            for (int c = 1; c < style.getColumnCount(); c++) {
                final String colName = style.getColumnName(c);
                if (!ANIMATION_INDEX.equalsIgnoreCase(colName) && !ANIMATION_DURATION.equalsIgnoreCase(colName)) {
                    ret.add(colName.toLowerCase());
                }
            }
        }
        return ret;
    }

    public void propertyChange(PropertyChangeEvent evt) {

        String prop = evt.getPropertyName();
        Object newValue = evt.getNewValue();


        // A new style dataset rebuilds everything; the timer is stopped first so a pending tick
        // can't apply a row from the old dataset.
        if (prop.equals(DATASET_NAME)) {
            animationTimer.stop();
            styles = (Dataset)newValue;
            register();
        }
        else if (stylePropertyName != null && prop.equals(stylePropertyName)) {
            if (newValue != null && styles != null) {
                doChange(newValue, true);
            }
        }
        else if (prop.equals("componentRunning")) {
            // Switching running on or off rebuilds the maps, which also resets every Style's
            // current stop back to the first.
            doAnimation = ((Boolean)newValue).booleanValue();
            if (styles != null) {
                register();
            }
        }
    }

    private void register() {

        BeanInfo info = null;
        boolean foundProp = false;
        boolean isDynamicProp = false;
        Object initialValue = null;

        // Both maps are rebuilt from scratch, and stylePropertyName is reassigned from column 0,
        // so a stale binding can't outlive a dataset change.
        setterMap.clear();
        styleMap.clear();

        aindex = -1;
        aduration = -1;
        animationValue = null;

        if (styles != null) {
            			// This method doesn't bind to a property. It just looks up the prop
                        if (source instanceof MutableDynamicPropertyProvider) {
                            isDynamicProp = true;
                        }

                        try {
                            info = Introspector.getBeanInfo(source.getClass());
                        }
                        catch (IntrospectionException ex) {
                            info = null;
                        }

                        /* Check the first column to see if it is valid as the primary property */
                        if (styles.getColumnCount() > 0) {
                            stylePropertyName = styles.getColumnName(0);
                        }


                        // Uses ==, not equals, so a first column named animationIndex or
                        // animationDuration only matches here when it is the same String instance
                        // as the constant; otherwise the name falls through to the property lookup
                        // below.
                        if ((stylePropertyName == null) || (stylePropertyName == ANIMATION_INDEX) || (stylePropertyName == ANIMATION_DURATION)) {
                            /* no styles -- do nothing */

                        }
                        else {
                            /* Find the java property -- either dynamic or a normal java prop */
                            if (isDynamicProp && DynamicPropertyUtil.isPropertyDefined((MutableDynamicPropertyProvider)source, stylePropertyName)) {
                                foundProp = true;
                                stylePropertyClass = DynamicPropertyUtil.getPropertyType((MutableDynamicPropertyProvider)source, stylePropertyName);
                                initialValue = DynamicPropertyUtil.getPropertyValue((MutableDynamicPropertyProvider)source, stylePropertyName);
                            }
                            else if (info != null) {
                                for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
                                    if (pd.getName().equals(stylePropertyName)) {
                                        foundProp = true;
                                        stylePropertyClass = pd.getPropertyType();
                                        try {
                                            initialValue = pd.getReadMethod().invoke(source, (Object[])null);
                                        }
                                        catch (Exception ex) {
                                            ErrorUtil.showError("Cannot get value for property '" + stylePropertyName + "'", ex);            
                                        }

                                        break;
                                    }
                                }
                            }


                        }

                        /* Don't listen for any more changes to the base property
                         * if it's not non-null AND defined properly for a java property
                         */
                        if (!foundProp) {
                            // Clearing the name stops propertyChange from reacting to a property
                            // that couldn't be resolved.
                            stylePropertyName = null;
                        }
                        else {
                            /* We can now build the property to method correspondence, if they exist.
                             * Each setter records the column# of its value, used when a row is applied.
                             */
                            // set up the method calls using the same steps above, if possible
                            for (int i = 1; i < styles.getColumnCount(); i++) {
                                if (styles.getColumnName(i).equals(ANIMATION_INDEX)) {
                                    aindex = i;
                                }
                                else if (styles.getColumnName(i).equals(ANIMATION_DURATION)) {
                                    aduration = i;
                                }
                                else if (!styles.getColumnName(i).equals(stylePropertyName)) {
                                    if (isDynamicProp && DynamicPropertyUtil.isPropertyDefined((MutableDynamicPropertyProvider)source, styles.getColumnName(i))) {
                                        // Dynamic setters need no Method or type; PropertySetter
                                        // sets them by name instead.
                                        setterMap.put(styles.getColumnName(i), new PropertySetter(true, null, null, i));
                                    }
                                    else if (info != null) {
                                        for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
                                            if (styles.getColumnName(i).equals(pd.getName())) {
                                                // A bean property with no write method stores a null
                                                // Method, and setting it then fails inside invoke
                                                // and is reported through ErrorUtil.
                                                setterMap.put(styles.getColumnName(i), new PropertySetter(false, pd.getWriteMethod(), pd.getPropertyType(), i));
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            /* build the style map -- needs to handle the case where one style key has multiple animation stops (from 1 to N),
                             *  and put them in order of the index
                             */
                            boolean animated = (aduration >= 0) && (aindex >= 0);
                            for (int i = 0; i < styles.getRowCount(); i++) {
                                Object styleValue = styles.getValueAt(i, 0);
                                // Only the first row holding a key builds its Style; later rows
                                // with an equal key join it as extra stops in the inner loop, so
                                // each key is processed once.
                                if ((styleValue != null) && !styleMap.containsKey(styleValue)) {
                                    Set<Object> animationIndexes = new HashSet<Object>();
                                    List<AnimationStop> stops = new ArrayList<AnimationStop>();
                                    
                                    Integer ai = coerceOrDefault(i, aindex, 0);
                                    // With both animation columns present, an unreadable duration
                                    // defaults to 1000 ms; otherwise it is 0, which doChange later
                                    // treats as 1000 ms anyway.
                                    Integer duration = coerceOrDefault(i, aduration, animated ? 1000 : 0);
                                    
                                    animationIndexes.add(ai);
                                    stops.add(new AnimationStop(duration, i));

                                    for (int y = 0; y < styles.getRowCount(); y++) {
                                        if (y != i) {
                                            Object styleValue2 = styles.getValueAt(y, 0);
                                            if ((styleValue2 != null) && styleValue2.equals(styleValue)) {
                                                
                                                 // Got 2 keys which match -- add another stop unless its index is already used
                                                    ai = coerceOrDefault(y, aindex, 0);
                                                        
                                                    // A repeated animation index for the same key is
                                                    // dropped, so two rows with key 5 and index 0 keep
                                                    // only the earlier row. Rows whose index column
                                                    // can't be coerced all default to 0 and collapse the
                                                    // same way.
                                                    if (!animationIndexes.contains(ai)) {
                                                        animationIndexes.add(ai);
                                                        
                                                        duration = coerceOrDefault(y, aduration, animated ? 1000 : 0);
                                                        stops.add(new AnimationStop(duration, y));
                                                    }
                                            }
                                        }
                                    }

                                    /* now handle the sorting of the stops and we have a collection by key value */
                                    Collections.sort(stops);
                                    Style style = new Style();
                                    style.setStops(stops);
                                    styleMap.put(styleValue, style);
                                }
                            }

                            /* Finally, if we have a value, use it */
                            if (initialValue != null) {
                                // Applies the style matching the property's value at registration,
                                // with propChange false so lastStyle comparison doesn't suppress
                                // it.
                                doChange(initialValue, false);
                            }
                        }
        }
    }

    /**
     * Returns defaultValue when the column is absent (-1) or its value can't be coerced to an
     * Integer.
     */
    private Integer coerceOrDefault(int row, int column, int defaultValue) {
        if (column >= 0) {
            Object val = styles.getValueAt(row, column);
            try {
                return TypeUtilities.toInteger(val);
            } catch (ClassCastException e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * Applies the style matching a value of the bound property, and schedules the
     * next animation stop on the timer if the style is animated.
     * @param newValue the value of the bound property
     * @param propChange true if called because the bound property changed
     */
    private void doChange(Object newValue, boolean propChange) {
        Style style = null;

        /* Key matching changes depending on whether we're dealing with discrete or
         * continiuous values
         */
        if (TypeUtilities.isProperNumber(stylePropertyClass)) {
            // For numeric properties a value matches the nearest key at or below it, not only an
            // exact key.
            style = getMatchingStyle(newValue);
        }
        else {
            style = styleMap.get(newValue);
        }
        
        // If the bound property changed but still matches the same style,
        // we don't want to forget about where we are in the animation cycle.
        if (propChange && (lastStyle != null) && lastStyle.equals(style)) {            
                // Act as if no style was found and no further action is taken.
                style = null;
        } else {
            // It either wasn't a property change (in which case this was probably
            // called from the actionListener) or this is a different style,
            // in which case we reset the animation cycle
            lastStyle = style;
            // Stopping here covers both a new style and a timer tick; a non-null style that
            // animates restarts the timer below.
            animationTimer.stop();
        }

        if (style != null) {
            List<AnimationStop> stops = style.getStops();
            if (stops.size() > 0) {
                /* We're starting a new animation sequence */
                if (style.getCurrentStop() == null) {
                    // A null current stop means this Style has never been shown; otherwise it
                    // resumes at the stop the last tick advanced to, even after switching away and
                    // back.
                    style.setCurrentStop(stops.get(0));
                }

                /* Apply property settings for this current stop */
                AnimationStop stop = style.getCurrentStop();
                int stopIndex = stops.indexOf(stop);

                /* Invoke each setter to update its property from the dataset row of this stop. */
                final Set setterMapKeys = setterMap.keySet();
                Iterator keyIterator = setterMapKeys.iterator();                      
                PropertySetter setter = null;
                Object nextKey = null;
                while (keyIterator.hasNext()){
                    nextKey = keyIterator.next();                    
                    setter = setterMap.get(nextKey);
                    setter.invoke(source, (String)nextKey, styles.getValueAt(stop.getIndex(), setter.getColIndex()));
                }

                // Animation runs only while componentRunning is true and the key has at least two
                // rows; a single stop is applied once and never rescheduled.
                if (doAnimation && (stops.size() > 1)) {

                    /* Move to the next stop, wrapping around to the first at the end */
                    if (stops.size() - 1 == stopIndex) {
                        style.setCurrentStop(stops.get(0));
                    }
                    else {
                        style.setCurrentStop(stops.get(stopIndex + 1));
                    }

                    // The delay belongs to the stop just applied, not the next one: rows with
                    // durations 500 then 2000 show the first row for 500 ms and the second for
                    // 2000 ms.
                    int initialDelay = stop.getDuration().intValue();

                    /* If this stop doesn't have a duration, use a default delay */
                    if (stop.getDuration() == 0) {
                        initialDelay = 1000; /* 1 second default */
                    }                    

                    animationTimer.setInitialDelay(initialDelay);
                    // The timer replays this value, so the same Style is looked up again on the
                    // next tick and its advanced current stop gets applied.
                    animationValue = newValue;
                    animationTimer.start();
                }
            }
        }
    }

    /**
     * Returns the style whose key is the greatest one less than or equal to the provided value,
     * or the first style if the value is below all keys.
     *
     * @param newValue the value to match
     * @return the matching style, or null if there are no styles
     */
    private Style getMatchingStyle(Object newValue) {
        // Keys arrive in ascending order from the TreeMap, so the loop leaves tmpStyle on the
        // largest key not exceeding the value. With keys 0, 10, 20 and value 15 the result is key
        // 10's style. A value of -5 gets key 0's style via the first-key check.
        double doubleNewValue = ((Double)TypeUtilities.coerce(newValue, Double.class)).doubleValue();
        double styleMapValue = 0;
        Style tmpStyle = null;

        if (styleMap.size() > 0) {
            tmpStyle = styleMap.get(styleMap.firstKey());
            try {
                styleMapValue = ((Double)TypeUtilities.coerce(styleMap.firstKey(),Double.class)).doubleValue();
            }
            catch (ClassCastException ex) {
                // A key that can't be coerced is reported, and the value still left in
                // styleMapValue from the previous comparison is used in its place.
                ErrorUtil.showError(ex);
            }
            if (doubleNewValue <= styleMapValue) {
                return tmpStyle;
            }
            tmpStyle = styleMap.get(styleMap.lastKey());
            try {
                styleMapValue = ((Double)TypeUtilities.coerce(styleMap.lastKey(),Double.class)).doubleValue();
            }
            catch (ClassCastException ex) {
                ErrorUtil.showError(ex);
            }
            if (doubleNewValue >= styleMapValue) {
                return tmpStyle;
            }
            final Set styleKeys = styleMap.keySet();
            Iterator keyIterator = styleKeys.iterator();            
            Object nextKey = null;
            while (keyIterator.hasNext()) {
                nextKey = keyIterator.next();
                try {
                    styleMapValue = ((Double)TypeUtilities.coerce(nextKey,Double.class)).doubleValue();
                }
                catch (ClassCastException ex) {
                    ErrorUtil.showError(ex);
                }                
                if (doubleNewValue >= styleMapValue) {
                    tmpStyle = styleMap.get(nextKey);
                }
            }
            return tmpStyle;
        }
        return null;
    }

    /**
     * Each tick is a one-shot: the timer is stopped and doChange starts it again with the next
     * stop's delay.
     */
    public void actionPerformed(ActionEvent e) {
        /* A timer action listener to change the value(s) for animated value changes */
        animationTimer.stop();
        if (animationValue != null) {
            doChange(animationValue, false);
        }
    }

    /**
     * Class containing all we need to know about a specific style state.
     */
    private class Style {
        private List<AnimationStop> stops = new ArrayList<AnimationStop>();
        private AnimationStop currentStop = null;

        public Style() {
        }

        public List<AnimationStop> getStops() {
            return stops;
        }

        public void setStops(List<AnimationStop> stops) {
            this.stops = stops;
        }

        public AnimationStop getCurrentStop() {
            return currentStop;
        }

        public void setCurrentStop(AnimationStop currentStop) {
            this.currentStop = currentStop;
        }
    }

    /**
     * Class containing the duration from the animationDuration column and the dataset row
     * of an animation stop.  Objects are compared by 'index'.
     */
    private class AnimationStop implements Comparable<AnimationStop> {
        private Integer duration;
        private Integer index;

        public AnimationStop(Integer duration, Integer index) {
            this.duration = duration;
            this.index = index;
        }

        public int compareTo(AnimationStop o) {
            // Ordering is by dataset row, which sets the stop sequence within a Style.
            return this.index.compareTo(o.getIndex());
        }

        public Integer getDuration() {
            return duration;
        }

        public Integer getIndex() {
            return index;
        }
        
    }

    private class PropertySetter{
        private boolean isDynamicProp;
        private Method propMethod;
        private Class propClass;
        private int colIndex;
        
        public PropertySetter(boolean isDynamicProp, Method propMethod, Class propClass, int colIndex){
            this.isDynamicProp = isDynamicProp;
            this.propMethod = propMethod;
            this.propClass = propClass;
            this.colIndex = colIndex;
        }
        public int getColIndex(){
            return this.colIndex;
        }
        public void invoke(Object source, String propertyName, Object value){
        try {
             if (isDynamicProp) {
                            DynamicPropertyUtil.setPropertyValue((MutableDynamicPropertyProvider)source, propertyName, value);
                        }
                        else {
                            // Dataset cells are coerced to the setter's declared parameter type
                            // before the reflective call.
                            propMethod.invoke(source, TypeUtilities.coerce(value, propClass));
                        }
        }
        catch (Exception ex) {
                            ErrorUtil.showError("Cannot set property '" + propertyName + "' to '" + value + "'", ex);              
                        }
        }
    }
    
    
    /**
     * Comparator to order style keys: numbers numerically, booleans and strings naturally.
     */
    private class ObjectComparator implements Comparator<Object> {

        public int compare(Object o1, Object o2) {
            // The type of o1 alone picks the comparison, so o2 is coerced to match. Keys of other
            // types compare as -1 in every direction, which makes them unequal even to themselves
            // and unreachable by get.
            if ((o1 instanceof Integer) || (o1 instanceof Short) || (o1 instanceof Long) || (o1 instanceof Double) || (o1 instanceof Float) || (o1 instanceof Number)) {
                return ((Double)TypeUtilities.coerce(o1,Double.class)).compareTo((Double)TypeUtilities.coerce(o2,Double.class));
            }

            else if (o1 instanceof Boolean) {
                return ((Boolean)TypeUtilities.coerce(o1,Boolean.class)).compareTo((Boolean)TypeUtilities.coerce(o2,Boolean.class));
            }
            else if (o1 instanceof String) {
                return ((String)TypeUtilities.coerce(o1,String.class)).compareTo((String)TypeUtilities.coerce(o2,String.class));
            }
            else {
                return -1;
            }
        }
    }
}
