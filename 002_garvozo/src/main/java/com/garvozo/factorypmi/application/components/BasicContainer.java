/*
 * Vision window panel that holds child components under an FPMILayout and keeps their names unique
 * and valid. Children enter only through addComponent or privateAdd. These name the component and
 * insert it at the front, then register radio buttons in one shared ButtonGroup or record a
 * default button in a client property; remove undoes the radio registration. Z-order changes by
 * removing a child and re-inserting it at a new index, where index 0 is in front. Painting fills
 * the background, then tiles an optional texture icon over the inner area.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.components.util.FPMILayout;
import com.garvozo.factorypmi.application.model.GlobalComponentChangeSupport;
import com.garvozo.factorypmi.application.model.SpringInfo;
import com.garvozo.factorypmi.application.model.security.SecuritySettings;
import com.garvozo.ignition.client.images.PathIcon;
import com.garvozo.ignition.client.util.ClientRepaintManager;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.vision.api.client.components.model.AbstractVisionPanel;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;
import com.garvozo.vision.api.client.components.model.VisionContainer;
import com.garvozo.vision.api.client.components.model.security.ComponentPermissions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Rectangle2D;
import java.beans.BeanInfo;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;

/**
 * A container for components on a Vision window.
 */
@PropertyAmendments(
        removals = @PropRemoved("enabled"),
        renames = {}
)
public class BasicContainer extends AbstractVisionPanel implements VisionContainer {
    
    // Client property key whose value is the default button found in this container or in a nested
    // container added to it.
    public static final String PANEL_CONTAINS_DEFAULT_BTN = "FPMI.DefaultButton";

    // Created on the first radio button added, so every radio button in this container is mutually
    // exclusive with the others.
    private ButtonGroup buttonGroup;
    private boolean group = false;
    private String texturePath;

    private PathIcon textureIcon;
    private boolean optimizedDrawingEnabled=false;
    private boolean combineRepaints = false;

    Rectangle innerArea;

    /**
     * Creates a new instance.
     */
    public BasicContainer() {
        super(new FPMILayout(), true);

        // At design time, moving the container sends each child a COMPONENT_MOVED event. The
        // children's own bounds stay the same, so they would not get that event otherwise.
        addComponentListener(new ComponentAdapter() {
            public void componentMoved(ComponentEvent e) {
                if(Beans.isDesignTime()) {
                    for(int i = 0; i < getComponentCount(); i++) {
                        Component comp = getComponent(i);
                        comp.dispatchEvent(new ComponentEvent(comp, ComponentEvent.COMPONENT_MOVED));
                    }
                }
            }
        });

        putClientProperty("FPMILayout.disableFontScale", true);

        setPreferredSize(new Dimension(200,200));

        setFocusable(false);
    }

    public BasicContainer(String name) {
        this();
        super.setName(name);
    }

    public void setBoundsEx(Rectangle2D r2d) {
        FPMILayout.setBounds(this, r2d);
    }

    public void setPreferredBoundsEx(Rectangle2D r2d) {
        FPMILayout.setPreferredBounds(this, r2d);
    }

    public SpringLayout getSpringLayout() {
        return null;
    }

    // A SpringLayout is silently ignored, and any other manager except FPMILayout is rejected.
    public void setLayout(LayoutManager mgr) {
        if (mgr instanceof SpringLayout) {
            return;
        }
        if (!(mgr instanceof FPMILayout)) {
            throw new IllegalArgumentException("Cannot set the layout manager for SpringPanel to a non-FPMI layout manager.");
        }
        super.setLayout(mgr);
    }

    public boolean isOptimizedDrawingEnabled() {
        return optimizedDrawingEnabled;
    }

    public void setOptimizedDrawingEnabled(boolean b) {
        this.optimizedDrawingEnabled = b;
        repaint();
    }

    public boolean isCombineRepaints() {
        return combineRepaints;
    }

    public void setCombineRepaints(boolean groupDrawingEnabled) {
        this.combineRepaints = groupDrawingEnabled;        
        // Setting null removes the client property, so coalescing is off when the flag is false.
        putClientProperty(ClientRepaintManager.COALESCE_CHILD_REPAINTS, groupDrawingEnabled ? Boolean.TRUE : null);
        repaint();
    }

