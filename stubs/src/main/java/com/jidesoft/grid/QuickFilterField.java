// Stand-in for JIDE Grids: a search field that filters as the user types. Each change of the text
// calls applyFilter with it; getFilter passes the values that contain the text (with * and ?
// wildcards when enabled), ignoring case.
package com.jidesoft.grid;

import com.jidesoft.filter.Filter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.regex.Pattern;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class QuickFilterField extends JPanel {
    private final JTextField textField = new JTextField(12);
    private boolean wildcardEnabled;
    private String hintText;

    public QuickFilterField() {
        super(new BorderLayout());
        add(textField, BorderLayout.CENTER);
        textField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                applyFilter(textField.getText());
            }

            public void removeUpdate(DocumentEvent e) {
                applyFilter(textField.getText());
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });
    }

    public JTextField getTextField() {
        return textField;
    }

    public String getSearchingText() {
        return textField.getText();
    }

    public void setSearchingText(String text) {
        textField.setText(text);
    }

    public boolean isWildcardEnabled() {
        return wildcardEnabled;
    }

    public void setWildcardEnabled(boolean wildcardEnabled) {
        this.wildcardEnabled = wildcardEnabled;
    }

    public String getHintText() {
        return hintText;
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
        // In this stub the hint is only a tool tip, unlike JIDE, which shows it inside the field
        // while it is empty.
        textField.setToolTipText(hintText);
    }

    /** The width of its columns at the least: a tool bar short of room does not squeeze it. */
    @Override
    public Dimension getMinimumSize() {
        return isMinimumSizeSet() ? super.getMinimumSize() : getPreferredSize();
    }

    /** Applies the filter text; subclasses filter their views here. */
    public void applyFilter(String text) {
    }

    /** A filter that passes the values containing the current text. */
    public Filter<String> getFilter() {
        String text = textField.getText();
        String regex = wildcardEnabled
            ? Pattern.quote(text).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q")
            : Pattern.quote(text);
        Pattern p = Pattern.compile(".*" + regex + ".*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return value -> value == null || !p.matcher(value).matches();
    }
}
