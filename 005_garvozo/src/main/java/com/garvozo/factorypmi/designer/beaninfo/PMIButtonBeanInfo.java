/*
 * Describes the pushbutton to the designer on top of AbstractButtonBeanInfo. initProperties adds a
 * default-button property after the inherited ones. initDesc names the bean, sends a double-click
 * to the button's actionPerformed event script and registers a click-to-edit handler for its text.
 * getIcon returns the button image at 16 or 32 pixels.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIButton;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.InPlaceEditHandler;
import com.garvozo.vision.api.designer.beans.OpenEventScriptingHandler;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.lang.reflect.Method;

import javax.swing.JComponent;

public class PMIButtonBeanInfo extends AbstractButtonBeanInfo {
	
	public PMIButtonBeanInfo() {
		super(PMIButton.class);
	}

	@Override
	protected void initProperties() throws IntrospectionException {
		super.initProperties();
		addProp("defaultBtn", "Default Button", 
						"If true, this button will be activated when the user presses <i>enter</i> on the window.", 
									"Behavior", 4);
	}

	@Override
	protected void initDesc() {
		getBeanDescriptor().setName("Button");
		getBeanDescriptor().setDisplayName("Button");
		getBeanDescriptor().setShortDescription(
			"The standard pushbutton component commonly used for navigation and control.");
		
		// Double-clicking opens the actionPerformed event script
		
		try {
			// getMethod can throw a checked NoSuchMethodException, hence the try. If it fails, the
			// trace is printed, no double-click handler is set, and the in-place edit handler
			// below is still registered.
			Method actionPerformed = ActionListener.class.getMethod("actionPerformed", ActionEvent.class);
			getBeanDescriptor().setValue("dbl-click-handler", 
									new OpenEventScriptingHandler(actionPerformed)); 
		}
		catch(Exception e) { e.printStackTrace(); }
		
		// The anonymous handler reads alignment and text from the component and writes edited text
		// back to it. Each method casts the component to PMIButton, so it works only for
		// components of that class.
		getBeanDescriptor().setValue("edit-click-handler", new InPlaceEditHandler() {

			@Override
			protected int getHorizontalAlignment(JComponent component) {
				return ((PMIButton)component).getHorizontalAlignment();
			}

			@Override
			protected void setText(JComponent component, String text) {
				((PMIButton)component).setText(text);
			}

			@Override
			protected String getText(JComponent component) {
				return ((PMIButton)component).getText(); 
			}
			
			
		});
	}
	
	@Override
	public Image getIcon(int kind) {
		switch (kind) {
		case BeanInfo.ICON_COLOR_16x16:
		case BeanInfo.ICON_MONO_16x16:
			return IconUtil.getRootIcon(getClass(), "components/button16.png").getImage();
		case BeanInfo.ICON_COLOR_32x32:
		case BeanInfo.ICON_MONO_32x32:
			return IconUtil.getRootIcon(getClass(), "components/button32.png").getImage();
		}
		
		// Kinds other than the four 16 and 32 pixel ones get no icon.
		return null;
	}
}
