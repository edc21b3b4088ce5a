/*
 * Collects translatable terms for the browser component. It keeps the terms the base property
 * finder gathers and, for browser components only, appends the navigation button labels and a
 * crash message.
 */
package com.garvozo.webbrowser.designer.beaninfo;

import com.garvozo.factorypmi.designer.i18n.search.ComponentPropertyTermFinder;
import com.garvozo.factorypmi.designer.i18n.search.TermDescriptor;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.webbrowser.BrowserComponent;

import java.util.List;

import javax.swing.JComponent;

/**
 * Finds terms to be translated from the given component.
 */
public class BrowserComponentTermFinder extends ComponentPropertyTermFinder {

    @Override
    public void getTermsFor(JComponent component, List<TermDescriptor> results) {

        // Base terms are added first, so they come before the browser terms. Results is only
        // appended to and never cleared or checked for duplicates.
        super.getTermsFor(component, results);

        // Any other component gets only the base terms.
        if( component instanceof BrowserComponent) {

            // Add all the words that are used in JxBrowser
            results.add(new TermDescriptor(BundleUtil.i18n("words.back"), BundleUtil.i18n("words.back")));
            results.add(new TermDescriptor(BundleUtil.i18n("words.forward"), BundleUtil.i18n("words.forward")));
            results.add(new TermDescriptor(BundleUtil.i18n("words.reload"), BundleUtil.i18n("words.reload")));
            // Unlike the three above, this term pairs a fixed key with HTML message text instead
            // of using one localized word for both fields.
            results.add(new TermDescriptor("process crashed", "<html><strong>The browser process has ended unexpectedly.</strong></html>"));
        }
    }
}
