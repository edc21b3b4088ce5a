/*
 * Scroll pane wrapping a read-only JEditorPane that shows either a loaded URL through setPage or
 * direct text through setText. setPage expands paths starting with a slash against the gateway web
 * address before loading. The inner Hyperactive listener handles links according to linkAction:
 * open them with an external opener, load them in this pane through setPage, or re-dispatch them
 * to listeners registered on this component via fireHyperlinkEvent. Colour and font setters
 * forward to the inner pane so it matches the scroll pane.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.components.util.EventDelegateDispatcher;
import com.garvozo.factorypmi.application.script.builtin.VisionNetUtilities;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.vision.api.client.components.model.AbstractVisionScrollPane;
import com.garvozo.vision.api.client.components.model.EnabledEx;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropRenamed;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.WindowConstants;
import javax.swing.event.EventListenerList;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

@PropertyAmendments(removals = {@PropRemoved("antialias")},
                    renames = {@PropRenamed(oldName = "enabled", newName = "componentEnabled")})
public class PMIEditorPane extends AbstractVisionScrollPane implements EnabledEx {

    // Values for linkAction; setLinkAction accepts any int, and with an unknown value clicked
    // links do nothing except frame-target links.
    public static final int LINK_LAUNCH_EXTERNALLY = 0;
    public static final int LINK_LAUNCH_INTERNALLY = 1;
    public static final int LINK_FIRE_EVENT = 2;


    private JEditorPane textArea;
    private String page = "";
    private int linkAction = LINK_LAUNCH_INTERNALLY;
    // Holds this component's own hyperlink listeners, separate from the inner pane's, filled by
    // addHyperlinkListener and read by fireHyperlinkEvent.
    protected EventListenerList listenerList = new EventListenerList();


    public PMIEditorPane () {
        textArea = new JEditorPane();

        // Read-only, since a JEditorPane only fires hyperlink events when it is not editable.
        textArea.setEditable(false);
        textArea.addHyperlinkListener (new Hyperactive ());
        setViewportView(textArea);
        setPreferredSize(new Dimension(241, 194));
        setBackground(Color.white);
        EventDelegateDispatcher.initializeDispatchers(textArea, this);
    }

    public void addHyperlinkListener(HyperlinkListener l) {
        listenerList.add(HyperlinkListener.class, l);
    }

    public void removeHyperlinkListener(HyperlinkListener l) {
        listenerList.remove(HyperlinkListener.class, l);
    }

    private boolean componentEnabled = true;

    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        evaluateEnabled();
    }

    public void evaluateEnabled() {
        this.setEnabled(isComponentEnabled() && !Boolean.TRUE.equals(getClientProperty("vision-disabled-permissions")));
    }

    public String getPage() {
        return page;
    }
    public void setPage(String page) {
        String oldPage = this.page;
        this.page = page;
        firePropertyChange ("page", oldPage, this.page);
        // The page field and its change event keep the value as given; only the URL actually
        // loaded gets the gateway prefix, e.g. "/docs/help.html" loads the gateway web URL
        // followed by "/docs/help.html".
        if (page.startsWith("/")){
            String gwAddr = GatewayConnectionManager.getInstance().getGatewayWebURL();

            page = gwAddr + page;
        }
        // An empty page after a non-empty one clears the text; empty after empty does nothing.
        if (!"".equals(page)) {
            try {
                // The wait cursor spans the load, and finally restores the default even when
                // loading fails; any Throwable, not only IO errors, is reported through ErrorUtil.
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                textArea.setPage(page);
            } catch (Throwable e) {
                ErrorUtil.showError("IO Exception setting editor pane's URL.", e);
            } finally {
                setCursor(Cursor.getDefaultCursor());
            }
        } else if (oldPage != null && oldPage.length() > 0) {
            setText("");
        }
    }

    public void setForeground(Color fg) {
        super.setForeground(fg);
        if (textArea != null) {
            textArea.setForeground(fg);
        }
    }

    public void setBackground(Color bg) {
        super.setBackground(bg);
        if (textArea != null) {
            textArea.setBackground(bg);
        }
    }

    public void setFont(Font font) {
        super.setFont(font);
        if (textArea != null) {
            textArea.setFont(font);
        }
    }

    protected void fireHyperlinkEvent(HyperlinkEvent e) {
        Object[] listeners = listenerList.getListenerList();
        HyperlinkEvent event = null;
        // EventListenerList stores class and listener in alternating slots, so the loop steps by
        // two from the last pair and notifies the most recently added listener first.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == HyperlinkListener.class) {
                // Lazily create the event:
                if (event == null) {
                    // The copy names this component as source instead of the inner pane, and one
                    // instance is shared by all listeners.
                    event = new HyperlinkEvent(this, e.getEventType(), e.getURL(), e.getDescription(), e.getSourceElement());
                }
                ((HyperlinkListener)listeners[i + 1]).hyperlinkUpdate(event);
            }
        }
    }

    private class Hyperactive implements HyperlinkListener{

        public void hyperlinkUpdate(HyperlinkEvent e){
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                JEditorPane pane = (JEditorPane) e.getSource();
                // Clicks targeting a frame are handed to the HTML document to load in that frame
                // and return early, so they are never forwarded even in fire-event mode.
                if (e instanceof HTMLFrameHyperlinkEvent) {
                    HTMLFrameHyperlinkEvent  evt = (HTMLFrameHyperlinkEvent)e;
                    HTMLDocument doc = (HTMLDocument)pane.getDocument();
                    doc.processHTMLFrameHyperlinkEvent(evt);
                    return;
                } else {
                    //This is the code to control what to do when a url is clicked

                    if (e.getURL() != null){
                        if (linkAction == LINK_LAUNCH_EXTERNALLY) {
                            try{
                                VisionNetUtilities.openURL(e.getURL().toString());
                            }catch(IOException e1){
                                ErrorUtil.showError(e1);
                            }
                        } else if (linkAction == LINK_LAUNCH_INTERNALLY) {
                            // Internal launch goes through setPage, so the page property and its
                            // change event follow the clicked link.
                            setPage(e.getURL().toString());
                        }
                    }
                }
            }
            // This check sits outside the activation test, so in fire-event mode entered and
            // exited events are forwarded too, not only clicks.
            if (linkAction == LINK_FIRE_EVENT) {
                fireHyperlinkEvent(e);
            }
        }
    }


    public String getContentType() {
        return textArea.getContentType();
    }

    public void setContentType(String contentType) {
        String oldType = getContentType();
        // The content type is set only when it differs, leaving the current document in place when
        // it is unchanged.
        if (oldType == null || !oldType.equals(contentType)) {
            textArea.setContentType(contentType);
        }
    }

    public String getText() {
        return textArea.getText();
    }

    public void setText(String text) {
        String oldText = getText();
        if (oldText == null || !oldText.equals(text)) {
            Document doc = textArea.getDocument();
            // Tells the HTML reader to ignore charset declarations inside the new text, so a
            // charset meta tag in the HTML doesn't disrupt setting it.
            doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
            textArea.setText(text);
            // The caret moves to the start so the view shows the top of the new content.
            textArea.setCaretPosition(0);
            // Fires only when the text actually changed.
            firePropertyChange("text", oldText, text);
        }
    }

    public boolean isLaunchLinksExternally() {
        // False for both internal launch and fire-event mode.
        return linkAction==LINK_LAUNCH_EXTERNALLY;
    }

    public void setLaunchLinksExternally(boolean launchLinksExternally) {
        // True selects external launch; false selects internal launch.
        linkAction = launchLinksExternally ? LINK_LAUNCH_EXTERNALLY : LINK_LAUNCH_INTERNALLY;
    }

    // Manual harness: the button reads the system clipboard as a string and shows it as HTML;
    // non-text clipboard content throws, and the exception is only printed.
    public static void main(String arg[]){
        JFrame f = new JFrame("test");
        f.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        f.setSize(400, 400);
        final PMIEditorPane comp = new PMIEditorPane();
        JButton btn = new JButton("paste");
        btn.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
                Transferable t = cb.getContents(this);
                String txt = null;
                try {
                    txt = (String) t.getTransferData(DataFlavor.stringFlavor);
                    comp.setContentType("text/html");
                    comp.setText(txt);
                } catch (Exception ex) {

                    ex.printStackTrace();
                }
            }
        });

        f.getContentPane().add(comp, BorderLayout.CENTER);
        f.getContentPane().add(btn, BorderLayout.SOUTH);
        f.setVisible(true);

    }

    public int getLinkAction() {
        return linkAction;
    }

    public void setLinkAction(int linkAction) {
        // No range check; the mode constants' comment says what other values do.
        this.linkAction = linkAction;
    }
}
