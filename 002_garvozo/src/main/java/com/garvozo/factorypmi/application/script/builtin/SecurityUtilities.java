/*
 * Script functions under system.security for the current user, logging in or switching user,
 * logging out and locking the screen. switchUser checks the new credentials through login, then on
 * the Swing event thread closes every open window on each desktop and reopens it through a
 * WindowStateCollection. The lock, unlock and logout actions all go through runAction, which waits
 * for the event thread to finish the work. Login and the screen actions work only in RUNTIME mode;
 * in any other mode they raise an exception or show an error dialog.
 */
package com.garvozo.factorypmi.application.script.builtin;

import static com.garvozo.factorypmi.application.i18n.TranslationUtils._t;

import com.garvozo.factorypmi.application.DockingDesktopManager;
import com.garvozo.factorypmi.application.FPMIApp;
import com.garvozo.factorypmi.application.FPMISystem;
import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.VisionDesktop;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.common.script.builtin.PythonBuiltinLib;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BasicAuthChallenge;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.awt.Rectangle;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import javax.swing.DesktopManager;
import javax.swing.SwingUtilities;

import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.PyTuple;

@PythonBuiltinLib(mountPath="system.security", scope="C")
public class SecurityUtilities {
	
    static
    {
    	BundleUtil.get().addBundle(
    	        SecurityUtilities.class.getSimpleName(),
    	        SecurityUtilities.class.getClassLoader(),
    	        SecurityUtilities.class.getName().replace('.','/'));
    }
    
	/**
	 * Logs failures from runAction, where exceptions are caught rather than passed back to the
	 * script.
	 */
	private final static LoggerEx log = LogUtil.getModuleLogger("fpmi.FactoryPMI.Name", "SecurityUtilities");
	
    FPMIApp app;
    
    public SecurityUtilities(FPMIApp app) {
        this.app = app;
    }
    
    @ScriptFunction(docBundlePrefix = "SecurityUtilities")
    public static String getUsername() {
        return GatewayConnectionManager.getInstance().getUsername();
    }
    
    @ScriptFunction(docBundlePrefix = "SecurityUtilities")
    public static PyTuple getRoles() {
        List<String> roles = GatewayConnectionManager.getInstance().getRoles();
        return rolesToTuple(roles);
    }
    
    /**
     * Requires RUNTIME mode and authenticates against the current project. It returns the new
     * user's roles as a tuple; a failed login surfaces as an exception.
     */
    @NoHint
    public static PyTuple login(String username, String password) throws GatewayException{
    	if (FPMISystem.getMode() == FPMISystem.Mode.RUNTIME) {
    		AuthenticatedUser user = GatewayConnectionManager.getInstance().login(
    				GatewayConnectionManager.getInstance().getProjectName(), 
    				new BasicAuthChallenge(username, password));
    		
            // A null user is turned into a NullPointerException carrying a translated message, so
            // the caller sees a failure instead of an empty role list.
            if (user == null)
                throw new NullPointerException(_t("SecurityUtilities.Error.Login.Null"));
            
            // The roles are copied into an ArrayList so that rolesToTuple can read them by index.
            List<String> rolesList = new ArrayList<String>(user.getRoles());
            
            return rolesToTuple(rolesList);
        } else {
            throw new IllegalStateException(_t("SecurityUtilities.Error.Designer"));
        }
    }

