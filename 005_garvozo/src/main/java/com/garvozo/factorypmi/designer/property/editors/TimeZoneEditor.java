/*
 * Edits a time zone property stored as an ID string, chosen from a dropdown built once from every
 * ID the JVM reports plus two leading entries, "Gateway Timezone" and "Client Timezone". IDMAP
 * maps each ID back to its option so setValue can select it, and a user's pick feeds the option's
 * id back into setValue.
 */
package com.garvozo.factorypmi.designer.property.editors;

import com.garvozo.factorypmi.designer.property.editors.components.EditorComboBox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.swing.JComboBox;

public class TimeZoneEditor extends ConfiguratorEditorSupport {

	private static final TimeZoneOption[] TIMEZONES;
	private static final Map<String, TimeZoneOption> IDMAP;
	
	static {
		String[] ids = TimeZone.getAvailableIDs();
		
		IDMAP = new HashMap<String, TimeZoneOption>();
		// Two extra slots hold the fixed entries, so JVM ID i sits at index i + 2; for example 600
		// reported IDs give 602 options.
		TIMEZONES = new TimeZoneOption[ids.length + 2];
		TIMEZONES[0] = new TimeZoneOption("Gateway Timezone");
		IDMAP.put("Gateway Timezone", TIMEZONES[0]);
		TIMEZONES[1] = new TimeZoneOption("Client Timezone");
		IDMAP.put("Client Timezone", TIMEZONES[1]);
		
		for(int i=0; i<ids.length; i++) {
			TIMEZONES[i+2] = new TimeZoneOption(ids[i]);
			IDMAP.put(ids[i], TIMEZONES[i+2]);
		}
	}
	
	String val = null;
	JComboBox dropdown;
	
	@Override
	protected void initComponents() {
		panel.setBackground(Color.WHITE);
		dropdown = new EditorComboBox(TIMEZONES);
		dropdown.setMinimumSize(new Dimension(0,0));
		panel.add(dropdown);
		dropdown.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				TimeZoneOption selected = (TimeZoneOption) dropdown.getSelectedItem();
				// clearing the selection also fires an action event
				if (selected != null) {
					setValue(selected.id);
				}
			}
		});
	}
	
	public void setValue(Object o) {
		// The string is kept in val, which getValue returns; an ID absent from IDMAP selects null,
		// and a null value clears the selection.
		val = (String) o;
		if (o != null) {
			TimeZoneOption opt = IDMAP.get(val);
			dropdown.setSelectedItem(opt);
		} else {
			dropdown.setSelectedIndex(-1);
		}
		super.setValue(o);
	}

	public Object getValue() {
		return val;
	}
	
	private static class TimeZoneOption {
		
		String id;
		String display;
		
		public TimeZoneOption(String id)
		{
			this.id = id;
			this.display = id;
		}
		
		public TimeZoneOption(TimeZone tz) {
			this.id = tz.getID();
			// Hours are truncated toward zero and minutes come from the absolute remainder: a raw
			// offset of -12600000 ms gives offset -3 and minutes 30, shown as [GMT-3:30].
			int offset = tz.getRawOffset() / (3600000);
			int minutes = (Math.abs(tz.getRawOffset()) - Math.abs(offset * 3600000)) / 60000;
			
			display = String.format("%-20s [GMT%+d:%02d]", tz.getID(), offset, minutes);
		}
		
		public String toString() {
			return display;
		}
		
		/**
		 * Options compare equal by id alone, so the display text plays no part.
		 */
		public boolean equals(Object o) {
			if (o instanceof TimeZoneOption)
				return id.equals(((TimeZoneOption) o).id);
			else
				return false;
		}
	}
	
	@Override
	public void applyAutomationName(String prop) {
		super.applyAutomationName(prop);
		dropdown.setName(prop + "-combobox");
	}
}
