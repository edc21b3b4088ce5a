/*
 * Describes the browser component to the designer by extending CommonBeanInfo. The constructor
 * gives the base class the component class and the dynamic-property value descriptor. initDesc
 * names the component, links translation search to BrowserComponentTermFinder and declares one
 * script extension function. initProperties starts from the base property list, removes unused
 * inherited entries and adds the component's own editable and read-only properties. The remaining
 * overrides declare one event set, return no tag drop handler and pick an icon by size.
 */
package com.garvozo.webbrowser.designer.beaninfo;

import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.ExtensionFunctionDescriptor;
import com.garvozo.vision.api.designer.beans.TagDropHandler;
import com.garvozo.webbrowser.BrowserComponent;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * <p>Descriptor/help for the browser Component class.</p>
 */
public class BrowserComponentBeanInfo extends CommonBeanInfo {

    /**
     * Create a new bean info.
     */
    public BrowserComponentBeanInfo() {
        // The component class given here is the bean whose property names the descriptors below
        // must match.
        super(BrowserComponent.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR);
    }
    /**
     * Initialize the BeanDescriptor for this bean. Called when the bean info is first created.
     */
    @Override
    protected void initDesc() {

        // The display name and the name are set to the same string.
        getBeanDescriptor().setDisplayName("Web Browser");
        getBeanDescriptor().setName("Web Browser");
        getBeanDescriptor().setShortDescription("A component which displays a web page or html.");

        // Stores the finder class itself under this key, so translation search can use
        // BrowserComponentTermFinder for this component.
        getBeanDescriptor().setValue("term-finder-class", BrowserComponentTermFinder.class);

        List<ExtensionFunctionDescriptor> extensionFunctionList = new ArrayList<>();
        // The single function, initialize, returns nothing and takes browser then browserView. Its
        // default implementation is only a script comment line, so a new component's handler does
        // nothing until edited.
        extensionFunctionList.add(ExtensionFunctionDescriptor.newFunction("initialize").returns(Void.class)
                .arg("browser", "The underlying JxBrowser instance of the Browser class")
                .arg("browserView", "The underlying rendering class that contains the Browser instance")
                .description("Called when the browser component is initialized. Provides a chance to " +
                        "initialize the browser further, for example, injecting custom JS.")
                .defaultImpl("# put your initialization code here")
                .build()
        );
        // The list is stored only after it is built and holds exactly one descriptor.
        getBeanDescriptor().setValue("vision-extension-functions", extensionFunctionList);
    }

