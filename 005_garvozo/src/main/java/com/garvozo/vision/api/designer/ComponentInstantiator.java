package com.garvozo.vision.api.designer;

import javax.swing.JComponent;

/**
 * <p>Implement this interface if your component has UI that pops up whenever the user clicks
 * on it as the "mouse-down" action. For example, the button component pops up a list of scripts,
 * with the "open scripting dialog" script selected at the top.</p>
 *
 */
public interface ComponentInstantiator {

    /**
     * Returns the display name of this instantiator. This is what is shown in the list which
     * pops up after clicking on the component in the palette.
     *
     * @return the display name.
     */
    String getDisplayName();


    /**
     * Creates a component which can be installed into the component tree and formatted so that
     * it looks as good as possible in design mode. Typically this is a component of the same type
     * being created, wrapped inside some lightweight modifiers.  For example, a "selected" list
     * renderer or a styled label plus the component itself
     *
     * @param visionDesignerInterface the context, needed so that if the component created here has bindings
     *                    that need configuration, this panel can be specified as the parent of the dialog.
     * @param componentToWrap the host component to wrap with extra cases. For example, this is an
     *                        instance of the component being installed, and this method will "wrap"
     *                        the component with extra code. This code could include a label at the
     *                        top or whatever is needed to make this component feel better inside
     *                        the designer.
     *
     * @return a component which wraps the component being set up.
     *
     * @throws Exception if creation goes wrong in any way. For example, if the user canceled the
     *                   dialog after being shown it.
     */
    JComponent createComponent(VisionDesignerInterface visionDesignerInterface,
                               JComponent componentToWrap) throws Exception;
}
