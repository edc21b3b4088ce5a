/*
 * Wraps a JTextArea in a scroll pane and exposes its text, size, wrap, font, colours, cursor and
 * enabled state as component properties. Text set from code and user edits take separate paths.
 * setText marks its own document changes with settingText, and the document listener counts any
 * other change as a user edit. While the area has focus and rejectUpdatesDuringEdit is on,
 * incoming setText values wait in pendingUpdate instead of replacing the user's typing. On focus
 * loss the focus listener either applies the waiting value or publishes the user's text.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.components.border.TranslatableTitledBorder;
import com.garvozo.factorypmi.application.components.util.EventDelegateDispatcher;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.vision.api.client.components.model.AbstractVisionScrollPane;
import com.garvozo.vision.api.client.components.model.EnabledEx;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropRenamed;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;
import com.garvozo.vision.api.client.components.touchscreen.TouchscreenMouseListener;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Locale;

import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A scrollable multi-line text component.
 */
@PropertyAmendments(removals = {
        @PropRemoved("opaque"),
        @PropRemoved("antialias")
},
renames=@PropRenamed(oldName="enabled", newName="componentEnabled"))
public class PMITextArea extends AbstractVisionScrollPane implements TouchscreenMouseListener.TouchscreenEnabledComponent, EnabledEx, LocaleListener {

    // The real editor. It is null until the constructor body assigns it, which is why several
    // setters check for null first.
    private JTextArea textArea;
    protected int touchscreenMode = 1;
    private boolean deferUpdates = true;
    // When true, setText calls that arrive while the inner area owns focus are held back instead
    // of being written.
    protected boolean rejectUpdatesDuringEdit = true;
    // Latest value passed to setText during an edit. It is cleared on focus gain and on any user
    // edit, so a user change throws it away.
    private String pendingUpdate = null;
    // True once the user has changed the document since focus was gained; on focus loss this
    // decides between publishing the text and applying pendingUpdate.
    private boolean userUpdated = false;
    // True only while setText writes the document, so the listener can tell programmatic changes
    // from typing.
    private boolean settingText = false;

