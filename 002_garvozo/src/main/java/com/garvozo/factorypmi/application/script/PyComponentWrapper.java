/*
 * Presents a Java component to Jython scripts as a PyObject that resolves attribute reads and
 * writes itself before falling back to delegate, the library's plain Java wrapper for the same
 * object. __findattr_ex__ checks, in order, the component's dynamic properties, a few navigation
 * names (rootContainer, parent, components and their getter methods) and then per-component custom
 * function scripts. Navigation results are wrapped again in this class, so scripts keep these
 * lookup rules as they walk the component tree. Custom functions are compiled, run and cached as
 * bound methods the first time they are looked up. __setattr__ mirrors the dynamic-property path,
 * converts Python datasets to Dataset values and redirects enabled to componentEnabled for
 * EnabledEx components, while the overrides from invoke onward each forward unchanged to delegate.
 */
package com.garvozo.factorypmi.application.script;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.DynamicPropertyProvider;
import com.garvozo.factorypmi.application.binding.UDTProperty;
import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.components.template.TemplateHolder;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.script.JythonExecException;
import com.garvozo.ignition.common.script.PyMethodReturnWrapper;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.builtin.DatasetUtilities;
import com.garvozo.vision.api.client.components.model.ComponentLifecycle;
import com.garvozo.vision.api.client.components.model.CustomFunction;
import com.garvozo.vision.api.client.components.model.EnabledEx;
import com.garvozo.vision.api.client.components.model.VisionContainer;

import java.awt.Component;
import java.util.Map;

import javax.swing.JComponent;

import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyComplex;
import org.python.core.PyException;
import org.python.core.PyFloat;
import org.python.core.PyJavaType;
import org.python.core.PyMethod;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PyStringMap;
import org.python.core.PyTuple;
import org.python.core.PyType;
import org.python.core.PyUnicode;
import org.python.core.ThreadState;

/**
 *  This is a wrapper class that allows dynamic property resolution from scripts.
 *  Dynamic property resolution happens before the wrapped object's own attribute resolution.
 */
public class PyComponentWrapper extends PyObject {
    
    /**
     * Holds the same object as component when it implements DynamicPropertyProvider, otherwise
     * null; null switches off the dynamic-property branch in both attribute lookup and assignment.
     */
    private final DynamicPropertyProvider dynamicPropertyProvider;
    private final Object component;
    /**
     * Handles every lookup, assignment and operation that this class does not intercept itself.
     */
    private final PyObject delegate;

    /**
     * Sets all three fields once. Component may be any Java object; only the instanceof checks in
     * the lookup and assignment methods decide which special behaviour applies.
     */
    public PyComponentWrapper(Object component) {
        this.component = component;
        if(component instanceof DynamicPropertyProvider) {
            dynamicPropertyProvider = (DynamicPropertyProvider) component;
        } else {
            dynamicPropertyProvider = null;
        }
        this.delegate = PyJavaType.wrapJavaObject(component);
    }

    /**
     * Looks up the Java method on delegate and returns a callable whose wrap override turns the
     * Java result into a new PyComponentWrapper. A script calling getParent() therefore gets an
     * object with the same resolution rules as this one, not a plain Java wrapper.
     */
    public PyObject wrapMethod(String name) {
        return new PyMethodReturnWrapper(delegate.__findattr_ex__(name)) {
            @Override
            protected PyObject wrap(Object javaObject) {
                return new PyComponentWrapper(javaObject);
            }
        };
    }


    /**
     * Returns the raw component rather than delegate.
     */
    protected synchronized Object getJavaProxy() {
        return component;
    }

