/*
 * Builds the designer panel that sets up a named-query binding on a component property. The panel
 * has a select query with polling options and, for properties that are not datasets, an update
 * query that a checkbox turns on. init reads the destination property's type, builds the widgets,
 * then fills them from an existing NamedQueryAdapter; update refills the same widgets from a
 * NamedQueryBindingConfig. tryCommit copies the widget state into a config and passes it to the
 * static bind, which builds a new adapter and puts it on the controller. The shared isDataset flag
 * decides whether the update section is built and shown.
 */
package com.garvozo.factorypmi.designer.property.configurators;

import com.google.common.collect.Maps;
import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.BoundValueHolder;
import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.NamedQueryAdapter;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.application.binding.interchange.NamedQueryBindingConfig;
import com.garvozo.factorypmi.application.binding.interchange.PollingConfig;
import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.designer.db.namedquery.NamedQueryChoicePanel;
import com.garvozo.ignition.designer.gui.RateOptionsPanel;
import com.garvozo.ignition.designer.sqltags.dialog.InsertTagAction;
import com.garvozo.ignition.designer.tags.tree.selection.TagReferenceAction;
import com.garvozo.ignition.designer.util.TextlikeComponent;
import com.jidesoft.swing.JideSplitPane;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.FeatureDescriptor;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.TableCellEditor;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * The class is its own ItemListener, so ticking the push checkbox enables or disables the update
 * query editor.
 */
