/*
 * Keeps a static table that maps quality codes to Overlay objects, and paints the right overlay
 * over a component whose data quality is not normal. The static initializer fills the table in a
 * fixed order: broad bad and uncertain entries first, then specific codes that overwrite them.
 * paintOverlay looks up the overlay for a component's quality and paints it clipped to the
 * component's bounds. updateQuality keeps a per-property list of qualities in a component client
 * property, folds it into one overall quality for the QualityMonitor, and fires a per-property
 * change event. It always does this on the event dispatch thread. The main method and
 * OverlayReferencePanel build a test window that shows every overlay.
 */
package com.garvozo.factorypmi.application.components.overlay;

import com.google.common.collect.Sets;
import com.garvozo.factorypmi.application.binding.util.DynamicPropertyUtil;
import com.garvozo.factorypmi.application.components.PMICylindricalTank;
import com.garvozo.factorypmi.application.components.PMILabel;
import com.garvozo.factorypmi.application.components.PMIMultiStateIndicator;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.vision.api.client.components.model.Bounds2DComponent;
import com.garvozo.vision.api.client.components.model.QualityMonitor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Convenience class for managing a map of Overlays tied to quality codes.
 */
public class OverlayUtility {

    /**
     * Appended to a property name to form the name of the event fired by updateQuality, so a
     * change on "value" is announced as "value$Quality".
     */
    public static final String QUALITY_SUFFIX = "$Quality";

    /**
     * Client property key for the per-component list of PropertyQualityEntry objects; getQuality,
     * getQualities and updateQuality all read the same list and lock on it.
     */
    private static final String LIST_KEY = "qualityList";

//===================================================== Member fields ==========================================
 
    // We keep these handy so we don't allocate new ones every time we render a component.
    //
    private static Rectangle clip = new Rectangle();
    /**
     * Scratch rectangle that paintOverlay refills on every call with the integer area handed to
     * the overlay; clip is refilled the same way, so these hold no state between paints.
     */
    private static Rectangle rect = new Rectangle();
    /**
     * Reassigned with whatever getBoundingRect returns, so a Bounds2DComponent may fill this
     * instance or supply its own.
     */
    private static Rectangle2D rect2d = new Rectangle2D.Double();

    /**
     * Keyed by QualityCode.getCode() rather than by the enum, and several codes share one Overlay
     * instance; a code with no entry paints nothing.
     */
    private static Map<Integer, Overlay> overlays;
    /**
     * Only the QualityMonitor form of paintOverlay checks this flag and templateEditingActive; the
     * JComponent form paints regardless.
     */
    private static boolean overlaysEnabled = true;
    private static boolean templateEditingActive = false;

