/*
 * Hosts the designer's tabbed editing area for windows and templates: each open container sits in
 * a DesignPanel, and the generic designable machinery asks the inner Delegate for geometry, hit
 * testing, moves, scaling and undo records, all expressed in FPMILayout bounds. The inner Handler
 * owns the menu and toolbar actions and re-enables them whenever the selection or design-time flag
 * changes. init builds the pieces in a fixed order: delegate and tools, then Handler, then the
 * dockable frames, then menus and toolbars that reference both. Closing runs onBeforeClose, which
 * settles a commit decision in the COMMIT_HINT client property and takes a thumbnail, then
 * onClose, which saves through saveContainer, createInfoWrapper and
 * serializeTopLevelContainerInfoBase. Binding spotlights and dependency arrows are painted on the
 * panel's interaction layers from flags held in the current designer prefs.
 */
package com.garvozo.factorypmi.designer.workspace;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Iterators;
import com.garvozo.factorypmi.application.FPMIApp;
import com.garvozo.factorypmi.application.FPMISystem;
import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.WindowInitializer;
import com.garvozo.factorypmi.application.binding.Adapter;
import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.InteractionDescriptor;
import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.components.BasicContainer;
import com.garvozo.factorypmi.application.components.overlay.OverlayUtility;
import com.garvozo.factorypmi.application.components.template.TemplateHolder;
import com.garvozo.factorypmi.application.components.template.VisionTemplate;
import com.garvozo.factorypmi.application.components.util.FPMILayout;
import com.garvozo.factorypmi.application.model.TemplateInfo;
import com.garvozo.factorypmi.application.model.TemplateManager;
import com.garvozo.factorypmi.application.model.TemplateNotFoundException;
import com.garvozo.factorypmi.application.model.TopLevelContainerInfoBase;
import com.garvozo.factorypmi.application.model.WindowCloser;
import com.garvozo.factorypmi.application.model.WindowInfo;
import com.garvozo.factorypmi.application.model.WindowOpener;
import com.garvozo.factorypmi.designer.eventhandling.ComponentScriptEditor;
import com.garvozo.factorypmi.designer.eventhandling.ExtensionFunctionNode;
import com.garvozo.factorypmi.designer.i18n.search.ComponentTranslationPanel;
import com.garvozo.factorypmi.designer.model.CustomizerAction;
import com.garvozo.factorypmi.designer.model.CustomizerMenu;
import com.garvozo.factorypmi.designer.model.DesignerPrefs;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.model.navtree.ComponentNode;
import com.garvozo.factorypmi.designer.palette.views.CollapsiblePanePalette;
import com.garvozo.factorypmi.designer.palette.views.TabbedPanePalette;
import com.garvozo.factorypmi.designer.property.MultiBeanInfo;
import com.garvozo.factorypmi.designer.property.propertytable.PropertyTablePanel;
import com.garvozo.factorypmi.designer.tools.ComponentSecurityPanel;
import com.garvozo.factorypmi.designer.workspace.color.FillAndStrokePane;
import com.garvozo.factorypmi.designer.workspace.tools.ArrowTool;
import com.garvozo.factorypmi.designer.workspace.tools.EllipseTool;
import com.garvozo.factorypmi.designer.workspace.tools.EyedropperTool;
import com.garvozo.factorypmi.designer.workspace.tools.GradientTool;
import com.garvozo.factorypmi.designer.workspace.tools.InstantiationTool;
import com.garvozo.factorypmi.designer.workspace.tools.LineTool;
import com.garvozo.factorypmi.designer.workspace.tools.PathEditorTool;
import com.garvozo.factorypmi.designer.workspace.tools.PencilTool;
import com.garvozo.factorypmi.designer.workspace.tools.PolygonTool;
import com.garvozo.factorypmi.designer.workspace.tools.RectangleTool;
import com.garvozo.factorypmi.designer.workspace.tools.WindowScaleControls;
import com.garvozo.factorypmi.designer.workspace.undo.UndoConvertToContainer;
import com.garvozo.factorypmi.designer.workspace.undo.UndoGroup;
import com.garvozo.factorypmi.designer.workspace.undo.UndoRotation;
import com.garvozo.factorypmi.designer.workspace.undo.UndoUngroup;
import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.action.StateChangeAction;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.client.util.gui.Later;
import com.garvozo.ignition.client.util.gui.color.picker.ColorSlider;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.PersistentProperties;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceBuilder;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.designable.DefaultDesignableWorkspace;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.DesignableDelegate;
import com.garvozo.ignition.designer.designable.DesignableWorkspaceAdapter;
import com.garvozo.ignition.designer.designable.Guide;
import com.garvozo.ignition.designer.designable.IDesignTool;
import com.garvozo.ignition.designer.designable.IGridSettings;
import com.garvozo.ignition.designer.designable.ISelectionControl;
import com.garvozo.ignition.designer.designable.JComponentItemDelegate;
import com.garvozo.ignition.designer.designable.controls.AbstractSelectionControls;
import com.garvozo.ignition.designer.designable.tools.SelectionTool;
import com.garvozo.ignition.designer.designable.tools.ZOrderComparator;
import com.garvozo.ignition.designer.gui.AbstractDiagnosticAction;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.DesignerToolbar;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.i18n.DesignerLocalizationManager;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspaceFrame;
import com.garvozo.ignition.designer.model.SaveContext;
import com.garvozo.ignition.designer.model.menu.JMenuMerge;
import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.project.ResourceNotFoundException;
import com.garvozo.vision.api.client.components.model.Bounds2DComponent;
import com.garvozo.vision.api.client.components.model.CustomFunction;
import com.garvozo.vision.api.client.components.model.SelfBinder;
import com.garvozo.vision.api.client.components.model.TopLevelContainer;
import com.garvozo.vision.api.client.components.model.VisionContainer;
import com.garvozo.vision.api.client.components.shapes.AbstractVisionShape;
import com.garvozo.vision.api.client.components.shapes.Paintable;
import com.garvozo.vision.api.client.components.shapes.PathBasedVisionShape;
import com.garvozo.vision.api.client.components.shapes.ShapeGroup;
import com.garvozo.vision.api.designer.beans.ComponentPopupInitializer;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;
import com.garvozo.vision.api.designer.beans.DoubleClickHandler;
import com.jidesoft.action.CommandBar;
import com.jidesoft.action.DockableBarManager;
import com.jidesoft.comparator.AlphanumComparator;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.swing.JideSplitButton;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.BeanInfo;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nonnull;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.RootPaneContainer;
import javax.swing.SpinnerNumberModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Workspace registered under the "windows" key; the inherited openContainers map pairs every open
 * window or template with its DesignPanel, and most methods here iterate over it or look
 * containers up by resource path.
 */
public class WindowWorkspace extends DefaultDesignableWorkspace
{
    /**
     * Returned by getKey so the designer can find this workspace among its other workspaces.
     */
    public static final String WINDOW_WORKSPACE_KEY = "windows";

    /**
     * Client-property key whose Boolean value on a container says whether closing it should save
     * it. A fresh Object is used as the key, so no string-keyed client property can collide with
     * it. Callers such as MultiCloseAction and deleteTopLevelContainer set it before closing;
     * onBeforeClose then writes the final answer back for onClose to read.
     */
    public static final Object COMMIT_HINT = new Object();

    /**
     * Boolean keys in the current designer prefs; the spotlight menu actions write them and
     * paintInteractionLayerLow reads them on every paint.
     */
    private static final String SPOTLIGHT_BINDING = "spotlight.binding";
    private static final String SPOTLIGHT_SCRIPTING = "spotlight.scripting";
    private static final String SPOTLIGHT_INVISIBLE = "spotlight.invisible";


    /**
     * Client-property key under which updateSnapshot stores the scaled thumbnail image, later
     * picked up by saveContainer and written out as thumbnail data.
     */
    private static final String SNAPSHOT_KEY = "fpmi.snapshot";

    /**
     * The anchor colour fills the small dot at a binding's source end, while the other colour
     * draws the connecting line and arrowhead.
     */
    private final static Color DEPENDENCY_ANCHOR_COLOR = new Color(0xAE00FF);
    private final static Color DEPENDENCY_COLOR = new Color(0x8400FF);

    // ------------- tools -------------------
    private static final String SELECTION_TOOL = "selection";
    /**
     * These string keys name the drawing tools in the tools BiMap and in Handler.toolActions; a
     * PathBasedVisionShape whose delegate reports one of them on double-click switches to the
     * matching tool, so the spellings must stay in step.
     */
    private static final String RECTANGLE_TOOL = "rectangle";
    private static final String ELLIPSE_TOOL = "ellipse";
    private static final String ARROW_TOOL = "arrow";
    private static final String PATH_TOOL = "path";
    private static final String POLYGON_TOOL = "polygon";
    private static final String PENCIL_TOOL = "pencil";
    private static final String LINE_TOOL = "line";
    private static final String GRADIENT_TOOL = "gradient";
    private static final String EYEDROPPER_TOOL = "eyedropper";


    /**
     * Checkerboard painted under templates in onEditorPaint so transparent template areas stand
     * out from the editor background; built with size argument 20 from two light colours.
     */
    private static Paint checkeredPaint =
            ColorSlider.createCheckeredPaint(
                    20,
                    TypeUtilities.getColorFromString("#FFFFFF"), // White
                    TypeUtilities.getColorFromString("#DDDDDD")  // Gray
            );

    /**
     * Each array holds four progressively fainter shades of one base colour; paintSpotlight draws
     * them as rings one pixel further out each time, so index 0 forms the innermost ring.
     */
    private static Color[] invisibleSpotlight = createSpotlight(Color.magenta);
    private static Color[] scriptingSpotlight = createSpotlight(new Color(0, 0, 0xCD));
    private static Color[] bindingSpotlight = createSpotlight(new Color(0x22, 0x8B, 0x22));

    /**
     * Set by init before menus and toolbars are built, since those read its action fields; the
     * design-time listener and onCurrentToolChanged also reach into it.
     */
    Handler handler;

    /**
     * Client property holding a panel's zoom level while in preview mode; it is restored when
     * design mode is entered again.
     **/
    private static final String OLD_ZOOM = "OLD_ZOOM";
    /**
     * Fires on the "designTime" property. On entering preview every open panel remembers its zoom
     * in OLD_ZOOM and drops to 100 percent; on returning to design each panel gets its remembered
     * zoom back. Example: a panel at 150 shows at 100 in preview and returns to 150 afterwards.
     */
    private final transient PropertyChangeListener designTimeChangeListener = new PropertyChangeListener()
    {
        public void propertyChange(PropertyChangeEvent evt)
        {
            // The event's new value is cast to Boolean, so the property must carry a non-null
            // Boolean; true means the designer is in design mode.
            boolean designing = (Boolean) evt.getNewValue();

            if (!designing)
            {
                for (DesignPanel panel : WindowWorkspace.this.openContainers.values())
                {
                    panel.putClientProperty(OLD_ZOOM, panel.getZoom());
                    panel.setZoom(100);
                }
            }

            // The global mode is switched between the two zoom passes, so isZoomingEnabled answers
            // for the new mode by the time the toolbar action is updated. The design-mode toggle
            // reads as selected while previewing and swaps to a stop icon then.
            FPMISystem.setMode(designing ? FPMISystem.Mode.DESIGN : FPMISystem.Mode.PREVIEW);
            handler.designMode.setSelected(!designing);
            handler.designMode.putValue(Action.SMALL_ICON, designing ? VectorIcons.get("preview") : VectorIcons.get("controls-stop"));

            // pop
            if (designing)
            {
                for (DesignPanel panel : WindowWorkspace.this.openContainers.values())
                {
                    // Panels opened during preview never stored OLD_ZOOM, so they keep whatever
                    // zoom they have.
                    Integer oldZoom = (Integer) panel.getClientProperty(OLD_ZOOM);
                    if (oldZoom != null)
                    {
                        panel.setZoom(oldZoom);
                    }
                }
            }
        }
    };

    /**
     * Outline shown around the innermost opened group; only updateGroupHighlight installs,
     * replaces or removes it.
     */
    private ExpandedGroupHighlight expandedGroupHighlight = null;

    /**
     * Vision designer facade giving access to the palette, prefs, menu and root application; set
     * before init runs.
     */
    private VisionDesignerImpl context;

    private PropertyTablePanel propertyTablePanel;
    private FillAndStrokePane fillAndStroke;
    private List<ResourceWorkspaceFrame> frames;
    private MenuBarMerge menu;
    private List<CommandBar> toolbars;
    private DesignerToolbar mainToolbar;
    private DesignerToolbar toolToolbar;
    private JideSplitButton customizerButton;
    private JPopupMenu componentPopup;
    private CopyPasteHandler copyPasteHandler;
    private DropHandler dropHandler;
    private LayoutManipulator layoutManipulator;

    /**
     * Client application root that owns the window cache and print utility; init adds it to the
     * root layer and gives it the design-time window opener.
     */
    private FPMIApp root;
    private JLabel mouseLocLabel;
    private JLabel zoomLabel;

    private DesignableDelegate delegate;
    private IGridSettings gridSettings;

    /**
     * Opener installed on root so any window opened through the application becomes a design panel
     * in this workspace instead of a runtime window.
     */
    private WindowOpener opener = new DesigntimeWindowOpener();

    /**
     * Groups opened by double-click, outermost first and innermost last. A group listed here
     * counts as open, so hit testing reaches its children and they can be selected on their own;
     * selecting a container clears the list.
     */
    private LinkedList<VisionContainer> expandedGroupStack = new LinkedList<VisionContainer>();
    /**
     * Two-way map between tool keys and tool instances; the inverse view lets onCurrentToolChanged
     * turn an active tool back into its key. A BiMap rejects a second key for the same instance,
     * so each tool object is registered once.
     */
    private BiMap<String, IDesignTool> tools;
    /**
     * Remembered so openWelcomeScreen can re-select the existing welcome tab instead of adding
     * another.
     */
    private StartupPanel lastStartupPanel;

    /**
     * Scratch rectangle reused across paintSpotlight calls; each call recomputes it from the
     * component bounds before growing it.
     */
    private Rectangle2D spotlightRect;

    /**
     * The superclass is built from the designer context first; context must be stored before init
     * because init reads the root, palette and menu from it.
     */
    public WindowWorkspace(VisionDesignerImpl ctx)
    {
        super(ctx.getDesignerContext());
        context = ctx;
        init();
    }

    /**
     * Builds the four ring colours for one spotlight kind by fading the base colour with factors
     * 0.45, 0.30, 0.20 and 0.10 in that order.
     */
    private static Color[] createSpotlight(Color baseColor)
    {
        return new Color[]{
                DrawingUtilities.fade(baseColor, 0.45f),
                DrawingUtilities.fade(baseColor, 0.30f),
                DrawingUtilities.fade(baseColor, 0.20f),
                DrawingUtilities.fade(baseColor, 0.10f)
        };
    }

    /**
     * Wires the workspace together; the order below matters because later steps read fields filled
     * by earlier ones.
     */
    protected void init()
    {
        // The item delegate must exist before any panel asks for it through getItemDelegate.
        delegate = new Delegate();

        root = context.getRoot();
        copyPasteHandler = new CopyPasteHandler(this);
        dropHandler = new DropHandler(this);
        layoutManipulator = new LayoutManipulator(context);
        gridSettings = new GridSettings(context);

        // The selection tool is registered under its key so its toolbar toggle can be kept in
        // sync; the other tools are created once here and reused each time they are picked.
        tools = HashBiMap.create();
        tools.put(SELECTION_TOOL, getSelectionTool());
        tools.put(RECTANGLE_TOOL, new RectangleTool());
        tools.put(ELLIPSE_TOOL, new EllipseTool());
        tools.put(POLYGON_TOOL, new PolygonTool());
        tools.put(ARROW_TOOL, new ArrowTool());
        tools.put(PATH_TOOL, new PathEditorTool());
        tools.put(PENCIL_TOOL, new PencilTool());
        tools.put(LINE_TOOL, new LineTool());
        tools.put(GRADIENT_TOOL, new GradientTool());
        tools.put(EYEDROPPER_TOOL, new EyedropperTool());

        // Handler must precede initMenuAndToolbar, which places its actions; initFrames must also
        // precede it, because the customizer menu and split button need propertyTablePanel.
        handler = new Handler();

        initFrames();
        initMenuAndToolbar();

        // The design-time opener is set before root joins the root layer, so windows opened from
        // then on go through this workspace.
        root.setWindowOpener(opener);
        rootLayerPanel.add(root);

        // add listeners
        addDesignableWorkspaceListener(new DesignableWorkspaceAdapter()
        {
            // Each closed container drops its undo history, so undo cannot reach components that
            // are no longer shown.
            public void containerClosed(DesignableContainer container)
            {
                if (container != null)
                {
                    UndoManager.getInstance().destroyContext(container);
                }
            }

            public void containerSelected(DesignableContainer container)
            {
                if (container != null)
                {
                    // Switching containers points the undo manager at that container's history and
                    // forgets any opened groups, because they belong to the previous container.
                    UndoManager.getInstance().setSelectedContext(container);
                }
                expandedGroupStack.clear();
                updateGroupHighlight();
            }

            public void itemSelectionChanged(List<JComponent> newSelection)
            {
                if (!newSelection.isEmpty())
                {
                    for (JComponent c : newSelection)
                    {
                        // Walks opened groups from innermost to outermost and removes any that
                        // does not contain the selected component. Example: with [A, B] open and a
                        // child of A outside B selected, B is removed and A stays. With several
                        // selected components a group survives only if it contains all of them.
                        ListIterator<VisionContainer> iter = expandedGroupStack.listIterator(expandedGroupStack.size());
                        while (iter.hasPrevious())
                        {
                            VisionContainer vc = iter.previous();
                            if (!((JComponent) vc).isAncestorOf(c))
                            {
                                iter.remove();
                            }
                        }
                    }
                    // An empty selection leaves the opened-group list and its highlight unchanged.
                    updateGroupHighlight();
                }
            }
        });

        // Template auto-commit and overlay suppression both react to container selection, so they
        // are registered as workspace listeners next to the one above.
        addDesignableWorkspaceListener(new TemplateCommitter());
        addDesignableWorkspaceListener(new TemplateOverlaySuppressor());
        addPropertyChangeListener("designTime", designTimeChangeListener);

        // Picking a palette item arms an instantiation tool for that item; clearing the palette
        // selection returns to the selection tool.
        context.getPalette().getSelectionModel().addChangeListener(e -> {
            if (context.getPalette().isItemSelected())
            {
                setCurrentTool(new InstantiationTool(context, context.getPalette().getSelectedItem()));
            }
            else
            {
                setCurrentTool(getSelectionTool());
            }
        });

        // "(-,-)" is the placeholder updateMouseLocation also uses when the pointer has no valid
        // coordinates.
        mouseLocLabel = new JLabel("(-,-)");
        mouseLocLabel.setName("status-mouse");
        mouseLocLabel.setBorder(BorderFactory.createEtchedBorder());
        mouseLocLabel.setToolTipText(BundleUtil.get().getString("fpmi.MouseLocLabel.Tooltip"));
        zoomLabel = new ZoomIndicator(this);
        zoomLabel.setName("status-zoom");

        // Gives the editor tabs their right-click close menu.
        addMouseListener(new TabPopupMouseListener());
    }

