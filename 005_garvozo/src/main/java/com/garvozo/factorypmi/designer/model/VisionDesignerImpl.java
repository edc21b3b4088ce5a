/*
 * Acts as the Vision module's designer hook: startup builds the designer-side application root,
 * loads the window-edit preferences, and creates the palette, window workspace, project-browser
 * nodes, search providers and menus. It also registers listeners that keep the application root
 * and any open windows or templates in step with project resource changes. New windows and
 * templates go through a create-resource dialog. Its builder serializes the component into a
 * WindowInfo or TemplateInfo resource, and a project save flushes client tags and custom palettes
 * back into the project. Binding dialogs are cached per dialog type, while scripted bindings are
 * dispatched by reflection to a static bind method of a configurator class chosen by binding-type
 * key. Most members read context, root, workspace or handler, which only startup assigns, so
 * startup must run before anything else.
 */
package com.garvozo.factorypmi.designer.model;

import com.google.common.collect.ImmutableSet;
import com.garvozo.factorypmi.application.FPMIApp;
import com.garvozo.factorypmi.application.FPMISystem;
import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.binding.InteractionDescriptor;
import com.garvozo.factorypmi.application.binding.interchange.BindingConfiguration;
import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.application.binding.util.ExtensibleBindingManager;
import com.garvozo.factorypmi.application.binding.util.NonSerializingDataset;
import com.garvozo.factorypmi.application.components.BasicContainer;
import com.garvozo.factorypmi.application.components.PMITable;
import com.garvozo.factorypmi.application.components.shapes.ArrowShape;
import com.garvozo.factorypmi.application.components.shapes.PolygonShape;
import com.garvozo.factorypmi.application.components.template.VisionTemplate;
import com.garvozo.factorypmi.application.components.util.ColorState;
import com.garvozo.factorypmi.application.components.util.FPMI_LC;
import com.garvozo.factorypmi.application.model.TemplateInfo;
import com.garvozo.factorypmi.application.model.TemplateManager;
import com.garvozo.factorypmi.application.model.WindowInfo;
import com.garvozo.factorypmi.application.model.properties.GeneralProps;
import com.garvozo.factorypmi.application.model.properties.LoginProps;
import com.garvozo.factorypmi.application.model.properties.PollingProps;
import com.garvozo.factorypmi.application.model.properties.UIProps;
import com.garvozo.factorypmi.application.runtime.ClientContextImpl;
import com.garvozo.factorypmi.application.script.ClientScriptConfig;
import com.garvozo.factorypmi.application.script.builtin.NavUtilities;
import com.garvozo.factorypmi.application.script.builtin.WindowUtilities;
import com.garvozo.factorypmi.application.sqltags.project.ProjectTag;
import com.garvozo.factorypmi.application.sqltags.project.ProjectTagManager;
import com.garvozo.factorypmi.common.projectprops.LaunchProps;
import com.garvozo.factorypmi.designer.model.navtree.TemplateFolderNode;
import com.garvozo.factorypmi.designer.model.navtree.VisionModuleNode;
import com.garvozo.factorypmi.designer.model.navtree.WindowFolderNode;
import com.garvozo.factorypmi.designer.palette.model.PaletteImpl;
import com.garvozo.factorypmi.designer.projectproperties.ClientGeneralPropsPanel;
import com.garvozo.factorypmi.designer.projectproperties.ClientLaunchPropsPanel;
import com.garvozo.factorypmi.designer.projectproperties.ClientLoginPropsPanel;
import com.garvozo.factorypmi.designer.projectproperties.ClientPermissionsPropsPanel;
import com.garvozo.factorypmi.designer.projectproperties.ClientPollingPropsPanel;
import com.garvozo.factorypmi.designer.projectproperties.ClientUIPropsPanel;
import com.garvozo.factorypmi.designer.projectproperties.DesignerWindowEditPropsPanel;
import com.garvozo.factorypmi.designer.projectproperties.VisionCategory;
import com.garvozo.factorypmi.designer.property.configurators.BindingContext;
import com.garvozo.factorypmi.designer.property.configurators.CellUpdateBindingConfigurator;
import com.garvozo.factorypmi.designer.property.configurators.ConfiguratorMultiplexor;
import com.garvozo.factorypmi.designer.property.configurators.DBBrowserConfigurator;
import com.garvozo.factorypmi.designer.property.configurators.DynamicDataConfigurator;
import com.garvozo.factorypmi.designer.property.configurators.DynamicOptsDialog;
import com.garvozo.factorypmi.designer.property.configurators.ExpressionConfigurator;
import com.garvozo.factorypmi.designer.property.configurators.ExtensibleBindingConfigurator;
import com.garvozo.factorypmi.designer.property.configurators.IndirectTagBindingConfigurator;
import com.garvozo.factorypmi.designer.property.configurators.NamedQueryConfigurator;
import com.garvozo.factorypmi.designer.property.configurators.SQLConfigurator;
import com.garvozo.factorypmi.designer.property.configurators.SetToConstantConfigurator;
import com.garvozo.factorypmi.designer.property.configurators.SimpleBoundColorConfigurator;
import com.garvozo.factorypmi.designer.property.configurators.SimpleBoundPropertyConfigurator;
import com.garvozo.factorypmi.designer.property.configurators.SimpleBoundTagConfigurator;
import com.garvozo.factorypmi.designer.property.configurators.TagHistoryConfigurator;
import com.garvozo.factorypmi.designer.scripteditor.ClientEventScriptNode;
import com.garvozo.factorypmi.designer.scripteditor.ClientScriptEditor;
import com.garvozo.factorypmi.designer.search.ClientScriptSearchProvider;
import com.garvozo.factorypmi.designer.search.InstanceCache;
import com.garvozo.factorypmi.designer.search.TemplateCursor;
import com.garvozo.factorypmi.designer.search.VisionSearchCategories;
import com.garvozo.factorypmi.designer.search.VisionSearchProvider;
import com.garvozo.factorypmi.designer.search.WindowCursor;
import com.garvozo.factorypmi.designer.tools.templatebrowser.TemplateBrowser;
import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.factorypmi.designer.xmlserialization.BasicContainerDelegate;
import com.garvozo.factorypmi.designer.xmlserialization.ColorStateDelegate;
import com.garvozo.factorypmi.designer.xmlserialization.DefaultComponentDelegate;
import com.garvozo.factorypmi.designer.xmlserialization.InteractionDescriptorDelegate;
import com.garvozo.factorypmi.designer.xmlserialization.LayoutConstraintsDelegate;
import com.garvozo.factorypmi.designer.xmlserialization.ProjectTagDelegate;
import com.garvozo.factorypmi.designer.xmlserialization.ShapeComponentDelegate;
import com.garvozo.factorypmi.designer.xmlserialization.TableDelegate;
import com.garvozo.factorypmi.designer.xmlserialization.WindowDelegate;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.launch.GatewayAddress;
import com.garvozo.ignition.client.sqltags.impl.SubManagerAdapter;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.client.util.gui.paints.PatternPaint;
import com.garvozo.ignition.client.util.gui.paints.RelativeLinearGradientPaint;
import com.garvozo.ignition.client.util.gui.paints.RelativeRadialGradientPaint;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.tags.config.EditRights;
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.util.ProjectUtil;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.DefaultObjectSerializationDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.findreplace.SearchObjectCursor;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.AbstractDesignerModuleHook;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.SaveContext;
import com.garvozo.ignition.designer.model.menu.JMenuMerge;
import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.FolderNode;
import com.garvozo.ignition.designer.project.CreateResourceDialog;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.project.ResourceNotFoundException;
import com.garvozo.ignition.designer.scripteditor.ScriptSearchManager;
import com.garvozo.ignition.designer.tags.tree.nodes.VisionProjectTagProviderNode;
import com.garvozo.ignition.gateway.project.ResourceFilter;
import com.garvozo.vision.api.client.VisionWindowListener;
import com.garvozo.vision.api.client.binding.BindingType;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;
import com.garvozo.vision.api.client.components.model.TopLevelContainer;
import com.garvozo.vision.api.client.components.shapes.AbstractVisionShape;
import com.garvozo.vision.api.client.components.shapes.PathBasedVisionShape;
import com.garvozo.vision.api.designer.NotBindableException;
import com.garvozo.vision.api.designer.VisionDesignerInterface;
import com.garvozo.vision.api.designer.dragdrop.WindowDropHandler;
import com.jidesoft.action.CommandBar;
import com.jidesoft.docking.DockableFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.beans.FeatureDescriptor;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Fields other than the static map, the dialog cache, the drop-handler list, the logger and the
 * listener are null until startup runs. Callers that reach getMenu, getFrames, getNavUtil or the
 * window-creation methods earlier will fail on those nulls.
 */