    static {
        overlays = new HashMap();

        // BAD
        Overlay badDataOverlay = LayeredOverlay.create(
                new SolidFillLayer(Color.RED, 0.4f),
                new ImageCornerLayer(new Color(255,255,255,200), Color.RED, "tag_error_16", false),
                new MatteBorderLayer(Color.RED, 1f, 2));

        // Uncertain
        Overlay unkOverlay = LayeredOverlay.create(
                    new DotPatternFillLayer(Color.WHITE, 0.8f),
                    new ImageCornerLayer(new Color(255,255,255,200), Color.GRAY, "tag_question_16", false),
                    new MatteBorderLayer(Color.GRAY, 1F, 2));

        // The general entries must be written before the specific ones below, because each later
        // put for the same code replaces them; moving a specific entry above this loop would let
        // the general overlay win.
        for (QualityCode c : QualityCode.values()) {
            if (c.isBadOrError()) {
                overlays.put(c.getCode(), badDataOverlay);
            } else if (c.isUncertain()) {
                overlays.put(c.getCode(), unkOverlay);
            }
        }

        // Overwrites the general bad entry that the loop gave Bad_Stale.
        Overlay staleOverlay = LayeredOverlay.create(
                new SolidFillLayer(Color.RED, 0.4f),
                new ImageCornerLayer(new Color(255,255,255,200), Color.RED, "tag_blue_redtint_16", false),
                new MatteBorderLayer(Color.RED, 1F, 2));
        overlays.put(QualityCode.Bad_Stale.getCode(), staleOverlay);

        Overlay configErrOverlay = LayeredOverlay.create(

                new SolidFillLayer(Color.RED, 0.4f),
                new ImageCornerLayer(new Color(132,245,255,200), Color.RED, "tag_config_16", false),
                new MatteBorderLayer(Color.RED, 1F, 2));
        // Both configuration and tag execution errors map to the same instance, so changing one
        // changes the other.
        overlays.put(QualityCode.Error_Configuration.getCode(), configErrOverlay);
        overlays.put(QualityCode.Error_TagExecution.getCode(), configErrOverlay);


        // Overlays for specific quality codes, replacing the general ones above
        overlays.put(QualityCode.Uncertain_InitialValue.getCode(),
                LayeredOverlay.create(
                        new SolidFillLayer(Color.RED, 0.4f),
                        new ImageCornerLayer(new Color(255,255,255,200), Color.RED, "tag_waiting_16", false),
                        new MatteBorderLayer(Color.RED, 1F, 2)));

        // Each of these entries replaces, for one code, whatever the loop assigned.
        overlays.put(QualityCode.Bad_NotConnected.getCode(),
                LayeredOverlay.create(
                        new SolidFillLayer(Color.RED, 0.4f),
                        new ImageCornerLayer(new Color(255,255,255,200), Color.RED, "tag_disconnected_16", false),
                        new MatteBorderLayer(Color.RED, 1F, 2)));

        overlays.put(QualityCode.Error_IO.getCode(),
                LayeredOverlay.create(
                        new SolidFillLayer(Color.RED, 0.4f),
                        new ImageCornerLayer(new Color(152,254,158,200), Color.RED, "tag_error_16", false),
                        new MatteBorderLayer(Color.RED, 1F, 2)));

        overlays.put(QualityCode.Error_ExpressionEval.getCode(),
                LayeredOverlay.create(
                        new SolidFillLayer(Color.RED, 0.4f),
                        new ImageCornerLayer(Color.LIGHT_GRAY, Color.RED, "function", false),
                        new MatteBorderLayer(Color.RED, 1F, 2)));

        overlays.put(QualityCode.Bad_OutOfRange.getCode(),
                LayeredOverlay.create(
                        new SolidFillLayer(Color.RED, 0.4f),
                        new ImageCornerLayer(Color.LIGHT_GRAY, Color.RED, "sign_octothorpe_16", false),
                        new MatteBorderLayer(Color.RED, 1F, 2)));

        overlays.put(QualityCode.Error_DatabaseQuery.getCode(),
                LayeredOverlay.create(
                        new SolidFillLayer(Color.RED, 0.4f),
                        new ImageCornerLayer(Color.LIGHT_GRAY, Color.RED, "data_error", false),
                        new MatteBorderLayer(Color.RED, 1F, 2)));

        overlays.put(QualityCode.Bad_DatabaseNotConnected.getCode(),
                LayeredOverlay.create(
                        new DotPatternFillLayer(Color.WHITE, 0.8f),
                        new ImageCornerLayer(new Color(255,255,255,200), Color.GRAY, "data_connection", false),
                        new MatteBorderLayer(Color.GRAY, 1F, 2)));

        overlays.put(QualityCode.Error_TypeConversion.getCode(),
                LayeredOverlay.create(
                        new SolidFillLayer(Color.RED, 0.4f),
                        new ImageCornerLayer(Color.LIGHT_GRAY, Color.RED, "objects_transform", false),
                        new MatteBorderLayer(Color.RED, 1F, 2)));

        // Alpha 1 makes both stripe colors fully opaque, so this fill hides the component more
        // than the 0.4 red fills used elsewhere.
        overlays.put(QualityCode.Bad_AccessDenied.getCode(),
                LayeredOverlay.create(
                        new StripePatternFillLayer(Color.RED, Color.WHITE, 1f),
                        new ImageCornerLayer(new Color(255,255,255,200), Color.DARK_GRAY, "tag_forbidden_16", false),
                        new MatteBorderLayer(Color.DARK_GRAY, 1F, 2)));

        // One shared instance serves three not-found codes.
        Overlay notFoundOverlay = LayeredOverlay.create(
                        new DotPatternFillLayer(Color.WHITE, 0.8f),
                        new ImageCornerLayer(new Color(255,255,255,200), Color.GRAY, "tag_delete_16", false),
                        new MatteBorderLayer(Color.GRAY, 1F, 2));

        overlays.put(QualityCode.Bad_NotFound.getCode(), notFoundOverlay);
        overlays.put(QualityCode.Bad_ReferenceNotFound.getCode(), notFoundOverlay);
        overlays.put(QualityCode.Bad_AggregateNotFound.getCode(), notFoundOverlay);

        overlays.put(QualityCode.Bad_Disabled.getCode(),
                LayeredOverlay.create(
                        new DotPatternFillLayer(Color.WHITE, 0.8f),
                        new ImageCornerLayer(Color.GRAY, Color.DARK_GRAY, "tag_disabled_16", false),
                        new MatteBorderLayer(Color.DARK_GRAY, 1F, 2)));

        overlays.put(QualityCode.Bad_GatewayCommOff.getCode(),
                LayeredOverlay.create(
                        new DotPatternFillLayer(Color.WHITE, 0.8f),
                        new ImageCornerLayer(new Color(255,255,255,200), Color.GRAY, "server_forbidden", false),
                        new MatteBorderLayer(Color.GRAY, 1F, 2)));

        // Uses the localized text when the resource bundle has it, and falls back to the built-in
        // English text when it returns null.
        String demoExpired = BundleUtil.get().getString("SQLTags.DemoExpiredQuality.Overlay");
        if (demoExpired == null) {
            demoExpired = " TRIAL EXPIRED";
        }
        // A text pattern fill over a mostly opaque white layer replaces the corner image used by
        // the other entries.
        overlays.put(QualityCode.Bad_TrialExpired.getCode(),
                LayeredOverlay.create(
                        new SolidFillLayer(Color.WHITE, 0.8f),
                        new TextPatternFill(demoExpired, new Font("Dialog", Font.BOLD, 11), null, Color.RED, 0f),
                        new MatteBorderLayer(Color.DARK_GRAY, 1F, 2)));

        String tagLimit = BundleUtil.get().getString("SQLTags.TagLimitExceededQuality.Overlay");
        if (tagLimit == null) {
            tagLimit = " LICENSE EXCEEDED";
        }
        overlays.put(QualityCode.Bad_LicenseExceeded.getCode(),
                LayeredOverlay.create(
                        new SolidFillLayer(Color.WHITE, 0.8f),
                        new TextPatternFill(tagLimit, new Font("Dialog", Font.BOLD, 11), null, Color.RED, 0f),
                        new MatteBorderLayer(Color.DARK_GRAY, 1F, 2)));


        // A dashed border with 5-unit dashes and 3-unit gaps is set animated with XOR drawing off,
        // then layered over a plain white border so the dashes stand out on any background.
        MatteBorderLayer border = new MatteBorderLayer(Color.DARK_GRAY, 1F, 2, new float[] {5f,3f});
        border.setAnimated(true);
        border.setXorMode(false);
        LayeredOverlay wp = LayeredOverlay.create(new MatteBorderLayer(Color.WHITE, 1F, 2), border);
        // The delay and step count are passed to the layered overlay that drives this animated
        // entry.
        wp.setDelay(150);
        wp.setTimerSteps(4);
        overlays.put(QualityCode.Good_WritePending.getCode(), wp);

        // Starts false once the table is built; updateQuality clears it again after each run on
        // the event thread.
        FORCE_QUALITY_CHANGE = false;
    }


