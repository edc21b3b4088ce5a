/*
 * Lets a designer user bind a component property to a table selection made in a database browser,
 * previews the generated SELECT and optional UPDATE queries, and installs an SQL property adapter
 * when committed. The init method calls the superclass setup, then initComponents, then restores
 * the UI from an existing adapter that this configurator recognizes. After that, property-change
 * events from the browser and rate panels mirror the dsn, queries and rate settings into the
 * shared namespace and the preview areas. tryCommit gathers a DBBrowseBindingConfig and hands it
 * to the static bind method, which compiles the queries and swaps the component's property
 * adapter.
 */
package com.garvozo.factorypmi.designer.property.configurators;

import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.application.binding.PropertyListenerDescriptor;
import com.garvozo.factorypmi.application.binding.QueryHolder;
import com.garvozo.factorypmi.application.binding.SQLPropertyAdapter;
import com.garvozo.factorypmi.application.binding.interchange.DBBrowseBindingConfig;
import com.garvozo.factorypmi.application.binding.interchange.PollingConfig;
import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.designer.gui.RateOptionsPanel;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.FeatureDescriptor;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class DBBrowserConfigurator extends AbstractConfigurator implements PropertyChangeListener, BindingNamspaceKeys {
	private DBBrowserPanel browserPanel;
	private RateOptionsPanel updatePanel;
	private JTextArea preview;
	private JPanel previewPanel;
	private JTextArea updatePreview;
	private JPanel updatePreviewPanel;
	private JCheckBox updateCheckBox;

	/**
	 * Builds the placeholder for the property's own value that goes into generated SQL; String and
	 * Date destinations get quotes so the value is a SQL literal, e.g. a String property yields
	 * '{this}' while an int property yields {this}.
	 */
	private static String thisVal(FeatureDescriptor destPD) {
		String thisVal = "{this}";
		Class destType = BindUtilities.getPropertyType(destPD);
		if( (destType == String.class) || (destType == Date.class)) {
			thisVal = "'{this}'";
		}
		return thisVal;
	}

	/**
	 * Builds the UI only on the first call; later calls reuse it and just clear the browser
	 * selection. Either way the rate panel is reset to polling mode 2 and rate 0, which init then
	 * overwrites when it restores an existing adapter.
	 */
	protected void initComponents() {
		if (browserPanel == null) {
			// The placeholder is computed here, once, from the destination property current at
			// construction.
			browserPanel = new DBBrowserPanel(getVisionContext(), thisVal(getDestPD()), true, false);
			browserPanel.addPropertyChangeListener(this);
			updatePanel = new RateOptionsPanel();
			updatePanel.addPropertyChangeListener(this);

			previewPanel = new JPanel(new MigLayout("ins 0", "[2px!][grow,fill]"));
			preview = new JTextArea(5, 20);
			preview.setFont(new Font("Monospaced", Font.PLAIN, 12));
			preview.setEditable(false);
			preview.setWrapStyleWord(true);
			preview.setLineWrap(true);
			JScrollPane previewScroller = new JScrollPane(preview);
			previewScroller.setBorder(null);
			previewPanel.add(new HeaderLabel("Generated SELECT Query"), "cell 0 0 2 1");
			previewPanel.add(previewScroller, "cell 1 1,growx");

			updatePreviewPanel = new JPanel(new MigLayout("ins 0", "[2px!][grow]", "[][]"));
			updateCheckBox = new JCheckBox("Enable Database Writeback");
			updatePreviewPanel.add(updateCheckBox, "cell 0 0 2 1,pad 0 -5 0 0");
			updateCheckBox.setFont(new Font("Dialog", Font.BOLD, 11));
			// Starts disabled; it is enabled only when the browser yields an update query
			// (propertyChange) or an existing adapter has one (init).
			updateCheckBox.setEnabled(false);
			updateCheckBox.setToolTipText("When a user changes this property, send the " +
					"new value to the database. (Bidirectional binding)");
			updateCheckBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					// Mirrors the checkbox into the shared namespace; this also fires when
					// disableUpdate or init change the selection programmatically, since JCheckBox
					// raises item events on any state change.
					getSharedNamespace().put("updateEnabled", e.getStateChange() == ItemEvent.SELECTED ? true : false);
				}
			});

			updatePreview = new JTextArea(3, 20);
			updatePreview.setEditable(false);
			updatePreview.setFont(new Font("Monospaced", Font.PLAIN, 12));
			updatePreview.setWrapStyleWord(true);
			updatePreview.setLineWrap(true);
			JScrollPane updateScroller = new JScrollPane(updatePreview);
			updateScroller.setBorder(null);
			updatePreviewPanel.add(updateScroller, "cell 1 1,growx");

			// hidemode 3 lets the writeback section take no space when init hides it.
			JPanel bottom = new JPanel(new MigLayout("ins 0 0 5px 0,wrap 1,hidemode 3", "[fill,grow]"));
			bottom.add(updatePanel);
			bottom.add(previewPanel);
			bottom.add(updatePreviewPanel);

			JSplitPane mainSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			mainSplit.setTopComponent(browserPanel);
			mainSplit.setBottomComponent(bottom);
			mainSplit.setDividerLocation(300);
			// A resize weight of .9 gives most extra height to the browser rather than the
			// previews.
			mainSplit.setResizeWeight(.9);

			setLayout(new GridLayout(1, 1));
			setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
			add(mainSplit);
		} else {
			browserPanel.clearSelection();
		}

		updatePanel.setPollingMode(2);
		updatePanel.setRate(0);
	}

	@Override
	public void displayed() {
		browserPanel.displayed(getBindingRoot(), getBean());
	}

	/**
	 * Clears the update query and forces writeback off, both in the shared namespace and in the
	 * checkbox.
	 */
	private void disableUpdate() {
		getSharedNamespace().remove("updateQuery");
		getSharedNamespace().put("updateEnabled", false);
		updatePreview.setText("[None]");
		updateCheckBox.setSelected(false);
		updateCheckBox.setEnabled(false);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// "rate" and "pollingMode" come from the rate panel; "queries" comes from the browser
		// panel and triggers a re-read of dsn and both queries, removing shared keys whose value
		// is null instead of storing null.
		if (evt.getPropertyName().equals("rate")) {
			getSharedNamespace().put("rate", evt.getNewValue());
		} else if (evt.getPropertyName().equals("pollingMode")) {
			getSharedNamespace().put("rateMode", evt.getNewValue());
		} else if (evt.getPropertyName().equals("queries")) {
			String dsn = browserPanel.getDsn();
			Map<String, Object> share = getSharedNamespace();
			if(dsn == null) {
				share.remove("dsn");
			} else {
				share.put("dsn", dsn);
			}

			String q = browserPanel.getSelectQuery();
			String uq = browserPanel.getUpdateQuery();
			
			if(q != null) {
				preview.setText(q);
				share.put("selectQuery", q);
			} else {
				preview.setText("[None]");
				share.remove("selectQuery");
			}
			if(uq != null) {
				updateCheckBox.setEnabled(true);
				updatePreview.setText(uq);
				share.put("updateQuery", uq);
			} else {
				disableUpdate();
				share.remove("updateQuery");
			}
		}
	}

	@Override
	public boolean tryCommit() {
		DBBrowseBindingConfig config = browserPanel.getConfig();
		// Writeback is requested only when the checkbox is both selected and enabled, so a
		// selection left over while disabled has no effect.
		config.update = (updateCheckBox.isSelected() && updateCheckBox.isEnabled() ? true : false);
		config.polling = new PollingConfig(updatePanel.getPollingRate());
		config.serializableDataset = updatePanel.isSerializableDataset();
		return bind(getBindContext(), config);
		
	}

	/**
	 * Static so it can run from just a context and config. Queries are generated first (index 0 is
	 * the SELECT, index 1 the UPDATE); a blank SELECT, or either query failing to compile, shows a
	 * message and returns false before the old adapter is removed, leaving the existing binding in
	 * place.
	 */
	public static boolean bind(BindingContext context, DBBrowseBindingConfig config) {
		BindingRoot bindingRoot = context.getBindingRoot();
		SQLPropertyAdapter newAdapter = new SQLPropertyAdapter();
		String[] queries = DBBrowserPanel.generateQueries(config, bindingRoot, thisVal(context.getProperty()));

		if(StringUtils.isBlank(queries[0])) {
			ErrorUtil.showWarning("You must choose a valid location in a table, or an entire table.");
			return false;
		}

		TagManager tagManager = context.getTagManager();
		// E.g. a component at path Root.Label binding property text gives Root.Label.text.
		String thisPath = bindingRoot.getPathForComponent(context.getComponent()) + "." + context.getProperty().getName();

		QueryHolder queryHolder;
		try {
			queryHolder = BindUtilities.createQueryHolder(queries[0], tagManager, bindingRoot, newAdapter, thisPath);
		} catch (Exception err) {
			ErrorUtil.showError(err.getMessage());
			return false; // Invalid query
		}
		QueryHolder pushHolder;
		try {
			// The update query is compiled even when writeback is off; setPushEnabled decides
			// whether it is used.
			pushHolder = BindUtilities.createQueryHolder(queries[1], tagManager, bindingRoot, newAdapter, thisPath);
		} catch (Exception err) {
			ErrorUtil.showError(err.getMessage());
			return false; // Invalid query
		}
		newAdapter.setPushQuery2(pushHolder);
		newAdapter.setPushEnabled(config.update);

		InteractionController controller = context.getController();
		Component bean = context.getComponent();

		// Removal happens only after both queries compiled, so failures above never leave the
		// property unbound.
		controller.removePropertyAdapter(bean, context.getProperty().getName());

		newAdapter.setUpdateRate(config.polling.rate);
		newAdapter.setPollingMode(config.polling.mode);
		newAdapter.setPullQuery(queryHolder);
		newAdapter.setSerializableDataset(config.serializableDataset);

		newAdapter.setDatasource(config.database);
		// Mode 1 is the value handlesType checks, which is how init later recognizes adapters
		// built here.
		newAdapter.setAdapterMode(1);
		newAdapter.setTableName(config.tableName);
		newAdapter.setKeyCols(config.keyColumns);
		newAdapter.setKeyVals(config.keyValues);
		newAdapter.setSelectedCols(config.selectColumns);
		newAdapter.setOrderCols(config.orderColumns);

		initializeNewPropertyAdapter(newAdapter, context.getProperty(), bean);
		controller.setPropertyAdapter(bean, context.getProperty().getName(), newAdapter);

		return true;
	}

	@Override
	public boolean handlesType(PropertyAdapter adapter) {
		return adapter instanceof SQLPropertyAdapter && ((SQLPropertyAdapter) adapter).getAdapterMode() == 1;
	}

	@Override
	public void init(VisionDesignerImpl context, Component bean, String propName, PropertyAdapter adapter, InteractionController controller) {
		super.init(context, bean, propName, adapter, controller);
		initComponents();

		boolean isDataset = Dataset.class.isAssignableFrom(BindUtilities.getPropertyType(getDestPD()));

		if(handlesType(adapter)) {
			SQLPropertyAdapter sqlAdapter = (SQLPropertyAdapter) adapter;
			updatePanel.setPollingMode(sqlAdapter.getPollingMode());
			updatePanel.setRate(sqlAdapter.getUpdateRate());
			// The serializable-dataset flag is restored only for Dataset properties.
			if(isDataset)
				updatePanel.setSerializableDataset(sqlAdapter.isSerializableDataset());

			getSharedNamespace().put("rateMode", sqlAdapter.getPollingMode());
			getSharedNamespace().put("rate", sqlAdapter.getUpdateRate());

			String query = SQLConfigurator.initQueryString(sqlAdapter.getPullQuery().getNodes(), getBindingRoot(), getThisPath());
			// Key values are restored with their dynamic entries rewritten to the paths referenced
			// by the stored pull query.
			String[] keyVals = updateKeyVals(sqlAdapter.getKeyVals(), sqlAdapter.getPullQuery());

			browserPanel.displayed(getBindingRoot(), bean);
			browserPanel.setSelection(sqlAdapter.getDatasource(), sqlAdapter.getTableName(), sqlAdapter.getSelectedCols(),
					sqlAdapter.getKeyCols(), keyVals, sqlAdapter.getOrderCols());
			preview.setText(query);
			getSharedNamespace().put("selectQuery", query);
			getSharedNamespace().put("dsn", sqlAdapter.getDatasource());

			// Writeback controls are restored only when the adapter has an effective update query;
			// otherwise they keep the disabled state from initComponents.
			if(sqlAdapter.getEffectiveUpdateQuery() != null) {
				updateCheckBox.setSelected(sqlAdapter.isPushEnabled());
				updateCheckBox.setEnabled(true);
				String update = SQLConfigurator.initQueryString(sqlAdapter.getEffectiveUpdateQuery().getNodes(), getBindingRoot(), getThisPath());
				updatePreview.setText(update);
				getSharedNamespace().put("updateQuery", update);
				getSharedNamespace().put("updateEnabled", sqlAdapter.isPushEnabled());
			}
		} else if(isDataset) {
			updatePanel.setSerializableDataset(false);
		}

		boolean allowPush;
		try {
			// A RuntimeException from this property-node lookup turns writeback off for this
			// property.
			BindUtilities.getPropertyNode(getBean(), getDestPD().getName(), true);
			allowPush = true;
		} catch(RuntimeException rte) {
			allowPush = false;
		}

		if(isDataset) // never allowed
			allowPush = false;
		
		if(allowPush) {
			updatePreviewPanel.setVisible(true);
		} else {
			updatePreviewPanel.setVisible(false);
			// Here null and false are stored rather than the keys being removed.
			getSharedNamespace().put("updateQuery", null);
			getSharedNamespace().put("updateEnabled", false);
		}
	}

	/**
	 * Returns a copy of the key values in which each dynamic ({...}) value is replaced, in order,
	 * with the path of the matching property reference in the query.
	 */
	private String[] updateKeyVals(String[] keyVals, QueryHolder qh) {
		if(keyVals == null)
			return null;

		// Works on a copy so the adapter's own key value array is left unchanged.
		String[] retVals = new String[keyVals.length];
		for(int i = 0; i < keyVals.length; i++) {
			retVals[i] = keyVals[i];
		}

		int dynamicIdx = 0;
		// Each query node that carries a property reference fills the next braced key value in
		// order, e.g. keys [5, {a}, {b}] with references to X.p then Y.q become [5, {pathX.p},
		// {pathY.q}], where pathX and pathY are the components' binding paths.
		for(int i = 0; i < qh.getNodes().length; i++) {
			if(qh.getNodes()[i].getProperty() != null) {
				PropertyListenerDescriptor property = qh.getNodes()[i].getProperty();
				String path = getBindingRoot().getPathForComponent(property.getSource());
				path += "." + property.getSourceProperty();
				path = "{" + path + "}";
				setDynamicKeyValue(retVals, path, dynamicIdx);
				dynamicIdx++;
			}
		}
		return retVals; 
	}

	/**
	 * Replaces the index-th value wrapped in braces, counting from zero; if there are fewer braced
	 * values than index + 1, nothing changes. The new value is itself braced, so counts on later
	 * calls stay aligned.
	 */
	private void setDynamicKeyValue(String[] keyVals, String path, int index) {
		int dynamicIdx = 0;
		for(int i = 0; i < keyVals.length; i++) {
			String val = keyVals[i];
			if(val.startsWith("{") && val.endsWith("}")) {
				if(dynamicIdx == index) {
					keyVals[i] = path;
					return;
				} else
					dynamicIdx++;
			}
		}
	}

	@Override
	public DynamicDataConfigurator.BindingCategory getBindingCategory() {
		// Places this configurator in the SQL binding category.
		return DynamicDataConfigurator.BindingCategory.SQL;
	}
}
