package com.garvozo.factorypmi.designer.workspace;

import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.designer.i18n.DesignerLocalizationManager;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/** A JMenu that displays all the available languages or locales that can be
 * used in translations.
 */
public class PreviewLanguagesMenu extends JMenu {

    private DesignerLocalizationManager localizationManager;

    private WindowWorkspace workspace;

    /** Instantiates a new menu.
     * @param name - the name displayed in the GUI
     * @param icon - an Icon for the menu
     * @param context - the VisionDesignerImpl that this menu is being
     * displayed in, used to obtain the localization manager.
     * @param workspace - the workspace, used to check whether it is in design mode
     */
    public PreviewLanguagesMenu(String name, Icon icon, VisionDesignerImpl context, WindowWorkspace workspace) {
        super(name);
        setIcon(icon);
        localizationManager = context.getDesignerContext().getLocalizationManager();

        this.workspace = workspace;
        
        // Refresh the list of languages whenever the available locales change.
        localizationManager.addPropertyChangeListener("availableLocales",
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        refreshLanguages();
                    }
                });

        refreshLanguages();

    }

    public void refreshLanguages() {

        // Items and the button group are rebuilt from scratch, so only one item can be selected at
        // a time.
        removeAll();
        ButtonGroup buttonGroup = new ButtonGroup();
        // The manager's collection is copied into a list, so the sort below never touches the
        // manager's own collection.
        List<Locale> availableLocales = new LinkedList<Locale>(
            localizationManager.getAvailableLocales());
        
        // These next two lines sort the available locales in alphabetical
        // order based on their string representation; essentially making
        // the list more organized for the designer.
        Comparator<Locale> comparator = new Comparator<Locale>() {
            public int compare(Locale o1, Locale o2) {
                // Sorted by locale code text, for example "de" before "en" before "en_US".
                return o1.toString().compareTo(o2.toString());
            }
        };
        Collections.sort(availableLocales, comparator);
        for(final Locale locale : availableLocales) {
            JRadioButtonMenuItem menuItem = getMenuItemFromLocale(locale);
            buttonGroup.add(menuItem);
            add(menuItem);
        }

    }

    /**
     * This method is responsible for making a JRadioButtonMenuItem from a
     * locale.  It sets up an action, such that every time the item is
     * selected, the preview locale changes to this locale (and the current
     * locale too, outside of design mode).  The item is checked if its
     * locale is the current preview locale.
     * @param locale
     * @return new instantiation of JRadioButtonMenuItem for the class of type
     * Locale
     */
    private JRadioButtonMenuItem getMenuItemFromLocale(final Locale locale) {
        JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    // The preview locale is passed as a string. The current locale changes as well
                    // outside design time.
                    localizationManager.setPreviewLocale(locale.toString());
                    if (!workspace.isDesignTime()) {
                        localizationManager.setCurrentLocale(locale);
                    }
                }                
            });
        // Each item is labelled in its own language, so German shows as "Deutsch".
        menuItem.setText(locale.getDisplayLanguage(locale));                
        // The checked state is set only when the menu is built.
        menuItem.setSelected(locale.equals(
            localizationManager.getPreviewLocale()));
        return menuItem;
    }
}
