/*
 * Drives a designer panel that configures a SQL query binding on a component property: a select
 * query, a datasource that may itself be a bound expression, a polling rate, an optional fallback
 * value and an optional update query. init fills the widgets either from an existing
 * SQLPropertyAdapter or with defaults, and displayed copies values left in a shared namespace when
 * there was no adapter to load. tryCommit gathers the widgets into an SQLQueryBindingConfig and
 * hands it to the static bind, which parses each query into a QueryHolder before replacing the
 * component's property adapter. createNamedQueries instead turns the editor text into select and
 * update NamedQuery objects, with ParameterMapper giving each property or tag reference a
 * parameter name. Every method that reads a widget depends on initComponents having built it,
 * which init does first.
 */
package com.garvozo.factorypmi.designer.property.configurators;

import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.application.binding.PropertyListenerDescriptor;
import com.garvozo.factorypmi.application.binding.QueryHolder;
import com.garvozo.factorypmi.application.binding.SQLPropertyAdapter;
import com.garvozo.factorypmi.application.binding.interchange.NamedQueryBindingConfig;
import com.garvozo.factorypmi.application.binding.interchange.PollingConfig;
import com.garvozo.factorypmi.application.binding.interchange.SQLQueryBindingConfig;
import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.client.util.gui.DefaultToolBar;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.user.ZoneRoleRequirement;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.gui.DatasourceComboBox;
import com.garvozo.ignition.designer.gui.RateOptionsPanel;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.scripteditor.component.CodeEditorFactory;
import com.garvozo.ignition.designer.sqltags.dialog.InsertTagAction;
import com.garvozo.ignition.designer.tags.tree.selection.TagReferenceAction;
import com.garvozo.ignition.designer.util.TextlikeComponent;
import com.jidesoft.editor.CodeEditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

/**
 * Registers itself as the ItemListener of the push checkbox, so itemStateChanged reacts only to
 * that box.
 */
public class SQLConfigurator extends AbstractConfigurator implements ItemListener, BindingNamspaceKeys, LegacyDBConfigurator {

    private static final LoggerEx log = LoggerEx.newBuilder().build("designer.SQLConfigurator");

    // SELECT/PULL QUERY
    CodeEditor pullField;
    /**
     * Editable datasource chooser; its text is either a plain connection name or a bound
     * expression that bind parses like a query.
     */
    BindableDSComboBox datasource;
    RateOptionsPanel updatePanel;
    JLabel fallbackHeader;
    JCheckBox fallbackCB;
    JTextField fallbackField;

    // UPDATE/PUSH QUERY
    JLabel pushHeader;
    CodeEditor pushField;
    JCheckBox pushCB;
    JPanel pushPanel;
    /**
     * Added to the layout only if addConvertButton ran before the first initComponents, because
     * the layout is built just once.
     */
    JButton convertButton = null;

    // MISC

    InsertPropertyAction insertPullProp;
    InsertPropertyAction insertPushProp;
    InsertTagAction insertPullTag;
    InsertTagAction insertPushTag;
    Action insertThisPushAction;

    /**
     * True when init found no adapter this configurator handles; only then does displayed copy
     * values from the shared namespace.
     */
    boolean startupEmpty;

