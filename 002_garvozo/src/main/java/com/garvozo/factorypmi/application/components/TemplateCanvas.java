/*
 * Reads rows from a templates dataset, loads the template each row names on a background worker,
 * and lays the results out inside a scrollable MigLayout panel. Property setters and the template
 * change listener call rebuild, which defers to _rebuild on the Swing thread; _rebuild tears down
 * what is shown, turns rows into LoadSpec objects, checks enclosing templates for nesting and
 * starts a TemplateLoader. The loader groups specs by resource path, deserializes one copy per row
 * and sorts them by z. Its done method passes the result to _finishBuilding, which builds the
 * LayoutPanel, initializes and starts each template, applies its JSON parameters and invokes the
 * initializeTemplate extension function. The loaded field holds the set on screen, and
 * destroyTemplates unsubscribes and shuts it down before another set replaces it.
 */
package com.garvozo.factorypmi.application.components;

import com.google.common.base.Objects;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.factorypmi.application.components.template.VisionTemplate;
import com.garvozo.factorypmi.application.components.util.FPMILayout;
import com.garvozo.factorypmi.application.model.TemplateEvent;
import com.garvozo.factorypmi.application.model.TemplateInfo;
import com.garvozo.factorypmi.application.model.TemplateListener;
import com.garvozo.factorypmi.application.model.TemplateManager;
import com.garvozo.factorypmi.application.script.PyComponentWrapper;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.FillingLayout;
import com.garvozo.ignition.client.util.gui.ScrollablePanel;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.vision.api.client.components.model.AbstractVisionPanel;
import com.garvozo.vision.api.client.components.model.DesignerInitializable;
import com.garvozo.vision.api.client.components.model.ExtensibleComponent;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import net.miginfocom.layout.ComponentWrapper;
import net.miginfocom.layout.LayoutCallback;
import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * <p>
 *     The {@code TemplateCanvas} will load in and position the contents of the "templates" dataset,
 *     effectively creating a component that shows other template components inside of it. The template canvas
 *     may also execute Python scripts when the templates are created, which allows dynamic edits.
 * </p>
 * <p>
 *     The Template Canvas's scrolling behavior is configurable, it can scroll none, both, vertical, or horizontal
 * </p>
 * <p>
 *     "Template Canvas" may really be a mis-nomer, since the canvas itself doesn't really perform that much
 *     actually drawing itself - it's really more of a template layout manager. With that considered, it likely
 *     makes things less confusing to think of it as the Template Layout Manager.
 * </p>
 */
public class TemplateCanvas extends AbstractVisionPanel implements DesignerInitializable, ExtensibleComponent {

    //<editor-fold desc="tracking columns unique to the template canvas">
    public static final String COL_PARAMETERS = "parameters";
    /**
     * Holds the template path text, which LoadSpec resolves to a ResourcePath through
     * TemplateManager.getId.
     */
    public static final String COL_TEMPLATE = "template";
    public static final String COL_NAME = "name";
    public static final String COL_X = "x";
    public static final String COL_Y = "y";
    public static final String COL_W = "width";
    public static final String COL_H = "height";
    /**
     * Sort key for layout and startup order; rows whose z cannot be read come first, and ties keep
     * dataset row order.
     */
    public static final String COL_Z = "z";
    /**
     * Optional column; any value other than "n/a" is used as the row's MigLayout constraint and
     * overrides the position columns.
     */
    public static final String COL_LAYOUT = "layout";
    //</editor-fold>

    public static enum ScrollBehavior {
        /**
         * The layout panel tracks the viewport in both directions, so no scrolling occurs.
         */
        None,

        /**
         * The layout panel tracks neither viewport dimension, so it may scroll both horizontally and vertically.
         */
        Both,

        /**
         * The layout panel tracks the viewport width, so it may only scroll vertically.
         */
        Vertical,

        /**
         * The layout panel tracks the viewport height, so it may only scroll horizontally.
         */
        Horizontal;

