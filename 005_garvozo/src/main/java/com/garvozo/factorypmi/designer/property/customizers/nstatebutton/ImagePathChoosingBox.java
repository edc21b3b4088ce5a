/*
 * A text field plus a folder-icon button that together edit an image path and report every edit of
 * it as a ChangeEvent. Pressing the button opens the chooser seeded with the current text and
 * writes its result back into the field. That write, typing in the field, and setPath all reach
 * the field's document, whose insert and remove callbacks call fireChangeEvent for each registered
 * ChangeListener. Each constructor runs initComponents before addComponents, because the layout
 * step adds the components that the first step creates.
 */
package com.garvozo.factorypmi.designer.property.customizers.nstatebutton;

import com.garvozo.ignition.client.util.gui.tablelayout.TableLayout;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.tools.ImageBrowser;
import com.garvozo.ignition.designer.gui.tools.ImageChooser;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.text.Document;

public class ImagePathChoosingBox extends JPanel implements ActionListener, DocumentListener {
	private JTextField pathField;
	private JButton openBrowserButton;
	private ImageChooser imageChooser;
	private EventListenerList listenerList = new EventListenerList();

	public ImagePathChoosingBox(Dialog dialog) {
		imageChooser = new ImageChooser(dialog);
		initComponents();
		addComponents();
	}

	public ImagePathChoosingBox(Frame frame) {
		imageChooser = new ImageChooser(frame);
		initComponents();
		addComponents();
	}

	/**
	 * This will only handle the ImageBrowser open button.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// The cast holds because the button is the only component this panel is registered on as
		// an action listener.
		JButton source = (JButton) e.getSource();

		if (source == openBrowserButton) {
			// The current text is passed in so the chooser can start from the existing path.
			String imagePath = imageChooser.choosePath(pathField.getText());
			// Replacing the text goes through the document listener, so listeners are notified;
			// replacing non-empty text can arrive as a removal followed by an insertion, which
			// gives two events.
			pathField.setText(imagePath);
		}
	}
	
	public ImageBrowser getImageBrowser() {
		if(imageChooser != null)
			return imageChooser.getImageBrowser();
		else
			return null;
	}

	synchronized public void addChangeListener(ChangeListener l) {
		listenerList.add(ChangeListener.class, l);
	}

	public String getPath() {
		return pathField.getText();
	}

	synchronized public void removeChangeListener(ChangeListener l) {
		listenerList.remove(ChangeListener.class, l);
	}

	public void setPath(String path) {
		pathField.setText(path);
	}

	private void addComponents() {
		// One row in which the field stretches to the available width and the button keeps its
		// preferred size.
		double size[][] = { { TableLayout.FILL, TableLayout.PREFERRED },
				{ TableLayout.PREFERRED } };

		setLayout(new TableLayout(size));

		add(pathField, "0,0");
		add(openBrowserButton, "1,0");
	}

	private void fireChangeEvent() {
		// The array holds pairs, a listener class at each even index and the listener right after
		// it, hence the step of two.
		Object[] listeners = listenerList.getListenerList();
		ChangeEvent event = null;

		// Process the listeners last to first
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ChangeListener.class) {
				if (event == null) {
					// The event is created only once a ChangeListener is found, and that one
					// instance is passed to all of them.
					event = new ChangeEvent(this);
				}

				((ChangeListener) listeners[i + 1]).stateChanged(event);
			}
		}
	}

	private void initComponents() {
		pathField = new JTextField();
		pathField.getDocument().addDocumentListener(this);

		openBrowserButton = new JButton(IconUtil.getIcon("folder_view",
				IconUtil.S_16));
		openBrowserButton.addActionListener(this);
		openBrowserButton.setBorder(BorderFactory.createEmptyBorder());
		openBrowserButton.setBackground(getBackground());
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		Document d = e.getDocument();
		if (d == pathField.getDocument()) {
			fireChangeEvent();
		}
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		Document d = e.getDocument();
		if (d == pathField.getDocument()) {
			fireChangeEvent();
		}

	}

	/**
	 * Attribute changes leave the path text as it is, so they raise no event.
	 */
	@Override
	public void changedUpdate(DocumentEvent e) {

	}
	
	public ImageChooser getImageChooser() {
		return imageChooser;
	}

}
