/*
 * Holds one window's stored definition (gzip-compressed XML code, open-on-start and about-window
 * flags, permissions, parameter names, format version) and tracks the live FPMIWindow instances
 * created from it. notifyWindowOpened and notifyWindowClosed keep the list of open instances
 * current. When the last one closes in runtime mode, that instance may be cached softly or
 * strongly according to its cache policy, and _getWindow hands it back while nothing is open.
 * Opening any instance drops the cache again. getInputStream gives readers a decompressing stream
 * over the stored bytes.
 */
package com.garvozo.factorypmi.application.model;

import com.garvozo.factorypmi.application.FPMISystem;
import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.model.security.SecuritySettings;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.util.TrackableByteArrayInputStream;
import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.xmlserialization.Transient;
import com.garvozo.vision.api.client.components.model.security.ComponentPermissions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;

public class WindowInfo extends TopLevelContainerInfoBase {

    public static final ResourceType RESOURCE_TYPE = VisionModule.WINDOW_RESOURCE;

    /**
     * Controls the version of the XML format for windows.
     */
    public static final int CURRENT_XML_FORMAT_VERSION = 1;

    public static final String OPEN_ON_START_KEY = "open-on-start";

    public static final String ABOUT_WINDOW_KEY = "about-window";

    public static final String XML_FORMAT_VERSION_KEY = "xml-format-version";

    public static final String PARAMETER_NAMES_KEY = "parameter-names";

    public static final String WINDOW_BINARY_KEY = "window.bin";

    public static final String PERMISSIONS_KEY = "permissions.json";


    /** a list of attached FPMIWindow objects */
    private List<FPMIWindow> windows = new LinkedList<FPMIWindow>();

    /**
     * Cache of the most recently closed instance: softRef can be cleared by the garbage collector,
     * while alwaysCacheRef keeps the window reachable; clearCache empties both whenever an
     * instance opens.
     */
    private SoftReference<FPMIWindow> softRef = null;
    private FPMIWindow alwaysCacheRef = null;

    /**
     * Gzip-compressed window XML; while it is null, getInputStream returns null instead of a
     * stream.
     */
    private byte[] serializedCode;
    private boolean openOnStart;
    private ComponentPermissions permissions = null;

    private String windowName;
    private boolean aboutWindow = false;
    private ResourcePath resourcePath;
    /**
     * Stays 0 until setSerializedCode stores code, which sets it to CURRENT_XML_FORMAT_VERSION
     * (1).
     */
    private int xmlFormatVersion = 0;

    /** The parameter names that are defined on this window. */
    private String[] parameters;

    public WindowInfo() {
    }

    /**
     * Copies the stored definition but not the runtime state: the copy starts with an empty
     * instance list and no cache, and the code and thumbnail arrays are shared by reference rather
     * than cloned.
     */
    public WindowInfo duplicate() {
        WindowInfo copy = new WindowInfo();
        copy.serializedCode = serializedCode;
        copy.openOnStart = openOnStart;
        // A new ComponentPermissions is built from the original so the two WindowInfo objects do
        // not share one permissions reference.
        copy.permissions = this.permissions == null ? null : new ComponentPermissions(permissions);
        copy.windowName = windowName;
        copy.aboutWindow = aboutWindow;
        copy.windowThumbnailBytes = windowThumbnailBytes;
        copy.xmlFormatVersion = xmlFormatVersion;
        return copy;
    }

    public boolean isOpenOnStart() {
        return openOnStart;
    }

    public void setOpenOnStart(boolean open) {
        openOnStart = open;
    }

    /**
     * Set the window's xml code, compressed with gzip.
     * Setting this automatically sets the xmlFormatVersion.
     */
    public void setSerializedCode(byte[] compressedXml) {
        this.serializedCode = compressedXml;
        setXmlFormatVersion(CURRENT_XML_FORMAT_VERSION);
    }

    /**
     * Gets the window's xml, compressed with gzip
     */
    public byte[] getSerializedCode() {
        return serializedCode;
    }
    
    /**
     * Set the window's xml code from a base64 string.
     * 
     * @deprecated Use {@link #setSerializedCode(byte[])}
     */
    @Deprecated
    public void setSerializedBase64(String serializedBase64) {
        // Unlike setSerializedCode, this leaves xmlFormatVersion at whatever value it already had.
        this.serializedCode = Base64.decodePlain(serializedBase64);
    }