    @Override
    public PyObject __findattr_ex__(String name) {
        // Gives the canonical interned form that Jython uses for attribute names; the comparisons
        // below still use equals, so they do not depend on it.
        name = name.intern();

        // Dynamic properties win over everything else, including real Java getters. If the
        // provider defines "value", comp.value returns the provider's value even when the
        // component also has getValue().
        if (dynamicPropertyProvider != null && dynamicPropertyProvider.isPropertyDefined(name)) {
            Object obj = dynamicPropertyProvider.getPropertyValue(name);

            if (obj == null) {
                return Py.None;
            } 
            else if(obj instanceof UDTProperty) {
                // UDT properties get their own wrapper type instead of the generic Java-to-Python
                // conversion used for other values.
                return new PyUDTPropertyWrapper((UDTProperty) obj);
            }
            else {
                return Py.java2py(obj);
            }
            
        } 

        else if (name.equals("rootContainer") && isProxyFPMIWindow()) {
            // Wraps the root container again so that lookups made on it still pass through this
            // class.
            return new PyComponentWrapper(((FPMIWindow) component).getRootContainer());
        } 
        else if (name.equals("parent") && isProxyJComponent()) {
            return new PyComponentWrapper(((JComponent) component).getParent());
        } 
        else if (name.equals("components") && isProxyVisionContainer()) {
            // The array is wrapped as a whole so scripts can index or iterate the children.
            Component[] arr = ((VisionContainer) component).getComponents();
            return new PyComponentArrayWrapper(arr);
        }
        else if (isProxyVisionContainer()) {
            if (name.equals("getComponent")) {
                return wrapMethod(name);
            } else if (name.equals("getComponents")) {
                // getComponents returns an array, so it needs the array wrapper rather than the
                // single-object wrapMethod.
                return new PyMethodReturnWrapper(delegate.__findattr_ex__(name)) {
                    @Override
                    protected PyObject wrap(Object javaObject) {
                        Component[] cs = (Component[]) javaObject;
                        return new PyComponentArrayWrapper(cs);
                    }

                };
            }
        }
        else {
            // Each of these checks is independent. A name that matches none of them falls through
            // to the custom-function check and then to delegate.
            if (isProxyFPMIWindow() && name.equals("getRootContainer")) {
                return wrapMethod(name);
            }
            if (isProxyJComponent() && name.equals("getParent")) {
                return wrapMethod(name);
            }
            if (isProxyBindingRoot() && name.equals("getComponentForPath")) {
                return wrapMethod(name);
            }
            // Reached through a fresh lookup of setComponentEnabled, which starts again from the
            // top of this method. A dynamic property or custom function with that name would
            // therefore be returned in place of the Java method.
            if (isProxyJComponent() && component instanceof EnabledEx && name.equals("setEnabled")) {
                return __findattr_ex__("setComponentEnabled");
            }
        }

        // No dynamic property or special name has returned by this point. hasCustomFunction is
        // true only for JComponent instances, and the cast on the next line depends on that.
        if (hasCustomFunction(name)) {
            JComponent callableComponent = getCallableComponent((JComponent) component);
            // The cache is keyed by name on the callable component, which is the loaded template
            // for a TemplateHolder. A cached null, stored when compiling failed, counts as a miss,
            // so that script is compiled again on the next lookup.
            PyMethod method = (PyMethod) CustomFunction.getCache(callableComponent).get(name);
            if (method != null) {
                return method;
            }

            Map<String, String> functions = CustomFunction.get(callableComponent);
            String script = functions.get(name);
            return customFunctionToPyMethod(callableComponent, name, script);

        } else {
            // Jython treats a null result from __findattr_ex__ as "attribute not found".
            PyObject attribute = delegate.__findattr_ex__(name);
            return attribute;
        }
    }



    @Override
    public void __setattr__(String name, PyObject value) {
        name = name.intern();
        // Conversion happens first so that the dataset check and the dynamic-property store both
        // see the Java form of the value.
        Object javaObject = value.__tojava__(Object.class);

        // Python datasets are converted to plain Datasets before being assigned
        if(javaObject != Py.NoConversion && javaObject instanceof DatasetUtilities.PyDataSet) {
            Dataset ds = DatasetUtilities.toDataSet((DatasetUtilities.PyDataSet)javaObject);
            value = PyJavaType.wrapJavaObject(ds);
        }
        
        if (dynamicPropertyProvider != null && dynamicPropertyProvider.isPropertyDefined(name)) {
            // Converted again because value may have been replaced by the dataset wrapper above.
            javaObject = value.__tojava__(Object.class);
            // Assigning a UDTProperty sets up a direct binding on the component instead of storing
            // a value. If that fails, the error is shown and the assignment is dropped without
            // reaching the provider.
            if(javaObject instanceof UDTProperty) {
                try {
                    ((UDTProperty)javaObject).setupDirectBinding((JComponent) component, name);
                }
                catch(Exception e) {
                    ErrorUtil.showError(e);
                    return;
                }
            }
            else {
                dynamicPropertyProvider.setPropertyValue(name, javaObject);
            }
        } 
        else if (name.equals("enabled") && component instanceof EnabledEx) {
            __setattr__("componentEnabled", value);
        } else {
            // Covers real Java bean properties and anything else the plain wrapper accepts.
            delegate.__setattr__(name, value);
        }
    }