    /**
     * Set an overlay for a particular quality code, replacing any existing one. A null overlay removes the
     * overlay for that quality code.
     */
    public static void setOverlay(QualityCode quality, Overlay overlay) {

        // Holds the overlay that was replaced or removed, if any.
        Overlay old = null;
        if (overlay == null) {
            old = overlays.remove(quality.getCode());
        } else {
            old = overlays.put(quality.getCode(), overlay);
        }
        // An animated overlay keeps a set of components; a displaced one drops them all so it no
        // longer refers to components it will never paint. Overlays still mapped to other codes
        // are not checked first.
        if (old != null && old.isAnimated()) {
            old.removeAllComponents();
        }
    }

    /**
     * Set whether quality overlays are enabled or not. If disabled, components will not render overlays for their
     * quality status.
     */
    public static void setOverlaysEnabled(boolean overlaysEnabled) {
        // Only read at paint time, so components show or hide overlays on their next repaint.
        OverlayUtility.overlaysEnabled = overlaysEnabled;

    }

    /**
     * Are overlays enabled or not?
     */
    public static boolean isOverlaysEnabled() {
        return overlaysEnabled;
    }

    /**
     * While true, paintOverlay for a QualityMonitor returns at once, so quality overlays are
     * hidden during template editing.
     */
    public static void setTemplateEditingActive(boolean templateEditingActive) {
        OverlayUtility.templateEditingActive = templateEditingActive;
    }

