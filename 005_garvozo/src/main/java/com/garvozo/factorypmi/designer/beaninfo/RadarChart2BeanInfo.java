/*
 * Describes the radar chart to the designer and turns a dropped numeric tag into one row of the
 * chart's data dataset. The drop handler passes each value-level tag to handleValueDrop, which
 * rejects folders and non-numeric types before calling doBindings. doBindings checks the binding
 * already on "data". With none, it asks for confirmation, binds row 0 and replaces the data with a
 * one-row Value/Min/Max dataset. With a cell-update binding, it appends specs for the next row and
 * grows the dataset by one row. Any other binding is refused.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.CellUpdateAdapter;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.application.binding.interchange.CellUpdateBindingConfig;
import com.garvozo.factorypmi.application.components.RadarChart2;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.factorypmi.designer.beaninfo.tags.DefaultTagDropHandler;
import com.garvozo.factorypmi.designer.property.configurators.BindingContext;
import com.garvozo.factorypmi.designer.property.configurators.CellUpdateBindingConfigurator;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.OpenBindingHandler;
import com.garvozo.vision.api.designer.beans.TagDropHandler;

import java.awt.Image;
import java.awt.dnd.DropTargetDropEvent;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class RadarChart2BeanInfo extends CommonBeanInfo {

	private LoggerEx log = VisionModule.getLogger("Components.RadarChart");

	public RadarChart2BeanInfo() {
		super(RadarChart2.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR, StyleCustomizer.VALUE_DESCRIPTOR);
	}

	@Override
	protected void configureTagDropHandler(DefaultTagDropHandler handler) {
	}

	@Override
	protected TagDropHandler createTagDropHandler() {
		return new DefaultTagDropHandler(this) {
			@Override
			public boolean handleDrop(DesignerContext context, List<NodeBrowseInfo> tags, JComponent bean, DropTargetDropEvent e) {

				boolean success = true;

				// A null or empty drop is refused before any tag is examined.
				if (tags == null || tags.isEmpty())
					return false;

				for (NodeBrowseInfo tag : tags) {

					TagPath path = tag.getFullPath();

					// If at value
					if (success && (path.getProperty() == null || WellKnownTagProps.Value.equals(path.getProperty()))) {

						// Once one drop returns false, success stays false and the remaining tags
						// are skipped; tags that address a property other than Value are ignored.
						success = handleValueDrop(context, tag, bean);
					}

				}

				return false;
			}

			@Override
			protected boolean handleValueDrop(DesignerContext context, NodeBrowseInfo tag, JComponent bean) {
				boolean success = true;
				TagPath path = tag.getFullPath();
				DataType type = tag.getDataType();
				RadarChart2 chart = (RadarChart2) bean;
				// Folders are turned away before the data type is read, so the numeric test only
				// runs on non-folder nodes.
				if (TagObjectType.Folder.equals(tag.getObjectType())) {
					ErrorUtil.showError("Type mismatch. Can not bind to a folder.");
				} else {
					if (type.isNumeric()) {
						success = doBindings(context, path, chart);
					} else {
						ErrorUtil.showError("Type mismatch. Please choose a numeric tag.");
					}
				}

				return success;
			}

			protected boolean doBindings(DesignerContext context, TagPath path, RadarChart2 chart) {
				boolean okayToContinue = true;
				// Without an enclosing BindingRoot, nothing is bound and the method returns true.
				BindingRoot root = (BindingRoot) IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, chart);
				if (root != null) {
					PropertyAdapter propertyAdapter = root.getInteractionController().getPropertyAdapter(chart, "data");
					// instanceof is false for null, so hasCellBinding is false both when there is
					// no binding and when there is another kind; the next test tells these two
					// cases apart.
					boolean hasCellBinding = (propertyAdapter instanceof CellUpdateAdapter);
					if (!hasCellBinding && propertyAdapter != null) {
						ErrorUtil.showError("<html><p>Can not add tag bindings to a chart<br>" + "with other binding types", "Incompatible Tag Drop");
						return false;
					}
					BindingContext bindContext = BindingContext.create(context, chart, "data");
					// A placeholder row with one value each for the Value, Min and Max columns,
					// used only when a fresh dataset is built.
					Object[] row = new Object[]{0, 0, 0};
					if (hasCellBinding) {
						// The current row count is the index of the row about to be added. With
						// rows 0 to 2 present, the specs target row "3", and addRowToChart then
						// grows the dataset to four rows so that row exists.
						Integer rowCount = chart.getData().getRowCount();
						List<CellUpdateBindingConfig.Spec> specList = getRowData(path, rowCount.toString());
						// The new specs are appended to the existing configuration, so earlier
						// rows keep their bindings, and the whole configuration is bound again.
						CellUpdateBindingConfig config = (CellUpdateBindingConfig) ((CellUpdateAdapter) propertyAdapter).getBindingConfiguration();
						config.updates.addAll(specList);
						CellUpdateBindingConfigurator.bind(bindContext, config);
						addRowToChart(chart);
					} else {

						// Only an explicit TRUE from the dialog continues; any other result leaves
						// the chart untouched, and the method returns false.
						okayToContinue =
								Boolean.TRUE.equals(ErrorUtil.showConfirm("<html><p>Adding this tag binding will erase existing chart<br>data. Continue?", "Continue?"));
						if (okayToContinue) {
							List<CellUpdateBindingConfig.Spec> specList = getRowData(path, "0");
							CellUpdateBindingConfigurator.bind(bindContext, new CellUpdateBindingConfig(specList));
							// Replaces the whole dataset, so earlier rows are dropped and row 0 is
							// the only one left, matching the "0" used for the specs.
							chart.setData(DatasetBuilder.newBuilder().colNames("Value", "Min", "Max").colTypes(Double.class, Double.class, Double.class).addRow(row).build());
						}
					}
				}
				return okayToContinue;
			}

			protected void addRowToChart(RadarChart2 chart) {
				BasicDataset ds = (BasicDataset) chart.getData();
				// The copy is indexed [column][row] with one extra row slot. For 3 columns and 2
				// rows it is 3 by 3: rows 0 and 1 are copied, and row 2 stays null.
				Object[][] data = new Object[ds.getColumnCount()][ds.getRowCount() + 1];

				for (int row = 0; row < ds.getRowCount(); row++) {
					for (int column = 0; column < ds.getColumnCount(); column++) {
						data[column][row] = ds.getValueAt(row, column);
					}
				}

				// Column names and types carry over unchanged; only the row count grows.
				chart.setData(new BasicDataset(ds.getColumnNames(), ds.getColumnTypes(), data));
			}

			protected List<CellUpdateBindingConfig.Spec> getRowData(TagPath path, String row) {
				PropertyAlteredTagPath engHigh = new PropertyAlteredTagPath(path, WellKnownTagProps.EngHigh);
				PropertyAlteredTagPath engLow = new PropertyAlteredTagPath(path, WellKnownTagProps.EngLow);
				// Each expression is a full tag path in braces. Min and Max use the same tag with
				// its property switched to EngLow and EngHigh.
				String value = "{" + path.toStringFull() + "}";
				String min = "{" + engLow.toStringFull() + "}";
				String max = "{" + engHigh.toStringFull() + "}";
				List<CellUpdateBindingConfig.Spec> specList = new ArrayList<CellUpdateBindingConfig.Spec>(3);
				// Each spec holds the row index as a string, a column name matching the dataset's
				// columns, and the expression that fills that cell.
				specList.add(new CellUpdateBindingConfig.Spec(row, "Value", value));
				specList.add(new CellUpdateBindingConfig.Spec(row, "Min", min));
				specList.add(new CellUpdateBindingConfig.Spec(row, "Max", max));
				return specList;
			}
		};
	}

	@Override
	protected void initProperties() throws IntrospectionException {

		// Called first so the removeProp calls below find the inherited entries.
		super.initProperties();

		removeProp("opaque");
		removeProp("font");

		removeProp("toolTipText");

		addProp("data", "Data", "Contains the datapoints for the radar plot. Each row represents a spoke and point on the polygon.", "Data", 17);

		addProp("desiredFillColor", "Desired Fill Color", "Fill color for the desired polygon.", "Appearance", 16);
		addProp("desiredStrokeColor", "Desired Stroke Color", "Stroke color for the desired polygon.", "Appearance", 16);
		addProp("desiredStrokeWidth", "Desired Stroke Width", "Stroke width for the desired polygon.", "Appearance", 16);

		addProp("actualFillColor", "Actual Fill Color", "Fill color for the actual polygon.", "Appearance", 16);
		addProp("actualStrokeColor", "Actual Stroke Color", "Stroke color for the actual polygon.", "Appearance", 16);
		addProp("actualStrokeWidth", "Actual Stroke Width", "Stroke width for the actual polygon.", "Appearance", 16);

		addProp("borderInset", "Border Inset", "The amount of area that the chart should be inset from the component bounds.", "Appearance", 4);
		addProp("strokeWidth", "Spoke Width", "The line width for the chart's spokes and exterior ring.", "Appearance");
		// Unlike opaque and font, foreground is kept, and it is presented here with the label
		// Spoke Color.
		addProp("foreground", "Spoke Color", "The color to use for the chart's spokes and exterior ring.", "Appearance");
		addProp("showDesiredShape", "Show Desired Shape", "Display the desired shape on the chart.", "Appearance");

		addCursorCode();

		addProp("dynamicProps", "Dynamic Properties", "", 8);
		addProp("styles", "Styles", "Contains the component's styles", "Appearance", 5);
		addDataQuality();
	}

	@Override
	protected void initDesc() {

		getBeanDescriptor().setDisplayName("Radar Chart");
		getBeanDescriptor().setName("Radar Chart");
		getBeanDescriptor().setShortDescription("A radar chart displays data in the form of a polygon. Also known as a web chart, spider chart, or star chart.");

		getBeanDescriptor().setValue("term-finder-class", RadarChart2TermFinder.class);
		// The handler opens the "data" binding, which is the same property the tag drop handler
		// binds to.
		getBeanDescriptor().setValue("dbl-click-handler", new OpenBindingHandler("data"));
	}

	@Override
	public Image getIcon(int kind) {
		// The 16 and 32 pixel kinds each cover both colour and mono; any other kind returns null.
		switch (kind) {
			case BeanInfo.ICON_COLOR_16x16:
			case BeanInfo.ICON_MONO_16x16:
				return IconUtil.getRootIcon(getClass(), "components/radarchart16.png").getImage();
			case BeanInfo.ICON_COLOR_32x32:
			case BeanInfo.ICON_MONO_32x32:
				return IconUtil.getRootIcon(getClass(), "components/radarchart32.png").getImage();
			default:
				return null;
		}
	}
}
