/*
 * Edits one value inside an action handler's script-builder info map and regenerates the handler's
 * script from that map. Subclasses decide which entry is read or written through getValue and
 * setValue. setText writes the value, then calls the builder class's static generateScriptFromInfo
 * through reflection and stores the result as the adapter's Jython code.
 */
package com.garvozo.factorypmi.designer.search.searchobjects;

import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.action.ActionAdapter;
import com.garvozo.factorypmi.designer.search.CachedComponent;
import com.garvozo.factorypmi.designer.search.WindowLockedException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.swing.JComponent;

public abstract class AbstractScriptBuilderInfoSearchObject extends AbstractActionHandlerSearchObject {
    String name;
    /**
     * This class must declare a static generateScriptFromInfo(Map, JComponent, BindingRoot) method
     * that returns a String. Otherwise setText only prints a stack trace.
     */
    Class builderClass;

    protected AbstractScriptBuilderInfoSearchObject(CachedComponent comp, ActionAdapter adapter, Class builderClass, String name) {
        super(comp, adapter);
        this.name = name;
        this.builderClass = builderClass;
    }

    public String getName() {
        return name;
    }

    protected abstract String getValue(Map<String, Object> info);
    protected abstract void setValue(Map<String, Object> info, String newValue)
        throws IllegalArgumentException;

    public String getText() {
        ActionAdapter adapter = adapter();
        if (adapter != null) {
            Map<String, Object> info = adapter.getBuilderInfo();
            // Returns empty text when the handler cannot be found, but null when the handler has
            // no builder info map.
            return info == null ? null : getValue(info);
        }
        return "";
    }

    public void setText(String value) throws IllegalArgumentException {
        ActionAdapter adapter = adapter();
        if (adapter != null) {
            Map<String, Object> info = adapter.getBuilderInfo();
            if (info != null) {
                setValue(info, value);
                // We've changed the script info map - now we must rebuild the script
                try {
                    Method rebuild = builderClass.getMethod("generateScriptFromInfo",
                                                            Map.class, JComponent.class, BindingRoot.class);
                    // The null receiver works because the builder method is static. It is given
                    // the already edited map, the component and its window.
                    String newScript = (String)rebuild.invoke(null, info, comp.component(), comp.window());
                    adapter.setJythonCode(newScript);
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (WindowLockedException e) {

                }
            }
        }
    }
}