        /**
         * True for None and Vertical, so the LayoutPanel is held to the viewport width and never
         * scrolls sideways.
         */
        public boolean tracksWidth() {
            return this == None || this == Vertical;
        }

        /**
         * True for None and Horizontal, so the LayoutPanel is held to the viewport height and
         * never scrolls vertically.
         */
        public boolean tracksHeight() {
            return this == None || this == Horizontal;
        }
    }

    /**
     * Made visible by the TemplateLoader constructor and hidden again in done or at the next
     * _rebuild.
     */
    private final TemplateRepeater.LoadingPanel loadingOverlay = new TemplateRepeater.LoadingPanel();
    /**
     * Warning icon shown by loadError, with the error text as its tooltip; each _rebuild hides it
     * first.
     */
    private final JLabel errorOverlay;
    private final JScrollPane scrollPane = new JScrollPane() {
        @Override
        protected JViewport createViewport() {
            // The viewport is made non-opaque so the canvas background shows through around the
            // templates.
            final JViewport viewport = super.createViewport();
            viewport.setOpaque(false);
            return viewport;
        }
    };
    private final LoggerEx log = VisionModule.getLogger("TemplateCanvas");
    private Dataset templates = null;
    /**
     * Stored as an ordinal into ScrollBehavior.values(); the setter accepts only 0 to 3.
     */
    private int scrollBehavior = ScrollBehavior.Both.ordinal();
    /**
     * MigLayout constraints for each new LayoutPanel; "ins 0, fill" means no insets and fill the
     * available space.
     */
    private String layoutConstraints = "ins 0, fill";
    /**
     * The worker whose result is still wanted; done compares itself to this, so nulling it here
     * discards an in-flight load.
     */
    private TemplateLoader loader = null;
    /**
     * Templates currently shown and subscribed to the TemplateManager; null when nothing is
     * loaded.
     */
    private LoadedTemplates loaded = null;

    public TemplateCanvas() {
        super(new FillingLayout());
        setBorder(null);
        scrollPane.setBorder(null);
        scrollPane.setOpaque(false);
        setBackground(UIManager.getColor("Panel.background"));
        errorOverlay = new JLabel(new ImageIcon(getClass().getResource("/images/warning_48.png")));
        errorOverlay.setHorizontalAlignment(SwingConstants.CENTER);
        errorOverlay.setVerticalAlignment(SwingConstants.CENTER);
        errorOverlay.setVisible(false);

        loadingOverlay.setVisible(false);
        // Added before the scroll pane, so they get lower child indices, which Swing paints on top
        // of later children.
        add(loadingOverlay);
        add(errorOverlay);
        add(scrollPane);
    }

