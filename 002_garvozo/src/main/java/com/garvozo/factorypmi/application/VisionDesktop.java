/*
 * Hosts application windows as internal frames on a desktop pane whose layout and docking are
 * delegated to a DockingDesktopManager. Opening goes through a replaceable WindowOpener; the
 * default RuntimeWindowOpener gets the window from the WindowCache, adds and initializes it, then
 * shows and selects it. A shared relay forwards each window's frame and resize events into
 * fireWindowEvent, which notifies DesktopListeners and keeps the bound selectedWindowTitle
 * property in step with the active window. Bounds changes, additions, removals and the
 * minimum-size and axis settings all re-run desktop sizing and dock layout, but only while the
 * pane is parented and visible.
 */
package com.garvozo.factorypmi.application;

import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.model.DesktopListener;
import com.garvozo.factorypmi.application.model.WindowCache;
import com.garvozo.factorypmi.application.model.WindowInfo;
import com.garvozo.factorypmi.application.model.WindowOpener;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.project.resource.ResourcePath;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.RootPaneContainer;
import javax.swing.event.EventListenerList;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

public abstract class VisionDesktop extends JDesktopPane {

	public static final String PRIMARY_DESKTOP_HANDLE = "primary";

	/**
	 * Per-thread desktop handle; each thread starts with the primary handle until it sets its own
	 * value.
	 */
	public static final ThreadLocal<String> CURRENT_DESKTOP = new ThreadLocal<String>() {
		@Override
		protected String initialValue() {
			return PRIMARY_DESKTOP_HANDLE;
		}
	};

	protected final VisionClientContext context;

	private final String handle;
	/**
	 * Stays null until setScreenIndex is called; getScreenIndexSafe then derives the index from
	 * the current graphics device instead.
	 */
	private Integer screenIndex;

	private final EventListenerList desktopListeners = new EventListenerList();
	private final DockingDesktopManager manager;

	protected final WindowCache windowController;
	/**
	 * Every openWindow overload funnels into this opener, so replacing it through setWindowOpener
	 * changes how all windows open.
	 */
	private WindowOpener windowOpener = new RuntimeWindowOpener();

	/**
	 * One shared instance is registered on each opened window; isListener checks for it by
	 * identity so reopening a window does not register it twice.
	 */
	private final InternalFrameEventRelay frameEventRelay = new InternalFrameEventRelay();

	/**
	 * The last activated window, which is also the only window carrying windowTitleListener.
	 */
	protected FPMIWindow activeWindow;
	protected String selectedWindowTitle;

	private Dimension minSize = new Dimension(0, 0);
	private DockingDesktopManager.AxisPrecedence axisPrecedence = DockingDesktopManager.AxisPrecedence.EastWest;
	private boolean restrictFloatingFrames = true;
	private boolean infiniteDesktop = true;