    /**
     * The first call builds every widget, with a null pullField marking that nothing exists yet;
     * later calls only zero the rate and point the insert actions back at the editors. Both paths
     * then reset the datasource, the placeholder query texts and both checkboxes, so each init
     * starts from the same defaults.
     */
    protected void initComponents() {
        if (pullField == null) {
            pullField = initTA();
            pullField.setName("PropertyBinding_SelectQueryCodeEditor");

            fallbackCB = new JCheckBox(BundleUtil.i18n("words.enabled"), false);
            fallbackCB.setToolTipText("<html><p style=\"width:300px;\">" +
                                      BundleUtil.i18n("fpmi.Configurators.SQLConfigurator.fallbackCB.Tooltip"));
            fallbackCB.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // The fallback field is editable only while the box is checked, and getConfig
                    // reads its text only in that state.
                    fallbackField.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
                }
            });

            fallbackField = new JTextField("", 20);
            fallbackField.setEnabled(false);

            insertPullProp = new InsertPropertyAction(getVisionContext(), TextlikeComponent.of(pullField));
            insertPullTag = new InsertTagAction(getDesignerContext(), TextlikeComponent.of(pullField));
            insertPullTag.setStyle(TagReferenceAction.ReferenceStyle.Expression);

            DefaultToolBar pullBar = initTB(insertPullProp, insertPullTag);

            updatePanel = new RateOptionsPanel();
            updatePanel.setRate(0);

            datasource = new BindableDSComboBox(false);

            pushField = initTA();
            // The update editor and its three insert actions start disabled and are switched
            // together in itemStateChanged when pushCB changes.
            pushField.setEnabled(false);
            pushField.setName("PropertyBinding_UpdateQueryCodeEditor");

            pushCB = new JCheckBox(BundleUtil.i18n("words.enabled"), false);
            pushCB.addItemListener(this);
            pushCB.setToolTipText("<html><p style=\"width:300px;\">" +
                                  BundleUtil.i18n("fpmi.Configurators.SQLConfigurator.pushCB.Tooltip"));

            insertPushProp = new InsertPropertyAction(getVisionContext(), TextlikeComponent.of(pushField));
            insertPushProp.setEnabled(false);

            insertPushTag = new InsertTagAction(getDesignerContext(), TextlikeComponent.of(pushField));
            insertPushTag.setEnabled(false);
            insertPushTag.setStyle(TagReferenceAction.ReferenceStyle.Expression);

            insertThisPushAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    Class destType = BindUtilities.getPropertyType(SQLConfigurator.this.getDestPD());
                    // String and Date values are quoted to form SQL literals: a String property
                    // inserts '{this}', while an Integer property inserts the bare {this}.
                    if (destType == String.class || destType == Date.class) {
                        pushField.setSelectedText("'{this}'");
                    } else {
                        pushField.setSelectedText("{this}");
                    }
                }
            };
            insertThisPushAction.putValue(Action.NAME, "This");
            insertThisPushAction.setEnabled(false);

            DefaultToolBar pushTB = initTB(insertPushProp, insertPushTag);
            pushTB.add(insertThisPushAction);

            // Two 2px indent columns, each followed by a growing content column; the skip
            // constraints below leave an indent cell empty so content lines up under its header.
            setLayout(new MigLayout("ins 16, fill, hidemode 2", "[2px!]r[grow 50]20px[2px!]r[grow 50]", ""));

            add(new HeaderLabel(BundleUtil.i18n("fpmi.Configurators.SQLConfigurator.QueryType.Select")), "spanx 4, wrap r");
            add(combine(pullField, pullBar), "skip, spanx 3, push, grow, wrap u");

            add(new HeaderLabel(BundleUtil.i18n("fpmi.Configurators.SQLConfigurator.DatabaseConnection")), "spanx 2");
            add(fallbackHeader = new HeaderLabel("Fallback Value"), "spanx 2, split");
            add(fallbackCB, "wrap r");

            add(datasource, "skip, growx");
            add(fallbackField, "skip, growx, wrap u");

            add(updatePanel, "spanx 4, wrap u");


            // The update header, checkbox and panel use hidemode 3 so hiding them in init for
            // non-pushable properties also gives up their space.
            add(pushHeader = new HeaderLabel(
                    BundleUtil.i18n("fpmi.Configurators.SQLConfigurator.QueryType.Update")),
                "spanx 4, split, hidemode 3");
            add(pushCB, "hidemode 3, wrap r");
            add(pushPanel = combine(pushField, pushTB), "skip, spanx 3, push, grow, hidemode 3, wrap r");
            if (convertButton != null)
                add(convertButton);
        } else {
            updatePanel.setRate(0);

            insertPullProp.reset(TextlikeComponent.of(pullField));
            insertPushProp.reset(TextlikeComponent.of(pushField));

            insertPullTag.reset(TextlikeComponent.of(pullField));
            insertPushTag.reset(TextlikeComponent.of(pushField));
        }

        // Runs on both paths; reset points the combo's own insert actions back at its dropdown.
        datasource.refresh();
        datasource.reset();

        pullField.setText("SELECT columns \nFROM tablename\nWHERE condition");
        pushField.setText("UPDATE tablename\nSET columnname = value\nWHERE condition");

        pushCB.setSelected(false);

        fallbackCB.setSelected(false);
        fallbackField.setText("");
    }

    public void addConvertButton(JButton convertButton) {
        this.convertButton = convertButton;
    }

    private CodeEditor initTA() {
        return CodeEditorFactory.newSQLEditor();
    }

    /**
     * super.init must run first because initComponents and the checks below read the destination
     * property through it; the widgets are reset to defaults and then overwritten from the adapter
     * if one is handled.
     */
    public void init(VisionDesignerImpl context, Component bean, String propName, PropertyAdapter adapter,
                     InteractionController controller) {

        super.init(context, bean, propName, adapter, controller);
        initComponents();

        // Dataset properties never get an update query, hide the fallback controls and are the
        // only ones shown the serializable dataset option.
        boolean isDataset = Dataset.class.isAssignableFrom(BindUtilities.getPropertyType(getDestPD()));
        boolean allowPush = BindUtilities.isPropertyBindable(getDestPD());
        allowPush &= !isDataset;

        if (handlesType(adapter)) {
            startupEmpty = false;
            BindingRoot currentWindow = getBindingRoot();
            SQLPropertyAdapter sqlAdapter = (SQLPropertyAdapter) adapter;
            // Turns the stored query nodes back into editable text, writing {this} wherever a
            // reference points at the bound property itself.
            pullField.setText(initQueryString(sqlAdapter.getPullQuery().getNodes(),
                                              currentWindow, getThisPath()));

            // A datasource listener means the datasource was saved as a bound expression, so its
            // text is rebuilt from nodes instead of taken as a plain name.
            if (sqlAdapter.getDatasourceListener() != null) {
                String dsString = initQueryString(sqlAdapter.getDatasourceListener().getNodes(),
                                                  getBindingRoot(), getThisPath());
                datasource.setSelectedDatasource(dsString);
            } else {
                datasource.setSelectedDatasource(sqlAdapter.getDatasource());
            }

            updatePanel.setPollingMode(sqlAdapter.getPollingMode());
            updatePanel.setRate(sqlAdapter.getUpdateRate());

            // A non-null fallback value is what turns the fallback checkbox on; null leaves it off
            // with an empty field.
            if (sqlAdapter.getFallbackValue() != null) {
                fallbackCB.setSelected(true);
                fallbackField.setText(sqlAdapter.getFallbackValue());
            } else {
                fallbackCB.setSelected(false);
                fallbackField.setText("");
            }

            pushCB.setSelected(sqlAdapter.isPushEnabled());
            if (sqlAdapter.getPushQuery() != null) {
                pushField.setText(initQueryString(sqlAdapter.getPushQuery().getNodes(),
                                                  currentWindow, getThisPath()));
            }

            if (isDataset) {
                updatePanel.setSerializableDataset(sqlAdapter.isSerializableDataset());
            }

            // For properties that cannot push, the loaded adapter itself is changed here, dropping
            // its push query and connection, not just the widgets.
            if (!allowPush) {
                sqlAdapter.setPushQuery2(null);
                sqlAdapter.setPushConnected(false);
            }
        } else {
            startupEmpty = true;
            if (isDataset) {
                updatePanel.setSerializableDataset(false);
            }
        }

        fallbackHeader.setVisible(!isDataset);
        fallbackCB.setVisible(!isDataset);
        fallbackField.setVisible(!isDataset);

        pushHeader.setVisible(allowPush);
        pushCB.setVisible(allowPush);
        pushPanel.setVisible(allowPush);

        // Writes the same keys itemStateChanged and displayed use, recording that there is no
        // enabled update query.
        if (!allowPush) {
            getSharedNamespace().put("updateQuery", null);
            getSharedNamespace().put("updateEnabled", Boolean.FALSE);
        }
    }

    /**
     * Acts only when init found nothing to load. Each shared key is optional and applied only if
     * present: selectQuery, updateQuery together with updateEnabled, rateMode, rate and dsn.
     */
    public void displayed() {
        if (startupEmpty) {
            Map shared = getSharedNamespace();

            if (shared.containsKey("selectQuery")) {
                String select = (String) shared.get("selectQuery");
                // A null or "[None]" select query leaves the placeholder text in place.
                if (select != null && !select.equals("[None]")) {
                    pullField.setText(select);
                }
            }

            if (shared.containsKey("updateQuery")) {
                pushField.setText((String) shared.get("updateQuery"));
                Object updateEnabled = shared.get("updateEnabled");
                if (updateEnabled != null) {
                    pushCB.setSelected((Boolean) updateEnabled);
                }
            }

            if (shared.containsKey("rateMode")) {
                Integer rateMode = (Integer) shared.get("rateMode");
                updatePanel.setPollingMode(rateMode);
            }

            if (shared.containsKey("rate")) {
                Integer rate = (Integer) shared.get("rate");
                updatePanel.setRate(rate);
            }

            if (shared.containsKey("dsn")) {
                datasource.setSelectedDatasource((String) shared.get("dsn"));
            }
        }
    }

    /**
     * Walks the nodes in order and joins three kinds: a property node becomes {P.prop}, where P is
     * its component's path in currentWindow, or {this} when that text equals thisPath; a tag node
     * is formatted in Expression style; any other node adds its literal string. With an empty
     * array the result is an empty string.
     */
    public static String initQueryString(QueryHolder.QueryNode[] nodes, BindingRoot currentWindow, String thisPath) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i].getProperty() != null) {
                PropertyListenerDescriptor property = nodes[i].getProperty();
                String path = currentWindow.getPathForComponent(property.getSource());
                path += "." + property.getSourceProperty();
                sb.append("{" + (path.equals(thisPath) ? "this" : path) + "}");
            } else if (nodes[i].getTagListener() != null) {
                sb.append(TagReferenceAction.ReferenceStyle.Expression.format(nodes[i].getTagListener().getTagPath()));
            } else {
                sb.append(nodes[i].getString());
            }
        }

        return sb.toString();
    }

    public boolean tryCommit() {
        return bind(getBindContext(), getConfig());
    }

    /**
     * The update text is always included, even with push off; only pushEnabled records whether it
     * is used. The fallback stays null unless its box is checked.
     */
    private SQLQueryBindingConfig getConfig() {
        String query = pullField.getText();

        String fallback = null;
        if (fallbackCB.isSelected()) {
            fallback = fallbackField.getText();
        }

        String update = pushField.getText();

        SQLQueryBindingConfig config = new SQLQueryBindingConfig();

        config.query = query;
        config.datasource = datasource.getSelectedDatasource();
        config.fallbackValue = fallback;
        config.updateQuery = update;
        config.polling = new PollingConfig(updatePanel.getPollingRate());
        config.serializableDataset = updatePanel.isSerializableDataset();
        config.pushEnabled = pushCB.isSelected();

        return config;
    }

    /**
     * Parses the select query, checks the fallback, parses a bound datasource and parses the
     * update query, all before touching the controller. Any failure shows an error and returns
     * false while the old adapter is still registered; only after all steps pass is the old
     * adapter removed and the new one installed.
     */
    public static boolean bind(BindingContext context, SQLQueryBindingConfig config) {
        BindingRoot bindingRoot = context.getBindingRoot();
        TagManager tagManager = context.getTagManager();

        SQLPropertyAdapter newAdapter = createSQLPropertyAdapter();
        // Built as component path plus property name, the same form initQueryString compares
        // against, so {this} in a query resolves to this property.
        String thisPath = bindingRoot.getPathForComponent(context.getComponent()) + "." + context.getProperty().getName();
        String query = config.query;
        QueryHolder queryHolder;
        try {
            queryHolder = BindUtilities.createQueryHolder(query, tagManager, bindingRoot, newAdapter, thisPath);
        } catch (Exception err) {
            ErrorUtil.showError(err.getMessage());
            return false;
        }

        if (config.fallbackValue != null) {
            String fallback = config.fallbackValue;
            Class destType = BindUtilities.getPropertyType(context.getProperty());
            try {
                // The coerced value is discarded; the call only proves the text converts to the
                // destination type, and the raw string is what gets stored.
                TypeUtilities.coerce(fallback, destType);
            } catch (Exception e) {
                ErrorUtil.showError("<HTML><B>" + BundleUtil.i18n("fpmi.Configurators.SQLConfigurator.InvalidFallback") + "</B><BR>" + e.getMessage());
                return false;
            }
            newAdapter.setFallbackValue(fallback);
        }

        QueryHolder dsQH = null;
        // A bound datasource becomes a listener QueryHolder set on the adapter below; otherwise
        // the text is stored as a plain datasource name.
        if (BindUtilities.isBound(config.datasource)) {
            try {
                dsQH = BindUtilities.createQueryHolder(config.datasource, tagManager, bindingRoot,
                                                       newAdapter, thisPath);
            } catch (Exception e) {
                ErrorUtil.showError(e.getMessage());
                return false;
            }
        }

        newAdapter.setPushEnabled(config.pushEnabled);
        // Coming from getConfig this is the editor text whether or not push is enabled, so an
        // unparsable update query stops the commit in either case.
        if (config.updateQuery != null) {
            QueryHolder pushHolder;
            try {
                pushHolder = BindUtilities.createQueryHolder(config.updateQuery, tagManager, bindingRoot, newAdapter, thisPath);
            } catch (Exception err) {
                ErrorUtil.showError(err.getMessage());
                return false;
            }
            newAdapter.setPushQuery2(pushHolder);
        }

        // Remove the old adapter
        InteractionController controller = context.getController();
        Component bean = context.getComponent();
        String propName = context.getProperty().getName();
        // Removal comes only after every parse and check above has succeeded.
        controller.removePropertyAdapter(bean, propName);

        // Update the config
        newAdapter.setUpdateRate(config.polling.rate);
        newAdapter.setPollingMode(config.polling.mode);

        // Add the new query
        newAdapter.setPullQuery(queryHolder);
        newAdapter.setSerializableDataset(config.serializableDataset);

        if (dsQH != null) {
            newAdapter.setDatasourceListener(dsQH);
        } else {
            newAdapter.setDatasource(config.datasource);
        }

        // The new adapter is initialized with the property and bean before it is registered on the
        // controller.
        initializeNewPropertyAdapter(newAdapter, context.getProperty(), bean);
        controller.setPropertyAdapter(bean, propName, newAdapter);
        return true;
    }

    /**
     * Only SQL adapters whose mode is 0 are loaded by this configurator; an SQLPropertyAdapter in
     * any other mode counts as not handled.
     */
    public boolean handlesType(PropertyAdapter adapter) {
        return (adapter instanceof SQLPropertyAdapter) &&
               (((SQLPropertyAdapter) adapter).getAdapterMode() == 0);
    }

    /**
     * Only the push checkbox is handled. It enables or disables the editor and all three push
     * insert actions together, then publishes the state and the current update text to the shared
     * namespace for displayed to read.
     */
    public void itemStateChanged(ItemEvent e) {
        boolean selected = e.getStateChange() == ItemEvent.SELECTED;
        if (e.getSource() == pushCB) {
            pushField.setEnabled(selected);
            insertPushProp.setEnabled(selected);
            insertPushTag.setEnabled(selected);
            insertThisPushAction.setEnabled(selected);

            getSharedNamespace().put("updateEnabled", selected);
            if (pushField.getText() != null) {
                getSharedNamespace().put("updateQuery", pushField.getText());
            }
        }
    }

    @Override
    public DynamicDataConfigurator.BindingCategory getBindingCategory() {
        return DynamicDataConfigurator.BindingCategory.SQL;
    }

    @Override
    public DesignerContext getContext() {
        return context;
    }

    /**
     * Builds one named query from the chosen editor and fills arguments as a side effect. If the
     * text cannot be parsed, the error is shown but a query is still returned holding the raw text
     * and no parameters.
     */
    private NamedQuery createNamedQuery(boolean isUpdate, Map<String, Object> arguments) {
        CodeEditor field = isUpdate ? pushField : pullField;

        NamedQuery namedQuery = setupNamedQuery(isUpdate);

        SQLPropertyAdapter newSelectAdapter = createSQLPropertyAdapter();
        // Same path form bind uses, so {this} references parse to the bound property.
        String thisPath = generateThisPath();

        QueryHolder queryHolder = null;

        try {
            queryHolder = BindUtilities.createQueryHolder(field.getText(), context.getTagManager(), getBindingRoot(),
                    newSelectAdapter, thisPath);
        } catch (Exception e) {
            ErrorUtil.showError(e.getMessage());
        }

        List<NamedQuery.Parameter> parameterList = new LinkedList<>();

        if (queryHolder == null) {
            namedQuery.setQuery(field.getText());
        } else {
            buildQueryAndParams(namedQuery, queryHolder, arguments, parameterList);
        }

        namedQuery.setParameters(parameterList);

        return namedQuery;
    }

    @Override
    public NamedQueryBindingWrapper createNamedQueries(String selectQueryName, String updateQueryName) {
        Map<String, Object> selectArguments = new HashMap<>();
        Map<String, Object> updateArguments = new HashMap<>();

        final NamedQuery selectNamedQuery = createNamedQuery(false, selectArguments);
        final NamedQuery updateNamedQuery = createNamedQuery(true, updateArguments);

        final NamedQueryBindingConfig namedQueryConfig = setupNamedQueryConfig(selectQueryName, updateQueryName);

        buildArguments(namedQueryConfig, selectArguments, updateArguments);

        return new NamedQueryBindingWrapper() {
            @Override
            public NamedQuery getSelect() {
                return selectNamedQuery;
            }

            @Override
            public NamedQuery getUpdate() {
                return updateNamedQuery;
            }

            @Override
            public NamedQueryBindingConfig getConfig() {
                return namedQueryConfig;
            }
        };
    }

    private void buildArguments(NamedQueryBindingConfig namedQueryConfig, Map<String, Object> selectArguments, Map<String, Object> updateArguments) {
        namedQueryConfig.arguments = selectArguments;
        namedQueryConfig.pushArguments = updateArguments;
    }

    private String generateThisPath() {
        return getBindingRoot().getPathForComponent(getBindContext().getComponent())
                + "." + getBindContext().getProperty().getName();
    }

    private static SQLPropertyAdapter createSQLPropertyAdapter() {
        return new SQLPropertyAdapter();

    }

    private NamedQueryBindingConfig setupNamedQueryConfig(String selectQueryName, String updateQueryName) {
        NamedQueryBindingConfig namedQueryConfig = new NamedQueryBindingConfig();

        namedQueryConfig.path = selectQueryName;
        namedQueryConfig.pushPath = updateQueryName;
        namedQueryConfig.polling = new PollingConfig(updatePanel.getPollingRate());
        namedQueryConfig.serializableDataset = updatePanel.isSerializableDataset();
        namedQueryConfig.pushEnabled = pushCB.isSelected();

        return namedQueryConfig;
    }

    /**
     * Update queries get the UpdateQuery type; a select becomes Query for a Dataset destination
     * and ScalarQuery otherwise. Only a select gets the fallback settings.
     */
    private NamedQuery setupNamedQuery(boolean isUpdateField) {
        NamedQuery namedQuery = new NamedQuery();

        namedQuery.setDatabase(datasource.getSelectedDatasource());
        namedQuery.setPermissions(new ArrayList<>(Arrays.asList(new ZoneRoleRequirement("", ""))));

        if (isUpdateField) {
            namedQuery.setType(NamedQuery.Type.UpdateQuery);
        } else {
            boolean isDataset = Dataset.class.isAssignableFrom(BindUtilities.getPropertyType(getDestPD()));
            if (isDataset) {
                namedQuery.setType(NamedQuery.Type.Query);
            } else {
                namedQuery.setType(NamedQuery.Type.ScalarQuery);
            }

            if (fallbackCB.isEnabled() && fallbackCB.isSelected()) {
                namedQuery.setFallbackEnabled(true);
                namedQuery.setFallbackValue(fallbackField.getText());
            }
        }
        return namedQuery;
    }

    /**
     * Literal nodes are copied; each property or tag node is replaced by {name}, with arguments
     * mapping name to the original path in braces. For example, tag Motor/Speed gives query text
     * {Speed} and argument Speed -> {Motor/Speed}. If the holder has no nodes, the query text is
     * left as it was.
     */
    private void buildQueryAndParams(NamedQuery namedQuery, QueryHolder queryHolder, Map<String, Object> arguments, List<NamedQuery.Parameter> parameterList) {
        StringBuilder sb = new StringBuilder();

        QueryHolder.QueryNode[] nodes = queryHolder.getNodes();

        if (nodes != null && nodes.length > 0) {
            ParameterMapper parameterMapper = new ParameterMapper(nodes);

            for (QueryHolder.QueryNode node : nodes) {
                if (node.getString() != null) {
                    sb.append(node.getString());
                } else {
                    String propPath;

                    if (node.getProperty() != null) {
                        propPath = node.getProperty().getPath();
                    } else {
                        propPath = node.getTagListener().getTagPath();
                    }

                    // Construct parameter
                    String parameterName = parameterMapper.getParameterForPath(propPath);
                    // A parameter is added once per distinct path, not for every reference node.
                    if (!arguments.containsKey(parameterName)) {
                        // Declared as a String query-string parameter whatever the referenced
                        // value's type.
                        parameterList.add(new NamedQuery.Parameter(NamedQuery.ParameterType.QueryString, parameterName, DataType.String));
                    }
                    // A repeated reference writes the same value again, so the map holds one entry
                    // per parameter.
                    arguments.put(parameterName, wrapInCurlies(propPath));
                    log.tracef("Adding parameter %s with value %s", parameterName, wrapInCurlies(propPath));

                    // Add parameter to the query string
                    sb.append(wrapInCurlies(parameterName));
                }
            }

            // build query string
            namedQuery.setQuery(sb.toString());
        }
    }

    /**
     * Wraps the given text in curly braces.
     * @param text Text to wrap, such as a node path or parameter name.
     * @return The text enclosed in curly braces.
     */
    private String wrapInCurlies(@Nonnull String text) {
        return "{" + text + "}";
    }

    /**
     * Editable so the datasource can be typed or built from property and tag references, which
     * bind then treats as a bound expression.
     */
    private class BindableDSComboBox extends DatasourceComboBox {

        InsertPropertyAction insertProp;
        InsertTagAction insertTag;

        private BindableDSComboBox() {
        }

        private BindableDSComboBox(boolean initialize) {
            super(initialize);
        }

        protected void initComponents() {
            super.initComponents();

            dropdown.setToolTipText("<html><p style=\"width:300px;\">Select the database connection to use for this query. Leave blank to use the" +
                                    "current project's default database connection. Add new database connections via the Gateway's web-config interface.");

            // The document listener attaches to the editor's text component; any other editor
            // component is only logged and gets no styling.
            setEditable(true);
            Component c = dropdown.getEditor().getEditorComponent();
            if (c instanceof JTextComponent) {
                JTextComponent jtc = (JTextComponent) c;
                jtc.getDocument().addDocumentListener(new TextStyleListener(jtc));
            } else {
                Logger.getLogger(getClass()).warn("Unexpected database connection editor component: " + c);
            }
        }

        /**
         * Restyles the datasource text on each change it is notified of: red monospaced while the
         * text counts as bound, black Dialog otherwise.
         */
        private class TextStyleListener extends CatchAllListener {

            Font normal = new Font("Dialog", Font.PLAIN, 12);
            Font bound = new Font("Monospaced", Font.PLAIN, 12);
            Color normalC = Color.BLACK;
            Color boundC = Color.RED;

            JTextComponent jtc;

            private TextStyleListener(JTextComponent jtc) {
                this.jtc = jtc;
            }

            protected void onChange() {
                if (BindUtilities.isBound(jtc.getText())) {
                    jtc.setFont(bound);
                    jtc.setForeground(boundC);
                } else {
                    jtc.setFont(normal);
                    jtc.setForeground(normalC);
                }
            }
        }

        /**
         * The insert actions write into the dropdown's text, using the same Expression style as
         * the query editors.
         */
        protected void addActions() {
            insertProp = new InsertPropertyAction(SQLConfigurator.this.fpmi, TextlikeComponent.of(dropdown));
            insertTag = new InsertTagAction(SQLConfigurator.this.fpmi.getDesignerContext(), TextlikeComponent.of(dropdown));
            insertTag.setStyle(TagReferenceAction.ReferenceStyle.Expression);
            addAction(insertProp);
            addAction(insertTag);
        }

        /**
         * Called from initComponents after refresh, so the actions target the current dropdown
         * text.
         */
        void reset() {
            insertProp.reset(TextlikeComponent.of(dropdown));
            insertTag.reset(TextlikeComponent.of(dropdown));
        }
    }

    /**
     * Gives each distinct reference path in the nodes one unique parameter name. The last path
     * segment is used, with whitespace turned into underscores; while that name is taken, parent
     * segments are prepended one at a time with underscores, and once no segments are left a
     * counter is appended. Tag paths split on / and property paths on dots.
     */
    private class ParameterMapper {

        private static final String UNDERSCORE = "_";
        private static final String SPLIT_TAG_PATH_REGEX = "/";
        private static final String SPLIT_PROPERTY_PATH_REGEX = "\\.";
        private static final String WHITESPACE_REGEX = "\\s+";

        private Map<String, String> pathMap = new HashMap<>();

        public ParameterMapper(QueryHolder.QueryNode[] nodes) {
            if (nodes != null && nodes.length > 0) {
                for (QueryHolder.QueryNode node : nodes) {
                    if (node.getString() == null) {
                        String path;
                        String[] pathParts;

                        if (node.getTagListener() != null) {
                            path = node.getTagListener().getTagPath();
                            pathParts = path.split(SPLIT_TAG_PATH_REGEX);
                        } else {
                            path = node.getProperty().getPath();
                            pathParts = path.split(SPLIT_PROPERTY_PATH_REGEX);
                        }

                        // A path seen before keeps its first name, so repeated references share
                        // one parameter.
                        if (pathMap.get(path) == null) {
                            // proposedParameterName is the composite of the tagname and its folder/parent folders (eg: parentfolder1_parentfolder2_tagname)
                            int index = pathParts.length - 1;
                            String proposedParameterName = replaceWhitespaceWithUnderscore(pathParts[index]);
                            boolean success = false;
                            while (!success) {
                                //if already contains proposedParameterName, add parent folders until unique
                                if (pathMap.values().contains(proposedParameterName)) {
                                    if (index == 0) {
                                        // Every segment is used and the name is still taken: tries
                                        // _1, _2 and so on. Tag Speed after Motor/Speed has taken
                                        // Speed gives Speed_1.
                                        int suffix = 1;
                                        while (!success) {
                                            String newProposedParameterName = proposedParameterName + UNDERSCORE + suffix;
                                            if (!pathMap.values().contains(newProposedParameterName)) {
                                                success = true;
                                                pathMap.put(path, newProposedParameterName);
                                            }
                                            suffix++;
                                        }
                                    } else {
                                        // Pump/Speed after Motor/Speed has taken Speed becomes
                                        // Pump_Speed.
                                        proposedParameterName = replaceWhitespaceWithUnderscore(pathParts[--index]) + UNDERSCORE + proposedParameterName;
                                    }
                                } else {
                                    success = true;
                                    pathMap.put(path, proposedParameterName);
                                }
                            }
                        }
                    }
                }

            }
        }

        private String replaceWhitespaceWithUnderscore(String text) {
            if (text == null) return null;
            return text.replaceAll(WHITESPACE_REGEX, UNDERSCORE);
        }

        /**
         * Returns null for any path that was not among the nodes given to the constructor.
         */
        public String getParameterForPath(String path) {
            return pathMap.get(path);
        }
    }

    /**
     * The null check covers calls made before initComponents has built the checkbox.
     */
    @Override
    public boolean hasUpdateQuery() {
        return pushCB != null && pushCB.isSelected();
    }

    /**
     * False for Dataset destinations, and also when the property type cannot be read, in which
     * case the error is only logged at debug level.
     */
    @Override
    public boolean hasUpdateSupport() {
        try {
            return !Dataset.class.isAssignableFrom(BindUtilities.getPropertyType(getDestPD()));
        } catch(Exception e) {
            log.debug("Could not check if this configurator has update support", e);
            return false;
        }
    }
}