    @Override
    public boolean isOpaque() {
        // Only a present, fully non-transparent background counts as opaque; otherwise Swing
        // paints the parent underneath first.
        return getBackground() != null && getBackground().getAlpha() == 0xff;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // For a translucent background the UI delegate does not fill, so the colour is blended
        // over the parent's painting here.
        if (!isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    @Override
    protected void onShutdown() {
        // Clearing loader first makes a worker still running ignore its result in done.
        loader = null;
        destroyTemplates();
    }

    @Override
    protected void onStartup() {
        rebuild();
    }

    protected void rebuild() {
        // rebuildLater is still null if this runs from the superclass constructor, before field
        // initializers; otherwise the request goes to EDTUtil.coalescingInvokeLater with a 50 ms
        // delay.
        if (rebuildLater != null) {
            EDTUtil.coalescingInvokeLater(rebuildLater, 50);
        }
    }

    private final Runnable rebuildLater = this::_rebuild;

    /**
     * Assigned through setExtensionFunctions, which also triggers a rebuild.
     */
    Map<String, ExtensionFunction> extensionFunctions = null;

    /**
     * Swaps in an empty transparent panel so stale templates are no longer displayed, then shows
     * the warning icon.
     */
    private void loadError(String desc) {
        final JPanel p = new JPanel();
        p.setOpaque(false);
        scrollPane.setViewportView(p);
        errorOverlay.setToolTipText(desc);
        errorOverlay.setVisible(true);
    }

    @Override
    public void localeChanged(Locale newLocale) {
        super.localeChanged(newLocale);
        loadingOverlay.localeChanged(newLocale);
    }

    /**
     * Preparation for loading in the templates into the canvas. Address missing / invalid template paths, etc.
     */
    private void _rebuild() {

        // Resets overlays and drops the current worker so its result will be ignored when it
        // finishes.
        errorOverlay.setVisible(false);
        loader = null;
        loadingOverlay.setVisible(false);

        //unsubscribe from and destroy existing template if rebuilding
        destroyTemplates();

        // With no context, no dataset or zero rows, the viewport just gets an empty panel and no
        // error is shown.
        if (context != null && templates != null && templates.getRowCount() > 0) {

            TemplateManager manager = context.getTemplateManager();
            List<LoadSpec> specs = new ArrayList<>(templates.getRowCount());

            Set<ResourcePath> uniqueResourceIds = new HashSet<>();
            Set<String> uniqueNames = new HashSet<>();

            // Rows whose path does not resolve are dropped, as are later rows repeating an earlier
            // name; blank names already became random UUIDs. For names "a", "a", "" the second row
            // is skipped and the third is kept under a UUID.
            for (int i = 0; i < templates.getRowCount(); i++) {
                LoadSpec spec = new LoadSpec(templates, i, manager, log);
                if (!spec.isValid()) {
                    log.warnf("Row %d contains invalid template path.", i);
                }
                else if (uniqueNames.contains(spec.name)) {
                    log.warnf("Row %d contains duplicate name, skipping.", i);
                }
                else {
                    specs.add(spec);
                    // Several rows may share one template, so this set holds each distinct
                    // resource path once for the nesting check.
                    uniqueResourceIds.add(spec.templateId);
                    uniqueNames.add(spec.name);
                }
            }

            boolean loadStarted = false;
            if (specs.size() > 0) {
                // Check for recursive (nested templates).
                log.trace("Checking for recursion");
                // If any enclosing VisionTemplate is one of the templates about to load, loading
                // would nest a template inside itself, so the whole load stops with an error.
                Component parent = this.getParent();
                while (parent != null) {
                    if (parent instanceof VisionTemplate) {
                        if (uniqueResourceIds.contains(((VisionTemplate) parent).getResourcePath())) {
                            log.warn("Cannot load template, recursion(nesting) detected.");
                            loadError("Cannot nest templates.");
                            return;
                        }
                    }
                    parent = parent.getParent();
                }
                // Assigned before execute so done can tell that this worker is the current one.
                loader = new TemplateLoader(specs);
                loader.execute();
                loadStarted = true;
            }
            // Reached only when every row was invalid or a duplicate name.
            if (!loadStarted) {
                loadError("No valid templates to load.");
            }

        }
        else {
            JPanel p = new JPanel();
            p.setOpaque(false);
            scrollPane.setViewportView(p);
        }

    }

    /**
     * Called from done on the Swing thread; subscribing first means later edits to or removal of
     * any used template trigger a rebuild.
     */
    protected void _finishBuilding(LoadedTemplates templates) {

        templates.subscribe(context.getTemplateManager());

        // use each template's current bounds as its preferred size and bounds before laying it out
        for (LoadSpec spec : templates.asList) {
            // Each template's current bounds become both its rounded preferred size and its
            // preferred bounds before MigLayout places it.
            Rectangle2D prefBounds2d = FPMILayout.getBounds(spec.template);
            spec.template.setPreferredSize(DrawingUtilities.roundSize(prefBounds2d));
            FPMILayout.setPreferredBounds(spec.template, prefBounds2d);
        }
        try {
            // A failure here is logged and shown as an error, but the templates below are still
            // initialized and started.
            final LayoutPanel panel = new LayoutPanel(templates, getScrollBehaviorEnum());
            scrollPane.setViewportView(panel);
            errorOverlay.setVisible(false);
        }
        catch (Exception ex) {
            log.warnf("Error during layout construction", ex);
            loadError("Error during layout construction");
        }

        // Every template is initialized before any of them is started, so the loops must stay
        // separate and in this order.
        for (LoadSpec spec : templates.asList) {
            spec.template.initialize(context);
        }
        for (LoadSpec spec :templates.asList) {
            VisionTemplate template = spec.template;
            template.startup();
            template.assignInstanceName(spec.name);
            // Each JSON key is set as a template property; a failing key is logged and skipped so
            // the remaining keys still apply.
            JSONObject params = spec.getParams();
            if (params != null) {
                Iterator iter = params.keys();
                while (iter.hasNext()) {
                    String k = TypeUtilities.toString(iter.next());
                    try {
                        Object v = params.get(k);
                        template.setPropertyValue(k, v);
                    } catch (Exception ignored) {
                        log.warnf("Unable to set template property value on template %s",spec.name);
                    }
                }
            }
            // Invoked once per template, after its name and parameters are set, with a script
            // wrapper around it.
            ExtensionFunction.invoke(this, log, "initializeTemplate", Void.class, null, new PyComponentWrapper(template));
        }
        // A set still present here is shut down with a warning before this one replaces it.
        if (loaded != null) {
            String msg = "Templates should have been shut down.";
            log.warn(msg, new IllegalStateException(msg));
            destroyTemplates();
        }
        loaded = templates;
    }

    /**
     * Unsubscribing needs a context, but shutdown happens regardless; nulling loaded makes
     * repeated calls do nothing.
     */
    private void destroyTemplates() {
        if (loaded != null) {
            if( context != null) {
                loaded.unsubscribe(context.getTemplateManager());
            }
            loaded.shutdownAll();
            //panel with templates will go out of scope eventually and get GCd
        }
        loaded = null;
    }


    @Override
    public void initialize()
    {
        // Designer default: an empty dataset with name, template and x, y, width, height, z
        // columns, no parameters or layout.
        templates = DatasetBuilder.newBuilder()
            .colNames(new String[] {COL_NAME, COL_TEMPLATE, COL_X, COL_Y, COL_W, COL_H, COL_Z})
            .colTypes(new Class[] {String.class, String.class, Integer.class, Integer.class, Integer.class, Integer.class, Integer.class})
            .build();
    }

    /**
     * Rebuild is requested before listeners hear of the change.
     */
    public void setTemplates(Dataset templates) {
        Dataset old = this.templates;
        this.templates = templates;
        rebuild();
        firePropertyChange("templates", old, templates);
    }

    public Dataset getTemplates() {
        return templates;
    }

    @ScriptFunction
    public List<PyComponentWrapper > getAllTemplates() {
        if (loaded != null) {
            List<VisionTemplate> templates = loaded.getTemplates();
            List<PyComponentWrapper> list = new ArrayList<>();
            for (VisionTemplate t : templates) {
                list.add(new PyComponentWrapper(t));
            }
            return list;
        }
        return Collections.emptyList();
    }

    @ScriptFunction
    public PyComponentWrapper getTemplate(String name) {
        if (loaded != null) {
            return loaded.find(name).map(PyComponentWrapper::new).orElse(null);
        }
        return null;
    }

    public int getScrollBehavior()
    {
        return scrollBehavior;
    }

    public void setScrollBehavior(int scrollBehavior)
    {
        // Values outside 0 to 3, such as -1 or 4, are ignored and keep the previous behavior
        // without a rebuild.
        if(scrollBehavior >= 0 && scrollBehavior <= ScrollBehavior.Horizontal.ordinal()) {
            this.scrollBehavior = scrollBehavior;
            rebuild();
        }

    }

    public ScrollBehavior getScrollBehaviorEnum() {
        // Ordinals map to None 0, Both 1, Vertical 2, Horizontal 3.
        return ScrollBehavior.values()[scrollBehavior];
    }

    public String getLayoutConstraints() {
        return layoutConstraints;
    }

    /**
     * Not checked here; the new text takes effect when the next rebuild builds a fresh MigLayout.
     */
    public void setLayoutConstraints(String layoutConstraints) {
        this.layoutConstraints = layoutConstraints;
        rebuild();
    }


    @Override
    public Map<String, ExtensionFunction> getExtensionFunctions() {
        return extensionFunctions;
    }

    @Override
    public void setExtensionFunctions(Map<String, ExtensionFunction> map) {
        extensionFunctions = map;
        rebuild();
    }

    /**
     * One dataset row; name and template id are fixed at construction, while z, parameters and
     * layout are read from the row on demand, and the template is filled in by the loader.
     */
    public static class LoadSpec {

        private final LoggerEx log;
        private final Dataset dataset;
        private final int row;
        private String name;
        private String templatePath;
        private ResourcePath templateId;
        private VisionTemplate template;

        public LoadSpec(Dataset dataset, int row, TemplateManager manager, LoggerEx log) {
            this.dataset = dataset;
            this.row = row;
            this.log = log;
            try {
                // A missing column or failed conversion leaves name null, which is then replaced
                // by a random UUID.
                name = TypeUtilities.toString(dataset.getValueAt(row, COL_NAME));
            } catch (Exception ignored) {
            }
            if (StringUtils.isBlank(name)) {
                name = UUID.randomUUID().toString();
            }
            // Any failure leaves templateId null, which makes the spec invalid and drops the row.
            try {
                templatePath = TypeUtilities.toString(dataset.getValueAt(row, COL_TEMPLATE));
                templateId = manager.getId(templatePath);
            } catch (Exception ignored) {
                templatePath = null;
                templateId = null;
            }
        }

        public String getName() {
            return name;
        }

        public String getTemplatePath() {
            return templatePath;
        }


        /**
         * Blank text or no parameters column gives null; text without outer braces is wrapped, so
         * "a": 1 becomes {"a": 1}; a parse failure is logged and gives null.
         */
        public JSONObject getParams() {
            if (hasColumn(COL_PARAMETERS)) {
                try {
                    String paramsString = TypeUtilities.toString(dataset.getValueAt(row, COL_PARAMETERS));
                    if (!StringUtils.isNotBlank(paramsString)) {
                        return null;
                    }
                    paramsString = paramsString.trim();
                    if (!(paramsString.startsWith("{") && paramsString.endsWith("}"))) {
                        paramsString = "{" + paramsString + "}";
                    }
                    return new JSONObject(paramsString);
                } catch (Exception ex) {
                    log.warnf("Unable to parse parameters as JSON on row %d.", row, ex);
                    return null;
                }
            }
            return null;
        }

        /**
         * Returns null when reading or converting z throws ClassCastException or
         * ArrayIndexOutOfBoundsException.
         */
        public Integer getZ() {
            try {
                return TypeUtilities.toInteger(dataset.getValueAt(row, COL_Z));
            } catch (ClassCastException | ArrayIndexOutOfBoundsException e) {
                return null;
            }
        }

        /**
         * Relies on getColumnIndex throwing ArrayIndexOutOfBoundsException for an unknown column
         * name.
         */
        public boolean hasColumn(String colName) {
            try {
                this.dataset.getColumnIndex(colName);
                return true;
            } catch (ArrayIndexOutOfBoundsException e) {
                return false;
            }
        }

        /**
         * Conversion exceptions propagate; getMiGSpec catches ClassCastException.
         */
        public int getInt(String colName) {
            return TypeUtilities.toInteger(dataset.getValueAt(row, colName));
        }

        public String getString(String colName) {
            return TypeUtilities.toString(dataset.getValueAt(row, colName));
        }

        /**
         * Precedence is layout column, then x, y, width and height, then x and y alone, then no
         * constraint.
         */
        String getMiGSpec() {
            // first see if there is an explicit override and just use that.
            if (hasColumn(COL_LAYOUT)) {
                final String layout = TypeUtilities.toString(dataset.getValueAt(row, COL_LAYOUT));
                if (!"n/a".equals(layout)) {
                    return layout;
                }
            }

            // next see if there's width and height columns
            if (hasColumn(COL_X) && hasColumn(COL_Y) && hasColumn(COL_W) && hasColumn(COL_H)) {
                try {
                    int x = getInt(COL_X);
                    int y = getInt(COL_Y);
                    int w = getInt(COL_W);
                    int h = getInt(COL_H);
                    // MigLayout pos takes two corners, so size becomes the far edge: x 10, y 20,
                    // width 100, height 50 gives "pos 10 20 110 70".
                    return String.format("pos %d %d %d %d", x, y, x+w, y+h);
                } catch (ClassCastException ex) {
                    log.warnf("Bad position value on row %d", row, ex);
                }
            }

            // fall back to just x,y
            if (hasColumn(COL_X) && hasColumn(COL_Y)) {
                try {
                    int x = getInt(COL_X);
                    int y = getInt(COL_Y);
                    return String.format("pos %d %d", x, y);
                } catch (ClassCastException ex) {
                    log.warnf("Bad position value on row %d", row, ex);
                }
            }

            // An empty constraint lets MigLayout place the template by its normal flow.
            return "";
        }

        /**
         * A spec is valid once its path resolved to a ResourcePath, even before the template is
         * known to exist.
         */
        public boolean isValid() {
            return templateId != null;
        }

        void setLoaded(VisionTemplate loaded) {
            this.template = loaded;
        }

    }

    /**
     * Fetches and deserializes templates off the Swing thread and returns them sorted, ready for
     * _finishBuilding.
     */
    private class TemplateLoader extends SwingWorker<LoadedTemplates, Void> {
        List<LoadSpec> toLoad;
        TemplateLoader(List<LoadSpec> toLoad) {
            this.toLoad = toLoad;
            // Runs on the Swing thread inside _rebuild, so the overlay shows before work begins.
            loadingOverlay.setVisible(true);
        }

        @Override
        protected LoadedTemplates doInBackground() throws Exception {
            final TemplateManager templateManager = context.getTemplateManager();
            final LoadedTemplates loaded = new LoadedTemplates();
            // Grouping by path fetches each distinct template once; three rows naming one path
            // give one getTemplateInfo and deserializeMultiple(bytes, 3), whose results 0 to 2 go
            // to those rows in insertion order.
            Multimap<ResourcePath, LoadSpec> specsById = ArrayListMultimap.create();
            for (LoadSpec spec : toLoad) {
                specsById.put(spec.templateId, spec);
            }
            for (ResourcePath path : specsById.keySet()) {
                int count = specsById.get(path).size();
                TemplateInfo info = templateManager.getTemplateInfo(path.getFolderPath());
                if (info != null && info.getSerializedBytes() != null && info.getSerializedBytes().length > 0) {
                    // Deserialization is serialized with all other code holding
                    // VisionModule.DESERIALIZE_LOCK.
                    synchronized (VisionModule.DESERIALIZE_LOCK) {
                        try {
                            XMLDeserializer deserializer = context.createDeserializer();
                            List<DeserializationContext> results = deserializer.deserializeMultiple(info.getSerializedBytes(), count);
                            int i = 0;
                            for (LoadSpec spec : specsById.get(path)) {
                                // The first root object of each result is taken as the template
                                // instance.
                                VisionTemplate template = (VisionTemplate) results.get(i).getRootObjects().get(0);
                                spec.setLoaded(template);
                                loaded.add(spec);
                                i++;
                            }
                        } catch (SerializationException e) {
                            // A failure drops every row that uses this path; other paths still
                            // load.
                            log.warnf("Cannot deserialize template \"%s\".", path, e);
                        }
                    }
                } else {
                    // Missing or empty template data also drops all rows using this path.
                    log.warnf("Template \"%s\" not found. ", path);
                }
            }
            loaded.onLoadFinished();
            return loaded;
        }

        @Override
        protected void done() {
            // Only the worker still referenced as loader applies its result or error; a superseded
            // worker does nothing.
            if (loader == this) {
                loader = null;
                loadingOverlay.setVisible(false);
                try {
                    _finishBuilding(get());
                } catch (InterruptedException e) {
                    log.warn("Loading templates interrupted", e);
                } catch (ExecutionException e) {
                    // The cause's message is shown in the error overlay as well as logged.
                    String msg = String.format("Loading templates failed: %s", e.getCause().getMessage());
                    log.warn(msg, e);
                    loadError(msg);
                }
            }
        }
    }

    /**
     * asList keeps sorted order for layout and startup, while byId groups specs so listeners are
     * added once per distinct template.
     */
    private class LoadedTemplates {

        /**
         * Any update or removal of a used template rebuilds the whole canvas.
         */
        private final TemplateListener templateListener = new TemplateListener() {
            @Override
            public void templateRemoved(TemplateEvent event) {
                rebuild();
            }

            @Override
            public void templateUpdated(TemplateEvent event) {
                rebuild();
            }
        };

        List<LoadSpec> asList = new ArrayList<>();

        Multimap<ResourcePath, LoadSpec> byId = ArrayListMultimap.create();

        public void add(LoadSpec spec) {
            asList.add(spec);
            byId.put(spec.templateId, spec);
        }

        void onLoadFinished() {
            // Equal z, both null included, keeps row order; null sorts before any number;
            // otherwise ascending. For z 5, null, 2 on rows 0, 1, 2 the order is row 1, row 2, row
            // 0.
            asList.sort((o1, o2) -> {
                Integer z1 = o1.getZ();
                Integer z2 = o2.getZ();
                if (Objects.equal(z1, z2)) {
                    return Integer.compare(o1.row, o2.row);
                }
                else if (z1 == null) {
                    return -1;
                } else if (z2 == null) {
                    return 1;
                }
                else {
                    return z1.compareTo(z2);
                }
            });
        }

        /**
         * One listener registration per distinct resource path, however many rows use it.
         */
        public void subscribe(TemplateManager manager) {
            for (ResourcePath id : byId.keySet()) {
                manager.addTemplateListener(id, templateListener);
            }
        }

        void unsubscribe(TemplateManager manager) {
            for (ResourcePath id : byId.keySet()) {
                manager.removeTemplateListener(id, templateListener);
            }
        }

        void shutdownAll() {
            for (LoadSpec spec : asList) {
                spec.template.shutdown();
            }
        }

        public List<VisionTemplate> getTemplates() {
            List<VisionTemplate> ret = new ArrayList<>(asList.size());
            for (LoadSpec spec : asList) {
                ret.add(spec.template);
            }
            return ret;
        }

        public Optional<VisionTemplate> find(String name) {
            for (LoadSpec spec : asList) {
                if (Objects.equal(name, spec.getName())) {
                    return Optional.of(spec.template);
                }
            }
            return Optional.empty();
        }
    }

    /**
     * Scrollable panel laid out with the canvas's MigLayout constraints, holding the templates in
     * sorted order.
     */
    private class LayoutPanel extends ScrollablePanel {

        LayoutPanel(LoadedTemplates templates, ScrollBehavior scrolling) {
            super(null);

            final MigLayout layout = new MigLayout(getLayoutConstraints());
            setLayout(layout);
            layout.addLayoutCallback(new LayoutCallback() {
                // After MigLayout places a component its final bounds are recorded with
                // FPMILayout.setBounds.
                public void correctBounds(ComponentWrapper c) {
                    JComponent comp = (JComponent)c.getComponent();
                    FPMILayout.setBounds(comp, comp.getBounds());
                }
            });
            setOpaque(false);
            // Scroll behavior is applied when the panel is built, so changing it requires a
            // rebuild.
            setScrollableTracksViewportWidth(scrolling.tracksWidth());
            setScrollableTracksViewportHeight(scrolling.tracksHeight());
            // Each template is added with its own row's constraint from getMiGSpec.
            for (LoadSpec spec : templates.asList) {
                add(spec.template, spec.getMiGSpec());
            }
        }
    }
}