    /**
     * Builds a fresh tab menu on every call so the close lists reflect the panels open right now.
     * "Close others" is disabled when the clicked panel is the only one; "close all" includes the
     * clicked panel.
     */
    protected JPopupMenu getPopupMenu(final DesignPanel panel)
    {

        Action close = new AbstractAction(BundleUtil.i18n("words.close"))
        {
            public void actionPerformed(ActionEvent e)
            {
                close(panel.getDesignable());
            }
        };

        List<DesignPanel> others = new ArrayList<>(openContainers.values());
        others.remove(panel);
        Action closeOthers = new MultiCloseAction("words.closeothers", others);
        closeOthers.setEnabled(!others.isEmpty());

        List<DesignPanel> all = new ArrayList<>(openContainers.values());
        Action closeAll = new MultiCloseAction("words.closeall", all);

        JPopupMenu popupMenu = new JPopupMenu();

        popupMenu.add(close);
        popupMenu.add(closeOthers);
        popupMenu.add(closeAll);
        return popupMenu;
    }

    public void openWelcomeScreen()
    {
        // An earlier welcome tab that is still in the tab set is re-selected; one that was closed
        // is replaced with a new panel inserted at tab index 0.
        if (lastStartupPanel != null && indexOfComponent(lastStartupPanel) != -1)
        {
            setSelectedIndex(indexOfComponent(lastStartupPanel));
        }
        else
        {
            lastStartupPanel = new StartupPanel(context);
            insertTab(BundleUtil.get().getString("words.welcome"), VectorIcons.get("welcome"), lastStartupPanel, null, 0);
        }
    }

    @Override
    public DesignerContext getDesignerContext()
    {
        return designerContext;
    }

    @Override
    public JComponent getWorkspace()
    {
        return rootLayerPanel;
    }

    /**
     * Makes the inherited selection tool a CustomSelectionTool, which supplies this workspace's
     * toolbar layout and window scale controls.
     */
    @Override
    protected IDesignTool newSelectionTool()
    {
        return new CustomSelectionTool();
    }

    @Override
    protected LoggerEx newLogger()
    {
        return LoggerEx.newBuilder().build("vision.Workspace");
    }

    @Override
    public TopLevelContainer getSelectedContainer()
    {
        return (TopLevelContainer) super.getSelectedContainer();
    }

    /**
     * Zoom is only offered in design mode; preview always runs at 100 percent through the
     * design-time listener.
     */
    public boolean isZoomingEnabled()
    {
        return (FPMISystem.getMode() == FPMISystem.Mode.DESIGN);
    }

    //override for conveniences
    @Override
    public TopLevelContainer findDesignableContainer(ResourcePath resourcePath)
    {
        // Narrows the inherited lookup to TopLevelContainer; the cast assumes only windows and
        // templates are ever opened here.
        return (TopLevelContainer) super.findDesignableContainer(resourcePath);
    }

    /**
     * Keeps the drawing-tool toggle buttons and the tool-specific toolbar in step with the active
     * tool. The null check skips work for tool changes before init has built the tool map.
     */
    @Override
    protected void onCurrentToolChanged(IDesignTool oldTool, IDesignTool newTool)
    {
        if (tools != null)
        {
            if (oldTool != null)
            {
                // Tools missing from the map, such as the instantiation tool armed from the
                // palette, give a null key and leave the toggle buttons as they are.
                String toolKey = tools.inverse().get(oldTool);
                if (toolKey != null)
                {
                    StateChangeAction action = handler.toolActions.get(toolKey);
                    if (action != null)
                    {
                        action.setSelected(false);
                    }
                }
            }
            if (newTool != null)
            {
                String toolKey = tools.inverse().get(newTool);
                if (toolKey != null)
                {
                    StateChangeAction action = handler.toolActions.get(toolKey);
                    if (action != null)
                    {
                        action.setSelected(true);
                    }
                }
            }

            // The tool toolbar is emptied and refilled by the new tool's own initializer, then
            // revalidated so the changed button set is laid out and drawn.
            toolToolbar.removeAll();
            if (newTool != null)
            {
                newTool.getToolbarInitializer().initializeToolbar(toolToolbar);
            }
            toolToolbar.revalidate();
            toolToolbar.repaint();
        }
    }

    /**
     * Decides whether a closing container will be saved and returns false to cancel the close. An
     * existing COMMIT_HINT wins; otherwise, when "autocommit" is off, the user is asked yes, no or
     * cancel; with autocommit on and no hint the container is saved.
     */
    @Override
    protected boolean onBeforeClose(DesignableContainer container)
    {
        TopLevelContainer closedWindow = (TopLevelContainer) container;

        //check if a commit hint exists. if not, look up pref
        boolean commit = true;
        // A hint is present when the close was started by MultiCloseAction or
        // deleteTopLevelContainer, which already know the answer.
        Boolean commitHint = (Boolean) closedWindow.getClientProperty(COMMIT_HINT);
        if (commitHint != null)
        {
            commit = commitHint;
        }
        else if (!context.getCurrentPrefs().getBoolean("autocommit"))
        {
            String prompt = BundleUtil.i18n("fpmi.WindowClose.CommitPrompt", closedWindow.getName());
            String title = BundleUtil.i18n("fpmi.WindowClose.CommitPrompt.Title");
            int ret = JOptionPane.showConfirmDialog(this, prompt, title, JOptionPane.YES_NO_CANCEL_OPTION);
            // Cancel or dismissing the dialog aborts the close before any snapshot or shutdown,
            // leaving the container fully open.
            if (ret == JOptionPane.CANCEL_OPTION || ret == JOptionPane.CLOSED_OPTION)
            {
                return false;
            }
            else
            {
                commit = (ret == JOptionPane.YES_OPTION);
            }
        }

        //update the snapshot regardless
        updateSnapshot((JComponent) closedWindow);

        // The snapshot taken just before this needs the container still showing, since
        // updateSnapshot does nothing for hidden components; shutdown and the closed notification
        // come only after the image exists.
        closedWindow.shutdown();
        context.notifyDesignableContainerClosed(closedWindow.getResourcePath());

        // The final decision is stored for onClose, which reads this property instead of asking
        // again.
        closedWindow.putClientProperty(COMMIT_HINT, commit);
        return true;
    }

    @Override
    public void onActivation()
    {
        super.onActivation();
        designerContext.getStatusBar().addDisplay(zoomLabel);
        designerContext.getStatusBar().addDisplay(mouseLocLabel);
    }

    @Override
    public void onDeactivation()
    {
        super.onDeactivation();
        designerContext.getStatusBar().removeDisplay(zoomLabel);
        designerContext.getStatusBar().removeDisplay(mouseLocLabel);
    }

    /**
     * Runs after onBeforeClose has stored COMMIT_HINT; the unboxing relies on that Boolean being
     * present. Saves when requested, reports the elapsed time in the status bar, and releases
     * windows from the window cache.
     */
    @Override
    public void onClose(DesignableContainer container)
    {
        JComponent closedWindow = (JComponent) container;
        String name = closedWindow.getName();
        boolean commit = (Boolean) closedWindow.getClientProperty(COMMIT_HINT);
        long startTime = System.currentTimeMillis();

        if (commit)
        {
            // The wait cursor covers only the save itself.
            CommonUI.setWaitCursor(frame());
            saveContainer(container);
            CommonUI.setDefaultCursor(frame());
        }

        if (commit)
        {
            // The duration spans from method entry through saveContainer, so it measures the whole
            // serialization.
            String duration = FormatUtil.formatDuration(System.currentTimeMillis() - startTime);

            // The noun key is chosen by type, giving either the template or the window noun in the
            // status message.
            String noun = container instanceof VisionTemplate ? "Template" : "Window";
            noun = BundleUtil.get().getString("fpmi." + noun + ".Noun");

            String message = BundleUtil.get().getString("fpmi.Workspace.SerializeDone", noun, name, duration);
            context.getDesignerContext().getStatusBar().setMessage(message, true);
        }

        //release the window from the window cache
        if (container instanceof FPMIWindow)
        {
            // Only FPMIWindows live in the window cache; templates need no release here.
            root.getWindowCache().closeWindow((FPMIWindow) container);
        }
    }

    /**
     * Paints behind the container: for windows, two edges marking the application's minimum size;
     * for templates, the checkerboard over the template's area.
     */
    @Override
    public void onEditorPaint(DesignPanel panel, Graphics graphics)
    {
        Graphics2D g = (Graphics2D) graphics;

        if (panel.getDesignable() instanceof FPMIWindow)
        {
            Dimension minSize = root.getMinSize();
            // A minimum size is drawn only when both dimensions are positive, so an unset or zero
            // size draws nothing.
            if (minSize != null && minSize.height > 0 && minSize.width > 0)
            {
                // The size is converted to panel coordinates so the marker tracks the zoom.
                // Example: a minimum of 800x600 at 50 percent draws the edges at x 400 and y 300.
                minSize = panel.zoom(minSize);

                // draw at zoom level
                Color oldColor = g.getColor();
                g.setColor(Color.LIGHT_GRAY);

                // XOR drawing keeps the marker visible over any content; setPaintMode restores
                // normal painting afterwards.
                g.setXORMode(getBackground());
                GeneralPath path = new GeneralPath();
                // Only the bottom and right edges of the minimum-size box are drawn, meeting at
                // its bottom-right corner.
                path.moveTo(0, minSize.height);
                path.lineTo(minSize.width, minSize.height);
                path.lineTo(minSize.width, 0);
                g.draw(path);

                Font f = getFont();
                g.setFont(f);

                FontMetrics fm = g.getFontMetrics();
                String s = "Minimum Size";
                int w = fm.stringWidth(s);

                // Right-aligns the label 3 pixels inside the corner and lifts the baseline by
                // descent and leading so the text sits above the bottom edge.
                g.drawString(s, minSize.width - w - 3, minSize.height - fm.getDescent() - fm.getLeading());
                g.setColor(oldColor);
                g.setPaintMode();
            }
        }
        else if (panel.getDesignable() instanceof VisionTemplate)
        {
            VisionTemplate template = (VisionTemplate) panel.getDesignable();
            g.setPaint(checkeredPaint);

            // Template width and height are zoomed like the window marker so the checkerboard
            // covers exactly the template's visible area.
            int width = template.getWidth();
            int height = template.getHeight();
            width = panel.zoom(width);
            height = panel.zoom(height);

            g.fillRect(0, 0, width, height);
        }
    }

    @Override
    public Color getEditorBackground()
    {
        return root.getBackground();
    }

    public IGridSettings getGridSettings()
    {
        return gridSettings;
    }

    /**
     * Returns null for an empty selection. When every item has exactly the same class and its bean
     * descriptor names a "right-click-handler", a new popup is built from that handler's actions;
     * otherwise one shared default popup, created on first use, is returned.
     */
    public JPopupMenu getSelectionPopupMenu(List<JComponent> items)
    {
        if (items == null || items.isEmpty()) return null;

        // if same type?
        boolean allOfSameType = true;
        // Classes are compared exactly, so a subclass mixed with its superclass falls through to
        // the default popup.
        Class type = items.get(0).getClass();
        for (int i = 1; i < items.size(); i++)
        {
            if (items.get(i).getClass() != type)
            {
                allOfSameType = false;
                break;
            }
        }

        if (allOfSameType)
        {
            BeanInfo beanInfo = BeanInfoFactory.getBeanInfo(type);
            ComponentPopupInitializer init = (ComponentPopupInitializer) beanInfo.getBeanDescriptor().getValue("right-click-handler");
            if (init != null)
            {
                List<Action> actions = init.getActions(items, this);
                return new ComponentPopup(context, actions);
            }
        }

        if (componentPopup == null)
        {
            componentPopup = new ComponentPopup(context);
        }

        return componentPopup;
    }

    /**
     * Status-bar readout of the pointer position; a negative coordinate means the pointer is
     * outside the content and shows the placeholder.
     */
    public void updateMouseLocation(int x, int y)
    {
        if (x >= 0 && y >= 0)
        {
            mouseLocLabel.setText(String.format("(%d,%d)", x, y));
        }
        else
        {
            mouseLocLabel.setText("(-,-)");
        }
    }

    @Override
    public DesignableDelegate getItemDelegate(DesignableContainer container)
    {
        return delegate;
    }

    /**
     * Controlled by the "container.boundary.enforced" pref, read on every call so changes apply at
     * once.
     */
    @Override
    public boolean restrictMovementToParentBounds()
    {
        return context.getCurrentPrefs().getBoolean("container.boundary.enforced");
    }

    /**
     * Drag and drop decisions are all delegated to the DropHandler built in init.
     */
    @Override
    public int getAcceptableDropActions(DropTargetDragEvent dtde)
    {
        return dropHandler.getAcceptableDropActions(dtde);
    }

    @Override
    public JComponent findDropTarget(List<JComponent> itemsUnderDrop, DropTargetDragEvent dtde)
    {
        return dropHandler.findDropTarget(itemsUnderDrop, dtde);
    }

    @Override
    public boolean handleDrop(Object droppedOn, DropTargetDropEvent event)
    {
        return dropHandler.handleDrop(droppedOn, event);
    }

    /**
     * Acts only on a single selected item. A closed group is opened along with every enclosing
     * group up to the root container; a path-based shape switches to its editing tool; anything
     * else gets its bean's double-click handler or, failing that, its double-click customizer.
     */
    @Override
    public void handleDoubleClick(Point p)
    {
        List<JComponent> items = getSelectedItems();
        if (items.size() == 1)
        {
            JComponent item = items.get(0);
            if (isGroup(item) && !isGroupOpen(item))
            {
                expandedGroupStack.clear();
                JComponent c = item;
                // addFirst while climbing leaves the outermost group first. Example: group G
                // inside group F inside root container R opens as [F, G]; R stops the climb and is
                // not added.
                do
                {
                    expandedGroupStack.addFirst((VisionContainer)c);
                }
                while ((c = (JComponent) c.getParent()) != null && c instanceof VisionContainer && !isRootContainer(c));

                // Clearing the selection lets the next click reach the newly opened group's
                // children.
                setSelectedItems(new JComponent[0]);
                updateGroupHighlight();
                return;
            }

            if (item instanceof PathBasedVisionShape)
            {
                PathBasedVisionShape shape = (PathBasedVisionShape) item;
                // The shape's delegate names the tool key; a key missing from the map leaves the
                // current tool unchanged.
                String toolKey = shape.getDelegate().getToolKey();
                IDesignTool tool = tools.get(toolKey);
                if (tool != null)
                {
                    setCurrentTool(tool);
                }
            }
            else
            {
                BeanInfo beanInfo = BeanInfoFactory.getBeanInfo(item.getClass());
                Object hndlr = beanInfo.getBeanDescriptor().getValue("dbl-click-handler");
                Object customizer = beanInfo.getBeanDescriptor().getValue("dbl-click-customizer");
                // A "dbl-click-handler" takes precedence; the "dbl-click-customizer" value is only
                // used when no handler is declared.
                if (hndlr instanceof DoubleClickHandler)
                {
                    ((DoubleClickHandler) hndlr).onDoubleClick(item, this);
                }
                else if (customizer != null)
                {
                    propertyTablePanel.handleCustomizerAction((String) customizer);
                }
            }
        }
    }

    /**
     * Same lookup as double-click but keyed by "edit-click-handler", with no customizer fallback
     * and no group or shape handling.
     */
    @Override
    public void handleEditClick(Point p)
    {
        List<JComponent> items = getSelectedItems();
        if (items.size() == 1)
        {
            JComponent item = items.get(0);
            BeanInfo beanInfo = BeanInfoFactory.getBeanInfo(item.getClass());
            Object hndlr = beanInfo.getBeanDescriptor().getValue("edit-click-handler");
            if (hndlr instanceof DoubleClickHandler)
            {
                ((DoubleClickHandler) hndlr).onDoubleClick(item, this);
            }
        }
    }

    @Override
    public void paintInteractionLayerLow(Graphics2D g, DesignableContainer container)
    {
        //draws the spotlight outlines around matching components

        VisionContainer rc = getRootContainer(container);

        // The three spotlight flags are read from prefs on each paint, so toggling a menu item
        // shows up on the next repaint.
        boolean invis = getCurrentPrefs().getBoolean(SPOTLIGHT_INVISIBLE);
        boolean scripting = getCurrentPrefs().getBoolean(SPOTLIGHT_SCRIPTING);
        boolean binding = getCurrentPrefs().getBoolean(SPOTLIGHT_BINDING);

        if (invis || scripting || binding)
        {
            //copy graphics and draw spotlights
            Graphics2D sg = (Graphics2D) g.create();
            // The copied Graphics is scaled by the panel zoom, turning a percentage into a factor,
            // e.g. 150 into 1.5, so spotlights drawn in unzoomed component coordinates line up;
            // disposing the copy keeps the scale off the caller's Graphics.
            try
            {
                float zoom = getSelectedDesignPanel().getZoom() / 100F;
                sg.scale(zoom, zoom);

                paintSpotlights(sg, (JComponent) rc, rc, invis, scripting, binding);
            }
            finally
            {
                sg.dispose();
            }
        }
    }

    @Override
    public void paintInteractionLayerHigh(Graphics2D g, DesignableContainer container)
    {
        //draws the binding dependency lines

        DependencyViewMode mode = (DependencyViewMode) getCurrentPrefs().getObject("dependency.view");
        // A null or NONE mode skips all dependency painting.
        if (mode != null && mode != DependencyViewMode.NONE)
        {
            TopLevelContainer window = (TopLevelContainer) container;
            VisionContainer rc = getRootContainer(container);
            List<JComponent> selectedItems = getSelectedItems();

            //copy graphics and draw dependencies
            Graphics2D sg = (Graphics2D) g.create();
            try
            {
                // Lines use the thick stroke with antialiasing on the copy only, so the caller's
                // Graphics keeps its settings.
                sg.setStroke(DrawingUtilities.THICK_LINE);
                sg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                float zoom = getSelectedDesignPanel().getZoom() / 100F;
                sg.scale(zoom, zoom);

                // Walks the whole component tree under the root container, drawing each
                // component's incoming binding lines in window coordinates.
                paintDependenciesDeep(sg, mode, selectedItems, window, rc);
            }
            finally
            {
                sg.dispose();
            }
        }
    }

    public IDesignTool getGradientTool()
    {
        return tools.get(GRADIENT_TOOL);
    }

    public Handler getHandler()
    {
        return handler;
    }

    /**
     * Shuts down every open container and takes the two status-bar readouts off the status bar.
     */
    public void shutdown()
    {
        for (DesignableContainer container : openContainers.keySet())
        {
            ((TopLevelContainer) container).shutdown();
        }

        designerContext.getStatusBar().removeDisplay(mouseLocLabel);
        designerContext.getStatusBar().removeDisplay(zoomLabel);
    }