    /**
     * 
     * @return a stream over the decompressed xml, or null if there is no code
     * @throws IOException if Gzip chokes
     */
    InputStream getInputStream(TrackableByteArrayInputStream.Tracker tracker) throws IOException {
        // A null tracker gives a plain ByteArrayInputStream; otherwise the bytes are read through
        // a TrackableByteArrayInputStream bound to that tracker, and either one is wrapped for
        // gzip decompression with a 4096-byte buffer. The caller owns and must close the returned
        // stream.
        if (serializedCode == null) {
            return null;
        } else {
            InputStream source;
            if (tracker == null) {
                source = new ByteArrayInputStream(serializedCode);
            } else {
                source = new TrackableByteArrayInputStream(serializedCode, tracker);
            }

            // The GZIPInputStream constructor already reads the gzip header, so bad data fails
            // here; the source is closed before rethrowing because no caller will ever receive it.
            try {
                return new GZIPInputStream(source, 4096);
            }
            catch (IOException ioe) {
                IOUtils.closeQuietly(source);
                throw ioe;
            }
        }
    }

    public void notifyWindowOpened(FPMIWindow window) {
        // An instance that is already tracked is not added a second time; the cache is dropped
        // because a live instance now exists.
        if (!windows.contains(window)) {
            windows.add(window);
        }
        clearCache();
    }

    public void notifyWindowClosed(FPMIWindow window) {
        windows.remove(window);

        //If this is the last window being closed, check our cache settings
        if (windows.isEmpty()) {
            // The instance that just closed is the one handed to createCache.
            createCache(window);
        }
    }

    public FPMIWindow _getWindow() {

        // The cache is consulted only when no instance is open and the system is in runtime mode;
        // the strong reference wins over the soft one. For example, with policy 2 the closed
        // window comes back from alwaysCacheRef even under memory pressure.
        if (windows.isEmpty() && (FPMISystem.getMode() == FPMISystem.Mode.RUNTIME)
                && (softRef != null || alwaysCacheRef != null)) {

            if (alwaysCacheRef != null) {
                return alwaysCacheRef;
            }

            FPMIWindow cached = softRef.get();
            if (cached != null) {

                return cached;
            } else {
                // The soft reference was cleared by the garbage collector, so it is dropped and
                // the method falls through to return null, because the list is empty.
                softRef = null;
            }
        }

        // With several instances open, the first one opened that is still open is returned.
        return windows.isEmpty() ? null : windows.get(0);
    }

    public boolean isWindowOpen() {
        return !windows.isEmpty();
    }

    public List<FPMIWindow> getWindowInstances() {
        // Returns a snapshot, so callers can iterate while instances open or close without
        // touching the tracked list.
        List<FPMIWindow> copy = new ArrayList<FPMIWindow>(windows);
        return copy;
    }
    /**
     * @deprecated This method does nothing.
     * @param window ignored
     */
    @Deprecated
    public void setWindow(FPMIWindow window) {

    }

    /**
     * Caches the closed window in runtime mode according to its cache policy:
     * 0 keeps a soft reference, 2 keeps a strong reference.
     * @param window - The FPMIWindow instance being monitored.
     */
    private void createCache(FPMIWindow window) {
        // Outside runtime mode nothing is cached, and a policy other than 0 or 2 caches nothing
        // either.
        if (FPMISystem.getMode() == FPMISystem.Mode.RUNTIME) {
            if (window.getCachePolicy() == 0) {
                softRef = new SoftReference<FPMIWindow>(window);
            } else if (window.getCachePolicy() == 2) {
                alwaysCacheRef = window;
            }
        }
    }

    /** Removes both the strong and/or soft references to the window. */
    void clearCache() {
        alwaysCacheRef = null;
        softRef = null;
    }

    public void setSecuritySettings(SecuritySettings settings) {
        // Replaces any existing permissions with a new object built from the given settings.
        permissions = new ComponentPermissions(settings);
    }

    public ComponentPermissions getPermissions() {
        return this.permissions;
    }

    public void setPermissions(ComponentPermissions permissions) {
        this.permissions = permissions;
    }

    
    public String getWindowName() {
        return this.windowName;
    }
    
    public void setWindowName(String name) {
        this.windowName = name;
    }
    
    public String[] getParameters() {
        return parameters;
    }

    public void setParameters(String[] parameters) {
        this.parameters = parameters;
    }

    public boolean isAboutWindow() {
        return this.aboutWindow;
    }

    public void setAboutWindow(boolean aboutWindow) {
        this.aboutWindow = aboutWindow;
    }

    public int getXmlFormatVersion() {
        return xmlFormatVersion;
    }

    public void setXmlFormatVersion(int xmlFormatVersion) {
        this.xmlFormatVersion = xmlFormatVersion;
    }

    @Transient
    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    @Transient
    public void setResourcePath(ResourcePath resourcePath) {
        this.resourcePath = resourcePath;
    }

    /**
     * Set the window's thumbnail from a base64 string.
     * 
     * @param windowThumbnailBase64
     */
    @Deprecated
    public void setWindowThumbnailBase64(String windowThumbnailBase64) {
        this.windowThumbnailBytes = Base64.decodePlain(windowThumbnailBase64);
    }
}
