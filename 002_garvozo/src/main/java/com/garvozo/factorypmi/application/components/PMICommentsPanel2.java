/*
 * Shows a scrollable list of notes read from a dataset, each drawn as a header block beside or
 * above a read-only wrapped text area, with sticky rows listed first and an expandable form at the
 * top for writing a new note. setData stores the dataset and calls generateGUI, which maps dataset
 * columns through SchemaMapper and calls addNote for each row to append a CommentMetaView and
 * JTextArea pair to the ScrollerPanel; CommentLayout then positions them. Slot 0 of that panel
 * holds either the collapsed "add" button or the open AddNotePanel, and the children after it
 * alternate header, text, header, text. Inserts, deletes and un-sticks run as gateway queries
 * unless a matching extension function is defined, and each then refreshes the "data" binding so
 * the new rows come back through setData. Attachment downloads run on a worker thread and hand
 * their result back to the event thread.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.components.util.LabelButton;
import com.garvozo.factorypmi.application.components.util.MutableDateFormat;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.factorypmi.application.script.builtin.FPMIDBUtilities;
import com.garvozo.factorypmi.application.script.builtin.FPMIFileUtilities;
import com.garvozo.factorypmi.application.script.builtin.SecurityUtilities;
import com.garvozo.factorypmi.application.script.builtin.VisionNetUtilities;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.messages.RunPrepStmtMessage;
import com.garvozo.ignition.client.gateway_interface.messages.RunUpdateQueryMessage;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.script.ClientFileUtilities;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.builtin.FileUtilities;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.vision.api.client.components.model.AbstractVisionScrollPane;
import com.garvozo.vision.api.client.components.model.DesignerInitializable;
import com.garvozo.vision.api.client.components.model.EnabledEx;
import com.garvozo.vision.api.client.components.model.ExtensibleComponent;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;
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
import java.util.UUID;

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
 * Hides the inherited "enabled" and "antialias" properties; enabling is handled through
 * componentEnabled and evaluateEnabled instead.
 */
@PropertyAmendments(
	removals = {
		@PropRemoved(value="enabled"),
		@PropRemoved(value="antialias")
	},
	renames = {}
)
public class PMICommentsPanel2 extends AbstractVisionScrollPane implements DesignerInitializable, TouchscreenMouseListener.TouchscreenEnabledComponent, EnabledEx, LocaleListener, ExtensibleComponent {
	// Values for displayMode: in horizontal mode each header sits to the left of its note text,
	// and in vertical mode it sits above it.
	public static final int DISPLAY_HORIZONTAL = 0;
	public static final int DISPLAY_VERTICAL = 1;
	
	// Tooltip for an attachment label while idle; it is swapped for the "Downloading..." text
	// while a download is running and restored afterwards.
	public static final String ATTACHMENT_LABEL_TOOLTIP_TEXT1 = "Download Attachment";
	public static final String ATTACHMENT_LABEL_TOOLTIP_TEXT2 = "Downloading...";
	public static final String DELETE_LABEL_TOOLTIP_TEXT = "Delete this note";
	
	public static final String DELETE_TEXT = "delete";
	public static final String UNSTICK_TEXT = "unstick";
	public static final String UNSTICK_TOOLTIP_TEXT = "\"Un-Stick\" this note";
	
	// The note Id is formatted in with %d, so only an integer can appear in the statement.
	private static final String deleteQuery = "DELETE FROM Notes WHERE Id=%d";
	
	private static final String unstickQuery = "UPDATE Notes SET Sticky=0 WHERE Id=%d";
	
	// Returns the attachment bytes of a single note; Downloader reads only the first column of the
	// first row.
	private static final String getAttachmentQuery = "SELECT Attachment FROM Notes WHERE Id=%d";
	
	// The username is formatted into %s after its single quotes are doubled, and the four ?
	// placeholders take the note text, attachment bytes, file name and a 1/0 sticky flag, in that
	// order.
	private static final String insertQuery1 = "INSERT INTO "+
			"Notes (Note, WhoId, TStamp, Attachment, Filename, Sticky) "+
			"VALUES (?, (SELECT Id FROM Users WHERE Username='%s'), "+
			"CURRENT_TIMESTAMP, ?, ?, ?)";
	
	// Links a newly inserted note Id to this component's componentUuid; it runs only when the
	// first insert returns a generated key.
	private static final String insertQuery2 = "INSERT INTO "+
			"ItemNotes (AccountId, NoteId) "+
			"VALUES ('%s', %d)";
	
	// Scrollable container holding the add-note slot at index 0 followed by header/text pairs;
	// CommentLayout depends on that ordering.
	private ScrollerPanel mainPanel;
	
	private Dataset data;
	// Sample dataset shared by all instances and built on the first call to getExampleData.
	private static Dataset exampleData;
	
	private String datasource = "";
	private String addNoteText = "Add Note";
	private String cancelText = "Cancel";
	private String stickyText = "Sticky?";
	private String attachText = "Attach a file";
	private boolean attachmentsEnabled = true;
	private boolean skipAudit = true;
	// Pattern used for the timestamp line in each header; CommentMetaView.localeChanged updates
	// its locale and reformats the date.
	private MutableDateFormat dateFormat = new MutableDateFormat("MMM d, yy h:mm a");
	private Color stickyHeaderColor = new Color(221,231,245), 
	stickyNoteColor = Color.yellow, 
	headersColor = new Color(221,231,245), 
	noteColor = Color.white, 
	addNoteColor = new Color(150,150,150);
	// Used by CommentLayout both as the outer margin around everything and as the gap between rows
	// and between a header and its text.
	private int padding = 5;
	// Largest attachment in bytes that the attach button accepts; zero or a negative value turns
	// the size check off.
	private long maxAttachmentSize = 0;
	// Any value other than DISPLAY_VERTICAL lays notes out horizontally.
	private int displayMode = DISPLAY_HORIZONTAL;
	
	// Collapsed form of the add-note slot, holding only expandButton; it is put back into slot 0
	// by collapseAddNote.
	private JPanel showAddPanel;
	private LabelButton expandButton;
	// Non-null only while the add form is open; touchscreen editing and the newNoteText property
	// depend on this.
	private AddNotePanel addPanel;
	// Holds the CommentMetaView most recently built by addNote, so after generateGUI it refers to
	// the last row shown.
	private CommentMetaView headers;
	
	protected int touchscreenMode = 1;
	
	private Map<String, ExtensionFunction> extensionFunctions = null;
	// Random per instance, so notes inserted from different component instances are linked to
	// different AccountId values in ItemNotes.
	private UUID componentUuid = UUID.randomUUID();
	private final LoggerEx log = VisionModule.getLogger("Components.PMICommentsPanel2");
	
