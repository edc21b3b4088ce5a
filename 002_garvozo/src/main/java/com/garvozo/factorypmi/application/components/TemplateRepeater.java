package com.garvozo.factorypmi.application.components;

import com.google.common.base.Objects;
import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.components.template.VisionTemplate;
import com.garvozo.factorypmi.application.components.util.FPMILayout;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.factorypmi.application.model.TemplateEvent;
import com.garvozo.factorypmi.application.model.TemplateInfo;
import com.garvozo.factorypmi.application.model.TemplateListener;
import com.garvozo.factorypmi.application.model.TemplateManager;
import com.garvozo.factorypmi.application.script.PyComponentArrayWrapper;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.FillingLayout;
import com.garvozo.ignition.client.util.gui.HorizontalScrollingFlowLayout;
import com.garvozo.ignition.client.util.gui.LoadingLabel;
import com.garvozo.ignition.client.util.gui.VerticalScrollingFlowLayout;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.vision.api.client.components.model.AbstractVisionPanel;
import com.jidesoft.swing.JideScrollPane;
import com.jidesoft.swing.MarqueePane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import net.miginfocom.layout.ComponentWrapper;
import net.miginfocom.layout.LayoutCallback;
import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.python.core.PySequence;

/**
 *
 * TemplateRepeater ClientComponent
 *
 */
public class TemplateRepeater extends AbstractVisionPanel {

    /**
     * The largest scroll delay you are allowed to set to in ms
     */
    private static final int MAX_SCROLL_DELAY = 300;

    private String templatePath;

    public enum LayoutStyle {
        Vertical,
        Horizontal,
        Flow,
        BestFit,
    }

    public enum FlowDirection {
        Horizontal,
        Vertical,
    }

    public enum RepeatBehavior {
        Count,
        Dataset
    }

    private RepeatBehavior repeatBehavior = RepeatBehavior.Count;
    private int repeatCount = 0;
    private String indexParamName = "index";

    private Dataset templateParams = null;

    /**
     * What layout style to use.
     */
    private LayoutStyle layoutStyle = LayoutStyle.Vertical;

    /**
     * The direction when in {@link LayoutStyle#Flow mode}
     */
    private FlowDirection flowDirection = FlowDirection.Horizontal;

    /**
     * How much space to put between component in the horizontal direction
     */
    private int horizontalGap = 0;
    /**
     * How much space to put between component in the vertical direction
     */
    private int verticalGap = 0;
    private int flowAlignment = FlowLayout.LEFT;

    /**
     * The currently loaded template layout
     */
    protected AbstractView view = null;

    private final LoadingPanel loadingOverlay = new LoadingPanel();

    /**
     * The scroll pane used to scroll the view
     */
    private JScrollPane scrollPane;


    /**
     * Whether to use a {@link MarqueePane} instead
     */
    private boolean marqueeMode = false;
    /**
     * Time in ms between scrolls when in marquee mode
     */
    private int scrollDelay = 50;
    /**
     * The number of ms to wait at the "end" of a scroll in marquee mode
     */
    private int stayDelay = 2500;


    private TemplateLoader loader = null;

    private final LoggerEx log = VisionModule.getLogger("TemplateRepeater");

    /**
     * the list of loaded templates
     */
    private List<VisionTemplate> templates = new ArrayList<VisionTemplate>();


    /**
     * will rebuild the on template change.
     */
    private final TemplateListener templateListener = new TemplateListener() {
        public void templateRemoved(TemplateEvent e) {
            rebuild();
        }

        public void templateUpdated(TemplateEvent e) {
            rebuild();
        }
    };


    public TemplateRepeater() {
        super(new FillingLayout());
        setPreferredSize(new Dimension(200, 200));
        setBorder(null);
        // scrollPane is still null here, so this call has no effect.
        cancelMarquee(scrollPane);
        scrollPane = createScrollPane();
        setBackground(UIManager.getColor("Panel.background"));
        loadingOverlay.setVisible(false);
        add(loadingOverlay);
        add(scrollPane);
    }

    private JScrollPane createScrollPane() {
        JScrollPane pane;
        if (marqueeMode) {
            MarqueePane marquee = new MarqueePane();
            marquee.setScrollDirection(2);
            marquee.setScrollAmount(2);
            marquee.setScrollDelay(scrollDelay);
            if (!templates.isEmpty()) {
                // stay for "half" way for a bit
                marquee.setStayPosition(templates.get(0).getHeight() /2);
            }
            marquee.setStayDelay(stayDelay);
            pane = marquee;
        } else {
            pane = new JideScrollPane();
        }

        pane.setBorder(null);
        pane.setOpaque(false);
        pane.getViewport().setOpaque(false);
        return pane;
    }