    public static boolean isTemplateEditingActive() {
        return templateEditingActive;
    }

    /**
     * Entry point for components that report their own quality; qm must also be a JComponent
     * because of the cast below.
     */
    public static void paintOverlay(QualityMonitor qm, Graphics graphics) {
        if (!overlaysEnabled || templateEditingActive) {
            return;
        }


        // A null quality means nothing is drawn and no animated overlay tracking happens.
        QualityCode qualityCode = qm.getQuality();
        if (qualityCode == null) {
            return;
        }

        JComponent comp = (JComponent) qm;

        paintOverlay(comp, graphics, qualityCode);
    }


    /**
     * Paints the overlay registered for the given quality onto the component.
     */
    public static void paintOverlay(JComponent comp, Graphics graphics, QualityCode quality) {

        // No overlay registered for this quality: nothing to paint
        Overlay overlay = overlays.get(quality.getCode());
        // Returns before a Graphics copy exists, so nothing needs disposing on this path.
        if (overlay == null) {
            return;
        }
        // In case the Overlay uses the Graphics object, we create a new one and dispose it when done.
        final Graphics2D g = (Graphics2D) graphics.create();

        // Animated overlays track the components they decorate: a displayable component is
        // registered, and a non-displayable one is removed and skipped, so hidden components are
        // not kept by the overlay.
        if (overlay.isAnimated()) {
            if (!comp.isDisplayable()) {
                overlay.removeComponent(comp);
                return;
            } else {
                overlay.addComponent(comp);
            }
        }

        // Shape components report a floating bounding box; floor on the origin and ceil on the far
        // edge cover every partial pixel. For x from 2.3 to 10.2 this gives rect.x 2 and width 11
        // - 2 = 9.
        if (comp instanceof Bounds2DComponent) {
            rect2d = ((Bounds2DComponent) comp).getBoundingRect(rect2d);
            rect.x = (int) Math.floor(rect2d.getX());
            rect.y = (int)Math.floor(rect2d.getY());
            rect.width =  (int)Math.ceil(rect2d.getMaxX()) - rect.x;
            rect.height = (int)Math.ceil(rect2d.getMaxY()) - rect.y;
        } else {
            // Other components use their full size from the local origin.
            rect.y = rect.x = 0;
            rect.width = comp.getWidth();
            rect.height = comp.getHeight();
        }
        // The caller's clip is read into clip, intersected with the overlay area in place, and set
        // on the copy, so the overlay cannot draw outside either region.
        graphics.getClipBounds(clip);
        Rectangle.intersect(rect, clip, clip);
        g.setClip(clip);
        overlay.paintOverlay(comp, g, rect);
        // Disposes only the copy; the caller's graphics keeps its own clip and state.
        g.dispose();
    }

    // This is how we store the quality list on the component itself.
    private static class PropertyQualityEntry {
        /**
         * Name of the bound property whose quality this entry records.
         */
        String propName;
        QualityCode quality;

        public PropertyQualityEntry(String propName, QualityCode quality) {
            this.propName = propName;
            this.quality = quality;
        }
    }

    /**
     * Does a linear scan of the component's list. If there is no list or no entry for the name,
     * the result is Good. propertyName must not be null, because equals is called on it.
     */
    public static QualityCode getQuality(JComponent comp, String propertyName) {

        List qualities =
                (List)comp.getClientProperty(LIST_KEY);
        if (qualities == null) {
            return QualityCode.Good;
        }

        synchronized (qualities) {
            for (int i = 0; i < qualities.size(); i++) {
                PropertyQualityEntry entry = (PropertyQualityEntry) qualities.get(i);
                if (propertyName.equals(entry.propName)) {
                    return entry.quality;
                }
            }
        }
        return QualityCode.Good;
    }