	public PMICommentsPanel2(){
		// Horizontal scrolling is turned off because ScrollerPanel tracks the viewport width and
		// lets the note text wrap instead.
		setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

		setBorder(null);
		
		// Must run before the viewport is made transparent, because it is initComponents that
		// installs mainPanel as the viewport view.
		initComponents();
		
		setOpaque(false);
		getViewport().setOpaque(false);
		setPreferredSize(new Dimension(550,200));
	}
	
	protected void initComponents() {
		showAddPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
		showAddPanel.setBorder(BorderFactory.createLineBorder(addNoteColor, 1));
		// Clicking the collapsed button opens a new AddNotePanel in slot 0, replacing the button.
		// Text typed into an earlier, cancelled form is not carried over.
		expandButton = new LabelButton("<html><i>"+addNoteText,
				new ImageIcon(getClass().getResource("images/add2.png")),
				SwingConstants.LEFT) {
			@Override
			public void doAction() {
				addPanel = new AddNotePanel();
				PMICommentsPanel2.this.mainPanel.remove(0);
				PMICommentsPanel2.this.mainPanel.add(addPanel, 0);
				
				// Revalidation makes CommentLayout recompute the height of slot 0, since the open
				// form is taller than the button.
				PMICommentsPanel2.this.mainPanel.revalidate();
			}
		};
		expandButton.setBorder(new EmptyBorder(2,2,2,2));
		showAddPanel.add(expandButton);
		
		mainPanel = new ScrollerPanel();
		
		mainPanel.add(showAddPanel);
		
		setViewportView(mainPanel);
	}
	
	
	// Pushes the new font onto headers and note text that already exist, then rebuilds every row
	// anyway so newly made components use it too. The null check covers calls that arrive before
	// initComponents has built mainPanel.
	@Override
	public void setFont(Font f) {
		super.setFont(f);
		
		if (mainPanel != null) {
			for (Component c : mainPanel.getComponents()) {
				// The comparison uses the exact class, so subclasses of JTextArea or
				// CommentMetaView would be skipped.
				if (c.getClass().equals(CommentMetaView.class)) {
					CommentMetaView meta = (CommentMetaView)c;
					if (meta.dateLabel != null)
						meta.dateLabel.setFont(f);
					
					if (meta.userNameLabel != null)
						meta.userNameLabel.setFont(f);
					
					if (meta.deleteLabel != null)
						meta.deleteLabel.setFont(f.deriveFont(Font.ITALIC));
				} else if (c.getClass().equals(JTextArea.class)) {
					c.setFont(f);
				}
			}
			generateGUI();
		}
	}
	
	/** {@inheritDoc} */
	public void initialize()
	{
		// Designer hook that fills the component with the static sample rows so it shows content
		// while it is being edited.
		setData(getExampleData());
	}
	
	// Re-translates every visible label: the collapsed button, the open add form if there is one,
	// and each note header.
	public void localeChanged(Locale newLocale)
	{
		expandButton.setText("<html><i>"+getAddNoteText());
		
		if (addPanel != null) {
			addPanel.addButton.setText(getAddNoteText());
			addPanel.cancelButton.setText(getCancelText());
			addPanel.stickyBox.setText(getStickyText());
			addPanel.attachButton.setText("<html><i>"+getAttachText());
			addPanel.removeButton.setText("<HTML>&nbsp;&nbsp;<I><U>"+TranslationUtils.t(this, DELETE_TEXT));
		}
		
		// headers is also one of the mainPanel children, so that view is updated again by the loop
		// below.
		if (headers != null)
			headers.localeChanged(newLocale);
		
		if (mainPanel != null) {
			for (Component c : mainPanel.getComponents()) {
				if (c.getClass().equals(CommentMetaView.class)) {
					CommentMetaView meta = (CommentMetaView)c;
					meta.localeChanged(newLocale);
				}
			}
		}
		
		super.localeChanged(newLocale);
	}
	
	// When an "insertNote" extension is defined, it receives the text, path and sticky flag and
	// does the whole insert itself. Otherwise the file is read into bytes, the note row is
	// inserted with a prepared statement that returns generated keys, and the new Id is linked in
	// ItemNotes. An unreadable file shows an error and returns before the refresh and collapse, so
	// the form stays open with its text.
	private void addNewNote(String note, String filePath, boolean sticky){
		if (ExtensionFunction.isDefined(this, "insertNote")) {
			ExtensionFunction.invoke(this, log, "insertNote", Void.class, null, new Object[] { note, filePath, sticky });
		} else {
			byte[] byteData = null;
			String filename = null;
			
			if (filePath != null){
				File file = new File(filePath);
				if (!file.exists() || !file.canRead()){
					ErrorUtil.showError("<HTML>" + TranslationUtils.t(this, "Cannot read file") + "<BR>" + filePath);
					return;
				}
				
				try {
					filename = file.getName();
					byteData = FileUtilities.readFileAsBytes(filePath);
				} catch (Exception e) {
					ErrorUtil.showError(e);
					return;
				}
			}
			
			// insertQuery2 is a non-blank constant, so generated keys are always requested.
			boolean getId = StringUtils.isNotBlank(insertQuery2);
			
			String query = String.format(insertQuery1, StringUtils.replace(SecurityUtilities.getUsername(), "'", "''"));
			
			Integer id = null;
			try {
				Object[] arguments;
				
				// With attachments switched off, the attachment bytes and file name are sent as
				// null even if a file was chosen while the form was open.
				if (attachmentsEnabled)
					arguments = new Object[]{note, byteData, filename, sticky ? 1 : 0};
				else 
					arguments = new Object[]{note, null, null, sticky ? 1 : 0};
				
				RunPrepStmtMessage message = new RunPrepStmtMessage(query)
					.database(datasource)
					.getIds(getId)
					.queryArgs(arguments)
					.skipAudit(skipAudit);
				Dataset ds = (Dataset)GatewayConnectionManager.getInstance().getGatewayInterface().sendMessage(message);
				// The generated key is read from the first cell of the returned dataset. An empty
				// result leaves id null, which skips the ItemNotes link below.
				if (getId)
					id = ds.getRowCount() > 0 ? (Integer) ds.getValueAt(0, 0) : null;
			}
			catch (Exception ex){
				ErrorUtil.showError(TranslationUtils.t(this, "Error inserting new note"), ex);
			}
			// The link query runs only when the insert produced a non-negative Id; insert errors
			// have already been reported above and leave id null.
			if (getId && id != null && id > -1){
				query = String.format(insertQuery2, componentUuid.toString(), id);
				try {
					GatewayConnectionManager.getInstance().getGatewayInterface().sendMessage(new RunUpdateQueryMessage(query).database(datasource).skipAudit(skipAudit));
				}
				catch (Exception ex){
					ErrorUtil.showError(TranslationUtils.t(this, "Error inserting new note") + " (query #2).", ex);
				}
			}
		}
		
		// Re-runs the binding of the "data" property, so the new note appears through setData and
		// generateGUI rather than being added here.
		FPMIDBUtilities.refresh(this, "data");
		
		collapseAddNote();
	}
	
