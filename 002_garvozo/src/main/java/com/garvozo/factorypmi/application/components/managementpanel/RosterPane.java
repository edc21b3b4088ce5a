/*
 * Manager panel that lists rosters in a CRUD table on the slider's first pane and slides to a new
 * RosterEditor when Add is used. The table's items are three fixed names, and its single column
 * shows each string unchanged. The editor lays out name and description fields, a user-source
 * combo box and a dual list backed by a user list.
 */
package com.garvozo.factorypmi.application.components.managementpanel;

import com.garvozo.ignition.client.util.gui.AbstractCRUDTable;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.SlidingPane;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.user.User;
import com.jidesoft.list.AbstractDualListModel;
import com.jidesoft.list.DualList;
import com.jidesoft.swing.AutoResizingTextArea;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class RosterPane extends AbstractManagerPanel
{
	RosterTable rosterTable;

	/**
	 * Called from AbstractManagerPanel's constructor; the table added here becomes slider
	 * component 0, which slideToEditor treats as the list pane.
	 */
	protected void initPanels(SlidingPane slider)
	{
		rosterTable = new RosterTable();
		slider.add(new RosterTable());
	}

	private class RosterTable extends AbstractCRUDTable<String>
	{
		RosterTable()
		{
			setName("Rosters");
		}

		protected String getNoun()
		{
			return "Roster";
		}

		protected void initColumns(List<Column> columns)
		{
			columns.add(new Column(this, String.class, BundleUtil.i18n("words.name")){
				public String getValue(String item)
				{
					return item;
				}
			});
		}

		protected void onAdd()
		{
			// Each Add builds a fresh editor, so slideToEditor always sees a different component
			// and replaces any earlier editor at index 1.
			RosterPane.this.slideToEditor(new RosterEditor());
		}

		protected void onEdit(List<String> toEdit)
		{
		}

		protected void onDelete(List<String> toDelete)
		{
		}

		protected Collection<String> items() throws Exception
		{
			List<String> items = new ArrayList<String>();
			items.add("Roster 1");
			items.add("Roster 2");
			items.add("Roster 3");
			return items;
		}
	}

	private class RosterEditor extends JPanel
	{
		JTextField name = new JTextField(20);
		JTextArea description = new AutoResizingTextArea(2,10,20);
		JComboBox userSources = new JComboBox(new Object[]{ "Source 1", "Source 2"});

		RosterEditor()
		{
			super(new MigLayout());
			setName("Add Roster");

			add(new HeaderLabel("Roster Name"), "wrap 0");
			add(name, "gapleft 1mm,wrap");
			add(HeaderLabel.forKey("words.description"), "wrap 0");
			add(new JScrollPane(description), "gapleft 1mm, gapright 25px, pushx, growx, wrap");

			DualList dualList = new DualList(new UserDualListModel());

			add(new HeaderLabel("Manage Members"), "wrap");
			add(new JLabel("Add users from"), "gapleft 1mm, split");
			add(userSources, "wrap");
			add(dualList, "grow,push");
		}

		/**
		 * Size and elements come straight from the users list, which starts empty, so the dual
		 * list has no entries until users are added to it.
		 */
		private class UserDualListModel extends AbstractDualListModel
		{
			List<User> users = new ArrayList<User>();

			public int getSize()
			{
				return users.size();
			}

			public Object getElementAt(int index)
			{
				return users.get(index);
			}
		}
	}
}