    /*
     * We only report opaque if the ALPHA channel of the
     * backgound color is fully opaque.
     */
    @Override
	public boolean isOpaque() {
        // A translucent background must report non-opaque so Swing paints what lies behind it
        // first.
        return getBackground() != null && getBackground().getAlpha() == 0xFF;
    }

    @Override
	protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // quickly fill the pane
        if (!isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    public PySequence getLoadedTemplates() {
        return new PyComponentArrayWrapper(templates.toArray(new Component[0]));
    }

    private void destroyTemplates() {
        ResourcePath resourcePath = null;
        for (VisionTemplate template : templates) {
            resourcePath = template.getResourcePath();
            template.shutdown();
        }
        templates.clear();
        // Only the last template's path is used for removal, which relies on all loaded templates
        // sharing one resource path.
        if (resourcePath != null && context != null) {
            log.tracef("Removing template listener for \"%s\"", resourcePath.getFolderPath());
            TemplateManager templateManager = context.getTemplateManager();
            templateManager.removeTemplateListener(resourcePath, templateListener);
        }
    }

    /**
     * Performs re-build in a coalesced fashion in case update
     * actions are fired on the same loop such when as when we first init.
     */
    protected void rebuild() {
        // The null check covers calls made during superclass construction, before this field's
        // initializer has run.
        if (rebuildLater != null) {
            // Calls within 50 ms collapse into one rebuild, so setting several properties during
            // startup loads the templates only once.
            EDTUtil.coalescingInvokeLater(rebuildLater, 50);
        }
    }

    /**
     * Runs the actual rebuild once the coalesced call fires.
     */
    private final Runnable rebuildLater = new Runnable() {
        public void run() {
            _rebuild();
        }
    };


    /**
     * This is the method that should kick off the loading of all child templates.
     */
    private void _rebuild() {
        // Old instances are shut down and their listener removed, and an unfinished load is
        // abandoned, before any new load, so a rebuild never leaves two sets alive.
        destroyTemplates();
        loader = null;
        loadingOverlay.setVisible(false);

        if (context != null) {
            int count;
            if (repeatBehavior == RepeatBehavior.Count) {
                count = repeatCount;
            } else {
                // In Dataset mode one template is made per row; a null dataset means none.
                count = templateParams == null ? 0 : templateParams.getRowCount();
            }

            boolean loadStarted = false;
            // single stage loading
            if (StringUtils.isNotBlank(templatePath) && count > 0) {

                TemplateManager templateManager = context.getTemplateManager();
                ResourcePath resourcePath = templateManager.getId(templatePath);

                if (resourcePath != null) {
                    log.trace("Checking for recursion");

                    // this checks for recursion before instantiating the loader
                    // that will really be much quicker than discovering it during
                    // deserialization after the fact
                    Component parent = getParent();

                    // Walking every ancestor catches nesting at any depth, not only a direct
                    // parent, before any deserialization cost is paid.
                    while (parent != null) {
                        if (parent instanceof VisionTemplate) {
                            if (resourcePath.equals(((VisionTemplate) parent).getResourcePath())) {
                                log.warn("Cannot load template, recursion(nesting) detected.");

                                ErrorUtil.showError("Cannot nest templates.");
                                // set an empty view quickly...
                                scrollPane.setViewportView(createEmptyPanel());
                                return;
                            }
                        }
                        // move up the tree
                        parent = parent.getParent();
                    }
                    // our parent wasn't "the template", so create a loader
                    loader = new TemplateLoader(templatePath, resourcePath, count, context);
                    loader.execute();
                    loadStarted = true;
                } else {
                    log.warn(String.format("Unable to find template for path: \"%s\"", templatePath));
                }
            }
            // Every path that starts no load still replaces the viewport, so stale templates are
            // never left on screen.
            if (!loadStarted) {
                scrollPane.setViewportView(createEmptyPanel());
            }
        }
    }

    /**
     * This method will quickly appy all the settings to the templates and layout
     */
    protected void _finishBuilding(List<VisionTemplate> templates,
                                   ResourcePath resourcePath,
                                   RepeatBehavior repeatBehavior,
                                   Dataset params) {

        log.tracef("Adding template listener for \"%s\"", resourcePath);
        // The listener is registered once per finished build and removed in destroyTemplates,
        // keeping registration paired with the loaded set.
        context.getTemplateManager().addTemplateListener(resourcePath, templateListener);

        // select the view style to use
        switch (layoutStyle) {
            case Vertical:
                view = new VerticalView();
                break;
            case Horizontal:
                view = new HorizontalView();
                break;
            case Flow:
                // A Flow style with any other direction leaves the previous view in place.
                if (flowDirection == FlowDirection.Horizontal) {
                    view = new FlowHorizontalView();
                } else if (flowDirection == FlowDirection.Vertical) {
                    view = new FlowVerticalView();
                }
                break;

            case BestFit:
                view = new BestFitView();
                break;
            default:
                throw new IllegalArgumentException("Unknown layout style: " + layoutStyle);
        }

        // compute templates sizes, and do the add.
        int index = 0;
        for (VisionTemplate template : templates) {
            Rectangle2D prefBounds2d = FPMILayout.getBounds(template);
            template.setPreferredSize(DrawingUtilities.roundSize(prefBounds2d));
            FPMILayout.setPreferredBounds(template, prefBounds2d);
            view.addTemplate(template, index, templates.size());
            index++;
        }
        // null is o.k.
        scrollPane.setViewportView(view);

        // initialize them so that embedded bindings will work
        for (VisionTemplate template : templates) {
            template.initialize(context);
        }

        // do the startup stage after the initialize.
        // then we know all are initialized
        index = 0;
        for (VisionTemplate template : templates) {

            template.startup();

            // give it an instance name to help inspection
            template.assignInstanceName("repeater_child_" + index);


            // set up some other default parameters
            // and apply the dataset params here
            if (template.isPropertyDefinedAndPublic(indexParamName)) {
                // The index parameter is set before dataset columns, so a column with the same
                // name overrides it.
                template.setPropertyValue(indexParamName, index);
            }

            if (repeatBehavior == RepeatBehavior.Dataset) {
                for (int c = 0; c < params.getColumnCount(); c++) {
                    String columnName = params.getColumnName(c);
                    if (template.isPropertyDefinedAndPublic(columnName)) {
                        // The template index doubles as the row index, which holds because count
                        // was taken from the same dataset's row count.
                        template.setPropertyValue(columnName, params.getValueAt(index, c));
                    } else {
                        log.debugf("Found column \"%s\" in the template params, but no matching template parameter.", columnName);
                    }
                }
            }
            index++;
        }

        // there really shouldn't be any templates
        // but just in case
        if (this.templates != null && !this.templates.isEmpty()) {
            String msg = "Templates should have been shut down.";
            log.warn(msg, new IllegalStateException(msg));
            destroyTemplates();
        }
        // assign the templates
        this.templates = templates;
    }

    private JComponent createEmptyPanel() {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        return panel;
    }

    /**
     * Stops autoscrolling if the pane is a marquee pane
     */
    private void cancelMarquee(JScrollPane pane) {
        if (pane instanceof MarqueePane) {
            ((MarqueePane) pane).stopAutoScrolling();
        }
    }

    @Override
	protected void onStartup() {
        rebuild();
    }

    @Override
	protected void onShutdown() {
        cancelMarquee(scrollPane);
        destroyTemplates();
    }

    /**
     * Loads the template instances in the background.
     * Only the current loader applies its results when done.
     */
    private class TemplateLoader extends SwingWorker<List<VisionTemplate>, Void> {

        String templatePath;

        ResourcePath resourcePath;
        int count;
        RepeatBehavior repeat;
        Dataset params;

        VisionClientContext loaderContext;

        /**
         * Create a new loader, capturing the current repeat settings.
         *
         * @param count we should load
         */
        public TemplateLoader(String templatePath, ResourcePath resourcePath, int count, VisionClientContext loaderContext) {
            this.templatePath = templatePath;
            this.resourcePath = resourcePath;
            this.count = count;
            this.loaderContext = loaderContext;

            // grab these var while on the EDT
            this.repeat = repeatBehavior;
            this.params = templateParams;

            loadingOverlay.setVisible(true);
        }

        @Override
        protected List<VisionTemplate> doInBackground() throws Exception {


            TemplateManager templateManager = loaderContext.getTemplateManager();
            List<VisionTemplate> templates = new ArrayList<VisionTemplate>(count);

            TemplateInfo info = templateManager.getTemplateInfo(resourcePath.getFolderPath());
            // A missing or empty template body leaves the list empty, and the repeater then shows
            // an empty view instead of failing.
            if (info != null && info.getSerializedBytes() != null && info.getSerializedBytes().length > 0) {
                // this should stall us while parsing the file
                synchronized (VisionModule.DESERIALIZE_LOCK) {
                    try {
                        XMLDeserializer deserializer = loaderContext.createDeserializer();

                        // All count copies come from one parse of the same bytes, so every
                        // instance starts from identical state; the loop assumes exactly count
                        // results come back.
                        List<DeserializationContext> results = deserializer.deserializeMultiple(info.getSerializedBytes(), count);
                        for (int i = 0; i < count; i++) {
                            VisionTemplate template = (VisionTemplate) results.get(i).getRootObjects().get(0);
                            TemplateManager.initDeserializedTemplate(resourcePath, info, template);
                            templates.add(template);
                        }
                    } catch (SerializationException e) {
                        log.warnf("Cannot deserialize template \"%s\".", templatePath, e);
                    }
                }
            } else {
                log.warnf("Template \"%s\" not found. ", templatePath);
            }
            return templates;
        }

        @Override
        protected void done() { // really ensure that we are the current loader
            // A newer rebuild replaces the loader and a context change also invalidates this one,
            // so stale results are dropped and never added to the view.
            if (TemplateRepeater.this.loader == this && TemplateRepeater.this.context == loaderContext) {
                TemplateRepeater.this.loader = null;

                loadingOverlay.setVisible(false);

                try {
                    // we already know this doesn't need to wait
                    // only possible errors are interrupt or execution exceptions
                    _finishBuilding(get(), resourcePath, repeat, params);
                } catch (InterruptedException e) {
                    log.warn("Loading templates interrupted", e);
                } catch (ExecutionException e) {
                    log.warnf("Loading %d instances of template \"%s\" failed", count, templatePath, e);
                }
            }
        }
    }


    // ----------------------------------------- Getters/Setters --------------------------------------------------

    public String getTemplatePath() {
        return templatePath;
    }

    public void setTemplatePath(String templatePath) {
        this.templatePath = templatePath;
        rebuild();
    }

    public int getRepeatBehavior() {
        return repeatBehavior.ordinal();
    }

    public void setRepeatBehavior(int repeatBehavior) {
        // let odd args throw a runtime exception
        this.repeatBehavior = (RepeatBehavior) TypeUtilities.coerceGeneric(repeatBehavior, RepeatBehavior.class);
        rebuild();
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    /**
     * The count is stored always but triggers a rebuild only in Count mode.
     */
    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
        if (repeatBehavior == RepeatBehavior.Count) {
            rebuild();
        }
    }

    /**
     * Only rebuilds as necessary. Should be robust in the face of {@link Dataset}s with different
     * row indexes and no row indexes as well as {@link Dataset}s with columns in a different order
     *
     */
    public void setTemplateParams(Dataset params) {
        Dataset old = templateParams;
        templateParams = params;

        if (repeatBehavior == RepeatBehavior.Dataset) {

            // we do a little reconciliation
            // to only rebuild when we have to
            if (old == null || params == null || // one is null and other isn't
                    // row counts are different
                    old.getRowCount() != params.getRowCount() ||
                    // row indexes are unaligned
                    old.getRowCount() != templates.size() ||
                    // columns names are different
                    !old.getColumnNames().equals(params.getColumnNames())) {
                rebuild();
            }
            //Otherwise, don't rebuild and just apply the changes.
            else {
                for (int r = 0; r < params.getRowCount(); r++) {
                    VisionTemplate template = templates.get(r);
                    for (int c = 0; c < params.getColumnCount(); c++) {
                        String columnName = params.getColumnName(c);
                        if (!Objects.equal(old.getValueAt(r, c), params.getValueAt(r, c))) {
                            if (template.isPropertyDefinedAndPublic(columnName)) {
                                template.setPropertyValue(columnName, params.getValueAt(r, c));
                            }
                        }
                    }
                }
            }
        }
        // The event fires whether or not a rebuild happened, so bindings always see the new
        // dataset.
        firePropertyChange("templateParams", old, params);
    }

    //--------------------- Scroll Pane Params --------------------------------

    /**
     * @see {@link MarqueePane#setStayDelay(int)}
     */
    public int getStayDelay() {
        return stayDelay;
    }

    /**
     * @see {@link MarqueePane#setStayDelay(int)}
     */
    public void setStayDelay(int delay) {
        if (stayDelay != delay) {
            stayDelay = delay;
            reInitScrollPane();
        }
    }

    private void reInitScrollPane() {
        JScrollPane newPane = createScrollPane();
        // The current view moves into the new pane, so switching marquee settings does not reload
        // templates.
        newPane.setViewportView(view);
        // The old marquee is stopped before removal so its timer does not keep scrolling a
        // detached pane.
        cancelMarquee(scrollPane);
        remove(scrollPane);
        scrollPane = newPane;
        add(newPane);
        revalidate();
        repaint();
    }

    /**
     * @see {@link MarqueePane#setScrollDelay(int)}
     */
    public int getScrollDelay() {
        return scrollDelay;
    }

    /**
     * @see {@link MarqueePane#setScrollDelay(int)}
     */
    public void setScrollDelay(int delay) {
        // Only an upper bound is enforced; zero or negative delays pass through to the marquee.
        if (delay > MAX_SCROLL_DELAY) {
            throw new IllegalArgumentException(String.format("Scroll Delay must be %s mSec or less", MAX_SCROLL_DELAY));
        }

        if (scrollDelay != delay) {
            scrollDelay = delay;
            reInitScrollPane();
        }
    }

    public boolean isMarqueeMode() {
        return marqueeMode;
    }

    public void setMarqueeMode(boolean marqueeMode) {
        if (this.marqueeMode != marqueeMode) {
            this.marqueeMode = marqueeMode;
            reInitScrollPane();
        }
    }

    // --------------------------------- Non-Bean Property Getters/Setters -------------------------------------------


    public Dataset getTemplateParams() {
        return templateParams;
    }


    public String getIndexParamName() {
        return indexParamName;
    }

    public void setIndexParamName(String indexParamName) {
        if (!Objects.equal(this.indexParamName, indexParamName)) {
            this.indexParamName = indexParamName;
            // rebuild to assign the values quickly.
            rebuild();
        }
    }


    // --------------------------------------- Layout Style Stuff ---------------------------------------------------


    public int getLayoutStyle() {
        return layoutStyle.ordinal();
    }

    public void setLayoutStyle(int layoutStyle) {
        // fast test to see if we are different
        if (layoutStyle != this.layoutStyle.ordinal()) {
            this.layoutStyle = (LayoutStyle) TypeUtilities.coerceGeneric(layoutStyle, LayoutStyle.class);
            rebuild();
        }
    }

    /**
     * Only applies if {@link #layoutStyle} is {@link LayoutStyle#Flow}
     *
     * @return the direction of a horizontal flow
     */
    public int getFlowDirection() {
        return flowDirection.ordinal();
    }

    /**
     * Only applies if {@link #layoutStyle} is {@link LayoutStyle#Flow}
     *
     */
    public void setFlowDirection(int flowDirection) {
        // fast test
        if (flowDirection != this.flowDirection.ordinal()) {
            this.flowDirection = (FlowDirection) TypeUtilities.coerceGeneric(flowDirection, FlowDirection.class);
            rebuild();
        }
    }

    /**
     * Non-rebuilding version
     * @param flowDirection
     */
    public void setFlowDirectionInternal(int flowDirection) {
        // Changes the direction without rebuilding; the new value shows only on the next rebuild.
        this.flowDirection = (FlowDirection) TypeUtilities.coerceGeneric(flowDirection, FlowDirection.class);
    }


    /**
     * @see LayoutStyle#Flow
     */
    public int getHorizontalGap() {
        return horizontalGap;
    }

    /**
     * @see LayoutStyle#Flow
     */
    public void setHorizontalGap(int horizontalGap) {
        this.horizontalGap = horizontalGap;
        rebuild();
    }

    /**
     * @see LayoutStyle#Flow
     */
    public int getVerticalGap() {
        return verticalGap;
    }

    /**
     * @see LayoutStyle#Flow
     */
    public void setVerticalGap(int verticalGap) {
        this.verticalGap = verticalGap;
        rebuild();
    }

    /**
     * @see FlowLayout#getAlignment() ()
     */
    public int getFlowAlignment() {
        return flowAlignment;
    }

    /**
     * @see FlowLayout#setAlignment(int) ()
     */
    public void setFlowAlignment(int flowAlignment) {
        this.flowAlignment = flowAlignment;
        // Alignment matters only to flow layouts, so other styles skip the rebuild.
        if (layoutStyle == LayoutStyle.Flow) {
            rebuild();
        }
    }


    // --------------------------------------- i18n Methods ----------------------------------------------------------

    @Override
	public void localeChanged(Locale newLocale) {
        super.localeChanged(newLocale);
        loadingOverlay.localeChanged(newLocale);
    }


    /**
     * The base class of all our different layout styles.
     * subclasses just need to add templates and implement {@link Scrollable}.
     */
    public abstract class AbstractView extends JPanel implements Scrollable {


        /**
         * Uses the parent layout to consistency in setting layout in subclassess
         * Always transparent
         * @param layout
         */
        AbstractView(LayoutManager layout) {
            super(layout);
            setOpaque(false);
        }

        /**
         * Adds a template to this view.
         * @param template
         * @param index
         * @param total
         */
        abstract void addTemplate(VisionTemplate template, int index, int total);

        public Dimension getPreferredScrollableViewportSize() {
            // used when added to a JScrollpane
            return getPreferredSize();
        }

        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            // used when scrolling with the little arrows
            return 1;
        }

        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // used when scrolling by clicking on the scroll bar wall.
            return 25;
        }

    }

    private static class MigLayoutBoundsSetter extends LayoutCallback {

        public void correctBounds(ComponentWrapper comp) {
            JComponent component = (JComponent) comp.getComponent();

            Rectangle2D clientProperty = (Rectangle2D) component.getClientProperty("vision.bounds2d");
            if(clientProperty == null) {
                clientProperty = new Rectangle2D.Float();
            }
            // The laid-out MigLayout bounds are copied into the client property that Vision layout
            // code reads, reusing an existing rectangle when present.
            clientProperty.setRect(component.getX(), component.getY(), component.getWidth(), component.getHeight());
            component.putClientProperty("vision.bounds2d", clientProperty);
        }
    }

    private class FlowVerticalView extends AbstractView {

        FlowVerticalView() {
            super(new VerticalScrollingFlowLayout(flowAlignment, horizontalGap, verticalGap));
        }

        @Override
        public void addTemplate(VisionTemplate template, int index, int total) {
            // the flow won't care
            super.add(template);
        }

        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        public boolean getScrollableTracksViewportHeight() {
            return false;
        }

    }

    private class FlowHorizontalView extends AbstractView {


        FlowHorizontalView() {
            super(new HorizontalScrollingFlowLayout(flowAlignment, horizontalGap, verticalGap));
        }

        @Override
        public void addTemplate(VisionTemplate template, int index, int total) {
            // the flow won't care
            super.add(template);
        }

        public boolean getScrollableTracksViewportWidth() {
          return false;
        }

        public boolean getScrollableTracksViewportHeight() {
            return true;
        }
    }

    public class VerticalView extends AbstractView {

        VerticalView() {
            super(null); // using migLayout;
            MigLayout layout = new MigLayout(
                    String.format("ins 0, gap %dpx, fillx", verticalGap));

            layout.addLayoutCallback(new MigLayoutBoundsSetter());

            setLayout(layout);
        }

        @Override
        public void addTemplate(VisionTemplate template, int index, int total) {
            // Every row but the last wraps, so templates stack into one column at their preferred
            // heights.
            boolean last = index == total - 1;

            Rectangle2D pref = FPMILayout.getBounds(template);

            // apply the preferred bounds for miglayout to get the right preferred height.
            FPMILayout.setPreferredBounds(template, pref);

            String constraints = String.format("pushx, growx, height %dpx%s",
                                        Math.round(pref.getHeight()),
                                        last ? "" : ", wrap"); // no wrap on the last one

            add(template, constraints);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }

    }

    /**
     * The miglayout based horizontal view
     */
    public class HorizontalView extends AbstractView {

        HorizontalView() {
            super(null); // using miglayout;
            MigLayout layout = new MigLayout(
                    String.format("ins 0, gap %dpx, filly", horizontalGap));

            layout.addLayoutCallback(new MigLayoutBoundsSetter());

            setLayout(layout);
        }

        @Override
        public void addTemplate(VisionTemplate template, int index, int total) {
            Rectangle2D pref = FPMILayout.getBounds(template);

            // No wrap is given, so all templates sit in one row at their preferred widths.
            String constraints = String.format("pushy, growy, width %dpx", Math.round(pref.getWidth()));

            add(template, constraints);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return false;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
           return true;
        }
    }


    public class BestFitView extends AbstractView {

        Dimension masterTemplateDimension = new Dimension(1,1);

        BestFitView() {
            super(null);
            // we are using a special layout with a reflowing logic
            setLayout(new BestFitLayout());
        }

        @Override
        void addTemplate(VisionTemplate template, int index, int total) {
            add(template);
            // all the components should be the same size
            masterTemplateDimension = DrawingUtilities.roundSize(FPMILayout.getBounds(template));

            // set the width and height plus in the gaps
            masterTemplateDimension.width += horizontalGap;
            masterTemplateDimension.height += verticalGap;
        }

        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        public boolean getScrollableTracksViewportHeight() {
            return true;
        }

        private class BestFitLayout implements LayoutManager {

            public void layoutContainer(Container parent) {

                Dimension dim = masterTemplateDimension;
                int count = parent.getComponentCount();

                double width = parent.getWidth();
                double height = parent.getHeight();

                // scale down by x
                double scale = Math.min(width / dim.width, height / dim.height);

                // number of width columns given the above
                int cols = (int) Math.floor(width / (scale * dim.width));
                int rows = (int) Math.floor(height / (scale * dim.height));

                // The 0.01 floor stops the loop before the scale reaches zero; if even that is too
                // coarse, rows times cols can stay below count and later children land outside the
                // visible area.
                while (scale > 0.01d && (rows * cols) < count) {
                    scale -= 0.01d;
                    cols = (int) Math.floor(width / (scale * dim.width));
                    rows = (int) Math.floor(height / (scale * dim.height));
                }

                int scaledW = (int) Math.round(((double) dim.width) * scale);
                int scaledH = (int) Math.round(((double) dim.height) * scale);


                // me might accidentally finish with zero, if so bail.
                if (cols > 0 && rows > 0) {

                    for (int i = 0; i < count; i++) {
                        JComponent comp = (JComponent) parent.getComponent(i);
                        int col = i % cols;
                        int row = i / cols;
                        // The gap was added into every cell size and is taken back out here, so
                        // neighbouring templates stay separated by the gap at any scale.
                        FPMILayout.setBounds(comp, new Rectangle(col * scaledW,
                                                                 row * scaledH,
                                                                 scaledW  - horizontalGap,
                                                                 scaledH  - verticalGap));
                    }
                }


            }

            public Dimension preferredLayoutSize(Container parent) {
                int count = parent.getComponentCount();
                Dimension dim = masterTemplateDimension;
                // Preferred and minimum sizes lay all templates end to end in both directions,
                // which is far larger than the grid actually needs.
                return new Dimension(count * dim.width, count * dim.height);
            }

            public Dimension minimumLayoutSize(Container parent) {
                int count = parent.getComponentCount();
                Dimension dim = masterTemplateDimension;
                return new Dimension(count * dim.width, count * dim.height);
            }

            public void addLayoutComponent(String name, Component comp) {
            }

            public void removeLayoutComponent(Component comp) {
            }

        }
    }

    /**
     * Just a simple "loading" overlay
     */
    static class LoadingPanel extends JPanel implements LocaleListener {

        private final Color background = new Color(255, 255, 255, 100);
        private Rectangle rect = new Rectangle();
        private LoadingLabel label = new LoadingLabel();

        public LoadingPanel() {
            super(new MigLayout("ins 0, fill"));
            label.setOpaque(false);
            label.setFillBackground(false);
            label.setIcon(LoadingLabel.LOADING_GIF);

            add(label, "ax 50%, ay 50%");
        }

        @Override
        public boolean isOpaque() {
            return false;
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Only the inner area inside any border is tinted, with a translucent white over the
            // content beneath.
            rect = SwingUtilities.calculateInnerArea(this, rect);
            ((Graphics2D) g).setPaint(background);
            ((Graphics2D) g).fill(rect);
        }

        public void localeChanged(Locale newLocale) {
            // The text is rebuilt on each locale change so the label follows the current language.
            label.setText(TranslationUtils.t(this, BundleUtil.get().getStringLenient("words.loading") + "..."));
        }
    }


}