    public Component add(Component comp) {
        // Children must go through addComponent, which names and registers them; privateAdd calls
        // super.add and so does not reach this override.
        throw new RuntimeException("Cannot add directly to a container.");
    }

    public void addComponent(Component comp) {
        privateAdd(comp);
    }

    // An empty name is replaced by the bean descriptor name, or "Component" if there is no
    // BeanInfo. A name that clashes with an existing child is then advanced by getNextName.
    // Callers run this before the component is added, so it never clashes with itself.
    public static void initializeName(Component newComponent, VisionContainer container) {
        if (StringUtils.isEmpty(newComponent.getName())) {
            BeanInfo info = BeanInfoFactory.getBeanInfo(newComponent.getClass());

            String name = "Component";
            if(info != null)
                name = info.getBeanDescriptor().getName();

            newComponent.setName(name);
        }

        if(container.getComponent(newComponent.getName()) != null)
            newComponent.setName(BasicContainer.getNextName(container, newComponent.getName()));
    }

    public void privateAdd(Component comp) {
        initializeName(comp, this);

        // Index 0 is the front of the z-order, so new components appear on top.
        super.add(comp, 0);

        // Only one of the three cases runs, by type. A nested container passes its recorded
        // default button up, but only at the moment it is added.
        if(comp instanceof PMIRadioButton) {
            if(buttonGroup == null) {
                buttonGroup = new ButtonGroup();
            }
            buttonGroup.add((AbstractButton)comp);
        } else if(comp instanceof PMIButton) {
            if( ((PMIButton)comp).isDefaultBtn() ) {
                putClientProperty(PANEL_CONTAINS_DEFAULT_BTN, comp);
            }
        } else if(comp instanceof BasicContainer) {
            if( ((BasicContainer)comp).getClientProperty(PANEL_CONTAINS_DEFAULT_BTN) != null ) {
                putClientProperty(PANEL_CONTAINS_DEFAULT_BTN, ((JComponent)comp).getClientProperty(PANEL_CONTAINS_DEFAULT_BTN));
            }
        }
    }

    // The last run of digits after a non-digit is incremented until the name is free. Example: for
    // "Button 2", num is "2", prefix "Button " and suffix "", so the result is "Button 3", or
    // "Button 4" if that is taken. A lone digit such as "5" gives "6". A name with no usable
    // number, such as "Label" or "12", gets " 1", " 2" and so on appended.
    public static String getNextName(VisionContainer container, String name) {
        Pattern p = Pattern.compile("\\d*\\D+(\\d+)\\D*$");
        Pattern p2 = Pattern.compile("^(\\d)$");

        Matcher m = p.matcher(name);
        Matcher m2 = p2.matcher(name);

        boolean mFound = m.find();
        boolean m2Found = m2.find();

        if(mFound || m2Found) {
            String num = (mFound ? m.group(1) : m2.group(1));
            String prefix = name.substring(0, name.lastIndexOf(num));
            String suffix = name.substring(name.lastIndexOf(num) + num.length(), name.length());

            int i;
            try {
                // A digit run too long for an int fails to parse, and counting restarts from 1;
                // for example "Tank 99999999999" becomes "Tank 2".
                i = Integer.parseInt(num);
            } catch(NumberFormatException e) {
                i = 1;
            }

            while(container.getComponent(prefix + (i+1) + suffix) != null) {
                i++;
            }

            return prefix + (i+1) + suffix;
        } else {
            int i = 1;
            while(container.getComponent(name + " " + i) != null) {
                i++;
            }
            return name + " " + i;
        }
    }

    public Component getComponent(String name) {
        for(int i = 0; i < getComponentCount(); i++) {
            if(getComponent(i).getName().equals(name))
                return getComponent(i);
        }
        return null;
    }

