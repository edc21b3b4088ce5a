/*
 * Finds every concrete component bean info class in the designer's bean info packages by listing
 * the class files in their classpath directories. Each one is instantiated while a root-logger
 * appender captures error-level events. It is then checked against the factory lookup for its
 * component, the palette item built from that component, and its property descriptors. Palette
 * components are removed from a set as their bean infos are checked, so any left over have no bean
 * info. All findings go into one list that must end empty, so a single run reports every problem.
 * ExtensionFunctionsTest reuses the scan.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.DefaultBeanInfo;
import com.garvozo.vision.api.designer.palette.JavaBeanPaletteItem;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every component bean info of the designer, found as the designer finds it (by its component
 * class in the bean info search path), introspects its component without an error and gives the
 * palette a display name (and icons, for the components in the standard palette), and the
 * property grid properties (with getters and setters) under their categories, the common ones
 * included.
 */
class BeanInfoIntrospectionTest {

    /**
     * Both packages are registered with the factory once before the tests and scanned for classes,
     * so the lookup and the scan see the same packages.
     */
    static final String[] SEARCH_PATH = {"com.garvozo.factorypmi.designer.beaninfo", "com.garvozo.webbrowser.designer.beaninfo"};

    @BeforeAll
    static void searchPath() {
        for (String p : SEARCH_PATH) {
            BeanInfoFactory.addSearchPath(p);
        }
    }