    /**
     * Returns a new map built under the list's lock, so callers get a snapshot; a component with
     * no list yields an empty map.
     */
    public static Map<String, QualityCode> getQualities(JComponent comp) {
        Map<String, QualityCode> map = new HashMap<>();
        List qualities = (List)comp.getClientProperty(LIST_KEY);

        if (qualities != null) {
            synchronized (qualities) {
                for (int i = 0; i < qualities.size(); i++) {
                    PropertyQualityEntry entry = (PropertyQualityEntry) qualities.get(i);
                    map.put(entry.propName, entry.quality);
                }
            }
        }
        return map;
    }


    /**
     * Carries the arguments of an off-thread updateQuality call onto the event queue; run calls
     * updateQuality again, now on the dispatch thread.
     */
    private static class UpdateQualityLater implements Runnable {
        QualityMonitor qm;
        String propName;
        QualityCode qualityCode;

        public UpdateQualityLater(QualityMonitor qm, String propName, QualityCode qualityCode) {
            this.qm = qm;
            this.propName = propName;
            this.qualityCode = qualityCode;
        }

        @Override
        public void run() {
            updateQuality(qm, propName, qualityCode);
        }
    }

 
    /**
     * Public one-shot switch: when true, the next updateQuality run on the event thread fires the
     * change event with a null old value even if the quality did not change. Every such run clears
     * it, whether or not it was used.
     */
    public static boolean FORCE_QUALITY_CHANGE;