    /**
     * Reports progress as the fraction done before each container, e.g. 0, 0.25, 0.5 and 0.75 for
     * four open containers. With none open the loop body never runs. Each root layout is validated
     * before committing so saved bounds are current.
     */
    public void commitAll(SaveContext save)
    {
        float total = openContainers.size();
        int i = 0;
        for (DesignableContainer container : openContainers.keySet())
        {
            save.setProgress(i++ / total);
            LayoutManipulator.validateRoot((Component)container);
            commitDesignable(container.getResourcePath());
        }
    }

    // --------------------------------------------
    // --------- Layout and helper methods -------
    // --------------------------------------------
    void initFrames()
    {
        // Builds six dockable frames: two palette views, the property table, component security,
        // component translations and fill-and-stroke. The init mode, side and index values are
        // handed to the docking framework as they stand; only propertyTablePanel and fillAndStroke
        // are kept in fields.
        TabbedPanePalette tabbedPalette = new TabbedPanePalette(context);
        CollapsiblePanePalette collapsiblePalette = new CollapsiblePanePalette(context);

        tabbedPalette.setInitMode(0);
        tabbedPalette.setInitSide(1);
        tabbedPalette.setInitIndex(0);
        tabbedPalette.setTitle(BundleUtil.i18n("fpmi.Designer.Panels.TabbedPalette.Title"));
        tabbedPalette.setTabTitle(BundleUtil.i18n("fpmi.Designer.Panels.TabbedPalette.TabTitle"));
        tabbedPalette.setSideTitle(BundleUtil.i18n("fpmi.Designer.Panels.TabbedPalette.SideTitle"));
        tabbedPalette.putClientProperty("menu.text", BundleUtil.i18n("fpmi.Designer.Panels.TabbedPalette.MenuTitle"));

        collapsiblePalette.setInitMode(4);
        collapsiblePalette.setInitSide(4);
        collapsiblePalette.setTitle(BundleUtil.i18n("fpmi.Designer.Panels.CollapsiblePalette.Title"));
        collapsiblePalette.setTabTitle(BundleUtil.i18n("fpmi.Designer.Panels.CollapsiblePalette.TabTitle"));
        collapsiblePalette.setSideTitle(BundleUtil.i18n("fpmi.Designer.Panels.CollapsiblePalette.SideTitle"));
        collapsiblePalette.putClientProperty("menu.text", BundleUtil.i18n("fpmi.Designer.Panels.CollapsiblePalette.MenuTitle"));
        collapsiblePalette.setPreferredSize(new Dimension(222, 100));

        propertyTablePanel = new PropertyTablePanel(this);
        propertyTablePanel.setInitMode(4);
        propertyTablePanel.setInitSide(8);
        propertyTablePanel.setInitIndex(10);
        propertyTablePanel.setTitle(BundleUtil.i18n("fpmi.Designer.Panels.PropertyTable.Title"));
        propertyTablePanel.setTabTitle(BundleUtil.i18n("fpmi.Designer.Panels.PropertyTable.TabTitle"));
        propertyTablePanel.setSideTitle(BundleUtil.i18n("fpmi.Designer.Panels.PropertyTable.SideTitle"));

        ComponentSecurityPanel componentSecurityPanel = new ComponentSecurityPanel(this);
        componentSecurityPanel.setInitMode(0);
        componentSecurityPanel.setInitSide(8);
        componentSecurityPanel.setInitIndex(10);
        componentSecurityPanel.setTitle(BundleUtil.i18n("fpmi.Designer.Panels.ComponentSecurity.Title"));
        componentSecurityPanel.setTabTitle(BundleUtil.i18n("fpmi.Designer.Panels.ComponentSecurity.TabTitle"));
        componentSecurityPanel.setSideTitle(BundleUtil.i18n("fpmi.Designer.Panels.ComponentSecurity.SideTitle"));

        ComponentTranslationPanel componentTranslationPanel = new ComponentTranslationPanel(this);
        componentTranslationPanel.setInitMode(0);
        componentTranslationPanel.setInitSide(8);
        componentTranslationPanel.setInitIndex(10);
        componentTranslationPanel.setTitle(BundleUtil.i18n("fpmi.Designer.Panels.ComponentTranslations.Title"));
        componentTranslationPanel.setTabTitle(BundleUtil.i18n("fpmi.Designer.Panels.ComponentTranslations.TabTitle"));
        componentTranslationPanel.setSideTitle(BundleUtil.i18n("fpmi.Designer.Panels.ComponentTranslations.SideTitle"));

        fillAndStroke = new FillAndStrokePane(this);
        fillAndStroke.setInitMode(0);
        fillAndStroke.setInitSide(8);
        fillAndStroke.setInitIndex(10);
        fillAndStroke.setTitle(BundleUtil.i18n("fpmi.FillAndStroke.Title"));
        fillAndStroke.setTabTitle(BundleUtil.i18n("fpmi.FillAndStroke.TabTitle"));
        fillAndStroke.setSideTitle(BundleUtil.i18n("fpmi.FillAndStroke.SideTitle"));

        frames = new ArrayList<>(5);
        frames.add(tabbedPalette);
        frames.add(collapsiblePalette);
        frames.add(propertyTablePanel);
        frames.add(componentSecurityPanel);
        frames.add(componentTranslationPanel);
        frames.add(fillAndStroke);
    }

    /**
     * Merges this workspace's items into the designer menu bar and builds three toolbars. Relies
     * on handler and propertyTablePanel already existing; the integer arguments to add are passed
     * to the menu merge as they stand.
     */
    void initMenuAndToolbar()
    {
        menu = context.getMenu();

        JMenuMerge editMenu = new JMenuMerge("edit");
        editMenu.add(-300, handler.duplicate);
        editMenu.add(-300, handler.pasteImmediate);
        editMenu.add(-300, handler.cancelPaste);
        editMenu.add(handler.selectAll);
        editMenu.add(handler.selectSameType);
        editMenu.add(handler.selectSameTypeInWindow);
        editMenu.addSeparator();
        editMenu.add(handler.groupRename);
        menu.add(-2147483647, editMenu);

        JMenuMerge projectMenu = new JMenuMerge("project");
        projectMenu.addCheckBox(handler.designMode);
        PreviewLanguagesMenu previewLanguagesMenu = new PreviewLanguagesMenu(BundleUtil.i18n("fpmi.PreviewLanguage.MenuName"), VectorIcons.get("translations"), context, this);
        projectMenu.add(previewLanguagesMenu);
        menu.add(-2147483645, projectMenu);

        JMenuMerge viewMenu = new JMenuMerge("view");
        viewMenu.addCheckBox(10, handler.touchscreen);
        viewMenu.addCheckBox(10, handler.disableOverlays);
        viewMenu.addRadioGroup(3500, new StateChangeAction[]{handler.grid5, handler.grid10});
        viewMenu.addCheckBox(3500, handler.gridVisible);
        viewMenu.addCheckBox(3500, handler.gridSnap);
        viewMenu.addCheckBox(3500, handler.guidesVisible);
        viewMenu.addCheckBox(3500, handler.guidesSnap);
        viewMenu.add(3500, handler.guideNew);

        JMenuMerge spotlightMenu = new JMenuMerge("spotlights", "fpmi.Spotlights.MenuName");
        spotlightMenu.addCheckBox(handler.spotlightBinding);
        spotlightMenu.addCheckBox(handler.spotlightScripting);
        spotlightMenu.addCheckBox(handler.spotlightInvisible);
        viewMenu.add(3500, spotlightMenu);

        JMenuMerge deps = new JMenuMerge("dependencies", "fpmi.Menu.View.Dependencies");
        deps.addRadioGroup(new StateChangeAction[]{handler.depsNone, handler.depsAll, handler.depsSupporter, handler.depsDependent});
        viewMenu.add(3500, deps);

        menu.add(-2147483646, viewMenu);

        JMenuMerge componentMenu = new JMenuMerge("component", "fpmi.Menu.Component");
        JMenu customizerMenu = new CustomizerMenu(propertyTablePanel);
        componentMenu.add(handler.makeGroup);
        componentMenu.add(handler.unGroup);
        componentMenu.add(handler.convertToContainer);
        componentMenu.add(handler.lock);
        componentMenu.add(handler.layout);
        componentMenu.add(handler.position);
        componentMenu.addSeparator();
        componentMenu.add(customizerMenu);
        componentMenu.add(handler.events);
        componentMenu.add(handler.security);
        componentMenu.add(handler.translations);
        menu.add(componentMenu);

        JMenuMerge alignMenu = new JMenuMerge("layout", "fpmi.Menu.Align");
        alignMenu.add(handler.front);
        alignMenu.add(handler.back);
        alignMenu.add(handler.forward);
        alignMenu.add(handler.backward);
        alignMenu.addSeparator();
        alignMenu.add(handler.alignLeft);
        alignMenu.add(handler.alignRight);
        alignMenu.add(handler.alignTop);
        alignMenu.add(handler.alignBottom);
        alignMenu.add(handler.alignCentersH);
        alignMenu.add(handler.alignCentersV);
        alignMenu.add(handler.alignRow);
        alignMenu.add(handler.alignRowH);
        alignMenu.add(handler.alignStack);
        alignMenu.add(handler.alignStackW);
        alignMenu.add(handler.alignHCenter);
        alignMenu.add(handler.alignVCenter);
        menu.add(alignMenu);

        JMenuMerge shapeMenu = new JMenuMerge("shape", "fpmi.Menu.Shape");
        shapeMenu.add(handler.rotateLeft);
        shapeMenu.add(handler.rotateRight);
        shapeMenu.add(handler.shapeActions.mirrorHorizontal);
        shapeMenu.add(handler.shapeActions.mirrorVertical);
        shapeMenu.addSeparator();
        shapeMenu.add(handler.shapeActions.union);
        shapeMenu.add(handler.shapeActions.difference);
        shapeMenu.add(handler.shapeActions.intersection);
        shapeMenu.add(handler.shapeActions.exclusion);
        shapeMenu.add(handler.shapeActions.division);
        shapeMenu.addSeparator();
        shapeMenu.add(handler.shapeActions.toPath);
        shapeMenu.add(handler.shapeActions.strokeToPath);
        menu.add(shapeMenu);


        VisionDesignerImpl.Handler vHandler = context.getHandler();

        DesignerToolbar main = new DesignerToolbar("com.garvozo.vision", "fpmi.Toolbar.Main.Name");
        Action newMain = vHandler.getNewMainWindowAction();
        // Wraps the new-main-window action with the main-window icon so it can face the split
        // button while keeping the original's name and tooltip; the dropdown offers main, plain
        // and docked window creation.
        Action newWindowSplitMain = new AbstractAction((String) newMain.getValue(Action.NAME), VectorIcons.get("window-main"))
            {
            public void actionPerformed(ActionEvent e)
            {
                newMain.actionPerformed(e);
            }
        };
        newWindowSplitMain.putValue(Action.SHORT_DESCRIPTION, newMain.getValue(Action.SHORT_DESCRIPTION));

        main.addSplitButton(newWindowSplitMain, new Action[] {newMain, vHandler.getNewWindowAction(), vHandler.getNewDockedWindowAction()});
        main.addToggleButton(handler.designMode);
        main.addSeparator();
        // The customizer split button starts with no menu items; buildCustomizerButton fills it
        // whenever the property table's bean info changes.
        customizerButton = main.addSplitButton(propertyTablePanel.getDefaultCustomizerAction(), new Action[]{});
        main.add(handler.events);
        main.add(handler.security);
        main.addSeparator();
        main.add(handler.layout);
        main.add(handler.position);
        main.add(handler.makeGroup);
        main.add(handler.unGroup);
        main.addSeparator();
        main.add(handler.zoomIn);
        main.add(handler.zoomOut);
        main.add(handler.zoomReset);
        mainToolbar = main;

        toolToolbar = new DesignerToolbar("fpmi_shapetools", "fpmi.Toolbar.ShapeTools.Name");
        // The tool toolbar is seeded from whichever tool is current while the menus are built;
        // afterwards onCurrentToolChanged rebuilds it.
        getCurrentTool().getToolbarInitializer().initializeToolbar(toolToolbar);

        DesignerToolbar drawingTools = new DesignerToolbar("fpmi_tools", "fpmi.Toolbar.Drawing.Name");
        drawingTools.addToggleButton(handler.pointerTool);
        drawingTools.addSeparator();
        drawingTools.addToggleButton(handler.rectangleTool);
        drawingTools.addToggleButton(handler.ellipseTool);
        drawingTools.addToggleButton(handler.polygonTool);
        drawingTools.addToggleButton(handler.arrowTool);
        drawingTools.addToggleButton(handler.pencilTool);
        drawingTools.addToggleButton(handler.lineTool);
        drawingTools.addSeparator();
        drawingTools.addToggleButton(handler.pathEditorTool);
        drawingTools.addToggleButton(handler.gradientTool);
        drawingTools.addToggleButton(handler.eyedropperTool);
        drawingTools.getContext().setInitSide(4);

        toolbars = new ArrayList<>(4);
        toolbars.add(main);
        toolbars.add(toolToolbar);
        toolbars.add(drawingTools);

        // listen to multibeaninfo
        propertyTablePanel.addPropertyChangeListener("multibeaninfo", evt -> {
            buildCustomizerButton((MultiBeanInfo)evt.getNewValue());
        });
    }

    /**
     * Rebuilds the customizer dropdown with one action per customizer descriptor of the selected
     * beans; null bean info, a null descriptor or no descriptors leave it empty.
     */
    private void buildCustomizerButton(MultiBeanInfo beanInfo)
    {
        customizerButton.removeAll();

        if (beanInfo != null && beanInfo.getBeanDescriptor() != null)
        {
            List<CustomizerDescriptor> customizers = beanInfo.getBeanDescriptor().getCustomizerDescriptors();

            if (customizers != null)
            {
                for (int i = 0; i < customizers.size(); i++)
                {
                    Action action = new CustomizerAction(customizers.get(i), propertyTablePanel);
                    mainToolbar.addSplitButtonMenuItem(customizerButton, action);
                }
            }
        }
    }

    public FPMIApp getRoot()
    {
        return root;
    }

    public VisionDesignerImpl getVisionDesigner()
    {
        return context;
    }

    @Override
    public String getKey()
    {
        return WINDOW_WORKSPACE_KEY;
    }

    @Override
    public MenuBarMerge getMenu()
    {
        return menu;
    }

    @Override
    public List<CommandBar> getToolbars()
    {
        return toolbars;
    }

    public Collection<ResourceWorkspaceFrame> getFrames()
    {
        return frames;
    }

    @Override
    public CopyPasteHandler getEditActionHandler()
    {
        return copyPasteHandler;
    }

    /**
     * Resets only the frame named "OPC Browser": its init mode, undocked bounds of 280x450 at
     * 350,250, init side and index.
     */
    public void resetFrames(DockingManager dockingManager, DockableBarManager barManager)
    {

        DockableFrame opc = dockingManager.getFrame("OPC Browser");
        opc.setInitMode(-1);
        opc.setUndockedBounds(new Rectangle(350, 250, 280, 450));
        opc.setInitSide(8);
        opc.setInitIndex(1);
    }

    public PropertyTablePanel getPropertyTablePanel()
    {
        return propertyTablePanel;
    }

    public LayoutManipulator getLayoutManipulator()
    {
        return layoutManipulator;
    }

    DesignerPrefs getCurrentPrefs()
    {
        return context.getCurrentPrefs();
    }

    PersistentProperties getDesignerPrefs()
    {
        return designerContext.getDesignerPrefs();
    }

    Frame frame()
    {
        return designerContext.getFrame();
    }

    /**
     * Public adds always record an undo step.
     */
    public void add(VisionContainer container, JComponent comp)
    {
        add(container, comp, true);
    }

    /**
     * Adds comp to container, optionally recording undo, and selects it. Grouping code passes
     * false because UndoGroup and UndoUngroup record the whole operation as one step.
     */
    private void add(VisionContainer container, JComponent comp, boolean undo)
    {
        if (comp instanceof SelfBinder)
        {
            // A self-binding component installs its bindings against the interaction controller of
            // the nearest BindingRoot above the target container; with none found, it is added
            // unbound.
            BindingRoot bindroot = IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, (JComponent) container);
            if (bindroot != null)
            {
                ((SelfBinder) comp).installBindings(bindroot.getInteractionController());
            }
        }
        // Default layout flags must be set before the layout manipulator inserts the component, so
        // its initial placement uses them.
        setDefaultLayoutConstraints(comp);
        layoutManipulator.add(container, comp);

