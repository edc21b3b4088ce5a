/*
 * Exposes a client-side Boolean system tag named ProjectUpdateAvailable whose value follows the
 * client context's property of the same name, updated each time that property fires a change
 * event.
 */
package com.garvozo.factorypmi.application.sqltags.system.client;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ProjectUpdateAvailableTag extends AbstractClientSystemTag implements PropertyChangeListener {
    public ProjectUpdateAvailableTag(ClientContext app) {
        super("ProjectUpdateAvailable", DataType.Boolean, false);
        app.addPropertyChangeListener("ProjectUpdateAvailable", this);
    }

    public void propertyChange(PropertyChangeEvent evt) {
        _setValue(evt.getNewValue());
    }
}
