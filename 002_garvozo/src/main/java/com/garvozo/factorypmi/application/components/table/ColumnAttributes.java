/*
 * Holds one table column's display settings as bean properties: a width, a header alignment,
 * progress-bar settings, a Locale, and five lists of key/value pairs (translate, image, background
 * color, foreground color, font). Each list has a companion String column property that defaults
 * to empty. Most getters carry an AttributeMeta order, and two nested pair classes serve as the
 * list entries. ColumnAttributesDataSet turns the lists and the progress range into XML text and
 * ColumnAttributesMap parses them back, matching on these property names, so renaming a property
 * breaks that round trip.
 */
package com.garvozo.factorypmi.application.components.table;

import com.garvozo.ignition.client.util.DoubleDimension;

import java.awt.Color;
import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import javax.swing.SwingConstants;

/**
 * Implementing SwingConstants brings CENTER, LEFT and RIGHT into scope without qualification, as
 * the headerAlignment default uses.
 */
public class ColumnAttributes
        extends TableColumnAttributes
        implements SwingConstants
{

    /**
     * Starting width for every new instance; setWidth accepts any int without checking it.
     */
    public static final int DEFAULT_WIDTH = 100;

    int width = DEFAULT_WIDTH;
    int headerAlignment = CENTER;
    String translateMapColumn = "";
    /**
     * The map lists start null rather than empty, and ColumnAttributesMap also leaves them null
     * when their XML text is empty, so readers must handle null.
     */
    List<StringPair> translateMap = null;
    String imageMapColumn = "";
    List<StringPair> imageMap = null;

    boolean treatAsProgressBar = false;
    /**
     * Default range is width 0 and height 100; it is written to a dataset as a doubledimension XML
     * element and rebuilt as new DoubleDimension(width, height).
     */
    DoubleDimension progressRange = new DoubleDimension(0,100);
    Color progressBackground = Color.white;
    Color progressForeground = new Color(153,157,158);
    boolean hideTextOverProgressbar = false;
    Locale locale = null;


    String bgcolorMapColumn = "";
    List<StringColorPair> bgcolorMap = null;
    String fgcolorMapColumn = "";
    List<StringColorPair> fgcolorMap = null;
    String fontMapColumn = "";
    List<StringPair> fontMap = null;


    public int getWidth() {
       	return width;
    }

    public void setWidth(int n) {
    	this.width = n;
    }

    /**
     * Serializable key/value entry for the String-valued maps; the no-arg constructor and setters
     * let ColumnAttributesMap's parser fill one in field by field.
     */
    public static class StringPair implements Serializable
    {
        String key;
        String value;
        
        public StringPair() {
            super();
        }
        public StringPair(String key, String value) {
            super();
            this.key = key;
            this.value = value;
        }
        
        /**
         * The new pair shares the same key and value String references, which cannot change since
         * String is immutable.
         */
        public StringPair(StringPair copy) {
            this(copy.getKey(), copy.getValue());
        }
        public String getKey() {
            return key;
        }
        public void setKey(String key) {
            this.key = key;
        }
        public String getValue() {
            return value;
        }
        public void setValue(String value) {
            this.value = value;
        }
        
        /**
         * Equality looks at keys only, so two pairs with the same key and different values are
         * equal, and List.contains or indexOf finds an entry by key; the argument's key must be
         * non-null because its equals is called.
         */
        public boolean equals(Object o) {
            return o instanceof StringPair &&
                ((StringPair)o).getKey().equals(key);
        }
    }

    /**
     * Same shape as StringPair but with a Color value; the dataset form writes the color as text
     * through TypeUtilities.coerce and parses it back the same way.
     */
    public static class StringColorPair implements Serializable
    {
        String key;
        Color value;

        public StringColorPair() {
            super();
        }
        public StringColorPair(String key, Color value) {
            super();
            this.key = key;
            this.value = value;
        }
        
        public StringColorPair(StringColorPair copy) {
            this(copy.getKey(), copy.getValue());
        }
        public String getKey() {
            return key;
        }
        public void setKey(String key) {
            this.key = key;
        }
        public Color getValue() {
            return value;
        }
        public void setValue(Color value) {
            this.value = value;
        }

        /**
         * Equal by key alone, as in StringPair.
         */
        public boolean equals(Object o) {
            return o instanceof StringColorPair &&
                ((StringColorPair)o).getKey().equals(key);
        }
    }


    /**
     * AttributeMeta orders on the map properties run 18 to 27 and pair each column-name String
     * with its list: translate 18/19, image 20/21, background 22/23, foreground 24/25, font 26/27.
     */
    @AttributeMeta(order = 21)
    public List<StringPair> getImageMap() {
        return imageMap;
    }

    public void setImageMap(List<StringPair> imageMap) {
        this.imageMap = imageMap;
    }

    @AttributeMeta(order = 19)
    public List<StringPair> getTranslateMap() {
        return translateMap;
    }

    public void setTranslateMap(List<StringPair> translateMap) {
        this.translateMap = translateMap;
    }

    /**
     * Only this column-name getter sets imgMap, while for the colors it is the two list getters,
     * not their column-name getters, that set colorMap.
     */
    @AttributeMeta(order = 20, imgMap = true)
    public String getImageMapColumn() {
        return imageMapColumn;
    }

    public void setImageMapColumn(String imageMapColumn) {
        this.imageMapColumn = imageMapColumn;
    }

    @AttributeMeta(order = 18)
    public String getTranslateMapColumn() {
        return translateMapColumn;
    }

    public void setTranslateMapColumn(String translateMapColumn) {
        this.translateMapColumn = translateMapColumn;
    }


    @AttributeMeta(order = 17)
    public Color getProgressBackground() {
        return progressBackground;
    }

    public void setProgressBackground(Color progressBackground) {
        this.progressBackground = progressBackground;
    }

    @AttributeMeta(order = 16)
    public Color getProgressForeground() {
        return progressForeground;
    }

    public void setProgressForeground(Color progressForeground) {
        this.progressForeground = progressForeground;
    }

    @AttributeMeta(order = 14)
    public DoubleDimension getProgressRange() {
        return progressRange;
    }

    public void setProgressRange(DoubleDimension progressRange) {
        this.progressRange = progressRange;
    }

    /**
     * Progress-bar settings take orders 13 through 17: this flag, then the range, the hide-text
     * flag, the foreground and the background colors.
     */
    @AttributeMeta(order = 13)
    public boolean isTreatAsProgressBar() {
        return treatAsProgressBar;
    }

    public void setTreatAsProgressBar(boolean treatAsProgressBar) {
        this.treatAsProgressBar = treatAsProgressBar;
    }

    @AttributeMeta(order = 15)
    public boolean isHideTextOverProgressbar() {
        return hideTextOverProgressbar;
    }

    public void setHideTextOverProgressbar(boolean hideFlag) {
        hideTextOverProgressbar = hideFlag;
    }


    @AttributeMeta(order = 22)
    public String getBgcolorMapColumn() {
        return bgcolorMapColumn;
    }

    public void setBgcolorMapColumn(String bgcolorMapColumn) {
    	this.bgcolorMapColumn = bgcolorMapColumn;
    }

    @AttributeMeta(order = 23, colorMap = true)
    public List<StringColorPair> getBgcolorMap() {
    	return bgcolorMap;
    }

    public void setBgcolorMap(List<StringColorPair> bgcolorMap) {
    	this.bgcolorMap = bgcolorMap;
    }

    @AttributeMeta(order = 24)
    public String getFgcolorMapColumn() {
        return fgcolorMapColumn;
    }

    public void setFgcolorMapColumn(String fgcolorMapColumn) {
    	this.fgcolorMapColumn = fgcolorMapColumn;
    }
    
    @AttributeMeta(order = 25, colorMap = true)
    public List<StringColorPair> getFgcolorMap() {
    	return fgcolorMap;
    }
    
    public void setFgcolorMap(List<StringColorPair> fgcolorMap) {
    	this.fgcolorMap = fgcolorMap;
    }


    /**
     * Header alignment constant. Use SwingConstants.LEFT, CENTER, RIGHT.
     */
    @AttributeMeta(order = 7d, horizAlign = true)
    public int getHeaderAlignment() {
        return headerAlignment;
    }

    /**
     * Stores any int; nothing limits it to the SwingConstants values named above.
     */
    public void setHeaderAlignment(int headerAlignment) {
        this.headerAlignment = headerAlignment;
    }

    @AttributeMeta(order = 26)
    public String getFontMapColumn() {
    	return fontMapColumn;
    }
    
    public void setFontMapColumn(String mapColumn) {
    	this.fontMapColumn = mapColumn;
    }

    @AttributeMeta(order = 27)
    public List<StringPair> getFontMap() {
        return fontMap;
    }

    public void setFontMap(List<StringPair> mapList) {
    	this.fontMap = mapList;
    }


    /**
     * Like getWidth, this getter has no AttributeMeta annotation; the Locale is null unless it is
     * set.
     */
    public Locale getLocale() {
        return locale;
    }
    
    public void setLocale(Locale locale) {
        this.locale = locale;
    }
    
}
