package com.garvozo.vision.api.designer.beans;

import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;

import javax.swing.JComponent;

/**
 * A component that has some custom behavior when double clicked should implement this as a signal to the component
 * that it should respond to double click.
 *
 */
public interface DoubleClickHandler
{
    /**
     * Perform the appropriate double click action.  This often means launching an editor of some sort.
     *
     * @param component the object that has been double clicked.
     * @param workspace the window workspace in which the double click occurred.
     */
    public void onDoubleClick(JComponent component, WindowWorkspace workspace);
}
