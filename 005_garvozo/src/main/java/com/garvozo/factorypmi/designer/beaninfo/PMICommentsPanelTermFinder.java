/*
 * Supplies translation terms for the comments panel. After the base finder's property terms, it
 * appends a fixed list of sixteen UI messages, but only when the component is a PMICommentsPanel.
 * Each term pairs a lookup key with its English text. The list is the same for every panel and
 * does not depend on the panel's data or settings.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMICommentsPanel;
import com.garvozo.factorypmi.designer.i18n.search.ComponentPropertyTermFinder;
import com.garvozo.factorypmi.designer.i18n.search.TermDescriptor;

import java.util.List;

import javax.swing.JComponent;

/**
 * Adds the comments panel's fixed messages as terms, so they show up as translation choices.
 */
public class PMICommentsPanelTermFinder extends ComponentPropertyTermFinder {

	@Override
	public void getTermsFor(JComponent component, List<TermDescriptor> results) {
		// Base terms are added first, so the fixed messages always follow them in results.
		super.getTermsFor(component, results);
		
		// Any other component gets only the base terms.
		if(component instanceof PMICommentsPanel) {
			// In the first four terms and a few others the key equals the text. Most later ones
			// use a short key for a longer message, for example Confirm delete for the full
			// question.
			results.add(new TermDescriptor("delete", "delete"));
			results.add(new TermDescriptor("unstick", "unstick"));
			results.add( new TermDescriptor("\"Un-Stick\" this note", "\"Un-Stick\" this note"));
			results.add( new TermDescriptor("Cannot read file", "Cannot read file"));
			// The key here is shorter than its text, so lookups must use "Error inserting" rather
			// than the full message.
			results.add( new TermDescriptor("Error inserting", "Error inserting new note"));
			results.add( new TermDescriptor("File too large", "File too large"));
			results.add( new TermDescriptor("Download Attachment", "Download Attachment"));
			results.add( new TermDescriptor("Downloading...", "Downloading..."));
			results.add( new TermDescriptor("Delete this note", "Delete this note"));
			results.add( new TermDescriptor("Confirm delete", "Are you sure you want to delete this note?"));
			results.add( new TermDescriptor("Error deleting", "Error deleting note."));
			results.add( new TermDescriptor("Confirm unstick", "Are you sure you want to unstick this note?"));
			results.add( new TermDescriptor("Error altering", "Error altering note."));
			results.add( new TermDescriptor("No attachment", "No attachment data found."));
			results.add( new TermDescriptor("Error downloading", "Error downloading attachment."));
			results.add( new TermDescriptor("Error opening", "Error opening attachment."));
		}
		
		
	}

}
