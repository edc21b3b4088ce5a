/*
 * Designer customizer contract: it is given the objects being edited, a designer context and its
 * owning dialog, and the caller then commits or cancels it.
 */
package com.garvozo.vision.api.designer.beans;

import com.garvozo.ignition.designer.model.DesignerContext;

import java.beans.Customizer;
import java.util.List;

import javax.swing.JDialog;

public interface VisionCustomizer extends Customizer {
    void setObjects(List objects);

    boolean tryCommit();

    void cancel();

    void setOwner(JDialog owner);

    void setContext(DesignerContext context);

    boolean externalScroll();

    public interface DisplayListener {
        // Notifies that the dialog is being shown now.
        public void notifyDisplayed();
    }
}
