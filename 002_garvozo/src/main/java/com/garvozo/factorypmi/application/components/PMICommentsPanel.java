/*
 * Shows a scrollable list of notes taken from a Dataset, with an add-note form at the top and a
 * header beside or above each note that shows the author and date plus links to download, delete
 * or unstick. Rows go through SchemaMapper, which finds the needed columns by alias or by
 * position. generateGUI then appends header/text pairs after the slot at index 0, and
 * CommentLayout positions them. Inserts, deletes, unsticks and downloads send SQL templates to the
 * gateway. Every change except a download then refreshes the "data" property, which rebuilds the
 * list. The child order in mainPanel (the add slot first, then header/text pairs) is shared state
 * that the add, rebuild and layout code all depend on.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.components.util.LabelButton;
import com.garvozo.factorypmi.application.components.util.MutableDateFormat;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.factorypmi.application.script.builtin.FPMIDBUtilities;
import com.garvozo.factorypmi.application.script.builtin.FPMIFileUtilities;
import com.garvozo.factorypmi.application.script.builtin.SecurityUtilities;
import com.garvozo.factorypmi.application.script.builtin.VisionNetUtilities;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.messages.RunPrepStmtMessage;
import com.garvozo.ignition.client.gateway_interface.messages.RunUpdateQueryMessage;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.script.ClientFileUtilities;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.Later;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.builtin.FileUtilities;
import com.garvozo.vision.api.client.components.model.AbstractVisionScrollPane;
import com.garvozo.vision.api.client.components.model.DesignerInitializable;
import com.garvozo.vision.api.client.components.model.EnabledEx;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;
import com.garvozo.vision.api.client.components.touchscreen.TouchscreenMouseListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The annotation lists "enabled" and "antialias" as removed properties; enablement is driven
 * instead through componentEnabled and evaluateEnabled at the bottom of the class.
 */
