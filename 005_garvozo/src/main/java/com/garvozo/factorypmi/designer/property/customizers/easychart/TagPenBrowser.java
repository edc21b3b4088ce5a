/*
 * Lets the user pick historical tags from a tag tree and turns each selected path into a TagPen.
 * The base dialog calls createMainPanel during construction to build the tree panel, and on OK it
 * calls getSelection to convert the selected paths. browseForPens shows the modal dialog and
 * returns the pens, or null on cancel.
 */
package com.garvozo.factorypmi.designer.property.customizers.easychart;

import com.garvozo.factorypmi.application.components.chart.easychart.Pen;
import com.garvozo.factorypmi.application.components.chart.easychart.PenAttribute;
import com.garvozo.factorypmi.application.components.chart.easychart.TagPen;
import com.garvozo.factorypmi.designer.property.customizers.EasyChartCustomizer;
import com.garvozo.ignition.client.util.ClientQualifiedPathUtils;
import com.garvozo.ignition.common.LocalizedMessageException;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.designer.sqltags.dialog.HistoricalTagTreeBrowserPanel;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

public class TagPenBrowser extends AbstractTagBrowser	{
	/**
	 * Assigned in createMainPanel while the base constructor runs; having no initializer, it keeps
	 * that value.
	 */
	HistoricalTagTreeBrowserPanel browser;
	
	public static List<Pen> browseForPens(EasyChartCustomizer customizer) {
		TagPenBrowser browser = new TagPenBrowser(customizer);
		browser.setVisible(true);
		return browser.getPens();
	}

	private TagPenBrowser(EasyChartCustomizer customizer) {
		super(customizer);
	}

	@Override
	protected JComponent createMainPanel() {
		browser = new HistoricalTagTreeBrowserPanel(customizer.getContext());
		// Refresh the tag tree later on the event dispatch thread
		EventQueue.invokeLater(new Runnable()	{
			public void run() {
				browser.refresh();
			}
		});
		browser.setBorder(new EmptyBorder(5,5,5,5));
		return browser;
	}

	@Override
	protected List<Pen> getSelection() throws Exception {
		List<QualifiedPath> paths = browser.getSelectedPaths();
		// A null or empty selection raises a localized error, which the base dialog shows while
		// staying open.
		if( paths == null || paths.size()==0)
			throw new LocalizedMessageException("fpmi.Customizers.EasyChart.TagBrowser.NoTags");
		List<Pen> pens = new ArrayList<Pen>(paths.size());
		for (QualifiedPath path : paths) {
			TagPen pen = new TagPen();
			// The pen is named after the last component of the tag path
			pen.set(PenAttribute.NAME, path.getLastPathComponent());
			// TAG_PATH holds the full path in the string form produced for historical paths, while
			// NAME holds only its last component, so a path ending in Temp gives a pen named Temp.
			pen.set(PenAttribute.TAG_PATH, ClientQualifiedPathUtils.toStringFromHistoricalPath(path));
			pens.add(pen);
		}
		return pens;
	}
}
