/*
 * Edits an integer rotation angle in degrees through a row with a label showing the current angle,
 * four preset buttons for 0, 90, 180 and 270, and a Custom button. Custom opens an OK/Cancel
 * dialog around a shared JogShuttle. While that dialog is open, a change listener on the shuttle's
 * model writes each new shuttle value straight into the same-named property of every item selected
 * in the workspace, through the bean write method. On OK the shuttle value becomes the editor
 * value; otherwise the angle held before the dialog is restored. The listener is removed in both
 * cases.
 */
package com.garvozo.factorypmi.designer.property.editors;

import com.garvozo.factorypmi.application.components.JogShuttle;
import com.garvozo.factorypmi.designer.property.editors.components.EditorButton;
import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.ignition.designer.IgnitionDesigner;
import com.garvozo.ignition.designer.gui.IconUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import javax.swing.BoundedRangeModel;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Property editor for a rotation angle in degrees.
 */
public class RotationEditor extends ConfiguratorEditorSupport {
    
    private static final int COMP_SPACING = 3;

    /**
     * A private object used as a key, so the angle stored on each button cannot clash with any
     * other client property.
     */
    private static final Object DEG_KEY = new Object();
    
    JButton btn0;
    JButton btn90;
    JButton btn180;
    JButton btn270;
    JButton setButton;
    JLabel degreeLabel;
    JogShuttle shuttle;
    
    ChangeListener rotatingListener;

    /**
     * This must run before any Custom dialog opens, because the dialog attaches rotatingListener
     * to the shuttle model.
     */
    private void initRotationListener() {
    	rotatingListener = new ChangeListener() {
    		/**
    		 * Fired from the shuttle since it is a BoundedRangeComponent
    		 */
    		public void stateChanged(ChangeEvent e) {
    			BoundedRangeModel m = (BoundedRangeModel) e.getSource();
    			
    			// Each change is applied to all currently selected items, not only to the one
    			// whose property is shown.
    			List selectedComponents = fpmi.getWorkspace().getSelectedItems();
    			for(int i = 0; i < selectedComponents.size(); i++) {
    				
    				BeanInfo bi = BeanInfoFactory.getBeanInfo( selectedComponents.get(i).getClass() );
    				PropertyDescriptor[] pds = bi.getPropertyDescriptors();
    				
    				for(int j = 0; j < pds.length; j++) {
    					// Only the descriptor whose name equals this editor's property name is
    					// written; items without such a property are left untouched.
    					if( !pds[j].getName().equals(getPropertyName()) ) 
    						continue;
    					else {
    						Method setter = pds[j].getWriteMethod();
    						try {
								// The shuttle value is boxed as an Integer, so the setter must
								// accept an int or Integer. Reflection failures are printed, and
								// the loop moves on to the next item.
								setter.invoke( selectedComponents.get(i), new Integer(m.getValue()) );
							} catch (IllegalArgumentException e1) {
								e1.printStackTrace();
							} catch (IllegalAccessException e1) {
								e1.printStackTrace();
							} catch (InvocationTargetException e1) {
								e1.printStackTrace();
							}
    						// Stops at the first matching descriptor for this item.
    						break;
    					}
    				}
    			}   			
    		}
    	};
    }
    
    @Override
    protected void initComponents() {
    	
    	initRotationListener();
    	
        btn0 = new EditorButton(IconUtil.getIcon("arrow_up_green"));
        btn90 = new EditorButton(IconUtil.getIcon("arrow_right_green"));
        btn180 = new EditorButton(IconUtil.getIcon("arrow_down_green"));
        btn270 = new EditorButton(IconUtil.getIcon("arrow_left_green"));
        
        btn0.setMargin(BUTTON_MARGIN);
        btn90.setMargin(BUTTON_MARGIN);
        btn180.setMargin(BUTTON_MARGIN);
        btn270.setMargin(BUTTON_MARGIN);

        btn0.putClientProperty(DEG_KEY, new Integer(0));
        btn90.putClientProperty(DEG_KEY, new Integer(90));
        btn180.putClientProperty(DEG_KEY, new Integer(180));
        btn270.putClientProperty(DEG_KEY, new Integer(270));

        RotateButtonListener listener = new RotateButtonListener();
        btn0.addActionListener(listener);
        btn90.addActionListener(listener);
        btn180.addActionListener(listener);
        btn270.addActionListener(listener);
        
       
        shuttle = new JogShuttle(0,360,0);
        shuttle.setPreferredSize( new Dimension(200,200) );
        shuttle.setShowValue(true);
                
        setButton = new EditorButton("Custom...");
        setButton.setMargin(BUTTON_MARGIN);

        setButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				Integer origValue = (Integer) getValue();
				
				// The starting angle is set before the listener is attached, so positioning the
				// shuttle does not itself write into the selected items.
				shuttle.setValue( (Integer) getValue() );
				shuttle.getModel().addChangeListener(rotatingListener);
				
				// A message type of -1 is JOptionPane.PLAIN_MESSAGE, so no icon is shown beside
				// the shuttle.
				int response = JOptionPane.showConfirmDialog(IgnitionDesigner.getFrame(), 
						shuttle, //comp 
						"Choose Rotation Angle", //msg
						JOptionPane.OK_CANCEL_OPTION, //option
						-1); //MESSAGE_TYPE
				
				// Cancel and closing the window both take the else branch. For example, starting
				// at 45, dragging to 120 and then cancelling sets the value back to 45.
				if(response == JOptionPane.OK_OPTION)
					setValue( new Integer( shuttle.getValue() ));
				else
					setValue(origValue);
				
				// The listener is removed after the dialog closes, so later shuttle changes stop
				// reaching the selection and the next Custom click does not add a second copy.
				shuttle.getModel().removeChangeListener(rotatingListener);
			}
        });

        degreeLabel = new JLabel();

        JPanel panel = new JPanel();
        panel.setBackground(Color.WHITE);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setMinimumSize(TINY_DIMENSION);

        panel.add(degreeLabel);
        panel.add(Box.createHorizontalStrut(COMP_SPACING));
        panel.add(btn0);
        panel.add(Box.createHorizontalStrut(COMP_SPACING));
        panel.add(btn90);
        panel.add(Box.createHorizontalStrut(COMP_SPACING));
        panel.add(btn180);
        panel.add(Box.createHorizontalStrut(COMP_SPACING));
        panel.add(btn270);
        panel.add(Box.createHorizontalStrut(COMP_SPACING));
        panel.add(setButton);
        
        // The local panel shadows the inherited field; this.panel is the editor's outer container.
        this.panel.add(panel);
    }

    /**
     * Convenience handler for the four predefined degree angle buttons.
     */
    class RotateButtonListener implements ActionListener {
        public void actionPerformed(final ActionEvent e) {
            JButton btn = (JButton)e.getSource();
            // For example, clicking btn180 passes its stored Integer 180 to setValue, and the
            // label then reads 180°.
            setValue(btn.getClientProperty(DEG_KEY));
        }
    }


    /**
     * Overridden here to update the degree label.
     *
     * @param value the rotation angle in degrees
     */
    @Override
    public void setValue(final Object value) {
        super.setValue(value);
        // The value must be non-null, because toString is called on it directly.
        degreeLabel.setText( value.toString() + "\u00B0" );
    }
}