@SuppressWarnings({"unchecked", "unchecked"})
public class VisionDesignerImpl extends AbstractDesignerModuleHook
        implements VisionDesignerInterface {

    // Serves as the id of both menu merges built in Handler. ProjectChangeHandler also compares it
    // against a resource type's module id to ignore other modules' resources.
    public static final String MODULE_ID = "com.garvozo.vision";

    // Maps the binding-type string of a BindingConfiguration to the configurator class whose
    // static bind method applies it. It is filled once in the static initializer and only read by
    // configureBinding, where an unknown key becomes an IllegalArgumentException.
    private static Map<String, Class> BINDING_FACTORIES;
    // Created in startup. getMenu, getModuleMenu and getFrames read its fields directly, so they
    // need startup to have run.
    private Handler handler;
    // Caches at most one binding dialog per dialog type. createOptsDialog fills it lazily, and
    // shutdown clears it so the dialogs are not reused afterwards.
    private EnumMap<OptsDialogType, DynamicOptsDialog> optsDialogMap = new EnumMap<>(OptsDialogType.class);

    // Each value picks a configurator set in createOptsDialog. The first word of the name governs
    // which database-backed configurators are offered, and the second word matches the property
    // kind: dataset, colour (paint) or any other type.
    private enum OptsDialogType{
        LEGACY_DATASET_DIALOG,
        EDGE_DATASET_DIALOG,
        NORMAL_DATASET_DIALOG,
        LEGACY_COLOR_DIALOG,
        EDGE_COLOR_DIALOG,
        NORMAL_COLOR_DIALOG,
        LEGACY_NORMAL_DIALOG,
        EDGE_NORMAL_DIALOG,
        NORMAL_NORMAL_DIALOG
    }

    static {
        // Both bundles register under the "fpmi" prefix, one resolved relative to this class and
        // one through its class loader. The replacement lets bundle strings carry the FACTORYPMI
        // token, which is swapped for the localized fpmi.FactoryPMI.Name text.
        BundleUtil.get().addBundle("fpmi", VisionDesignerImpl.class, "fpmi_designer");
        BundleUtil.get().addBundle("fpmi", VisionDesignerImpl.class.getClassLoader(), "fpmi_client");
        BundleUtil.get().addReplacement("FACTORYPMI", BundleUtil.i18n("fpmi.FactoryPMI.Name"));


        // Keys must equal the values BindingConfiguration.getBindingType returns. Each class must
        // declare a public static bind(BindingContext, X) where X is exactly the runtime class of
        // the configuration passed in. Otherwise configureBinding reports that the factory does
        // not accept that configuration.
        BINDING_FACTORIES = new HashMap<>();
        BINDING_FACTORIES.put("tag", SimpleBoundTagConfigurator.class);
        BINDING_FACTORIES.put("indirect-tag", IndirectTagBindingConfigurator.class);
        BINDING_FACTORIES.put("expression", ExpressionConfigurator.class);
        BINDING_FACTORIES.put("property", SimpleBoundPropertyConfigurator.class);
        BINDING_FACTORIES.put("property-colormap", SimpleBoundColorConfigurator.class);
        BINDING_FACTORIES.put("tag-history", TagHistoryConfigurator.class);
        BINDING_FACTORIES.put("sql", SQLConfigurator.class);
        BINDING_FACTORIES.put("sql-browse", DBBrowserConfigurator.class);
        BINDING_FACTORIES.put("named-query", NamedQueryConfigurator.class);
        BINDING_FACTORIES.put("cell", CellUpdateBindingConfigurator.class);
        BINDING_FACTORIES.put("extensible", ExtensibleBindingConfigurator.class);
    }

    private Logger log = Logger.getLogger("Vision.DesignerModule");

    private DesignerContext context;
    private ExtensibleBindingManager extensibleBindingManager;
    private DesignerPrefs currentPrefs;
    private FPMIApp root;
    private WindowWorkspace workspace;
    private ClientScriptEditor scriptEditor;
    private WindowFolderNode rootWindowNode;
    private TemplateFolderNode rootTemplateNode;
    private PaletteImpl palette;
    private TemplateBrowser templateBrowser;

    private VisionSearchProvider windowSearchProvider, templateSearchProvider;

    private List<WindowDropHandler> dropHandlers = new ArrayList<>();

    private DesignableProjectListener listener = new DesignableProjectListener();

    // Order matters here. context is assigned first because every later step reads it, the Handler
    // is built before the app root, and the root exists before the palette and workspace. The
    // workspace must be registered and the browser nodes created before the resource listeners are
    // added, so that change events find them. Any exception from createRoot escapes and aborts
    // startup.
    @Override
    public void startup(DesignerContext designerContext, LicenseState activationState) throws Exception  {
        context = designerContext;
        currentPrefs = new DesignerPrefs();
        extensibleBindingManager = new ExtensibleBindingManager();

        // The Handler constructor builds the actions, both menus and the ClientScriptEditor from
        // context, so it cannot be created before context is set.
        handler = new Handler();

        // Registers the bean-info package and the project-property panels used to edit Vision
        // settings, including client general, launch, login, permissions, polling and UI, plus the
        // designer window-edit panel.
        context.addBeanInfoSearchPath("com.garvozo.factorypmi.designer.beaninfo");
        context.addPropertyEditor(VisionCategory.class);
        context.addPropertyEditor(DesignerWindowEditPropsPanel.class);
        context.addPropertyEditor(ClientGeneralPropsPanel.class);
        context.addPropertyEditor(ClientLaunchPropsPanel.class);
        context.addPropertyEditor(ClientLoginPropsPanel.class);
        context.addPropertyEditor(ClientPermissionsPropsPanel.class);
        context.addPropertyEditor(ClientPollingPropsPanel.class);
        context.addPropertyEditor(ClientUIPropsPanel.class);

        // Creates the FPMIApp and registers it as the shared instance. On first use it may also
        // create the client-tag resource in the project, so it needs the project available through
        // context.
        createRoot();

        // Reads the stored WindowEditProps resource, or creates a default one, and copies it into
        // currentPrefs. A failure is only logged, so startup continues with the defaults
        // DesignerPrefs was built with.
        try {
            WindowEditProps designerProps = (WindowEditProps) ProjectUtil.decodeOrCreate(WindowEditProps.RESOURCE_TYPE, context.createDeserializer(), WindowEditProps.class, context.getProject());
            currentPrefs.apply(designerProps);
        }
        catch (Exception ex) {
            log.error("Error loading designer props.", ex);
        }

        palette = new PaletteImpl(this);
        workspace = new WindowWorkspace(this);
        // The listener is attached before setDesignTime(true), so that call already reaches the
        // palette. From then on the palette is enabled exactly while the workspace is in design
        // time.
        workspace.addPropertyChangeListener("designTime", evt -> palette.setEnabled((boolean)evt.getNewValue()));
        workspace.setDesignTime(true);
        FPMISystem.setMode(FPMISystem.Mode.DESIGN);

        // The preference defaults to "true", so the welcome screen opens unless the preference
        // holds some other string. The comparison is exact, so "TRUE" would not open it.
        if ("true".equals(context.getDesignerPrefs().getProperty("vision-open-startup-panel", "true"))) {
            workspace.openWelcomeScreen();
        }

        // The providers built here read rootWindowNode and rootTemplateNode only when their
        // getTopLevelFolderNode is called. Creating them before those fields are assigned a few
        // lines below is therefore fine.
        initSearchProviders();


        context.registerResourceWorkspace(workspace);

        // Kept in fields because getSelectedParentFolder and the two search providers need the
        // window and template roots later.
        rootWindowNode = WindowFolderNode.createRootNode(this);
        rootTemplateNode = TemplateFolderNode.createRootNode(this);

        VisionModuleNode moduleNode = new VisionModuleNode();

        // The Vision node is added to the project browser first, and its children then appear in
        // this order: client event scripts, windows, templates.
        context.getProjectBrowserRoot().addChild(moduleNode);
        moduleNode.addChild(new ClientEventScriptNode(this));
       moduleNode.addChild(rootWindowNode);
        moduleNode.addChild(rootTemplateNode);

        // This listener applies settings and script resources to the app. It is not stored in a
        // field, so removeDesignableProjectListener cannot detach it.
        context.getProject().addProjectResourceListener(new ProjectChangeHandler());

        // Attaches the field-held DesignableProjectListener, which keeps open windows and
        // templates in sync.
        addDesignableProjectListener();

        context.registerSearchProvider(windowSearchProvider);
        context.registerSearchProvider(templateSearchProvider);

        // Adds the client event scripts to the shared script search. The last argument opens the
        // script editor the Handler created when a result is chosen.
        ScriptSearchManager.getInstance().registerSubProvider(
                new ClientScriptSearchProvider(
                        context,
                        "Client Event Scripts",
                        ClientScriptConfig.RESOURCE_TYPE,
                        () -> getClientEventScriptEditor().open()));

        // Handlers registered before startup were not initialized, because addWindowDropHandler
        // saw a null workspace. This deferred loop on the event dispatch thread initializes every
        // handler in the list once the workspace exists.
        EventQueue.invokeLater(() -> {
            for(WindowDropHandler handler: dropHandlers) {
                handler.init(workspace);
            }
        });
    }

    // root, the template browser and the script editor are null-checked because each may never
    // have been created. The workspace is not checked, so shutdown expects startup to have
    // completed.
    @Override
    public void shutdown() {

        if(root != null) {
            root.shutdownDesigner();
        }
        if(templateBrowser != null) {
            templateBrowser.close();
        }


        if(scriptEditor != null) {
            scriptEditor.close();
            scriptEditor.dispose();
        }

        // Drops the cached binding dialogs so a later lookup builds fresh ones.
        optsDialogMap.clear();
        workspace.shutdown();
    }

    // Uses the single listener instance held in the field, so a later
    // removeDesignableProjectListener detaches exactly what this added.
    public void addDesignableProjectListener() {
        context.getProject().addProjectResourceListener(listener);
    }

    public void removeDesignableProjectListener() {
        context.getProject().removeProjectResourceListener(listener);
    }
    
    // Before startup has created the workspace, the handler is only queued, and startup
    // initializes it. Afterwards it is initialized immediately as well as being stored.
    public void addWindowDropHandler(WindowDropHandler handler) {
        dropHandlers.add(handler);
        if(workspace != null) {
            handler.init(workspace);
        }
    }

    // Returns the live list rather than a copy, so changes made through it affect which handlers
    // startup's deferred loop initializes.
    public List<WindowDropHandler> getWindowDropHandlers() {
        return dropHandlers;
    }

    // Maps a resource's type to the bundle key of its export category. The six property resource
    // types share one category key, and any type not listed here falls back to the superclass
    // answer.
    public String getResourceCategoryKey(ProjectResourceId resource) {
        ResourceType type = resource.getResourceType();

        // contains relies on equals between resource types, so a type matches only if it equals
        // one of these six constants.
        Collection<? extends com.garvozo.ignition.common.resourcecollection.ResourceType> props = Arrays.asList(
                GeneralProps.RESOURCE_TYPE,
                LoginProps.RESOURCE_TYPE,
                PollingProps.RESOURCE_TYPE,
                UIProps.RESOURCE_TYPE,
                LaunchProps.RESOURCE_TYPE,
                WindowEditProps.RESOURCE_TYPE
        );

        if (props.contains(type)) {
            return "Exporter.Categories.Properties";
        } else if (WindowInfo.RESOURCE_TYPE.equals(type)) {
            return "fpmi.Exporter.Categories.Windows";
        } else if (TemplateManager.RESOURCE_TYPE.equals(type)) {
            return "fpmi.Exporter.Categories.Templates";
        } else if (ClientScriptConfig.RESOURCE_TYPE.equals(type)) {
            return "Exporter.Categories.Scripts";
        } else if (ProjectTagManager.CLIENT_TAG_RESOURCE_TYPE.equals(type)) {
            return "fpmi.Exporter.Categories.ClientTags";
        } else if (PaletteImpl.PALETTE_RESOURCE_TYPE.equals(type)) {
            return "fpmi.Palette.Export.ItemType";
        } else {
            return super.getResourceCategoryKey(resource);
        }
    }

    // Only resource types that have one fixed display name are handled: client scripts, client
    // tags and the property resources. Windows, templates and anything else fall back to the
    // superclass.
    public String getResourceDisplayName(ProjectResourceId resource) {
        ResourceType type = resource.getResourceType();
        if (ClientScriptConfig.RESOURCE_TYPE.equals(type)) {
            return BundleUtil.i18n("fpmi.Exporter.ResourceName.ClientScripts");
        } else if (ProjectTagManager.CLIENT_TAG_RESOURCE_TYPE.equals(type)) {
            return BundleUtil.i18n("fpmi.Exporter.ResourceName.ClientTags");
        } else if (GeneralProps.RESOURCE_TYPE.equals(type)) {
            return BundleUtil.i18n("fpmi.Exporter.ResourceName.ClientProps");
        } else if (LaunchProps.RESOURCE_TYPE.equals(type)) {
            return BundleUtil.i18n("fpmi.Exporter.ResourceName.LaunchProps");
        } else if (LoginProps.RESOURCE_TYPE.equals(type)) {
            return BundleUtil.i18n("fpmi.Exporter.ResourceName.LoginProps");
        } else if (PollingProps.RESOURCE_TYPE.equals(type)) {
            return BundleUtil.i18n("fpmi.Exporter.ResourceName.PollingProps");
        } else if (UIProps.RESOURCE_TYPE.equals(type)) {
            return BundleUtil.i18n("fpmi.Exporter.ResourceName.UIProps");
        } else if (WindowEditProps.RESOURCE_TYPE.equals(type)) {
            return BundleUtil.i18n("fpmi.Exporter.ResourceName.WindowEditProps");
        } else {
            return super.getResourceDisplayName(resource);
        }
    }

    // Returns null for every type other than windows, templates and palettes, so callers must
    // accept a missing icon.
    public Icon getResourceIcon(ProjectResourceId resource) {
        ResourceType type = resource.getResourceType();
        if (WindowInfo.RESOURCE_TYPE.equals(type)) {
            return IconUtil.getIcon("window");
        } else if (TemplateManager.RESOURCE_TYPE.equals(type)) {
            return IconUtil.getIcon("rubberstamp");
        } else if (PaletteImpl.PALETTE_RESOURCE_TYPE.equals(type)) {
            return IconUtil.getIcon("select_objects");
        } else {
            return null;
        }
    }

    // Returns the global merge, which holds the File > New entries. getMenu returns the module's
    // view, project and tools menus. Both read the Handler, so both need startup.
    public MenuBarMerge getModuleMenu() {
        return handler.globalMenu;
    }

    @Override
    public MenuBarMerge getMenu() {
        return handler.menu;
    }

    @Override
    public List<CommandBar> getModuleToolbars() {
        return Collections.emptyList();
    }

    // Returns the Handler's list, which initFrames creates empty.
    @Override
    public List<DockableFrame> getFrames() {
        return handler.frames;
    }

    @Override
    public void notifyActivationStateChanged(LicenseState licenseState) {

    }

    @Override
    public void addWindowListener(VisionWindowListener listener) {
    }

    @Override
    public void removeWindowListener(VisionWindowListener listiner) {
    }

    // Supertype delegates cover subclasses of the given class, while serialization delegates are
    // registered per exact class. For each DefaultObjectSerializationDelegate, the name list
    // chooses which bean properties of that class are written. PathBasedVisionShape receives both
    // the AbstractVisionShape supertype delegate and its own configured ShapeComponentDelegate.
    @Override
    public void configureSerializer(XMLSerializer s) {
        // Registers a PathBasedVisionShape built with a null argument as the clean copy for that
        // class.
        XMLSerializer.setCleanCopy(PathBasedVisionShape.class, new PathBasedVisionShape(null));
        s.addSupertypeDelegate(AbstractVisionShape.class, new ShapeComponentDelegate());
        s.addSupertypeDelegate(JComponent.class, new DefaultComponentDelegate());

        s.addSupertypeDelegate(InteractionDescriptor.class, new InteractionDescriptorDelegate());

        s.addSerializationDelegate(BasicContainer.class, new BasicContainerDelegate());
        s.addSerializationDelegate(ColorState.class, new ColorStateDelegate());
        s.addSerializationDelegate(FPMI_LC.class, new LayoutConstraintsDelegate());
        s.addSerializationDelegate(ProjectTag.class, new ProjectTagDelegate());
        s.addSerializationDelegate(FPMIWindow.class, new WindowDelegate());
        s.addSerializationDelegate(PMITable.class, new TableDelegate());
        s.addSerializationDelegate(PathBasedVisionShape.class, new ShapeComponentDelegate(false, "delegate", "angleRadians"));

        s.addSerializationDelegate(PolygonShape.class, new DefaultObjectSerializationDelegate("star", "vertices", "radius", "startingAngle", "starRadius", "starStartingAngle", "center"));
        s.addSerializationDelegate(ArrowShape.class, new DefaultObjectSerializationDelegate("origin", "length", "angle", "shaftWidth", "headLength", "headWidth", "doubleSided"));

        s.addSerializationDelegate(PatternPaint.class, new DefaultObjectSerializationDelegate("pattern", "width", "height", "background", "foreground"));
        s.addSerializationDelegate(RelativeLinearGradientPaint.class, new DefaultObjectSerializationDelegate("startPoint", "endPoint", "fractions", "colors", "cycleMethod"));
        s.addSerializationDelegate(RelativeRadialGradientPaint.class, new DefaultObjectSerializationDelegate(	"center", "focus", "radiusWidthPoint", "radiusHeightPoint", "fractions", "colors", "cycleMethod"));

        s.addSerializationDelegate(ExtensionFunction.class, new DefaultObjectSerializationDelegate(true, "enabled", "script"));
        s.addSerializationDelegate(NonSerializingDataset.class, new DefaultObjectSerializationDelegate(true, "columnNames", "columnTypes"));
        // Shares the client runtime's class-name resolution with this serializer, so names written
        // here resolve the same way when the client deserializes them.
        ClientContextImpl.configureClassNameResolver(s.getClassNameMap());

        // Stamps every serialized document with the version string registered for the "fpmi"
        // bundle, under the module's version root attribute.
        s.addRootAttribute("com.garvozo.vision.version", BundleUtil.get().getVersion("fpmi").toParseableString());
    }

    @Override
    public void configureDeserializer(XMLDeserializer deserializer) {
        // Configured exactly as the client does, so resources written by either side can be read
        // back in the designer.
        ClientContextImpl.configureDeserializer(deserializer);
    }

    // Runs at the start of a save. It raises the serializing flag, forces design time, lets the
    // workspace commit every open container into the save, and then writes client tags and
    // palettes. notifyProjectSaveDone must follow to lower the flag again.
    @Override
    public void notifyProjectSaveStart(SaveContext save) {
        FPMISystem.setSerializing(true);
        workspace.setDesignTime(true);
        workspace.commitAll(save);

        synchAppToProject(save);
    }

    @Override
    public void notifyProjectSaveDone() {
        // Registers root as the shared FPMIApp instance again before clearing the serializing
        // flag.
        FPMIApp.setInstance(root);
        FPMISystem.setSerializing(false);
    }

    // The two providers differ only in their resource label, their top folder node and the cursor
    // class that walks a window or a template during a search.
    protected void initSearchProviders() {
        this.windowSearchProvider = new VisionSearchProvider(this) {
            @Override
            protected String getResourceType() { return "Windows"; }

            @Override
            protected FolderNode getTopLevelFolderNode() { return rootWindowNode;  }

            @Override
            protected SearchObjectCursor createCursor(ResourcePath rp, InstanceCache cache, TaskProgressListener monitor, int objectCount, Collection<VisionSearchCategories> scopeCategories) {
                return new WindowCursor(rp, cache, monitor, objectCount, scopeCategories);
            }
        };

        this.templateSearchProvider = new VisionSearchProvider(this) {
            @Override
            protected String getResourceType() { return "Templates"; }

            @Override
            protected FolderNode getTopLevelFolderNode() { return rootTemplateNode; }

            @Override
            protected SearchObjectCursor createCursor(ResourcePath rp, InstanceCache cache, TaskProgressListener monitor, int objectCount, Collection<VisionSearchCategories> scopeCategories) {
                return new TemplateCursor(rp, cache, monitor, objectCount, scopeCategories);
            }
        };
    }

    @Override
    public void notifyDesignableContainerClosed(ResourcePath resourcePath) {
        // Both providers are told about every closed container; neither call checks whether the
        // path is a window or a template first.
        windowSearchProvider.notifyDesignableContainerClosed(resourcePath);
        templateSearchProvider.notifyDesignableContainerClosed(resourcePath);
    }

    // Replaces only the reference. Objects that startup already built from the previous context
    // keep using it.
    public void setContext(DesignerContext context) {
        this.context = context;
    }

    public DesignableProject getProject() {
        return context.getProject();
    }

    public FPMIApp getRoot() {
        return root;
    }

    public Handler getHandler() {
        return handler;
    }

    public ClientScriptEditor getClientEventScriptEditor() {
        return scriptEditor;
    }
    
    // The app is created and has its client-tag resource ensured before it is assigned to root and
    // made the shared instance. When the window cache is empty, the minimum size is set to
    // 800x600, which newMainWindow and newDockedWindow then use as default window sizes.
    private void createRoot() throws Exception {
        FPMIApp app = FPMIApp.createApp(context, null);
        handleProjectTagRootUpgrade(app);
        root = app;
        FPMIApp.setInstance(root);
        if (root.getWindowCache().getWindowCount() == 0) {
            root.setMinSize(new Dimension(800, 600));
        }


        // Starts the designer-side runtime with the gateway's time zone, so the designer works in
        // the gateway's zone rather than the local machine's.
        root.startupDesigner(GatewayConnectionManager.getInstance().getGatewayTimeZone());
    }
    
    /**
     * Creates the client tag resource when the project has none yet, then registers the client tag provider.
     */
    private void handleProjectTagRootUpgrade(FPMIApp root) throws Exception {
        // A null resource id means the project has no client-tag resource yet. The current root
        // tag folder is serialized into a new resource at the client-tag root path, and its id is
        // stored on the tag manager so this branch is skipped on later startups.
        if (root.getProjectTags().getResourceId() == null) {
            DesignableProject proj = context.getProject();
            ProjectResource resource = ProjectResource.newBuilder()
                    .setProjectName(proj.getName())
                    .setResourcePath(ProjectTagManager.CLIENT_TAG_RESOURCE_TYPE.rootPath())
                    .setApplicationScope(4)
                    .putData(serializeProjectResource(root.getProjectTags().getRoot()))
                    .build();

            proj.createResource(resource);

            root.getProjectTags().setResourceId(resource.getResourceId());
        }

        // The "client" tag provider is registered on every startup, whether or not the resource
        // was just created. It allows full edit rights but only folders and the client tag type.
        context.getTagManager().addClientTagProvider(new SubManagerAdapter(root.getProjectTags(),
                new TagProviderProps.Builder()
                        .name("client")
                        .desc(BundleUtil.i18n("fpmi.ProjectTagManager.Description"))
                        .editRights(EditRights.allRights())
                        .allowedTypes(TagTypeDescriptor.FOLDER, VisionProjectTagProviderNode.CLIENT_TAG_TYPE)
                        .attribute(4)
                        .build()));
    }

    // This and the other short overloads pass a no-op consumer, so all creation paths end in the
    // dialog-based overload.
    public void addNewTemplate(ResourcePath parentFolder, int width, int height) {
        addNewTemplate(parentFolder, width, height, ignore -> {});
    }

    // Builds an unsaved VisionTemplate named "New Template" with the requested size. The Handler's
    // action calls this with 200x200.
    public void addNewTemplate(ResourcePath parentFolder, int width, int height, Consumer<ResourcePath> onAfter) {
        VisionTemplate template = new VisionTemplate();
        template.setName("New Template");
        template.setSize(width, height);

        addNewTemplate(parentFolder, template, onAfter);
    }

    public void addNewTemplate(ResourcePath parentFolder, VisionTemplate template) {
        addNewTemplate(parentFolder, template, ignore -> {});
    }

    // A null parentFolder places the template at the template root. The builder serializes twice:
    // first the template component into bytes held by a TemplateInfo, then that TemplateInfo as
    // the resource data. Checked exceptions are rethrown as RuntimeException because the builder
    // lambda cannot throw them.
    public void addNewTemplate(ResourcePath parentFolder, VisionTemplate template, Consumer<ResourcePath> onFinished) {
        context.getStatusBar().setMessage(BundleUtil.i18n("fpmi.Actions.NewWindow.StatusMsg"), true);

        CreateResourceDialog.newBuilder()
                .setContext(context)
                .setFolder(parentFolder == null ? TemplateManager.RESOURCE_TYPE.rootPath() : parentFolder)
                .setNoun("Template")
                .setDefaultName(template.getName())
                .setResourceBuilder(builder -> {
                    try {
                        byte[] bytes = context.createSerializer().serializeBinary(template, true);
                        TemplateInfo ti = new TemplateInfo();
                        ti.setSerializedBytes(bytes);
                        byte[] tiBytes = serializeProjectResource(ti);
                        builder.setApplicationScope(4)
                                .putData(tiBytes);
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                })
                .setOnAfterCreated(path -> {
                    workspace.openTemplate(path);
                    context.getStatusBar().clearMessage();
                    onFinished.accept(path);
                })
                .buildAndDisplay();
    }

    public void newMainWindow(ResourcePath folder) {
        newMainWindow(folder, ignore -> {});
    }

    // The default width is 790 and the height is Math.round(790 * 0.75f), which is 593. With the
    // 800x600 minimum that createRoot sets for a project without windows, the window becomes
    // 800x600 instead.
    public void newMainWindow(ResourcePath folder, Consumer<ResourcePath> onFinished) {
        FPMIWindow window = new FPMIWindow("Main Window");

        int width = 790;
        int height = Math.round(width * 0.75f);

        // Use the app's minimum size as the default size when one is set.
        if (root != null && root.getMinSize().width > 0 && root.getMinSize().height > 0) {
            width = root.getMinSize().width;
            height = root.getMinSize().height;
        }

        window.setSize(width, height);
        // The window cannot be maximized by the user but opens maximized. The display policies are
        // set to 2, where docked windows use 1.
        window.setMaximizable(false);
        window.setStartMaximized(true);
        window.setTitlebarDisplayPolicy(2);
        window.setBorderDisplayPolicy(2);

        addNewWindow(folder, window, onFinished);
    }

    public void newDockedWindow(ResourcePath parentFolder) {
        newDockedWindow(parentFolder, ignore -> {});
    }

    // The dock options panel is built before the dialog and read inside the builder. The builder
    // therefore sees whatever radio button and size the user left selected when confirming.
    public void newDockedWindow(ResourcePath parentFolder, Consumer<ResourcePath> onFinished) {
        // indexed by dock position: 1 north, 2 east, 3 west, 4 south
        JRadioButton[] radios = new JRadioButton[5];
        radios[1] = new JRadioButton("North", true);
        radios[4] = new JRadioButton("South", false);
        radios[2] = new JRadioButton("East", false);
        radios[3] = new JRadioButton("West", false);
        ButtonGroup group = new ButtonGroup();
        for (int i = 1; i < 5; i++) {
            group.add(radios[i]);
        }
        // Sets the dock size: it starts at 125 px, steps by 25 and is limited to the range 20 to
        // 9999.
        JSpinner size = new JSpinner(new SpinnerNumberModel(125, 20, 9999, 25));
        // Columns alternate between fixed 2px gaps and content, so each header spans a gap and a
        // content column. The radio buttons form a compass: North above, West and East on one row,
        // and South below, with the size spinner beside North.
        JPanel options = new JPanel(new MigLayout("", "[2px!][][2px!][]"));
        options.add(new HeaderLabel("Dock Position"), "spanx 2");
        options.add(new HeaderLabel("Window Size"), "spanx 2, wrap u");
        options.add(radios[1], "skip 1, ax 50%");
        options.add(size, "skip 1, split");
        options.add(new JLabel("px"), "wrap u");
        options.add(radios[3], "skip 1, split, gapright 20");
        options.add(radios[2], "wrap 0");
        options.add(radios[4], "skip 1, ax 50%");

        CreateResourceDialog.newBuilder()
                .setContext(context)
                .setFolder(parentFolder == null ? WindowInfo.RESOURCE_TYPE.rootPath() : parentFolder)
                .setNoun("Docked Window")
                .setDefaultName("Docked Window")
                .setExtraComponent(options)
                .setResourceBuilder(builder -> {
                    try {
                        // Position 1 is the fallback. Because the ButtonGroup holds all four
                        // buttons and North starts selected, exactly one button is normally
                        // selected and the loop stops at it.
                        int side = 1;
                        for (int i = 1; i < 5; i++) {
                            if (radios[i].isSelected()) {
                                side = i;
                                break;
                            }
                        }
                        // default docked window size
                        int width = 750;
                        int height = 550;
                        // use the app's minimum size if available
                        if (root.getMinSize() != null) {
                            if (root.getMinSize().width > 0) {
                                width = root.getMinSize().width;
                            }
                            if (root.getMinSize().height > 0) {
                                height = root.getMinSize().height;
                            }
                        }
                        // unless the user has picked a size as part of dialog.
                        // width for side dock, height for top or bottom.
                        if (side == 2 || side == 3) {
                            // SpinnerNumberModel built from int values returns Integer, so this
                            // cast unboxes it.
                            width = (int) size.getValue();
                        } else {
                            height = (int) size.getValue();
                        }
                        FPMIWindow window = new FPMIWindow("Docked Window");
                        window.setSize(width, height);
                        window.setDockPosition(side);
                        window.setTitlebarDisplayPolicy(1);
                        window.setBorderDisplayPolicy(1);
                        byte[] bytes = context.createSerializer().serializeBinary(window, true);
                        WindowInfo wi = new WindowInfo();
                        wi.setSerializedCode(bytes);
                        byte[] wiBytes = serializeProjectResource(wi);
                        builder.setApplicationScope(4)
                                .putData(wiBytes);
                    }
                    catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                })
                .setOnAfterCreated(path -> {
                    // Like addNewWindow, this opens the window by the created resource's folder
                    // path, whereas templates are opened by the resource path itself.
                    workspace.openWindow(path.getFolderPath());
                    context.getStatusBar().clearMessage();
                    onFinished.accept(path);
                })
                .buildAndDisplay();
    }

    public void newPopupWindow(ResourcePath parentFolder) {
        // Popup windows are 796x516 and placed on layer 1. Both overloads build the same window
        // and differ only in the callback.
        FPMIWindow newWindow = new FPMIWindow("Popup");
        newWindow.setSize(796, 516);
        newWindow.setLayer(1);

        addNewWindow(parentFolder, newWindow, p -> {});
    }

    public void newPopupWindow(ResourcePath parentFolder, Consumer<ResourcePath> onFinished) {
        FPMIWindow newWindow = new FPMIWindow("Popup");
        newWindow.setSize(796, 516);
        newWindow.setLayer(1);

        addNewWindow(parentFolder, newWindow, onFinished);
    }

    public void addNewWindow(ResourcePath parentFolder, FPMIWindow newWindow) {
        addNewWindow(parentFolder, newWindow, ignore -> {});
    }

    // All window-creation paths end here. The window component is serialized into a WindowInfo,
    // which is then serialized as the resource data.
    public void addNewWindow(ResourcePath parentFolder, FPMIWindow newWindow, Consumer<ResourcePath> onFinished) {
        context.getStatusBar().setMessage(BundleUtil.i18n("fpmi.Actions.NewWindow.StatusMsg"), true);

        // Evaluated once, before the dialog is shown. If the project has no window resources at
        // that moment, the new window is marked to open on start.
        final boolean firstWindow = context.getProject().getResourcesOfType(WindowInfo.RESOURCE_TYPE).isEmpty();

        CreateResourceDialog.newBuilder()
                .setContext(context)
                .setFolder(parentFolder == null ? WindowInfo.RESOURCE_TYPE.rootPath() : parentFolder)
                .setNoun("Window")
                .setDefaultName(newWindow.getName())
                .setResourceBuilder(builder -> {
                    try {
                        byte[] bytes = context.createSerializer().serializeBinary(newWindow, true);
                        WindowInfo wi = new WindowInfo();
                        wi.setWindowName(newWindow.getName());
                        wi.setOpenOnStart(firstWindow); // open the first window by default
                        wi.setSerializedCode(bytes);
                        byte[] wiBytes = serializeProjectResource(wi);
                        builder.setApplicationScope(4)
                                .putData(wiBytes);
                    }
                    catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                })
                .setOnAfterCreated(path -> {
                    workspace.openWindow(path.getFolderPath());
                    context.getStatusBar().clearMessage();
                    onFinished.accept(path);
                })
                .buildAndDisplay();
    }

    // Returns null when nothing under the window root is selected, and callers pass that straight
    // on, so creation falls back to the window root folder.
    public ResourcePath getSelectedWindowFolder() {
        return getSelectedParentFolder(rootWindowNode);
    }

    public ResourcePath getSelectedTemplateFolder() {
        return getSelectedParentFolder(rootTemplateNode);
    }

    // TreePath.isDescendant also returns true for the root itself, so selecting the root folder
    // yields its path. From the selected node it walks parents up to the nearest FolderNode; for
    // example, a window selected inside folder A gives A's path. A selection under the other root
    // is not a descendant, which gives null.
    private ResourcePath getSelectedParentFolder(FolderNode rootNode) {
        if (rootNode == null) return null;
        
        TreePath pathToRoot = new TreePath(rootNode.getModel().getPathToRoot(rootNode));
        TreePath path = rootNode.getSelectionModel().getSelectionPath();

        if (path != null && pathToRoot.isDescendant(path)) {
            AbstractNavTreeNode node = (AbstractNavTreeNode) path.getLastPathComponent();
            while (node != null && !(node instanceof FolderNode)) {
                node = node.getParent();
            }

            if (node != null) {
                return ((FolderNode) node).getResourcePath();
            }
        }
        return null;
    }
    
    // Returns only the window root; the template root is reached through
    // getSelectedTemplateFolder.
    public WindowFolderNode getRootFolderNode() {
        return rootWindowNode;
    }

    // A fresh serializer is configured through the context for each call and holds this one object
    // as its root. Any SerializationException reaches the caller.
    public byte[] serializeProjectResource(Object obj) throws SerializationException {
        XMLSerializer serializer = context.createSerializer();
        serializer.addObject(obj);

        return serializer.serializeBinary(true);
    }

    @Override
    public void addExtensibleBindingType(BindingType binding) {
        extensibleBindingManager.addExtensibleBindingType(binding);
    }

    @Override
    public com.garvozo.vision.api.client.binding.BindingType getBindingType(String bindingTypeKey) {
        return extensibleBindingManager.getBindingType(bindingTypeKey);
    }

    @Override
    public NavUtilities getNavUtil() {
        // Delegates to the designer app's adapter context, so it needs root to exist.
        return root.getAdapterContext().getNavUtil();
    }

    @Override
    public NavUtilities getNavUtil(String desktopHandle) {
        // Only the "primary" handle is supported in the designer. Any other value, including null,
        // throws IllegalStateException.
        if ("primary".equals(desktopHandle)) {
            return getNavUtil();
        } else {
            throw new IllegalStateException("Secondary desktops only available in the client.");
        }
    }

    @Override
    public WindowUtilities getGuiUtil() {
        return root.getAdapterContext().getGuiUtil();
    }

    @Override
    public WindowUtilities getGuiUtil(String desktopHandle) {
        // Applies the same rule as getNavUtil: "primary" returns the one designer instance, and
        // any other handle throws.
        if ("primary".equals(desktopHandle)) {
            return getGuiUtil();
        } else {
            throw new IllegalStateException("Secondary desktops only available in the client.");
        }
    }

    public Collection<BindingType> getExtensibleBindings() {
        return extensibleBindingManager.getExtensibleBindings();
    }

    // If saving the client tags fails, the save is aborted and the method returns before any
    // palette is written. clearModified runs only after a successful write, so the tags are
    // written again on the next save. Example for the palettes: if "A" and "B" were stored and the
    // user removed "B", this save rewrites A and deletes B.
    private void synchAppToProject(SaveContext save) {
        DesignableProject project = getProject();

        if (root.getProjectTags().isModified()) {
            try {
                byte[] data = serializeProjectResource(root.getProjectTags().getRoot());

                project.createOrModify(ProjectTagManager.CLIENT_TAG_RESOURCE_TYPE.rootPath(),
                                       builder -> builder.setApplicationScope(4)
                                                         .putData(data));

                root.getProjectTags().clearModified();
            } catch (Exception ex) {
                save.abort(ex);

                return;
            }
        }


        // Collects the names of the current palettes so that the stored palette resources missing
        // from it can be deleted below. Two palettes with the same name map to the same path, and
        // the later one is written last.
        Set<String> paletteNames = new HashSet<>();
        palette.getCustomPalettes().forEach(customPalette -> {
            paletteNames.add(customPalette.getName());
            ResourcePath path = PaletteImpl.PALETTE_RESOURCE_TYPE.subPath(customPalette.getName());
            project.createOrModify(path, builder -> {
                try {
                    builder.setApplicationScope(2)
                            .putData(serializeProjectResource(customPalette));
                } catch (SerializationException e) {
                    // A palette that fails to serialize is only logged and does not abort the
                    // save.
                    log.warn("Unable to serialize custom palette.", e);
                }
            });
        });

        // Deletes stored palettes whose names no longer belong to a current palette.
        // ResourceNotFoundException is ignored because the resource is already gone.
        project.getResourcesOfType(PaletteImpl.PALETTE_RESOURCE_TYPE)
               .stream()
               .filter(resource -> !paletteNames.contains(resource.getResourceName()))
               .forEach(resource -> {
                   try {
                       project.deleteResource(resource.getResourceId());
                   } catch (ResourceNotFoundException e) {
                   }
               });
    }

    @Override
    public PaletteImpl getPalette() {
        return palette;
    }

    @Override
    public void addNewWindow(ResourcePath parentFolder, int width, int height, Consumer<ResourcePath> onAfter) {
        // Used by the interface's size-based creation; the window is named "Window" and keeps the
        // defaults of the other window settings.
        FPMIWindow newWindow = new FPMIWindow("Window");
        newWindow.setSize(width, height);

        addNewWindow(parentFolder, newWindow, onAfter);
    }

    @SuppressWarnings("unchecked")
    public String[] getRoles(Component parent) throws com.garvozo.ignition.client.gateway_interface.GatewayException {
        // Asks the gateway interface for "Users.getRoles" with an empty string argument. A null
        // reply becomes an empty array instead of an exception.
        Collection<String> roles = (Collection<String>) GatewayConnectionManager.getInstance().getGatewayInterface()
                .invoke("Users.getRoles", "");
        return roles == null ? new String[0] : roles.toArray(new String[0]);
    }

    /** Creates an equivalent copy of the component via serialization round-trip. */
    @Override
    public Component cloneComponent(Component comp) {
        // The clone comes from a full binary round trip through this module's serializer and
        // deserializer. Each warning is shown to the user, and the first root object is returned.
        // On a SerializationException the error is shown and null is returned.
        XMLSerializer serializer = context.createSerializer();
        serializer.addObject(comp);

        try {
            byte[] bytes = serializer.serializeBinary(false);
            XMLDeserializer deserializer = context.createDeserializer();
            // Inside this block the name context refers to the deserialization result, which hides
            // the designer context field.
            DeserializationContext context = deserializer.deserializeBinary(bytes);
            context.getWarnings().forEach(ErrorUtil::showError);
            List<Object> ret = context.getRootObjects();
            return (Component)ret.get(0);
        } catch (SerializationException e) {
            ErrorUtil.showError(e);
            return null;
        }
    }

    @Override
    public DesignerPrefs getCurrentPrefs() {
        return currentPrefs;
    }

    @Override
    public WindowWorkspace getWorkspace() {
        return workspace;
    }

    public void setWorkspace(WindowWorkspace workspace) {
        this.workspace = workspace;
    }

    @Override
    public DesignerContext getDesignerContext() {
        return context;
    }




    // The checks run in this order: the component must sit inside a TopLevelContainer, that
    // container must be open in the workspace, and the property must exist. Each failure throws
    // IllegalArgumentException. A property flagged as not bindable throws NotBindableException.
    // The dialog is then chosen by the property's type.
    @Override
    public void openBindingDialog(Component component, String propertyName) throws NotBindableException {
        TopLevelContainer parent = (TopLevelContainer)IgnitionSwingUtilities.getAncestorOfClass(
                TopLevelContainer.class, component);

        if(parent == null) {
            throw new IllegalArgumentException("Cannot open bindings for orphaned component.");
        }

        if(!workspace.isOpen(parent)) {
            throw new IllegalArgumentException("Cannot open bindings for component whose parent window isn't open for design.");
        }

        FeatureDescriptor prop = BindUtilities.getFeatureDescriptor(component, propertyName);
        if(prop == null) {
            throw new IllegalArgumentException("Component " + component + " doesn't have a property named: \"" +
                    propertyName + "\"");
        }

        // Boolean.TRUE.equals treats a missing attribute, or any value other than TRUE, as
        // bindable.
        if(Boolean.TRUE.equals(prop.getValue("not-bindable"))) {
            throw new NotBindableException(String.format("Dynamic binding not allowed for property \"%s\".",
                    prop.getDisplayName()));
        }

        DynamicOptsDialog dlg = getOrCreateOptsDialog(BindUtilities.getPropertyType(prop), component, propertyName);

        dlg.showDialog(this, component, propertyName);
    }

    // createOptsDialog stores each new dialog in the map itself, so the second request for a type
    // reuses the first dialog. The same dialog instance serves every component of that type, and
    // showDialog is given the current component each time.
    private DynamicOptsDialog getOrCreateOptsDialog(Class type, Component component, String propertyName){
        OptsDialogType dialogType = getDialogType(type, component, propertyName);
        DynamicOptsDialog dlg = optsDialogMap.get(dialogType);
        if (dlg == null) {
            dlg = createOptsDialog(dialogType);
        }
        return dlg;
    }

    private OptsDialogType getDialogType(Class type, Component component, String propertyName) {
        // On non-Edge editions the check short-circuits, so isDBBound and its cast to JComponent
        // only run on Edge. There the database options stay visible if the property already has a
        // database binding; for example, an Edge dataset property without one gets
        // EDGE_DATASET_DIALOG.
        boolean showDBOptions = !PlatformEdition.isEdge() || BindUtilities.isDBBound((JComponent) component, propertyName);

        // Dataset is tested before Paint. Every other property type, including ones that are
        // neither, falls into the last branch.
        if(Dataset.class.isAssignableFrom(type)) {
            if(showDBOptions) {
                return OptsDialogType.LEGACY_DATASET_DIALOG;
            }else{
                return OptsDialogType.EDGE_DATASET_DIALOG;
            }
        } else if(java.awt.Paint.class.isAssignableFrom(type)) {
            if(showDBOptions) {
                return OptsDialogType.LEGACY_COLOR_DIALOG;
            }else{
                return OptsDialogType.EDGE_COLOR_DIALOG;
            }

        } else {
            if(showDBOptions) {
                return OptsDialogType.LEGACY_NORMAL_DIALOG;
            }else{
                return OptsDialogType.EDGE_NORMAL_DIALOG;
            }
        }

    }

    // Every dialog starts with the same four configurators: constant, tag, indirect tag and
    // expression. The switch then appends more per type, and list order is the order passed to the
    // multiplexor. For example, EDGE_COLOR_DIALOG ends with 5 configurators and
    // LEGACY_DATASET_DIALOG with 11. The Edge variants leave out the named-query, database-browse
    // and SQL configurators.
    private DynamicOptsDialog createOptsDialog(OptsDialogType dialogType){
        List<DynamicDataConfigurator> configurators = new ArrayList<> ();
        configurators.add(new SetToConstantConfigurator());
        configurators.add(new SimpleBoundTagConfigurator());
        configurators.add(new IndirectTagBindingConfigurator());
        configurators.add(new ExpressionConfigurator());

        switch (dialogType){
            case LEGACY_DATASET_DIALOG:
                configurators.add(new TagHistoryConfigurator());
                configurators.add(new SimpleBoundPropertyConfigurator());
                configurators.add(new NamedQueryConfigurator());
                configurators.add(new DBBrowserConfigurator());
                configurators.add(new SQLConfigurator());
                configurators.add(new CellUpdateBindingConfigurator());
                configurators.add(new ExtensibleBindingConfigurator());
                break;
            case EDGE_DATASET_DIALOG:
                configurators.add(new TagHistoryConfigurator());
                configurators.add(new SimpleBoundPropertyConfigurator());
                configurators.add(new CellUpdateBindingConfigurator());
                configurators.add(new ExtensibleBindingConfigurator());
                break;
            case NORMAL_DATASET_DIALOG:
                configurators.add(new TagHistoryConfigurator());
                configurators.add(new SimpleBoundPropertyConfigurator());
                configurators.add(new NamedQueryConfigurator());
                configurators.add(new CellUpdateBindingConfigurator());
                configurators.add(new ExtensibleBindingConfigurator());
                break;
            case NORMAL_COLOR_DIALOG:
                configurators.add(new SimpleBoundColorConfigurator());
                configurators.add(new NamedQueryConfigurator());
                break;
            case LEGACY_NORMAL_DIALOG:
                configurators.add(new SimpleBoundPropertyConfigurator());
                configurators.add(new NamedQueryConfigurator());
                configurators.add(new DBBrowserConfigurator());
                configurators.add(new SQLConfigurator());
                break;
            case LEGACY_COLOR_DIALOG:
                configurators.add(new SimpleBoundColorConfigurator());
                configurators.add(new NamedQueryConfigurator());
                configurators.add(new DBBrowserConfigurator());
                configurators.add(new SQLConfigurator());
                break;
            case EDGE_COLOR_DIALOG:
                configurators.add(new SimpleBoundColorConfigurator());
                break;
            case EDGE_NORMAL_DIALOG:
                configurators.add(new SimpleBoundPropertyConfigurator());
                break;
            case NORMAL_NORMAL_DIALOG:
            default:
                configurators.add(new SimpleBoundPropertyConfigurator());
                configurators.add(new NamedQueryConfigurator());
        }
        ConfiguratorMultiplexor mplex = new ConfiguratorMultiplexor(configurators);
        // The dialog is parented to the designer frame and cached under its type before it is
        // returned.
        DynamicOptsDialog dlg = new DynamicOptsDialog(context.getFrame(), mplex);
        optsDialogMap.put(dialogType, dlg);
        return dlg;
    }

    @Override
    public boolean configureBinding(
            Component component,
            String property,
            BindingConfiguration configuration) throws Exception {

        // The key selects the configurator class, for example "expression" selects
        // ExpressionConfigurator, whose bind method then receives the new BindingContext and this
        // configuration.
        Class configuratorClass = BINDING_FACTORIES.get(configuration.getBindingType());
        if(configuratorClass == null) {
            throw new IllegalArgumentException("Binding type \"" + configuration.getBindingType() +
                    "\" not recognized.");
        }

        BindingContext bindContext = BindingContext.create(context, component, property);
        try {
            // getMethod matches parameter types exactly, so bind must declare the configuration's
            // runtime class, not a supertype. Invoking with a null target requires bind to be
            // static.
            Method bindMethod = configuratorClass.getMethod("bind", BindingContext.class, configuration.getClass());
            return (boolean)bindMethod.invoke(null, bindContext, configuration);
        } catch (NoSuchMethodException ex) {
            throw new IllegalArgumentException(
                    "Binding factory \"" + configuratorClass.getSimpleName() +
                    "\" does not accept configurations of this type");
        } catch (InvocationTargetException ex) {
            // Exceptions thrown inside bind are unwrapped and rethrown as they are, while Errors
            // stay wrapped in the InvocationTargetException.
            if(ex.getTargetException() instanceof Exception) {
                throw (Exception)ex.getTargetException();
            } else {
                throw ex;
            }
        }
    }

    // Holds the module's actions, menus and frames, plus the client-launch process support. The
    // constructor is private, so only startup creates it.
    public class Handler {
        // file menu
        Action newPopupWindow;
        Action newMainWindow;
        Action newDockedWindow;
        Action newTemplate;
        // project menu
        Action clientEventScripts;
        // tools menu
        Action launchWindowed;
        Action launchFullScreen;
        // view menu
        Action welcomeScreen;

        Action templateBrowserAction;

        // Menus
        MenuBarMerge globalMenu;
        MenuBarMerge menu;

        List<DockableFrame> frames;

        /**
         * The actions must exist before either menu is built, because the menus add the action
         * objects. initFrames creates the script editor stored in the outer class.
         */
        private Handler() {

            initActions();
            initGlobalMenu();
            initMenu();
            initFrames();
        }

        /**
         * The frame list stays empty with a capacity of 1. Creating the script editor here means
         * getClientEventScriptEditor returns null until the Handler exists.
         */
        private void initFrames() {
            frames = new ArrayList<>(1);
            scriptEditor = new ClientScriptEditor(context);
        }

        /**
         * Only File > New is merged globally, holding the main, popup, docked and template
         * creation actions in that order.
         */
        private void initGlobalMenu() {
            globalMenu = new MenuBarMerge(MODULE_ID);
            JMenuMerge file = new JMenuMerge("file");

            JMenuMerge fileNew = new JMenuMerge("new");
            fileNew.add(20000, newMainWindow);
            fileNew.add(20000, newPopupWindow);
            fileNew.add(20000, newDockedWindow);
            fileNew.add(20000, newTemplate);
            file.add(0,fileNew);
            globalMenu.add(Integer.MIN_VALUE, file);
        }

        /**
         * View receives the welcome screen, Project receives client event scripts, and Tools
         * receives a Launch submenu with windowed and full-screen entries plus the template
         * browser. Each menu gets an explicit position value when it is added.
         */
        private void initMenu() {
            menu = new MenuBarMerge(MODULE_ID);

            JMenuMerge view = new JMenuMerge("view");
            view.add(100, welcomeScreen);
            menu.add(-Integer.MAX_VALUE + 1  , view);

            JMenuMerge project = new JMenuMerge("project");
            project.add(500, clientEventScripts);

            JMenuMerge tools = new JMenuMerge("tools");
            JMenuMerge launchMenu = new JMenuMerge("launch", "fpmi.Actions.Launch.SubMenuName");
            launchMenu.add(launchWindowed);
            launchMenu.add(launchFullScreen);
            tools.add(30000, launchMenu);
            tools.add(templateBrowserAction);

            menu.add(Integer.MAX_VALUE - 100, tools);
            menu.add(-Integer.MAX_VALUE + 2, project);
        }

        /**
         * Each creation action reads the nav-tree selection when it is clicked, so new items land
         * in the folder selected at that moment, or in the root folder when none is selected.
         */
        private void initActions() {
            newPopupWindow = new BaseAction("fpmi.Actions.NewWindow", VectorIcons.get("window-popup")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    newPopupWindow(getSelectedWindowFolder());
                }
            };

            newMainWindow = new BaseAction("fpmi.Actions.NewMainWindow", VectorIcons.get("window-main")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    newMainWindow(getSelectedWindowFolder());
                }
            };

            newDockedWindow = new BaseAction("fpmi.Actions.NewDockedWindow", VectorIcons.get("window-docked")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    newDockedWindow(getSelectedWindowFolder());
                }
            };

            newTemplate = new BaseAction("fpmi.NavTree.Templates.NewTemplate", IconUtil.getRootIconScaled("nav/templates.png", 16)) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    addNewTemplate(getSelectedTemplateFolder(), 200, 200);
                }
            };

            welcomeScreen = new BaseAction("fpmi.Actions.WelcomeScreen", VectorIcons.get("welcome")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    workspace.openWelcomeScreen();
                }
            };

            templateBrowserAction = new BaseAction("fpmi.Actions.OpenCloudTemplatesBrowser", VectorIcons.get("cloud-templates")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    openTemplateBrowser();
                }
            };

            launchWindowed = new BaseAction("fpmi.Actions.Launch.Windowed", IconUtil.getIcon("launch_webstart")) {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    handleLaunch(false);
                }
            };



            launchFullScreen = new BaseAction("fpmi.Actions.Launch.FS", IconUtil.getIcon("launch_fullscreen")) {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    handleLaunch(true);
                }
            };

            clientEventScripts = new BaseAction("fpmi.Actions.ClientEvents", IconUtil.getRootIconScaled("nav/event-scripts-client.png", 16)) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    getClientEventScriptEditor().open();
                }
            };
        }

        /**
         * Builds the command line for a separate client JVM that uses this process's java.home and
         * the gateway cache's launchclient.jar. The heap defaults to 64M and 256M unless
         * javaws.sr.memory.init or .max is set and non-empty. Gateway addresses are numbered from
         * 0, so two addresses produce ...addr.0= and ...addr.1=. The Java2D and screen properties
         * are forwarded only when set, and the last argument names the windowed or full-screen
         * bootstrap class.
         */
        private void handleLaunch(Boolean fullScreen) {
            String os = System.getProperty("os.name");
            boolean isWindows = os.toLowerCase().contains("windows");
            boolean isOsx = os.toLowerCase().contains("os x");
            List<String> params = new ArrayList<>();
            String initialHeapSize = System.getProperty("javaws.sr.memory.init");
            if (initialHeapSize == null || initialHeapSize.isEmpty()) {
                initialHeapSize = "64M";
            }
            String maxHeapSize = System.getProperty("javaws.sr.memory.max");
            if (maxHeapSize == null || maxHeapSize.isEmpty()) {
                maxHeapSize = "256M";
            }

            String javaExec;
            // On non-Windows systems the command starts with nohup and uses the java binary
            // without the .exe suffix.
            if (!isWindows) {
                params.add("nohup");
                javaExec = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            } else {
                javaExec = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java.exe";
            }
            int gatewayAdd = 0;
            params.add(javaExec);
            params.add("-classpath");
            params.add(context.getLaunchContext().getGwCacheDir() + File.separator + "launchclient.jar");
            for (GatewayAddress address : context.getLaunchContext().getGatewayAddresses()) {
                params.add("-Djavaws.sr.gateway.addr." + (gatewayAdd++) + "=" + address.toParseableString());
            }
            params.add("-Djavaws.sr.scope=C");
            params.add("-Djavaws.sr.launchts=" + System.getProperty("javaws.sr.launchts"));
            params.add("-Djavaws.sr.main=com.garvozo.factorypmi.application.runtime.ClientLaunchHook");
            params.add("-Djavaws.sr.platform.edition=" + context.getLaunchContext().getPlatformEdition());
            params.add("-Xms" + initialHeapSize);
            params.add("-Xmx" + maxHeapSize);
            // On macOS the dock name becomes the project name. The icon is copied from the
            // classpath only if the launcher data folder exists and has no icon yet, and a failed
            // copy is ignored.
            if (isOsx) {
                File clientLauncherData = new File(System.getProperty("user.home") + "/.ignition/clientlauncher-data");
                File visionIcon = new File(clientLauncherData, "VisionIcon.png");
                if (clientLauncherData.exists() && ! visionIcon.exists()) {
                    try {
                        FileUtils.copyInputStreamToFile(
                                VisionDesignerImpl.class.getResourceAsStream("/images/ignition.png"),
                                visionIcon);
                        params.add("-Xdock:icon=\"" + visionIcon.getAbsolutePath());
                    } catch (IOException ignored) {}
                }
                params.add("-Xdock:name=" + context.getProject().getName());
            }

            if (System.getProperty("sun.java2d.d3d") != null) {
                params.add("-Dsun.java2d.d3d=" + System.getProperty("sun.java2d.d3d"));
            }
            if (System.getProperty("sun.java2d.noddraw") != null) {
                params.add("-Dsun.java2d.noddraw=" + System.getProperty("sun.java2d.noddraw"));
            }
            params.add("-Djavaws.sr.project=" + context.getProject().getName());

            if (System.getProperty("javaws.sr.screen") != null) {
                params.add("-Djavaws.sr.screen=" + System.getProperty("javaws.sr.screen"));
            }


            if (fullScreen) {
                params.add("com.garvozo.ignition.client.launch.BootstrapSwingFS");
            } else {
                params.add("com.garvozo.ignition.client.launch.BootstrapSwing");
            }

            if (!isWindows) {
                params.add("&");
            }
            // Builds the argument array passed to exec and a space-joined copy of it that is used
            // only for debug logging.
            String[] paramArr = new String[params.size()];
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < params.size(); i++) {
                buffer.append(params.get(i) + " ");
                paramArr[i] = params.get(i);
                log.debug(paramArr[i]);
            }
            String finishedParams = buffer.toString();
            log.debug("Starting client with the following parameters:" + finishedParams);
            // The process starts on its own thread, and a task scheduled 5 seconds later checks
            // it. A null process means exec failed and nothing more is done. If exitValue throws
            // because the process is still running, that counts as success. Only an exit code
            // above zero logs the error-stream text; for example, exit code 1 within 5 seconds
            // logs that code and the stderr output.
            ExecRunnable exec = new ExecRunnable(paramArr);
            exec.start();
            context.getExecutionManager().executeOnce(() -> {
                Process p = exec.getProcess();
                if (p == null) {
                    return; // the process could not be started
                }
                int exitValue = -1;
                try {
                    exitValue = p.exitValue();
                } catch(IllegalThreadStateException exception) {
                    log.debug("Project launched successfully: " + exception.getMessage());
                }
                if(exitValue > 0) {
                    InputStream is = p.getErrorStream();
                    try {
                        String result = IOUtils.toString(is);
                        log.error(String.format("Java process launch failed with error code %s: %s",
                                                         p.exitValue(), result));
                    } catch (IOException e) {
                        log.error(String.format("Java process launch failed with error code %s:no other information is available",
                                                p.exitValue()));
                    } finally {
                        IOUtils.closeQuietly(is); // avoid resource leak
                    }
                }
            }, 5, TimeUnit.SECONDS);

        }

        /**
         * Despite its name, this returns the popup window action.
         */
        public Action getNewWindowAction() {
            return newPopupWindow;
        }

        public Action getNewMainWindowAction() {
            return newMainWindow;
        }

        public Action getNewDockedWindowAction() {
            return newDockedWindow;
        }

        public Action getTemplateBrowserAction() {
            return templateBrowserAction;
        }

        /**
         * The browser is created on first use and reused afterwards; shutdown closes it if it
         * exists.
         */
        public void openTemplateBrowser() {
            if(templateBrowser == null) {
                templateBrowser = new TemplateBrowser(VisionDesignerImpl.this);
            }

            templateBrowser.open();
        }


        /**
         * Runs Runtime.exec with the prepared argument array on a separate thread. p stays null
         * when exec throws IOException, and the scheduled check in handleLaunch relies on that.
         */
        private class ExecRunnable extends Thread {
            StreamRedirectHandler std;
            StreamRedirectHandler err;
            private String[] parameters;
            private Process p;

            public ExecRunnable(String[] parameters) {
                this.parameters = parameters;
            }

            public Process getProcess() {
                return p;
            }

            @Override
            public void run() {
                try {
                    p = Runtime.getRuntime().exec(parameters);
                    std = new StreamRedirectHandler(p.getInputStream(), false);
                    err = new StreamRedirectHandler(p.getErrorStream(), true);

                } catch(IOException ioe) {
                    log.error("IOException thrown in ExternalExecutable", ioe);
                } finally {
                    if (std != null) {
                        IOUtils.closeQuietly(std.getReader()); // avoid resource leak
                    }
                    if (err != null) {
                        IOUtils.closeQuietly(err.getReader()); // avoid resource leak
                    }
                }
            }
        }

        /**
         * When run, copies the stream line by line to System.err or System.out according to the
         * flag, until the stream ends, then closes the reader. An IOException ends the copying
         * without any report.
         */
        private class StreamRedirectHandler extends Thread {
            BufferedReader reader;
            boolean errorStream;

            public StreamRedirectHandler(InputStream stream, boolean isErrorStream) {
                reader = new BufferedReader(new InputStreamReader(stream));
                this.errorStream = isErrorStream;
            }

            @Override
            public void run() {
                try {
                    String line;
                    PrintStream out;

                    if (errorStream) {
                        out = System.err;
                    } else {
                        out = System.out;
                    }

                    while ((line = reader.readLine()) != null) {
                        out.println(line);
                    }

                    reader.close();
                } catch (IOException e) {

                }
            }

            public BufferedReader getReader() {
                return reader;
            }
        }
    }

    // Applies this module's created or modified resources to the running designer. The module-id
    // filter drops resources from other modules that reach the listener.
    private class ProjectChangeHandler implements ProjectResourceListener {

        /**
         * These settings types are applied to the app root by reflection. WindowEditProps and
         * client scripts have their own branches in updateResource.
         */
        private final Set<ResourceType> rootSettingsProperties =
                ImmutableSet.of(GeneralProps.RESOURCE_TYPE, UIProps.RESOURCE_TYPE, PollingProps.RESOURCE_TYPE);



        @Override
        public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
            // Resources are handled one at a time, and updateResource catches every exception, so
            // one bad resource does not stop the rest.
            resources.stream()
                    .map(ChangeOperation.CreateResourceOperation::getResource)
                    .filter(r -> MODULE_ID.equals(r.getResourceType().getModuleId()))
                    .forEach(this::updateResource);
        }



        @Override
        public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
            resources.stream()
                    .map(ChangeOperation.ModifyResourceOperation::getResource)
                    .filter(r -> MODULE_ID.equals(r.getResourceType().getModuleId()))
                    .forEach(this::updateResource);
        }

        @Override
        public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> signatures) {

        }

        /**
         * Picks a branch by resource type: root settings, window-edit preferences or client
         * scripts. Other types are ignored. Each failure is shown in an error dialog instead of
         * being thrown.
         */
        void updateResource(ProjectResource resource) {
            if (rootSettingsProperties.contains(resource.getResourceType())) {
                try {
                    // Decoded as a plain Object, so the decoded class must have a public
                    // apply(FPMIApp) method. Otherwise the NoSuchMethodException ends up in the
                    // error dialog.
                    Object o = ResourceUtil.decodeOrCreate(resource, context.createDeserializer(), Object.class, null);
                    Method apply = o.getClass().getMethod("apply", FPMIApp.class);
                    apply.invoke(o, root);
                } catch (Exception ex) {
                    ErrorUtil.showError(ex);
                }
            } else if (WindowEditProps.RESOURCE_TYPE.equals(resource.getResourceType())) {
                try {
                    WindowEditProps props = (WindowEditProps) ResourceUtil.decodeOrCreate(resource, context.createDeserializer(), WindowEditProps.class, null);
                    getCurrentPrefs().apply(props);
                } catch (Exception ex) {
                    ErrorUtil.showError(ex);
                }
            } else if (ClientScriptConfig.RESOURCE_TYPE.equals(resource.getResourceType())) {
                try {
                    ClientScriptConfig cnfg = (ClientScriptConfig) ResourceUtil.decodeOrCreate(resource, context.createDeserializer(), ClientScriptConfig.class, null);
                    root.setScriptConfig(cnfg, false);
                } catch (Exception ex) {
                    ErrorUtil.showError(ex);
                }
            }
        }

        @Nonnull
        @Override
        public ResourceFilter getResourceFilter() {
            // Only window-edit preferences and client-script resources are registered for this
            // listener.
            return ResourceFilter.newBuilder()
                    .addResourceType(WindowEditProps.RESOURCE_TYPE)
                    .addResourceType(ClientScriptConfig.RESOURCE_TYPE)
                    .build();
        }
    }

    // Keeps the windows and templates open in the workspace in step with project changes. It is
    // held in a field so the add and remove methods act on the same instance.
    private class DesignableProjectListener implements ProjectResourceListener {

        @Override
        public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
            updateResources(resources);
        }

        @Override
        public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
            updateResources(resources);
        }

        /**
         * Each deleted path's open container is marked with COMMIT_HINT set to FALSE before it is
         * closed. The root is told about deleted windows, and then root.updateResources runs once
         * with all deletions. A failure there is shown to the user.
         */
        @Override
        public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> signatures) {
            signatures.forEach(op -> {
                ResourcePath path = op.getResourceId().getResourcePath();
                TopLevelContainer container = workspace.findDesignableContainer(path);

                if (container != null) {
                    container.putClientProperty(WindowWorkspace.COMMIT_HINT, Boolean.FALSE);
                    workspace.closeDesignable(container);
                }

                if (WindowInfo.RESOURCE_TYPE.equals(path.getResourceType())) {
                    root.notifyWindowDeleted(path);
                }
            });

            try {
                root.updateResources(signatures, null);
            } catch (Exception e) {
                ErrorUtil.showError("Error updating in Vision", e);
            }
        }

        /**
         * Containers that changed are closed before root.updateResources and reopened afterwards.
         * Templates reopen by resource path and windows by folder path. A changed folder that is
         * open is closed but not reopened. For example, a modified window that is open is closed,
         * the app is updated, and the window is reopened with its new content.
         */
        public void updateResources(List<? extends ChangeOperation> changes) {
            // Pull only containers from the changed resources list.
            List<ProjectResource> designables = changes
                    .stream()
                    .map(ChangeOperation::getResourceFromChange)
                    .filter(Objects::nonNull)
                    .filter(r -> WindowInfo.RESOURCE_TYPE.equals(r.getResourceType()) ||
                                 TemplateManager.RESOURCE_TYPE.equals(r.getResourceType()))
                    .collect(Collectors.toList());

            try {
                // Close open containers that changed, then reopen them once the app is updated.
                List<ProjectResource> reopen = new ArrayList<>();

                for (ProjectResource r : designables) {
                    TopLevelContainer container = workspace.findDesignableContainer(r.getResourcePath());
                    if (container != null) {
                        if (!r.isFolder()) {
                            reopen.add(r);
                        }
                        container.putClientProperty(WindowWorkspace.COMMIT_HINT, Boolean.FALSE);
                        workspace.closeDesignable(container);
                    }
                }

                // Receives every change, not only the window and template ones filtered above.
                root.updateResources(changes, null);

                for (ProjectResource r : reopen) {
                    ResourceType type = r.getResourceType();
                    if (TemplateManager.RESOURCE_TYPE.equals(type)) {
                        workspace.openTemplate(r.getResourcePath());
                    } else if (WindowInfo.RESOURCE_TYPE.equals(type)) {
                        workspace.openWindow(r.getFolderPath());
                    }
                }
            } catch (Exception e) {
                // A single try covers closing, updating and reopening, so a failure ends the
                // remaining steps and is reported once.
                ErrorUtil.showError("Error updating resources in the Vision module", e);
            }
        }
    }
}