    /** The concrete component bean infos of the search path packages. */
    static List<Class<? extends CommonBeanInfo>> componentBeanInfos() throws Exception {
        // Directories reached through file URLs are the only ones listed; a package reached only
        // inside a jar contributes no names.
        List<Class<? extends CommonBeanInfo>> ret = new ArrayList<>();
        for (String pkg : SEARCH_PATH) {
            TreeSet<String> names = new TreeSet<>();
            // getResources returns every classpath root holding the package, for example both main
            // and test output directories.
            Enumeration<URL> dirs = BeanInfoIntrospectionTest.class.getClassLoader().getResources(pkg.replace('.', '/'));
            while (dirs.hasMoreElements()) {
                URL dir = dirs.nextElement();
                String[] files = "file".equals(dir.getProtocol()) ? new File(dir.toURI()).list() : null;
                for (String f : files == null ? new String[0] : files) {
                    if (f.endsWith("BeanInfo.class")) {
                        // Six characters drop ".class", so "PMILabelBeanInfo.class" becomes
                        // "PMILabelBeanInfo". The TreeSet removes names seen in several roots and
                        // keeps the order stable.
                        names.add(f.substring(0, f.length() - 6));
                    }
                }
            }
            for (String n : names) {
                Class<?> c = Class.forName(pkg + "." + n);
                // Only public, non-abstract CommonBeanInfo classes with a public no-argument
                // constructor are kept, because the test and the factory build them reflectively.
                if (CommonBeanInfo.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers())
                        && Modifier.isPublic(c.getModifiers()) && hasNoArgConstructor(c)) {
                    ret.add(c.asSubclass(CommonBeanInfo.class));
                }
            }
        }
        return ret;
    }

    private static boolean hasNoArgConstructor(Class<?> c) {
        try {
            // getConstructor sees only public constructors, so a private no-argument constructor
            // counts as none.
            c.getConstructor();
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    @Test
    void everyComponentBeanInfoIntrospectsAndDescribesItsComponent() throws Exception {
        List<Class<? extends CommonBeanInfo>> infos = componentBeanInfos();
        // The lower bound catches a scan that silently finds nothing, for example when classes
        // come from a jar.
        assertTrue(infos.size() > 80, "bean infos found: " + infos.size());

        Set<String> palette = paletteComponents();
        List<String> problems = new ArrayList<>();
        ErrorCapture errors = new ErrorCapture();
        Logger.getRootLogger().addAppender(errors);
        try {
            for (Class<? extends CommonBeanInfo> infoClass : infos) {
                // The capture is cleared before each construction, so logged errors are charged to
                // the bean info being built.
                errors.events.clear();
                BeanInfo info = infoClass.getConstructor().newInstance();
                String name = infoClass.getSimpleName();
                for (LoggingEvent e : errors.events) {
                    problems.add(name + ": " + e.getRenderedMessage()
                            + (e.getThrowableInformation() == null ? "" : " - " + e.getThrowableInformation().getThrowable()));
                }

                Class<?> component = info.getBeanDescriptor().getBeanClass();
                // The factory must resolve the component back to this very class; otherwise
                // another bean info shadows it, and the other checks are skipped.
                BeanInfo found = BeanInfoFactory.getBeanInfo(component);
                if (found == null || found.getClass() != infoClass) {
                    problems.add(name + ": the factory finds " + found + " for " + component.getName());
                    continue;
                }

                JavaBeanPaletteItem item = new JavaBeanPaletteItem(component);
                // "Display Name Not Set" is the placeholder text counted here as missing, like a
                // null or blank name.
                if (item.getDisplayName() == null || item.getDisplayName().isBlank()
                        || "Display Name Not Set".equals(item.getDisplayName())) {
                    problems.add(name + ": no display name");
                }
                // remove is true only the first time a palette class is seen, so icons are checked
                // once per palette component and matched entries drop out of the leftover set.
                if (palette.remove(component.getName()) && (item.getIcon() == null || item.getSmallIcon() == null)) {
                    problems.add(name + ": no 32x32 or 16x16 icon for the palette");
                }

                PropertyDescriptor[] props = info.getPropertyDescriptors();
                if (props == null || props.length == 0) {
                    problems.add(name + ": no properties");
                    continue;
                }
                boolean named = false;
                for (PropertyDescriptor pd : props) {
                    if (pd.getReadMethod() == null || pd.getWriteMethod() == null) {
                        problems.add(name + ": " + pd.getName() + " has no getter or setter");
                    }
                    Object category = pd.getValue(DefaultBeanInfo.CATEGORY_KEY);
                    // A category is optional, but when present it must be a non-blank String.
                    if (category != null && (!(category instanceof String) || ((String) category).isBlank())) {
                        problems.add(name + ": " + pd.getName() + " has a blank category");
                    }
                    // The flag becomes true as soon as any descriptor is "name" in the common
                    // category.
                    named |= pd.getName().equals("name") && CommonBeanInfo.CAT_COMMON.equals(category);
                }
                if (!named) {
                    problems.add(name + ": no name property in the " + CommonBeanInfo.CAT_COMMON + " category");
                }
            }
        } finally {
            // The appender is removed in finally, so the root logger is not left capturing after a
            // failure.
            Logger.getRootLogger().removeAppender(errors);
        }
        for (String left : palette) {
            problems.add(left + ": in the palette without a component bean info");
        }
        // Comparing with an empty list prints every collected problem in the failure message.
        assertEquals(List.of(), problems);
    }

    /** The component classes of the designer's standard palette. */
    static Set<String> paletteComponents() throws Exception {
        Set<String> ret = new TreeSet<>();
        try (InputStream in = BeanInfoIntrospectionTest.class.getResourceAsStream(
                "/com/garvozo/factorypmi/designer/palette/model/palette.xml")) {
            NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++) {
                // DOM gives "" for a missing class attribute, which would then be reported as a
                // palette entry without a bean info.
                ret.add(((Element) items.item(i)).getAttribute("class"));
            }
        }
        return ret;
    }

    /** Collects the errors logged while a bean info is built (failed init steps, event sets). */
    static class ErrorCapture extends AppenderSkeleton {
        final List<LoggingEvent> events = new ArrayList<>();

        @Override
        protected void append(LoggingEvent event) {
            // Only ERROR and above are kept; warnings while building a bean info are not problems.
            if (event.getLevel().isGreaterOrEqual(Level.ERROR)) {
                events.add(event);
            }
        }

        /**
         * Events are kept in memory only, so nothing needs closing.
         */
        @Override
        public void close() {
        }

        @Override
        public boolean requiresLayout() {
            // Events are stored raw and never formatted, so no layout is needed.
            return false;
        }
    }
}
