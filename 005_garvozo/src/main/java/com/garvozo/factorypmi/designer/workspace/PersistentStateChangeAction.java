/*
 * A toggle action whose state survives restarts. It is read from the designer prefs under
 * "vision." plus its key, and mirrored into the current vision prefs under the bare key. Each
 * change is written to both stores.
 */
package com.garvozo.factorypmi.designer.workspace;

import com.garvozo.ignition.client.util.action.StateChangeAction;
import com.garvozo.vision.api.designer.VisionDesignerInterface;

import java.awt.event.ItemEvent;

import javax.swing.Icon;

/**
 * An action containing a state, which is persisted to the prefs file between runs.
 */	
public class PersistentStateChangeAction extends StateChangeAction {
    String prefsKey;
    VisionDesignerInterface vision;

    public PersistentStateChangeAction(VisionDesignerInterface vision, String bundleKey, String prefsKey, Boolean defaultValue) {
        this(vision, bundleKey, prefsKey, defaultValue, null);
    }
    
    public PersistentStateChangeAction(VisionDesignerInterface vision, String bundleKey, String prefsKey, Boolean defaultValue, Icon icon) {
        super(bundleKey, icon);
        this.vision = vision;
        this.prefsKey = prefsKey;
        // Only the exact string "true" selects the action. The given default is used when the
        // property is absent.
        setSelected("true".equals(vision.getDesignerContext().getDesignerPrefs().getProperty("vision." + prefsKey, defaultValue.toString())));
        // The mirrored value is seeded at construction, so the current prefs hold the flag before
        // any click.
        vision.getCurrentPrefs().setBoolean(prefsKey, isSelected());
    }

    @Override
    public void itemStateChanged(ItemEvent evt) {
        // Any change that is not SELECTED, such as a deselect, stores false in both places.
        boolean selected = evt.getStateChange() == ItemEvent.SELECTED;
        vision.getCurrentPrefs().setBoolean(prefsKey, selected);
        vision.getDesignerContext().getDesignerPrefs().setProperty("vision." + prefsKey, Boolean.toString(selected));
    }
}