    private boolean isProxyVisionContainer() {
        return component instanceof VisionContainer;
    }

    private boolean isProxyJComponent() {
        return component instanceof JComponent;
    }

    private boolean isProxyFPMIWindow() {
        return component instanceof FPMIWindow;
    }

    private boolean isProxyBindingRoot() {
        return component instanceof BindingRoot;
    }

    /**
     * True only when component is a JComponent, its callable component is non-null (a
     * TemplateHolder with no loaded template gives null) and that component's function map has a
     * non-null script for name.
     */
    private boolean hasCustomFunction(String name) {
        if (isProxyJComponent()) {
            JComponent c = (JComponent) component;
            JComponent callableComponent = getCallableComponent(c);
            if (callableComponent != null) {
                Map<String, String> functions = CustomFunction.get(callableComponent);
                return functions != null && functions.get(name) != null;
            }
        }
        return false;
    }

    /**
     * The parameter shadows the field. For a TemplateHolder, custom functions belong to the loaded
     * template rather than to the holder itself.
     */
    private JComponent getCallableComponent(JComponent component) {
        if (component instanceof TemplateHolder) {
            return ((TemplateHolder) component).getLoadedTemplate();
        }

        return component;
    }

    /**
     * Builds a bound method from the script and always caches the result, which is null when
     * compiling or running the script fails.
     */
    private PyMethod customFunctionToPyMethod(JComponent component, String name, String script) {
        PyMethod method = null;

        // The pseudo file name carries the function name, so tracebacks from the script point at
        // this custom function.
        PyCode compiledScript = Py.compile_flags(script, "<custom-function " + name + ">", CompileMode.exec,
                CompilerFlags.getCompilerFlags().combine(256));

        ScriptManager sm = getScriptManager(component);
        // One map serves as both globals and locals, so a top-level def in the script ends up as
        // an entry in it, keyed by its name.
        PyStringMap locals = sm.createLocalsMap();
        try {
            // Running the script only executes its top-level statements, which define the function
            // without calling it.
            sm.runCode(compiledScript, locals, locals);
            // Binds the defined function to a new wrapper around the callable component, so inside
            // the function self resolves attributes through this class.
            method = new PyMethod(locals.get(Py.newStringOrUnicode(name)),
                    Py.java2py(new PyComponentWrapper(component)),
                    Py.java2py(PyComponentWrapper.class));

        } catch (PyException e){
            // Errors are shown to the user instead of being thrown, and method stays null.
            ErrorUtil.showError(e);
        } catch (JythonExecException e) {
            ErrorUtil.showError(e);
        }

        CustomFunction.getCache(component).put(name, method);
        return method;
    }

    
    /**
     * Uses the script manager of the component's app context when the component is an FPMIWindow
     * or a ComponentLifecycle with a non-null context. Otherwise it creates a new standalone
     * ScriptManager on every call.
     */
    protected ScriptManager getScriptManager(JComponent component) {
        VisionClientContext context = null;
        if(component instanceof FPMIWindow) {
            context = ((FPMIWindow) component).getAppContext();
        }
        else if(component instanceof ComponentLifecycle) {
            context = ((ComponentLifecycle)component).getAppContext();
        }
        
        if(context == null) {
            return new ScriptManager("PyComponentWrapper");
        } 
        
        return context.getScriptManager();
    }
    
