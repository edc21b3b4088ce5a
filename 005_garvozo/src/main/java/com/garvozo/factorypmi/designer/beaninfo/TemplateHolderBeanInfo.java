/*
 * Describes the template instance component to the designer: its property sheet, display name,
 * icons and the handlers for double-click, right-click and tag drops. Double-clicking, and the
 * popup's design action, both go through findPath and open the template's master for editing only
 * when a path is set. A tag dropped on an instance is bound to the template's drop-target
 * property, but only after the tag's type has been checked against that property's type. The
 * revert action resizes each selected instance to the size of a freshly loaded copy of its
 * template while keeping its position.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.UDTProperty;
import com.garvozo.factorypmi.application.binding.interchange.DirectTagBindingConfig;
import com.garvozo.factorypmi.application.components.template.TemplateHolder;
import com.garvozo.factorypmi.application.components.template.VisionTemplate;
import com.garvozo.factorypmi.application.components.util.FPMILayout;
import com.garvozo.factorypmi.designer.property.configurators.BindingContext;
import com.garvozo.factorypmi.designer.property.configurators.SimpleBoundTagConfigurator;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.factorypmi.designer.property.editors.TemplatePathEditor;
import com.garvozo.factorypmi.designer.workspace.LayoutManipulator;
import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeEx;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.SourceAlteredTagPath;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.ComponentPopupInitializer;
import com.garvozo.vision.api.designer.beans.DoubleClickHandler;
import com.garvozo.vision.api.designer.beans.TagDropHandler;
import com.garvozo.vision.api.designer.beans.VisionBeanDescriptor;

import java.awt.Image;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;

import org.apache.commons.lang3.StringUtils;

public class TemplateHolderBeanInfo extends CommonBeanInfo {

    /**
     * Besides the bean class, passes the dynamic-property and style customizers so both are
     * offered for template instances.
     */
    public TemplateHolderBeanInfo() {
        super(TemplateHolder.class,
                DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR,
                StyleCustomizer.VALUE_DESCRIPTOR);
    }

    @Override
    protected void installTagDropHandler() {
        // Stores the template-specific handler under the "tagDropHandler" key, replacing whatever
        // the base class would install.
        getBeanDescriptor().setValue("tagDropHandler", new TemplateTagDropHandler());
    }

    private static class TemplateTagDropHandler implements TagDropHandler {

        /**
         * Returns false when the drop is refused (not exactly one node, wrong type, or an error),
         * and true otherwise, even when nothing was bound because there is no drop-target property
         * or no enclosing BindingRoot.
         */
        public boolean handleDrop(DesignerContext context, List<NodeBrowseInfo> nodes, JComponent bean, DropTargetDropEvent dropEvent) {
            if (nodes.size() != 1) {
                return false;
            }

            NodeBrowseInfo node = nodes.get(0);
            TagPath path = node.getFullPath();
            TemplateHolder template = (TemplateHolder) bean;

            // A template without a drop-target property accepts the drop silently; no binding is
            // made.
            DynamicPropertyDescriptor dpd = template.getDropTargetProperty();
            if (dpd != null) {
                // The binding needs the BindingRoot that encloses the bean; without one the drop
                // is reported as handled but nothing is bound.
                BindingRoot root = (BindingRoot) IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, bean);

                if (root != null) {
                    Class<?> propType = dpd.getPropertyType();
                    DataTypeEx type = new DataTypeEx(node);

                    // UDT-typed properties need an ancestry check on the tag's UDT type, while
                    // other properties use the scalar compatibility check in the else branch.
                    if (propType == UDTProperty.class) {
                        UDTProperty udt = (UDTProperty) dpd.getValue();
                        TagPath expectedType = udt.getQualifiedType();

                        // True when the expected UDT type names a provider, meaning the dropped
                        // tag must come from that provider.
                        boolean exactProviderReq = !StringUtils.isBlank(expectedType.getSource());

                        // if the type doesn't have a source set, but the expected type does, use that expected source
                        // with this path.
                        if (exactProviderReq && StringUtils.isBlank(path.getSource())) {
                            // The source is filled in only when the required provider is the
                            // default provider, compared case-insensitively; otherwise the path
                            // keeps its blank source.
                            if (TypeUtilities.equalsIgnoreCase(context.getDefaultTagProviderName(), expectedType.getSource())) {
                                path = new SourceAlteredTagPath(path, context.getDefaultTagProviderName());
                            }
                        }
                        if (type.isUDTType()) {
                            // Puts the tag's parent type into the dropped path's provider, so the
                            // ancestry check compares types within that provider.
                            TagPath parentType = new SourceAlteredTagPath(type.getUDTParentType(), path.getSource());

                            try {
                                // Accepts the drop if the expected type is an ancestor of the
                                // tag's type, or, when no provider is required, if the expected
                                // type moved to the dropped path's provider is. For example, an
                                // expected type with no source and a tag from provider "prov" is
                                // checked as the expected type under "prov".
                                if (context.getTagManager().isAncestorOf(expectedType, parentType) || !exactProviderReq && context.getTagManager().isAncestorOf(new SourceAlteredTagPath(expectedType, path.getSource()), parentType)) {
                                    BindingContext bindContext = BindingContext.create(context, bean, dpd.getName());
                                    // Binds with the same direct-tag configuration as the scalar
                                    // branch below, using the full string form of the path.
                                    DirectTagBindingConfig config = new DirectTagBindingConfig(path.toStringFull(), true, 2500, false, null);
                                    SimpleBoundTagConfigurator.bind(node, bindContext, config);
                                } else {
                                    ErrorUtil.showError(BundleUtil.i18n("fpmi.Errors.TemplateDropWrongType", new Object[]{parentType,
                                            expectedType}));
                                    return false;
                                }
                            }
                            catch (Exception e) {
                                // Any failure in the ancestry check or the binding is shown to the
                                // user and refuses the drop.
                                ErrorUtil.showError(e);
                                return false;
                            }
                        } else {
                            // A non-UDT tag dropped on a UDT property is refused. The message
                            // names UdtType if the node is a UDT definition, and the tag's data
                            // type otherwise.
                            ErrorUtil.showError(BundleUtil.i18n("fpmi.Errors.TemplateDropWrongType", new Object[]{node.getObjectType() == TagObjectType.UdtType ? TagObjectType.UdtType : type, expectedType}));
                            return false;
                        }
                    } else {
                        // Refuses UDT tags, and refuses scalars unless both types are numeric or
                        // the property type is assignable from the tag's Java type. An Integer tag
                        // dropped on a Double property passes as numeric-to-numeric, while a
                        // String tag dropped on an Integer property is refused.
                        if (type.isUDTType() || (!TypeUtilities.isNumber(propType) || !TypeUtilities.isNumber(type.getScalarType().getJavaType()))
                                && !propType.isAssignableFrom(type.getScalarType().getJavaType())) {
                            ErrorUtil.showError(BundleUtil.get().getString("fpmi.Errors.TemplateDropWrongType", new Object[]{type,
                                    propType.getSimpleName()}));
                            return false;
                        }
                        BindingContext bindContext = BindingContext.create(context, bean, dpd.getName());
                        DirectTagBindingConfig config = new DirectTagBindingConfig(path.toStringFull(), true, 2500, false, null);
                        SimpleBoundTagConfigurator.bind(node, bindContext, config);
                    }
                }
            }

            return true;
        }
    }

    protected void initProperties() throws IntrospectionException {
        // The base properties must be set up first so the removals below have entries to remove.
        super.initProperties();
        removeProp("font");
        removeProp("foreground");
        removeProp("opaque");
        addProp("parameterValues", "Param Values", "", 8);
        addProp("templatePath", "Template Path", "Path to the template master.", "Behavior", 37, TemplatePathEditor.class);
        addProp("dynamicProps", "Dynamic Properties", "", 8);
        addProp("styles", "Styles", "Contains the component's styles", "Appearance", 5);
    }

    protected void initDesc() {
        // The two handlers registered here are looked up by their string keys, so the keys must
        // match what the designer expects.
        VisionBeanDescriptor descriptor = this.getBeanDescriptor();
        descriptor.setDisplayName("Template Instance");
        descriptor.setName("Template Instance");
        descriptor.setShortDescription("An instance of a master template.");
        descriptor.setValue("dbl-click-handler", new TemplateHolderBeanInfo.OpenTemplateForDesign());
        descriptor.setValue("right-click-handler", new TemplateHolderBeanInfo.PopupInitializer());
    }

    /**
     * Kinds 1 and 3 are the 16x16 color and mono icon kinds, and 2 and 4 the 32x32 kinds, all
     * drawn from the rubberstamp icon; other kinds get null.
     */
    public Image getIcon(int kind) {
        switch(kind) {
            case 1:
            case 3:
                return IconUtil.getIcon("rubberstamp").getImage();
            case 2:
            case 4:
                return IconUtil.getIcon("rubberstamp", IconUtil.S_32).getImage();
            default:
                return null;
        }
    }

    /**
     * Turns a blank template path into null, so callers can skip opening a template when none is
     * set.
     */
    private static String findPath(TemplateHolder template, WindowWorkspace workspace) {
        String rawPath = template.getTemplatePath();
        return StringUtils.isBlank(rawPath) ? null : rawPath;
    }

    private static class OpenTemplateForDesign implements DoubleClickHandler {
        private OpenTemplateForDesign() {
        }

        public void onDoubleClick(JComponent component, WindowWorkspace workspace) {
            String path = TemplateHolderBeanInfo.findPath((TemplateHolder)component, workspace);
            if (path != null) {
                workspace.openTemplate(path);
            }

        }
    }

    private static class PopupInitializer implements ComponentPopupInitializer<TemplateHolder> {
        private PopupInitializer() {
        }

        /**
         * The design action works on the first template only, so it is enabled only when exactly
         * one is selected; the revert action applies to every selected template.
         */
        public List<Action> getActions(final List<TemplateHolder> templates, final WindowWorkspace workspace) {
            List<Action> actions = new ArrayList<>();

            BaseAction openForDesign = new BaseAction("fpmi.Actions.DesignTemplate", IconUtil.getIcon("rubberstamp_edit")) {
                public void actionPerformed(ActionEvent e) {
                    String templatePath = TemplateHolderBeanInfo.findPath(templates.get(0), workspace);
                    if (templatePath != null) {
                        workspace.openTemplate(templatePath);
                    }

                }
            };
            openForDesign.setEnabled(templates.size() == 1);
            actions.add(openForDesign);
            actions.add(new BaseAction("fpmi.Actions.TemplateRevertSize", IconUtil.getIcon("fit_to_size_reset")) {
                public void actionPerformed(ActionEvent e) {
                    for (TemplateHolder template : templates) {
                        PopupInitializer.this.revertToNaturalSize(template, workspace);
                    }

                }
            });
            return actions;
        }

        /**
         * A null path is skipped; any failure while loading the template or moving the component
         * is shown to the user instead of being thrown.
         */
        private void revertToNaturalSize(TemplateHolder template, WindowWorkspace workspace) {
            String templatePath = template.getTemplatePath();
            if (templatePath == null) {
                return;
            }
            try {
                // Loads a new instance of the master template, whose bounds give the template's
                // natural width and height.
                VisionTemplate freshTemplate = workspace.getRoot().getTemplateManager().getTemplateInstance(templatePath);
                Rectangle2D currentLocation = FPMILayout.getBounds(template);
                Rectangle2D freshSize = FPMILayout.getBounds(freshTemplate);
                // Keeps the current x and y and takes only the width and height from the fresh
                // instance, so the component is resized in place.
                currentLocation.setRect(currentLocation.getX(), currentLocation.getY(), freshSize.getWidth(), freshSize.getHeight());
                LayoutManipulator.repositionComponent(template, currentLocation);
            } catch (Exception ex) {
                ErrorUtil.showError(ex);
            }
        }
    }
}