    // The event's new value is treated as the proposed name. An invalid name shows an error to the
    // user and then vetoes the change, so the old name stays.
    public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
        Component c = (Component)evt.getSource();
        if(c != null) {
            String newName = (String)evt.getNewValue();
            try {
                validateName(newName, this, (c));
            } catch(IllegalArgumentException ex) {
                ErrorUtil.showError(ex.getMessage());
                throw new PropertyVetoException(ex.getMessage(), evt);
            }
        }        
    }
    
    public static void validateName(String newName, VisionContainer container, Component component) throws IllegalArgumentException {
        Component probe = container.getComponent(newName);
        // A name fails if it breaks the character rules or belongs to a different child, so a
        // component may keep its own name.
        if (!validateName(newName) || (probe != null && probe != component)) {
            String message = "Component name '" + newName + "' is invalid, it is either non-unique, reserved, or has an illegal character.";
            throw new IllegalArgumentException(message);
        }
    }

    // Allowed characters are letters, digits, space, underscore and parentheses, so "Tank-1"
    // fails. The names _parent, _root and _floating are reserved.
    public static boolean validateName(String name) {
        if(name == null || name.length() <= 0)
            return false;

        for(int i=0; i<name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != ' ' && c != '_' && c != '(' && c != ')') {
                return false;
            }            
        }

        return !(name.equals("_parent") || name.equals("_root") || name.equals("_floating") );
    }

    // Each disallowed character becomes an underscore and a reserved name gets an "X" appended.
    // Examples: "Tank-1" becomes "Tank_1", "_root" becomes "_rootX", and null or empty becomes "No
    // Name".
    public static String sanitizeName(String name) {
        if(name == null || name.length() == 0)
            name = "No Name";

        if(!validateName(name)) {
            StringBuilder sb = new StringBuilder();
            for(int i=0; i<name.length(); i++) {
                char c = name.charAt(i);
                if (!Character.isLetterOrDigit(c) && c != ' ' && c != '_' && c != '(' && c != ')') {
                    sb.append("_");
                } else {
                    sb.append(c);
                }
            }
            name = sb.toString();
        }
        
        if((name.equals("_parent") || name.equals("_root") || name.equals("_floating") )) {
            name = name + "X";
        }
        return name;
    }

    public void remove(Component comp) {
        super.remove(comp);
        if(comp instanceof PMIRadioButton) {
            // The group exists here once any radio button has been added through privateAdd.
            buttonGroup.remove((AbstractButton)comp);
        }
    }

    public void moveToFront(Component comp) {
        setPosition(comp, 0);
    }

    public void moveToBack(Component comp) {
        // -1 passes the range check. Container.add then treats index -1 as "append", which puts
        // the child at the back.
        setPosition(comp, -1);
    }

    public void moveForward(Component comp) {
        int pos = getPosition(comp);
        if(pos > 0)
            setPosition(comp, pos-1);
    }

    public void moveBackward(Component comp) {
        int pos = getPosition(comp);
        // The last child is already at the back and is left there.
        if(pos < getComponentCount()-1)
            setPosition(comp, pos+1);
    }

    public void paintComponent(Graphics g) {
        paintBackground(g);
        paintTexture(g);
    }

    protected void paintBackground(Graphics g) {
        // isOpaque reports false for a translucent background, so Swing paints what lies behind.
        // This fill then draws the translucent colour over it.
        if(isOpaque() || getBackground().getAlpha() < 255) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    protected void paintTexture(Graphics g) {
        if(textureIcon != null) {
            // The innerArea rectangle is reused between paints. Tiles start at the inner area's
            // top-left and step by the icon's size, so the last row and column may extend past the
            // inner edge.
            innerArea = SwingUtilities.calculateInnerArea(this, innerArea);
            for(int x = innerArea.x; x < innerArea.x+innerArea.width; x+=textureIcon.getWidth()) {
                for(int y = innerArea.y; y < innerArea.y+innerArea.height; y+=textureIcon.getHeight()) {
                    textureIcon.paintIcon(this, g, x, y);
                }
            }
        }
    }

    protected boolean paintOverlayOverChildren() {
        return false;
    }

    // The component count is read after the removal, so an index equal to the old count lands at
    // the new end.
    public void setPosition(Component comp, int i) {
        // Only too-high positions are checked; a position equal to the count means the end
        // position.
        if(i > getComponentCount())
            throw new IllegalArgumentException("Illegal position: higher than the number of components");
        super.remove(comp);
        super.add(comp, Math.min(i, getComponentCount()));
        repaint();
    }

    public int getPosition(Component comp) {
        for(int i = 0; i < getComponentCount(); i++) {
            if(comp == getComponent(i))
                return i;
        }
        throw new IllegalArgumentException("The specified component is not a child of this container.");
    }

    public boolean isOffsettingContainer() {
        return true;
    }

    public SpringInfo getSpringInfo(Component comp) {
        return null;
    }

    @Deprecated
    public void putSpringInfo(Component comp, SpringInfo si) {
        
        // The current size is stored as the preferred size before the constraints are set. The
        // preferred location below is then taken from the same current geometry.
        if (!getSize().equals(getPreferredSize())) {
            setPreferredSize(getSize());
        }

        // The horizontal and vertical flag values are combined with OR. Example: a horizontal
        // stretch (12) with a vertical north anchor (1) gives 13.
        int hFlags;
        if (si.isHorizStandard()) {
            if (si.isHorizStretch()) {
                hFlags = 12;
            } else if (si.isSpringDisplayable("West")) {
                hFlags = 8;
            } else {
                hFlags = 4;
            }
        } else {
            hFlags = 32;
        }

        int vFlags;
        if (si.isVertStandard()) {
            if (si.isVertStretch()) {
                vFlags = 3;
            } else if (si.isSpringDisplayable("North")) {
                vFlags = 1;
            } else {
                vFlags = 2;
            }
        } else {
            vFlags = 64;
        }

        if(!(comp instanceof PMIPipe)) { //pipes keep their own preferred size
            comp.setPreferredSize(comp.getSize());
        }

        // The component's current position becomes its preferred location under FPMILayout.
        FPMILayout.getLayoutConstraints((JComponent)comp).setFlags(hFlags | vFlags);
            FPMILayout.getLayoutConstraints((JComponent)comp).setPreferredLocation(new Point(comp.getX(), comp.getY()));
    }

    public void setRotation(int i) { //no-op
    }

   public String toString() {
        return getName();
   }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        boolean oldGroup = this.group;
        this.group = group;
        // The change is reported through the global change support, not through this component's
        // own listeners.
        GlobalComponentChangeSupport.getInstance().firePropertyChange(this, "group", oldGroup, group);
    }

     @Deprecated
     public void setLocked(Component c, boolean lock) {
        ((JComponent)c).putClientProperty("v.lck", (lock ? Boolean.TRUE : null));
    }

    public boolean isOpaque() {
        // A background with alpha below 255 makes the panel count as non-opaque even when the
        // opaque flag is set.
        return super.isOpaque() && getBackground() != null && getBackground().getAlpha() >= 255;
    }

    public void setOpaque(boolean b) {
        super.setOpaque(b);
        repaint();
    }

    @Deprecated
    public void setSecuritySettings(String name, SecuritySettings settings) {
        Component c = getComponent(name);
        if(c instanceof JComponent) {
            JComponent jc = (JComponent)c;

            ComponentPermissions.set(jc, new ComponentPermissions(settings));

        } else {
            throw new IllegalArgumentException("Component is not a JComponent");
        }
    }

    public void setBackground(Color bg) {
        Color old = getBackground();
        super.setBackground(bg);
        firePropertyChange("background", old, bg);
    }

    public void setForeground(Color fg) {
        Color old = getForeground();
        super.setForeground(fg);
        firePropertyChange("foreground", old, fg);
    }

    public boolean layoutAsGroup() {
        // The check walks up through parents as long as each one is a VisionContainer, and is true
        // if any of them is a group.
        return isGroup() || (getParent() instanceof VisionContainer && ((VisionContainer)getParent()).layoutAsGroup());
    }

    public String getTexturePath() {
        return texturePath;
    }

    // A null or empty path is stored as "" and drops the icon. Otherwise the existing icon is
    // repointed, or a new icon is created the first time.
    public void setTexturePath(String texturePath) {
        this.texturePath = texturePath;
        if (texturePath == null || texturePath.equals("")) {
            this.texturePath = "";
            textureIcon = null;
        } else {
            if (textureIcon != null) {
                textureIcon.setPath(texturePath);
            } else {
                textureIcon = new PathIcon(this, texturePath, 24, 24);
            }
        }
        repaint();
    }
}
