/*
 * Builds a dark title bar above a SlidingPane, with a breadcrumb title, a back link and a save
 * button. A listener on the pane's "selectedPane" property rebuilds the breadcrumb, shows the back
 * link only past the first pane, and shows save only when the selected component is a
 * SavablePanel. It also ties the save action's enabled state to that component's "enabled"
 * property. Saving hands the selected panel a SaveContext whose callbacks report through the
 * shared StatusLabel and return the slider to pane 0 once a save ends.
 */
package com.garvozo.factorypmi.application.components.managementpanel;

import com.garvozo.factorypmi.application.components.ScheduleManagementPanel;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.util.gui.AntialiasLabel;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.client.util.gui.SlidingPane;
import com.garvozo.ignition.client.util.gui.StatusLabel;
import com.garvozo.ignition.common.IMessageOnlyException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class TitlePanel extends JPanel implements LocaleListener {

    public static final Color TITLE_FOREGROUND = Color.WHITE;
    public static final Color TITLE_BACKGROUND = new Color(26, 49, 67);

    /**
     * Shared with the creator of this panel; font and color setters below also push their values
     * into status.
     */
    SlidingPane slider;
    StatusLabel status;

    JLabel title;
    LinkButton backButton;
    JButton saveButton;

    TitlePanel(SlidingPane slider, StatusLabel status) {
        super(new MigLayout("fillx"));

        this.slider = slider;
        this.status = status;

        // The first title is pane 0's raw name, untranslated until a selection change or locale
        // change calls setTranslatedTitle; the slider must already hold at least one component
        // here.
        title = new AntialiasLabel(slider.getComponent(0).getName());
        title.setFont(new Font("Dialog", Font.BOLD, 14));
        title.setForeground(TITLE_FOREGROUND);

        // The back and save actions are field initializers, which run after super() and before
        // this body, so they are already non-null here.
        backButton = new LinkButton(back);
        saveButton = new JButton(save);

        // Both buttons stay hidden until the first "selectedPane" change decides their visibility.
        backButton.setVisible(false);
        saveButton.setVisible(false);

        backButton.setMouseDownColor(Color.WHITE);
        backButton.setMouseUpColor(Color.LIGHT_GRAY);

        saveButton.setOpaque(false);

        // "pushx, growx" gives the title all spare width, pushing the two buttons to the right
        // edge.
        add(title, "pushx, growx");
        add(backButton);
        add(saveButton);

        // The SliderListener constructor also binds the save action to pane 0's enabled state
        // before any selection change arrives.
        slider.addPropertyChangeListener("selectedPane", new SliderListener());

        setBackground(TITLE_BACKGROUND);
    }


    @Override
    public void setFont(Font font) {
        super.setFont(font);
        // The superclass constructor can call setFont before these fields are assigned, so each
        // one is checked for null.
        if (saveButton != null) {
            saveButton.setFont(font);
        }
        if (backButton != null) {
            backButton.setFont(font);
        }
        if (slider != null) {
            slider.setFont(font);
        }
        if (title != null) {
            title.setFont(font);
        }
        if (status != null) {
            status.setFont(font);
        }
    }

    @Override
    public void localeChanged(Locale newLocale) {
        // Uses the same form as the back action's initial name, so a translated "Back" becomes "<
        // back".
        String backText = "< " + TranslationUtils._t(this, "words.back").toLowerCase();
        back.putValue(AbstractAction.NAME, backText);
        backButton.setText(backText);
        save.putValue(AbstractAction.NAME, TranslationUtils._t(this, "words.save"));
        setTranslatedTitle();
    }

    /**
     * Joins the translated names of panes 0 through the selected one with " > ", skipping blank
     * names, so panes "Users" and "Edit" with pane 1 selected give "Users > Edit"; with no
     * selection (-1) the loop is skipped and the title becomes empty.
     */
    protected void setTranslatedTitle() {
        List<String> titles = new ArrayList<String>();
        for(int i=0; i<=slider.getSelectedPane(); i++) {
            Component component = slider.getComponent(i);
            String name = TranslationUtils.t(this, component.getName());
            if (StringUtils.isNotBlank(name)) {
                titles.add(name);
            }
        }
        title.setText(StringUtils.join(titles, " > "));
    }

    /**
     * The save button is left out on purpose; it has its own color setters.
     */
    public void setTitleForeground(Color color) {
        super.setForeground(color);
        backButton.setForeground(color);
        title.setForeground(color);
        status.setForeground(color);
    }

    public void setSaveButtonForeground(Color color) {
        saveButton.setForeground(color);
    }

    public Color getSaveButtonForeground() {
        return saveButton.getForeground();
    }

    public void setTitleBackground(Color color) {
        super.setBackground(color);
        backButton.setBackground(color);
        title.setBackground(color);
        status.setBackground(color);
    }

    public void setSaveButtonBackground(Color color) {
        saveButton.setBackground(color);
    }

    public Color getSaveButtonBackground() {
        return saveButton.getBackground();
    }

    public Color getTitleForeground(){
        return super.getForeground();
    }

    public Color getTitleBackground() {
        return super.getBackground();
    }

    /**
     * Follows the selected pane and mirrors that one component's "enabled" property onto the save
     * action.
     */
    private class SliderListener implements PropertyChangeListener {
        JComponent component;

        SliderListener() {
            // Binds to pane 0 whenever any pane is selected, whichever index that is.
            if (slider.getSelectedPane()>=0) {
                setComponent((JComponent)slider.getComponent(0));
            }
        }

        /**
         * Detaches the old component first so only one enabled listener is registered at a time;
         * passing null only detaches and leaves save's enabled state as it was.
         */
        private void setComponent(JComponent component) {
            if (this.component != null) {
                this.component.removePropertyChangeListener("enabled", enabledListener);
                this.component = null;
            }
            if (component != null) {
                this.component = component;
                // Copies the current state right away, because enabledListener only reports later
                // changes.
                save.setEnabled(component.isEnabled());
                component.addPropertyChangeListener("enabled", enabledListener);
            }
        }
        /**
         * Refreshes the title and button visibility first, then rebinds the enabled tracking to
         * the newly selected pane.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            setTranslatedTitle();
            int selected = slider.getSelectedPane();
            backButton.setVisible(selected > 0);
            saveButton.setVisible(selected >= 0 && slider.getComponent(selected) instanceof SavablePanel);
            backButton.setForeground(title.getForeground());
            setComponent(selected<0 ? null : (JComponent)slider.getComponent(selected));
        }

        PropertyChangeListener enabledListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                save.setEnabled( (Boolean) evt.getNewValue());
            }
        };
    }
    
    // anonymous actions...
        
    Action back = new AbstractAction("< " + TranslationUtils._t(this, "words.back").toLowerCase()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Always jumps straight to pane 0 rather than to the previous pane.
            slider.setSelectedPane(0);
        }
    };
    
    Action save = new AbstractAction(
            TranslationUtils._t(this, "words.save"),
            new ImageIcon(ScheduleManagementPanel.class.getResource("/images/check.png"))) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Does nothing unless the selected pane is a SavablePanel; each save gets a fresh
            // context.
            int selected = slider.getSelectedPane();
            if (slider.getComponent( selected ) instanceof SavablePanel) {
                SavablePanel savable = (SavablePanel)slider.getComponent(selected);
                savable.save(new SaveContextImpl());
            }
        }
    };

    private class SaveContextImpl implements SavablePanel.SaveContext {
        @Override
        public void saveStarted() {
            status.setStatus(StatusLabel.LOADING_ICON,
                    TranslationUtils._t(TitlePanel.this, "fpmi.Components.TitlePanel.Saving"),
                    750);
        }

        @Override
        public void validationError(String message) {
            status.setStatus(StatusLabel.ATTENTION_ICON, message, 5000);
            status.clearStatus();
        }

        @Override
        public void saveFinishedSuccessfully() {
            status.setStatus(StatusLabel.SUCCESS_ICON,
                    TranslationUtils._t(TitlePanel.this, "fpmi.Components.TitlePanel.SaveFinished"),
                    3000);
            status.clearStatus();
            // After success the slider returns to pane 0, but only when it is past it.
            if (slider.getSelectedPane() > 0) {
                slider.setSelectedPane(0);
            }
        }

        @Override
        public void saveFinishedWithError(Throwable message) {
            // Unwraps one ExecutionException layer so the underlying cause is what gets reported.
            if (message instanceof ExecutionException) {
                message = message.getCause();
            }

            String str;
            // Exceptions of this type show only their own localized message, without the "Save
            // failed." prefix.
            if (message instanceof IMessageOnlyException) {
                str = message.getLocalizedMessage();
            } else {
                // A blank message falls back to toString, so an IOException with message "disk
                // full" shows "Save failed. disk full", while one with no message shows its class
                // name.
                str = "Save failed. " + (StringUtils.isBlank(message.getMessage())
                                ? message.toString()
                                : message.getMessage());
            }
            status.setStatus(StatusLabel.ERROR_ICON, str, 10000);
            status.clearStatus();
            if (slider.getSelectedPane() > 0) {
                slider.setSelectedPane(0);
            }
        }
    }

}