    @ScriptFunction(docBundlePrefix = "SecurityUtilities")
    @KeywordArgs(names = {"username", "password", "event", "hideError"}, types = {String.class, String.class, EventObject.class, Boolean.class})
    public boolean switchUser(PyObject[] values, String[] keywords) {
    	// username and password are read as required arguments; event defaults to null and
    	// hideError defaults to false.
    	final PyArgumentMap args = PyArgumentMap.interpretPyArgs(values, keywords, SecurityUtilities.class, "switchUser");
    	final String username = args.getStringArg("username");
    	final String password = args.getStringArg("password");
    	final EventObject event = (EventObject)args.getArg("event", null);
    	Boolean hideError = args.getBooleanArg("hideError", Boolean.FALSE);
    	
    	try {
    		// A failed login throws here, which skips the window refresh and goes to the catch
    		// block. The result is false, and an error dialog is shown unless hideError is set.
    		login(username, password);
    		
    		// The order matters: first the window that raised the event is closed, then every
    		// window is closed and captured in the state, and only then is everything reopened
    		// from it.
    		Runnable refreshWindows = () -> {
    			if (event != null) {
    				app.getAdapterContext().getNavUtil().closeParentWindow(event);	
    			}
    			
    			WindowStateCollection state = _tempCloseAll();
    			
    			_tempReOpen(state);
    		};
    		
    		// Off the event thread, the refresh is queued with invokeLater, so the method returns
    		// true before the windows have been reopened.
    		if (SwingUtilities.isEventDispatchThread()) {
    			refreshWindows.run();
    		} else {
    			SwingUtilities.invokeLater(refreshWindows);
    		}
    		
    		return true;
    	} catch (Exception ex) {
            if (!hideError){
                ErrorUtil.showError(_t("SecurityUtilities.Error.Login.Fail"), ex);
            }
            return false;
    	}
    }
	
	@NoHint
	public WindowStateCollection _tempCloseAll() {
		// The state is built from app before any desktop is closed. _tempReOpen later reads its
		// desktops map, window paths and saved window states.
		final WindowStateCollection state = new WindowStateCollection(app);
		
		for (VisionDesktop desktop : app.getDesktops().getAllDesktops()) {
			this._tempCloseAll(desktop);
		}
		
		return state;
	}
	
	@NoHint
	private void _tempCloseAll(final VisionDesktop desktop) {
		final List<FPMIWindow> windows = desktop.getOpenedWindows();

		for (final FPMIWindow win : windows) {
			desktop.getAdapterContext().getNavUtil().closeWindow(win);
		}

		desktop.getWindowCache().clearCache();
	}
	
    @NoHint
	public void _tempReOpen(final WindowStateCollection state) {
	    for (final Map.Entry<String, WindowStateCollection.DesktopState> entry: state.desktops.entrySet()) {
	        final String handle = entry.getKey();
	        final WindowStateCollection.DesktopState desktopState = entry.getValue();

	        // The "primary" handle reopens into app itself. Any other handle is looked up, and it
	        // is skipped if the lookup returns app.
	        if ("primary".equals(handle)) {
	            _tempReOpen(desktopState, app);
	        }
	        else {
	            VisionDesktop desktop = app.getDesktops().getDesktop(handle);
	            if (desktop != app) {
	                _tempReOpen(desktopState, desktop);
	            }
	        }
	    }
	}
	
