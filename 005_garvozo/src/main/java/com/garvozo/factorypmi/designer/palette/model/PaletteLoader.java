package com.garvozo.factorypmi.designer.palette.model;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.vision.api.designer.palette.JavaBeanPaletteItem;
import com.garvozo.vision.api.designer.palette.PaletteItemGroup;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Fills a palette with its standard groups from an XML description:
 * <pre>
 * &lt;palette&gt;
 *   &lt;group name="fpmi.Palette.Group.Input"&gt;
 *     &lt;item class="com.garvozo.factorypmi.application.components.PMITextField"/&gt;
 *   &lt;/group&gt;
 * &lt;/palette&gt;
 * </pre>
 * Group names are bundle keys. Each item is the component class of a JavaBeanPaletteItem; an item
 * whose class can't be loaded is left out (and logged), so one missing component does not cost the
 * rest of the palette.
 */
class PaletteLoader {
    private static final Logger log = Logger.getLogger("Vision.PaletteLoader");

    private final PaletteImpl palette;

    PaletteLoader(PaletteImpl palette) {
        this.palette = palette;
    }

    void load(URL url) {
        Document doc;
        try (InputStream in = url.openStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            // With doctype declarations refused, a file carrying a DOCTYPE fails to parse instead
            // of having its entities or DTD read.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = factory.newDocumentBuilder().parse(in);
        } catch (Exception e) {
            // Any failure to open or parse the file stops the whole load; only failures of single
            // items are tolerated below.
            throw new IllegalStateException("Unable to read the component palette from " + url, e);
        }

        // getElementsByTagName searches all descendants, so groups are taken at any depth, in
        // document order.
        NodeList groups = doc.getDocumentElement().getElementsByTagName("group");
        for (int g = 0; g < groups.getLength(); g++) {
            Element groupElement = (Element) groups.item(g);
            PaletteItemGroup group = palette.addGroup(BundleUtil.get().getStringLenient(groupElement.getAttribute("name")));

            NodeList items = groupElement.getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++) {
                String className = ((Element) items.item(i)).getAttribute("class");
                try {
                    // The true flag runs static initializers here, so one that fails surfaces as a
                    // LinkageError and only that item is dropped.
                    group.addPaletteItem(new JavaBeanPaletteItem(Class.forName(className, true, PaletteLoader.class.getClassLoader())));
                } catch (ClassNotFoundException | LinkageError e) {
                    log.warn("Component " + className + " is not available; left out of the palette.", e);
                } catch (RuntimeException e) {
                    log.warn("Unable to add " + className + " to the palette.", e);
                }
            }
        }
    }
}
