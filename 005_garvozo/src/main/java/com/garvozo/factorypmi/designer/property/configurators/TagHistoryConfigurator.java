/*
 * Turns the tag history designer panel into a TagHistoryAdapter bound to one component property.
 * init builds the panel once and loads it from the property's current adapter. tryCommit copies
 * the panel's choices into a TagHistoryBindingConfig and passes it to the static bind. bind parses
 * the tag paths, resolves reference and dynamic paths against the enclosing BindingRoot, and
 * checks the literals, then builds the adapter, swaps it in on the controller and wires its
 * listeners. Every check that can fail runs before the old adapter is removed, so a failed commit
 * leaves the existing binding in place.
 */
package com.garvozo.factorypmi.designer.property.configurators;

import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.DefaultInteractionController;
import com.garvozo.factorypmi.application.binding.IndirectTagBindingAdapter;
import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.application.binding.PropertyListenerDescriptor;
import com.garvozo.factorypmi.application.binding.TagHistoryAdapter;
import com.garvozo.factorypmi.application.binding.interchange.PollingConfig;
import com.garvozo.factorypmi.application.binding.interchange.TagHistoryBindingConfig;
import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.FeatureDescriptor;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;

public class TagHistoryConfigurator extends AbstractConfigurator {
    /**
     * Null until the first init call, then reused by every later init, displayed and tryCommit
     * call.
     */
    TagHistoryConfigPanel panel;