        if (undo)
        {
            List<JComponent> singletonList = new ArrayList<>(1);
            singletonList.add(comp);
            DeleteOrAddUndoAction undoAction = new DeleteOrAddUndoAction(this, container, singletonList, null, "Add", true);
            UndoManager.getInstance().add(undoAction);
        }
        setSelectedItems(new JComponent[]{comp});
    }

    /**
     * Copies the "FPMILayout.flags" and "FPMILayout.disableFontScale" prefs onto the component's
     * layout constraints.
     */
    void setDefaultLayoutConstraints(JComponent comp)
    {
        DesignerPrefs prefs = getCurrentPrefs();
        int flags = prefs.getInt("FPMILayout.flags");
        boolean disableFontScale = prefs.getBoolean("FPMILayout.disableFontScale");
        FPMILayout.getLayoutConstraints(comp).setFlags(flags);
        FPMILayout.getLayoutConstraints(comp).setDisableFontScale(disableFontScale);
    }

    /**
     * Matches the highlight to the innermost opened group: removed when no group is open, left
     * alone when it already outlines that group, otherwise rebuilt for it.
     */
    private void updateGroupHighlight()
    {
        JComponent expandedGroup = (JComponent) (expandedGroupStack.isEmpty() ? null : expandedGroupStack.getLast());
        if (expandedGroup == null && expandedGroupHighlight != null)
        {
            expandedGroupHighlight.uninstall();
            expandedGroupHighlight = null;
        }
        else if (expandedGroup != null && (expandedGroupHighlight == null || expandedGroupHighlight.getGroup() != expandedGroup))
        {
            if (expandedGroupHighlight != null && expandedGroupHighlight.getGroup() != expandedGroup)
            {
                expandedGroupHighlight.uninstall();
            }

            expandedGroupHighlight = new ExpandedGroupHighlight(this, expandedGroup);
            expandedGroupHighlight.install();
        }
    }

    /**
     * Shape groups always count as groups; a BasicContainer counts only while its group flag is
     * set.
     */
    private boolean isGroup(JComponent component)
    {
        return (component instanceof ShapeGroup) ||
               (component instanceof BasicContainer && ((BasicContainer) component).isGroup());
    }

    /**
     * Returns false at the first non-group, and true for an empty list.
     */
    private boolean areGroups(List<JComponent> components)
    {
        for (JComponent component : components)
        {
            if (!isGroup(component))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Non-groups count as open, so only a group missing from expandedGroupStack is closed.
     */
    private boolean isGroupOpen(JComponent component)
    {
        if (isGroup(component))
        {
            return expandedGroupStack.contains(component);
        }
        else
        {
            return true;
        }
    }

    /**
     * Whether the item can take part as a container: a group only while opened, any other
     * VisionContainer always. The delegate's isContainer and findHits use this so a closed group
     * behaves as one item.
     */
    boolean isContainerReady(JComponent o)
    {
        if (isGroup(o))
        {
            return isGroupOpen(o);
        }
        else
        {
            return o instanceof VisionContainer;
        }
    }

    /**
     * Opens through the design-time opener, then re-selects the project's root folder node.
     */
    public void openWindow(String path)
    {
        opener.openWindow(path, null, false);
        if (context != null && context.getRootFolderNode() != null)
        {
            context.getRootFolderNode().onSelected();
        }
    }

    /**
     * Goes through the normal close path, so onBeforeClose may still prompt.
     */
    public void closeDesignable(DesignableContainer container)
    {
        close(container);
    }

    //update snapshot if needed, and save for real
    public void commitDesignable(ResourcePath path)
    {
        // Only open containers are saved; a path that is not open does nothing. The thumbnail is
        // refreshed before saving so it goes out with the data.
        DesignableContainer c = findDesignableContainer(path);
        if (c != null)
        {
            updateSnapshot((JComponent) c);
            saveContainer(c);
        }
    }

    /**
     * Writes a window's info straight to the project only when the window is not open in a panel.
     * An open window's flag changes stay in the cached WindowInfo, which createInfoWrapper reuses
     * when that window is next saved.
     */
    private void commit(WindowInfo wi)
    {
        FPMIWindow window = wi._getWindow();
        if (window == null || window.getParent() == null)
        {
            designerContext.getProject().createOrModify(wi.getResourcePath(), (b) -> serializeTopLevelContainerInfoBase(b, wi));
        }
    }

    /**
     * Copies a resource and returns the new resource's path, or empty when it is missing or
     * copying fails. An open container is committed first so unsaved edits are in the copy.
     */
    public Optional<ResourcePath> duplicateDesignable(ResourcePath path)
    {
        DesignableProject project = designerContext.getProject();
        ProjectResource resource = project.getResource(path).orElse(null);
        if (resource == null)
        {
            ErrorUtil.showError(String.format("Resource %s does not exist", path));
        }
        else
        {
            DesignableContainer dc = findDesignableContainer(path);
            if (dc != null)
            {
                commitDesignable(path); // Flush any pending changes.
            }

            try
            {
                // The original path is passed to createResourceSafe, and the builder copies
                // everything from the original resource.
                return Optional.of(project.createResourceSafe(
                        resource.getResourcePath(), b -> b.copyFrom(resource)).getResourcePath()
                );
            }
            catch (Exception e)
            {
                ErrorUtil.showError("Error duplicating.", e);
            }
        }

        return Optional.empty();
    }

    /**
     * Selects relative to the first selected item, which must be a component inside a
     * VisionContainer and not a window. Either its siblings or, with entireWindow, every component
     * under its window's root container; with byType only those of exactly the first item's class.
     */
    public void doSelectAll(boolean byType, boolean entireWindow)
    {
        Object selObj = getSelectedItemsCount() > 0 ? getSelectedItems().get(0) : null;
        if (selObj != null && selObj instanceof JComponent && !(selObj instanceof FPMIWindow) && ((JComponent) selObj).getParent() instanceof VisionContainer)
        {
            JComponent comp = (JComponent) selObj;
            List<JComponent> toSelect = new LinkedList<>();
            List<JComponent> allComps = new LinkedList<>();
            if (entireWindow)
            {
                // A template is itself the VisionContainer; a window supplies its root container.
                TopLevelContainer window = IgnitionSwingUtilities.getAncestorOfClass(TopLevelContainer.class, comp);
                VisionContainer rc = null;
                if (window instanceof VisionContainer)
                {
                    rc = (VisionContainer) window;
                }
                else if (window instanceof FPMIWindow)
                {
                    rc = ((FPMIWindow) window).getRootContainer();
                }

                if (rc == null)
                {
                    ErrorUtil.showError("Unable to find parent window for component.");
                    return;
                }
                else
                {
                    gatherChildren(rc, allComps);
                }

            }
            else
            {
                for (Component c : comp.getParent().getComponents())
                {
                    allComps.add((JComponent) c);
                }
            }

            for (JComponent c : allComps)
            {
                // Example: with a Label first, byType keeps only Label instances; subclasses of
                // Label are skipped because classes must match exactly.
                if (byType && c.getClass() != comp.getClass()) continue;

                toSelect.add(c);
            }
            setSelectedItems(toSelect);
        }
    }

    /**
     * Depth-first collection: each child is added before the children of that child, so a nested
     * component follows its container in the list.
     */
    private void gatherChildren(VisionContainer container, List<JComponent> list)
    {
        for (int i = 0; i < container.getComponentCount(); i++)
        {
            list.add((JComponent) container.getComponent(i));
            if (container.getComponent(i) instanceof VisionContainer)
            {
                gatherChildren((VisionContainer) container.getComponent(i), list);
            }
        }
    }

    /**
     * Keeps at most one about window. No current one: this window becomes it. Already this one:
     * cleared. Another one: that one is cleared and committed, then this one is set. Example: A is
     * the about window; toggling B clears A and sets B.
     */
    public void toggleAboutWindow(ResourcePath path)
    {
        WindowInfo info = root.getWindowCache().getWindowInfo(path);
        ResourcePath currentAW = root.getWindowCache().getAboutWindow();
        if (currentAW == null)
        {
            info.setAboutWindow(true);
        }
        else if (currentAW.equals(path))
        {
            info.setAboutWindow(false);
        }
        else
        {
            WindowInfo other = root.getWindowCache().getWindowInfo(currentAW);
            other.setAboutWindow(false);
            info.setAboutWindow(true);
            commit(other);
        }
        commit(info);
    }

    /**
     * Stores the flag on the cached info; commit only writes it through when the window is not
     * open.
     */
    public void setOpenOnStart(ResourcePath windowId, boolean set)
    {
        WindowInfo info = root.getWindowCache().getWindowInfo(windowId);
        info.setOpenOnStart(set);
        commit(info);
    }

    /**
     * Optionally confirms, then deletes. An open container gets COMMIT_HINT false first, so
     * onBeforeClose skips its prompt and onClose does not save work that is about to be deleted.
     */
    public void deleteTopLevelContainer(ResourcePath id, boolean confirm)
    {
        if (!confirm || Boolean.TRUE.equals(ErrorUtil.showConfirm(
            "Are you sure you want to remove '" + id.getFolderPath() + "'?", "Confirm Delete")))
        {
            if (isOpen(id))
            {
                DesignableContainer cont = findDesignableContainer(id);
                cont.putClientProperty(COMMIT_HINT, Boolean.FALSE);
                close(findDesignableContainer(id));
            }

            try
            {
                designerContext.getProject().deleteResource(id);
            }
            catch (ResourceNotFoundException e)
            {
                ErrorUtil.showError(e);
            }
        }
    }

    /**
     * True only for the BasicContainer serving as the root container of its enclosing FPMIWindow;
     * template contents are never root containers.
     */
    private boolean isRootContainer(Object item)
    {
        if (item instanceof BasicContainer)
        {
            TopLevelContainer parent = IgnitionSwingUtilities.getAncestorOfClass(TopLevelContainer.class, (Component)item);
            return parent instanceof FPMIWindow && ((FPMIWindow)parent).getRootContainer() == item;
        }
        return false;
    }

    /**
     * Stores a thumbnail of window under SNAPSHOT_KEY. A hidden window keeps its previous
     * thumbnail; a zero-sized one or a render failure stores null, which removes the property.
     * Overlays are off during the render and restored in finally.
     */
    private void updateSnapshot(JComponent window)
    {
        if (!window.isShowing()) return;
        designerContext.getStatusBar().setMessage("Taking Snapshot of [" + window.getName() + "] ... ", true);

        int winW = window.getWidth();
        int winH = window.getHeight();
        BufferedImage snapshot = null;

        //if by some chance window dimensions haven't been set yet... dont take photo.
        if (winW > 0 && winH > 0)
        {
            boolean overlaysEnabled = OverlayUtility.isOverlaysEnabled();

            try
            {
                OverlayUtility.setOverlaysEnabled(false);

                //get actual size image
                BufferedImage img = root.getPrintUtil().createImage(window);

                // max snapshot bounds
                float mw = 300;
                // Fits the image inside 300x230 while keeping its aspect ratio; r is the box's
                // ratio of about 1.304.
                float mh = 230;
                float r = mw / mh;
                // A window within 300x230 is kept at full size with no scaling.
                if (winW <= mw && winH <= mh)
                {
                    //window fits within bounds, copy to snapshot
                    snapshot = img;
                }
                else
                {
                    //scale down the photo to fit
                    // first find factors
                    float ratio = winW / ((float) winH);
                    // Wider than the box's ratio fixes width at 300; otherwise height at 230.
                    // Example: 1024x768, ratio about 1.333, gives 300x225; an 800x800 window,
                    // ratio 1, gives 230x230.
                    if (ratio >= r)
                    {
                        winW = Math.round(mw);
                        winH = Math.round(mw / ratio);
                    }
                    else
                    {
                        winW = Math.round(ratio * mh);
                        winH = Math.round(mh);
                    }

                    Image temp = img.getScaledInstance(winW, winH, Image.SCALE_SMOOTH);
                    // getScaledInstance may return a non-buffered Image, so it is drawn into a new
                    // ARGB buffer to get a BufferedImage.
                    if (!(temp instanceof BufferedImage))
                    {
                        BufferedImage bi = new BufferedImage(winW, winH, BufferedImage.TYPE_INT_ARGB);
                        Graphics2D g = bi.createGraphics();
                        g.drawImage(temp, 0, 0, null);
                        g.dispose();
                        snapshot = bi;
                    }
                    else
                    {
                        snapshot = (BufferedImage) temp;
                    }
                }
            }
            catch (Exception ex)
            {
                // Failures are only logged, so closing or saving continues without a thumbnail.
                log.info("Exception when updating snapshot", ex);
            }
            finally
            {
                OverlayUtility.setOverlaysEnabled(overlaysEnabled);
            }
        }

        designerContext.getStatusBar().setMessage("Taking Snapshot of [" + window.getName() + "] ... Done.", true);
        window.putClientProperty(SNAPSHOT_KEY, snapshot);
    }

    /**
     * Wraps serialized bytes in the info type for the container. A window reuses its cached
     * WindowInfo, so open-on-start, about-window and permissions carry over, and refreshes its
     * parameter names; a template gets a new TemplateInfo with its drop target. Anything else
     * throws.
     */
    private TopLevelContainerInfoBase createInfoWrapper(DesignableContainer container, byte[] serializedBytes)
    {
        if (container instanceof FPMIWindow)
        {
            WindowInfo info = root.getWindowCache().getWindowInfo(container.getResourcePath());
            TreeMap<String, DynamicPropertyDescriptor> paramMap = ((FPMIWindow) container).getRootContainer().getDynamicProps();
            if (paramMap != null)
            {
                List<String> params = new ArrayList<>(paramMap.size());
                params.addAll(paramMap.keySet());
                // Alphanumeric order sorts embedded numbers by value, e.g. "p2" before "p10".
                params.sort(new AlphanumComparator());
                info.setParameters(params.toArray(new String[0]));
            }
            info.setSerializedCode(serializedBytes);
            return info;
        }
        else if (container instanceof VisionTemplate)
        {
            TemplateInfo info = new TemplateInfo();
            info.setSerializedBytes(serializedBytes);
            info.setDropTargetProperty(((VisionTemplate) container).getDropTargetProperty());
            return info;
        }
        else
        {
            throw new IllegalArgumentException("What /is/ this? " + container);
        }
    }

    /**
     * Serializes the container as gzip-compressed binary XML and writes it to the project. The
     * serializing flag is raised and designer localization turned off while this runs; the
     * previous flag is restored afterwards.
     */
    private void saveContainer(DesignableContainer window)
    {
        boolean wasSer = FPMISystem.isSerializing();
        FPMISystem.setSerializing(true);
        DesignerLocalizationManager.get().setEnabled(false);

        Integer windowCompressedSize = (Integer) window.getClientProperty("vision.orig.length");
        int originalWindowSizeBytes; // estimated uncompressed size, used for progress reporting
        if (windowCompressedSize != null && windowCompressedSize > 0)
        {
            // The estimate is twenty times the stored compressed length: 5000 gives 100000.
            // Missing or non-positive values fall back to 10000. It only scales the progress
            // display.
            originalWindowSizeBytes = windowCompressedSize * 20;
        }
        else
        {
            originalWindowSizeBytes = 10000;
        }

        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        GZIPOutputStream zipper;
        try
        {
            // 4096 is the compressor's buffer size; an IOException from creating it is rethrown
            // unchecked.
            zipper = new GZIPOutputStream(byteArray, 4096);
        }
        catch (IOException ex)
        {
            throw new RuntimeException(ex);
        }

        OutputStream streamWrapper;
        // The status-bar progress wrapper is used only on the event dispatch thread; other threads
        // write straight to the compressor.
        if (EventQueue.isDispatchThread())
        {
            streamWrapper = new StatusBarOutputStreamWrapper(designerContext, zipper, "Serializing Window [" + window.getName() + "] ", originalWindowSizeBytes);
        }
        else
        {
            streamWrapper = zipper;
        }

        XMLSerializer serializer = designerContext.createSerializer();
        serializer.addObject(window);
        try
        {
            serializer.serializeBinary(streamWrapper);
            byte[] windowBytes = byteArray.toByteArray();

            // The project listener is detached while this workspace writes its own resource and
            // reattached in finally, even when the write fails.
            context.removeDesignableProjectListener();
            TopLevelContainerInfoBase info = createInfoWrapper(window, windowBytes);
            // The thumbnail stored by updateSnapshot is attached here and may be null.
            info.setWindowThumbnail((BufferedImage) window.getClientProperty(SNAPSHOT_KEY));

            designerContext.getProject().createOrModify(
                window.getResourcePath(),
                builder -> serializeTopLevelContainerInfoBase(builder, info)
            );
        }
        catch (Exception e)
        {
            ErrorUtil.showError(e);
        }
        finally
        {
            context.addDesignableProjectListener();
        }
        DesignerLocalizationManager.get().setEnabled(true);
        FPMISystem.setSerializing(wasSer);
    }

    /**
     * Fills a resource builder from window or template info. clearData runs first so data entries
     * from the previous version of the resource are dropped before the current ones are written.
     */
    private void serializeTopLevelContainerInfoBase(ProjectResourceBuilder builder, TopLevelContainerInfoBase info)
    {
        builder.setApplicationScope(4);
        builder.setVersion(2);
        builder.clearData();

        // A thumbnail entry is written only when the info has thumbnail bytes.
        if (info.getWindowThumbnailBytes() != null)
        {
            builder.putData("thumbnail.png", info.getWindowThumbnailBytes());
        }

        if (info instanceof WindowInfo)
        {
            WindowInfo window = (WindowInfo) info;

            builder.putAttribute("xml-format-version", window.getXmlFormatVersion());
            builder.putData("window.bin", window.getSerializedCode());

            // The two flags are written as true attributes only when set and removed otherwise, so
            // a cleared flag leaves no attribute.
            if (window.isOpenOnStart())
            {
                builder.putAttribute("open-on-start", true);
            }
            else
            {
                builder.removeAttribute("open-on-start");
            }

            if (window.isAboutWindow())
            {
                builder.putAttribute("about-window", true);
            }
            else
            {
                builder.removeAttribute("about-window");
            }

            if (window.getPermissions() != null)
            {
                JsonElement permissionsJson = window.getPermissions().toJson();
                // Permissions are stored as pretty-printed UTF-8 JSON.
                String json = new GsonBuilder().setPrettyPrinting().create().toJson(permissionsJson);
                builder.putData("permissions.json", json.getBytes(StandardCharsets.UTF_8));
            }

            String[] parameters = window.getParameters();
            if (parameters != null && parameters.length > 0)
            {
                // Parameter names are joined with commas, e.g. ["a", "b"] becomes "a,b"; a null or
                // empty list writes no attribute.
                builder.putAttribute("parameter-names", StringUtils.join(parameters, ","));
            }
        }
        else
        {
            TemplateInfo template = (TemplateInfo) info;

            builder.putData("template.bin", template.getSerializedBytes());

            DynamicPropertyDescriptor dropTarget = template.getDropTargetProperty();
            if (dropTarget != null)
            {
                try
                {
                    // A drop target that fails to serialize is logged and skipped, so the template
                    // itself is still saved.
                    builder.putData("droptarget.bin", context.serializeProjectResource(dropTarget));
                }
                catch (SerializationException e)
                {
                    log.warn("Unable to serialize drop target.", e);
                }
            }
        }
    }

    /**
     * A window's root container, a template itself, or null for anything else.
     */
    private VisionContainer getRootContainer(DesignableContainer container)
    {
        if (container instanceof FPMIWindow)
        {
            return ((FPMIWindow) container).getRootContainer();
        }
        else if (container instanceof VisionContainer)
        {
            return (VisionContainer) container;
        }
        else
        {
            return null;
        }
    }

    /**
     * Paints the container's own dependencies, then recurses into child containers and paints leaf
     * children directly, so every component in the tree is visited once.
     */
    private void paintDependenciesDeep(Graphics2D g, DependencyViewMode mode, List<JComponent> items, TopLevelContainer window, VisionContainer container)
    {
        paintDependencies(g, mode, items, window, (JComponent) container);
        for (int i = 0; i < container.getComponentCount(); i++)
        {
            JComponent c = (JComponent) container.getComponent(i);
            if (c instanceof VisionContainer)
            {
                paintDependenciesDeep(g, mode, items, window, (VisionContainer) c);
            }
            else
            {
                paintDependencies(g, mode, items, window, c);
            }
        }
    }

    /**
     * Draws a line for each binding into target, filtered by mode: ALL draws every one, SUPPORTERS
     * only those whose target is selected, DEPENDENTS only those whose source is selected. A
     * binding from a component to itself becomes a loop.
     */
    private void paintDependencies(Graphics2D g, DependencyViewMode mode, List<JComponent> items, TopLevelContainer window, JComponent target)
    {
        Adapter[] adapters = window.getInteractionController().getAllAdaptersForTarget(target);

        // Bounds are taken relative to the window so every line shares the window's coordinate
        // space.
        Rectangle2D targetRect = delegate.getBounds(target, (JComponent) window, null);
        Rectangle2D sourceRect = null;
        Point2D targetCenter = DrawingUtilities.centerPoint(targetRect);

        for (int i = 0; i < adapters.length; i++)
        {
            InteractionDescriptor[] sources = adapters[i].getInteractions();
            for (int j = 0; j < sources.length; j++)
            {
                JComponent source = (JComponent) sources[j].getSource();
                if (mode == DependencyViewMode.ALL ||
                    (mode == DependencyViewMode.SUPPORTERS && items.contains(target)) ||
                    (mode == DependencyViewMode.DEPENDENTS && items.contains(source)))
                {
                    if (source == target)
                    {
                        // self-dependency loop
                        paintDependencyLoop(g, targetCenter);
                    }
                    else
                    {
                        // sourceRect is passed back in so one rectangle is reused for every source
                        // of this target.
                        sourceRect = delegate.getBounds(source, (JComponent) window, sourceRect);
                        Point2D sourceCenter = DrawingUtilities.centerPoint(sourceRect);
                        paintDependencyLine(g, targetCenter, sourceCenter);
                    }
                }
            }
        }
    }

    /**
     * Draws the line, a 6-pixel dot on the source centre, and an arrowhead on the target. The
     * triangle has its tip at the origin and its base 8 units along +x; the transform puts the tip
     * on the target centre and turns it by DrawingUtilities.angle for the pair, and the saved
     * transform is restored afterwards.
     */
    private void paintDependencyLine(Graphics2D g, Point2D tCenter, Point2D sCenter)
    {
        Line2D line = new Line2D.Float(tCenter, sCenter);
        g.setColor(DEPENDENCY_COLOR);
        g.draw(line);

        Shape anchor = new Ellipse2D.Float((float)(sCenter.getX()-3), (float)(sCenter.getY()-3), 6, 6);
        g.setColor(DEPENDENCY_ANCHOR_COLOR);
        g.fill(anchor);

        GeneralPath arrow = new GeneralPath();
        arrow.moveTo(0F, 0F);
        arrow.lineTo(8F, -5F);
        arrow.lineTo(8F, 5F);
        arrow.closePath();

        AffineTransform tx = g.getTransform();
        double theta = DrawingUtilities.angle(tCenter, sCenter);
        g.translate(tCenter.getX(), tCenter.getY());
        g.rotate(theta);

        g.setColor(DEPENDENCY_COLOR);
        g.fill(arrow);

        g.setTransform(tx);
    }

    /**
     * Draws a closed cubic loop that leaves and returns to the centre, with control points 30
     * units up and 30 to either side, plus the anchor dot and a small filled arrowhead just
     * above-left of the centre.
     */
    private void paintDependencyLoop(Graphics2D g, Point2D t)
    {
        float tx = (float) t.getX();
        float ty = (float) t.getY();

        CubicCurve2D curve = new CubicCurve2D.Float(tx, ty, tx + 30, ty - 30, tx - 30, ty - 30, tx, ty);
        g.setColor(DEPENDENCY_COLOR);
        g.draw(curve);

        g.setColor(DEPENDENCY_ANCHOR_COLOR);
        Ellipse2D ellipse = new Ellipse2D.Float(tx - 3, ty - 3, 6, 6);
        g.fill(ellipse);

        GeneralPath arrow = new GeneralPath();
        arrow.moveTo(tx - 2, ty - 2);
        arrow.lineTo(tx - 3, ty - 11);
        arrow.lineTo(tx - 10, ty - 6);
        arrow.closePath();

        g.setColor(DEPENDENCY_COLOR);
        g.fill(arrow);
    }

    /**
     * Checks the parent and its direct children; it does not recurse, so components nested inside
     * child containers are not examined.
     */
    private void paintSpotlights(Graphics2D g, JComponent relativeTo, VisionContainer parent, boolean invis, boolean scripting, boolean binding)
    {
        paintSpotlight(g, relativeTo, (JComponent) parent, invis, scripting, binding);
        for (int c = 0; c < parent.getComponentCount(); c++)
        {
            paintSpotlight(g, relativeTo, (JComponent) parent.getComponent(c), invis, scripting, binding);
        }
    }

    /**
     * Collects up to three spotlight kinds for comp. One kind draws four solid rings; several
     * kinds split the rings into interleaved diagonal stripes so every kind stays visible.
     */
    private void paintSpotlight(Graphics2D g, JComponent relativeTo, JComponent comp, boolean invis, boolean scripting, boolean binding)
    {
        List<Color[]> toDraw = null;

        if (invis && !comp.isVisible())
        {
            if (toDraw == null) toDraw = new ArrayList<>(3);
            toDraw.add(invisibleSpotlight);
        }

        if (scripting && ComponentNode.isActionRegisteredForComponent(comp))
        {
            if (toDraw == null) toDraw = new ArrayList<>(3);
            toDraw.add(scriptingSpotlight);
        }

        if (binding && ComponentNode.isBindingRegisteredForComponent(comp))
        {
            if (toDraw == null) toDraw = new ArrayList<>(3);
            toDraw.add(bindingSpotlight);
        }

        if (toDraw != null)
        {
            Shape oldClip = g.getClip();
            Shape masks[] = null;

            //set masks if we have multiple spots
            if (toDraw.size() > 1)
            {
                // Each mask is rebuilt from the component bounds, pushed out 5 pixels so the
                // stripes cover the four rings drawn at 1 to 4 pixels outside.
                masks = new Shape[toDraw.size()];

                for (int i = 0; i < toDraw.size(); i++)
                {
                    Rectangle r = DrawingUtilities.round(delegate.getBounds(comp, relativeTo, null));
                    DrawingUtilities.outset(r, 5);

                    Area mask = new Area();

                    // Stripes are 10 units wide and repeat every 10 times the kind count; mask i
                    // takes the stripes starting at i*10. Example with two kinds: mod is 20, mask
                    // 0 gets offsets 0, 20, 40 and mask 1 gets 10, 30, 50. Offsets run up to width
                    // plus height so the diagonals cross the whole rectangle.
                    int mod = toDraw.size() * 10;
                    for (int x = 0; x < (r.width + r.height); x += 10)
                    {
                        if (x % mod == (i * 10))
                        {
                            int xp[] = {
                                    r.x + x, r.x + x + 10, r.x, r.x,
                            };

                            int yp[] = {
                                    r.y, r.y, r.y + x + 10, r.y + x
                            };

                            mask.add(new Area(new Polygon(xp, yp, 4)));
                        }
                    }

                    masks[i] = mask;
                }
            }

            for (int s = 0; s < toDraw.size(); s++)
            {
                if (masks != null)
                {
                    g.setClip(masks[s]);
                }

                Color[] color = toDraw.get(s);

                // The rectangle is recomputed for each kind because the ring loop below grows it;
                // each ring sits one pixel further out, darkest first.
                spotlightRect = delegate.getBounds(comp, relativeTo, spotlightRect);

                for (int i = 0; i < color.length; i++)
                {
                    DrawingUtilities.outset(spotlightRect, 1);
                    g.setColor(color[i]);
                    g.draw(spotlightRect);
                }
            }

            // The original clip is restored whether or not masks were applied.
            g.setClip(oldClip);
        }
    }

    /**
     * Re-selects an editor already open for the path; otherwise builds one from the script type
     * registered for the path's resource type.
     */
    public void openScript(com.garvozo.ignition.common.resourcecollection.ResourcePath path)
    {
        if (!selectEditor(path))
        {
            openEditor(ClientEventScriptType.BY_RESOURCE_TYPE.get(path.getResourceType()).createEditor(this, path));
        }
    }

    public void commitScript(com.garvozo.ignition.common.resourcecollection.ResourcePath path)
    {
        commitEditor(path);
    }

    /**
     * The one-argument form commits before closing.
     */
    public void closeScript(com.garvozo.ignition.common.resourcecollection.ResourcePath path)
    {
        closeScript(path, true);
    }

    public void closeScript(com.garvozo.ignition.common.resourcecollection.ResourcePath path, boolean commit)
    {
        closeEditor(path, commit);
    }

    /**
     * Re-selects a template that is already open. Otherwise a fresh instance is loaded from the
     * template manager by folder path, marked as being edited as a master, initialized, started
     * and opened; lookup or load failures are reported and nothing opens.
     */
    public void openTemplate(ResourcePath templateId)
    {
        if (isOpen(templateId))
        {
            setSelectedContainer(findDesignableContainer(templateId));
        }
        else
        {
            try
            {
                VisionClientContext visionContext = root.getAdapterContext();
                VisionTemplate template = visionContext.getTemplateManager().getTemplateInstance(templateId.getFolderPath());
                template.putClientProperty("template-open-as-master", Boolean.TRUE);
                template.initialize(visionContext);
                template.startup();
                template.putClientProperty("dc.icon", IconUtil.getRootIconScaled("nav/templates.png", 16));
                open(template);
            }
            catch (TemplateNotFoundException e)
            {
                ErrorUtil.showError("Template doesn't exist.", e);
            }
            catch (SerializationException e)
            {
                ErrorUtil.showError("Unable to open template.", e);
            }
        }
    }

    /**
     * Resolves a template path under the template resource type and refuses templates that are
     * neither local to the project nor overridable.
     */
    public void openTemplate(String templatePath)
    {
        DesignableProject project = context.getDesignerContext().getProject();
        ProjectResource resource = project.getResource(TemplateManager.RESOURCE_TYPE.subPath(templatePath)).orElse(null);
        if (resource != null)
        {
            ResourcePath resourcePath = resource.getResourcePath();
            if (!project.isLocal(resourcePath) && !project.isOverridable(resourcePath))
            {
                ErrorUtil.showError(String.format("Template '%s' cannot be overridden", templatePath));
            }
            else
            {
                openTemplate(resourcePath);
            }
        }
        else
        {
            ErrorUtil.showError(String.format("Template '%s' doesn't exist.", templatePath));
        }
    }

    /**
     * Design-time replacement for the application's window opener. It sets up a window only the
     * first time it appears in this workspace; a window that is already open just gets the
     * initializer. Either way it is opened or selected in its panel.
     */
    private class DesigntimeWindowOpener implements WindowOpener, WindowCloser
    {
        public RootPaneContainer openWindow(String path, WindowInitializer initializer, boolean openAdditional)
        {
            FPMIWindow window = root.getWindowCache().openWindow(path, null, openAdditional);
            if (window != null)
            {
                if (!WindowWorkspace.this.isOpen(window))
                {
                    // The window closes through this workspace, so closing it goes through the
                    // normal commit handling.
                    window.setCloser(this);
                    window.initialize(root.getAdapterContext());

                    if (initializer != null)
                    {
                        initializer.initialize(window);
                    }

                    window.startup();
                    window.setVisible(true);

                    // A starting location of -1,-1 means none is stored yet, so the current
                    // location is captured and the border insets are trimmed off. Example: 400x300
                    // with 2-pixel borders on every side becomes 396x296.
                    if (window.getStartingLocation().x == -1 && window.getStartingLocation().y == -1)
                    {
                        window.setStartingLocation(window.getBounds().getLocation());
                        Insets insets = window.getBorderInsets();
                        window.setSize(window.getWidth() - insets.left - insets.right, window.getHeight() - insets.top - insets.bottom);
                    }
                    window.putClientProperty("dc.icon", IconUtil.getRootIconScaled("nav/window.png", 16));
                }
                else if (initializer != null)
                {
                    initializer.initialize(window);
                }
                open(window);
            }

            return window;
        }

        public void closeWindow(FPMIWindow window)
        {
            close(window);
        }
    }

    /**
     * Shows the tab close menu on a popup trigger. The trigger can arrive on press or release
     * depending on the platform, so both are OR-ed, and only tabs holding a DesignPanel get the
     * menu.
     */
    class TabPopupMouseListener extends MouseAdapter
    {
        boolean doPopup = false;

        public void mousePressed(MouseEvent e)
        {
            doPopup = e.isPopupTrigger();
        }

        public void mouseReleased(MouseEvent e)
        {
            doPopup |= e.isPopupTrigger();
            int index = indexAtLocation(e.getX(), e.getY());

            if (doPopup && index != -1 && getComponentAt(index) instanceof DesignPanel)
            {
                DesignPanel tab = (DesignPanel) getComponentAt(index);
                JPopupMenu popup = getPopupMenu(tab);
                if (popup != null) popup.show(WindowWorkspace.this, e.getX(), e.getY());
            }
        }
    }

    /**
     * Closes a fixed list of panels with one commit prompt instead of one per container.
     */
    private class MultiCloseAction extends AbstractAction
    {
        private final List<DesignPanel> panels;

        MultiCloseAction(String key, List<DesignPanel> panels)
        {
            super(BundleUtil.i18n(key));
            this.panels = panels;
        }

        public void actionPerformed(ActionEvent e)
        {
            // With "autocommit" off the answer is asked once, with wording for a single container
            // or a count, and stored as every panel's COMMIT_HINT; cancelling closes nothing. With
            // autocommit on no hint is set, and onBeforeClose saves each one.
            if (!context.getCurrentPrefs().getBoolean("autocommit"))
            {
                String prompt;
                if (panels.size() == 1)
                {
                    prompt = BundleUtil.i18n("fpmi.WindowClose.CommitPrompt", panels.get(0).getDesignable().getName());
                }
                else
                {
                    prompt = BundleUtil.i18n("fpmi.WindowClose.CommitPrompt",
                            BundleUtil.i18n("fpmi.WindowClose.CommitPrompt.Multiple", panels.size()));
                }
                String title = BundleUtil.i18n("fpmi.WindowClose.CommitPrompt.Title");
                int ret = JOptionPane.showConfirmDialog(WindowWorkspace.this, prompt, title, JOptionPane.YES_NO_CANCEL_OPTION);
                if (ret == JOptionPane.CANCEL_OPTION || ret == JOptionPane.CLOSED_OPTION)
                {
                    return;
                }

                // store the answer so onBeforeClose doesn't prompt for each one
                for (DesignPanel dp : panels)
                {
                    dp.getDesignable().putClientProperty(COMMIT_HINT, ret == JOptionPane.YES_OPTION);
                }
            }

            for (DesignPanel dp : panels)
            {
                close(dp.getDesignable());
            }
        }
    }

    /**
     * When "template-autocommit" is on, moving to another container commits the template that was
     * selected before, provided it is still open. Only templates are remembered, so leaving a
     * window commits nothing.
     */
    private class TemplateCommitter extends DesignableWorkspaceAdapter
    {
        VisionTemplate lastSelected;

        public void containerSelected(DesignableContainer container)
        {
            boolean auto = context.getCurrentPrefs().getBoolean("template-autocommit");
            if (auto && lastSelected != null && isOpen(lastSelected))
            {
                commitDesignable(lastSelected.getResourcePath());
            }

            if (container instanceof VisionTemplate)
            {
                lastSelected = (VisionTemplate) container;
            }
            else
            {
                lastSelected = null;
            }
        }
    }

    /**
     * Tells the overlay utility when a template is being edited; any other selection, including
     * none, clears it.
     */
    private class TemplateOverlaySuppressor extends DesignableWorkspaceAdapter
    {
        public void containerSelected(DesignableContainer container)
        {
            OverlayUtility.setTemplateEditingActive(container instanceof VisionTemplate);
        }
    }

    /**
     * Geometry and manipulation rules for the generic design tools, based on FPMILayout bounds
     * instead of plain Swing bounds. Coordinates are converted through offsetting parents, and
     * moves, scales and rotations are turned into undo records.
     */
    private class Delegate extends JComponentItemDelegate
    {
        /**
         * Scratch rectangle shared by the bound conversions so each walk step allocates nothing.
         */
        private Rectangle2D.Double delScratch = new Rectangle2D.Double();

        /**
         * Starts from the item's layout bounds in its parent's space. When an offsetting ancestor
         * shared with relativeTo is found, offsets are summed by hand through convertRectSpecial;
         * otherwise the superclass conversion is used.
         */
        @Override
        public Rectangle2D getBounds(JComponent item, JComponent relativeTo, Rectangle2D rect)
        {
            rect = FPMILayout.getBounds(item, rect);
            JComponent ancestor = findCommonAncestor(item, relativeTo);
            if (ancestor != null)
            {
                return convertRectSpecial(item, relativeTo, ancestor, rect);
            }
            return convertRect(item, relativeTo, rect);
        }

        /**
         * Shapes report their actual outline converted into relativeTo's space; other items fall
         * back to their bounding rectangle.
         */
        public Shape getShapeBounds(JComponent item, JComponent relativeTo, Rectangle bounds)
        {
            if (item instanceof AbstractVisionShape)
            {
                AbstractVisionShape shape = (AbstractVisionShape) item;
                Shape area = shape.getArea();
                return convertShape(shape, relativeTo, area);
            }
            return getBounds(item, relativeTo, bounds);
        }

        @Override
        public JComponent getOffsettingParent(JComponent source)
        {
            return FPMILayout.getOffsettingParent(source);
        }

        @Override
        public Point2D getRotationAnchor(JComponent object)
        {
            if (object instanceof AbstractVisionShape)
            {
                return ((AbstractVisionShape) object).getRotationAnchor();
            }

            return super.getRotationAnchor(object);
        }

        @Override
        public void setRotationAnchor(JComponent object, Point2D point)
        {
            if (object instanceof AbstractVisionShape)
            {
                ((AbstractVisionShape) object).setRotationAnchor(point);
            }
            else
            {
                super.setRotationAnchor(object, point);
            }
        }

        /**
         * A window's only designable child is its root container; other containers are walked with
         * ChildIterator.
         */
        @Override
        public Iterator<? extends JComponent> findChildren(JComponent container)
        {
            if (container instanceof FPMIWindow)
            {
                return Iterators.forArray(new BasicContainer[]{((FPMIWindow) container).getRootContainer()});
            }
            else
            {
                return new ChildIterator(container);
            }
        }

        /**
         * Assumes the container is a VisionContainer and throws a ClassCastException otherwise.
         */
        public int getChildCount(JComponent container)
        {
            VisionContainer bc = (VisionContainer) container;
            return bc.getComponentCount();
        }

        /**
         * Moves rect from the item's parent space up to ancestor by adding each offsetting
         * parent's origin, then down to relativeTo by subtracting the origins on its path.
         * Example: an item at 5,5 inside C at 20,30 inside A becomes 25,35 in A; relative to A's
         * child D at 100,0 it becomes -75,35.
         */
        private Rectangle2D convertRectSpecial(JComponent item, JComponent relativeTo, JComponent ancestor, Rectangle2D rect)
        {
            // item -- parent
            JComponent c = getOffsettingParent(item);
            while (c != null && c != ancestor)
            {
                FPMILayout.getBounds(c, delScratch);
                DrawingUtilities.moveRect(rect, delScratch.x, delScratch.y);
                c = FPMILayout.getOffsettingParent(c);
            }

            // ancestor -- relativeTo
            if (relativeTo != ancestor)
            {
                if (ancestor == relativeTo.getParent())
                {
                    FPMILayout.getBounds(relativeTo, delScratch);
                    DrawingUtilities.moveRect(rect, -delScratch.x, -delScratch.y);
                }
                else
                {
                    List<JComponent> walkDown = new LinkedList<>();
                    c = relativeTo;
                    while (c != ancestor)
                    {
                        walkDown.add(c);
                        c = (JComponent) c.getParent();
                    }

                    for (JComponent comp : walkDown)
                    {
                        FPMILayout.getBounds(comp, delScratch);
                        DrawingUtilities.moveRect(rect, -delScratch.x, -delScratch.y);
                    }
                }
            }

            return rect;
        }

        /**
         * Climbs offsetting parents from relativeTo until one contains item; returns null when
         * relativeTo is not displayable, and stops once a parent is not a JComponent.
         */
        private JComponent findCommonAncestor(JComponent item, JComponent relativeTo)
        {
            JComponent c = relativeTo;
            if (!relativeTo.isDisplayable()) return null;

            while ((c != null && !isAncestorOf(c, item) && c.getParent() instanceof JComponent))
            {
                c = getOffsettingParent(c);
            }

            return c;
        }

        /**
         * A VisionContainer that does not offset its children is not treated as an ancestor, so
         * the climb continues past it.
         */
        private boolean isAncestorOf(JComponent parent, JComponent item)
        {
            if (parent instanceof VisionContainer && !isOffsettingParent(parent))
            {
                return false;
            }

            return parent.isAncestorOf(item);
        }

        public boolean isOffsettingParent(JComponent container)
        {
            return ((VisionContainer) container).isOffsettingContainer();
        }

        /**
         * Windows and root containers cannot be dragged; they are resized instead.
         */
        public boolean isMovable(JComponent item)
        {
            return !(item instanceof TopLevelContainer) && !isRootContainer(item);
        }

        /**
         * Locks are stored as a "v.lck" client property set to TRUE.
         */
        public boolean isLocked(JComponent comp)
        {
            return Boolean.TRUE.equals(comp.getClientProperty("v.lck"));
        }

        public boolean isRotateCapable(JComponent item)
        {
            return item instanceof AbstractVisionShape;
        }

        /**
         * Closed groups report false, so tools treat them as a single item.
         */
        @Override
        public boolean isContainer(JComponent item)
        {
            return isContainerReady(item);
        }

        /**
         * Collects every component under the point. Each hit is pushed to the front and children
         * are pushed after their container, so the deepest hits come first, and among siblings the
         * lower Swing index, drawn on top, lands nearer the front. The root container and window
         * end up at the back.
         */
        @Override
        public List<JComponent> findObjectsAt(DesignableContainer container, Point point)
        {
            LinkedList<JComponent> hits = new LinkedList<>();
            if (container instanceof FPMIWindow)
            {
                hits.addFirst((JComponent) container);
            }

            VisionContainer top = WindowWorkspace.this.getRootContainer(container);
            hits.addFirst((JComponent) top);
            findHits(hits, top, point.x, point.y);

            return hits;
        }

        @Override
        public JComponent getParent(JComponent child)
        {
            if (child instanceof TopLevelContainer) return null;
            return (JComponent) child.getParent();
        }

        /**
         * Keeps the current size and moves to the new location through the same path as scaling.
         */
        public void moveObject(JComponent comp, Point2D newLocation)
        {
            Rectangle2D newBounds = FPMILayout.getBounds(comp);
            newBounds.setRect(newLocation.getX(), newLocation.getY(), newBounds.getWidth(), newBounds.getHeight());
            scaleObject0(comp, newBounds);
        }

        public void scaleObject(JComponent object, Rectangle2D newBounds)
        {
            scaleObject0(object, newBounds);
        }

        /**
         * Only shapes rotate; their saved original bounds are cleared so later scaling starts from
         * the rotated geometry.
         */
        public void rotateObject(JComponent object, double angle, Point2D rotationAnchor)
        {
            if (object instanceof AbstractVisionShape)
            {
                ((AbstractVisionShape) object).rotate(angle, rotationAnchor);
                ((AbstractVisionShape) object).setOriginalBounds(null);
            }
        }

        /**
         * Delegates z-order changes to the parent container, which must be a VisionContainer.
         */
        @Override
        public void setZOrderPosition(JComponent item, int position)
        {
            VisionContainer parent = (VisionContainer) getParent(item);
            parent.setPosition(item, position);
        }

        /**
         * Records undo after a drag. A lone window or root container is a resize, using its first
         * original size and its current size. Otherwise each moved component records its original
         * and new bounds in its parent's space, skipping root containers and windows.
         */
        public void notifyObjectsMoved(List<JComponent> objects, Map<JComponent, Rectangle2D> originalPositions)
        {
            if (objects.size() == 1 && (objects.get(0) instanceof TopLevelContainer || isRootContainer(objects.get(0))))
            {
                TopLevelContainer window = findTopLvlContainer(objects.get(0));
                Dimension oldSize = DrawingUtilities.roundSize(originalPositions.values().iterator().next());
                Dimension newSize = ((JComponent) window).getSize();

                UndoManager.getInstance().add(new WindowResizeUndoAction(window, oldSize, newSize));
            }
            else
            {
                ComponentMoveResizeUndoAction action = new ComponentMoveResizeUndoAction();
                for (JComponent o : objects)
                {
                    if (isRootContainer(o) || findTopLvlContainer(o) == o) continue;

                    if (o instanceof AbstractVisionShape)
                    {
                        AbstractVisionShape shape = (AbstractVisionShape) o;
                        // The shape's bounding rect is set again before the temporary transform
                        // from the drag is cleared, so the new geometry stays in the shape.
                        shape.setBoundingRect(shape.getBoundingRect());
                        shape.setTempTransform(null);
                        shape.setOriginalBounds(null);
                    }

                    JComponent parent = getParent(o);
                    Rectangle2D newBounds = getBounds(o, parent, null);
                    action.add(o, originalPositions.get(o), newBounds);
                }
                UndoManager.getInstance().add(action);
            }
        }

        public void notifyObjectsRotated(List<JComponent> objects, double angle, Point2D rotationAnchor)
        {
            UndoManager.getInstance().add(new UndoRotation(objects, angle, rotationAnchor));
        }

        /**
         * Copy-drag: components are grouped by parent, and each group is copied and pasted back
         * into the same parent shifted by dX, dY. The anchor is the child nearest its offsetting
         * parent's origin. Example: children at 10,10 and 40,5 anchor on 10,10; with dX 20 and dY
         * 0 the paste lands at 30,10.
         */
        public void copyMove(List<JComponent> objects, double dX, double dY)
        {
            ArrayListMultimap multimap = ArrayListMultimap.create();
            for (JComponent o : objects)
            {
                multimap.put(getParent(o), o);
            }

            for (Object k : multimap.keySet())
            {
                JComponent p = (JComponent) k;
                Collection<JComponent> children = (Collection) multimap.get(p);

                Point2D.Double anchorLocation = null;

                double distance = Double.MAX_VALUE;
                Rectangle2D.Double temp = new Rectangle2D.Double();
                for (JComponent o : children)
                {
                    getBounds(o, delegate.getOffsettingParent(o), temp);
                    double oDist = DrawingUtilities.dist(temp.x, temp.y, 0, 0);
                    if (oDist < distance)
                    {
                        distance = oDist;
                        anchorLocation = new Point2D.Double(temp.x, temp.y);
                    }
                }

                // An empty group has no anchor and is skipped.
                if (anchorLocation == null) continue;

                anchorLocation.x += dX;
                anchorLocation.y += dY;

                List<JComponent> selection = new ArrayList<>(children.size());
                for (JComponent o : children)
                {
                    selection.add(o);
                }

                setSelectedItems(selection);
                // The copy goes through the clipboard handler as text; a copy that is not a string
                // selection, or fails to read, pastes nothing.
                Transferable copy = getEditActionHandler().doCopy();
                String xml = null;
                if (copy instanceof StringSelection)
                {
                    try
                    {
                        xml = (String) copy.getTransferData(DataFlavor.stringFlavor);
                    }
                    catch (Exception e)
                    {
                        //ignore
                    }
                }
                if (xml != null)
                {
                    getEditActionHandler().startPaste(xml, false);
                    getEditActionHandler().doPaste((VisionContainer) p, DrawingUtilities.round(anchorLocation));
                }
            }
        }

        /**
         * Given bounds become both actual and preferred bounds before the add, which records undo
         * and selects the new child.
         */
        @Override
        public void addObject(JComponent parent, JComponent newChild, Rectangle2D newBounds)
        {
            if (newBounds != null)
            {
                FPMILayout.setBounds(newChild, newBounds);
                FPMILayout.setPreferredBounds(newChild, newBounds);
            }

            WindowWorkspace.this.add((VisionContainer) parent, newChild);
        }

        /**
         * Dispatches by kind: windows and root containers resize their top-level container with
         * rounded bounds, shapes take a temporary transform, and other components are repositioned
         * by the layout manipulator.
         */
        private void scaleObject0(JComponent object, Rectangle2D newBounds)
        {
            if (object instanceof TopLevelContainer || isRootContainer(object))
            {
                TopLevelContainer topLevelContainer = IgnitionSwingUtilities.getAncestorOfClass(TopLevelContainer.class, object);
                Rectangle roundedBounds = DrawingUtilities.round(newBounds);
                scaleTopLevelContainer(topLevelContainer, roundedBounds);
            }
            else if (object instanceof AbstractVisionShape)
            {
                AbstractVisionShape shape = (AbstractVisionShape) object;
                scaleShape(shape, newBounds);
            }
            else
            {
                LayoutManipulator.repositionComponent(object, newBounds);
            }
        }

        /**
         * Builds a temporary transform that maps the shape's current bounds onto newRect: move to
         * the origin, scale, move by the offset, and move back. Example: current 10,10 20x20 to
         * 30,10 40x20 gives dx 20 and sx 2, mapping 10,10 to 30,10 and 30,30 to 70,30. The 1E-6
         * floor keeps zero widths from dividing by zero.
         */
        private void scaleShape(AbstractVisionShape shape, Rectangle2D newRect)
        {
            Rectangle2D current = shape.getShapeBounds(null);

            AffineTransform tx = new AffineTransform();
            tx.translate(current.getX(), current.getY());

            if (current.getX() != newRect.getX() || current.getY() != newRect.getY())
            {
                double dx = newRect.getX() - current.getX();
                double dy = newRect.getY() - current.getY();
                tx.translate(dx, dy);
            }

            if (current.getWidth() != newRect.getWidth() || current.getHeight() != newRect.getHeight())
            {
                double sx = Math.max(1E-6, newRect.getWidth()) / Math.max(1E-6, current.getWidth());
                double sy = Math.max(1E-6, newRect.getHeight()) / Math.max(1E-6, current.getHeight());
                tx.scale(sx, sy);
            }

            tx.translate(-current.getX(), -current.getY());

            shape.setTempTransform(tx);
            shape.setOriginalBounds(null);

            // If we're in an expanded group and the shape is being moved/scaled, update the highlight.
            if (WindowWorkspace.this.expandedGroupHighlight != null &&
                    shape.getParent() == WindowWorkspace.this.expandedGroupHighlight.getGroup())
            {
                // The group outline is refreshed when the scaled shape sits directly in the open
                // group, so the outline tracks the changing extent.
                getSelectedDesignPanel().getInteractionLayer().
                        updateHighlight(WindowWorkspace.this.expandedGroupHighlight);
            }
        }

        /**
         * Windows take only the new size; templates take full bounds.
         */
        private void scaleTopLevelContainer(TopLevelContainer window, Rectangle newBounds)
        {
            if (window instanceof FPMIWindow)
            {
                ((FPMIWindow) window).setSize(newBounds.getSize());
            }
            else
            {
                FPMILayout.setBounds((JComponent) window, newBounds);
            }
        }

        /**
         * Hit tests a container's children from the last index to the first. Invisible children
         * are skipped, and a closed group is never searched. Shapes, except open shape groups,
         * test their exact outline; others test their bounds. Every child container is searched
         * whether or not it was hit, shifting the point into its space when it offsets.
         */
        protected void findHits(LinkedList<JComponent> hits, VisionContainer container, int x, int y)
        {
            if (!isContainerReady((JComponent) container)) return;

            Rectangle rect = new Rectangle();
            for (int c = container.getComponentCount() - 1; c >= 0; c--)
            {
                JComponent comp = (JComponent) container.getComponent(c);
                if (!comp.isVisible()) continue;

                getBounds(comp, (JComponent) container, rect);
                if (comp instanceof AbstractVisionShape && !isContainerReady(comp))
                {
                    if (((AbstractVisionShape) comp).contains(x, y))
                    {
                        hits.addFirst(comp);
                    }
                }
                else if (rect.contains(x, y))
                {
                    hits.addFirst(comp);
                }

                if (comp instanceof VisionContainer)
                {
                    VisionContainer vc = (VisionContainer) comp;
                    if (vc.isOffsettingContainer())
                    {
                        findHits(hits, (VisionContainer) comp, x - rect.x, y - rect.y);
                    }
                    else
                    {
                        findHits(hits, (VisionContainer) comp, x, y);
                    }
                }
            }
        }

        /**
         * Nearest TopLevelContainer at or above the item.
         */
        private TopLevelContainer findTopLvlContainer(Object item)
        {
            return IgnitionSwingUtilities.getAncestorOfClass(TopLevelContainer.class, (Component)item);
        }
    }

    /**
     * Owns the workspace's actions and their enabled and selected states, refreshed from the
     * selection whenever it changes and whenever design time toggles.
     */
    public class Handler
    {
        Action duplicate;
        Action cancelPaste;
        Action pasteImmediate;
        Action selectAll;
        Action selectSameType;
        Action selectSameTypeInWindow;
        Action groupRename;
        StateChangeAction designMode;
        Action events;
        Action security;
        Action translations;
        Action layout;
        Action position;
        StateChangeAction lock;
        @Deprecated StateChangeAction group;
        Action makeGroup;
        Action unGroup;
        Action convertToContainer;
        Action qualityDiagnostics;
        Action zoomReset;
        Action zoomIn;
        Action zoomOut;
        Action front;
        Action back;
        Action forward;
        Action backward;
        Action rotateLeft;
        Action rotateRight;
        Action alignLeft;
        Action alignRight;
        Action alignTop;
        Action alignBottom;
        Action alignVCenter;
        Action alignHCenter;
        Action alignRow;
        Action alignRowH;
        Action alignStack;
        Action alignStackW;
        Action alignCentersH;
        Action alignCentersV;

        StateChangeAction pointerTool;
        StateChangeAction rectangleTool;
        StateChangeAction ellipseTool;
        StateChangeAction polygonTool;
        StateChangeAction arrowTool;
        StateChangeAction pathEditorTool;
        StateChangeAction pencilTool;
        StateChangeAction lineTool;
        StateChangeAction gradientTool;
        StateChangeAction eyedropperTool;
        /**
         * Filled by each ToolAction's constructor, keyed by tool key; onCurrentToolChanged uses it
         * to tick the right toggle.
         */
        Map<String, StateChangeAction> toolActions;

        StateChangeAction touchscreen;
        @Deprecated StateChangeAction relativeScaling;
        StateChangeAction disableOverlays;
        StateChangeAction gridVisible;
        StateChangeAction gridSnap;
        StateChangeAction guidesVisible;
        StateChangeAction guidesSnap;
        Action guideNew;
        StateChangeAction spotlightInvisible;
        StateChangeAction spotlightScripting;
        StateChangeAction spotlightBinding;
        StateChangeAction grid2;
        StateChangeAction grid5;
        StateChangeAction grid10;
        StateChangeAction depsNone;
        StateChangeAction depsAll;
        StateChangeAction depsSupporter;
        StateChangeAction depsDependent;
        CAGActions shapeActions;

        /**
         * Dialogs are created on first use and reused afterwards.
         */
        private LayoutDialog layoutDialog;
        private PositionDialog positionDialog;
        /**
         * At most one script editor per component; an entry is removed when its editor window
         * closes.
         */
        private Map<JComponent, ComponentScriptEditor> scriptEditors;

        /**
         * toolActions must exist before initActions because each ToolAction registers itself into
         * it; updateEnabled then sets the initial state from the current selection.
         */
        private Handler()
        {
            toolActions = new HashMap<>();
            shapeActions = new CAGActions(WindowWorkspace.this);
            scriptEditors = new HashMap<>();

            initActions();
            this.updateEnabled(getSelectedItems());
            addDesignableWorkspaceListener(new DesignableWorkspaceAdapter()
            {
                public void itemSelectionChanged(List<JComponent> newSelection)
                {
                    Handler.this.updateEnabled(getSelectedItems());
                }
            });
            addPropertyChangeListener("designTime", evt -> {
                updateEnabled(getSelectedItems());
            });
        }

        /**
         * Creates every action. Several take their names from bundle keys and their icons from the
         * vector icon set, and the order matters only where one action reads another's initial
         * state.
         */
        private void initActions()
        {
            duplicate = new BaseAction("fpmi.Actions.Duplicate", VectorIcons.get("duplicate"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    copyPasteHandler.doDuplicateSelection();
                }
            };

            cancelPaste = new BaseAction("fpmi.Actions.CancelPaste", VectorIcons.get("paste-cancel"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Cancelling does nothing unless a paste is pending.
                    if (copyPasteHandler.isPastePending())
                    {
                        copyPasteHandler.cancelPaste();
                        designerContext.getStatusBar().setMessage(BundleUtil.get().getString("fpmi.Actions.CancelPaste.StatusUpdate"));
                    }
                }
            };
            cancelPaste.setEnabled(false);

            pasteImmediate = new BaseAction("fpmi.Actions.PasteNow", VectorIcons.get("paste-immediate"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    handlePasteImmediate();
                }
            };

            selectAll = new BaseAction("fpmi.Actions.SelectAll", VectorIcons.get("select-all"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    doSelectAll(false, false);
                }
            };

            selectSameType = new BaseAction("fpmi.Actions.SelectSameType", VectorIcons.get("select-type"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    doSelectAll(true, false);
                }
            };

            selectSameTypeInWindow = new BaseAction("fpmi.Actions.SelectSameTypeInWindow", IconUtil.getIcon("select_all_objects_same_type"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    doSelectAll(true, true);
                }
            };

            groupRename = new BaseAction("fpmi.Actions.GroupRename")
            {
                public void actionPerformed(ActionEvent e)
                {
                    handleGroupRename();
                }
            };

            designMode = new StateChangeAction("fpmi.Actions.DesignMode", VectorIcons.get("preview"))
            {
                public void itemStateChanged(ItemEvent evt)
                {
                    // The toggle is selected while previewing, so design time is its unselected
                    // state.
                    setDesignTime(evt.getStateChange() != ItemEvent.SELECTED);
                }
            };

            events = new BaseAction("fpmi.Actions.ConfigureEvents", VectorIcons.get("script-configure"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    handleConfigActions();
                }
            };

            security = new BaseAction("fpmi.Actions.ConfigureSecurity", VectorIcons.get("security-settings"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    handleConfigSecurity();
                }
            };

            translations = new BaseAction("fpmi.Actions.ConfigureTranslations", VectorIcons.get("translations"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    editTranslations();
                }
            };

            layout = new BaseAction("fpmi.Actions.ConfigureLayout", VectorIcons.get("layout-settings"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    handleConfigLayout();
                }
            };

            position = new BaseAction("fpmi.Actions.ConfigurePosition", VectorIcons.get("size-position"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    handleConfigPosition();
                }
            };

            // When selected, the action offers "Lock" and clicking locks the selection; unselected
            // it offers "Unlock" and clicking unlocks. updateEnabled selects it while any selected
            // item is unlocked, so one click locks them all.
            lock = new StateChangeAction("fpmi.Actions.Lock", VectorIcons.get("lock"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    handleLock(isSelected());
                    setSelected(!isSelected());
                }

                public void itemStateChanged(ItemEvent evt)
                {
                    boolean b = evt.getStateChange() == ItemEvent.SELECTED;
                    if (b)
                    {
                        putValue(NAME, BundleUtil.get().getString("fpmi.Actions.Lock.Name"));
                        putValue(SMALL_ICON, VectorIcons.get("lock"));
                    }
                    else
                    {
                        putValue(NAME, BundleUtil.get().getString("fpmi.Actions.Lock.Name.Unlocked"));
                        putValue(SMALL_ICON, VectorIcons.get("unlock"));
                    }
                }
            };

            // The older group toggle: clicking it flips the group flag on the selected containers,
            // and its name and icon switch between group and ungroup with its state.
            group = new StateChangeAction("fpmi.Actions.Group", VectorIcons.get("group"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    handleToggleGrouping();
                }

                public void itemStateChanged(ItemEvent evt)
                {
                    boolean b = evt.getStateChange() == ItemEvent.SELECTED;

                    if (b)
                    {
                        putValue(NAME, BundleUtil.get().getString("fpmi.Actions.Group.Name"));
                        putValue(SMALL_ICON, VectorIcons.get("group"));
                    }
                    else
                    {
                        putValue(NAME, BundleUtil.get().getString("fpmi.Actions.Group.Name.Ungroup"));
                        putValue(SMALL_ICON, VectorIcons.get("ungroup"));
                    }
                }
            };

            qualityDiagnostics = new QualityDiagnosticPopup(WindowWorkspace.this);

            makeGroup = new BaseAction("fpmi.Actions.MakeGroup", VectorIcons.get("group"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    handleGroup();
                }
            };
            unGroup = new BaseAction("fpmi.Actions.Ungroup", VectorIcons.get("ungroup"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    handleUngroup();
                }
            };
            convertToContainer = new BaseAction("fpmi.Actions.ConvertToContainer", VectorIcons.get("group-convert-container"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    handleConvertToContainer();
                }
            };

            zoomReset = new BaseAction("fpmi.Actions.ZoomReset", VectorIcons.get("zoom-reset"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    DesignPanel dp = getSelectedDesignPanel();
                    if (dp != null)
                    {
                        dp.setZoom(100);
                    }
                }
            };

            zoomIn = new BaseAction("fpmi.Actions.ZoomIn", VectorIcons.get("zoom-in"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    DesignPanel dp = getSelectedDesignPanel();
                    if (dp != null)
                    {
                        dp.zoomIn();
                    }
                }
            };

            zoomOut = new BaseAction("fpmi.Actions.ZoomOut", VectorIcons.get("zoom-out"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    DesignPanel dp = getSelectedDesignPanel();
                    if (dp != null)
                    {
                        dp.zoomOut();
                    }
                }
            };

            // Ordering, rotation and alignment actions come from the selection tool by name, so
            // these names must match what the tool registers.
            front = getSelectionTool().getAction("move to front");
            back = getSelectionTool().getAction("move to back");
            forward = getSelectionTool().getAction("move forward");
            backward = getSelectionTool().getAction("move backward");
            rotateRight = getSelectionTool().getAction("rotate right");
            rotateLeft = getSelectionTool().getAction("rotate left");
            alignTop = getSelectionTool().getAction("align top");
            alignLeft = getSelectionTool().getAction("align left");
            alignBottom = getSelectionTool().getAction("align bottom");
            alignRight = getSelectionTool().getAction("align right");
            alignCentersH = getSelectionTool().getAction("align centersh");
            alignCentersV = getSelectionTool().getAction("align centersv");
            alignVCenter = getSelectionTool().getAction("align center vertical");
            alignHCenter = getSelectionTool().getAction("align center horizontal");
            alignRow = getSelectionTool().getAction("align as row");
            alignRowH = getSelectionTool().getAction("align as row - normalize");
            alignStack = getSelectionTool().getAction("align as stack");
            alignStackW = getSelectionTool().getAction("align as stack - normalize");

            pointerTool = new ToolAction("fpmi.Actions.PointerTool", SELECTION_TOOL, VectorIcons.get("tool-selection"));
            // The pointer starts selected because the selection tool is the initial tool.
            pointerTool.setSelected(true);
            rectangleTool = new ToolAction("fpmi.Actions.RectangleTool", RECTANGLE_TOOL, VectorIcons.get("tool-rectangle"));
            ellipseTool = new ToolAction("fpmi.Actions.EllipseTool", ELLIPSE_TOOL, VectorIcons.get("tool-circle"));
            polygonTool = new ToolAction("fpmi.Actions.PolygonTool", POLYGON_TOOL, VectorIcons.get("tool-polygon"));
            arrowTool = new ToolAction("fpmi.Actions.ArrowTool", ARROW_TOOL, VectorIcons.get("tool-arrow"));
            pathEditorTool = new ToolAction("fpmi.Actions.PathTool", PATH_TOOL, VectorIcons.get("tool-path"));
            pencilTool = new ToolAction("fpmi.Actions.PencilTool", PENCIL_TOOL, VectorIcons.get("tool-pencil"));
            lineTool = new ToolAction("fpmi.Actions.LineTool", LINE_TOOL, VectorIcons.get("tool-line"));
            gradientTool = new ToolAction("fpmi.Actions.GradientTool", GRADIENT_TOOL, VectorIcons.get("tool-gradient"));
            eyedropperTool = new ToolAction("fpmi.Actions.EyedropperTool", EYEDROPPER_TOOL, VectorIcons.get("tool-eyedropper"));

            touchscreen = new StateChangeAction("fpmi.Actions.Touchscreen", VectorIcons.get("touchscreen"))
            {
                public void itemStateChanged(ItemEvent evt)
                {
                    getRoot().setTouchscreenMode(evt.getStateChange() == ItemEvent.SELECTED);
                }
            };

            // Relative scaling starts off, in both the toggle and FPMILayout itself.
            relativeScaling = new StateChangeAction("fpmi.Actions.RelativeScaling", IconUtil.getIcon("fit_to_size"))
            {
                public void itemStateChanged(ItemEvent evt)
                {
                    boolean enabled = evt.getStateChange() == ItemEvent.SELECTED;
                    String s = enabled ? "On" : "Off";
                    ErrorUtil.showInfo(BundleUtil.get().getString("fpmi.Actions.RelativeScaling." + s + "Message"), BundleUtil.get().getString("fpmi.Actions.RelativeScaling." + s + "Message.Title"));

                    FPMILayout.setRelativeEnabled(enabled);
                }
            };
            relativeScaling.setSelected(false);
            FPMILayout.setRelativeEnabled(false);

            disableOverlays = new StateChangeAction("fpmi.Actions.DisableOverlays", VectorIcons.get("overlay-disable"))
            {
                public void itemStateChanged(ItemEvent evt)
                {
                    OverlayUtility.setOverlaysEnabled(evt.getStateChange() != ItemEvent.SELECTED);
                    getRoot().repaint();
                }
            };

            // The saved grid size defaults to "10"; the grid5 and grid10 radio items are selected
            // from it, e.g. a saved "5" selects grid5.
            String savedSize = getDesignerPrefs().getProperty("vision.grid.size", "10");
            grid5 = new StateChangeAction("fpmi.Actions.Grid5")
            {
                public void itemStateChanged(ItemEvent evt)
                {
                    if (evt.getStateChange() == ItemEvent.SELECTED)
                    {
                        getCurrentPrefs().setInt("grid.minor.size", 5);
                        getCurrentPrefs().setInt("grid.major.size", 10);
                        getDesignerPrefs().setProperty("vision.grid.size", "5");
                    }
                }
            };
            grid5.setSelected("5".equals(savedSize));

            grid10 = new StateChangeAction("fpmi.Actions.Grid10")
            {
                public void itemStateChanged(ItemEvent evt)
                {
                    if (evt.getStateChange() == ItemEvent.SELECTED)
                    {
                        getCurrentPrefs().setInt("grid.minor.size", 10);
                        getCurrentPrefs().setInt("grid.major.size", 5);
                        getDesignerPrefs().setProperty("vision.grid.size", "10");
                    }
                }
            };
            grid10.setSelected("10".equals(savedSize));

            // These toggles persist their state in prefs under the given keys, with the given
            // defaults when nothing is stored.
            gridVisible = new PersistentStateChangeAction(context, "fpmi.Actions.GridVisible", "grid.visible", Boolean.FALSE);
            gridSnap = new PersistentStateChangeAction(context, "fpmi.Actions.GridSnap", "grid.snap", Boolean.FALSE);
            guidesVisible = new PersistentStateChangeAction(context, "Actions.GuidesVisible", "guide.visible", Boolean.TRUE)
            {
                public void itemStateChanged(ItemEvent evt)
                {
                    super.itemStateChanged(evt);
                    DesignPanel designPanel = getSelectedDesignPanel();
                    if (designPanel != null)
                    {
                        designPanel.getInteractionLayer().repaint();
                    }
                }
            };
            guidesSnap = new PersistentStateChangeAction(context, "Actions.GuidesSnap", "guide.snap", Boolean.TRUE);
            guideNew = new BaseAction("Actions.GuideAdd")
            {
                public void actionPerformed(ActionEvent e)
                {
                    DesignPanel panel = getSelectedDesignPanel();
                    if (panel != null)
                    {
                        handleNewGuide(panel);
                    }
                }
            };

            spotlightInvisible = new StateChangeAction("fpmi.Actions.SpotlightInvisible")
            {
                public void itemStateChanged(ItemEvent evt)
                {
                    getCurrentPrefs().setBoolean(SPOTLIGHT_INVISIBLE, evt.getStateChange() == ItemEvent.SELECTED);
                }
            };

            spotlightBinding = new StateChangeAction("fpmi.Actions.SpotlightBinding")
            {
                public void itemStateChanged(ItemEvent evt)
                {
                    getCurrentPrefs().setBoolean(SPOTLIGHT_BINDING, evt.getStateChange() == ItemEvent.SELECTED);
                }
            };

            spotlightScripting = new StateChangeAction("fpmi.Actions.SpotlightScripting")
            {
                public void itemStateChanged(ItemEvent evt)
                {
                    getCurrentPrefs().setBoolean(SPOTLIGHT_SCRIPTING, evt.getStateChange() == ItemEvent.SELECTED);
                }
            };

            depsNone = new StateChangeAction("fpmi.Actions.DepsNone")
            {
                public void itemStateChanged(ItemEvent evt)
                {
                    if (evt.getStateChange() == ItemEvent.SELECTED)
                    {
                        getCurrentPrefs().setObject("dependency.view", DependencyViewMode.NONE);
                    }
                }
            };
            // NONE starts selected, so no dependency lines are drawn until the user picks a mode.
            depsNone.setSelected(true);

            depsAll = new StateChangeAction("fpmi.Actions.DepsAll")
            {
                public void itemStateChanged(ItemEvent evt)
                {
                    if (evt.getStateChange() == ItemEvent.SELECTED)
                    {
                        getCurrentPrefs().setObject("dependency.view", DependencyViewMode.ALL);
                    }
                }
            };

            depsSupporter = new StateChangeAction("fpmi.Actions.DepsSupporters")
            {
                public void itemStateChanged(ItemEvent evt)
                {
                    if (evt.getStateChange() == ItemEvent.SELECTED)
                    {
                        getCurrentPrefs().setObject("dependency.view", DependencyViewMode.SUPPORTERS);
                    }
                }
            };

            depsDependent = new StateChangeAction("fpmi.Actions.DepsDependents")
            {
                public void itemStateChanged(ItemEvent evt)
                {
                    getCurrentPrefs().setObject("dependency.view", DependencyViewMode.DEPENDENTS);
                }
            };

            // Repaints the interaction layer when the dependency mode, grid visibility or minor
            // grid size changes.
            PropertyChangeListener repaintListener = evt -> {
                DesignPanel panel = getSelectedDesignPanel();
                if (panel != null)
                {
                    panel.getInteractionLayer().repaint();
                }
            };
            getCurrentPrefs().addPropertyChangeListener("dependency.view", repaintListener);
            getCurrentPrefs().addPropertyChangeListener("grid.visible", repaintListener);
            getCurrentPrefs().addPropertyChangeListener("grid.minor.size", repaintListener);
        }

        /**
         * Toggles the group flag on all selected BasicContainers together: if every one is grouped
         * they are all ungrouped, otherwise all become groups. Other items are ignored. Example:
         * one grouped and one plain container both become groups.
         */
        private void handleToggleGrouping()
        {
            if (getSelectedItemsCount() > 0)
            {
                List<JComponent> components = getSelectedItems();

                boolean allContainersAreGrouped = true;
                for (Component c : components)
                {
                    if (c instanceof BasicContainer)
                    {
                        allContainersAreGrouped &= ((BasicContainer) c).isGroup();
                    }
                }

                for (Component c : components)
                {
                    if (c instanceof BasicContainer)
                    {
                        ((BasicContainer) c).setGroup(!allContainersAreGrouped);
                    }
                }

                group.setSelected(allContainersAreGrouped);
            }
        }

        public WindowWorkspace getWorkspace()
        {
            return WindowWorkspace.this;
        }

        /**
         * Groups the selection and records one UndoGroup for the whole operation when a group was
         * made.
         */
        private void handleGroup()
        {
            List<JComponent> items = getSelectedItems();
            JComponent newGroup = handleGroup(items, null);
            if (newGroup != null)
            {
                UndoManager.getInstance().add(new UndoGroup(this, items, newGroup));
            }
        }

        /**
         * Needs two or more sibling components, otherwise returns null. All Bounds2DComponents
         * form a ShapeGroup; any other mix forms a BasicContainer with its group flag set. A
         * groupObject passed in is reused instead of a new group, and the group replaces the
         * members at the first component's z-order.
         */
        public JComponent handleGroup(List<JComponent> components, JComponent groupObject)
        {

            if (components.size() > 1 && LayoutManipulator.componentsAreSiblings(components))
            {
                VisionContainer parent = (VisionContainer) components.get(0).getParent();
                boolean allShapes = true;
                for (JComponent comp : components)
                {
                    if (!((Object) comp instanceof Bounds2DComponent))
                    {
                        allShapes = false;
                        break;
                    }
                }

                // The bounding box is measured before the members move; the first component's
                // z-order is also read before sorting reorders the list.
                Rectangle2D bounds = AbstractSelectionControls.getBoundingRect(getSelectedDesignPanel(), delegate, components, null);

                int zorder = ((JComponent) parent).getComponentZOrder(components.get(0));
                Collections.sort(components, new ZOrderComparator(delegate, true));

                if (allShapes)
                {
                    ShapeGroup newGroup = groupObject != null ? (ShapeGroup) groupObject : new ShapeGroup("Group");
                    add(parent, newGroup, false);
                    ((JComponent) parent).setComponentZOrder(newGroup, zorder);

                    for (JComponent comp : components)
                    {
                        parent.remove(comp);
                        newGroup.addComponent(comp);
                    }

                    Rectangle2D calcBounds = newGroup.getBoundingRect();
                    newGroup.setOriginalBounds(calcBounds);

                    setSelectedItems(new JComponent[]{newGroup});
                    return newGroup;
                }
                else
                {
                    BasicContainer newGroup = groupObject != null ? (BasicContainer) groupObject : new BasicContainer("Group");
                    newGroup.setOpaque(false);

                    Rectangle2D parentBounds = delegate.getBounds((JComponent) parent, (JComponent) getSelectedContainer(), null);
                    // The box is made relative to the parent and pushed out by the widest stroke
                    // so stroked edges are not clipped.
                    DrawingUtilities.makeRelative(bounds, parentBounds);

                    double maxStroke = findMaxStroke(components);
                    DrawingUtilities.outset(bounds, maxStroke);

                    FPMILayout.setBounds(newGroup, bounds);
                    FPMILayout.setPreferredBounds(newGroup, bounds);

                    add(parent, newGroup, false);
                    ((JComponent) parent).setComponentZOrder(newGroup, zorder);

                    for (JComponent comp : components)
                    {
                        Rectangle2D compBounds = FPMILayout.getBounds(comp);
                        // Members are shifted into the group's coordinate space. Example: a group
                        // at 50,40 turns a member at 60,70 into 10,30.
                        compBounds.setRect(compBounds.getX() - bounds.getX(), compBounds.getY() - bounds.getY(), compBounds.getWidth(), compBounds.getHeight());

                        parent.remove(comp);

                        FPMILayout.setBounds(comp, compBounds);
                        FPMILayout.setPreferredBounds(comp, compBounds);

                        add(newGroup, comp, false);
                    }

                    newGroup.setGroup(true);

                    setSelectedItems(new JComponent[]{newGroup});
                    return newGroup;
                }
            }

            return null;
        }

        /**
         * Widest stroke among stroked Paintables using a BasicStroke; 0 when none qualify.
         */
        private double findMaxStroke(List<JComponent> components)
        {
            double max = 0.;

            for (JComponent component : components)
            {
                if (component instanceof Paintable)
                {
                    Paintable p = (Paintable)component;

                    if (p.getStrokePaint() != null && p.getStrokeStyle() instanceof BasicStroke)
                    {
                        max = Math.max(max, ((BasicStroke)p.getStrokeStyle()).getLineWidth());
                    }
                }
            }

            return max;
        }


        private void handleConvertToContainer()
        {
            List<JComponent> components = getSelectedItems();
            // Acts only on a single selected BasicContainer, clearing its group flag with one undo
            // record.
            if (components.size() == 1)
            {
                JComponent grp = components.get(0);
                if (grp instanceof BasicContainer)
                {
                    ((BasicContainer) grp).setGroup(false);
                    UndoManager.getInstance().add(new UndoConvertToContainer((BasicContainer) grp));
                    updateEnabled(components);
                }
            }
        }

        /**
         * Ungroups the selection and records one UndoUngroup when anything was ungrouped.
         */
        private void handleUngroup()
        {
            List<JComponent> selectedGroups = getSelectedItems();
            List<List<JComponent>> allGroupComponents = handleUngroup(selectedGroups);
            if (!allGroupComponents.isEmpty())
            {
                UndoManager.getInstance().add(new UndoUngroup(this, selectedGroups, allGroupComponents));
            }
        }

        //@param groups List of source group containers, not modified
        //@return the components taken out of each group, or an empty list if ungrouping was refused
        @Nonnull
        public List<List<JComponent>> handleUngroup(List<JComponent> groups)
        {
            // First checks every group; a binding whose source is a group but whose target is
            // something else aborts the whole call before anything changes and returns an empty
            // list. Then each group's children move to the group's parent at the group's z-order,
            // and the emptied group is removed.
            List<List<JComponent>> allGroupComponents = new ArrayList<>(groups.size());
            List<JComponent> toSelect = new ArrayList<>();

            for (JComponent componentGroup : groups)
            {
                // make sure that it doesn't break bindings
                BindingRoot bindroot = IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, componentGroup);
                InteractionDescriptor[] withSource = bindroot.getInteractionController().getInteractionDescriptorsWithSource(componentGroup);
                for (InteractionDescriptor id : withSource)
                {
                    if (id.getAdapter().getTarget() != componentGroup)
                    {
                        ErrorUtil.showWarning("Cannot ungroup - removing this group would break binding dependencies.");
                        return Collections.emptyList();
                    }
                }
            }

            for (JComponent componentGroup : groups)
            {
                VisionContainer parent = (VisionContainer) componentGroup.getParent();

                List<JComponent> groupComponents = new ArrayList<>(componentGroup.getComponentCount());
                int zorder = componentGroup.getParent().getComponentZOrder(componentGroup);

                if (componentGroup instanceof BasicContainer && ((BasicContainer) componentGroup).isGroup())
                {
                    // Children of a grouped BasicContainer are shifted back by the group's origin,
                    // reversing the shift made when grouping.
                    Rectangle2D bounds = FPMILayout.getBounds(componentGroup);
                    for (int i = componentGroup.getComponentCount() - 1; i >= 0; i--)
                    {
                        JComponent comp = (JComponent) componentGroup.getComponent(i);
                        Rectangle2D compBounds = FPMILayout.getBounds(comp);

                        compBounds.setRect(compBounds.getX() + bounds.getX(), compBounds.getY() + bounds.getY(), compBounds.getWidth(), compBounds.getHeight());

                        componentGroup.remove(comp);

                        FPMILayout.setBounds(comp, compBounds);
                        FPMILayout.setPreferredBounds(comp, compBounds);

                        add(parent, comp, false);
                        delegate.setZOrderPosition(comp, zorder);

                        groupComponents.add(comp);
                    }
                }
                else if (componentGroup instanceof ShapeGroup)
                {
                    // Shape group children keep their bounds; they are detached first, then
                    // re-added, each placed at the group's former z-order position, last index
                    // first.
                    for (int i = componentGroup.getComponentCount() - 1; i >= 0; i--)
                    {
                        JComponent comp = (JComponent) componentGroup.getComponent(i);
                        groupComponents.add(comp);
                        componentGroup.remove(comp);
                    }

                    for (JComponent comp : groupComponents)
                    {
                        add(parent, comp, false);
                        delegate.setZOrderPosition(comp, zorder);
                    }
                }

                toSelect.addAll(groupComponents);
                allGroupComponents.add(groupComponents);
                parent.remove(componentGroup);
            }

            setSelectedItems(toSelect);
            return allGroupComponents;
        }


        /**
         * Locking puts TRUE under "v.lck"; unlocking sets null, which removes the property.
         */
        private void handleLock(boolean lock)
        {
            if (getSelectedItemsCount() > 0)
            {
                List<JComponent> components = getSelectedItems();
                for (JComponent comp : components)
                {
                    comp.putClientProperty("v.lck", lock ? Boolean.TRUE : null);
                }
            }
        }

        /**
         * Opens the script editor for the first selected item only.
         */
        private void handleConfigActions()
        {
            if (getSelectedItemsCount() > 0)
            {
                JComponent component = getSelectedItems().get(0);
                configureEventHandlers(component);
            }
        }

        public void configureEventHandlers(JComponent component)
        {
            configureEventHandlers(component, null);
        }

        /**
         * An editor already open for the component is brought to front; toSelect is then ignored.
         */
        public void configureEventHandlers(JComponent component, Method toSelect)
        {
            if (component != null)
            {
                ComponentScriptEditor editor = scriptEditors.get(component);

                if (editor != null)
                {
                    editor.toFront();
                }
                else
                {
                    editor = new ComponentScriptEditor(getVisionDesigner(), component, toSelect);
                    scriptEditors.put(component, editor);
                    editor.addWindowListener(new WindowAdapter()
                    {
                        @Override
                        public void windowClosed(WindowEvent e)
                        {
                            scriptEditors.remove(component);
                        }
                    });
                }
            }
        }

        /**
         * Opens or raises the editor, then on a later event-thread turn walks its tree depth first
         * and selects the extension function node whose method name matches.
         */
        public void configureExtensionFunctions(JComponent component, String functionName)
        {
            configureEventHandlers(component);
            ComponentScriptEditor editor = scriptEditors.get(component);
            if (editor != null && functionName != null)
            {
                // after the editor's own first selection, which it makes later on the event thread
                EventQueue.invokeLater(() -> {
                    DefaultMutableTreeNode root = (DefaultMutableTreeNode) editor.getTreeModel().getRoot();
                    for (Enumeration<TreeNode> e = root.depthFirstEnumeration(); e.hasMoreElements(); )
                    {
                        if (e.nextElement() instanceof ExtensionFunctionNode node
                            && functionName.equals(node.getDescriptor().getMethodName()))
                        {
                            Later.select(editor.getTree(), new TreePath(node.getPath()));
                        }
                    }
                });
            }
        }

        /**
         * Same single-editor rule as configureEventHandlers, selecting a custom function; an
         * editor already open keeps its current selection.
         */
        public void configureCustomFunctions(JComponent component, CustomFunction toSelect)
        {
            if (component != null)
            {
                ComponentScriptEditor editor = scriptEditors.get(component);

                if (editor != null)
                {
                    editor.toFront();
                }
                else
                {
                    editor = new ComponentScriptEditor(getVisionDesigner(), component, toSelect);
                    scriptEditors.put(component, editor);
                    editor.addWindowListener(new WindowAdapter()
                    {
                        @Override
                        public void windowClosed(WindowEvent e)
                        {
                            scriptEditors.remove(component);
                        }
                    });
                }
            }
        }

        /**
         * Only a single selected item opens the security panel.
         */
        private void handleConfigSecurity()
        {
            List<JComponent> beans = getSelectedItems();
            if (beans != null && beans.size() == 1)
            {
                configureSecurity(beans.get(0));
            }
        }

        /**
         * Brings the frame named "ComponentSecurityPanel" forward; the component argument is not
         * used.
         */
        public void configureSecurity(JComponent comp)
        {
            // Show the Security tab.
            designerContext.getDockingManager().showFrame("ComponentSecurityPanel");
        }

        public void editTranslations()
        {
            designerContext.getDockingManager().showFrame("translation-panel");
        }

        /**
         * Opens the layout dialog for the selection unless the first item is a window, placing it
         * over the items before loading them and their enclosing VisionContainer.
         */
        private void handleConfigLayout()
        {
            if (getSelectedItemsCount() > 0 &&
                    !(getSelectedItems().get(0) instanceof TopLevelContainer))
            {
                List<JComponent> items = getSelectedItems();

                if (layoutDialog == null)
                {
                    layoutDialog = new LayoutDialog(WindowWorkspace.this.context);
                }

                positionPopup(items, layoutDialog);
                VisionContainer parent = IgnitionSwingUtilities.getAncestorOfClass(VisionContainer.class, items.get(0).getParent());
                layoutDialog.setComponents(items, parent);
                layoutDialog.setVisible(true);
            }
        }

        /**
         * Requires sibling components or a window first. A window is given no parent container;
         * components get their shared parent.
         */
        private void handleConfigPosition()
        {
            List<JComponent> items = getSelectedItems();

            if (getSelectedItemsCount() > 0 &&
                    (LayoutManipulator.componentsAreSiblings(items)
                            || items.get(0) instanceof TopLevelContainer))
            {
                if (positionDialog == null)
                {
                    positionDialog = new PositionDialog(frame());
                }

                if (items.get(0) instanceof TopLevelContainer)
                {
                    positionDialog.setComponents(items, null);
                }
                else
                {
                    positionDialog.setComponents(items, (VisionContainer) items.get(0).getParent());
                }
                positionPopup(items, positionDialog);
                positionDialog.setVisible(true);
            }
        }

        /**
         * Asks for orientation and position; orientation 0 is horizontal and 1 vertical. The
         * spinner starts at 100, steps by 25 and allows no negatives; cancelling adds nothing.
         */
        private void handleNewGuide(DesignPanel panel)
        {
            //ask for the orientation and position of the new guide, defaulting to horizontal

            JRadioButton horiz = new JRadioButton("Horizontal");
            JRadioButton vert = new JRadioButton("Vertical");
            horiz.setSelected(true);
            ButtonGroup bg = new ButtonGroup();
            bg.add(horiz);
            bg.add(vert);
            JSpinner pos = new JSpinner(new SpinnerNumberModel(100, 0, Integer.MAX_VALUE, 25));

            JPanel newGuidePanel = new JPanel(new MigLayout());
            newGuidePanel.add(new HeaderLabel("Orientation"), "spanx 3, wrap r");
            newGuidePanel.add(horiz, "skip");
            newGuidePanel.add(vert, "wrap u");

            newGuidePanel.add(new HeaderLabel("Position"), "spanx 3, wrap r");
            newGuidePanel.add(pos, "skip, spanx 2");

            String title = BundleUtil.get().getString("Actions.GuideAdd.Name");
            int ret = JOptionPane.showOptionDialog(panel, newGuidePanel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);
            if (ret == JOptionPane.OK_OPTION)
            {
                int orient = horiz.isSelected() ? 0 : 1;
                panel.addGuide(new Guide(orient, ((Number) pos.getValue()).intValue()));
            }
        }

        /**
         * getLocationOnScreen throws for components that are not showing, so a hidden component is
         * briefly made visible to read its location.
         */
        private Rectangle screenBounds(Component c)
        {
            Point p;

            if (!c.isVisible())
            {
                c.setVisible(true);
                p = c.getLocationOnScreen();
                c.setVisible(false);
            }
            else
            {
                p = c.getLocationOnScreen();
            }

            return new Rectangle(p, c.getSize());
        }

        /**
         * Centres the dialog on the union of the items' screen bounds, then clamps it inside the
         * designer frame. Example: a union centred at 900,500 and a 400x300 dialog give 700,350;
         * with the frame's bottom at 600 the dialog moves up to y 300.
         */
        private void positionPopup(List<JComponent> comps, JDialog dlg)
        {

            Rectangle screen = new Rectangle(frame().getLocationOnScreen(), frame().getSize());
            Rectangle compUnion = screenBounds(comps.get(0));
            for (int i = 1; i < comps.size(); i++)
            {
                Rectangle r = screenBounds(comps.get(i));
                compUnion = compUnion.union(r);
            }

            int centerX = compUnion.x + compUnion.width / 2;
            int centerY = compUnion.y + compUnion.height / 2;
            Point p = new Point(centerX - (dlg.getWidth() / 2), centerY - (dlg.getHeight() / 2));
            if ((p.y + dlg.getHeight()) > (screen.y + screen.height))
            {
                p.y = (screen.y + screen.height) - dlg.getHeight();
            }
            else if (p.y < screen.y)
            {
                p.y = screen.y;
            }
            if ((p.x + dlg.getWidth()) > (screen.x + screen.width))
            {
                p.x = (screen.x + screen.width) - dlg.getWidth();
            }
            else if (p.x < screen.x)
            {
                p.x = screen.x;
            }
            dlg.setLocation(p);
        }

        /**
         * Renames the selection in order as prefix plus " (n)", e.g. "Pump (1)" and "Pump (2)";
         * cancelling or an empty prefix changes nothing.
         */
        private void handleGroupRename()
        {
            List components = getSelectedItems();
            String prefix = JOptionPane.showInputDialog(frame(), BundleUtil.get().getString("fpmi.Actions.GroupRename.Prompt"));

            if (prefix != null && prefix.length() > 0)
            {
                for (int i = 0; i < components.size(); i++)
                {
                    Component c = (Component) components.get(i);
                    c.setName(prefix + " (" + (i + 1) + ")");
                }
            }
        }

        /**
         * Pastes into the first selected item if it is a container, or into its parent if that is
         * one; anything else is refused with a warning.
         */
        private void handlePasteImmediate()
        {
            if (getSelectedContainer() == null || getSelectedItemsCount() == 0)
            {
                ErrorUtil.showWarning("You must select a container to paste into.");
            }
            else
            {
                Component c = getSelectedItems().get(0);
                if (!(c instanceof VisionContainer))
                {
                    if (c.getParent() instanceof VisionContainer)
                    {
                        c = c.getParent();
                    }
                    else
                    {
                        ErrorUtil.showWarning("You must select a Container to paste into.");
                        return;
                    }
                }

                copyPasteHandler.startPaste(false);
                copyPasteHandler.doPaste((VisionContainer) c, null);
            }
        }

        private boolean isLocked(Component comp)
        {
            return Boolean.TRUE.equals(((JComponent) comp).getClientProperty("v.lck"));
        }

        /**
         * Recomputes enabled and selected states. A selected FPMIApp counts as no selection. group
         * and lock are reset to selected, then adjusted: nothing or preview disables editing
         * actions, a root container disables them all, a window enables only position, and
         * ordinary items enable all.
         */
        private void updateEnabled(List<JComponent> selItems)
        {
            if (selItems == null) selItems = Collections.emptyList();

            int numItems = selItems.size();
            if (numItems > 0 && selItems.get(0) instanceof FPMIApp) // ignore app selection
            {
                numItems = 0;
            }

            final boolean preview = !isDesignTime();
            final boolean isTemplate = (numItems > 0 && selItems.get(0) instanceof VisionTemplate);

            group.setSelected(true);
            lock.setSelected(true);

            security.setEnabled(!preview && numItems > 0 && !isTemplate);
            translations.setEnabled(!preview && numItems > 0);
            events.setEnabled(numItems == 1);

            makeGroup.setEnabled(!preview && numItems > 1);
            unGroup.setEnabled(!preview && areGroups(selItems));
            convertToContainer.setEnabled(!preview && numItems == 1 && (selItems.get(0) instanceof BasicContainer && ((BasicContainer) selItems.get(0)).isGroup()) && !isTemplate);

            if (preview || numItems == 0)
            {
                lock.setEnabled(false);
                position.setEnabled(false);
                layout.setEnabled(false);
                group.setEnabled(false);
            }
            else if (numItems == 1 && isRootContainer(selItems.get(0)))
            {
                lock.setEnabled(false);
                position.setEnabled(false);
                layout.setEnabled(false);
                group.setEnabled(false);
            }
            else if (numItems == 1 && selItems.get(0) instanceof TopLevelContainer)
            {
                lock.setEnabled(false);
                position.setEnabled(true);
                layout.setEnabled(false);
                group.setEnabled(false);
            }
            else
            {
                lock.setEnabled(true);
                position.setEnabled(true);
                layout.setEnabled(true);

                boolean allLocked = true;
                for (Component c : selItems)
                {
                    // allLocked stays true only when every item is locked; the first unlocked item
                    // stops the loop.
                    allLocked = isLocked(c);
                    if (!allLocked) break;
                }
                // Selected means at least one item is unlocked, so the action offers to lock.
                lock.setSelected(!allLocked);

                boolean allContainers = true;
                for (Component c : selItems)
                {
                    allContainers &= (c instanceof BasicContainer);
                }

                // The old group toggle is enabled only when every item is a BasicContainer, and is
                // deselected when they are all groups.
                group.setEnabled(allContainers);
                if (allContainers)
                {
                    boolean allGrouped = true;
                    for (Component c : selItems)
                    {
                        allGrouped &= (((BasicContainer) c).isGroup());
                    }

                    if (allGrouped)
                    {
                        group.setSelected(false);
                    }
                }
            }

            // Zoom actions need an open panel and design mode.
            boolean windowOpen = getSelectedDesignPanel() != null;
            zoomIn.setEnabled(windowOpen && !preview);
            zoomOut.setEnabled(windowOpen && !preview);
            zoomReset.setEnabled(windowOpen && !preview);
        }

        /**
         * Toggle for one drawing tool. Its constructor registers it under its tool key; selecting
         * it activates that tool, while deselection is ignored because the newly selected tool
         * drives the change.
         */
        private class ToolAction extends StateChangeAction
        {
            String toolKey;

            public ToolAction(String bundleKey, String toolKey, Icon icon)
            {
                super(bundleKey, icon);
                this.toolKey = toolKey;

                toolActions.put(toolKey, this);
            }

            public void itemStateChanged(ItemEvent e)
            {
                if (e.getStateChange() == ItemEvent.SELECTED)
                {
                    setCurrentTool(tools.get(toolKey));
                }
            }
        }

        // Checks selected items for quality problems
        private class QualityDiagnosticPopup extends AbstractDiagnosticAction
        {
            /**
             * Diagnostic listing that checks every selected item and everything beneath it,
             * including the contents of loaded templates, with one good or warning line per
             * quality-carrying property in sorted order.
             */
            public QualityDiagnosticPopup(Component parent)
            {
                super(parent);
            }

            @Override
            protected void runDiagnostics(Callback callback)
            {
                List<JComponent> items = getSelectedItems();
                if (items.isEmpty())
                {
                    return;
                }

                for (JComponent c : items)
                {
                    visit(callback, c);
                }
            }

            @Override
            protected void appendIntro(Callback callback)
            {
                // nothing
            }

            private void visit(Callback callback, JComponent c)
            {
                append(callback, c);
                if (c instanceof VisionContainer)
                {
                    descend(callback, (VisionContainer) c);
                }
                else if (c instanceof TemplateHolder)
                {
                    TemplateHolder holder = (TemplateHolder) c;
                    VisionTemplate template = holder.getLoadedTemplate();
                    if (template != null)
                    {
                        descend(callback, template);
                    }
                }
            }

            private void descend(Callback t, VisionContainer container)
            {
                for (int i = 0; i < container.getComponentCount(); i++)
                {
                    visit(t, (JComponent) container.getComponent(i));
                }
            }

            private void append(Callback callback, JComponent c)
            {
                callback.info(String.format("Checking %s...", c.getName()));

                // Property names are sorted so the report order is stable; a component with none
                // gets an explanatory line instead.
                Map<String, QualityCode> qualities = OverlayUtility.getQualities(c);
                List<String> names = new ArrayList<>(qualities.keySet());
                Collections.sort(names);
                for (String prop : names)
                {
                    QualityCode quality = qualities.get(prop);
                    String line = String.format("\t%s: %s", prop, quality);
                    if (quality.isGood())
                    {
                        callback.good(line);
                    }
                    else
                    {
                        callback.warning(line);
                    }
                }

                if (names.isEmpty())
                {
                    callback.info("\t...no quality information.");
                }
            }
        }
    }

    /**
     * Selection tool with this workspace's toolbar: ordering actions, rotate and mirror, three
     * shape combinations, then alignment. Resize handles come from WindowScaleControls.
     */
    private class CustomSelectionTool extends SelectionTool
    {
        @Override
        public void initializeToolbar(DesignerToolbar toolbar)
        {
            addZOrderActions(toolbar);
            toolbar.addSeparator();

            toolbar.add(getAction("rotate right"));
            toolbar.add(getAction("rotate left"));
            toolbar.add(handler.shapeActions.mirrorHorizontal);
            toolbar.add(handler.shapeActions.mirrorVertical);

            toolbar.addSeparator();
            toolbar.add(handler.shapeActions.union);
            toolbar.add(handler.shapeActions.difference);
            toolbar.add(handler.shapeActions.intersection);
            toolbar.addSeparator();

            addAlignmentActions(toolbar);
        }

        @Override
        protected ISelectionControl newScaleControl()
        {
            return new WindowScaleControls();
        }
    }

    /**
     * Dependency arrow filter stored under "dependency.view": NONE draws nothing, ALL every
     * binding, DEPENDENTS bindings from selected sources, SUPPORTERS bindings into selected
     * targets.
     */
    public enum DependencyViewMode {NONE, ALL, DEPENDENTS, SUPPORTERS}
}
