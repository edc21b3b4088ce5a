/*
 * Keeps a lazily filled, synchronized map from resource path to WindowInfo and turns those entries
 * into live FPMIWindow instances. Every entry enters through getWindowInfo(ResourcePath), which
 * reads the project resource, decodes it according to the resource version and stores the result.
 * Entries are removed or reloaded by applyDiff and by the inner ChangeListener, which the project
 * calls when window resources change. openWindow and getWindowSize build windows through
 * _loadWindow and _deserializeWindow, which choose legacy XMLDecoder decoding, a package-name
 * rewrite or the current deserializer from the stored XML format version. Multi-step work locks on
 * the map itself, and decoding additionally holds VisionModule.DESERIALIZE_LOCK.
 */
package com.garvozo.factorypmi.application.model;

import com.garvozo.factorypmi.application.FPMISystem;
import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gui.progress.ProgressListener;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.gateway.project.ResourceFilter;
import com.garvozo.vision.api.client.components.model.security.ComponentPermissions;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.swing.RootPaneContainer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class WindowCache {

	/**
	 * Entries are put only by getWindowInfo(ResourcePath); steps that read and then change the map
	 * hold its monitor so lookup and reload stay atomic.
	 */
	private final Map<ResourcePath, WindowInfo> windows;
	private final ClientContext context;

	/**
	 * Null when there is no root pane container; handed to WindowInfo.getInputStream so loading
	 * can report progress.
	 */
	private ProgressDisplayTracker progressTracker = null;
	private final LoggerEx log = LoggerEx.newBuilder().build(getClass().getSimpleName());


	public WindowCache(ClientContext context) {
		windows = Collections.synchronizedMap(new HashMap<>());
		this.context = context;
		// The tracker is built from the context's root pane container, or left null if it has
		// none.
		setRootPaneContainer(context.getRootPaneContainer());

		// From here on, project changes to window resources reach this cache through the listener.
		context.getProject().addProjectResourceListener(new ChangeListener());
	}

	/**
	 * Applies a set of resource changes to the cache: deleted windows are dropped, and changed windows are reloaded.
	 */
	public void applyDiff(List<? extends ChangeOperation> changes, ProgressListener listener) {
		// Paths of deleted resources, with changes that carry no resource id dropped.
		List<ResourcePath> deleted = changes.stream()
				.filter(op -> op instanceof ChangeOperation.DeleteResourceOperation)
				.map(ChangeOperation::getResourceIdFromChange)
				.filter(Objects::nonNull)
				.map(ProjectResourceId::getResourcePath)
				.collect(Collectors.toList());

		// Only non-null resources of the window type are processed below.
		Collection<ProjectResource> resources = changes.stream()
				.map(ChangeOperation::getResourceFromChange)
				.filter(r -> r != null && WindowInfo.RESOURCE_TYPE.equals(r.getResourceType()))
				.collect(Collectors.toList());
		
		// Deletions and reloads run under one lock, so no reader sees a half-applied diff.
		synchronized (windows) {
			windows.keySet().removeAll(deleted);
			int progress = 0;
			if (listener != null) {
				// The maximum is the number of changed windows; with three of them, progress steps
				// 1, 2, 3.
				listener.setProgress(0); listener.setProgressMax(resources.size()); listener.setIndeterminate(false);
			}
			for (ProjectResource rsrc : resources ) {
				if (listener != null) {
					// The note is chosen before notifyResourceUpdated removes the entry, so
					// containsKey still tells an update from an addition.
					if (windows.containsKey(rsrc.getResourcePath()))
						listener.setNote(TranslationUtils._t("fpmi.WindowCache.Updating", rsrc.getResourceName()));
					else
						listener.setNote(TranslationUtils._t("fpmi.WindowCache.Adding", rsrc.getResourceName()));
				}
				// Eager loading is on only when a listener is given, so a diff with progress
				// reporting loads each changed window right away.
				notifyResourceUpdated(rsrc.getResourcePath(), listener != null);
				if (listener != null)
					listener.setProgress(++progress);
			}
		}
	}

	/**
	 * Called when we are notified a resource has been added or updated.  If the window is open, the open window is attached to the freshly loaded window info; otherwise the cached entry is dropped so it gets reloaded.
	 */
	private void notifyResourceUpdated(ResourcePath resourcePath, boolean eagerLoad) {
		synchronized (windows) {
			boolean loaded = false;
			// The old entry is always removed, so the next getWindowInfo rereads the resource.
			WindowInfo info = windows.remove(resourcePath);
			if (info != null) {
				FPMIWindow window = info._getWindow();
				// A window with a parent counts as on screen; it is renamed and attached to the
				// freshly loaded info so the cache keeps tracking it.
				if (window != null && window.getParent() != null) {
					window.setNameBypass(resourcePath.getName());
					WindowInfo newWI = getWindowInfo(resourcePath);
					loaded = true;
					newWI.notifyWindowOpened(window);
				}
			} 
			// Windows that are not shown are reloaded here only on request; otherwise they load on
			// next lookup.
			if (!loaded && eagerLoad) {
				getWindowInfo(resourcePath);
			}
		}
	}

	public WindowInfo getWindowInfo(String path) {
		// Resolves the string as a path below the window resource type.
		return getWindowInfo(WindowInfo.RESOURCE_TYPE.subPath(path));
	}

	public void setRootPaneContainer(RootPaneContainer rpc) {
		// Passing null turns off progress display for later loads.
		if (rpc != null)
			progressTracker = new ProgressDisplayTracker(rpc);
		else
			progressTracker = null;
	}


	/**
	 * Returns the cached window info for the path, loading it from the project resource if it isn't cached yet.
	 */
	public WindowInfo getWindowInfo(ResourcePath path) {
		// The lookup and the load share one lock, so two callers never decode the same path at
		// once.
		synchronized (windows) {
			WindowInfo info = windows.get(path);
			if (info == null) {
				ProjectResource r = context.getProject().getResource(path).orElse(null);
				// Missing resources and folders give null and nothing is cached, so a later call
				// looks again.
				if (r == null || r.isFolder())
					return null;
				
				// A resource of another type is logged at most once per minute at error level,
				// then at debug level, and is not cached.
				if (!WindowInfo.RESOURCE_TYPE.equals(r.getResourceType())) {
					LogUtil.logOncePerMinute(log, Level.ERROR, Level.DEBUG, TranslationUtils._t("fpmi.WindowCache.NotAWindow", r.getResourceType().getModuleId(), r.getResourceName()), new IllegalArgumentException());
					return null;
				}

				try {
					long start = System.currentTimeMillis();
					// Version 1 or lower decodes the whole data blob through the context, version
					// 2 reads attributes and data keys, and any other version leaves info null and
					// takes the WasNull branch.
					if (r.getVersion() <= 1)
						info = (WindowInfo) context.deserialize(r.getData(), log.getLogger());
					else if (r.getVersion() == 2)
						info = projectResourceToWindowInfo(r);
					
					if (info == null) {
						LogUtil.logOncePerMinute(log, Level.ERROR, Level.DEBUG, TranslationUtils._t("fpmi.WindowCache.WasNull", path), new NullPointerException());
						return null;
					}

					// Path and name come from the resource, replacing whatever the decoded data
					// held.
					info.setResourcePath(path);
					info.setWindowName(r.getResourceName());
					if (log.isDebugEnabled()) log.debug(String.format("Deserializing WindowInfo \"%s\" took %dms", r.getResourceName(), System.currentTimeMillis() - start));
				} catch (SerializationException exc) {
					ErrorUtil.showError(TranslationUtils._t("fpmi.WindowCache.Deserialize", r.getResourceName()), exc);
				}
				if (info != null)
					windows.put(path, info);
			} 
			return info;
		}
	}

	/**
	 * Builds the info from resource attributes and data keys; absent attributes default to false,
	 * false and 0.
	 */
	@NotNull
	private WindowInfo projectResourceToWindowInfo(ProjectResource resource) {
		WindowInfo info = new WindowInfo();

		info.setOpenOnStart(resource.getAttribute("open-on-start")
				.map(JsonElement::getAsBoolean)
				.orElse(false));
		info.setAboutWindow(resource.getAttribute("about-window")
				.map(JsonElement::getAsBoolean)
				.orElse(false));
		// A default of 0 makes _deserializeWindow treat the stored XML as the old format and
		// rewrite its package names.
		info.setXmlFormatVersion(resource.getAttribute("xml-format-version")
				.map(JsonElement::getAsInt)
				.orElse(0));
		// Names are stored comma-joined: "a,b" becomes ["a","b"], and StringUtils.split skips
		// empty tokens, so "a,,b" also gives two names.
		if(resource.getAttributes().containsKey("parameter-names")) {
			info.setParameters(resource.getAttribute("parameter-names")
					.map(JsonElement::getAsString)
					.map(s -> StringUtils.split(s, ","))
					.orElse(new String[0]));
		}
		// Permissions are UTF-8 JSON parsed into ComponentPermissions.
		if(resource.getDataKeys().contains("permissions.json")) {
			byte[] permissionsBytes = resource.getData("permissions.json");
			assert permissionsBytes != null;
			String permissionsString = new String(permissionsBytes, StandardCharsets.UTF_8);
			JsonElement permissionsJson = new JsonParser().parse(permissionsString);
			info.setPermissions(ComponentPermissions.fromJson(permissionsJson));
		}
		// The serialized window code that _loadWindow later reads through getInputStream.
		if(resource.getDataKeys().contains("window.bin"))
			info.setSerializedCode(resource.getData("window.bin"));
		if(resource.getDataKeys().contains("thumbnail.png"))
			info.setWindowThumbnailBytes(resource.getData("thumbnail.png"));
		return info;
	}


	/**
	 * Returns null when the window is unknown, blocked or fails to load; createIfOpen asks for a
	 * new instance even when one is already open.
	 */
	public FPMIWindow openWindow(String windowName, List<String> userGroups, boolean createIfOpen) {
		WindowInfo wi = getWindowInfo(windowName);
		if (wi == null)
			return null;

		// Blocks only at runtime, when the user lacks access and the sole restriction is
		// DoNotOpenWindow; other restriction sets do not stop opening here.
		if (FPMISystem.getMode() == FPMISystem.Mode.RUNTIME &&
				wi.getPermissions() != null  &&
				!wi.getPermissions().hasAccess(userGroups) && 
				wi.getPermissions().getRestrictions().length == 1 &&
				wi.getPermissions().getRestrictions()[0] instanceof FPMIWindow.DoNotOpenWindow)
		{
			ErrorUtil.showWarning(TranslationUtils._t("fpmi.WindowCache.AccessViolation", windowName));
			return null;
		}

		FPMIWindow window = wi._getWindow();
		// A new instance is loaded when none is cached, or when createIfOpen is set and one is
		// open; outside runtime an existing instance refuses a second copy.
		if (window == null || (createIfOpen && wi.isWindowOpen()) ) {
			if (window != null && FPMISystem.getMode() != FPMISystem.Mode.RUNTIME) {
				ErrorUtil.showWarning(TranslationUtils._t("fpmi.WindowCache.NoAdditional"));
				return null;
			}

			try {
				window = _loadWindow(wi);
			} catch (Exception xcp) {
				ErrorUtil.showError(TranslationUtils._t("fpmi.WindowCache.UnableToOpen", windowName), xcp);
				return null;
			}

		} else {
			// Reuses the cached instance and tells its info it is open again.
			wi.notifyWindowOpened(window);
		}

		return window;
	}

	/**
	 * Decodes the info's code into a window, attaches it to the info, sets its name and path, and
	 * records the serialized code length as a client property.
	 */
	private FPMIWindow _loadWindow(WindowInfo wi) throws Exception {
		long s = System.currentTimeMillis();
		log.trace("Decoding window " + wi.getWindowName() + "...");
		InputStream codeIS = wi.getInputStream(progressTracker);
		// The exception carries a translated message, which openWindow shows in its error dialog.
		if (codeIS == null)
			throw new NullPointerException(TranslationUtils._t("fpmi.WindowCache.CodeMissing", wi.getWindowName()));

		FPMIWindow win = _deserializeWindow(codeIS, wi.getXmlFormatVersion(), wi.getWindowName());
		// getWindowSize reads the new window back through wi._getWindow() after this call, so the
		// info is notified before returning.
		wi.notifyWindowOpened(win);
		win.setNameBypass(wi.getWindowName());
		win.setResourcePath(wi.getResourcePath());
		win.putClientProperty("vision.orig.length", wi.getSerializedCode().length);

		if (log.isDebugEnabled()) log.debug(String.format("Decoding window %s finished. (%dms)", wi.getWindowName(), System.currentTimeMillis() - s));
		return win;
	}

	/**
	 * Version -1 goes to the XMLDecoder path, versions below 1 (such as 0) are rewritten first,
	 * and the rest go straight to the XMLDeserializer.
	 */
	private FPMIWindow _deserializeWindow(InputStream is, int xmlFormatVersion, String windowName) throws SerializationException {

		// -1 means the window still uses the legacy XMLEncoder format.
		if (xmlFormatVersion == -1) {
			log.debug("Window \"" + windowName + "\" is using legacy serialization."); 
			return (FPMIWindow) _legacyDeserialize(is, null).get(0);
		} 

		if (xmlFormatVersion < 1) {
			// Older formats reference the scadarail packages.
			// We read the file into a string and literally replace all references with the new package name.
			log.debug("Window \"" + windowName + "\" serialization format is old."); 
			try {
				// The whole stream is read into memory as UTF-8, rewritten, and wrapped in a new
				// stream for the deserializer.
				String xml = new String(IOUtils.toByteArray(is), "UTF-8");
				if (xmlFormatVersion < 1) 
					xml = xml.replace("com.garvozo.scadarail.", "com.garvozo.ignition.");

				is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			} catch (Exception xcp) {
				// Any read or encoding failure surfaces as a SerializationException, which
				// openWindow reports.
				throw new SerializationException(TranslationUtils._t("fpmi.WindowCache.UnableToUpgrade"), xcp);
			}
		}

		// A shared lock serializes window decoding across all caches.
		synchronized (VisionModule.DESERIALIZE_LOCK) {
			XMLDeserializer deserializer = context.createDeserializer();
			try {
				DeserializationContext deserializationContext = deserializer.deserialize(is);
				// Each warning is shown as an error but does not stop the load.
				for( SerializationException xcp : deserializationContext.getWarnings()) {
					ErrorUtil.showError(xcp);
				}
				List<Object> list = deserializationContext.getRootObjects();
				// The first root object is taken as the window.
				return (FPMIWindow) list.get(0);
			} finally {
				// The stream is closed even when decoding throws; close failures are ignored.
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Reads every object an XMLDecoder can produce, collecting decoder errors instead of stopping
	 * on them.
	 */
	public static List<Object> _legacyDeserialize(InputStream is, Object owner) throws SerializationException {
		final List<Exception> callback = new ArrayList<Exception>();
		final ClassLoader origCL = Thread.currentThread().getContextClassLoader();
		// The decoder resolves classes through this class's loader; the thread's own loader is
		// restored in the finally block.
		Thread.currentThread().setContextClassLoader(WindowCache.class.getClassLoader());
		// Each decoder error is logged and kept so it can be summarized after decoding.
		XMLDecoder decoder = new XMLDecoder(is, owner, error -> {
			Logger.getLogger("LegacyDeserialization").warn("Legacy deserialization error.", error);
			callback.add(error);
		}, WindowCache.class.getClassLoader());

		List<Object> retVals = new ArrayList<Object>();
		// XMLDecoder.readObject throws ArrayIndexOutOfBoundsException once no objects remain,
		// which ends this loop.
		try {
			// read objects until the decoder runs out
			while (true) 
				retVals.add(decoder.readObject());
		} catch( ArrayIndexOutOfBoundsException xcp) {
			// this is the exception that we always get when there are no more items to read.
		} finally {
			decoder.close();
			Thread.currentThread().setContextClassLoader(origCL);
		}	

		StringBuilder warningSummary = new StringBuilder();
		for( Exception xcp : callback )
			warningSummary = warningSummary.append(xcp.toString() + "\n");

		// With no objects the collected errors go into the exception; with objects and errors the
		// user gets a warning and the objects are still returned.
		if (retVals.isEmpty()) 
			throw new SerializationException("Unable to deserialize, no component found.\n"+ warningSummary.toString());

		if (!callback.isEmpty())
			ErrorUtil.showWarning(TranslationUtils._t("fpmi.WindowCache.LegacyErrors") + "\n" + warningSummary.toString());

		return retVals;
	}

	/**
	 * Clear the entire cache.
	 */
	public void clear() {
		// A single call on the synchronized map, so no explicit lock is taken.
		windows.clear();
	}

	/**
	 * Clear a single window's entry in the cache
	 */
	public void clear(ResourcePath path) {
		// Removing the entry makes the next getWindowInfo reload it.
		windows.remove(path);
	}

	/**
	 * Asks every cached window info to clear its own cached state.
	 */
	public void clearCache() {
		// Iterating a synchronized map's view requires holding its lock by hand.
		synchronized (windows) {
			for (WindowInfo wi : windows.values()) {
				wi.clearCache();
			}
		}
	}

	public int getWindowCompressedSize(ProjectResourceId id) {
		// The id's folder path is looked up as the window path; returns 0 when the window or its
		// code is missing.
		WindowInfo wi = getWindowInfo(id.getFolderPath());
		if (wi != null && wi.getSerializedCode() != null) {
			return wi.getSerializedCode().length;
		}
		return 0;
	}


	public int getWindowCount() {
		// Counts project resources of the window type, not cache entries.
		return context.getProject().getResourcesOfType(WindowInfo.RESOURCE_TYPE).size();
	}


	public Dimension getWindowSize(String path) {
		WindowInfo wi = getWindowInfo(path);

		// An open window reports its live size; otherwise a temporary instance is loaded, measured
		// and closed. Load failure gives 0 by 0, and an unknown path gives null.
		if (isWindowOpen(wi)) {
			return wi._getWindow().getSize();

		} else if (wi != null) {
			try {
				_loadWindow(wi);
				FPMIWindow loadedWindow = wi._getWindow();
				Dimension d = loadedWindow.getSize();
				wi.notifyWindowClosed(loadedWindow);
				return d;

			} catch (Exception ex) {
				log.errorf("Error getting dimensions of window for %s", path, ex);
				return new Dimension(0, 0);
			}
		}
		return null;
	}


	public boolean isWindowPresent(String path) {
		return getWindowInfo(path) != null;
	}

	public List<String> getStartupWindows() {
		// Loads every window into the cache to test its flag, and returns folder paths of those
		// opened at startup.
		List<ProjectResource> resources = context.getProject().getResourcesOfType(WindowInfo.RESOURCE_TYPE);
		return resources.stream()
				.filter(r -> {
					WindowInfo wi = getWindowInfo(r.getResourcePath());
					return wi != null && wi.isOpenOnStart();
				})
				.map(ProjectResource::getFolderPath).collect(Collectors.toList());
	}

	public ResourcePath getAboutWindow() {
		// Path of the first window flagged as the about window, or null if none is.
		List<ProjectResource> resources = context.getProject().getResourcesOfType(WindowInfo.RESOURCE_TYPE);
		return resources.stream()
				.filter(r -> {
					WindowInfo wi = getWindowInfo(r.getResourcePath());
					return wi != null && wi.isAboutWindow();
				})
				.map(ProjectResource::getResourcePath).findFirst().orElse(null);
	}

	public void closeWindow(FPMIWindow win) {
		// Does nothing when the window's path has no info.
		WindowInfo wi = getWindowInfo(win.getResourcePath());
		if (wi != null)
			wi.notifyWindowClosed(win);
	}

	public BufferedImage getWindowThumbnail(ResourcePath path) {
		WindowInfo wi = getWindowInfo(path);
		if (wi != null) {
			return wi.getWindowThumbnail();
		}
		return null;
	}

	/**
	 * Collects the paths of all windows under the window root, descending into folders.
	 */
	public List<String> getWindowNamesAlphabetical() {
		// Names follow browse order, descending into folders depth first; no sort is applied here.
		List<String> names = new ArrayList<String>();
		
		final Consumer<ProjectResource> addNames = r -> {
			if (r.isFolder()) 
				insertChildNames(names, r);
			else
				names.add(r.getFolderPath());
		};

		// An absent browse result gives an empty list.
		context.getProject().browse(WindowInfo.RESOURCE_TYPE.rootPath())
			.orElse(Collections.emptyList())
			.forEach(addNames);
		
		return names;
	}

	private boolean isWindowOpen(WindowInfo wi) {
		return wi != null && wi.isWindowOpen();
	}

	/**
	 * Recurses through nested folders, adding the folder path of each non-folder resource.
	 */
	private void insertChildNames(List<String> names, ProjectResource parent) {
		context.getProject().browse(parent.getResourcePath())
				.ifPresent(resources -> resources.forEach(r -> {
					if (r.isFolder())
						insertChildNames(names, r);
					else
						names.add(r.getFolderPath());
				}));
	}

	/**
	 * Created and modified windows are dropped or reattached without eager loading; modified
	 * folders and deleted resources just clear their entry.
	 */
	private class ChangeListener implements ProjectResourceListener {

		@Override
		public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
			resources.stream()
					.filter(WindowInfo.RESOURCE_TYPE::matches)
					.forEach(op -> notifyResourceUpdated(op.getResourceId().getResourcePath(), false));
		}

		@Override
		public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
			resources.stream()
					.filter(WindowInfo.RESOURCE_TYPE::matches)
					.forEach(op -> {
						if (op.getResource().isFolder()) {
							clear(op.getResourceId().getResourcePath());
						} else {
							notifyResourceUpdated(op.getResourceId().getResourcePath(), false);
						}
					});
		}

		@Override
		public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> signatures) {
			signatures.stream()
					.filter(WindowInfo.RESOURCE_TYPE::matches)
					.forEach(op -> clear(op.getResourceId().getResourcePath()));
		}

		@Nonnull
		@Override
		public ResourceFilter getResourceFilter() {
			// The filter limits notifications to window resources; the scope value is passed as
			// is.
			return ResourceFilter.newBuilder()
					.addResourceType(WindowInfo.RESOURCE_TYPE)
					.setApplicationScope(4)
					.build();
		}
	}
}