    @NoHint
	private void _tempReOpen(final WindowStateCollection.DesktopState state, final VisionDesktop desktop) {
	    final DesktopManager manager = desktop.getDesktopManager();

	    for (final String path: state.windowPaths) {
	        final Collection<WindowStateCollection.WindowState> winStates = state.states.get(path);
	    	int count = 0;
	        
	        for (final WindowStateCollection.WindowState winState: winStates) {
	            // The last argument is false for the first saved window of a path and true for
	            // each one after it. Three saved states for one path give false, true, true.
	            FPMIWindow newWin = (FPMIWindow)desktop.openWindow(path, winState.initializer, count++ > 0);
	            
	            if (newWin != null) {
	                // The normal bounds are set before the maximized state is restored. The
	                // explicit bounds are applied only if the window ends up not maximized, since
	                // a maximized frame fills the desktop.
	                newWin.setNormalBounds(winState.normalBounds);
	                
	                boolean isMax = newWin.isMaximum();
	                boolean wasMax = winState.wasMax;
	                
	                if (isMax != wasMax) {
	                    try {
	                        newWin.setMaximum(wasMax);
	                    } catch (PropertyVetoException e) {
	                        //who cares, someone else didn't like it
	                    }
	                }
	                
	                if (!newWin.isMaximum()) {
	                    Rectangle dim = winState.bounds;
	                    manager.setBoundsForFrame(newWin, dim.x, dim.y, dim.width, dim.height);
	                }
	            }
	        }
	    }
	    
	    // Docks are laid out only after every window has been reopened. The cast requires this
	    // desktop's manager to be a DockingDesktopManager.
	    desktop.layoutDocks();
	    ((DockingDesktopManager)manager).resizeDesktop();
	    
	    // The previously selected window is looked up by name again. If it did not reopen, nothing
	    // is selected, and a vetoed selection is ignored.
	    if (state.selectedWindow != null) {
	        FPMIWindow toSelect = desktop.getWindow(state.selectedWindow);
	        if (toSelect != null) {
	            try {
	                toSelect.setSelected(true);
	            }
	            catch (PropertyVetoException e) {
	                //who cares
	            }
	        }
	    }
	    
	    desktop.revalidate();
	    desktop.repaint();
	}
	
    
    @ScriptFunction(docBundlePrefix = "SecurityUtilities")
    public void logout() {
    	Runnable action = () -> {
            if (FPMISystem.getMode() == FPMISystem.Mode.RUNTIME)
                app.getClientPanel().logout();
            else
                ErrorUtil.showError(_t("SecurityUtilities.Error.Logout"));
    	};
    	
    	runAction(action);
    }
    
    /**
     * On the event thread the action runs directly. From any other thread, invokeAndWait blocks
     * the caller until the action finishes, and any failure, including one thrown by the action,
     * is logged instead of thrown.
     */
    private static void runAction(Runnable action) {
    	if (SwingUtilities.isEventDispatchThread()) {
    		action.run();
    	} else {
    		try{
        		SwingUtilities.invokeAndWait(action);
    		} catch (Exception e) {
    			log.warn("Error running script action", e);
    		}
    	}
    }
    
    @NoHint
    public void lockScreen() {
    	// Locks without obscuring the screen.
    	this.lockScreen(false);
    }
    
    @ScriptFunction(docBundlePrefix="SecurityUtilities")
    public void lockScreen(@ScriptArg(value="obscure", optional=true) boolean obscure) {
    	Runnable locker = () -> {
            if (FPMISystem.getMode() == FPMISystem.Mode.RUNTIME)
                app.getClientPanel().lockScreen(obscure);
            else
                ErrorUtil.showError(_t("SecurityUtilities.Error.Lockscreen"));
    	};
    	
    	runAction(locker);
    }
    
    @ScriptFunction(docBundlePrefix="SecurityUtilities")
    public void unlockScreen() {
    	Runnable unlocker = () -> {
            if (FPMISystem.getMode() == FPMISystem.Mode.RUNTIME)
                app.getClientPanel().unlockScreen();
            else
                ErrorUtil.showError(_t("SecurityUtilities.Error.Unlockscreen"));
    	};
    	
    	runAction(unlocker);
    }
    
    @ScriptFunction(docBundlePrefix="SecurityUtilities")
    public boolean isScreenLocked() {
        // Outside RUNTIME mode this returns false without touching the client panel, because the
        // && stops before the second check.
        return (FPMISystem.getMode() == FPMISystem.Mode.RUNTIME
                    && app.getClientPanel().isScreenLocked());
    }
    
    @Deprecated
    @NoHint
    public void exit() {
        app.getSystemUtil().exit();
    }
    
    /**
     * A null list gives an empty tuple. Otherwise each element is cast to String in order, so
     * ["Admin", "Operator"] becomes ("Admin", "Operator").
     */
    private static PyTuple rolesToTuple(List roles) {
    	if (roles != null) {
	    	PyObject[] arr = new PyObject[roles.size()];
	    	
	    	for (int i = 0; i < arr.length; i++) {
	    		arr[i] = Py.newString((String)roles.get(i));
	    	}
	    	
	    	return new PyTuple(arr);
    	} else {
    		return new PyTuple();
    	}
    }

}