	// Puts the collapsed button back into slot 0 and clears addPanel, which turns off touchscreen
	// editing and makes getNewNoteText return an empty string.
	private void collapseAddNote() {
		mainPanel.remove(0);
		mainPanel.add(showAddPanel, 0);
		
		mainPanel.revalidate();
		addPanel = null;
	}
	
	// Rebuilds every note row from data while leaving slot 0 in place, so an open add form keeps
	// its text across refreshes. When data is null, only slot 0 remains.
	protected void generateGUI(){
		int comp;
		
		// The scroll position is saved before the rows are removed, because removing them can
		// shrink the view and clamp the scrollbar.
		final int oldPosition = getVerticalScrollBar().getValue();
		// Counting down from the end to index 1 leaves the add-note slot at index 0 untouched.
		for (comp = mainPanel.getComponentCount()-1; comp >= 1; comp--){
			mainPanel.remove(comp);
		}
		
		if (data != null) {
			SchemaMapper map = new SchemaMapper(data, isAttachmentsEnabled());
			
			// If any required column cannot be mapped, no rows are shown and the collected mapping
			// messages are displayed instead.
			if (map.isValid()) {
				
				//First, find all sticky notes.
				for (int r = 0; r < data.getRowCount(); r++) {
					Boolean sticky = map.getBool(r, Column.IsSticky);
					
					// Two passes over the rows put all sticky notes above all others, while each
					// group keeps its dataset order. For example, stickies at rows 3 and 0 are
					// shown as row 0, then row 3, followed by the remaining rows.
					if (sticky) {
						Integer id = map.getInt(r, Column.Id);
						String username = map.getString(r, Column.Username);
						Date timestamp = map.getDate(r, Column.Timestamp);
						String filename = map.getString(r, Column.Filename);
						String noteStr = map.getString(r, Column.NoteText);
						
						addNote(id, username, timestamp, filename, noteStr, true);
					}
				}
				
				//Then non-sticky notes
				for (int r = 0; r < data.getRowCount(); r++) {
					Boolean sticky = map.getBool(r, Column.IsSticky);
					
					if (!sticky) {
						Integer id = map.getInt(r, Column.Id);
						String username = map.getString(r, Column.Username);
						Date timestamp = map.getDate(r, Column.Timestamp);
						String filename = map.getString(r, Column.Filename);
						String noteStr = map.getString(r, Column.NoteText);
						
						addNote(id, username, timestamp, filename, noteStr, sticky);
					}
				}
			}
			else {
				ErrorUtil.showError(map.getErrorMessage() + "\n\n" + "Table must have the following columns:" + "Id, Username, Timestamp, NoteText, AttachmentName, IsSticky");
			}
		}
		
		mainPanel.revalidate();
		revalidate();
		repaint();
		
		// Restoring the scroll position is deferred to a later event so that it runs after the
		// revalidated layout has resized the view.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				getVerticalScrollBar().setValue(oldPosition);
			}
		});
	}
	
	// Appends one header and its text area in that order, which keeps the alternating header/text
	// pattern that CommentLayout reads by index.
	private void addNote(int id, String username, Date timestamp, String filename, String noteStr, Boolean sticky) {
		headers = new CommentMetaView(id, username, timestamp, filename, sticky);
		headers.setBackground(sticky ? stickyHeaderColor : headersColor);
		// The text area is not editable, wraps at word boundaries, and gets a border in its own
		// background color, so it reads as a colored block with a 2px inset.
		JTextArea note = new JTextArea(noteStr);
		note.setBackground(sticky ? stickyNoteColor : noteColor);
		note.setForeground(getForeground());
		note.setLineWrap(true);
		note.setWrapStyleWord(true);
		note.setEditable(false);
		note.setBorder(new MatteBorder(2, 2, 2, 2, sticky ? stickyNoteColor : noteColor));
		note.setFont(getFont());
		
		// Header actions follow mainPanel's enabled state, which evaluateEnabled sets before it
		// calls generateGUI.
		if (headers.attachmentLabel != null)
			headers.attachmentLabel.setEnabled(mainPanel.isEnabled());
		
		if (headers.deleteLabel != null)
			headers.deleteLabel.setEnabled(mainPanel.isEnabled());
		
		mainPanel.add(headers);
		mainPanel.add(note);
	}
	

	
	public Map<String, ExtensionFunction> getExtensionFunctions() {
		return extensionFunctions;
	}
	
	public void setExtensionFunctions(Map<String, ExtensionFunction> map) {
		this.extensionFunctions = map;
	}
	
	// Logical columns, declared in the order used by the index fallback: Id 0, Username 1,
	// Timestamp 2, Filename 3, NoteText 4, IsSticky 5.
	private static enum Column {
		Id("id"),
		Username("username", "user", "name"),
		Timestamp("timestamp", "tstamp"),
		Filename("filename", "attachment", "attachmentname", "attachmentfilename", "attatchmentfilename"),
		NoteText("note", "text", "notetext", "notebody", "comment"),
		IsSticky("issticky", "sticky", "stick")
		
		;
		
		String aliases[];
		Column(String... aliases){
			this.aliases = aliases;
		}
		
		/**
		 * The dataset name is lowercased before comparison, so matching ignores case and every
		 * alias has to be written in lowercase.
		 */
		public boolean acceptableName(String colName) {
			colName = colName.toLowerCase();
			
			for (String s : aliases) {
				if (s.equals(colName))
					return true;
			}
			return false;
		}
		
		/**
		 * Id and IsSticky accept any numeric type, Timestamp accepts Date and its subclasses, and
		 * the text columns accept only String exactly.
		 */
		public boolean acceptableType(Class<?> type) {
			switch(this) {
			case Id:
			case IsSticky:
				return TypeUtilities.isNumber(type);
			case Timestamp:
				return Date.class.isAssignableFrom(type);
			default:
				return type == String.class;
			}
		}
	}
	
	// Resolves each Column to a dataset column index, first by name and then by position, and
	// gives typed access to cell values. The getters depend on a complete map, so they are only
	// used after isValid returns true.
	private static class SchemaMapper {
		Dataset data;
		boolean attachmentsEnabled;
		Map<Column, Integer> map = new EnumMap<Column, Integer>(Column.class);
		boolean valid;
		StringBuilder errorMessage = new StringBuilder();
		
		public SchemaMapper(Dataset data, boolean attachmentsEnabled) {
			this.data = data;
			this.attachmentsEnabled = attachmentsEnabled;
			
			// This local shadows the field and is copied into it at the end. The loop stops at the
			// first column that cannot be mapped, so later columns are left unmapped.
			boolean valid = true;
			
			for (Column col : Column.values()) {
				// With attachments switched off, Filename is not required and getString returns
				// null for it.
				if (col == Column.Filename && !attachmentsEnabled)
					continue;
				
				int c = find(col);
				if (c == -1) {
					valid = false;
					break;
				}
				else {
					map.put(col, c);
				}
			}
			
			this.valid = valid;
		}
		
		public boolean isValid() {
			return valid;
		}
		
		/**
		 * Each getter coerces the cell to the requested type with TypeUtilities.coerce, so a
		 * numeric Id column can still be read as Integer.
		 */
		public String getString(int row, Column col) {
			if (col == Column.Filename && !attachmentsEnabled)
				return null;
			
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
		
		/**
		 * Tries name matching first and falls back to position. On success, messages from earlier
		 * failed attempts for this column are discarded. An index already claimed by another
		 * Column is refused, so two logical columns never share one dataset column.
		 */
		private int find(Column col) {
			int c = findByName(col);
			
			if (c == -1)
				c = findByIndex(col);
			
			if (c != -1) {
				errorMessage = new StringBuilder();
				
				if (map.containsValue(c)) {
					errorMessage.append(String.format("Column '%s' mapped to an already assigned index, %d.", col, c));
					return -1;
				}
			}
			
			return c;
		}
		
		/**
		 * Maps a Column to the dataset index equal to its ordinal when that index exists and holds
		 * an acceptable type. For example, an unnamed Date column at index 2 becomes Timestamp.
		 */
		private int findByIndex(Column col) {
			int c = col.ordinal();
			
			if (c < data.getColumnCount()) {
				if (col.acceptableType(data.getColumnType(c)))
					return c;
				else
					errorMessage.append(String.format("Could not map '%s' to index %d: incorrect datatype %s.", col, c, data.getColumnType(c)));
			}
			else {
				errorMessage.append(String.format("Could not map '%s' to index %d: index out of bounds.", col, c));
			}
			
			return -1;
		}
		
		/**
		 * Returns the first column whose name is an alias and whose type fits. A matching name
		 * with the wrong type is recorded, and the search carries on to later columns.
		 */
		private int findByName(Column col) { 
			boolean nameFound = false;
			
			for (int c = 0; c < data.getColumnCount(); c++) {
				boolean acceptableName = col.acceptableName(data.getColumnName(c));
				boolean acceptableType = col.acceptableType(data.getColumnType(c));
				
				if (acceptableName) {
					nameFound = true;
					if (acceptableType)
						return c;
					else
						errorMessage.append(String.format("Column '%s' found, incorrect datatype '%s'. ", col, data.getColumnType(c)));
				}
			}
			
			if (!nameFound)
				errorMessage.append(String.format("Column '%s' not found by name. ", col));
			
			return -1;
		}
		
		public String getErrorMessage() {
			return errorMessage.toString();
		}
		
		
	}
	
	public Dataset getData() {
		return data;
	}

	// Rebuilds the view before firing the change, so listeners see the new rows already laid out.
	// Refreshes started by inserts, deletes and un-sticks arrive through this method.
	public void setData(Dataset data) {
		Dataset old = this.data;
		this.data = data;
		generateGUI();
		firePropertyChange("data", old, data);
	}
	
	// The open add-note form: a multi-line editor, an optional attachment row, a sticky checkbox
	// and add and cancel buttons, arranged with MigLayout.
	private class AddNotePanel extends JPanel implements ActionListener{
		JTextArea note;
		JButton addButton, cancelButton;
		JLabel attachButton, removeButton;
		JPanel filePanel;
		JCheckBox stickyBox;
		String filePath = null;
		
		AddNotePanel() {
			super(null);
			this.setBorder(BorderFactory.createLineBorder(addNoteColor, 1));
			note = new JTextArea(3,10);
			note.setLineWrap(true);
			note.setWrapStyleWord(true);
			JScrollPane noteScroll = new JScrollPane(note);
			noteScroll.setBorder(BorderFactory.createCompoundBorder(new EmptyBorder(4, 4, 0, 4), noteScroll.getBorder()));
			// Lets touchscreen input edit the note; the component reports "newNoteText" as the
			// property to edit and allows it only while this form is open.
			note.addMouseListener(new TouchscreenMouseListener(PMICommentsPanel2.this));
			
			// Opens a file dialog. A cancelled dialog passes null to setFilePath, which clears the
			// choice, and a file over maxAttachmentSize shows a warning and keeps the previous
			// choice.
			attachButton = new LabelButton("<html><i>"+TranslationUtils.t(PMICommentsPanel2.this, attachText), new ImageIcon(getClass().getResource("images/paperclip.png")), SwingConstants.LEFT) {
				@Override
				public void doAction() {
					String filename = FPMIFileUtilities.openFile(PMICommentsPanel2.this, null);
					if (filename != null){
						long fileSize = new File(filename).length();
						if (maxAttachmentSize > 0 && fileSize > maxAttachmentSize) {
							ErrorUtil.showWarning(TranslationUtils.t(this, "File too large"));
							return;
						}
					}
					setFilePath(filename );
				}
			};
			
			removeButton = new LabelButton("<HTML>&nbsp;&nbsp;<I><U>"+TranslationUtils.t(PMICommentsPanel2.this, DELETE_TEXT)) {
				@Override
				public void doAction() {
					setFilePath(null);
				}
			};
			removeButton.setForeground(Color.blue);
			removeButton.setFont(removeButton.getFont().deriveFont(10.0f));
			
			addButton = new JButton(TranslationUtils.t(PMICommentsPanel2.this, addNoteText));
			addButton.setActionCommand("add");
			addButton.addActionListener(this);
			addButton.setMargin(new Insets(1,2,1,2));
			
			cancelButton = new JButton(TranslationUtils.t(PMICommentsPanel2.this, cancelText));
			cancelButton.setActionCommand("cancel");
			cancelButton.addActionListener(this);
			cancelButton.setMargin(new Insets(1,2,1,2));
			
			stickyBox = new JCheckBox(TranslationUtils.t(PMICommentsPanel2.this, stickyText));
			
			// The attachment row is added to the form only when attachments are enabled at the
			// time the form is built.
			filePanel = new JPanel(new MigLayout("ins 0"));
			filePanel.add(attachButton);
			
			setLayout(new MigLayout("ins 2px,fill"));
			add(new JScrollPane(note), "grow,push,spanx 3,wrap");
			if (isAttachmentsEnabled())
				add(filePanel, "growx,spanx 3,wrap");
			add(stickyBox, "pushx");
			add(addButton);
			add(cancelButton);
		}
		
		/**
		 * A non-empty path replaces the attach button with a path label and a remove link. Null or
		 * an empty string restores the attach button and clears the stored path.
		 */
		private void setFilePath(String filePath){
			if (filePath != null && filePath.length() > 0){
				this.filePath = filePath;
				filePanel.removeAll();
				
				JLabel pathLabel = new JLabel(filePath,
						new ImageIcon(getClass().getResource("images/paperclip.png")),
						SwingConstants.LEFT);
				int prefHeight = pathLabel.getPreferredSize().height;
				// A small fixed preferred and minimum width lets MigLayout shrink a long path
				// label to fit the row instead of widening the form.
				Dimension preferredSize = new Dimension(45, prefHeight);
				pathLabel.setPreferredSize(preferredSize);
				pathLabel.setMinimumSize(preferredSize);
				filePanel.add(pathLabel, "pushx, growx");  
				filePanel.add(removeButton);
			}
			else {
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
		 * Buttons are told apart by the action commands set in the constructor: "cancel" collapses
		 * the form without saving, and "add" saves through addNewNote.
		 */
		public void actionPerformed(ActionEvent e) {
			if (e.getActionCommand().equals("cancel")){
				collapseAddNote();
			}
			else if (e.getActionCommand().equals("add")){
				addNewNote(note.getText(), filePath, stickyBox.isSelected());
			}
		}
		
		
	}
	
	// Header block for one note, stacked vertically: user name, date, and then, where allowed, an
	// attachment link, a delete link and an unstick link.
	private class CommentMetaView extends JPanel implements LocaleListener{
		int id;
		String username;
		Date timestamp;
		String filename;
		boolean sticky;
		
		JLabel attachmentLabel;
		JLabel deleteLabel;
		JLabel userNameLabel;
		JLabel dateLabel;
		JLabel unStickLabel;
		
		Runnable downloader;
		
		CommentMetaView(int id, String username, Date timestamp, String filename, boolean sticky) {
			super(null);
			this.id = id;
			this.username = username;
			this.timestamp = timestamp;
			this.filename = filename;
			this.sticky = sticky;
			this.setOpaque(true);
			
			initComponents();
		}
		
		protected void initComponents() {
			BoxLayout layout = new BoxLayout(this, BoxLayout.Y_AXIS);
			setLayout(layout);
			
			add(Box.createVerticalStrut(2));
			
			add(Box.createVerticalGlue());
			
			add((userNameLabel = createLabel(username, true)));
			// The timestamp is formatted once here, with the locale current at that moment;
			// localeChanged reformats it.
			add((dateLabel = createLabel(dateFormat.format(timestamp), false)));
			
			userNameLabel.setFont(PMICommentsPanel2.this.getFont());
			dateLabel.setFont(PMICommentsPanel2.this.getFont());
			
			// The attachment link appears only when the row has a non-empty file name, which never
			// happens while attachments are disabled because SchemaMapper returns null for it.
			if (filename != null && filename.length() > 0){
				attachmentLabel = new LabelButton(filename, new ImageIcon(getClass().getResource("images/disk_green.png")), SwingConstants.LEFT) {
					@Override
					public void doAction() {
						// A download already in progress makes further clicks do nothing until
						// DownloadDone clears downloader.
						if (downloader == null)
							downloadAttachment();
					}
				};
				
				attachmentLabel.setFont(attachmentLabel.getFont().deriveFont(Font.ITALIC));
				attachmentLabel.setToolTipText(TranslationUtils.t(PMICommentsPanel2.this, ATTACHMENT_LABEL_TOOLTIP_TEXT1));
				attachmentLabel.setBorder(new EmptyBorder(0,2,0,2));
				add(Box.createVerticalStrut(3));
				add(attachmentLabel);
			}
			
			String currentUser = SecurityUtilities.getUsername();
			
			// When a "canDelete" extension is defined, it alone decides whether to show the delete
			// link and defaults to false. Without it, only the note's author sees the link.
			boolean extended = ExtensionFunction.isDefined(PMICommentsPanel2.this, "canDelete");
			//can delete?
			if ((extended && ExtensionFunction.invoke(PMICommentsPanel2.this, log, "canDelete", Boolean.class, false, id)) || 
					(!extended && currentUser != null && currentUser.equals(username))) {
				deleteLabel = new LabelButton("["+TranslationUtils.t(PMICommentsPanel2.this, DELETE_TEXT)+"]") {
					@Override
					public void doAction() {
						deleteNote();
					}
				};
				deleteLabel.setFont(PMICommentsPanel2.this.getFont());
				deleteLabel.setFont(deleteLabel.getFont().deriveFont(Font.ITALIC));
				deleteLabel.setForeground(PMICommentsPanel2.this.getForeground());
				deleteLabel.setToolTipText(TranslationUtils.t(PMICommentsPanel2.this, DELETE_LABEL_TOOLTIP_TEXT));
				deleteLabel.setBorder(new EmptyBorder(0,2,0,2));
				add(Box.createVerticalStrut(3));
				add(deleteLabel);
			}
			
			//can un-stick?
			if (sticky && currentUser != null && currentUser.equals(username)) {
				unStickLabel = new LabelButton("["+TranslationUtils.t(PMICommentsPanel2.this, UNSTICK_TEXT)+"]") {
					@Override
					public void doAction() {
						unStickNote();
					}
				};
				
				unStickLabel.setFont(unStickLabel.getFont().deriveFont(Font.ITALIC));
				unStickLabel.setToolTipText(TranslationUtils.t(PMICommentsPanel2.this, UNSTICK_TOOLTIP_TEXT));
				unStickLabel.setBorder(new EmptyBorder(0,2,0,2));
				add(Box.createVerticalStrut(3));
				add(unStickLabel);
			}
			
			add(Box.createVerticalGlue());
			add(Box.createVerticalStrut(2));
		}
		
		
		/**
		 * An extension "deleteNote" handler runs without asking for confirmation. The built-in
		 * path asks first and refreshes the data even after a failed delete, so the view matches
		 * the database.
		 */
		protected void deleteNote(){
			if (ExtensionFunction.isDefined(PMICommentsPanel2.this, "deleteNote")) {
				ExtensionFunction.invoke(PMICommentsPanel2.this, log, "deleteNote", Void.class, null, id);
				FPMIDBUtilities.refresh(PMICommentsPanel2.this, "data");
			}
			else if(context.getGuiUtil().confirm(TranslationUtils.t(PMICommentsPanel2.this, "Are you sure you want to delete this note?"))){
				String query = String.format(deleteQuery, id);
				try {
					GatewayConnectionManager.getInstance().getGatewayInterface().sendMessage(new RunUpdateQueryMessage(query).database(datasource).skipAudit(skipAudit));
				}
				catch (Exception ex){
					ErrorUtil.showError(TranslationUtils.t(PMICommentsPanel2.this, "Error deleting note."), ex);
				}
				FPMIDBUtilities.refresh(PMICommentsPanel2.this, "data");
			}
		}
		
		/**
		 * Follows the same pattern as deleteNote: an "unstickNote" extension runs without
		 * confirmation, and the built-in path confirms, clears the Sticky flag and refreshes.
		 */
		protected void unStickNote() {
			if (ExtensionFunction.isDefined(PMICommentsPanel2.this, "unstickNote")) {
				ExtensionFunction.invoke(PMICommentsPanel2.this, log, "unstickNote", Void.class, null, id);
				FPMIDBUtilities.refresh(PMICommentsPanel2.this, "data");
			} else if(context.getGuiUtil().confirm(TranslationUtils.t(PMICommentsPanel2.this, "Are you sure you want to unstick this note?"))){
				String query = String.format(unstickQuery, id);
				try {
					GatewayConnectionManager.getInstance().getGatewayInterface().sendMessage(new RunUpdateQueryMessage(query).database(datasource).skipAudit(skipAudit));
				}
				catch (Exception ex){
					ErrorUtil.showError(TranslationUtils.t(PMICommentsPanel2.this, "Error altering note."), ex);
				}
				FPMIDBUtilities.refresh(PMICommentsPanel2.this, "data");
			}
		}
		
		/**
		 * Shows a wait cursor and a "Downloading..." tooltip, then runs the query on a new thread
		 * so the interface stays responsive.
		 */
		protected void downloadAttachment(){
			if (this.downloader == null) {
				attachmentLabel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				attachmentLabel.setToolTipText(TranslationUtils.t(PMICommentsPanel2.this, ATTACHMENT_LABEL_TOOLTIP_TEXT2));

				downloader = new Downloader();
				new Thread(downloader).start();
			}
		}
		
		/**
		 * Runnable for downloading the attachment, which will call the Runnable below on the EDT.
		 *
		 */
		private class Downloader implements Runnable {
			/**
			 * Runs off the event thread. The outcome (bytes, a message or an exception) is passed
			 * to DownloadDone through EventQueue.invokeLater so that dialogs and labels are
			 * touched only on the event thread.
			 */
			public void run() {
				if (ExtensionFunction.isDefined(PMICommentsPanel2.this, "downloadAttachment")) {
					ExtensionFunction.invoke(PMICommentsPanel2.this, log, "downloadAttachment", Void.class, null, CommentMetaView.this.id);
				}
				else {
					String query = String.format(getAttachmentQuery, CommentMetaView.this.id);
					byte[] data = null;
					String errMsg = null;
					Exception ex = null;
					try {
						Dataset ds = GatewayConnectionManager.getInstance().getGatewayInterface().runQuery(query, datasource);
						if (ds.getRowCount() > 0) {
							Object dataObj = ds.getValueAt(0, 0);
							
							// A missing row and a value that is not a byte array, including a NULL
							// attachment, both produce the same "No attachment data found."
							// message.
							if (dataObj instanceof byte[]) 
								data = (byte[])dataObj;
							else 
								errMsg = TranslationUtils.t(PMICommentsPanel2.this, "No attachment data found.");
						}
						else 
							errMsg = TranslationUtils.t(PMICommentsPanel2.this, "No attachment data found.");
						
					}
					catch (Exception e){
						ex = e;
					}
					DownloadDone done = new DownloadDone(data, errMsg, ex);
					EventQueue.invokeLater(done);
				}
			}
		}
		
		/**
		 * Runnable that the Downloader executes on the EDT when the data has 
		 * been loaded from the database (or failed to do so). Will either 
		 * save the attachment to disk or display an error.
		 *
		 */
		private class DownloadDone implements Runnable {
			byte data[];
			String errMsg;
			Exception ex;
			
			DownloadDone(byte[] data, String msg, Exception ex) {
				this.data = data;
				this.errMsg = msg;
				this.ex = ex;
			}
			
			/**
			 * An exception is reported first, then a message, and only then are bytes saved. In
			 * every case downloader is cleared and the label's cursor and tooltip are restored so
			 * it can be clicked again.
			 */
			public void run() {
				if (ex != null) 
					ErrorUtil.showError(TranslationUtils.t(PMICommentsPanel2.this, "Error downloading attachment."), ex);
				else if (errMsg != null) 
					ErrorUtil.showError(errMsg);
				else if (data != null)
					saveFile();
				
				downloader = null;
				attachmentLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				attachmentLabel.setToolTipText(TranslationUtils.t(PMICommentsPanel2.this, ATTACHMENT_LABEL_TOOLTIP_TEXT1));
				
			}
			
			@SuppressWarnings("unused")
			private void openFile(){
				String ext = "unk";
				if (filename.lastIndexOf(".") > -1)
					ext = filename.substring(filename.lastIndexOf("."));
				
				try {
					File file = File.createTempFile("ign", "." + ext);
					file.deleteOnExit();
					FileUtils.writeByteArrayToFile(file, data); //throws IOException
					
					VisionNetUtilities.openURL("file://" + file.getAbsolutePath());
				}
				catch (IOException e) {
					ErrorUtil.showError(TranslationUtils.t(PMICommentsPanel2.this, "Error opening attachment."), e);
				}
			}
			
			/**
			 * Offers a save dialog with the attachment name as the suggested file and its
			 * extension as the filter; the file is written only when a non-empty path comes back.
			 */
			private void saveFile(){
				String path = FPMIFileUtilities.saveToFile(PMICommentsPanel2.this, 
						filename, 
						FilenameUtils.getExtension(filename),
						null,
						new ClientFileUtilities.CharFileWritingTask() {
							public void writeToFile(File file) throws IOException {
								FileOutputStream fw = new FileOutputStream(file);
								try {
									fw.write(data);
								}
								finally {
									fw.close();
								}
							}
							
						
							public void writeToFile(Writer fw) throws IOException {

							}
						});
				if (path != null && path.length() > 0)
					FileUtilities.writeFile(path, data);
			}
		}
		
		/**
		 * Creates a label for the comment meta-data block with consistent appearance.
		 * 
		 * @param text The label text
		 * @param bold Whether or not the font is bold
		 */
		private JLabel createLabel(String text, boolean bold) {
			JLabel label = new JLabel(text);
			if (bold)
				label.setFont(label.getFont().deriveFont(Font.BOLD));
			label.setBorder(new EmptyBorder(0,2,0,2));
			label.setForeground(PMICommentsPanel2.this.getForeground());
			return label;
		}

		/**
		 * Re-translates the tooltips and link text, and applies the new locale to the shared
		 * dateFormat before reformatting this note's date.
		 */
		public void localeChanged(Locale newLocale) {
			if (attachmentLabel != null)
				attachmentLabel.setToolTipText(TranslationUtils.t(PMICommentsPanel2.this, ATTACHMENT_LABEL_TOOLTIP_TEXT1));
			if (deleteLabel != null) {
				deleteLabel.setToolTipText(TranslationUtils.t(PMICommentsPanel2.this, DELETE_LABEL_TOOLTIP_TEXT));
				deleteLabel.setText("["+TranslationUtils.t(PMICommentsPanel2.this, DELETE_TEXT)+"]");
			}
			if (unStickLabel != null) {
				unStickLabel.setToolTipText(TranslationUtils.t(PMICommentsPanel2.this, UNSTICK_TOOLTIP_TEXT));
				unStickLabel.setText("["+TranslationUtils.t(PMICommentsPanel2.this, UNSTICK_TEXT)+"]");
			}
			
			dateFormat.localeChanged(newLocale);
			dateLabel.setText(dateFormat.format(timestamp));
		}
	}
	
	// Following the viewport's width while not following its height makes the notes wrap to the
	// visible width and scroll vertically; each scroll step moves 20 pixels.
	private class ScrollerPanel extends JPanel implements Scrollable{
		ScrollerPanel() {
			super(new CommentLayout());
			setOpaque(false);
		}
		
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		public int getScrollableUnitIncrement(Rectangle visibleRect,
				int orientation, int direction) {
			return 20;
		}

		public int getScrollableBlockIncrement(Rectangle visibleRect,
				int orientation, int direction) {
			return 20;
		}

		public boolean getScrollableTracksViewportWidth() {
			return true;
		}

		public boolean getScrollableTracksViewportHeight() {
			return false;
		}
	}
	
	// Arranges slot 0 across the top and then each header/text pair below it. Measuring and
	// positioning are combined: minimumLayoutSize sets every child's bounds, and layoutContainer
	// simply calls it.
	private class CommentLayout implements LayoutManager{
		public void addLayoutComponent(String name, Component comp) {}
		public void removeLayoutComponent(Component comp) {}
		
		public Dimension preferredLayoutSize(Container parent) {
			return minimumLayoutSize(parent);
		}
		
		/**
		 * Worked example with padding 5, width 550 and a widest header of 100: the text width is
		 * 550 - 100 - 10 - 5 = 435, and the first row starts at 5 + (height of the add slot) + 5.
		 */
		public Dimension minimumLayoutSize(Container parent) {
			int c, y;
			int outerPad = padding;
			int innerPad = padding;
			
			// A container that has not been sized yet reports width 0, so 200 is used to give the
			// first pass a usable width.
			int width = parent.getWidth();
			if (width <= 0)
				width = 200;
			
			final int numComps = parent.getComponentCount();
			if (numComps < 1)
				return new Dimension(200, 100);
			
			JComponent comp, header, text, addPanel;
			addPanel = (JComponent)parent.getComponent(0);
			
			int headerWidth = 0;
			// Header width is the largest preferred width among all headers (odd indices), so all
			// note texts in horizontal mode line up in one column.
			for (c = 1; c < numComps; c += 2) {
				comp = (JComponent)parent.getComponent(c);
				headerWidth = Math.max(headerWidth, comp.getPreferredSize().width);
			}
			//text gets the rest
			
			if (headerWidth > width)
				width = headerWidth + (outerPad * 2) + innerPad + 10;
			
			int textWidth = (displayMode == DISPLAY_VERTICAL ?
					headerWidth :
						width - headerWidth - (outerPad * 2) - innerPad );
			
			// Each text area is given its target width before its preferred height is read; a
			// wrapping JTextArea uses its current width to work out how many lines it needs.
			for (c = 1; c < numComps; c+=2) {
				text = (JTextArea)parent.getComponent(c+1);
				text.setSize(textWidth, 50);
			}
			
			y = outerPad;
			
			//Layout the add-note expando panel
			int addHeight = addPanel.getPreferredSize().height;
			addPanel.setBounds(outerPad, y, width - 2 * outerPad, addHeight);
			y += addHeight + innerPad; //and pad out
			
			if (displayMode == DISPLAY_VERTICAL) {
				for (c = 1; c < numComps; c+=2) {
					header = (JComponent)parent.getComponent(c);
					text = (JTextArea)parent.getComponent(c+1);
					
					// Vertical mode stacks each header on top of its text, using minimum heights,
					// with a gap of innerPad between pairs.
					header.setBounds(outerPad, y, width, header.getMinimumSize().height);
					text.setBounds(outerPad, y + header.getMinimumSize().height, width, 
							text.getMinimumSize().height);
					
					y += header.getMinimumSize().height + text.getMinimumSize().height + innerPad;
				}
			}
			else { //Horizontal Layout -- Default
				for (c = 1; c < numComps; c+=2) {
					header = (JComponent)parent.getComponent(c);
					text = (JTextArea)parent.getComponent(c+1);

					// In horizontal mode a row is as tall as the taller of its header and its
					// text, and both are stretched to that height.
					int rowHeight = Math.max(header.getPreferredSize().height, text.getPreferredSize().height);

					header.setBounds(outerPad, y, headerWidth, rowHeight);
					text.setBounds(outerPad + headerWidth + innerPad, y, textWidth, rowHeight);

					y += rowHeight + innerPad;
				}
			}
			
			// The returned height includes the trailing innerPad after the last row, and it is
			// what the scroll pane uses to size the scrollable area.
			return new Dimension(width, y);
		}
		
		public void layoutContainer(Container parent) {
			minimumLayoutSize(parent);
		}
	}
	
	/**
	 * @return the datasource
	 */
	public String getDatasource() {
		return datasource;
	}

	/**
	 * @param datasource the datasource to set
	 */
	public void setDatasource(String datasource) {
		// Used for the insert, delete, unstick and attachment queries; a change applies to the
		// next query, with no rebuild.
		this.datasource = datasource;
	}

	/**
	 * @return the headersColor
	 */
	public Color getHeadersColor() {
		return headersColor;
	}

	/**
	 * @param headersColor the headersColor to set
	 */
	public void setHeadersColor(Color headersColor) {
		this.headersColor = headersColor;
		// Each color setter rebuilds every row so the existing headers and texts take on the new
		// color.
		generateGUI();
	}

	/**
	 * @return the noteColor
	 */
	public Color getNoteColor() {
		return noteColor;
	}

	/**
	 * @param noteColor the noteColor to set
	 */
	public void setNoteColor(Color noteColor) {
		this.noteColor = noteColor;
		generateGUI();
	}

	/**
	 * @return the skipAudit
	 */
	public boolean isSkipAudit() {
		return skipAudit;
	}

	/**
	 * @param skipAudit the skipAudit to set
	 */
	public void setSkipAudit(boolean skipAudit) {
		// Passed to each insert, delete and unstick message; the attachment download query does
		// not use it.
		this.skipAudit = skipAudit;
	}

	/**
	 * @return the stickyHeaderColor
	 */
	public Color getStickyHeaderColor() {
		return stickyHeaderColor;
	}

	/**
	 * @param stickyHeaderColor the stickyHeaderColor to set
	 */
	public void setStickyHeaderColor(Color stickyHeaderColor) {
		this.stickyHeaderColor = stickyHeaderColor;
		generateGUI();
	}

	/**
	 * @return the stickyNoteColor
	 */
	public Color getStickyNoteColor() {
		return stickyNoteColor;
	}

	/**
	 * @param stickyNoteColor the stickyNoteColor to set
	 */
	public void setStickyNoteColor(Color stickyNoteColor) {
		this.stickyNoteColor = stickyNoteColor;
		generateGUI();
	}
	
	public int getDisplayMode() {
		return displayMode;
	}
	
	public void setDisplayMode(int displayMode) {
		// Any value other than DISPLAY_VERTICAL gives the horizontal arrangement.
		this.displayMode = displayMode;
		generateGUI();
	}
	
	public boolean isAttachmentsEnabled() {
		return attachmentsEnabled;
	}
	
	public void setAttachmentsEnabled(boolean attachmentsEnabled) {
		// Nothing is rebuilt here: the new value takes effect on the next generateGUI, which
		// changes which columns are required, and on the next add form that is opened.
		this.attachmentsEnabled = attachmentsEnabled;
	}
	
	public int getPadding() {
		return padding;
	}
	
	public void setPadding(int padding) {
		this.padding = padding;
		generateGUI();
	}
	
	// Rebuilding only when data is set skips the work before any rows exist, including calls made
	// while mainPanel is still null.
	@Override
	public void setForeground(Color c) {
		super.setForeground(c);
		if (data != null)
			generateGUI();
	}
	
	public String getDateFormat() {
		return dateFormat.getFormatText();
	}
	
	public void setDateFormat(String formatText) {
		dateFormat.setFormatText(formatText);
		generateGUI();
	}
	
	public String getAddNoteText() {
		return TranslationUtils.t(this, addNoteText);
	}
	
	// Stores the untranslated text; getAddNoteText and localeChanged apply the translation later.
	// The open form and the collapsed button are updated right away with the raw text.
	public void setAddNoteText(String addNoteText) {
		this.addNoteText = addNoteText;
		
		if (addPanel != null)
			addPanel.addButton.setText(addNoteText);
		
		expandButton.setText("<html><i>"+addNoteText);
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
	
	public int getTouchscreenMode() {
		return touchscreenMode;
	}

	public void setTouchscreenMode(int touchscreenMode) {
		this.touchscreenMode = touchscreenMode;
	}

	// Touchscreen editing of the new note uses an alphanumeric keyboard.
	public com.garvozo.factorypmi.application.components.util.TouchscreenMouseListener.KeyboardStyle getTouchscreenStyle() {
		return com.garvozo.factorypmi.application.components.util.TouchscreenMouseListener.KeyboardStyle.Alphanumeric;
	}

	// Editing is offered only while the component is enabled and the add form is open, since only
	// then is there a note editor to receive the text.
	public boolean isTouchscreenEditAllowed() {
		return isEnabled() && addPanel != null;
	}

	public String getTouchscreenPropertyName() {
		return "newNoteText";
	}
	
	// Backs the "newNoteText" property named by getTouchscreenPropertyName. It reads as empty
	// while the form is collapsed, and setting it then has no effect.
	public String getNewNoteText() {
		if (addPanel == null) 
			return "";
		else
			return addPanel.note.getText();
	}
	
	public void setNewNoteText(String s) {
		if (addPanel != null)
			addPanel.note.setText(s);
	}
	
	public long getMaxAttachmentSize() {
		return maxAttachmentSize;
	}
	
	public void setMaxAttachmentSize(long maxAttachmentSize) {
		this.maxAttachmentSize = maxAttachmentSize;
	}
	
	private boolean componentEnabled = true;
	public boolean isComponentEnabled() {
		return componentEnabled;
	}
	
	public void setComponentEnabled(boolean enabled) {
		componentEnabled = enabled;
		evaluateEnabled();
	}
	
	// The component is enabled only when componentEnabled is set and the
	// "vision-disabled-permissions" client property is not TRUE. An open add form is closed, and
	// the rows are rebuilt so addNote copies the new state onto every attachment and delete link.
	public void evaluateEnabled() {
		boolean en = isComponentEnabled() && !Boolean.TRUE.equals(getClientProperty("vision-disabled-permissions"));
		
		if (addPanel != null)
			collapseAddNote();
		
		if (expandButton != null && showAddPanel != null) {
			expandButton.setEnabled(en);
			showAddPanel.setEnabled(en);
		}
		
		if (mainPanel != null) {
			mainPanel.setEnabled(en);
			generateGUI();
		}
		
		setEnabled(en);
	}
	// Builds the designer sample once and caches it in a static field. The array holds one inner
	// array per column (six) with one entry per row (five), and the sample names are chosen so
	// SchemaMapper matches them by name.
	private static Dataset getExampleData(){
		if (exampleData == null) {
			Object[][] data = new Object[6][5];
			String[] colNames = { "ID", "Username", "Timestamp", "NoteText", "AttachmentName", "Sticky" };
			Class<?>[] colTypes = { Integer.class, String.class, Date.class, String.class, String.class, Boolean.class};
			String[] usernames = { "Bob", "Jane", "Bob", "Bob", "Derek"};
			int[] timestampOffsets = { 3194, 1988, 15, 2900, 0};
			String[] comments = {
					"The turbo encabulator is faulting frequently...",
					"It's happening on our shift too. Maybe it's the hydrocoptic marzel veins?",
					"Found it. One of the cardinal gram-meters was unsynchronized. Ordering a new one.",
					"NOTICE: This turbo encabulator is currently offline. Use unit 2 if you need unilateral phase detractors. New cardinal gram-meter on order, should arrive in 6 days.",
					"Can we expedite this? Not having any inverse reactive current is really a becoming a problem, starting to get some sinusoidal deplenaration." };
			Boolean[] sticky = { false, false, false, false, true };

			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_YEAR, -15);

			// Rows are filled from last to first as ids count up, and time advances between them.
			// Starting 15 days back at T, id 0 goes to row 4 at T, id 1 to row 3 at T+3194
			// minutes, id 2 to row 2 at T+5182, id 3 to row 1 at T+5197 and id 4 to row 0 at
			// T+8097, so row 0 is the newest and the only sticky one.
			for (int r = 4, id = 0; r >= 0; r--, id++) {
				data[0][r] = id;
				data[1][r] = usernames[id];
				data[2][r] = cal.getTime();
				data[3][r] = comments[id];
				// Every sample file name is empty, so no attachment links appear in the designer.
				data[4][r] = "";
				data[5][r] = sticky[id];

				cal.add(Calendar.MINUTE, timestampOffsets[id]);
			}


			exampleData = new BasicDataset(colNames, colTypes, data);
		}

		return exampleData;
	}
	
	
}
