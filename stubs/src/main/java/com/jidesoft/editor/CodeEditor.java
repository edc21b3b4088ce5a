// Stand-in for JIDE Code Editor (commercial, not served): a text editor for code. The text lives
// in a text area (the "painter", the surface receiving mouse clicks) inside a scroll pane.
package com.jidesoft.editor;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.Document;

public class CodeEditor extends JPanel {
    private final JTextArea painter = new JTextArea();

    public CodeEditor() {
        super(new BorderLayout());
        painter.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        add(new JScrollPane(painter), BorderLayout.CENTER);
    }

    private final com.jidesoft.editor.marker.MarkerArea markerArea = new com.jidesoft.editor.marker.MarkerArea();

    /** The markers of the editor; its stripe is placed beside the editor. */
    public com.jidesoft.editor.marker.MarkerArea getMarkerArea() {
        return markerArea;
    }

    /** The component the text is drawn on. */
    public JTextArea getPainter() {
        return painter;
    }

    public String getText() {
        return painter.getText();
    }

    public void setText(String text) {
        painter.setText(text);
    }

    public Document getDocument() {
        return painter.getDocument();
    }

    /** Replaces the selected text (inserts at the caret when nothing is selected). */
    public void setSelectedText(String text) {
        painter.replaceSelection(text);
    }

    public String getSelectedText() {
        return painter.getSelectedText();
    }

    public int getCaretPosition() {
        return painter.getCaretPosition();
    }

    public void setCaretPosition(int position) {
        painter.setCaretPosition(position);
    }

    public void setCaretVisible(boolean visible) {
        painter.getCaret().setVisible(visible);
    }

    public boolean isEditable() {
        return painter.isEditable();
    }

    public void setEditable(boolean editable) {
        painter.setEditable(editable);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        painter.setEnabled(enabled);
    }

    @Override
    public void requestFocus() {
        painter.requestFocus();
    }

    @Override
    public boolean requestFocusInWindow() {
        return painter.requestFocusInWindow();
    }
}