@PropertyAmendments(removals = {@PropRemoved("enabled"), @PropRemoved("antialias")},renames = {})
public class PMICommentsPanel extends AbstractVisionScrollPane implements DesignerInitializable,
    TouchscreenMouseListener.TouchscreenEnabledComponent, EnabledEx, LocaleListener {
	// Delete modes checked in CommentMetaView.initComponents: NONE creates no delete link, OWNER
	// creates one only when the logged-in username equals the note's author, and ANY creates one
	// on every note.
	public static final int DELETE_MODE_NONE = 0;
	public static final int DELETE_MODE_OWNER = 1;
	public static final int DELETE_MODE_ANY = 2;
	
	// DL_MODE_OPEN writes the attachment to a temp file and opens it; any other value goes through
	// a save dialog.
	public static final int DL_MODE_SAVE = 0;
	public static final int DL_MODE_OPEN = 1;
	
	// DISPLAY_VERTICAL stacks each header above its text; any other value puts the header to the
	// left of the text.
	public static final int DISPLAY_HORIZONTAL = 0;
	public static final int DISPLAY_VERTICAL = 1;

	// These strings are passed through TranslationUtils.t before display, so they also act as
	// translation keys.
	public static final String ATTACHMENT_LABEL_TOOLTIP_TEXT1 = "Download Attachment";
	public static final String ATTACHMENT_LABEL_TOOLTIP_TEXT2 = "Downloading...";
	public static final String DELETE_LABEL_TOOLTIP_TEXT = "Delete this note";
	public static final String DELETE_TEXT = "delete";
	public static final String UNSTICK_TEXT = "unstick";
	public static final String UNSTICK_TOOLTIP_TEXT = "\"Un-Stick\" this note";
	
	ScrollerPanel mainPanel; 
	Dataset data;
	
	// The id-based templates get the note id through String.format's %d, so each needs exactly one
	// integer placeholder.
	String deleteQuery = "DELETE FROM Notes WHERE Id=%d";
	String unstickQuery = "UPDATE Notes SET Sticky=0 WHERE Id=%d";
	String getAttachmentQuery = "SELECT Attachment FROM Notes WHERE Id=%d";
	// Run as a prepared statement: %s receives the username, and the ? markers are bound in order
	// to note, attachment bytes, filename and sticky flag, or to only note and sticky when
	// attachments are disabled.
	String insertQuery1 = "INSERT INTO Notes (Note, WhoId, TStamp, Attachment, Filename, Sticky) VALUES (?, (SELECT Id FROM Users WHERE Username='%s'), CURRENT_TIMESTAMP, ?, ?, ?)";
	// Formatted with the generated key of the first insert; when this is blank, no key is
	// requested and the linking step is skipped.
	String insertQuery2 = "INSERT INTO ItemNotes (AccountId, NoteId) VALUES (YOURID, %d)";
	String datasource = "";
	int deleteMode = DELETE_MODE_OWNER;
	String addNoteText = "Add Note", cancelText = "Cancel", stickyText = "Sticky?", attachText = "Attach a file";
	boolean attachmentsEnabled = true;
	int downloadMode = DL_MODE_SAVE;
	boolean skipAudit = true;
	// One formatter is shared by every header, so a locale change in any header updates it for all
	// of them.
	MutableDateFormat dateFormat = new MutableDateFormat("MMM d, yy h:mm a");
	
	Color stickyHeaderColor = new Color(221, 231, 245), stickyNoteColor = Color.yellow;
	Color headersColor = new Color(221, 231, 245), noteColor = Color.white;
	Color addNoteColor = new Color(150, 150, 150);
	// Used as both the outer margin and the gap between rows in CommentLayout.
	int padding = 5;
	// Size limit in bytes, compared with File.length(); zero or negative means no limit.
	long maxAttachmentSize = 0;
	boolean firstDraw = true;
	int displayMode = DISPLAY_HORIZONTAL;
	
	// Collapsed "Add Note" strip that sits at mainPanel index 0 whenever the form is closed.
	JPanel showAddPanel;
	LabelButton expandButton;
	// Non-null only while the add form is open; touchscreen editing and newNoteText depend on
	// this.
	AddNotePanel addPanel;
	
	// Holds the most recently built header only; the full set lives in mainPanel's children.
	CommentMetaView headers;
	
	protected int touchscreenMode = 1;
	
	// Horizontal scrolling is off because ScrollerPanel tracks the viewport width, so long notes
	// wrap instead of widening the view.
	public PMICommentsPanel() {
		super();
		// Set up the scroll pane appearance
		setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		setBorder(null);
		initComponents();
		setOpaque(false);
		// With both the pane and the viewport transparent, the container's background shows
		// between the note rows.
		getViewport().setOpaque(false);
		setPreferredSize(new Dimension(550, 200));
	}
	
	
	
	// Builds the index-0 slot. generateGUI never removes index 0, and the add form swaps in and
	// out at that same index.
	protected void initComponents() {
		// Create the button/"window"
		showAddPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		showAddPanel.setBorder(BorderFactory.createLineBorder(addNoteColor, 1));
		// Clicking the italic link opens the add form in place of this strip.
		expandButton = new LabelButton("<html><i>" + addNoteText, new ImageIcon(getClass().getResource("images/add2.png")), SwingConstants.LEFT) {
			@Override
			public void doAction() {
				doShowAddNote();
			}
		};
		expandButton.setBorder(new EmptyBorder(2, 2, 2, 2));
		
		showAddPanel.add(expandButton);
		
		mainPanel = new ScrollerPanel();
		mainPanel.add(showAddPanel);
		setViewportView(mainPanel);
	}
	
	
	
	// The loop matches exact classes, so subclasses are skipped. generateGUI then rebuilds every
	// header and note, and they take the new font from getFont(). mainPanel is null until
	// initComponents has run.
	@Override
	public void setFont(Font font) {
		super.setFont(font);
		//Also set the font on each component we control
		if(mainPanel != null) {
			for(Component c: mainPanel.getComponents()) {
				if(c.getClass().equals(CommentMetaView.class)) { //Change all the text fonts, and re-generate all the labels
					CommentMetaView meta = (CommentMetaView) c;
					if(meta.dateLabel != null) meta.dateLabel.setFont(font);
					if(meta.userNameLabel != null) meta.userNameLabel.setFont(font);
					if(meta.deleteLabel != null) meta.deleteLabel.setFont(font.deriveFont(Font.ITALIC));
				} else if(c.getClass().equals(JTextArea.class)) {
					c.setFont(font);
				}
			}
			generateGUI();
		}
	}
	
	
	
	// Designer preview data. The array is indexed by column, then row, giving 6 columns × 5 rows
	// to match the six column names. r starts at 4, so the first block (id 0, 15 days ago) fills
	// the last row, and each later block moves one row up. Later timestamps step forward by
	// 53h14m, 33h8m, 15m and 48h20m. Only the fourth block (id 3) is sticky. The last block skips
	// the increment, so its id is 4.
	@Override
	public void initialize() {
		Object[][] data = new Object[6][5];
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, -15);
		int c = 0, r = 4, id = 0;
		
		data[c++][r] = id++;
		data[c++][r] = "Bob";
		data[c++][r] = cal.getTime();
		data[c++][r] = "The turbo encabulator is faulting frequently...";
		data[c++][r] = "";
		data[c][r--] = Boolean.FALSE;
		
		c = 0;
		cal.add(Calendar.HOUR, 53);
		cal.add(Calendar.MINUTE, 14);
		data[c++][r] = id++;
		data[c++][r] = "Jane";
		data[c++][r] = cal.getTime();
		data[c++][r] = "It's happening on our shift too. Maybe it's the hydrocoptic marzel veins?";
		data[c++][r] = "";
		data[c][r--] = Boolean.FALSE;
		
		c = 0;
		cal.add(Calendar.HOUR, 33);
		cal.add(Calendar.MINUTE, 8);
		data[c++][r] = id++;
		data[c++][r] = "Bob";
		data[c++][r] = cal.getTime();
		data[c++][r] = "Found it. One of the cardinal gram-meters was unsynchronized. Ordering a new one.";
		data[c++][r] = "";
		data[c][r--] = Boolean.FALSE;
		
		c = 0;
		cal.add(Calendar.MINUTE, 15);
		data[c++][r] = id++;
		data[c++][r] = "Bob";
		data[c++][r] = cal.getTime();
		data[c++][r] = "NOTICE: This turbo encabulator is currently offline. Use unit 2 if you need unilateral phase detractors. New cardinal gram-meter on order, should arrive in 6 days.";
		data[c++][r] = "";
		data[c][r--] = Boolean.TRUE;

		c = 0;
		cal.add(Calendar.HOUR, 48);
		cal.add(Calendar.MINUTE, 20);
		data[c++][r] = id;
		data[c++][r] = "Derek";
		data[c++][r] = cal.getTime();
		data[c++][r] = "Can we expedite this? Not having any inverse reactive current is really a becoming a problem, starting to get some sinusoidal deplenaration.";
		data[c++][r] = "";
		data[c][r] = Boolean.FALSE;

		setData(new BasicDataset(new String[]{"ID", "Username", "Timestamp", "NoteText", "AttachmentName", "Sticky"}, new Class[]{Integer.class, String.class, Date.class, String.class, String.class, Boolean.class}, data));
	}
	
	// Re-translates every visible label. The add form's texts are reset only when the form is
	// open; otherwise it reads the current texts when it is next created.
	@Override
	public void localeChanged(Locale newLocale) {

		expandButton.setText("<html><i>" + getAddNoteText());
		if(addPanel != null) {
			addPanel.addButton.setText(getAddNoteText());
			addPanel.cancelButton.setText(getCancelText());
			addPanel.stickyBox.setText(getStickyText());
			addPanel.attachButton.setText("<html><i>" + getAttachText());
			addPanel.removeButton.setText("<HTML>&nbsp;&nbsp;<I><U>" + TranslationUtils.t(this, DELETE_TEXT));

		}
		if(headers != null) {
			headers.localeChanged(newLocale); //Not sure if this is safe.
		}
		if(mainPanel != null) {
			for(Component c: mainPanel.getComponents()) {
				if(c.getClass().equals(CommentMetaView.class)) { //Re-translate all the header labels
					CommentMetaView meta = (CommentMetaView) c;
					meta.localeChanged(newLocale);
				}
			}
		}
		super.localeChanged(newLocale);
	}

	// Swaps the collapsed strip at index 0 for a fresh form, so any earlier draft text is not
	// kept; revalidate makes CommentLayout place the taller form.
	private void doShowAddNote() { //Show the panel to let them add a new note.
		addPanel = new AddNotePanel();
		mainPanel.remove(0);
		mainPanel.add(addPanel, 0);
		mainPanel.revalidate();
	}
	
	// A file that can't be read aborts before any query runs. Once the first insert has been
	// attempted, the refresh and collapse always run, even when an insert failed, so the typed
	// text is not kept.
	private void doAddNewNote(String note, String filePath, boolean sticky) { //Actually DO the adding of the new note.
		//First, see fi we have an attachment
		byte[] byteData = null;
		String filename = null;
		if(filePath != null){
			File file = new File(filePath);
			if(!file.exists() || !file.canRead()) {
				ErrorUtil.showError("<HTML>" + TranslationUtils.t(this, "Cannot read file") + "<BR>" + filePath);
				return;
			}
			try {
				filename = file.getName();
				byteData = FileUtilities.readFileAsBytes(filePath);
			} catch(Exception e) {
				ErrorUtil.showError(e);
				return;
			}
		}
		
		//Now send the first query to save the note
		boolean getId = StringUtils.isNotBlank(insertQuery2); //Only get the ID if we can link to an item.
		//The username is inlined into the SQL, so escape its quotes
		String username = SecurityUtilities.getUsername();
		String query = String.format(insertQuery1, 
				username == null ? null : username.replace("'", "''"));
		Integer id = null;
		Dataset ds = null;
		try {
			Object[] arguments; 
			if(attachmentsEnabled) {
				// Sticky is sent as the integer 1 or 0 rather than a Boolean.
				arguments = new Object[] {note, byteData, filename, sticky? 1 : 0};
			} else {
				arguments = new Object[] {note, sticky? 1 : 0};
			}
			RunPrepStmtMessage message = new RunPrepStmtMessage(query)
					.database(datasource).getIds(getId).queryArgs(arguments).skipAudit(skipAudit);
			// With getIds on, the returned dataset carries the generated key in its first cell;
			// any failure in sending or casting lands in the catch below, leaving id null.
			ds = (Dataset)GatewayConnectionManager.getInstance().getGatewayInterface().sendMessage(message);
			if(getId) {
				id = (ds.getRowCount() > 0 ? (Integer)ds.getValueAt(0, 0) : null);
			}
		} catch(Exception ex) {
			ErrorUtil.showError(TranslationUtils.t(this, "Error inserting new note"), 
					ex);
		}
		
		//Now query #2 to link it to Items table
		if(getId && id != null && id > -1) {
			query = String.format(insertQuery2, id);
			try {
				GatewayConnectionManager.getInstance().getGatewayInterface().sendMessage(
						new RunUpdateQueryMessage(query)
								.database(datasource).skipAudit(skipAudit));
			} catch(Exception ex) {
				ErrorUtil.showError(TranslationUtils.t(this, "Error inserting new note") + " (query #2).", 
						ex);
			}
		} 
		
		// Re-runs the binding behind the "data" property so the new note appears once setData
		// receives the new rows.
		FPMIDBUtilities.refresh(this, "data");
		doCollapseAddNote();
	}
	
	// Restores the strip at index 0; clearing addPanel makes getNewNoteText return "" and stops
	// touchscreen editing.
	private void doCollapseAddNote() { //Collapse the add note panel.
		mainPanel.remove(0);
		mainPanel.add(showAddPanel, 0);
		mainPanel.revalidate();
		addPanel = null;
	}
	
	
	
	// Full rebuild: drops every header/text pair, maps columns again, and adds sticky notes first,
	// then the rest, each group in dataset order. Rows A (plain), B (sticky), C (plain) display as
	// B, A, C.
	protected void generateGUI() {
		int oldPosition = getVerticalScrollBar().getValue();
		//Remove everything but the 'Add Note' panel.
		for(int c = mainPanel.getComponentCount() - 1; c >= 1; c--) { //Leave stuff at idx 0 -- the top panel
			mainPanel.remove(c);
		}
		
		if(data != null) { //Add the comments
			SchemaMapper map = new SchemaMapper(data, isAttachmentsEnabled());
			if (map.isValid()) { //We are able to map the schema.
				//Do the sticky ones:
				for(int r = 0; r < data.getRowCount(); r++) {
					Boolean sticky 		= map.getBool(r, Column.IsSticky);
					if(sticky) {
						Integer id 			= map.getInt(r, Column.Id);
						String username 	= map.getString(r, Column.Username);
						Date timestamp 		= map.getDate(r, Column.Timestamp);
						String filename 	= map.getString(r, Column.Filename);
						String note 		= map.getString(r, Column.NoteText);
						addNote(id, username, timestamp, filename, note, sticky);
					}
				}
				//Now do the non-sticky ones:
				for(int r = 0; r < data.getRowCount(); r++) {
					Boolean sticky 		= map.getBool(r, Column.IsSticky);
					if(!sticky) {
						Integer id 			= map.getInt(r, Column.Id);
						String username 	= map.getString(r, Column.Username);
						Date timestamp 		= map.getDate(r, Column.Timestamp);
						String filename 	= map.getString(r, Column.Filename);
						String note 		= map.getString(r, Column.NoteText);
						addNote(id, username, timestamp, filename, note, sticky);
					}
				}
			} else {
				// Shown on every rebuild while the columns can't be mapped; the list then shows
				// only the add slot.
				ErrorUtil.showError("<HTML>Error in comments data table.<BR>Table must have the following columns:" +
						"<BR><table><tr><th>Id</th><th>Username</th><th>Timestamp</th><th>NoteText</th>" +
						"<th>AttachmentName</th><th>IsSticky</th></tr></table>");
			}
		}
		mainPanel.revalidate();
		revalidate();
		repaint();
		
		// Layout for the rebuilt children happens in a later event, so the scroll position is
		// restored after it; setting it immediately would apply against the old layout.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				getVerticalScrollBar().setValue(oldPosition);
			}
		});
	}
	
	// Appends a header followed by its text area, keeping the pairs at odd/even indexes that
	// CommentLayout reads; also leaves headers pointing at this newest header.
	private void addNote(int id, String username, Date timestamp, String filename, String noteStr, Boolean isSticky) {
		headers = new CommentMetaView(id, username, timestamp, filename, isSticky);
		headers.setBackground(isSticky ? stickyHeaderColor : headersColor);
		JTextArea note = new JTextArea(noteStr);
		note.setBackground(isSticky ? stickyNoteColor : noteColor);
		note.setForeground(getForeground());
		note.setLineWrap(true);
		note.setWrapStyleWord(true);
		note.setEditable(false);
		// A border in the background colour adds a 2-pixel inner margin without a visible line.
		note.setBorder(new MatteBorder(2, 2, 2, 2, isSticky ? stickyNoteColor : noteColor));
		note.setFont(getFont());
		if(headers.attachmentLabel != null) {
			// Links follow mainPanel's enabled state, which evaluateEnabled sets before it
			// rebuilds.
			headers.attachmentLabel.setEnabled(mainPanel.isEnabled());
		}
		if(headers.deleteLabel != null) {
			headers.deleteLabel.setEnabled(mainPanel.isEnabled());
		}
		
		mainPanel.add(headers);
		mainPanel.add(note);
	}
	
	
	
	
	/** The allowed names (aliases) for the various columns in the user's data table */
	private static enum Column {
		/**
		 * Declaration order matters: findByIndex uses the ordinal, so by position Id is column 0,
		 * Username 1, Timestamp 2, Filename 3, NoteText 4 and IsSticky 5.
		 */
		Id("id"), 
		Username("username", "user", "name"), 
		Timestamp("timestamp", "tstamp"), 
		Filename("filename", "attachment", "attachmentname", "attachmentfilename", "attatchmentfilename"), 
		NoteText("note", "text", "notetext", "notebody", "comment"), 
		IsSticky("issticky", "sticky", "stick"); 
		
		String[] aliases;
		Column(String ... aliases) {
			this.aliases = aliases;
		}
		
		/** Return true if this is a valid name for this column, according to its allowed aliases. Case-insensitive. */
		public boolean acceptableName(String colName) {
			// Aliases are stored in lower case, so lower-casing the dataset name makes the match
			// case-insensitive, e.g. "TStamp" matches Timestamp.
			colName = colName.toLowerCase();
			for(String s : aliases) {
				if(s.equals(colName)) return true;
			}
			return false;
		}
		
		/** Return true if the datatype for this column is acceptable */
		public boolean acceptableType(Class<?> type) {
			// Id and IsSticky need a numeric type as judged by TypeUtilities.isNumber; Timestamp
			// accepts Date or any subclass; every other column needs exactly String.
			switch(this) {
				case Id: case IsSticky: return TypeUtilities.isNumber(type);
				case Timestamp: return Date.class.isAssignableFrom(type);
				default: return type == String.class;
			}
		}
		
		
	}
	/**
	 * This class reads a dataset found in the user's "data" property, and maps its columns to the columns 
	 * that the component expects to find, so the dataset may have its columns in any order.
	 * The columns are found:
	 * 		First by name. The component searches for column names among acceptable aliases (see Column.acceptableName()),
	 * 			case insensitive. The first matching column with an acceptable type is used.
	 *  	-- then by column index. If the user's dataset has a column of an appropriate datatype at the same index
	 *  		as the component's column, it's assumed to be correct.
	 * A dataset column already mapped to another component column is not used twice.
	 */
	private static class SchemaMapper {
		/**
		 * The map goes from each needed column to its dataset index; Filename is absent when
		 * attachments are disabled.
		 */
		Dataset data;
		boolean attachmentsEnabled;
		Map<Column, Integer> map = new EnumMap<>(Column.class); 
		boolean valid;
		
		/**
		 * Columns are resolved in declaration order, so earlier ones claim dataset columns first,
		 * and the first column that can't be resolved stops the loop with valid false. Example: if
		 * column 1 is a String named "text" and nothing is named as a username, Username claims
		 * column 1 by position; NoteText then finds "text" already taken, gets -1, and the whole
		 * mapping is invalid.
		 */
		public SchemaMapper(Dataset data, boolean attachmentsEnabled) {
			this.data = data;
			this.attachmentsEnabled = attachmentsEnabled;
			
			boolean valid = true;
			for(Column col : Column.values()) { //For each column being sought,
				if(col == Column.Filename && !attachmentsEnabled) continue;
				int c = find(col);
				if(c == -1) {
					valid = false;
					break;
				} else {
					map.put(col, c);
				}
			}
			this.valid = valid;
		}
		
		public boolean isValid() {
			return valid;
		}
		/**
		 * Call the getters only after isValid returns true; an unmapped column makes map.get
		 * return null, which can't be unboxed. Values are coerced to the wanted type rather than
		 * cast.
		 */
		public String getString(int row, Column col) {
			// With attachments disabled, Filename is never mapped and reads as null, so headers
			// show no download link.
			if(col == Column.Filename && !attachmentsEnabled) {
				return null;
			}
			int index = map.get(col);
			return (String)TypeUtilities.coerce(data.getValueAt(row, index), String.class);
		}
		public Integer getInt(int row, Column col) {
			int index = map.get(col);
			return (Integer)TypeUtilities.coerce(data.getValueAt(row, index), Integer.class);
		}
		public Date getDate(int row, Column col) {
			int index = map.get(col);
			return (Date)TypeUtilities.coerce(data.getValueAt(row, index), Date.class);
		}
		public Boolean getBool(int row, Column col) {
			int index = map.get(col);
			return (Boolean)TypeUtilities.coerce(data.getValueAt(row, index), Boolean.class);
		}
		
		/** Find the index of this column or -1 if not found: first by name, then by column index.
		 * Returns -1 if the found column is already mapped. */
		private int find(Column col) {
			// The name match wins over the position match. If the chosen column is already taken,
			// the result is -1 even when a different column would fit.
			int c = findByName(col);
			if(c == -1) c = findByIndex(col);
			if(c != -1 && map.containsValue(c)) c = -1;
			return c;
		}
		private int findByIndex(Column col) {
			// Takes the column at the same position as the enum ordinal, e.g. Timestamp checks
			// column 2 for a Date type.
			int c = col.ordinal();
			if(c < data.getColumnCount() && col.acceptableType(data.getColumnType(c))) {
				return c;
			} else {
				return -1;
			}
		}
		/**
		 * Returns the first column whose name and type both fit; later duplicates are never
		 * considered.
		 */
		private int findByName(Column col) {
			for(int c = 0; c < data.getColumnCount(); c++) {
				if(col.acceptableName(data.getColumnName(c)) && col.acceptableType(data.getColumnType(c))) {
					return c;
				}
			}
			return -1;
		}
	}
	
	public Dataset getData() {
		return data;
	}
	
	// Rebuilds before firing, so listeners see the new list already on screen.
	public void setData(Dataset data) {
		Dataset old = this.data;
		this.data = data;
		generateGUI();
		firePropertyChange("data", old, data);
	}
	
	
	
	/** A panel to add a note. The add note panel is replaced with this */
	private class AddNotePanel extends JPanel implements ActionListener {

		/**
		 * filePath stays null until a file is attached, and the add action passes it through as
		 * is.
		 */
		JTextArea note;
		JButton addButton, cancelButton;
		JLabel attachButton, removeButton;
		JPanel filePanel;
		JCheckBox stickyBox;
		String filePath = null;
		
		/**
		 * Each form is built with the current translated texts and attachment setting; toggling
		 * attachmentsEnabled later doesn't change an open form.
		 */
		AddNotePanel() {
			super(null);
			setBorder(BorderFactory.createLineBorder(addNoteColor, 1));
			note = new JTextArea(3, 10);
			note.setLineWrap(true);
			note.setWrapStyleWord(true);
			JScrollPane noteScroll = new JScrollPane(note);
			noteScroll.setBorder(BorderFactory.createCompoundBorder(new EmptyBorder(4, 4, 0, 4), noteScroll.getBorder()));
			// The listener is tied to the outer component, whose touchscreen property newNoteText
			// reads and writes this text area.
			note.addMouseListener(new TouchscreenMouseListener(PMICommentsPanel.this));
			Later.focus(note);
			attachButton = new LabelButton("<html><i>" + TranslationUtils.t(PMICommentsPanel.this, attachText), 
					new ImageIcon(getClass().getResource("images/paperclip.png")), SwingConstants.LEFT) {
				@Override
				public void doAction() {
					// A cancelled chooser gives null, which falls through to setFilePath(null) and
					// restores the attach link. With a limit of 1000 bytes, a 1500-byte file only
					// raises the warning, and any earlier attachment stays.
					String filename = FPMIFileUtilities.openFile(PMICommentsPanel.this, null);
					if (filename != null) {
						long fileSize = (new File(filename)).length();
						
						if (maxAttachmentSize > 0 && fileSize > maxAttachmentSize) {
							ErrorUtil.showWarning(TranslationUtils.t(this, "File too large"));
							return;
						}
					}
					
					setFilePath(filename);
				}
			};
			removeButton = new LabelButton("<HTML>&nbsp;&nbsp;<I><U>" + TranslationUtils.t(PMICommentsPanel.this, DELETE_TEXT)) {
				@Override
				public void doAction() {
					setFilePath(null);
				}
			};
			removeButton.setForeground(Color.blue);
			removeButton.setFont(removeButton.getFont().deriveFont(10f));
			// Both buttons report to actionPerformed through their "add" and "cancel" action
			// commands.
			addButton = new JButton(TranslationUtils.t(PMICommentsPanel.this, addNoteText));
			addButton.setActionCommand("add");
			addButton.addActionListener(this);
			addButton.setMargin(new Insets(1, 2, 1, 2));
			cancelButton = new JButton(TranslationUtils.t(PMICommentsPanel.this, cancelText));
			cancelButton.setActionCommand("cancel");
			cancelButton.addActionListener(this);
			cancelButton.setMargin(new Insets(1, 2, 1, 2));
			stickyBox = new JCheckBox(TranslationUtils.t(PMICommentsPanel.this, stickyText));
			filePanel = new JPanel(new MigLayout("ins 0"));
			filePanel.add(attachButton);
			// The text area spans all three columns and takes the spare space; the file row is
			// added only when attachments are enabled; pushx on the checkbox moves both buttons to
			// the right edge.
			setLayout(new MigLayout("ins 2px,fill"));
			add(new JScrollPane(note), "grow,push,spanx 3,wrap");
			if(isAttachmentsEnabled()) {
				add(filePanel, "growx,spanx 3,wrap");
			}
			add(stickyBox, "pushx");
			add(addButton);
			add(cancelButton);
		}
		
		/**
		 * A non-empty path replaces the attach link with the path label plus a remove link; null
		 * or "" restores the attach link. The label's fixed preferred width of 45 and growx let a
		 * long path fill only the space that is left.
		 */
		private void setFilePath(String filePath) {
			if(filePath != null && filePath.length() > 0) {
				this.filePath = filePath;
				filePanel.removeAll();
				JLabel pathLabel = new JLabel(filePath, new ImageIcon(getClass().getResource("images/paperclip.png")), 
						SwingConstants.LEFT);
				int prefHeight = pathLabel.getPreferredSize().height;
				Dimension preferredSize = new Dimension(45, prefHeight);
				pathLabel.setPreferredSize(preferredSize);
				pathLabel.setMinimumSize(preferredSize);
				filePanel.add(pathLabel, "pushx, growx");
				filePanel.add(removeButton);
			} else {
				this.filePath = null;
				filePanel.removeAll();
				filePanel.add(attachButton);
			}
			filePanel.revalidate();
			filePanel.repaint();
			revalidate();
			repaint();
		}
		
		/**
		 * Cancel discards the form; add hands the text, path and sticky flag to doAddNewNote,
		 * which collapses the form when it is done.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			if(e.getActionCommand().equals("cancel")) {
				doCollapseAddNote();
			} else if(e.getActionCommand().equals("add")) {
				doAddNewNote(note.getText(), filePath, stickyBox.isSelected());
			}
		}
		
	}
	
	
	/** The panel above the text that shows the date, time, name, etc. */
	private class CommentMetaView extends JPanel implements LocaleListener {
		
		/**
		 * The id is substituted into the delete, unstick and attachment queries; filename decides
		 * whether a download link exists.
		 */
		int id;
		String username;
		Date timestamp;
		String filename;

		boolean sticky;
		
		JLabel attachmentLabel;
		JLabel deleteLabel, userNameLabel, dateLabel, unStickLabel;
		Runnable downloader;
		
		/**
		 * The note's fields must be set before initComponents, which builds the labels from them.
		 */
		CommentMetaView(int id, String username, Date timestamp, String filename, boolean sticky) {
			super(null);
			this.id = id;
			this.username = username;
			this.timestamp = timestamp;
			this.filename = filename;
			this.sticky = sticky;
			setOpaque(true);
			initComponents();
		}
		
		/**
		 * Vertical box: the glue at top and bottom centres the labels when the row is taller than
		 * the header. Each optional link is preceded by a 3-pixel strut.
		 */
		protected void initComponents() {
			BoxLayout layout = new BoxLayout(this, BoxLayout.Y_AXIS);
			setLayout(layout);
			add(Box.createVerticalStrut(2));
			add(Box.createVerticalGlue());
			add(userNameLabel = createLabel(username, true));
			add(dateLabel = createLabel(dateFormat.format(timestamp), false));
			userNameLabel.setFont(PMICommentsPanel.this.getFont());
			dateLabel.setFont(PMICommentsPanel.this.getFont());
			
			if(filename != null && filename.length() > 0) { //Hookup the download button
				attachmentLabel = new LabelButton(filename, 
						new ImageIcon(getClass().getResource("images/disk_green.png")), SwingConstants.LEFT) {
					@Override
					public void doAction() {
						// A click is ignored while a download is already running; downloader
						// serves as the busy flag.
						if(downloader == null) {
							doDownloadAttachment();
						}
					}
				};
				attachmentLabel.setFont(attachmentLabel.getFont().deriveFont(Font.ITALIC));
				attachmentLabel.setToolTipText(TranslationUtils.t(PMICommentsPanel.this, ATTACHMENT_LABEL_TOOLTIP_TEXT1));
				attachmentLabel.setBorder(new EmptyBorder(0,2,0,2));
				add(Box.createVerticalStrut(3));
				add(attachmentLabel);
			}
			
			String currentUser = SecurityUtilities.getUsername();
			// Example: in OWNER mode with "Bob" logged in, Bob's notes get a delete link and
			// Jane's don't; with no logged-in user, only ANY mode shows one.
			if(deleteMode == DELETE_MODE_ANY || (deleteMode == DELETE_MODE_OWNER && currentUser != null && currentUser.equals(username))) {
				deleteLabel = new LabelButton("[" + TranslationUtils.t(PMICommentsPanel.this, DELETE_TEXT) + "]") {
					@Override
					public void doAction() {
						doDeleteNote();
					}
				};
				deleteLabel.setFont(PMICommentsPanel.this.getFont());
				deleteLabel.setFont(deleteLabel.getFont().deriveFont(Font.ITALIC));
				deleteLabel.setForeground(PMICommentsPanel.this.getForeground());
				deleteLabel.setToolTipText(TranslationUtils.t(PMICommentsPanel.this, DELETE_LABEL_TOOLTIP_TEXT));
				deleteLabel.setBorder(new EmptyBorder(0,2,0,2));
				add(Box.createVerticalStrut(3));
				add(deleteLabel);
			}
			
			// Unstick appears only on sticky notes written by the logged-in user, whatever
			// deleteMode is.
			if(sticky && currentUser != null && currentUser.equals(username)) {
				unStickLabel = new LabelButton("[" + TranslationUtils.t(PMICommentsPanel.this, UNSTICK_TEXT) + "]") {
					@Override
					public void doAction() {
						doUnStickNote();
					}
				};
				unStickLabel.setFont(unStickLabel.getFont().deriveFont(Font.ITALIC));
				unStickLabel.setToolTipText(TranslationUtils.t(PMICommentsPanel.this, UNSTICK_TOOLTIP_TEXT));
				unStickLabel.setBorder(new EmptyBorder(0,2,0,2));
				add(Box.createVerticalStrut(3));
				add(unStickLabel);
			}
			
			add(Box.createVerticalGlue());
			add(Box.createVerticalStrut(2));
		}
		
		/**
		 * Asks for confirmation first; after a confirmed attempt the data is refreshed whether or
		 * not the update succeeded.
		 */
		protected void doDeleteNote() {
			if(context.getGuiUtil().confirm(TranslationUtils.t(PMICommentsPanel.this, "Are you sure you want to delete this note?"))) {
				String query = String.format(deleteQuery, id);
				try {
					GatewayConnectionManager.getInstance().getGatewayInterface().sendMessage(
							new RunUpdateQueryMessage(query)
									.database(datasource).skipAudit(skipAudit));
				} catch(Exception ex) {
					ErrorUtil.showError(TranslationUtils.t(PMICommentsPanel.this, "Error deleting note."), 
							ex);
				}
				FPMIDBUtilities.refresh(PMICommentsPanel.this, "data");
			}
		}
		
		/**
		 * Same flow as delete, but it runs unstickQuery, which moves the note into the non-sticky
		 * group on refresh.
		 */
		protected void doUnStickNote() {
			if(context.getGuiUtil().confirm(TranslationUtils.t(PMICommentsPanel.this, "Are you sure you want to unstick this note?"))) {
				String query = String.format(unstickQuery, id);
				try {
					GatewayConnectionManager.getInstance().getGatewayInterface().sendMessage(
							new RunUpdateQueryMessage(query)
									.database(datasource).skipAudit(skipAudit));
				} catch(Exception ex) {
					ErrorUtil.showError(TranslationUtils.t(PMICommentsPanel.this, "Error altering note."), 
							ex);
				}
				FPMIDBUtilities.refresh(PMICommentsPanel.this, "data");
			}
		}

		/**
		 * Starts the query on a new thread so the event thread isn't blocked; the wait cursor and
		 * tooltip stay until DownloadDone resets them and clears downloader.
		 */
		protected void doDownloadAttachment() {
			if(downloader == null) {
				attachmentLabel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				attachmentLabel.setToolTipText(TranslationUtils.t(PMICommentsPanel.this, ATTACHMENT_LABEL_TOOLTIP_TEXT2));
				downloader = new PMICommentsPanel.CommentMetaView.Downloader();
				(new Thread(downloader)).start();
			}
		}
		
		/**
		 * The date is re-formatted with the updated shared formatter; the username label isn't
		 * translated, so it's left alone.
		 */
		@Override
		public void localeChanged(Locale newLocale) {

			if(attachmentLabel != null) {
				attachmentLabel.setToolTipText(TranslationUtils.t(PMICommentsPanel.this, ATTACHMENT_LABEL_TOOLTIP_TEXT1));
			}
			if(deleteLabel != null) {
				deleteLabel.setToolTipText(TranslationUtils.t(PMICommentsPanel.this, DELETE_LABEL_TOOLTIP_TEXT));
				deleteLabel.setText("[" + TranslationUtils.t(PMICommentsPanel.this, DELETE_TEXT) + "]");
			}
			if(unStickLabel != null) {
				unStickLabel.setToolTipText(TranslationUtils.t(PMICommentsPanel.this, UNSTICK_TOOLTIP_TEXT));
				unStickLabel.setText("[" + TranslationUtils.t(PMICommentsPanel.this, UNSTICK_TEXT) + "]");
			}
			dateFormat.localeChanged(newLocale);
			dateLabel.setText(dateFormat.format(timestamp));
		}
		
		/** A class that threads the downloading of the attachment for each comment */
		private class Downloader implements Runnable {

			/**
			 * Runs off the event thread and only collects results; errors are handed to
			 * DownloadDone, which shows them on the event thread.
			 */
			@Override
			public void run() {
				String query = String.format(getAttachmentQuery, id);
				byte[] data = null;
				String errMsg = null;
				Exception ex = null;
				try {
					Dataset ds = GatewayConnectionManager.getInstance().getGatewayInterface().runQuery(query, datasource);
					// No row and a non-byte[] first cell (such as a null attachment) both produce
					// the same "not found" message.
					if(ds.getRowCount() > 0) {
						Object dataObj = ds.getValueAt(0, 0);
						if(dataObj instanceof byte[]) {
							data = (byte[])dataObj;
						} else {
							errMsg = TranslationUtils.t(PMICommentsPanel.this, "No attachment data found.");
						}
					} else {
						errMsg = TranslationUtils.t(PMICommentsPanel.this, "No attachment data found.");
					}
				} catch(Exception e) {
					ex = e;
				}
				//Tell the panel we're done.
				DownloadDone done = new DownloadDone(data, errMsg, ex);
				EventQueue.invokeLater(done);
			}
		}
		
		/** This runs on the EDT when the Downloader's databse query finishes, and does
		 * cursor, tooltip cleanup, and file saving or opening, etc. */
		private class DownloadDone implements Runnable {
			/**
			 * At most one of these normally matters: an exception takes priority over errMsg,
			 * which takes priority over data.
			 */
			byte[] data;
			String errMsg;
			Exception ex;
			
			DownloadDone(byte[] data, String msg, Exception ex) {
				this.data = data;
				this.errMsg = msg;
				this.ex = ex;
			}
			
			/**
			 * The busy flag, cursor and tooltip are reset on every outcome, so the user can click
			 * again to retry.
			 */
			@Override
			public void run() {
				if(ex != null) {
					ErrorUtil.showError(TranslationUtils.t(PMICommentsPanel.this, "Error downloading attachment."), ex);
				} else if(errMsg != null) {
					ErrorUtil.showError(errMsg);
				} else if(data != null) {
					if(downloadMode == DL_MODE_OPEN) {
						openFile();
					} else {
						saveFile();
					}
				}
				downloader = null;
				attachmentLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				attachmentLabel.setToolTipText(TranslationUtils.t(PMICommentsPanel.this, ATTACHMENT_LABEL_TOOLTIP_TEXT1));
			}
			
			/**
			 * The extension is taken after the last dot, e.g. "report.v2.pdf" gives "pdf"; a name
			 * with no dot gets "unk". The temp file is deleted when the JVM exits and is opened
			 * through a file: URL.
			 */
			private void openFile() {
				String ext = "unk";
				if(filename.lastIndexOf(".") > -1) {
					ext = filename.substring(filename.lastIndexOf(".") + 1);
				}
				try {
					File file = File.createTempFile("ign", "." + ext);
					file.deleteOnExit();
					FileUtils.writeByteArrayToFile(file, data);
					VisionNetUtilities.openURL("file://" + file.getAbsolutePath());
				} catch (IOException e) {
					ErrorUtil.showError(TranslationUtils.t(PMICommentsPanel.this, "Error opening attachment."), e);
				}
			}
			
			/**
			 * Suggests the note's filename and its extension in the save dialog; the byte task
			 * writes the raw bytes to the chosen file.
			 */
			private void saveFile() {
				String path = FPMIFileUtilities.saveToFile(PMICommentsPanel.this, filename, 
						FilenameUtils.getExtension(filename), null, new ClientFileUtilities.CharFileWritingTask() {
					@Override
					public void writeToFile(File file) throws IOException {
						FileOutputStream fw = new FileOutputStream(file);
						try {
							fw.write(data);
						} finally {
							fw.close();
						}
					}

					// The Writer overload writes nothing; only the File overload above writes the
					// bytes.
					public void writeToFile(Writer fw) throws IOException {
					}
				});
				// When a non-empty path comes back, the bytes are also written to that path
				// through FileUtilities.writeFile.
				if(path != null && path.length() > 0) {
					FileUtilities.writeFile(path, data);
				}
			}
		}
		
		/**
		 * Bold is used for the username; every label takes the outer component's foreground at
		 * creation, which is why setForeground triggers a rebuild.
		 */
		private JLabel createLabel(String text, boolean bold) {
			JLabel label = new JLabel(text);
			if(bold) {
				label.setFont(label.getFont().deriveFont(Font.BOLD));
			}
			label.setBorder(new EmptyBorder(0, 2, 0, 2));
			label.setForeground(PMICommentsPanel.this.getForeground());
			return label;
		}
	}
	
	

	/** This class is the scrollable panel that holds our panel. The first component is the add-note panel, 
	 * and thereafter they alternate: header/note/header/note etc. */
	private class ScrollerPanel extends JPanel implements Scrollable {
		
		/**
		 * The layout is an inner class, so it reads padding and displayMode from the outer
		 * component on every pass.
		 */
		ScrollerPanel() {
			super(new CommentLayout());
			setOpaque(false);
		}
		
		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		/**
		 * Arrow keys and page scrolling both move 20 pixels.
		 */
		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 20;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 20;
		}

		/**
		 * Tracking the viewport width fixes the layout width to the visible width so text wraps;
		 * not tracking the height lets the content grow taller and scroll.
		 */
		@Override
		public boolean getScrollableTracksViewportWidth() {
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			return false;
		}
	}
	
	

	/** The layout manager for the private ScrollerPanel */
	private class CommentLayout implements LayoutManager {
		/**
		 * Children are read by index, not registered, so add/remove bookkeeping isn't needed.
		 * After index 0, children must come in header/JTextArea pairs.
		 */
		@Override
		public void addLayoutComponent(String name, Component comp) {}
		@Override
		public void removeLayoutComponent(Component comp) {}

		@Override
		public Dimension preferredLayoutSize(Container parent) {
			return minimumLayoutSize(parent);
		}

		/**
		 * Before the panel has a size its width is treated as 200; an empty panel reports 200×100.
		 */
		@Override
		public Dimension minimumLayoutSize(Container parent) {
			final int outerPad = padding;
			final int innerPad = padding;
			int width = parent.getWidth();
			if(width <= 0) {
				width = 200;
			}
			int numComps = parent.getComponentCount(), y;
			if(numComps < 1) {
				return new Dimension(200, 100);
			}
			
			JComponent addPanel = (JComponent)parent.getComponent(0);
			
			int headerWidth = 0;
			// Headers sit at odd indexes; the widest preferred width sets the header column for
			// every row.
			for(int c = 1; c < numComps; c+=2) {
				JComponent comp = (JComponent)parent.getComponent(c);
				headerWidth = Math.max(headerWidth, comp.getPreferredSize().width);
			}
			// A header wider than the panel widens the result. Example: width 150, headerWidth
			// 180, padding 5 gives 180 + 10 + 5 + 10 = 205.
			if(headerWidth > width) {
				width = headerWidth + outerPad*2 + innerPad + 10;
			}
			
			// Horizontal example: width 550, headerWidth 120, padding 5 gives 550 − 120 − 10 − 5 =
			// 415 for the text column; vertical mode sizes text to the header width.
			int textWidth = displayMode == DISPLAY_VERTICAL ? headerWidth : width - headerWidth - outerPad*2 - innerPad;
			for(int c = 1; c < numComps; c+=2) {
				JTextArea area = (JTextArea)parent.getComponent(c+1);
				// A wrapping JTextArea computes its preferred height from its current width, so
				// the width is set before any heights are read; the height of 50 is replaced when
				// bounds are set.
				area.setSize(textWidth, 50);
			}
			
			y = outerPad;
			int addHeight = addPanel.getPreferredSize().height;
			// The add slot spans the full width between the outer margins.
			addPanel.setBounds(outerPad, y, width - 2*outerPad, addHeight);
			y += addHeight + innerPad;
			
			if(displayMode == DISPLAY_VERTICAL) {
				for(int c = 1; c < numComps; c+=2) {
					JComponent header = (JComponent)parent.getComponent(c);
					JTextArea text = (JTextArea)parent.getComponent(c+1);
					// Vertical rows use minimum heights: the text starts right below its header,
					// and the next pair starts after a padding gap.
					header.setBounds(outerPad, y, width, header.getMinimumSize().height);
					text.setBounds(outerPad, y + header.getMinimumSize().height, width, text.getMinimumSize().height);
					y += header.getMinimumSize().height + text.getMinimumSize().height + innerPad;
				}
			} else {
				for(int c = 1; c < numComps; c+=2) {
					JComponent header = (JComponent)parent.getComponent(c);
					JTextArea text = (JTextArea)parent.getComponent(c+1);
					// Header and text are both given the taller of the two heights, so their
					// backgrounds fill the whole row.
					int rowHeight = Math.max(header.getPreferredSize().height, text.getPreferredSize().height);
					header.setBounds(outerPad, y, headerWidth, rowHeight);
					text.setBounds(outerPad + headerWidth + innerPad, y, textWidth, rowHeight);
					y += rowHeight + innerPad;
				}
			}

			// The final y is the content height, and the scroll pane sizes its scroll bar from it.
			return new Dimension(width, y);
		}
		@Override
		public void layoutContainer(Container parent) {
			// Called for its side effect of setting bounds; the returned size isn't needed here.
			minimumLayoutSize(parent);
		}
	}
	
	
	
	//Setters and getters: 
	
	public String getDatasource() {
		// The datasource and query templates are read only when an action runs, so their setters
		// don't rebuild.
		return datasource;
	}
	public void setDatasource(String datasource) {
		this.datasource = datasource;
	}



	public String getDeleteQuery() {
		return deleteQuery;
	}



	public void setDeleteQuery(String deleteQuery) {
		this.deleteQuery = deleteQuery;
	}
	
	public String getGetAttachmentQuery() {
		return getAttachmentQuery;
	}
	public void setGetAttachmentQuery(String getAttachmentQuery) {
		this.getAttachmentQuery = getAttachmentQuery;
	}



	public Color getHeadersColor() {
		return headersColor;
	}



	// Colours are applied when headers and notes are built, so this colour setter and the others
	// rebuild the list.
	public void setHeadersColor(Color headersColor) {
		this.headersColor = headersColor;
		generateGUI();
	}



	public String getInsertQuery1() {
		return insertQuery1;
	}



	public void setInsertQuery1(String insertQuery1) {
		this.insertQuery1 = insertQuery1;
	}



	public String getInsertQuery2() {
		return insertQuery2;
	}



	public void setInsertQuery2(String insertQuery2) {
		this.insertQuery2 = insertQuery2;
	}



	public Color getNoteColor() {
		return noteColor;
	}



	public void setNoteColor(Color noteColor) {
		this.noteColor = noteColor;
		generateGUI();
	}



	public boolean isSkipAudit() {
		return skipAudit;
	}



	public void setSkipAudit(boolean skipAudit) {
		this.skipAudit = skipAudit;
	}



	public Color getStickyHeaderColor() {
		return stickyHeaderColor;
	}



	public void setStickyHeaderColor(Color stickyHeaderColor) {
		this.stickyHeaderColor = stickyHeaderColor;
		generateGUI();
	}




	public Color getStickyNoteColor() {
		return stickyNoteColor;
	}




	public void setStickyNoteColor(Color stickyNoteColor) {
		this.stickyNoteColor = stickyNoteColor;
		generateGUI();
	}




	public int getDeleteMode() {
		return deleteMode;
	}




	// Delete links are created during the build, so a mode change needs a rebuild to add or remove
	// them.
	public void setDeleteMode(int deleteMode) {
		this.deleteMode = deleteMode;
		generateGUI();
	}

	
	public int getDisplayMode() {
		return displayMode;
	}

	// Only CommentLayout reads this, but the rebuild also forces a fresh layout.
	public void setDisplayMode(int displayMode) {
		this.displayMode = displayMode;
		generateGUI();
	}




	public String getUnstickQuery() {
		return unstickQuery;
	}




	public void setUnstickQuery(String unstickQuery) {
		this.unstickQuery = unstickQuery;
	}

	
	public boolean isAttachmentsEnabled() {
		return attachmentsEnabled;
	}

	
	public void setAttachmentsEnabled(boolean attachmentsEnabled) {
		// No rebuild here: the mapping picks up the new value on the next generateGUI, and an open
		// form keeps its file row as it was built.
		this.attachmentsEnabled = attachmentsEnabled;
	}

	
	public int getDownloadMode() {
		return downloadMode;
	}

	
	public void setDownloadMode(int downloadMode) {
		this.downloadMode = downloadMode;
	}



	public int getPadding() {
		return padding;
	}



	public void setPadding(int padding) {
		this.padding = padding;
		generateGUI();
	}
	
	// The rebuild is skipped when there is no data, since there are no labels to recolour.
	@Override
	public void setForeground(Color color) {
		super.setForeground(color);
		if(this.data != null) {
			generateGUI();
		}
	}




	public String getDateFormat() {
		return dateFormat.getFormatText();
	}




	// The shared formatter is changed in place, and the rebuild re-renders every date with it.
	public void setDateFormat(String formatText) {
		dateFormat.setFormatText(formatText);
		generateGUI();
	}




	// The stored text is the untranslated key; translation happens on each read.
	public String getAddNoteText() {
		return TranslationUtils.t(this, addNoteText);
	}



	// The new text is shown untranslated until the next locale change re-applies it through
	// getAddNoteText.
	public void setAddNoteText(String addNoteText) {
		this.addNoteText = addNoteText;
		if(addPanel != null) {
			addPanel.addButton.setText(addNoteText);
		}
		expandButton.setText("<html><i>" + addNoteText);
	}



	public String getCancelText() {
		return TranslationUtils.t(this, cancelText);
	}



	public void setCancelText(String cancelText) {
		this.cancelText = cancelText;
	}



	public String getStickyText() {
		return TranslationUtils.t(this, stickyText);
	}



	public void setStickyText(String stickyText) {
		this.stickyText = stickyText;
	}



	public String getAttachText() {
		return TranslationUtils.t(this, attachText);
	}



	public void setAttachText(String attachText) {
		this.attachText = attachText;
	}

	@Override
	public int getTouchscreenMode() {
		return touchscreenMode;
	}

	public void setTouchscreenMode(int mode) {
		this.touchscreenMode = mode;
	}

	// The touchscreen keyboard for the note field is always alphanumeric.
	@Override
	public com.garvozo.factorypmi.application.components.util.TouchscreenMouseListener.KeyboardStyle getTouchscreenStyle() {
		return com.garvozo.factorypmi.application.components.util.TouchscreenMouseListener.KeyboardStyle.Alphanumeric;
	}

	// Editing is possible only while the form is open and the component is enabled.
	@Override
	public boolean isTouchscreenEditAllowed() {
		return isEnabled() && addPanel != null;
	}

	// Resolves through bean naming to getNewNoteText and setNewNoteText below.
	@Override
	public String getTouchscreenPropertyName() {
		return "newNoteText";
	}

	// With the form closed the text reads as "", and setNewNoteText does nothing.
	public String getNewNoteText() {
		if(addPanel == null) return "";
		return addPanel.note.getText();
	}

	public void setNewNoteText(String s) {
		if(addPanel != null) {
			addPanel.note.setText(s);
		}
	}
	
	public long getMaxAttachmentSize() {
		return maxAttachmentSize;
	}
	public void setMaxAttachmentSize(long maxAttachmentSize) {
		this.maxAttachmentSize = maxAttachmentSize;
	}
	
	private boolean componentEnabled=true;

    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        evaluateEnabled();
    }
    
    // The component is enabled only when componentEnabled is true and the
    // "vision-disabled-permissions" client property isn't TRUE. An open form is closed first,
    // discarding its text. The rebuild then recreates the header links under mainPanel's new
    // state.
    public void evaluateEnabled() {
    	final boolean en = isComponentEnabled() && 
    			!Boolean.TRUE.equals(getClientProperty("vision-disabled-permissions"));
    	if(addPanel != null) {
    		doCollapseAddNote();
    	}
		if(expandButton != null && showAddPanel != null) {
			expandButton.setEnabled(en);
			showAddPanel.setEnabled(en);
		}
		if(mainPanel != null) {
			mainPanel.setEnabled(en);
			generateGUI();
		}
		setEnabled(en);
	}
	
}