public class NamedQueryConfigurator
        extends AbstractConfigurator
        implements ItemListener, BindingNamspaceKeys {

    /**
     * Created in getSelectPanel on the first initComponents call; later calls reuse it and reset
     * its contents.
     */
    private NamedQueryChoicePanel selectChoicePanel;
    /**
     * Created in initComponents even for dataset properties, so tryCommit can always read a push
     * path and arguments from it.
     */
    private NamedQueryChoicePanel updateChoicePanel;
    /**
     * Stays null until a non-dataset layout has been built once; initComponents and update use
     * null to tell whether the update section exists.
     */
    private JPanel updatePanelWrapper;
    private RateOptionsPanel ratePanel;
    /**
     * The four insert actions are created once and, on later inits, re-pointed at their tables
     * through reset.
     */
    private InsertTagAction selectInsertTagAction;
    private InsertPropertyAction selectInsertPropAction;
    private InsertTagAction updateInsertTagAction;
    private InsertPropertyAction updateInsertPropAction;

    /**
     * True when the destination property's type can be assigned to Dataset; init and update both
     * recompute it from the property descriptor.
     */
    private boolean isDataset = true;

    /**
     * Created with the panel, but its item listener is only attached in getUpdatePanel.
     */
    private JCheckBox pushEnabledCheckbox = new JCheckBox(BundleUtil.i18n("words.enabled"));


    public NamedQueryConfigurator() {
        setLayout(new MigLayout("ins 0"));
    }


    @Override
    public void init(VisionDesignerImpl fpmi, Component bean, String propName, PropertyAdapter adapter, InteractionController controller) {
        super.init(fpmi, bean, propName, adapter, controller);

        FeatureDescriptor destPD = getDestPD();
        Class<?> propType = BindUtilities.getPropertyType(destPD);

        // This must be set before initComponents, because the layout depends on it.
        isDataset = Dataset.class.isAssignableFrom(propType);

        initComponents();

        // An adapter of another type leaves the freshly reset widgets in place; only the
        // serializable option is cleared.
        if (adapter instanceof NamedQueryAdapter) {
            NamedQueryAdapter queryAdapter = (NamedQueryAdapter) adapter;

            selectChoicePanel.setConfig(queryAdapter.getPullPath(), queryAdapter.getPullArgumentsUnbound());
            ratePanel.setPollingMode(queryAdapter.getPollingMode());
            ratePanel.setRate(queryAdapter.getUpdateRate());
            if (isDataset)
                ratePanel.setSerializableDataset(queryAdapter.isSerializableDataset());

            pushEnabledCheckbox.setSelected(queryAdapter.isPushEnabled());

            // The push config is only loaded for a non-blank effective push path; otherwise the
            // update editor keeps the empty config that initComponents left.
            String pushPath = queryAdapter.getEffectivePushPath();
            if (StringUtils.isNotBlank(pushPath)) {
                updateChoicePanel.setConfig(pushPath, queryAdapter.getPushArgumentsUnbound());
                // The editor's enabled state follows the checkbox value that was just restored.
                updateChoicePanel.setComponentsEnabled(pushEnabledCheckbox.isSelected());
            }
        } else {
            if (isDataset) {
                ratePanel.setSerializableDataset(false);
            }
        }
    }

    /**
     * Refills the widgets without rebuilding the layout, so the split pane built by init stays as
     * it is.
     */
    public void update(@Nonnull NamedQueryBindingConfig bindingConfig) {
        FeatureDescriptor destPD = getDestPD();
        Class<?> propType = BindUtilities.getPropertyType(destPD);

        isDataset = Dataset.class.isAssignableFrom(propType);

        selectChoicePanel.setConfig(bindingConfig.path, bindingConfig.arguments);

        // If polling is null, the rate panel keeps its previous mode and rate.
        if (bindingConfig.polling != null) {
            ratePanel.setPollingMode(bindingConfig.polling.mode);
            ratePanel.setRate(bindingConfig.polling.rate);
        }

        // Unlike init, the serializable flag is applied whatever the property type.
        ratePanel.setSerializableDataset(bindingConfig.serializableDataset);

        pushEnabledCheckbox.setSelected(bindingConfig.pushEnabled);

        if (updateChoicePanel != null) {
            updateChoicePanel.setConfig(bindingConfig.pushPath, bindingConfig.pushArguments);
            updateChoicePanel.setComponentsEnabled(pushEnabledCheckbox.isSelected());
        }

        // Hides the update section when the property is a dataset, because this call may change
        // the type.
        if (updatePanelWrapper != null)
            updatePanelWrapper.setVisible(!isDataset);
    }


    /**
     * On the first call this builds the layout. On later calls (selectChoicePanel is already set)
     * it resets the select editor and rate panel to the same defaults that getSelectPanel uses.
     */
    private void initComponents() {
        // The split pane exists only for non-dataset properties; every use of it below sits behind
        // a !isDataset check, so the null is never dereferenced.
        JideSplitPane splitPane = isDataset ? null : new JideSplitPane(0);

        JPanel nestedPanel = new JPanel(new MigLayout("ins 16"));

        if (selectChoicePanel == null) {
            if (isDataset)
                nestedPanel.add(getSelectPanel(), "wrap r, grow, push");
            else
                splitPane.add(getSelectPanel(), "flexible");

            // The scroll pane is added only on the first build, so calling init again does not
            // stack another copy into this panel.
            JScrollPane scrollPane = new JScrollPane(nestedPanel);
            scrollPane.setBorder(null);
            add(scrollPane, "push, grow");
        } else {
            selectChoicePanel.setConfig("", Maps.<String, Object>newHashMap());
            ratePanel.setRate(0);
            ratePanel.setPollingMode(2);
            // Re-points the insert actions at the reused table's value column after its config was
            // replaced.
            selectInsertPropAction.reset(TextlikeComponent.of(selectChoicePanel.getTable(),
                    selectChoicePanel.getTableValueColumn()));
            selectInsertTagAction.reset(TextlikeComponent.of(selectChoicePanel.getTable(),
                    selectChoicePanel.getTableValueColumn()));
            // This covers a reused panel that was first built for a dataset and now has a
            // non-dataset property. The existing select panel and its parent are fetched, and the
            // select panel moves into the new split pane, which is then added to that same parent
            // below.
            if (!isDataset && updatePanelWrapper == null) {
                JPanel selectPanel = (JPanel) selectChoicePanel.getParent();
                nestedPanel = (JPanel) selectPanel.getParent();
                splitPane.add(selectPanel, "flexible");
            }
        }

        if (updateChoicePanel == null)
            updateChoicePanel = new NamedQueryChoicePanel(context, true);

        // Only non-dataset properties get the update editor, so only they can have a push query.
        if (!isDataset) {

            // getUpdatePanel needs updateChoicePanel to exist, which the step just above ensures.
            if (updatePanelWrapper == null) {
                updatePanelWrapper = getUpdatePanel();
                splitPane.add(updatePanelWrapper, "flexible");
                splitPane.setShowGripper(true);
                splitPane.setOneTouchExpandable(true);
                nestedPanel.add(splitPane, "push, grow");
            } else {
                // A reused update editor is cleared, and its insert actions are re-pointed, just
                // as for the select side.
                updateChoicePanel.setConfig("", Maps.<String, Object>newHashMap());
                updateInsertPropAction.reset(TextlikeComponent.of(updateChoicePanel.getTable(),
                        updateChoicePanel.getTableValueColumn()));
                updateInsertTagAction.reset(TextlikeComponent.of(updateChoicePanel.getTable(),
                        updateChoicePanel.getTableValueColumn()));
            }

        }

        if (updatePanelWrapper != null)
            updatePanelWrapper.setVisible(!isDataset);
    }


    /**
     * Builds the select side and, as side effects, assigns selectChoicePanel, both select insert
     * actions and ratePanel.
     */
    private JPanel getSelectPanel() {
        JPanel selectPanel = new JPanel(new MigLayout("ins 0"));

        selectPanel.add(HeaderLabel.forKey("fpmi.Configurators.SQLConfigurator.QueryType.Select"), "wrap r");

        selectChoicePanel = new NamedQueryChoicePanel(context, false);

        // The override commits any cell being edited before the insert runs, so the action works
        // on the committed table value.
        selectInsertPropAction = new InsertPropertyAction(getVisionContext(), TextlikeComponent.of(selectChoicePanel.getTable(), selectChoicePanel.getTableValueColumn())) {
            @Override
            public void actionPerformed(ActionEvent evt) {
                stopEditing(selectChoicePanel.getTable().getCellEditor());
                super.actionPerformed(evt);
            }
        };

        selectInsertTagAction = new InsertTagAction(getDesignerContext(), TextlikeComponent.of(selectChoicePanel.getTable(), selectChoicePanel.getTableValueColumn())) {
            @Override
            public void actionPerformed(ActionEvent evt) {
                stopEditing(selectChoicePanel.getTable().getCellEditor());
                super.actionPerformed(evt);
            }
        };

        // Tag references are inserted in Expression style.
        selectInsertTagAction.setStyle(TagReferenceAction.ReferenceStyle.Expression);

        // The two insert actions become toolbar buttons on the choice panel.
        selectChoicePanel.setButtons(new JButton[]{new JideToolbarButton(selectInsertPropAction), new JideToolbarButton(selectInsertTagAction)});

        selectPanel.add(selectChoicePanel, "grow, push, wrap r");

        ratePanel = new RateOptionsPanel();
        ratePanel.setPollingMode(2);
        ratePanel.setRate(0);
        selectPanel.add(ratePanel);

        return selectPanel;
    }

    /**
     * Builds the update side around the existing updateChoicePanel. It is only called while
     * updatePanelWrapper is null, so the checkbox listener is added once.
     */
    private JPanel getUpdatePanel() {
        JPanel updatePanel = new JPanel(new MigLayout("ins 0"));

        updatePanel.add(HeaderLabel.forKey("fpmi.Configurators.SQLConfigurator.QueryType.Update"), "split 2");

        pushEnabledCheckbox.addItemListener(this);
        // The HTML paragraph width makes the translated tooltip wrap.
        pushEnabledCheckbox.setToolTipText("<html><p style=\"width:300px;\">" + BundleUtil.i18n("fpmi.Configurators.SQLConfigurator.pushCB.Tooltip"));
        updatePanel.add(pushEnabledCheckbox, "wrap r");

        updateInsertPropAction = new InsertPropertyAction(getVisionContext(), TextlikeComponent.of(updateChoicePanel.getTable(),
                updateChoicePanel.getTableValueColumn())) {
            @Override
            public void actionPerformed(ActionEvent evt) {
                stopEditing(updateChoicePanel.getTable().getCellEditor());
                super.actionPerformed(evt);
            }
        };

        updateInsertTagAction = new InsertTagAction(getDesignerContext(), TextlikeComponent.of(updateChoicePanel.getTable(),
                updateChoicePanel.getTableValueColumn())) {
            @Override
            public void actionPerformed(ActionEvent evt) {
                stopEditing(updateChoicePanel.getTable().getCellEditor());
                super.actionPerformed(evt);
            }
        };

        updateInsertTagAction.setStyle(TagReferenceAction.ReferenceStyle.Expression);

        updateChoicePanel.setButtons(new JButton[]{new JideToolbarButton(updateInsertPropAction), new JideToolbarButton(updateInsertTagAction)});

        updatePanel.add(updateChoicePanel, "grow, push");
        // The section starts off; init or update then applies the stored push state.
        pushEnabledCheckbox.setSelected(false);
        updateChoicePanel.setComponentsEnabled(false);
        return updatePanel;
    }

    /**
     * The editor is null when no cell is being edited.
     */
    private void stopEditing(TableCellEditor editor) {
        if (editor != null)
            editor.stopCellEditing();
    }

    /**
     * @return false if the binding could not be created
     */
    @Override
    public boolean tryCommit() {

        // Copies the current widget state into a new config, which bind then turns into an
        // adapter.
        NamedQueryBindingConfig config = new NamedQueryBindingConfig();

        config.path = selectChoicePanel.getPath();
        config.arguments = selectChoicePanel.getParams();
        // A polling config is always built here, and bind reads its mode and rate without a null
        // check.
        config.polling = new PollingConfig(ratePanel.getPollingMode(), ratePanel.getRate());
        config.serializableDataset = ratePanel.isSerializableDataset();

        config.pushEnabled = pushEnabledCheckbox.isSelected();
        config.pushPath = (updateChoicePanel == null) ? null : updateChoicePanel.getPath();
        // An empty map stands in for missing push arguments, because bind iterates over them.
        config.pushArguments = (updateChoicePanel == null) ? new HashMap<String, Object>() : updateChoicePanel.getParams();

        return bind(getBindContext(), config);
    }

    /**
     * re-useable method for creating query bindings
     *
     * @return <code>true</code> on success, <code>false</code> on failure.
     */
    static public boolean bind(BindingContext context, final NamedQueryBindingConfig config) {

        BindingRoot bindingRoot = context.getBindingRoot();
        TagManager tagManager = context.getTagManager();

        NamedQueryAdapter newAdapter = new NamedQueryAdapter();
        newAdapter.setPullPath(config.path);

        // Path of the target property: the component's path, a dot, then the property name. For
        // example, a component at path P with property data gives P.data. It is passed to each
        // value holder that is created.
        String thisPath = bindingRoot.getPathForComponent(context.getComponent()) + "." + context.getProperty().getName();
        Map<String, Object> configSelectArgs = config.arguments;

        Map<String, BoundValueHolder> map = Maps.newHashMap();
        Map<String, Object> args = Maps.newHashMap();

        // String values that BindUtilities.isBound accepts become value holders. Every other
        // value, including non-strings, is kept as a constant argument.
        for (String key : configSelectArgs.keySet()) {
            Object val = configSelectArgs.get(key);
            if (val instanceof String && BindUtilities.isBound((String) val)) {
                try {
                    map.put(key, BindUtilities.createValueHolder((String) val, tagManager, bindingRoot, newAdapter, thisPath));
                } catch (Exception e) {
                    // Failing to create a holder shows the error and returns false before the
                    // controller is changed, so the existing binding stays.
                    ErrorUtil.showError(e);
                    return false;
                }
            } else {
                args.put(key, val);
            }
        }
        newAdapter.setPullBoundArguments(map);
        newAdapter.setPullArguments(args);


        Map<String, Object> configPushArgs = config.pushArguments;
        Map<String, BoundValueHolder> boundPushArgs = Maps.newHashMap();
        Map<String, Object> constantPushArgs = Maps.newHashMap();

        // Push arguments are split the same way; a failure here also returns before the controller
        // is changed.
        for (String key : configPushArgs.keySet()) {
            Object val = configPushArgs.get(key);
            if (val instanceof String && BindUtilities.isBound((String) val)) {
                try {
                    boundPushArgs.put(key, BindUtilities.createValueHolder((String) val, tagManager, bindingRoot, newAdapter, thisPath));
                } catch (Exception e) {
                    ErrorUtil.showError(e);
                    return false;
                }
            } else {
                constantPushArgs.put(key, val);
            }
        }

        newAdapter.setPushBoundArguments(boundPushArgs);
        newAdapter.setPushArguments(constantPushArgs);
        // config.pushPath may be null when no update editor exists.
        newAdapter.setPushPath2(config.pushPath);
        newAdapter.setPushEnabled(config.pushEnabled);

        newAdapter.setSerializableDataset(config.serializableDataset);

        newAdapter.setPollingMode(config.polling.mode);
        newAdapter.setUpdateRate(config.polling.rate);

        InteractionController controller = context.getController();

        final Component bean = context.getComponent();
        final String propName = context.getProperty().getName();

        // The old adapter is removed first. The new one is initialized for the property and bean
        // before the controller receives it.
        controller.removePropertyAdapter(bean, propName);
        initializeNewPropertyAdapter(newAdapter, context.getProperty(), bean);
        controller.setPropertyAdapter(bean, propName, newAdapter);

        return true;
    }


    /**
     * This configurator only takes over properties that already carry a named-query adapter.
     */
    @Override
    public boolean handlesType(PropertyAdapter adapter) {
        return (adapter instanceof NamedQueryAdapter);
    }


    @Override
    public BindingCategory getBindingCategory() {
        return BindingCategory.SQL;
    }


    /**
     * setSelected calls from init or update also arrive here when they change the checkbox state.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        boolean selected = (e.getStateChange() == ItemEvent.SELECTED);
        if (e.getSource() == pushEnabledCheckbox) {
            updateChoicePanel.setComponentsEnabled(selected);
        }
    }

}