    @Override
    public void init(VisionDesignerImpl fpmi, Component bean, String propName, PropertyAdapter adapter, InteractionController controller) {
        super.init(fpmi, bean, propName, adapter, controller);

        setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));

        // The panel and layout are created only on the first init, so later inits reload the same
        // panel instead of adding a second child.
        if (panel == null) {
            panel = new TagHistoryConfigPanel(fpmi);
            setLayout(new BorderLayout());
            add(panel, BorderLayout.CENTER);
        }

        // A property with no adapter, or with some other adapter type, opens the panel empty
        // through init(null).
        if (adapter instanceof TagHistoryAdapter) {
            panel.init(((TagHistoryAdapter) adapter));
        } else {
            panel.init(null);
        }
    }

    @Override
    public void displayed() {
        // Depends on init having run first, because panel is null before that.
        panel.onDisplayed();
    }

    @Override
    public boolean handlesType(PropertyAdapter adapter) {
        return adapter instanceof TagHistoryAdapter;
    }


    @Override
    public boolean tryCommit() {
        // Called before any getter below, so everything read afterwards comes after this hook.
        panel.onBeforeCommit();

        TagHistoryBindingConfig conf = new TagHistoryBindingConfig();

        conf.tagPaths       = panel.getSelectedTagPaths();
        conf.columnAliases  = panel.getSelectedColumnAliases();
        conf.indirection    = panel.getIndirectionReferences();
        conf.rangeMode      = panel.getRangeMode();
        // Only the fields for the chosen range mode are filled: start and end dates for
        // Historical, the duration text otherwise. The range unit is copied in both cases, but
        // bind uses it only outside Historical mode.
        if (conf.rangeMode == TagHistoryAdapter.RangeMode.Historical) {
            conf.startDate = panel.getStartDate();
            conf.endDate  = panel.getEndDate();
        } else {
            conf.rangeLength    = panel.getDurationEditor().getText();
        }
        conf.rangeUnit      = panel.getDurationUnits();
        conf.returnMode     = panel.getReturnMode();
        // Fixed mode fills only returnSize and Interval fills only the interval length and unit.
        // Any other return mode leaves all three unset.
        if (conf.returnMode == TagHistoryAdapter.ReturnMode.Fixed) {
            conf.returnSize     = panel.getFixedEditor().getText();
        } else if (conf.returnMode == TagHistoryAdapter.ReturnMode.Interval) {
            conf.intervalLength = panel.getIntervalEditor().getText();
            conf.intervalUnit   = panel.getIntervalUnits();
        }
        conf.aggregationMode= panel.getAggregationMode();
        conf.returnFormat   = panel.getReturnFormat();
        conf.queryFlags     = panel.getQueryFlags();
        conf.polling        = new PollingConfig(panel.getPollingMode(), panel.getPollingRate());
        conf.serializableDataset = panel.isSerializableDataset();

        // The result is true only when bind installed the new adapter; any validation failure
        // yields false after an error dialog.
        return bind(getBindContext(), conf);

    }

    /**
     * Each false return shows an error and happens before controller.removePropertyAdapter, so the
     * property keeps its previous adapter. On success the new adapter replaces the old one under
     * the same property name.
     */
    public static boolean bind(BindingContext context, TagHistoryBindingConfig config) {
        Component bean = context.getComponent();
        FeatureDescriptor destPD = context.getProperty();
        DefaultInteractionController controller = (DefaultInteractionController) context.getController();
        // The nearest BindingRoot ancestor of the bean serves as the base for resolving every
        // reference, date and dynamic path below.
        BindingRoot window = (BindingRoot) IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, bean);

        String propName = destPD.getName();

        // Aliases are paired with paths by index, and a missing or shorter alias list gives null
        // aliases. For example, three paths with two aliases leave the third path with a null
        // alias. The first path that fails to parse aborts the whole bind.
        List<TagHistoryAdapter.HistoricalTagPath> selectedPaths = new ArrayList<TagHistoryAdapter.HistoricalTagPath>(config.tagPaths.size());
        for (int i = 0; i < config.tagPaths.size(); i++) {
            String indirectPath = config.tagPaths.get(i);
            try {
                String alias = null;
                if (config.columnAliases != null && i < config.columnAliases.size()) {
                    alias = config.columnAliases.get(i);
                }
                IndirectTagBindingAdapter.IndirectTagPathNode[] nodes = IndirectTagBindingAdapter.parseIndirect(indirectPath);
                selectedPaths.add(new TagHistoryAdapter.HistoricalTagPath(nodes, alias));
            } catch (ParseException pe) {
                ErrorUtil.showError("Malformed indirect path: " + indirectPath);
                return false;
            }
        }

        // Keys are the reference indexes used inside indirect paths. A reference that fails to
        // resolve only shows an error and is left out of the map. The node check further down
        // rejects it only if some path actually uses that index.
        Map<Integer, PropertyListenerDescriptor> indirectionMap = new HashMap<Integer, PropertyListenerDescriptor>();
        if (config.indirection != null) {
            for (Map.Entry<Integer, String> entry : config.indirection.entrySet()) {
                try {
                    indirectionMap.put(entry.getKey(), BindUtilities.getPLDForPath(window, entry.getValue()));
                } catch (Throwable t) {
                    ErrorUtil.showError("Invalid reference path: " + entry.getValue(), t);
                }
            }
        }

        // Each numeric setting ends up either as a listener (from a dynamic path) or as an Integer
        // literal, and the null one shows which form was chosen.
        PropertyListenerDescriptor startDateBinding = null;
        PropertyListenerDescriptor endDateBinding   = null;
        PropertyListenerDescriptor rangeBinding     = null;
        PropertyListenerDescriptor intervalBinding  = null;
        PropertyListenerDescriptor returnSizeBinding= null;
        Integer rangeLiteral = null;
        Integer intervalLiteral = null;
        Integer fixedSizeLiteral  = null;

        // Historical mode needs both dates as resolvable paths; a failure on either one aborts.
        if (config.rangeMode == TagHistoryAdapter.RangeMode.Historical) {
            try {
                startDateBinding = BindUtilities.getPLDForPath(window, config.startDate);
            } catch (Exception e) {
                ErrorUtil.showError("Error: Historical Date Ranges require a valid binding path. Enter a bindingpath select a path using the binding icon for Start Date.",e);
                return false;
            }

            try {
                endDateBinding = BindUtilities.getPLDForPath(window, config.endDate);
            } catch (Exception e) {
                ErrorUtil.showError("Error:Historical Date Ranges require a valid  binding path. Enter a bindingpath or select a path using the binding icon for End Date.",e);
                return false;
            }

        } else {
            /* Under Realtime mode, allow use of dynamic binding content.  Check for handlebars first.
             * If handlebars are not found check the string against integer parser and only if that fails try it as a dynamic path. */
            if (config.rangeLength.startsWith("{") && config.rangeLength.endsWith("}")) {
                try {
                    rangeBinding = BindUtilities.getPLDForPath(window, config.rangeLength);
                } catch (Exception e) {
                    ErrorUtil.showError("Error with dynamic binding of duration path.",e);
                    return false;
                }
            } else {
                try {
                    // For example, "60" becomes the literal 60, while "abc" fails parsing and is
                    // retried as the path "{abc}". If that also fails, the number format error is
                    // the one reported.
                    rangeLiteral = Integer.parseInt(config.rangeLength);
                } catch (NumberFormatException nfe) {
                    try {
                        rangeBinding = BindUtilities.getPLDForPath(window, "{" + config.rangeLength + "}");
                    } catch (Exception e) {
                        ErrorUtil.showError("Duration is not an integer.",nfe);
                        return false;
                    }
                }
            }
        }

        // Interval length and fixed return size follow the same three-step rule as the realtime
        // duration: a braced text is a path, a number is a literal, and anything else is tried as
        // a path wrapped in braces.
        if (config.returnMode == TagHistoryAdapter.ReturnMode.Interval) {
            if (config.intervalLength.startsWith("{") && config.intervalLength.endsWith("}")) {
                try {
                    intervalBinding = BindUtilities.getPLDForPath(window, config.intervalLength);
                } catch (Exception e) {
                    ErrorUtil.showError("Error with dynamic interval path.",e);
                    return false;
                }
            } else {
                try {
                    intervalLiteral = Integer.parseInt(config.intervalLength);
                } catch (NumberFormatException nfe) {
                    try {
                        intervalBinding = BindUtilities.getPLDForPath(window, "{" + config.intervalLength + "}");
                    } catch (Exception e) {
                        ErrorUtil.showError("Interval length is not an integer.",nfe);
                        return false;
                    }
                }
            }
        } else if (config.returnMode == TagHistoryAdapter.ReturnMode.Fixed) {
            if (config.returnSize.startsWith("{") && config.returnSize.endsWith("}")) {
                try {
                    returnSizeBinding = BindUtilities.getPLDForPath(window, config.returnSize);
                } catch (Exception e) {
                    ErrorUtil.showError("Error with dynamic fixed length path.",e);
                    return false;
                }
            } else {
                try {
                    fixedSizeLiteral = Integer.parseInt(config.returnSize);
                } catch (NumberFormatException nfe) {
                    try {
                        returnSizeBinding = BindUtilities.getPLDForPath(window, "{" + config.returnSize + "}");
                    } catch (Exception e) {
                        ErrorUtil.showError("Fixed length is not an integer.",nfe);
                        return false;
                    }
                }
            }
        }


        TagHistoryAdapter adapter = new TagHistoryAdapter();

        // This check runs only after all the range and size parsing above has succeeded, so those
        // errors are reported first.
        if (selectedPaths.size() == 0) {
            ErrorUtil.showError("No tag paths chosen. Drag at least one historical tag into the selected paths list.");
            return false;
        }
        adapter.setPathList(selectedPaths);
        for (TagHistoryAdapter.HistoricalTagPath htp : selectedPaths) {
            for (IndirectTagBindingAdapter.IndirectTagPathNode node : htp.getNodes()) {
                // A node with no literal string is a reference placeholder. Its refIdx must have a
                // resolved entry in indirectionMap, or no query path could be built.
                if (node.getString() == null && !indirectionMap.containsKey(node.getRefIdx())) {
                    ErrorUtil.showError("Property reference for index " + node.getRefIdx() + " not defined." );
                    return false;
                }
            }
        }

        adapter.setReferences(indirectionMap);
        adapter.setReturnMode(config.returnMode);
        if (config.returnMode == TagHistoryAdapter.ReturnMode.Interval) {
            if (intervalBinding != null) {
                adapter.setIntervalLengthListener(intervalBinding);
            } else {
                // The assert holds because every branch above that left intervalBinding null
                // either parsed the literal or returned false; the same reasoning covers the
                // asserts for fixed size, range and dates.
                assert(intervalLiteral != null);
                adapter.setIntervalLengthLiteral(intervalLiteral);
            }
            // Interval units are set only in Interval mode, just as the range unit is set only
            // outside Historical mode.
            adapter.setIntervalUnits(config.intervalUnit);
        }
        if (config.returnMode == TagHistoryAdapter.ReturnMode.Fixed) {
            if (returnSizeBinding != null) {
                adapter.setReturnSizeListener(returnSizeBinding);
            } else {
                assert(fixedSizeLiteral != null);
                adapter.setReturnSizeLiteral(fixedSizeLiteral);
            }
        }
        adapter.setAggregationMode(config.aggregationMode);
        adapter.setReturnFormat(config.returnFormat);

        adapter.setRangeMode(config.rangeMode);
        if (config.rangeMode == TagHistoryAdapter.RangeMode.Historical) {
            assert(startDateBinding != null);
            assert(endDateBinding != null);
            adapter.setStartDateListener(startDateBinding);
            adapter.setEndDateListener(endDateBinding);
        } else {
            if (rangeBinding != null) {
                adapter.setRangeLengthListener(rangeBinding);
            } else {
                assert(rangeLiteral != null);
                adapter.setRangeLengthLiteral(rangeLiteral);
            }
            adapter.setRangeUnit(config.rangeUnit);
        }

        adapter.setPollingMode(config.polling.mode);
        adapter.setUpdateRate(config.polling.rate);
        adapter.setQueryFlags(config.queryFlags);
        adapter.setSerializableDataset(config.serializableDataset);

        // The old adapter is removed only here, after every validation has passed and before the
        // new listeners are wired.
        controller.removePropertyAdapter(bean, propName);

        //connect up the property listeners.
        for (PropertyListenerDescriptor pld : indirectionMap.values()) {
            connect(pld, adapter);
        }
        // Literal ranges and sizes have no listener, so nothing is connected for them. A range
        // mode other than Historical or Realtime connects no range listener at all.
        if (config.rangeMode == TagHistoryAdapter.RangeMode.Historical) {
            connect(adapter.getStartDateListener(), adapter);
            connect(adapter.getEndDateListener(), adapter);
        } else if (config.rangeMode == TagHistoryAdapter.RangeMode.Realtime) {
            if (adapter.getRangeLengthListener() != null) {
                connect(adapter.getRangeLengthListener(), adapter);
            }
        }
        if (config.returnMode == TagHistoryAdapter.ReturnMode.Interval) {
            if (adapter.getIntervalLengthListener() != null) {
                connect(adapter.getIntervalLengthListener(), adapter);
            }
        } else if (config.returnMode == TagHistoryAdapter.ReturnMode.Fixed) {
            if (adapter.getReturnSizeListener() != null) {
                connect(adapter.getReturnSizeListener(), adapter);
            }
        }

        // The adapter is initialized for the destination property before it is registered with the
        // controller.
        initializeNewPropertyAdapter(adapter, destPD, bean);

        controller.setPropertyAdapter(bean, propName, adapter);

        return true;
    }
    /**
     * Each descriptor reports both to the adapter and to its interaction listener, and the same
     * adapter fills both roles.
     */
    private static void connect(PropertyListenerDescriptor pld, TagHistoryAdapter adapter) {
        pld.setAdapter(adapter);
        pld.setInteractionListener(adapter);
    }

    @Override
    public DynamicDataConfigurator.BindingCategory getBindingCategory() {
        // Places this configurator in the Tag binding category.
        return DynamicDataConfigurator.BindingCategory.Tag;
    }
}