    public PMITextArea() {
        super();

        // Making this component opaque is handled by setBackground() and setForeground() on the scrollpane itself.
        // The textArea reports being opaque only when its background is fully opaque.
        textArea = new JTextArea("TextArea", 20, 30) {
            @Override
            public boolean isOpaque() {
                return getBackground() != null && getBackground().getAlpha() == 255;
            }
        };
        // Word-boundary wrapping only takes effect once line wrap is turned on through
        // setLineWrap.
        textArea.setWrapStyleWord(true);
        setViewportView(textArea);

        // Track user edits when the document changes
        textArea.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {}

            public void insertUpdate(DocumentEvent e) {
                // Fires on each insert or removal only when updates are not deferred; otherwise
                // publishing waits for focus loss.
                updated(!isDeferUpdates());
            }

            public void removeUpdate(DocumentEvent e) {
                updated(!isDeferUpdates());
            }

            private void updated(boolean fireChange) {
                // setText replaces the whole document, which produces a removal and an insertion.
                // With settingText set, those changes neither clear pendingUpdate nor count as
                // user edits, but they still fire "text" when updates are not deferred.
                if (!settingText) {
                    pendingUpdate = null;
                    userUpdated = true;
                }
                if (fireChange) {
                    // The old value is a constant placeholder rather than the previous text, so
                    // listeners should read only the new value.
                    firePropertyChange("text", "_not_supported", textArea.getText());
                }
            }
        });

        EventDelegateDispatcher.initializeDispatchers(textArea, this);
        // The listener is given this component, which supplies the mode, keyboard style, edit
        // permission and property name defined below.
        textArea.addMouseListener(new TouchscreenMouseListener(this));
        textArea.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // Applies an outside value that arrived during the edit if the user typed nothing.
                // If the user typed, the held value was already cleared, and the user's text is
                // published instead.
                if (isRejectUpdatesDuringEdit() && pendingUpdate != null && !userUpdated) {
                    // setText runs on a later event-queue turn rather than inside this focus
                    // callback; with the flag on, it still holds the value if the area has focus
                    // again by then.
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            setText(pendingUpdate);
                        }
                    });
                }
                else if (userUpdated) {
                    firePropertyChange("text", "_not_supported", textArea.getText());
                }
            }

            @Override
            public void focusGained(FocusEvent e) {
                // Each edit session starts clean: values queued or edits made before this focus
                // gain are forgotten.
                pendingUpdate = null;
                userUpdated = false;
            }
        });
    }

    protected int cursorCode = Cursor.TEXT_CURSOR;

    @Override
    public int getCursorCode() {
        return cursorCode;
    }

    @Override
    public void setCursorCode(int cursorCode) {
        // Only predefined cursor codes from DEFAULT_CURSOR to MOVE_CURSOR are accepted. Any other
        // value, such as CUSTOM_CURSOR, is ignored and fires no event.
        if ((cursorCode >=Cursor.DEFAULT_CURSOR) && (cursorCode <=Cursor.MOVE_CURSOR)) {
            int old = this.cursorCode;
            this.cursorCode = cursorCode;
            textArea.setCursor(Cursor.getPredefinedCursor(cursorCode));
            firePropertyChange("cursorCode", old, cursorCode);
        }
    }

    @Override
    public String getTouchscreenPropertyName() {
        return "textDirect";
    }

    public String getTextDirect() {
        return getText();
    }

    // The keypad's value is the user's edit: it goes into the document as typing does and fires "text".
    public void setTextDirect(String text) {
        // Unlike setText, this skips the focus check and the settingText flag. The listener
        // therefore records it as a user edit and drops any pending value.
        textArea.setText(text);
        firePropertyChange("text", "_not_supported", textArea.getText());
    }


    // ---------------------------------------------------------------------------------------------
    // Delegate methods
    // ---------------------------------------------------------------------------------------------

    @Override
    public int getTouchscreenMode() {
        return touchscreenMode;
    }

    @Override
    public com.garvozo.factorypmi.application.components.util.TouchscreenMouseListener.KeyboardStyle getTouchscreenStyle() {
        return com.garvozo.factorypmi.application.components.util.TouchscreenMouseListener.KeyboardStyle.Alphanumeric_Multiline;
    }

    @Override
    public boolean isTouchscreenEditAllowed() {
        // Touchscreen editing needs the component enabled, the area editable and the
        // disabled-permissions client property not set to TRUE.
        boolean touchscreenAllowed = !Boolean.TRUE.equals(getClientProperty("vision-disabled-permissions"));
        return isComponentEnabled() && isEditable() && touchscreenAllowed;
    }

    public void setTouchscreenMode(int touchscreenMode) {
        this.touchscreenMode = touchscreenMode;
    }

    public void setBackground(Color bg) {
        // Guards calls made before textArea is assigned, such as any coming from the superclass
        // constructor.
        if (textArea != null) {
            textArea.setBackground(bg);
        }
        super.setBackground(bg);
    }

    public void setFont(Font font) {
        if (textArea != null) {
            textArea.setFont(font);
        }
        super.setFont(font);
    }

    public int getTabSize() {
        return textArea.getTabSize();
    }

    public void setTabSize(int tabSize) {
        if (textArea != null) {
            textArea.setTabSize(tabSize);
        }
    }

    public void setForeground(Color fg) {
        if (textArea != null) {
            textArea.setForeground(fg);
        }
        super.setForeground(fg);
    }

    @Override
    public boolean isOpaque() {
        // Opaque only for a fully opaque background, the same rule as the inner area, so
        // translucent colours let the parent show through.
        return getBackground() != null && getBackground().getAlpha() == 255;
    }

    // Kept apart from Swing's enabled flag; the property renamed to componentEnabled maps here.
    private boolean componentEnabled = true;
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        evaluateEnabled();
    }

    @Override
    public void evaluateEnabled() {
        if (textArea != null) {
            // The inner area is enabled only when componentEnabled is true and the
            // disabled-permissions client property is not TRUE. The scroll pane itself is left
            // unchanged.
            textArea.setEnabled(isComponentEnabled() && !Boolean.TRUE.equals(getClientProperty("vision-disabled-permissions")));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Properties
    // ---------------------------------------------------------------------------------------------

    public String getText() {
        return textArea.getText();
    }

    public void setText(String text) {
        // Null is stored as empty text.
        if (text == null) {
            text = "";
        }
        // While the user is editing, the value is held instead of written. Once the user has
        // typed, incoming values are dropped, because the user's text wins on focus loss.
        if (isRejectUpdatesDuringEdit() && textArea.isFocusOwner()) {
            // Don't set it yet because we're editing!
            if (!userUpdated) {
                pendingUpdate = text;
            }
            return;
        }
        try {
            // Flag programmatic updates so the document listener doesn't treat them as user edits.
            settingText = true;
            // Caret and selection are saved so a refresh with similar text does not move the
            // user's position.
            int caretPos = textArea.getCaretPosition();
            int selStart = textArea.getSelectionStart();
            int selEnd = textArea.getSelectionEnd();
            textArea.setText(text);
            // A non-empty selection is restored only if it still fits. Otherwise the caret goes
            // back to its old offset, or to 0 if that offset is past the end. For example, caret 8
            // with new text "abc" goes to 0, and caret 2 stays at 2.
            if (selEnd - selStart > 0 && selEnd <= text.length()) {
                textArea.select(selStart, selEnd);
            } else {
                if (caretPos <= text.length()) {
                    textArea.setCaretPosition(caretPos);
                } else {
                    textArea.setCaretPosition(0);
                }
            }
        } finally {
            // Cleared in finally so a failure during the write cannot leave later user edits
            // ignored.
            settingText = false;
        }
    }

    public int getColumns() {
        return textArea.getColumns();
    }

    public int getRows() {
        return textArea.getRows();
    }

    public void setColumns(int i) {
        textArea.setColumns(i);
    }

    public void setRows(int i) {
        textArea.setRows(i);
    }

    public boolean getLineWrap() {
        return textArea.getLineWrap();
    }

    public void setLineWrap(boolean b) {
        textArea.setLineWrap(b);
    }

    public boolean isEditable() {
        return textArea.isEditable();
    }

    public void setEditable(boolean editable) {
        textArea.setEditable(editable);
    }

    // When true, "text" fires on focus loss after a user edit instead of on each document change.
    public boolean isDeferUpdates() {
        return deferUpdates;
    }

    public void setDeferUpdates(boolean deferUpdates) {
        this.deferUpdates = deferUpdates;
    }


    public boolean isRejectUpdatesDuringEdit() {
        return rejectUpdatesDuringEdit;
    }

    public void setRejectUpdatesDuringEdit(boolean rejectUpdatesDuringEdit) {
        this.rejectUpdatesDuringEdit = rejectUpdatesDuringEdit;
    }

    public void localeChanged(Locale newLocale) {
        // Only a translatable titled border reacts to a locale change; other borders and the text
        // itself stay as they are.
        Border border = getBorder();
        if(border instanceof TranslatableTitledBorder)
            ((TranslatableTitledBorder)border).localeChanged(newLocale);
    }
}