    /**
     * Updates the quality list with the quality, and the overall quality if necessary. Fires a JavaBeans
     * property change event for "<propName>$Quality" if the property's quality changed, or if
     * FORCE_QUALITY_CHANGE is set. Runs on the event dispatch thread.
     */
    public static void updateQuality(QualityMonitor qm, String propName, QualityCode qualityCode) {

        // Calls from other threads are queued and return at once. FORCE_QUALITY_CHANGE is not
        // cleared on this path and is read only when the queued call runs.
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new UpdateQualityLater(qm, propName, qualityCode));
            return;
        }

        JComponent comp = (JComponent) qm;
        QualityCode newQuality = qualityCode;
        // oldQuality defaults to Good for a property seen for the first time, so a first report of
        // Good fires no event, while a first report of anything else fires Good to the new value.
        QualityCode oldQuality=QualityCode.Good, overallQuality = null;

        // The list is created lazily on first update and stored on the component, so a component
        // with no recorded qualities reads as Good everywhere.
        List qualities = (List)comp.getClientProperty(LIST_KEY);
        if (qualities == null) {
            qualities = new ArrayList(8);
            comp.putClientProperty(LIST_KEY, qualities);
        }

        boolean foundThis = false;
        synchronized(qualities) {
            // One pass both updates this property's entry and folds every counted entry into the
            // overall quality; the entry is updated before the fold, so the new value is used.
            for (int i = 0; i < qualities.size(); i++) {
                PropertyQualityEntry entry = (PropertyQualityEntry) qualities.get(i);
                if (entry.propName.equals(propName)) {
                    foundThis = true;
                    oldQuality = entry.quality;
                    entry.quality = newQuality;
                }

                if (!entry.propName.contains("::")) { // names containing "::" don't count toward the overall quality
                    if (overallQuality == null) {
                        overallQuality = entry.quality;
                    } else {
                        overallQuality = QualityCode.worstOf(overallQuality, entry.quality);
                    }
                }
            }
            // A new property is appended and folded in the same way; because the loop sets
            // foundThis on a match, a name is added at most once.
            if (!foundThis) {
                qualities.add(new PropertyQualityEntry(propName, newQuality));
                if (!propName.contains("::")) { // names containing "::" don't count toward the overall quality
                    if (overallQuality == null) {
                        overallQuality = newQuality;
                    } else {
                        overallQuality = QualityCode.worstOf(overallQuality, newQuality);
                    }
                }
            }

        }

        // Happens when every entry name contains "::", so the component's overall quality falls
        // back to Good.
        if (overallQuality == null) {
            overallQuality = QualityCode.Good;
        }

        // The monitor is only written when its quality is null or differs from the new overall
        // quality.
        final QualityCode existingQuality = qm.getQuality();
        if (existingQuality == null || existingQuality.isNot(overallQuality)) {
            qm.setQuality(overallQuality);
        }

        // The event name is the property name plus QUALITY_SUFFIX. For example, "value" changing
        // from Good to a bad code fires "value$Quality" with both values.
        if (oldQuality.isNot(newQuality)) {
            DynamicPropertyUtil.firePropertyChange(comp, propName + QUALITY_SUFFIX, oldQuality, newQuality);
        } else if (FORCE_QUALITY_CHANGE) {
            DynamicPropertyUtil.firePropertyChange(comp, propName + QUALITY_SUFFIX, null, newQuality);
        }
        FORCE_QUALITY_CHANGE = false; // clear the flag
    }

    // TEST
    public static void main(String[] args) {
        // Opens a test window that shows the reference panel in two columns and exits the program
        // when closed.
        JFrame f = new JFrame("Test");
        f.setSize(700, 600);

        f.setContentPane(new OverlayReferencePanel(2));
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.setVisible(true);
    }

    /**
     * Builds a sample tank with a random value from 0 to 99 and the quality name as its tooltip.
     */
    private static JComponent createTank(QualityCode q) {
        Random rand = new Random();
        PMICylindricalTank comp = new PMICylindricalTank();
        comp.setPreferredSize(new Dimension(100, 150));
        comp.setValue(rand.nextInt(100));
        comp.setToolTipText(q.toString());
        comp.setQuality(q);
        return comp;
    }

    /**
     * initialize runs before the state is set; the random state is 0, 1 or 2.
     */
    private static JComponent createIndicator(QualityCode q) {
        Random rand = new Random();
        PMIMultiStateIndicator comp = new PMIMultiStateIndicator();
        comp.initialize();
        comp.setPreferredSize(new Dimension(100, 40));
        comp.setState(rand.nextInt(3));
        comp.setToolTipText(q.toString());
        comp.setQuality(q);
        return comp;
    }

    /**
     * Builds a bordered sample label with fixed text whose quality controls its overlay.
     */
    private static JComponent createLabel(QualityCode q) {
        PMILabel label = new PMILabel();
        label.setPreferredSize(new Dimension(150, 25));
        label.setText("123.82");
        label.setToolTipText(q.toString());
        label.setBorder(BorderFactory.createEtchedBorder());
        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setQuality(q);
        return label;
    }

    /**
     * Lays out one caption and one empty PMILabel for each quality code not in the omit set; each
     * label is set to its code so the label shows that code's overlay.
     */
    public static class OverlayReferencePanel extends JPanel {

        public OverlayReferencePanel(int cols) {
            super(new MigLayout());
            setBackground(Color.WHITE);
            // These codes are skipped, so they get no row in the panel.
            Set<QualityCode> omit = Sets.newHashSet(QualityCode.Good, QualityCode.Good_Unspecified, QualityCode.Bad_LicenseExceeded);
            int c = 0;
            for (QualityCode q : QualityCode.values()) {
                if (omit.contains(q)) {
                    continue;
                }
                // The caption shows the enum constant in bold, then its name and numeric code in
                // monospace.
                JLabel name = new JLabel(String.format("<html><b>%s</b><br>&nbsp;&nbsp;&nbsp;<span style=\"font-weight: normal; font-family: monospaced; font-size: 10pt;\">%s (%d)</style>", q, q.getName(), q.getCode()));

                JComponent display = new PMILabel();
                ((PMILabel)display).setQuality(q);
                ((PMILabel)display).setOpaque(true);
                ((PMILabel)display).setBackground(Color.WHITE);
                display.setPreferredSize(new Dimension(125,32));
                ((PMILabel)display).setText("");
                // c counts the pair's column. With cols = 2 the first pair gets a 25px right gap
                // and the second ends the row with "wrap u", then c returns to 0. Each pair adds
                // two cells, so a row holds 2 * cols cells.
                String constraints = "gapright 25px";
                if (c == cols - 1) {
                    constraints = "wrap u";
                }
                c = (c + 1)%cols;

                add(name );
                add(display, constraints );
            }
        }
    }
}