    /**
     * Called when the property info is requested. Initialize property descriptors.
     * @throws java.beans.IntrospectionException
     */
    @Override
    protected void initProperties() throws IntrospectionException {

        super.initProperties(); // Bound props, obligatory call.

        // Don't show inherited props that the browser doesn't use.
        removeProp("foreground");
        // Each removal works on the property list that super.initProperties built above, so the
        // call order matters.
        removeProp("background");
        removeProp("opaque");
        removeProp("font");
        removeProp("toolTipText");


        // Enabled goes in the Common category rather than Behavior, with its own description of
        // what false does.
        addBoundProp("componentEnabled", "Enabled", "The browser will not load content or allow interaction when false.", "Common", 1);

        // Labels and values are listed in matching order, URL beside 0 and HTML beside 1, so both
        // arrays must grow together when a mode is added.
        String[] modes = new String[] {"URL", "HTML"};
        int[] modeValues = new int[] {0,1};
        addEnumProp("mode", "Mode", "Data source for browser.", "Data", modeValues, modes);

        // Same pairing as mode: None beside 0 and Single-Click beside 1.
        String[] inputModes = new String[] {"None", "Single-Click"};
        int[] inputModeValues = new int[] {0,1};
        addEnumProp("touchscreenMode", "Touchscreen Mode", "Controls when this input component responds if touchscreen mode is enabled.", "Behavior", inputModeValues, inputModes);

        // Both starting properties use the same trailing flag value as the proxy host and
        // credential strings. Their descriptions tie each one to a Mode value.
        addProp("startingUrl", "Starting URL", "The initial URL displayed when <b>Mode</b> is <b>URL</b>.", "Data", 33);
        addProp("startingHtml", "Starting HTML", "The initial HTML displayed when <b>Mode</b> is <b>HTML</b>.", "Data", 33);

        // Title, currentUrl and currentHtml share one flag value, while isLoaded uses a different
        // one, so keep that split when adding similar read-only properties.
        addBoundProp("title", "Title", "The title of the web page the browser is currently displaying. (Read only.)", "Data", 1048617);
        addBoundProp("currentUrl", "Current URL", "The current URL being displayed to the user. Does not update until the page has finished loading. (Read only.)", "Data", 1048617);
        addBoundProp("currentHtml", "Current HTML", "The current HTML being displayed to the user. Does not update until the page has finished loading. (Read only.)", "Data", 1048617);
        addBoundProp("isLoaded", "Is Loaded", "True if the web page is loaded completely. (Read only.)", "Data", 1048585);

        // These three use the overload without a flag argument.
        addProp("popupsAllowed", "Popups Allowed", "This flag is used to allow popups in the web page displayed.", "Behavior");
        addProp("zoomLevel", "Zoom Level", "The zoom level in the web page displayed. 0.0 is normal, positive numbers zoom in, negative numbers zoom out.", "Behavior");
        addProp("showNavigation", "Show Navigation Buttons", "Show navigation buttons at the top of the frame.", "Behavior");

        // Each protocol follows as a host name then its port, and host names share the string flag
        // value while ports share the plain one.
        addProp("useProxies", "Use Proxies", "This flag is used to control whether the proxy settings are used.", "Data");
        addProp("httpProxyServer", "HTTP Proxy Server", "The host name to use for HTTP proxies. Can be empty.", "Data", 33);
        addProp("httpProxyPort", "HTTP Proxy Port", "The port number for HTTP proxies.", "Data", 1);
        addProp("httpsProxyServer", "HTTPS Proxy Server", "The host name to use for HTTPS proxies. Can be empty.", "Data", 33);
        addProp("httpsProxyPort", "HTTPS Proxy Port", "The port number for HTTPS proxies.", "Data", 1);
        addProp("ftpProxyServer", "FTP Proxy Server", "The host name to use for FTP proxies. Can be empty.", "Data", 33);
        addProp("ftpProxyPort", "FTP Proxy Port", "The port number for FTP proxies.", "Data", 1);
        addProp("socksProxyServer", "SOCKS Proxy Server", "The host name to use for SOCKS proxies. Can be empty.", "Data", 33);
        addProp("socksProxyPort", "SOCKS Proxy Port", "The port number for SOCKS proxies.", "Data", 1);
        // The angle brackets are written as entities because descriptions are HTML, as the bold
        // tags in the starting properties show, so the example stays visible.
        addProp("proxyExceptions", "Proxy Exceptions", "A comma delimited list of rules for websites that will bypass the proxy servers. An example string would be \"*foo.com,&lt;local&gt;,127.0.1\".", "Data", 33);
        addProp("useProxyAuthentication", "Use Proxy Authentication", "This flag is used to control whether the proxy authentication is used when proxies are used.", "Data");
        addProp("proxyUsername", "Proxy Username", "Username for proxy authentication.", "Data", 33);
        addProp("proxyPassword", "Proxy Password", "Password for proxy authentication.", "Data", 33);

        // Added last, with an empty description, no category argument and only a flag value.
        addProp("dynamicProps", "Dynamic Properties", "", 8);
    }


    @Override
    protected TagDropHandler createTagDropHandler() {
        // Returns null rather than a handler for tag drops.
        return null;
    }

    @Override
    protected void initEventSets() throws IntrospectionException {
        // Declares only the propertyChange event set, using PropertyChangeListener and its
        // propertyChange method.
        addEventSet(JComponent.class, "propertyChange", PropertyChangeListener.class, "propertyChange");
    }

    @Override
    public Image getIcon(int kind) {
        Image icon;

        // Mono requests get the same image as color requests of the same size. Any other kind
        // falls to the default branch and gets null.
        switch ( kind ) {
            case BeanInfo.ICON_COLOR_16x16:
            case BeanInfo.ICON_MONO_16x16:
                // Icons are resolved relative to this class through IconUtil. The 16 and 32 files
                // differ only in their size suffix.
                icon = IconUtil.getRootIcon(getClass(), "components/BrowserComponent_16.png").getImage();
                break;
            case BeanInfo.ICON_COLOR_32x32:
            case BeanInfo.ICON_MONO_32x32:
                icon = IconUtil.getRootIcon(getClass(), "components/BrowserComponent_32.png").getImage();
                break;
            default:
                icon = null;
        }

        return icon;
    }
}
