/*
 * Describes PMICommentsPanel to the designer. It removes the inherited opaque and background
 * entries, then adds the database connection, five SQL query properties with placeholders, and
 * delete, display and download modes. It also adds attachment limits, colours, button texts, the
 * notes dataset, and audit and touchscreen options. Both the 16 and 32 pixel icon kinds map to the
 * messages icon, and PMICommentsPanelTermFinder supplies translation terms for this component.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMICommentsPanel;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.editors.DateFormatEditor;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

public class PMICommentsPanelBeanInfo extends CommonBeanInfo {

	public PMICommentsPanelBeanInfo() {
		super(PMICommentsPanel.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR);
	}

	@Override
	protected void initProperties() throws IntrospectionException {
		super.initProperties();
		
		// Both removals follow super.initProperties(), so they act on entries the base class has
		// already added.
		removeProp("opaque");
		removeProp("background");
		
        addProp("datasource", "Database Connection",
                "Name of the database connection to run the queries against. " +
                "Leave blank to use project's default connection.",
                "Behavior", 16);
	      
		// According to its description, %s stands for the current username. The number of ?
		// parameters depends on attachmentsEnabled: four (body, bytes, name, sticky 0/1) with
		// attachments, or two (body, sticky) without.
		addProp("insertQuery1", "Insert Query 1",
				"This insert query will insert a new note into a notes table.<BR>" +
				"The placeholder <tt>%s</tt> will be replaced with the current username.<BR>" +
				"The query will be run as a prepared statement, so the query also needs to accept parameters " +
				"by using the <tt>?</tt> placeholder.<BR>" +
				"If attachments are enabled it will use four parameters: Note Body, Attachment Bytes, Attachment Name, Sticky (0/1)<BR>" +
				"When attachments are disabled, it will use two parameters: Note Body, Sticky (0/1)",
				"Behavior", 48);
		// Setting this to a blank string disables the second insert, and %d stands for the new
		// note's id.
		addProp("insertQuery2", "Insert Query 2",
				"This optional insert query inserts the mapping for a new note into a mapping table.<BR>" +
				"<tt>%d</tt> will be replaced with the ID of the new note.<BR>" +
				"To disable this behavior, simply set this property to a blank string.",
				"Behavior", 48);
		// deleteQuery, unstickQuery and getAttachmentQuery all receive the note id through %d.
		addProp("deleteQuery", "Delete Query",
				"This query is used for deleting a note. <tt>%d</tt> is replaced with the note's ID",
				"Behavior", 48);
		addProp("unstickQuery", "Unstick Query",
				"This query is used for changing a note's status to be not sticky. <tt>%d</tt> is replaced with the note's ID",
				"Behavior", 48);
		addProp("getAttachmentQuery", "Download Attachment Query",
				"This query is used for downloading binary attachments. <tt>%d</tt> is replaced with the note's ID",
				"Behavior", 48);
		// Values 0, 1, 2 are No Deletes, Owner Deletes and Any Deletes. The description names them
		// in a different order (any, none, owner), so go by the arrays.
		addEnumProp("deleteMode", "Delete Mode",
				"Controls if anyone can delete any note, no one can delete a note, or only owners can delete their notes",
				"Behavior", 
				 new int[] { 0, 1, 2 },
				 new String[] { "No Deletes", "Owner Deletes", "Any Deletes"},
				 4);
		addEnumProp("displayMode", "Display Mode",
				"Horizontal display mode will layout so that the comment header will be positioned to the left of the comment.\n" +
				"Vertical display mode will have the comment header above the comment.",
				 "Behavior", 
				 new int[] { 0, 1 },
				 new String[] { "Horizontal", "Vertical" },
				 4);
		addProp("attachmentsEnabled", "Attachments Enabled",
				"Controls whether or not files can be attached to notes.",
				"Behavior");
		addProp("maxAttachmentSize", "Maximum Attachment Size",
				"The maximum attachment size in bytes that will be accepted.",
				"Behavior");
		// Save is stored as 0 and Open as 1.
		addEnumProp("downloadMode", "Download Mode", "What to do when an attachment is downloaded.", "Behavior",
		new int[] { 0, 1 },
		new String[] {"Save", "Open"}, 16);
	
		addProp("stickyHeaderColor", "Sticky Header Color", "The background color of the header for sticky notes.", "Appearance");
		addProp("stickyNoteColor", "Sticky Note Color", "The background color for sticky notes.", "Appearance");
		addProp("headersColor", "Header Color", "The background color of the header notes.", "Appearance");
		addProp("noteColor", "Note Color", "The background color for notes.", "Appearance");
		addProp("dateFormat", "Date Format", "The format string to use for the date of the note.", "Appearance", 32, DateFormatEditor.class);
		addProp("addNoteText", "Add Note Text", "The word(s) used for the \"Add Note\" button.", "Appearance");
		addProp("cancelText", "Cancel Text", "The word(s) used for the \"Cancel\" button.", "Appearance");
		addProp("stickyText", "Sticky Text", "The word(s) used for the \"Sticky\" checkbox.", "Appearance");
		addProp("attachText", "Attach File Text", "The word(s) used for the \"Attach File\" link.", "Appearance");
		addProp("padding", "Padding", "The amount of padding between the notes.", "Appearance");
	
		// The description fixes six columns in this order: Id, Username, Timestamp, NoteBody,
		// Filename, IsSticky.
		addProp("data", "Data",
				"Fill this DataSet in with the notes for the desired entity. Columns are:<BR>Id, Username, Timestamp, NoteBody, Filename, IsSticky.",
				"Data", 17);
		addProp("skipAudit", "Skip Audit", 
				"If true, update queries originating from this component will skip the audit system. Can be important when attachments are turned on.",
				"Behavior", 4);
		addEnumProp("touchscreenMode", "Touchscreen Mode",
	        		"Controls when this input component responds if touchscreen mode is enabled.",
	        		"Behavior",
	        		new int[] { 0, 1, 2 },
	        		new String[] { "None", "Single-Click","Double-Click" }, 
	        		4);
	
		addDataQuality();
		// dynamicProps is added after addDataQuality, at the very end of the list.
		addProp("dynamicProps", "Dynamic Properties", "", 8);
	
	}
	
	@Override
    public Image getIcon(int kind) {
    	// The colour and mono variants of one size share an image, and any other kind value
    	// returns null.
    	switch (kind) {
    		case BeanInfo.ICON_COLOR_16x16:
    		case BeanInfo.ICON_MONO_16x16:
    			return IconUtil.getIcon("messages", IconUtil.S_16).getImage();
    		case BeanInfo.ICON_COLOR_32x32:
    		case BeanInfo.ICON_MONO_32x32:        	
    			return IconUtil.getIcon("messages", IconUtil.S_32).getImage();
    		default: return null;
    	}
    }

	@Override
	protected void initDesc() {
		getBeanDescriptor().setName("Comments Panel");
		getBeanDescriptor().setDisplayName("Comments Panel");
		getBeanDescriptor().setShortDescription("A panel that views a standard comments schema");
		// PMICommentsPanelTermFinder checks for PMICommentsPanel instances, so its fixed messages
		// apply to this component.
		getBeanDescriptor().setValue("term-finder-class", PMICommentsPanelTermFinder.class);
	}

}
