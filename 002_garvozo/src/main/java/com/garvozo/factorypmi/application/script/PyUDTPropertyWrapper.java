/*
 * Exposes a UDTProperty to Jython scripts as an object whose attributes are tag values addressed
 * by path. Attribute access appends the name to rootPath with getChildPath. If any of the
 * property's sub-property paths lies under the result, a new wrapper rooted there is returned, so
 * folders can be walked one attribute at a time. Otherwise the value is read from the property,
 * and only when that read yields null or NOT_FOUND does lookup fall back to the property's Java
 * members through the delegate. Attribute assignment writes a new value to the property at the
 * child path, and every other PyObject operation is forwarded unchanged to the delegate.
 */
package com.garvozo.factorypmi.application.script;

import com.garvozo.factorypmi.application.binding.UDTProperty;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;

import org.python.core.Py;
import org.python.core.PyComplex;
import org.python.core.PyFloat;
import org.python.core.PyJavaType;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PyTuple;
import org.python.core.PyType;
import org.python.core.PyUnicode;
import org.python.core.ThreadState;

/**
 * Will resolve any contained properties - using the source property, and then delegating to a static definition.
 */
public class PyUDTPropertyWrapper extends PyObject {
    /**
     * Path this wrapper stands for; attribute names are appended to it, and nested folder wrappers
     * carry a longer path while sharing the same property.
     */
    private final TagPath rootPath;
    /**
     * Source of both values and sub-property paths; every wrapper made while walking folders
     * shares this same instance.
     */
    private final UDTProperty property;
    /**
     * Plain Jython wrapper around the property itself, used for lookups that miss and for all
     * forwarded operations; it knows nothing of rootPath.
     */
    private final PyObject delegate;
    
    /**
     * Starts at a path built from null, which then serves as the root that the first attribute
     * name is appended to.
     */
    public PyUDTPropertyWrapper(UDTProperty property) {
        this(property, new BasicTagPath(null));
    }
    
    public PyUDTPropertyWrapper(UDTProperty property, TagPath path) {
        this.property = property;
        this.rootPath = path;
        // Each wrapper, including each nested folder wrapper, builds its own delegate over the
        // same property.
        this.delegate = PyJavaType.wrapJavaObject(property);
    }


    /**
     * Item access maps onto attribute lookup with the key's string form, so wrapper["Motor"] and
     * wrapper.Motor give the same result; a non-string key is looked up by whatever its toString
     * returns.
     */
    public PyObject __finditem__(PyObject key) {
        return __findattr_ex__(key.toString());
    }

    /**
     * The resolution order is folder test first, then the property's value, then the delegate. A
     * name that is the ancestor of a sub-property therefore yields a folder wrapper even if it
     * also has a value, and a name with a value hides any Java member of the same name. Example:
     * with sub-property paths Motor/Speed and Motor/Amps, wrapper.Motor returns a wrapper rooted
     * at Motor, and .Speed on that builds Motor/Speed, which is read with getValue if no
     * sub-property lies under it.
     */
    public PyObject __findattr_ex__(String name) {
        // The interned name is the one passed on to the delegate at the end, as Jython attribute
        // lookup works with interned names.
        name = name.intern();
        TagPath path = rootPath.getChildPath(name);

        if (isFolder(path)) {
            return new PyUDTPropertyWrapper(property, path);
        }
        
        // Reached only for names with no sub-property path beneath them.
        QualifiedValue value = property.getValue(path);

        // A null result and NOT_FOUND both count as missing; a found value whose payload is null
        // is still a hit and becomes Python None rather than falling through to the delegate.
        if (value != null && !QualifiedValue.NOT_FOUND.equals(value)) {
            if (value.getValue() == null) {
                return Py.None;
            } else {
                // Py.java2py turns the Java payload into its Python counterpart.
                return Py.java2py(value.getValue());
            }
        } else {
            // Missing values fall back to the property's own Java methods and fields, so script
            // code can still reach them through the same object.
            return delegate.__findattr_ex__(name);
        }
    }