    /**
     * invoke goes straight to delegate. Names resolved through invoke therefore skip the
     * dynamic-property, rewrapping and custom-function logic in __findattr_ex__.
     */
    @Override
    public PyObject invoke(String name) {
        return delegate.invoke(name);
    }

    @Override
    public PyObject invoke(String name, PyObject arg) {
        return delegate.invoke(name,arg);
    }

    /**
     * type() on the wrapper in a script reports delegate's type, not PyComponentWrapper.
     */
    @Override
    public PyType getType() {
        return delegate.getType();
    }

    @Override
    public void setType(PyType type) {
        // Type changes and deletions act on delegate, so they do not change how this wrapper
        // resolves attributes itself.
        delegate.setType(type);
    }

    @Override
    public void delType() {
        delegate.delType();
    }

    @Override
    public PyObject fastGetClass() {
        // Class lookups report delegate's class, which matches what getType returns.
        return delegate.fastGetClass();
    }

    @Override
    public void dispatch__init__(PyObject[] args, String[] keywords) {
        delegate.dispatch__init__(args,keywords);
    }

    @Override
    public PyString __repr__() {
        // Text forms come from delegate, so printing the wrapper looks like printing the plain
        // Java wrapper.
        return delegate.__repr__();
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    @Override
    public PyString __str__() {
        return delegate.__str__();
    }

    @Override
    public PyUnicode __unicode__() {
        return delegate.__unicode__();
    }

    /**
     * Hash code and equality come from delegate rather than from this object's identity.
     */
    @Override
    public int hashCode() {
        return delegate.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        return delegate.equals(other);
    }

    @Override
    public boolean __nonzero__() {
        return delegate.__nonzero__();
    }

    /**
     * Converting the wrapper to Java yields whatever delegate yields for the requested class.
     */
    @Override
    public Object __tojava__(Class<?> c) {
        return delegate.__tojava__(c);
    }

    /**
     * All call forms, with or without thread state or keywords, pass straight to delegate, so
     * calling the wrapper is the same as calling the plain Java wrapper.
     */
    @Override
    public PyObject __call__(PyObject[] args, String[] keywords) {
        return delegate.__call__(args, keywords);
    }

    @Override
    public PyObject __call__(ThreadState state, PyObject[] args, String[] keywords) {
        return delegate.__call__(state, args, keywords);
    }

    @Override
    public PyObject __call__(PyObject arg1, PyObject[] args, String[] keywords) {
        return delegate.__call__(arg1, args, keywords);
    }

    @Override
    public PyObject __call__(ThreadState state, PyObject arg1, PyObject[] args, String[] keywords) {
        return delegate.__call__(state, arg1, args, keywords);
    }

    @Override
    public PyObject __call__(PyObject[] args) {
        return delegate.__call__(args);
    }

    @Override
    public PyObject __call__(ThreadState state, PyObject[] args) {
        return delegate.__call__(state, args);
    }

    @Override
    public PyObject __call__() {
        return delegate.__call__();
    }

    @Override
    public PyObject __call__(ThreadState state) {
        return delegate.__call__(state);
    }

    @Override
    public PyObject __call__(PyObject arg0) {
        return delegate.__call__(arg0);
    }

    @Override
    public PyObject __call__(ThreadState state, PyObject arg0) {
        return delegate.__call__(state, arg0);
    }

    @Override
    public PyObject __call__(PyObject arg0, PyObject arg1) {
        return delegate.__call__(arg0, arg1);
    }

    @Override
    public PyObject __call__(ThreadState state, PyObject arg0, PyObject arg1) {
        return delegate.__call__(state, arg0, arg1);
    }

    @Override
    public PyObject __call__(PyObject arg0, PyObject arg1, PyObject arg2) {
        return delegate.__call__(arg0, arg1, arg2);
    }

    @Override
    public PyObject __call__(ThreadState state, PyObject arg0, PyObject arg1, PyObject arg2) {
        return delegate.__call__(state, arg0, arg1, arg2);
    }

    @Override
    public PyObject __call__(PyObject arg0, PyObject arg1, PyObject arg2, PyObject arg3) {
        return delegate.__call__(arg0, arg1, arg2, arg3);
    }

    @Override
    public PyObject __call__(ThreadState state, PyObject arg0, PyObject arg1, PyObject arg2, PyObject arg3) {
        return delegate.__call__(state, arg0, arg1, arg2, arg3);
    }

    /**
     * Calls with star-args or keyword dictionaries are forwarded as well, so no call form reaches
     * the base PyObject logic.
     */
    @Override
    public PyObject _callextra(PyObject[] args, String[] keywords, PyObject starargs, PyObject kwargs) {
        return delegate._callextra(args,keywords,starargs,kwargs);
    }

    /**
     * Type-category checks follow delegate, so scripts see the same callable, number, mapping and
     * sequence behaviour as the Java object.
     */
    @Override
    public boolean isCallable() {
        return delegate.isCallable();
    }

    @Override
    public boolean isNumberType() {
        return delegate.isNumberType();
    }

    @Override
    public boolean isMappingType() {
        return delegate.isMappingType();
    }

    @Override
    public boolean isSequenceType() {
        return delegate.isSequenceType();
    }

    @Override
    public boolean isIndex() {
        return delegate.isIndex();
    }

    /**
     * Length and item access use delegate's container protocol and are not checked against dynamic
     * properties.
     */
    @Override
    public int __len__() {
        return delegate.__len__();
    }

    @Override
    public PyObject __finditem__(PyObject key) {
        return delegate.__finditem__(key);
    }

    @Override
    public PyObject __finditem__(int key) {
        return delegate.__finditem__(key);
    }

    @Override
    public PyObject __finditem__(String key) {
        return delegate.__finditem__(key);
    }

    @Override
    public PyObject __getitem__(int key) {
        return delegate.__getitem__(key);
    }

    @Override
    public PyObject __getitem__(PyObject key) {
        return delegate.__getitem__(key);
    }

    /**
     * Item assignment skips the dataset conversion that __setattr__ applies to attribute
     * assignment.
     */
    @Override
    public void __setitem__(PyObject key, PyObject value) {
        delegate.__setitem__(key, value);
    }

    @Override
    public void __setitem__(String key, PyObject value) {
        delegate.__setitem__(key, value);
    }

    @Override
    public void __setitem__(int key, PyObject value) {
        delegate.__setitem__(key, value);
    }

    @Override
    public void __delitem__(PyObject key) {
        delegate.__delitem__(key);
    }

    @Override
    public void __delitem__(String key) {
        delegate.__delitem__(key);
    }

    /**
     * Slicing and slice assignment forward with the same arguments, including the step.
     */
    @Override
    public PyObject __getslice__(PyObject start, PyObject stop, PyObject step) {
        return delegate.__getslice__(start, stop, step);
    }

    @Override
    public void __setslice__(PyObject start, PyObject stop, PyObject step, PyObject value) {
        delegate.__setslice__(start, stop, step, value);
    }

    @Override
    public void __delslice__(PyObject start, PyObject stop, PyObject step) {
        delegate.__delslice__(start, stop, step);
    }

    @Override
    public PyObject __getslice__(PyObject start, PyObject stop) {
        return delegate.__getslice__(start,stop);
    }

    @Override
    public void __setslice__(PyObject start, PyObject stop, PyObject value) {
        delegate.__setslice__(start, stop, value);
    }

    @Override
    public void __delslice__(PyObject start, PyObject stop) {
        delegate.__delslice__(start, stop);
    }

    /**
     * Iteration is whatever delegate provides for the underlying Java object.
     */
    @Override
    public PyObject __iter__() {
        return delegate.__iter__();
    }

    @Override
    public Iterable<PyObject> asIterable() {
        return delegate.asIterable();
    }

    @Override
    public PyObject __iternext__() {
        return delegate.__iternext__();
    }

    /**
     * Attribute errors are raised by delegate, so their messages describe the plain Java wrapper.
     */
    @Override
    public void noAttributeError(String name) {
        delegate.noAttributeError(name);
    }

    @Override
    public void readonlyAttributeError(String name) {
        delegate.readonlyAttributeError(name);
    }

    /**
     * Deletion has no dynamic-property or custom-function handling and acts only on delegate.
     */
    @Override
    public void __delattr__(String name) {
        delegate.__delattr__(name);
    }

    /**
     * The listing comes from delegate, so this override adds no names served only by the
     * dynamic-property or custom-function branches.
     */
    @Override
    public PyObject __dir__() {
        return delegate.__dir__();
    }

    /**
     * Descriptor access forwards to delegate, so this wrapper behaves as a descriptor only if
     * delegate does.
     */
    @Override
    public PyObject _doget(PyObject container) {
        return delegate._doget(container);
    }

    @Override
    public PyObject _doget(PyObject container, PyObject wherefound) {
        return delegate._doget(container, wherefound);
    }

    @Override
    public boolean _doset(PyObject container, PyObject value) {
        return delegate._doset(container, value);
    }


    /**
     * Coercion and all comparisons are answered by delegate with the other operand as given.
     */
    @Override
    public Object __coerce_ex__(PyObject o) {
        return delegate.__coerce_ex__(o);
    }

    @Override
    public int __cmp__(PyObject other) {
        return delegate.__cmp__(other);
    }

    @Override
    public PyObject __eq__(PyObject other) {
        return delegate.__eq__(other);
    }

    @Override
    public PyObject __ne__(PyObject other) {
        return delegate.__ne__(other);
    }

    @Override
    public PyObject __le__(PyObject other) {
        return delegate.__le__(other);
    }

    @Override
    public PyObject __lt__(PyObject other) {
        return delegate.__lt__(other);
    }

    @Override
    public PyObject __ge__(PyObject other) {
        return delegate.__ge__(other);
    }

    @Override
    public PyObject __gt__(PyObject other) {
        return delegate.__gt__(other);
    }

    /**
     * Identity tests are also forwarded, so they are decided by delegate instead of by this
     * wrapper object.
     */
    @Override
    public PyObject _is(PyObject o) {
        return delegate._is(o);
    }

    @Override
    public PyObject _isnot(PyObject o) {
        return delegate._isnot(o);
    }

    @Override
    public boolean __contains__(PyObject o) {
        return delegate.__contains__(o);
    }

    @Override
    public PyObject __not__() {
        return delegate.__not__();
    }

    /**
     * Numeric conversions succeed only where delegate supports them for the wrapped Java type.
     */
    @Override
    public PyString __hex__() {
        return delegate.__hex__();
    }

    @Override
    public PyString __oct__() {
        return delegate.__oct__();
    }

    @Override
    public PyObject __int__() {
        return delegate.__int__();
    }

    @Override
    public PyObject __long__() {
        return delegate.__long__();
    }

    @Override
    public PyFloat __float__() {
        return delegate.__float__();
    }

    @Override
    public PyComplex __complex__() {
        return delegate.__complex__();
    }

    @Override
    public PyObject __pos__() {
        return delegate.__pos__();
    }

    @Override
    public PyObject __neg__() {
        return delegate.__neg__();
    }

    @Override
    public PyObject __abs__() {
        return delegate.__abs__();
    }

    @Override
    public PyObject __invert__() {
        return delegate.__invert__();
    }

    @Override
    public PyObject __index__() {
        return delegate.__index__();
    }

    @Override
    public PyObject __pow__(PyObject o2, PyObject o3) {
        return delegate.__pow__(o2,o3);
    }

    /**
     * Arithmetic, bitwise and in-place operators all forward unchanged. An in-place operator
     * returns delegate's result, which may be a plain object rather than this wrapper.
     */
    @Override
    public PyObject __add__(PyObject other) {
        return delegate.__add__(other);
    }

    @Override
    public PyObject __radd__(PyObject other) {
        return delegate.__radd__(other);
    }

    @Override
    public PyObject __iadd__(PyObject other) {
        return delegate.__iadd__(other);
    }

    @Override
    public PyObject __sub__(PyObject other) {
        return delegate.__sub__(other);
    }

    @Override
    public PyObject __rsub__(PyObject other) {
        return delegate.__rsub__(other);
    }

    @Override
    public PyObject __isub__(PyObject other) {
        return delegate.__isub__(other);
    }

    @Override
    public PyObject __mul__(PyObject other) {
        return delegate.__mul__(other);
    }

    @Override
    public PyObject __rmul__(PyObject other) {
        return delegate.__rmul__(other);
    }

    @Override
    public PyObject __imul__(PyObject other) {
        return delegate.__imul__(other);
    }

    @Override
    public PyObject __div__(PyObject other) {
        return delegate.__div__(other);
    }

    @Override
    public PyObject __rdiv__(PyObject other) {
        return delegate.__rdiv__(other);
    }

    @Override
    public PyObject __idiv__(PyObject other) {
        return delegate.__idiv__(other);
    }

    @Override
    public PyObject __floordiv__(PyObject other) {
        return delegate.__floordiv__(other);
    }

    @Override
    public PyObject __rfloordiv__(PyObject other) {
        return delegate.__rfloordiv__(other);
    }

    @Override
    public PyObject __ifloordiv__(PyObject other) {
        return delegate.__ifloordiv__(other);
    }

    @Override
    public PyObject __truediv__(PyObject other) {
        return delegate.__truediv__(other);
    }

    @Override
    public PyObject __rtruediv__(PyObject other) {
        return delegate.__rtruediv__(other);
    }

    @Override
    public PyObject __itruediv__(PyObject other) {
        return delegate.__itruediv__(other);
    }

    @Override
    public PyObject __mod__(PyObject other) {
        return delegate.__mod__(other);
    }

    @Override
    public PyObject __rmod__(PyObject other) {
        return delegate.__rmod__(other);
    }

    @Override
    public PyObject __imod__(PyObject other) {
        return delegate.__imod__(other);
    }

    @Override
    public PyObject __divmod__(PyObject other) {
        return delegate.__divmod__(other);
    }

    @Override
    public PyObject __rdivmod__(PyObject other) {
        return delegate.__rdivmod__(other);
    }

    @Override
    public PyObject __idivmod__(PyObject other) {
        return delegate.__idivmod__(other);
    }

    @Override
    public PyObject __pow__(PyObject other) {
        return delegate.__pow__(other);
    }

    @Override
    public PyObject __rpow__(PyObject other) {
        return delegate.__rpow__(other);
    }

    @Override
    public PyObject __ipow__(PyObject other) {
        return delegate.__ipow__(other);
    }

    @Override
    public PyObject __lshift__(PyObject other) {
        return delegate.__lshift__(other);
    }

    @Override
    public PyObject __rlshift__(PyObject other) {
        return delegate.__rlshift__(other);
    }

    @Override
    public PyObject __ilshift__(PyObject other) {
        return delegate.__ilshift__(other);
    }

    @Override
    public PyObject __rshift__(PyObject other) {
        return delegate.__rshift__(other);
    }

    @Override
    public PyObject __rrshift__(PyObject other) {
        return delegate.__rrshift__(other);
    }

    @Override
    public PyObject __irshift__(PyObject other) {
        return delegate.__irshift__(other);
    }

    @Override
    public PyObject __and__(PyObject other) {
        return delegate.__and__(other);
    }

    @Override
    public PyObject __rand__(PyObject other) {
        return delegate.__rand__(other);
    }

    @Override
    public PyObject __iand__(PyObject other) {
        return delegate.__iand__(other);
    }

    @Override
    public PyObject __or__(PyObject other) {
        return delegate.__or__(other);
    }

    @Override
    public PyObject __ror__(PyObject other) {
        return delegate.__ror__(other);
    }

    @Override
    public PyObject __ior__(PyObject other) {
        return delegate.__ior__(other);
    }

    @Override
    public PyObject __xor__(PyObject other) {
        return delegate.__xor__(other);
    }

    @Override
    public PyObject __rxor__(PyObject other) {
        return delegate.__rxor__(other);
    }

    @Override
    public PyObject __ixor__(PyObject other) {
        return delegate.__ixor__(other);
    }

    /**
     * Java-side call entry points use delegate, the same as the Python call forms.
     */
    @Override
    public PyObject _jcallexc(Object[] args) throws Throwable {
        return delegate._jcallexc(args);
    }

    @Override
    public void _jthrow(Throwable t) {
        delegate._jthrow(t);
    }

    @Override
    public PyObject _jcall(Object[] args) {
        return delegate._jcall(args);
    }

    /**
     * Like the single-name invoke above, these overloads bypass the custom lookup rules.
     */
    @Override
    public PyObject invoke(String name, PyObject[] args, String[] keywords) {
        return delegate.invoke(name, args, keywords);
    }

    @Override
    public PyObject invoke(String name, PyObject[] args) {
        return delegate.invoke(name, args);
    }

    @Override
    public PyObject invoke(String name, PyObject arg1, PyObject arg2) {
        return delegate.invoke(name, arg1, arg2);
    }

    @Override
    public PyObject invoke(String name, PyObject arg1, PyObject[] args, String[] keywords) {
        return delegate.invoke(name, arg1, args, keywords);
    }

    /**
     * Instance dictionaries belong to delegate, so entries set through them are invisible to the
     * dynamic-property provider.
     */
    @Override
    public PyObject fastGetDict() {
        return delegate.fastGetDict();
    }

    @Override
    public PyObject getDict() {
        return delegate.getDict();
    }

    @Override
    public void setDict(PyObject newDict) {
        delegate.setDict(newDict);
    }

    @Override
    public void delDict() {
        delegate.delDict();
    }

    /**
     * Descriptor capability flags match delegate, which keeps them consistent with the forwarded
     * __get__, __set__ and __delete__.
     */
    @Override
    public boolean implementsDescrGet() {
        return delegate.implementsDescrGet();
    }

    @Override
    public boolean implementsDescrSet() {
        return delegate.implementsDescrSet();
    }

    @Override
    public boolean implementsDescrDelete() {
        return delegate.implementsDescrDelete();
    }

    @Override
    public boolean isDataDescr() {
        return delegate.isDataDescr();
    }

    @Override
    public PyObject __get__(PyObject obj, PyObject type) {
        return delegate.__get__(obj, type);
    }

    @Override
    public void __set__(PyObject obj, PyObject value) {
        delegate.__set__(obj, value);
    }

    @Override
    public void __delete__(PyObject obj) {
        delegate.__delete__(obj);
    }

    /**
     * Pickling support is delegate's, so a reduced object does not carry this wrapper's lookup
     * behaviour.
     */
    @Override
    public PyObject __reduce__() {
        return delegate.__reduce__();
    }

    @Override
    public PyObject __reduce_ex__(int arg) {
        return delegate.__reduce_ex__(arg);
    }

    @Override
    public PyObject __reduce_ex__() {
        return delegate.__reduce_ex__();
    }

    @Override
    public PyTuple __getnewargs__() {
        return delegate.__getnewargs__();
    }

    /**
     * The as* conversions report failures through delegate's conversion rules.
     */
    @Override
    public String asString(int index) throws PyObject.ConversionException {
        return delegate.asString(index);
    }

    @Override
    public String asString() {
        return delegate.asString();
    }

    @Override
    public String asStringOrNull(int index) throws PyObject.ConversionException {
        return delegate.asStringOrNull(index);
    }

    @Override
    public String asStringOrNull() {
        return delegate.asStringOrNull();
    }

    @Override
    public String asName(int index) throws PyObject.ConversionException {
        return delegate.asName(index);
    }

    @Override
    public int asInt(int index) throws PyObject.ConversionException {
        return delegate.asInt(index);
    }

    @Override
    public int asInt() {
        return delegate.asInt();
    }

    @Override
    public long asLong(int index) throws PyObject.ConversionException {
        return delegate.asLong(index);
    }

    @Override
    public long asLong() {
        return delegate.asLong();
    }

    @Override
    public double asDouble() {
        return delegate.asDouble();
    }

    @Override
    public int asIndex() {
        return delegate.asIndex();
    }

    @Override
    public int asIndex(PyObject err) {
        return delegate.asIndex(err);
    }
    
    
}
