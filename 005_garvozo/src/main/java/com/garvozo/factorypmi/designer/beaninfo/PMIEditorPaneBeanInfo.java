/*
 * Describes the document viewer component to the designer: its name, icon, editable properties,
 * events and double-click behaviour. Property setup adds the page, content type, text, link action
 * and dynamic property entries on top of the inherited ones. A double-click opens the binding
 * dialog for text when text is bound. Otherwise it shows a popup editor at the mouse, and that
 * editor writes its text back into the component when the popup closes.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.application.components.PMIEditorPane;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.editors.TranslateableStringEditor;
import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.popup.PopupHelper;
import com.garvozo.ignition.client.util.gui.popup.PopupLocation;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.NotBindableException;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.DoubleClickHandler;

import java.awt.Image;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkListener;

public class PMIEditorPaneBeanInfo extends CommonBeanInfo {
    public PMIEditorPaneBeanInfo() {
        super(PMIEditorPane.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR);
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        super.initProperties();

        addBoundProp("page", "Page URL",
                "Set this to a URL to display that page. If the url starts<P>with '/', it is assumed to be relative to the Gateway's HTTP address.", "Data",
                16);
        addProp("contentType", "Content Type", "The content type of this document. Example: <code>text/html</code>", "Data", 32);
        addBoundProp("text", "Text", "The text of the document. Should match the content type", "Data");

        // The int values and labels pair up by position, so 0 is Launch Externally, 1 Launch
        // Internally and 2 Fire Event.
        addEnumProp("linkAction", "Link Action", "What happens when the user clicks on a hyperlink inside this document, if it is an HTML document.",
                "Behavior", new int[] { 0, 1, 2 }, new String[] { "Launch Externally", "Launch Internally", "Fire Event" });

        addProp("dynamicProps", "Dynamic Properties", "", 8);

    }

    @Override
    public Image getIcon(int kind) {
        // Color and mono requests of the same size share one icon, and any other kind returns
        // null.
        switch (kind) {
            case BeanInfo.ICON_COLOR_16x16:
            case BeanInfo.ICON_MONO_16x16:
                return IconUtil.getIcon("text_rich", IconUtil.S_16).getImage();
            case BeanInfo.ICON_COLOR_32x32:
            case BeanInfo.ICON_MONO_32x32:
                return IconUtil.getIcon("text_rich", IconUtil.S_32).getImage();
            default:
                return null;
        }
    }

    protected void initDesc() {
        getBeanDescriptor().setName("Document Viewer");
        getBeanDescriptor().setDisplayName("Document Viewer");
        getBeanDescriptor().setShortDescription("A component that will display a simple RTF or HTML document available from a URL.");

        getBeanDescriptor().setValue("dbl-click-handler", new DoubleClickHandler() {
            public void onDoubleClick(JComponent component, WindowWorkspace workspace) {
                try {
                    // isBound may throw NotBindableException, which the catch below hands to
                    // ErrorUtil instead of opening either editor.
                    if (BindUtilities.isBound(component, "text"))
                        workspace.getVisionDesigner().openBindingDialog(component, "text");
                    else {
                        // The pointer position comes in screen coordinates and is converted in
                        // place into the component's space, since a MouseEvent's x and y are
                        // relative to its source component.
                        Point pt = MouseInfo.getPointerInfo().getLocation();
                        SwingUtilities.convertPointFromScreen(pt, component);
                        // This synthetic event with click count 2 is what the popup helper toggles
                        // on, because the handler itself is given no mouse event.
                        MouseEvent e = new MouseEvent(component, 0, 0, 0, (int) pt.getX(), (int) pt.getY(), 2, true, 0);

                        // Declared final so the close listener below can capture it; it is seeded
                        // with the component's current text so editing starts from what is shown.
                        final TranslateableStringEditor editor = new TranslateableStringEditor();
                        editor.setText(((PMIEditorPane) component).getText());
                        PopupHelper helper = new PopupHelper(component, editor, true, new Insets(0, 0, 0, 0));
                        helper.setLocation(PopupLocation.AtMouseLocation);
                        helper.setCloseListener(new Runnable() {
                            public void run() {
                                ((PMIEditorPane)component).setText(editor.getText());
                            }
                        });

                        helper.setAcceptInputFocus(true);
                        helper.doTogglePopup(e);
                    }
                } catch (NotBindableException ex) {
                    ErrorUtil.showError(ex);
                }
            }
        });
    }

    @Override
    protected void initEventSets() throws IntrospectionException {
        super.initEventSets();
        // Standard input events come from addInputEventSets, and the hyperlink set then exposes
        // the component's hyperlinkUpdate callbacks.
        addInputEventSets(this);

        addEventSet(PMIEditorPane.class, "hyperlink", HyperlinkListener.class, "hyperlinkUpdate");
    }


}