	/**
	 * String.valueOf turns a null new title into the text "null" rather than clearing the
	 * property.
	 */
	private PropertyChangeListener windowTitleListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			setSelectedWindowTitle(String.valueOf(evt.getNewValue()));
		}
	};

	public VisionDesktop(ClientContext clientContext) {
		this(clientContext, PRIMARY_DESKTOP_HANDLE);
	}

	/**
	 * The manager is installed before initContext runs, and WindowCache is built only after it
	 * returns, because the cache needs the resulting context. initContext runs before any subclass
	 * field initializers.
	 */
	public VisionDesktop(ClientContext clientContext, String handle) {
		this.handle = handle;

		manager = new DockingDesktopManager(this);
		setDesktopManager(manager);
		
		setDragMode(JDesktopPane.OUTLINE_DRAG_MODE);

		this.context = initContext(clientContext);
		this.windowController = new WindowCache(context);
		
	}
	
	protected abstract VisionClientContext initContext(ClientContext clientContext);

	public String getHandle() {
		return handle;
	}

	/**
	 * getAllFrames returns a snapshot array, so frames removed while closing do not disturb the
	 * loop. At runtime every frame gets its default close action; in the designer only FPMIWindow
	 * frames are shut down, and they stay on the desktop.
	 */
	protected void shutdown(boolean designer) {
		if (activeWindow != null) {
			activeWindow.removePropertyChangeListener(windowTitleListener);
		}

		JInternalFrame[] frames = getAllFrames();
		for (int i = 0; i < frames.length; i++) {
			if (!designer) {
				frames[i].doDefaultCloseAction();
			} else {
				if (frames[i] instanceof FPMIWindow) {
					((FPMIWindow)frames[i]).shutdown();
				}
			}
		}
	}

	/**
	 * The relay is detached before removal, so the window stops reporting frame events; remove
	 * still fires INTERNAL_FRAME_REMOVED to desktop listeners for each window.
	 */
	public void notifyWindowDeleted(ResourcePath id) {
		FPMIWindow[] windows = getWindows(id);
		for (FPMIWindow window : windows) {
			window.removeInternalFrameListener(frameEventRelay);
			window.removeComponentListener(frameEventRelay);
			remove(window);
		}

		repaint();
	}

	public VisionClientContext getAdapterContext() {
		return context;
	}

	public void setWindowOpener(WindowOpener windowOpener) {
		this.windowOpener = windowOpener;
	}

	public WindowCache getWindowCache() {
		return windowController;
	}
	
	/**
	 * Only the folder path string is used, so this opens the same window as the String overload
	 * with that path.
	 */
	public RootPaneContainer openWindow(ResourcePath path) {
		return openWindow(path.getFolderPath(), null, false);
		
	}

	public RootPaneContainer openWindow(String path) {
		return openWindow(path, null, false);
	}

	public RootPaneContainer openWindow(String path, WindowInitializer initializer) {
		return openWindow(path, initializer, false);
	}

	public RootPaneContainer openWindow(String path, WindowInitializer initializer, boolean openAdditional) {
		return windowOpener.openWindow(path, initializer, openAdditional);
	}
	
	/**
	 * Looks the path up in the WindowCache instead of scanning frames; returns null for a null
	 * path, an unknown path, or a window that is not open.
	 */
	public FPMIWindow getWindow(String path) {
		if (path == null) {
			return null;
		}

		WindowInfo wi = windowController.getWindowInfo(path);

		if (wi != null && wi.isWindowOpen()) {
			return wi._getWindow();
		}
		return null;
	}

	public String getPath(FPMIWindow window) {
		return window.getResourcePath().getFolderPath();
	}

	/**
	 * Scans the frames on this desktop and matches by folder path, so several instances of one
	 * window can be returned; a null path yields an empty array.
	 */
	public FPMIWindow[] getWindows(String path) {

		if (path == null) {
			return new FPMIWindow[0];
		}

		List<FPMIWindow> found = new ArrayList<FPMIWindow>();

		JInternalFrame[] frames = getAllFrames();
		for (int i = 0; i < frames.length; i++) {
			if (frames[i] instanceof FPMIWindow) {
				FPMIWindow win = (FPMIWindow) frames[i];
				if (path.equals(getPath(win))) {
					found.add(win);
				}
			}
		}

		return found.toArray(new FPMIWindow[found.size()]);
	}
	
	/**
	 * Returns the first match in getAllFrames order; because Objects.equals is used, a null id
	 * matches a window whose resource path is null.
	 */
	public FPMIWindow getWindow(ResourcePath id) {
		JInternalFrame[] frames = getAllFrames();
		for (JInternalFrame frame : frames) {
			if(frame instanceof FPMIWindow) {
				if(Objects.equals(((FPMIWindow)frame).getResourcePath(), id)) {
					return (FPMIWindow)frame;
				}
			}
		}

		return null;
	}

	public FPMIWindow[] getWindows(ResourcePath id) {
		List<FPMIWindow> found = new ArrayList<FPMIWindow>();
		JInternalFrame[] frames = getAllFrames();
		for (JInternalFrame frame : frames) {
			if(frame instanceof FPMIWindow) {
				if(Objects.equals(((FPMIWindow)frame).getResourcePath(), id)) {
					found.add((FPMIWindow)frame);
				}
			}
		}

		return found.toArray(new FPMIWindow[0]);
	}
	
	/**
	 * Frames that are not FPMIWindow instances are skipped, so the list may be shorter than the
	 * frame count.
	 */
	public List<FPMIWindow> getOpenedWindows() {
		JInternalFrame[] frames = getAllFrames();
		List<FPMIWindow> allWindows = new ArrayList<FPMIWindow>(frames.length);
		for (int i = 0; i < frames.length; i++) {
			if (frames[i] instanceof FPMIWindow) {
				allWindows.add((FPMIWindow) frames[i]);
			}
		}
		return allWindows;
	}

	public Dimension getMinSize() {
		return minSize;
	}

	/**
	 * The Dimension is stored as given, then sizing and docks are recomputed.
	 */
	public void setMinSize(Dimension minSize) {
		this.minSize = minSize;
		checkDesktopSize();
		repaint();
	}
	
	/**
	 * Without an explicit index, the current device's position among the screen devices is used,
	 * and a not-found result of -1 is clamped to 0. An explicit index is used only if it is below
	 * the device count; for example, index 2 with two screens falls back to 0.
	 */
	public int getScreenIndexSafe() {
		if (screenIndex == null) {
			int index = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()).indexOf(getGraphicsConfiguration().getDevice());
			return Math.max(index, 0);
		}
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices().length > screenIndex ? screenIndex : 0;

	}

	public void setScreenIndex(int screenIndex) {
		this.screenIndex = screenIndex;
	}

	public void setAxisPrecedence(DockingDesktopManager.AxisPrecedence axisPrecedence) {
		this.axisPrecedence = axisPrecedence;
		checkDesktopSize();
		repaint();
	}

	public DockingDesktopManager.AxisPrecedence getAxisPrecedence() {
		return axisPrecedence;
	}

	public void setRestrictFloatingFrames(boolean restrictFloatingFrames) {
		this.restrictFloatingFrames = restrictFloatingFrames;
	}

	public boolean isRestrictFloatingFrames() {
		return restrictFloatingFrames;
	}

	public void setInfiniteDesktop(boolean infiniteDesktop) {
		this.infiniteDesktop = infiniteDesktop;
	}

	public boolean isInfiniteDesktop() {
		return infiniteDesktop;
	}

	/**
	 * Skipped while the pane is unparented or hidden. When it runs, the desktop is resized before
	 * the docks are laid out.
	 */
	private void checkDesktopSize() {
		if (getParent() != null && isVisible()) {
			manager.resizeDesktop();
			manager.layoutDocks();
		}
	}

	public void layoutDocks() {
		checkDesktopSize();
	}

	/**
	 * Any bounds change recomputes desktop size and docks.
	 */
	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		checkDesktopSize();
	}

	/**
	 * Every component added through any add overload reaches this method, so docks are relaid
	 * after each addition.
	 */
	protected void addImpl(Component frame, Object constraints, int layer) {
		super.addImpl(frame, constraints, layer);
		checkDesktopSize();
	}

	/**
	 * Layout is recomputed before listeners are told; other component types are removed without
	 * firing an event.
	 */
	public void remove(Component c) {
		super.remove(c);
		checkDesktopSize();
		if (c instanceof FPMIWindow) {
			fireWindowEvent((FPMIWindow) c, DesktopListener.INTERNAL_FRAME_REMOVED);
		}
	}

	/**
	 * For example, red with alpha 0x80 is stored as fully opaque red, since the false flag
	 * discards the alpha byte.
	 */
	public void setBackground(Color bg) {
		if (bg != null && bg.getAlpha() < 0xFF) { // so a transparent color is opaque (to force opaque behavior)
			super.setBackground(new Color(bg.getRGB(), false));
		} else {
			super.setBackground(bg);
		}
	}
	
	public void addDesktopListener(DesktopListener l) {
		desktopListeners.add(DesktopListener.class, l);
	}
	
	public void removeDesktopListener(DesktopListener l) {
		desktopListeners.remove(DesktopListener.class, l);
	}
	
	/**
	 * Fires an event for the specified window. The eventType must be one of the opened, closing, closed, activated or
	 * deactivated types defined in {@link InternalFrameEvent}, or {@link DesktopListener#INTERNAL_FRAME_RESIZED} or
	 * {@link DesktopListener#INTERNAL_FRAME_REMOVED}.
	 * 
	 * @param window the window sending the event
	 * @param eventType the type of event to fire
	 */
	protected void fireWindowEvent(FPMIWindow window, int eventType) {
		// The listener array holds class and listener pairs. The backward walk notifies the most
		// recently added listener first. The event object is built only when listeners exist, and
		// an unknown event type throws only if at least one DesktopListener is registered.
		Object[] listeners = desktopListeners.getListenerList();
		InternalFrameEvent windowEvent = null;
		if (listeners.length > 0) {
			windowEvent = new InternalFrameEvent(window, eventType);
		}
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == DesktopListener.class) {
				switch (eventType) {
				case InternalFrameEvent.INTERNAL_FRAME_OPENED:
					((DesktopListener) listeners[i + 1]).windowOpened(windowEvent);
					break;
				case InternalFrameEvent.INTERNAL_FRAME_CLOSING:
					((DesktopListener) listeners[i + 1]).windowClosing(windowEvent);
					break;
				case InternalFrameEvent.INTERNAL_FRAME_CLOSED:
					((DesktopListener) listeners[i + 1]).windowClosed(windowEvent);
					break;
				case InternalFrameEvent.INTERNAL_FRAME_ACTIVATED:
					((DesktopListener) listeners[i + 1]).windowGainedFocus(windowEvent);
					break;
				case InternalFrameEvent.INTERNAL_FRAME_DEACTIVATED:
					((DesktopListener) listeners[i + 1]).windowLostFocus(windowEvent);
					break;
				case DesktopListener.INTERNAL_FRAME_RESIZED:
					((DesktopListener) listeners[i + 1]).windowResized(windowEvent);
					break;
				case DesktopListener.INTERNAL_FRAME_REMOVED:
					((DesktopListener) listeners[i + 1]).windowRemoved(windowEvent);
					break;
				default:
					throw new IllegalArgumentException("Unknown event type: " + eventType);
				}
			}
		}
		
		// On activation the title listener moves from the previous window to the new one, so title
		// changes on only one window drive selectedWindowTitle. On deactivation the title is
		// cleared, but the listener stays on activeWindow until another window activates or
		// shutdown runs.
		if (eventType == InternalFrameEvent.INTERNAL_FRAME_ACTIVATED) {
			setSelectedWindowTitle(window.getTitle());
			if (activeWindow != null) {
				activeWindow.removePropertyChangeListener(windowTitleListener);
			}
			activeWindow = window;
			activeWindow.addPropertyChangeListener("title", windowTitleListener);

		} else if (eventType == InternalFrameEvent.INTERNAL_FRAME_DEACTIVATED) {
			setSelectedWindowTitle(null);
		}
	}
	
	public String getSelectedWindowTitle() {
		return selectedWindowTitle;
	}
	
	public void setSelectedWindowTitle(String selectedWindowTitle) {
		String old = this.selectedWindowTitle;
		this.selectedWindowTitle = selectedWindowTitle;
		// No change event is sent when the old and new titles are equal, including when both are
		// null.
		firePropertyChange("selectedWindowTitle", old, selectedWindowTitle);
	}
	
	/**
	 * Compares by identity, not equals, matching how the relay instance is registered.
	 */
	private static boolean isListener(JInternalFrame win, InternalFrameListener l) {
		InternalFrameListener[] listeners = win.getInternalFrameListeners();

		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] == l) {
				return true;
			}
		}

		return false;
	}
	
	private class RuntimeWindowOpener implements WindowOpener {
		/**
		 * Client-property key marking a window whose size has already been grown by its border
		 * insets, so a cached window that is added again is not grown a second time.
		 */
		private static final String WINDOW_ADJUSTED = "ignition.window.adjusted";

		public RootPaneContainer openWindow(String path, WindowInitializer initializer, boolean openAdditional) {

			// The wait cursor is restored in the finally block on every path, including a null
			// return or an exception.
			VisionDesktop.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// The current roles from the gateway connection manager are passed to the cache along
			// with the path.
			FPMIWindow window = VisionDesktop.this.windowController.openWindow(path, GatewayConnectionManager.getInstance().getRoles(), openAdditional);
			try {
				if (window == null) {
					return null;
				}

				
				if (!isListener(window, frameEventRelay)) {
					window.addInternalFrameListener(frameEventRelay);
					window.addComponentListener(frameEventRelay);
				}

				// True when the window is not already on this desktop, such as a freshly created
				// window or one that was removed earlier.
				boolean newWindow = window.getDesktopPane() != VisionDesktop.this;

				if (newWindow) {

					if (!Boolean.TRUE.equals(window.getClientProperty(WINDOW_ADJUSTED))) {
						Insets insets = window.getBorderInsets();
						// Only when the dock position is 0 is the starting location considered. A
						// non-negative location moves the window there; otherwise the insets are
						// zeroed so the size stays the same. For example, a 400x300 window with
						// 4-pixel insets becomes 408x308 unless zeroed.
						if (window.getDockPosition() == 0) {
							Rectangle bounds = window.getBounds();
							Point location = window.getStartingLocation();
							if (location.x >= 0 && location.y >= 0) {
								bounds.x = location.x;
								bounds.y = location.y;
								window.setBounds(bounds);	
							} else {
								insets.right = 0;
								insets.bottom = 0;
								insets.left = 0;
								insets.top = 0;
							}
						}

						window.setSize(window.getWidth() + insets.left + insets.right,
								window.getHeight() + insets.top + insets.bottom);

						window.putClientProperty(WINDOW_ADJUSTED, Boolean.TRUE);
					}

					// Adding goes through addImpl, which relays docks before initialize receives
					// the context.
					VisionDesktop.this.add(window);
					
					window.initialize(context);
				}

				// The initializer runs for both new and reused windows, after the window is on the
				// desktop and before the opened notification and startup.
				if (initializer != null) {
					initializer.initialize(window);
				}

				window.fireVisionWindowOpened();

				// startup runs only for windows just added to this desktop.
				if (newWindow) {
					window.startup();
				}

				window.setVisible(true);

				// A vetoed selection is printed and opening continues.
				try {
					window.setSelected(true);
				} catch (PropertyVetoException e) {
					e.printStackTrace();
				}

				// Maximizing happens only in runtime mode. The current bounds are saved as the
				// normal bounds first, so restoring returns the window to its opened size.
				if (window.isStartMaximized() && FPMISystem.getMode() == FPMISystem.Mode.RUNTIME) {
					try {
						window.setNormalBounds(window.getBounds());
						window.setMaximum(true);
					} catch (PropertyVetoException e) {
						e.printStackTrace();
					}
				}
			} finally {
				VisionDesktop.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
			
			// Reached only when a window was returned, because the null case returns inside the
			// try block.
			VisionDesktop.this.revalidate();
			VisionDesktop.this.repaint();


			return window;
		}

	}
	
	/**
	 * Turns the per-window Swing callbacks into desktop-level events. The casts rely on the relay
	 * being attached only to FPMIWindow instances by the runtime opener.
	 */
	private class InternalFrameEventRelay implements InternalFrameListener, ComponentListener {
		public void internalFrameActivated(InternalFrameEvent e) {
			FPMIWindow window = (FPMIWindow) e.getSource();
			VisionDesktop.this.fireWindowEvent(window, InternalFrameEvent.INTERNAL_FRAME_ACTIVATED);
		}

		/**
		 * Listeners are detached and the cache is told before CLOSED is fired. remove then fires
		 * REMOVED, so listeners always see CLOSED before REMOVED for a closed window.
		 */
		public void internalFrameClosed(InternalFrameEvent e) {
			FPMIWindow window = (FPMIWindow) e.getSource();
			window.removeInternalFrameListener(this);
			window.removeComponentListener(this);

			windowController.closeWindow(window);

			fireWindowEvent(window, InternalFrameEvent.INTERNAL_FRAME_CLOSED);
			remove(window);
			revalidate();
			repaint();
		}

		public void internalFrameClosing(InternalFrameEvent e) {
			FPMIWindow window = (FPMIWindow) e.getSource();
			fireWindowEvent(window, InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}

		public void internalFrameDeactivated(InternalFrameEvent e) {
			FPMIWindow window = (FPMIWindow) e.getSource();
			fireWindowEvent(window, InternalFrameEvent.INTERNAL_FRAME_DEACTIVATED);
		}

		/**
		 * Iconify and deiconify are not relayed to desktop listeners.
		 */
		public void internalFrameDeiconified(InternalFrameEvent e) {
		}

		public void internalFrameIconified(InternalFrameEvent e) {
		}

		public void internalFrameOpened(InternalFrameEvent e) {
			FPMIWindow window = (FPMIWindow) e.getSource();
			fireWindowEvent(window, InternalFrameEvent.INTERNAL_FRAME_OPENED);
		}

		public void componentHidden(ComponentEvent e) {
			// nothing to do
		}

		public void componentMoved(ComponentEvent e) {
			// nothing to do
		}

		/**
		 * Only resizes are relayed; moves, shows and hides are ignored.
		 */
		public void componentResized(ComponentEvent e) {
			FPMIWindow window = (FPMIWindow) e.getSource();
			fireWindowEvent(window, DesktopListener.INTERNAL_FRAME_RESIZED);
		}

		public void componentShown(ComponentEvent e) {
			
		}
	}
}
