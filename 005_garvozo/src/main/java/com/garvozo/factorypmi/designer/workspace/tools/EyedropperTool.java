/*
 * Samples the screen color under the mouse and applies it to the fill or stroke color property of
 * the selected components. On each status-bar update, the color at the pointer is shown as a hex
 * swatch. On a press, the color is written through the property descriptors that each component's
 * bean descriptor lists for fill or stroke. Sampling converts the interaction-layer point to
 * screen coordinates, finds the screen that contains it and reads the pixel with a java.awt.Robot
 * cached per screen device.
 */
package com.garvozo.factorypmi.designer.workspace.tools;

import com.garvozo.factorypmi.designer.property.MultiBeanInfo;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.ignition.designer.designable.tools.AbstractDesignTool;
import com.garvozo.ignition.designer.gui.IconUtil;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.beans.BeanInfo;
import java.beans.FeatureDescriptor;
import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class EyedropperTool extends AbstractDesignTool {
  private Cursor cursor = createCursor(
          IconUtil.getRootIcon(EyedropperTool.class, "toolbar/eyedropper_cursor.gif"), "eyedropper", 2, 13);

  /**
   * Robots already created, keyed by screen device; a failed creation is not stored, so it is
   * tried again on the next sample.
   */
  Map<GraphicsDevice, Robot> robots = new HashMap<GraphicsDevice, Robot>();

  public String getStatusBarText(List<JComponent> selection, Point point, int inputMask) {

    String msg = "<html><b>Click</b> to set the fill paint, <b>Right-click</b> to set the stroke paint";
    if (point == null) {
      return msg;
    }

    // The same hex string is used as the swatch's background and as its visible label.
    String hex = TypeUtilities.colorToHex(getColor(point));
    return String.format("%s <tt style=\"background-color: #%s\">(#%s)</tt>", msg, hex, hex);
  }

  public boolean isRelevantFor(JComponent component) {
    return false;
  }

  public void onPress(Point point, int modifiers) {
    Color color = getColor(point);

    List<JComponent> components = workspace.getSelectedItems();
    // The left button selects the fill key and any other press the stroke key; the key names a
    // bean descriptor value, not the property itself.
    boolean fill = (modifiers & InputEvent.BUTTON1_DOWN_MASK) != 0;
    for (JComponent comp : components) {
      String propKey = fill ? "backgroundColorProperty" : "foregroundColorProperty";
      FeatureDescriptor[] props = findProperty(comp, propKey);
      // Components whose bean info names no usable descriptor are skipped.
      if (props != null) {
        for (FeatureDescriptor prop : props) {
          MultiBeanInfo.setBeanValue(comp, color, prop, true);
        }
      }
    }

  }

  private FeatureDescriptor[] findProperty(JComponent comp, String key) {
    BeanInfo beanInfo = BeanInfoFactory.getBeanInfo(comp.getClass());
    if (beanInfo != null && beanInfo.getBeanDescriptor() != null) {
      Object value = beanInfo.getBeanDescriptor().getValue(key);
      // An array value is returned as is. A single descriptor is accepted only if it is the very
      // same object as one of the bean's property descriptors; a null or unmatched value gives
      // null.
      if (value instanceof FeatureDescriptor[]) {
        return (FeatureDescriptor[]) value;
      } else {
        FeatureDescriptor fd = (FeatureDescriptor) value;
        PropertyDescriptor[] props = beanInfo.getPropertyDescriptors();
        for (PropertyDescriptor pd : props) {
          if (fd == pd) {
            return new FeatureDescriptor[] { fd };
          }
        }
      }
    }
    return null;
  }


  private Color getColor(Point point) {
    Point onScreen = new Point(point);
    // Robot sampling works in screen coordinates, so the point is converted from the interaction
    // layer.
    SwingUtilities.convertPointToScreen(onScreen, interactionLayer);

    GraphicsDevice screen = findScreen(onScreen);
    if (screen != null) {
      Robot robot = getRobot(screen);
      if (robot != null) {
        Rectangle bounds = screen.getDefaultConfiguration().getBounds();
        // Subtracting the screen's origin makes the coordinates relative to that screen; a point
        // at x 2000 on a screen whose bounds start at x 1920 is sampled at x 80.
        return robot.getPixelColor(onScreen.x - bounds.x, onScreen.y - bounds.y);
      }
    }
    // Null when the point lies on no screen or no Robot could be created.
    return null;
  }

  private Robot getRobot(GraphicsDevice device) {
    if (robots.containsKey(device)) {
      return robots.get(device);
    }
    try {
      Robot robot = new Robot(device);
      robots.put(device, robot);
      return robot;
    } catch (AWTException e) {
      ErrorUtil.showError(e);
      return null;
    }
  }

  private GraphicsDevice findScreen(Point point) {
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice[] screens = ge.getScreenDevices();

    for (int s = 0; s < screens.length; s++) {
      GraphicsDevice screen = screens[s];
      // The first screen whose bounds contain the point is used.
      if (screen.getDefaultConfiguration().getBounds().contains(point)) {
        return screen;
      }
    }

    return null;
  }


  public Cursor getCursor(Point point, int inputEventMask) {
    return cursor;
  }


}