    /**
     * Writes go straight to the property with no folder check and no fallback to the delegate, so
     * assigning to any name, even one matching a Java member or a folder, stores a value at
     * rootPath plus that name.
     */
    public void __setattr__(String name, PyObject value) {
        TagPath path = rootPath.getChildPath(name);

        // Converts the Python value to its Java form before wrapping; the new qualified value is
        // built from that Java object alone.
        Object javaValue = value.__tojava__(Object.class);
        property.setValue(path, new BasicQualifiedValue(javaValue));
    }


    /**
     * True when the given path is an ancestor of at least one sub-property path, found by a linear
     * scan that stops at the first match; with no sub-properties it is always false, so every name
     * goes to the value lookup.
     */
    private boolean isFolder(TagPath path) {
        for (TagPath childPath : property.getSubProperties()) {
            if (path.isAncestorOf(childPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * From here on every method forwards to the delegate, so type checks, printing, calls and
     * arithmetic behave as they would on the plain wrapped property, whatever rootPath is.
     */
    public PyType getType() {
        return delegate.getType();
    }

    public void setType(PyType type) {
        delegate.setType(type);
    }

    public void delType() {
        delegate.delType();
    }

    public PyObject fastGetClass() {
        return delegate.fastGetClass();
    }

    public void dispatch__init__(PyObject[] args, String[] keywords) {
        delegate.dispatch__init__(args, keywords);
    }

    /**
     * repr and str come from the delegate, so a nested folder wrapper prints as the wrapped
     * property, without its rootPath.
     */
    public PyString __repr__() {
        return delegate.__repr__();
    }

    public String toString() {
        return delegate.toString();
    }

    public PyString __str__() {
        return delegate.__str__();
    }

    public PyUnicode __unicode__() {
        return delegate.__unicode__();
    }

    /**
     * Hash and equality ignore rootPath and come from the delegate alone.
     */
    public int hashCode() {
        return delegate.hashCode();
    }

    public boolean equals(Object other) {
        return delegate.equals(other);
    }

    public boolean __nonzero__() {
        return delegate.__nonzero__();
    }

    /**
     * Conversion to Java yields whatever the delegate yields; the folder path is not carried into
     * the Java result.
     */
    public Object __tojava__(Class<?> c) {
        return delegate.__tojava__(c);
    }

    /**
     * Calling the wrapper calls the delegate, in this and each overload below.
     */
    public PyObject __call__(PyObject[] args, String[] keywords) {
        return delegate.__call__(args, keywords);
    }

    public PyObject __call__(ThreadState state, PyObject[] args, String[] keywords) {
        return delegate.__call__(state, args, keywords);
    }

    public PyObject __call__(PyObject arg1, PyObject[] args, String[] keywords) {
        return delegate.__call__(arg1, args, keywords);
    }

    public PyObject __call__(ThreadState state, PyObject arg1, PyObject[] args, String[] keywords) {
        return delegate.__call__(state, arg1, args, keywords);
    }

    public PyObject __call__(PyObject[] args) {
        return delegate.__call__(args);
    }

    public PyObject __call__(ThreadState state, PyObject[] args) {
        return delegate.__call__(state, args);
    }

    public PyObject __call__() {
        return delegate.__call__();
    }

    public PyObject __call__(ThreadState state) {
        return delegate.__call__(state);
    }

    public PyObject __call__(PyObject arg0) {
        return delegate.__call__(arg0);
    }

    public PyObject __call__(ThreadState state, PyObject arg0) {
        return delegate.__call__(state, arg0);
    }

    public PyObject __call__(PyObject arg0, PyObject arg1) {
        return delegate.__call__(arg0, arg1);
    }

    public PyObject __call__(ThreadState state, PyObject arg0, PyObject arg1) {
        return delegate.__call__(state, arg0, arg1);
    }

    public PyObject __call__(PyObject arg0, PyObject arg1, PyObject arg2) {
        return delegate.__call__(arg0, arg1, arg2);
    }

    public PyObject __call__(ThreadState state, PyObject arg0, PyObject arg1, PyObject arg2) {
        return delegate.__call__(state, arg0, arg1, arg2);
    }

    public PyObject __call__(PyObject arg0, PyObject arg1, PyObject arg2, PyObject arg3) {
        return delegate.__call__(arg0, arg1, arg2, arg3);
    }

    public PyObject __call__(ThreadState state, PyObject arg0, PyObject arg1, PyObject arg2, PyObject arg3) {
        return delegate.__call__(state, arg0, arg1, arg2, arg3);
    }

    public PyObject _callextra(PyObject[] args, String[] keywords, PyObject starargs, PyObject kwargs) {
        return delegate._callextra(args, keywords, starargs, kwargs);
    }

    public boolean isCallable() {
        return delegate.isCallable();
    }

    public boolean isNumberType() {
        return delegate.isNumberType();
    }

    public boolean isMappingType() {
        return delegate.isMappingType();
    }

    public boolean isSequenceType() {
        return delegate.isSequenceType();
    }

    public boolean isIndex() {
        return delegate.isIndex();
    }

    public int __len__() {
        return delegate.__len__();
    }

    public PyObject __getitem__(int key) {
        return delegate.__getitem__(key);
    }

    /**
     * Item assignment goes to the delegate, not to the property; only attribute assignment through
     * __setattr__ writes tag values.
     */
    public void __setitem__(PyObject key, PyObject value) {
        delegate.__setitem__(key, value);
    }

    public void __setitem__(String key, PyObject value) {
        delegate.__setitem__(key, value);
    }

    public void __setitem__(int key, PyObject value) {
        delegate.__setitem__(key, value);
    }

    public void __delitem__(PyObject key) {
        delegate.__delitem__(key);
    }

    public void __delitem__(String key) {
        delegate.__delitem__(key);
    }

    public PyObject __getslice__(PyObject start, PyObject stop, PyObject step) {
        return delegate.__getslice__(start, stop, step);
    }

    public void __setslice__(PyObject start, PyObject stop, PyObject step, PyObject value) {
        delegate.__setslice__(start, stop, step, value);
    }

    public void __delslice__(PyObject start, PyObject stop, PyObject step) {
        delegate.__delslice__(start, stop, step);
    }

    public PyObject __getslice__(PyObject start, PyObject stop) {
        return delegate.__getslice__(start, stop);
    }

    public void __setslice__(PyObject start, PyObject stop, PyObject value) {
        delegate.__setslice__(start, stop, value);
    }

    public void __delslice__(PyObject start, PyObject stop) {
        delegate.__delslice__(start, stop);
    }

    /**
     * Iteration comes from the delegate, so tag and folder names are not what gets iterated.
     */
    public PyObject __iter__() {
        return delegate.__iter__();
    }

    public Iterable<PyObject> asIterable() {
        return delegate.asIterable();
    }

    public PyObject __iternext__() {
        return delegate.__iternext__();
    }

    public void noAttributeError(String name) {
        delegate.noAttributeError(name);
    }

    public void readonlyAttributeError(String name) {
        delegate.readonlyAttributeError(name);
    }

    /**
     * Deleting an attribute goes to the delegate and removes nothing from the property.
     */
    public void __delattr__(String name) {
        delegate.__delattr__(name);
    }

    /**
     * dir() lists the delegate's members, not the property's tag or folder names.
     */
    public PyObject __dir__() {
        return delegate.__dir__();
    }

    public PyObject _doget(PyObject container) {
        return delegate._doget(container);
    }

    public PyObject _doget(PyObject container, PyObject wherefound) {
        return delegate._doget(container, wherefound);
    }

    public boolean _doset(PyObject container, PyObject value) {
        return delegate._doset(container, value);
    }

    public Object __coerce_ex__(PyObject o) {
        return delegate.__coerce_ex__(o);
    }

    public int __cmp__(PyObject other) {
        return delegate.__cmp__(other);
    }

    public PyObject __eq__(PyObject other) {
        return delegate.__eq__(other);
    }

    public PyObject __ne__(PyObject other) {
        return delegate.__ne__(other);
    }

    public PyObject __le__(PyObject other) {
        return delegate.__le__(other);
    }

    public PyObject __lt__(PyObject other) {
        return delegate.__lt__(other);
    }

    public PyObject __ge__(PyObject other) {
        return delegate.__ge__(other);
    }

    public PyObject __gt__(PyObject other) {
        return delegate.__gt__(other);
    }

    public PyObject _is(PyObject o) {
        return delegate._is(o);
    }

    public PyObject _isnot(PyObject o) {
        return delegate._isnot(o);
    }

    public boolean __contains__(PyObject o) {
        return delegate.__contains__(o);
    }

    public PyObject __not__() {
        return delegate.__not__();
    }

    public PyString __hex__() {
        return delegate.__hex__();
    }

    public PyString __oct__() {
        return delegate.__oct__();
    }

    public PyObject __int__() {
        return delegate.__int__();
    }

    public PyObject __long__() {
        return delegate.__long__();
    }

    public PyFloat __float__() {
        return delegate.__float__();
    }

    public PyComplex __complex__() {
        return delegate.__complex__();
    }

    public PyObject __pos__() {
        return delegate.__pos__();
    }

    public PyObject __neg__() {
        return delegate.__neg__();
    }

    public PyObject __abs__() {
        return delegate.__abs__();
    }

    public PyObject __invert__() {
        return delegate.__invert__();
    }

    public PyObject __index__() {
        return delegate.__index__();
    }

    public PyObject __pow__(PyObject o2, PyObject o3) {
        return delegate.__pow__(o2, o3);
    }

    /**
     * Arithmetic operators, including the in-place forms, forward unchanged, so an in-place result
     * is whatever the delegate returns rather than this wrapper.
     */
    public PyObject __add__(PyObject other) {
        return delegate.__add__(other);
    }

    public PyObject __radd__(PyObject other) {
        return delegate.__radd__(other);
    }

    public PyObject __iadd__(PyObject other) {
        return delegate.__iadd__(other);
    }

    public PyObject __sub__(PyObject other) {
        return delegate.__sub__(other);
    }

    public PyObject __rsub__(PyObject other) {
        return delegate.__rsub__(other);
    }

    public PyObject __isub__(PyObject other) {
        return delegate.__isub__(other);
    }

    public PyObject __mul__(PyObject other) {
        return delegate.__mul__(other);
    }

    public PyObject __rmul__(PyObject other) {
        return delegate.__rmul__(other);
    }

    public PyObject __imul__(PyObject other) {
        return delegate.__imul__(other);
    }

    public PyObject __div__(PyObject other) {
        return delegate.__div__(other);
    }

    public PyObject __rdiv__(PyObject other) {
        return delegate.__rdiv__(other);
    }

    public PyObject __idiv__(PyObject other) {
        return delegate.__idiv__(other);
    }

    public PyObject __floordiv__(PyObject other) {
        return delegate.__floordiv__(other);
    }

    public PyObject __rfloordiv__(PyObject other) {
        return delegate.__rfloordiv__(other);
    }

    public PyObject __ifloordiv__(PyObject other) {
        return delegate.__ifloordiv__(other);
    }

    public PyObject __truediv__(PyObject other) {
        return delegate.__truediv__(other);
    }

    public PyObject __rtruediv__(PyObject other) {
        return delegate.__rtruediv__(other);
    }

    public PyObject __itruediv__(PyObject other) {
        return delegate.__itruediv__(other);
    }

    public PyObject __mod__(PyObject other) {
        return delegate.__mod__(other);
    }

    public PyObject __rmod__(PyObject other) {
        return delegate.__rmod__(other);
    }

    public PyObject __imod__(PyObject other) {
        return delegate.__imod__(other);
    }

    public PyObject __divmod__(PyObject other) {
        return delegate.__divmod__(other);
    }

    public PyObject __rdivmod__(PyObject other) {
        return delegate.__rdivmod__(other);
    }

    public PyObject __idivmod__(PyObject other) {
        return delegate.__idivmod__(other);
    }

    public PyObject __pow__(PyObject other) {
        return delegate.__pow__(other);
    }

    public PyObject __rpow__(PyObject other) {
        return delegate.__rpow__(other);
    }

    public PyObject __ipow__(PyObject other) {
        return delegate.__ipow__(other);
    }

    public PyObject __lshift__(PyObject other) {
        return delegate.__lshift__(other);
    }

    public PyObject __rlshift__(PyObject other) {
        return delegate.__rlshift__(other);
    }

    public PyObject __ilshift__(PyObject other) {
        return delegate.__ilshift__(other);
    }

    public PyObject __rshift__(PyObject other) {
        return delegate.__rshift__(other);
    }

    public PyObject __rrshift__(PyObject other) {
        return delegate.__rrshift__(other);
    }

    public PyObject __irshift__(PyObject other) {
        return delegate.__irshift__(other);
    }

    public PyObject __and__(PyObject other) {
        return delegate.__and__(other);
    }

    public PyObject __rand__(PyObject other) {
        return delegate.__rand__(other);
    }

    public PyObject __iand__(PyObject other) {
        return delegate.__iand__(other);
    }

    public PyObject __or__(PyObject other) {
        return delegate.__or__(other);
    }

    public PyObject __ror__(PyObject other) {
        return delegate.__ror__(other);
    }

    public PyObject __ior__(PyObject other) {
        return delegate.__ior__(other);
    }

    public PyObject __xor__(PyObject other) {
        return delegate.__xor__(other);
    }

    public PyObject __rxor__(PyObject other) {
        return delegate.__rxor__(other);
    }

    public PyObject __ixor__(PyObject other) {
        return delegate.__ixor__(other);
    }

    public PyObject _jcallexc(Object[] args) throws Throwable {
        return delegate._jcallexc(args);
    }

    public void _jthrow(Throwable t) {
        delegate._jthrow(t);
    }

    public PyObject _jcall(Object[] args) {
        return delegate._jcall(args);
    }

    /**
     * invoke looks up the named method on the delegate directly, bypassing the tag lookup in
     * __findattr_ex__.
     */
    public PyObject invoke(String name, PyObject[] args, String[] keywords) {
        return delegate.invoke(name, args, keywords);
    }

    public PyObject invoke(String name, PyObject[] args) {
        return delegate.invoke(name, args);
    }

    public PyObject invoke(String name) {
        return delegate.invoke(name);
    }

    public PyObject invoke(String name, PyObject arg1) {
        return delegate.invoke(name, arg1);
    }

    public PyObject invoke(String name, PyObject arg1, PyObject arg2) {
        return delegate.invoke(name, arg1, arg2);
    }

    public PyObject invoke(String name, PyObject arg1, PyObject[] args, String[] keywords) {
        return delegate.invoke(name, arg1, args, keywords);
    }

    public PyObject fastGetDict() {
        return delegate.fastGetDict();
    }

    public PyObject getDict() {
        return delegate.getDict();
    }

    public void setDict(PyObject newDict) {
        delegate.setDict(newDict);
    }

    public void delDict() {
        delegate.delDict();
    }

    public boolean implementsDescrGet() {
        return delegate.implementsDescrGet();
    }

    public boolean implementsDescrSet() {
        return delegate.implementsDescrSet();
    }

    public boolean implementsDescrDelete() {
        return delegate.implementsDescrDelete();
    }

    public boolean isDataDescr() {
        return delegate.isDataDescr();
    }

    public PyObject __get__(PyObject obj, PyObject type) {
        return delegate.__get__(obj, type);
    }

    public void __set__(PyObject obj, PyObject value) {
        delegate.__set__(obj, value);
    }

    public void __delete__(PyObject obj) {
        delegate.__delete__(obj);
    }

    public PyObject __reduce__() {
        return delegate.__reduce__();
    }

    public PyObject __reduce_ex__(int arg) {
        return delegate.__reduce_ex__(arg);
    }

    public PyObject __reduce_ex__() {
        return delegate.__reduce_ex__();
    }

    public PyTuple __getnewargs__() {
        return delegate.__getnewargs__();
    }

    /**
     * The as* conversions forward too, along with any ConversionException the delegate throws.
     */
    public String asString(int index) throws ConversionException {
        return delegate.asString(index);
    }

    public String asString() {
        return delegate.asString();
    }

    public String asStringOrNull(int index) throws ConversionException {
        return delegate.asStringOrNull(index);
    }

    public String asStringOrNull() {
        return delegate.asStringOrNull();
    }

    public String asName(int index) throws ConversionException {
        return delegate.asName(index);
    }


    public int asInt(int index) throws ConversionException {
        return delegate.asInt(index);
    }

    public int asInt() {
        return delegate.asInt();
    }

    public long asLong(int index) throws ConversionException {
        return delegate.asLong(index);
    }

    public long asLong() {
        return delegate.asLong();
    }

    public double asDouble() {
        return delegate.asDouble();
    }


    public int asIndex() {
        return delegate.asIndex();
    }

    public int asIndex(PyObject err) {
        return delegate.asIndex(err);
    }
}
