/*
 * Describes PMICommentsPanel2 to the designer. It removes the inherited opaque and background
 * entries, then adds connection, behaviour, appearance, data, audit and touchscreen properties.
 * Both the 16 and 32 pixel icon kinds map to the messages icon, and PMICommentsPanelTermFinder is
 * registered for translation terms. Inserting, deleting, unsticking, downloading and the delete
 * permission are five script extension functions. initDesc builds their descriptors and stores
 * them on the bean descriptor as one list.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMICommentsPanel2;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.editors.DateFormatEditor;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.ExtensionFunctionDescriptor;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.List;

public class PMICommentsPanel2BeanInfo extends CommonBeanInfo {
	
	public PMICommentsPanel2BeanInfo() {
		super(PMICommentsPanel2.class,
				DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR);
	}
	
	@Override
	protected void initProperties() throws IntrospectionException {
		super.initProperties();
		// This runs after super.initProperties(), so both removals act on entries the base class
		// has already added.
		removeProp("opaque");
		removeProp("background");
		
        // According to its description, a blank value means the project's default connection is
        // used.
        addProp("datasource", "Database Connection",
                "Name of the database connection to run the queries against. " +
                "Leave blank to use project's default connection.",
                "Behavior", 16);
	      
		// Behavior properties
		addEnumProp("displayMode", "Display Mode",
				"Horizontal display mode will layout so that the comment header will be positioned to the left of the comment.\n" +
				"Vertical display mode will have the comment header above the comment.",
				 "Behavior", 
				 new int[] { 0, 1 },
				 new String[] { "Horizontal", "Vertical" },
				 4);
		// attachmentsEnabled and maxAttachmentSize use the addProp overload without a trailing
		// flag, as do most colour and text properties below.
		addProp("attachmentsEnabled", "Attachments Enabled",
				"Controls whether or not files can be attached to notes.",
				"Behavior");
		// The limit is counted in bytes, according to its description.
		addProp("maxAttachmentSize", "Maximum Attachment Size",
				"The maximum attachment size in bytes that will be accepted.",
				"Behavior");
	
		// Appearance properties
		addProp("stickyHeaderColor", "Sticky Header Color", "The background color of the header for sticky notes.", "Appearance");
		addProp("stickyNoteColor", "Sticky Note Color", "The background color for sticky notes.", "Appearance");
		addProp("headersColor", "Header Color", "The background color of the header notes.", "Appearance");
		addProp("noteColor", "Note Color", "The background color for notes.", "Appearance");
		// dateFormat is the only property here given a dedicated editor class, DateFormatEditor.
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
		// Values 0, 1, 2 pair by position with None, Single-Click and Double-Click.
		addEnumProp("touchscreenMode", "Touchscreen Mode",
        		"Controls when this input component responds if touchscreen mode is enabled.",
        		"Behavior",
        		new int[] { 0, 1, 2 },
        		new String[] { "None", "Single-Click","Double-Click" }, 
        		4);
	
		addDataQuality();
		addProp("dynamicProps", "Dynamic Properties", "", 8);
	
	}
	
	@Override
    public Image getIcon(int kind) {
    	// The colour and mono variants of one size get the same image, and any other kind value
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
		// PMICommentsPanelTermFinder adds its fixed messages only when the component is an
		// instance of PMICommentsPanel.
		getBeanDescriptor().setValue("term-finder-class", PMICommentsPanelTermFinder.class);
		
		// Each descriptor is built from a name, a return type, a description, named arguments in
		// call order and a default script body, then collected into this list.
		List<ExtensionFunctionDescriptor> extensionFunctionList = new ArrayList<ExtensionFunctionDescriptor>();

		// insertNote receives note, filename and sticky. Every line of its default body is a '#'
		// comment, so the default inserts nothing until those lines are uncommented and the table
		// names filled in.
		extensionFunctionList.add(ExtensionFunctionDescriptor.newFunction("insertNote")
				.returns(Void.class)
				.description("Called when a note is inserted into this panel. It is up to the implementation of this function " +
						"to alter the underlying data that drives the panel.")
				.arg("note", "The text contents of the note")
				.arg("filename", "The filename of the attachement provided with this note.  Note that the filename is a full path to the file and can be " +
						"used to fetch file data.")
				.arg("sticky", "A boolean indicating whether this note is stickied")
				.defaultImpl(
				"\t## Use this code to insert the entered note into your database table\n" +
				"\t## fetch attachment data\n" +
				"\t#attachmentBytes = system.file.readFileAsBytes(filename)\n" +
				"\n" +
				"\t## insert the note and attachment data\n" +
				"\t#query = \"INSERT INTO notes (note, username, t_stamp, attachment, filename, sticky)\" + \\\n" +
				"\t#\t\t\"VALUES (?, ?, CURRENT_TIMESTAMP, ?, ?, ?)\"\n" +
				"\t#args = [note, system.security.getUsername(), attachmentBytes, filename, sticky]\n" +
				"\t#noteID = system.db.runPrepUpdate(query, args, database=\"\", skipAudit=True, getKey=True)\n" +
				"\t\n" +
				"\t## add an additional entry into a note/account mapping table\n" +
				"\t## this second section is not needed if you are using only one table to store notes\n" +
				"\t#accountID = 1234 #fill in your account value here\n" +
				"\t#query = \"INSERT INTO ItemNoteMapping (account_id, note_id) VALUES (?, ?)\"\n" +
				"\t#args = [accountID, noteID]\n" +
				"\t#system.db.runPrepUpdate(query, args, database=\"\", skipAudit=True)")
				.build());
		
		// The default body is a single commented-out DELETE keyed by the note id.
		extensionFunctionList.add(ExtensionFunctionDescriptor.newFunction("deleteNote")
				.returns(Void.class)
				.description("Called when a note is deleted from this panel. It is up to the implementation of this function " +
						"to alter the underlying data that drives the panel.")
				.arg("id", "The id of the note")
				.defaultImpl("#system.db.runPrepUpdate(\"DELETE FROM Notes WHERE Id=?\", [id], database=\"\", skipAudit=True)")
				.build());
		
		// The default body is a single commented-out UPDATE that sets Sticky to 0 for the note id.
		extensionFunctionList.add(ExtensionFunctionDescriptor.newFunction("unstickNote")
				.returns(Void.class)
				.description("Called when a note has been unstickied. It is up to the implementation of this function " +
						"to alter the underlying data that drives the panel.")
				.arg("id", "The id of the note")
				.defaultImpl("#system.db.runPrepUpdate(\"UPDATE Notes SET Sticky=0 WHERE Id=?\", [id], database=\"\", skipAudit=True)")
				.build());
		
		// This default is active code. It reads row 0 of the query result as name and bytes, and
		// keeps the part of the name after the last backslash, so C:\files\report.pdf becomes
		// report.pdf. It passes that to system.file.saveFile and writes the bytes to the returned
		// path. The Java literal '\\\\' becomes '\\' in the script, which is one backslash.
		extensionFunctionList.add(ExtensionFunctionDescriptor.newFunction("downloadAttachment")
				.returns(Void.class)
				.description("Called when downloading an attachment from a note.")
				.arg("id", "The id of the note")
				.defaultImpl(
	"\tresult = system.db.runPrepQuery(\"SELECT AttachmentName, Attachment FROM Notes WHERE Id=?\", [id], database=\"\")\n" +
	"\tfileName, data = result[0][0], result[0][1]\n" +
	"\t# get the last part of the filename\n" +
	"\tfileName = system.file.saveFile(fileName.split('\\\\')[-1])\n" +
	"\tsystem.file.writeFile(fileName, data) ")
				.build());
		
		// canDelete is the only function declared to return a value. Its default returns True, so
		// by default every note gets a delete link, according to its description.
		extensionFunctionList.add(ExtensionFunctionDescriptor.newFunction("canDelete")
				.returns(Boolean.class)
				.description("Returns whether or not a note with the given id can be deleted.  Notes that return True will show a " +
						"delete link in the panel.")
				.arg("id", "The id of the note")
				.defaultImpl("return True")
				.build());
		
		// The whole list is attached under one key only after all five descriptors are built.
		getBeanDescriptor().setValue("vision-extension-functions", extensionFunctionList);
	}

}
