/*
 * Exposes a Java event to Jython scripts as a Python object that behaves like Jython's standard
 * wrapper for that event, with one change: reading the attribute source on a java.util.EventObject
 * yields a PyComponentWrapper around the event's source instead of the raw source. The constructor
 * builds the standard wrapper once and keeps it as the delegate. Every other overridden PyObject
 * method forwards straight to the delegate, so type, string forms, comparison, hashing, calling,
 * indexing, arithmetic and conversion all follow its behaviour. Only attribute lookup through
 * __findattr_ex__ adds the extra rule.
 */
package com.garvozo.factorypmi.application.script;

import java.util.EventObject;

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
 * Wrapper for java event objects.
 */
public class PyEventObjectWrapper extends PyObject {

	/**
	 * The raw event as given; it is kept only so __findattr_ex__ can test whether it is an
	 * EventObject and read its source.
	 */
	private final Object event;
	/**
	 * Standard Jython wrapper for the same event, built once in the constructor and never
	 * replaced, so every forwarded call below acts on the same object for the life of this
	 * wrapper.
	 */
	private final PyObject delegate;
	
	/**
	 * Builds the delegate eagerly with PyJavaType.wrapJavaObject. Later lookups and operators
	 * therefore reuse one wrapper rather than wrapping the event again on each access.
	 */
	public PyEventObjectWrapper( Object event ) {
		this.event = event;
		this.delegate = PyJavaType.wrapJavaObject(event);
		
	}
	
	/**
	 * Attribute lookup hook. The name source, on an EventObject, gives a fresh PyComponentWrapper
	 * around getSource(), so two reads of source in one script give two distinct wrapper objects.
	 * Any other name goes to the delegate, which decides whether the attribute exists.
	 */
	public PyObject __findattr_ex__(java.lang.String name) {
		// The interned name is what reaches the delegate; the check below uses equals and so does
		// not depend on interning.
		name = name.intern();
		
		// Both parts must hold: for an event that is not an EventObject, source is not intercepted
		// and is looked up on the delegate like any other name.
		if( "source".equals(name) && event instanceof EventObject ) {
			return new PyComponentWrapper(((EventObject)event).getSource());
		}
		
		// A null result from the delegate is passed back unchanged, which the caller treats as a
		// missing attribute.
		return delegate.__findattr_ex__(name); 
	}

	/**
	 * Reports the delegate's type, so type() and isinstance checks in a script see the wrapped
	 * Java class, not this wrapper class.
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

	/**
	 * Forwarded like getType, so the class a script sees stays that of the wrapped Java object.
	 */
	public PyObject fastGetClass() {
		return delegate.fastGetClass();
	}

	/**
	 * Initialisation is forwarded, so constructor-style arguments are applied to the delegate and
	 * not to this wrapper.
	 */
	public void dispatch__init__(PyObject[] args, String[] keywords) {
		delegate.dispatch__init__(args, keywords);
	}

	public PyString __repr__() {
		return delegate.__repr__();
	}

	/**
	 * String forms come from the delegate, so printing the wrapper looks the same as printing the
	 * plain wrapped event.
	 */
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
	 * hashCode and equals both use the delegate, so the two stay consistent with each other when
	 * the wrapper is used as a dictionary key.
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
	 * Java conversion is left to the delegate, so passing this object back into Java code gives
	 * whatever the delegate converts to, not this wrapper.
	 */
	public Object __tojava__(Class<?> c) {
		return delegate.__tojava__(c);
	}

	/**
	 * Each __call__ overload forwards its arguments unchanged. Whether the object can be called at
	 * all, and which Java method runs, depends entirely on the delegate.
	 */
	public PyObject __call__(PyObject[] args, String[] keywords) {
		return delegate.__call__(args, keywords);
	}

	/**
	 * The ThreadState variants pass the caller's thread state through, so the delegate runs in the
	 * same interpreter context as the calling script.
	 */
	public PyObject __call__(ThreadState state, PyObject[] args,
			String[] keywords) {
		return delegate.__call__(state, args, keywords);
	}

	public PyObject __call__(PyObject arg1, PyObject[] args, String[] keywords) {
		return delegate.__call__(arg1, args, keywords);
	}

	public PyObject __call__(ThreadState state, PyObject arg1, PyObject[] args,
			String[] keywords) {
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

	public PyObject __call__(ThreadState state, PyObject arg0, PyObject arg1,
			PyObject arg2) {
		return delegate.__call__(state, arg0, arg1, arg2);
	}

	public PyObject __call__(PyObject arg0, PyObject arg1, PyObject arg2,
			PyObject arg3) {
		return delegate.__call__(arg0, arg1, arg2, arg3);
	}

	public PyObject __call__(ThreadState state, PyObject arg0, PyObject arg1,
			PyObject arg2, PyObject arg3) {
		return delegate.__call__(state, arg0, arg1, arg2, arg3);
	}

	public PyObject _callextra(PyObject[] args, String[] keywords,
			PyObject starargs, PyObject kwargs) {
		return delegate._callextra(args, keywords, starargs, kwargs);
	}

	/**
	 * The type-probe methods report the delegate's capabilities, so a script testing for numbers,
	 * mappings or sequences gets the wrapped object's answer.
	 */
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

	/**
	 * Length and item access follow the delegate. An event that is not a container raises whatever
	 * error the delegate raises.
	 */
	public int __len__() {
		return delegate.__len__();
	}

	/**
	 * The find variants return the delegate's result as is, including null when the key is absent;
	 * the get variants below leave missing-key errors to the delegate.
	 */
	public PyObject __finditem__(PyObject key) {
		return delegate.__finditem__(key);
	}

	public PyObject __finditem__(int key) {
		return delegate.__finditem__(key);
	}

	public PyObject __finditem__(String key) {
		return delegate.__finditem__(key);
	}

	public PyObject __getitem__(int key) {
		return delegate.__getitem__(key);
	}

	public PyObject __getitem__(PyObject key) {
		return delegate.__getitem__(key);
	}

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

	/**
	 * The three-argument slice forms take a step; the two-argument forms further down do not. Both
	 * kinds forward their bounds untouched.
	 */
	public PyObject __getslice__(PyObject start, PyObject stop, PyObject step) {
		return delegate.__getslice__(start, stop, step);
	}

	public void __setslice__(PyObject start, PyObject stop, PyObject step,
			PyObject value) {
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
	 * Iteration yields the delegate's own iterator, so the elements come from the wrapped object
	 * and are not wrapped again here.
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

	/**
	 * Error helpers run on the delegate, so any message they build describes the wrapped object
	 * rather than this wrapper.
	 */
	public void noAttributeError(String name) {
		delegate.noAttributeError(name);
	}

	public void readonlyAttributeError(String name) {
		delegate.readonlyAttributeError(name);
	}

	/**
	 * Writes and deletes go to the delegate; only reads of source are intercepted. Assigning
	 * source therefore acts on the wrapped event, and later reads still return a new
	 * PyComponentWrapper.
	 */
	public void __setattr__(String name, PyObject value) {
		delegate.__setattr__(name, value);
	}

	public void __delattr__(String name) {
		delegate.__delattr__(name);
	}

	/**
	 * The attribute listing is the delegate's own; this wrapper adds no names of its own to it.
	 */
	public PyObject __dir__() {
		return delegate.__dir__();
	}

	/**
	 * Descriptor hooks forward with the container unchanged, so any binding behaviour is the
	 * delegate's.
	 */
	public PyObject _doget(PyObject container) {
		return delegate._doget(container);
	}

	public PyObject _doget(PyObject container, PyObject wherefound) {
		return delegate._doget(container, wherefound);
	}

	public boolean _doset(PyObject container, PyObject value) {
		return delegate._doset(container, value);
	}

	/**
	 * Coercion and comparisons hand the other operand to the delegate exactly as received; any
	 * wrapper passed as the other side is not unwrapped here.
	 */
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

	/**
	 * Identity tests are answered by the delegate against the other object, so the result reflects
	 * the delegate's identity rather than this wrapper's.
	 */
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
	 * Binary operators, including the reflected r-forms, return the delegate's result, so
	 * arithmetic on an event behaves exactly as on the plain wrapper.
	 */
	public PyObject __add__(PyObject other) {
		return delegate.__add__(other);
	}

	public PyObject __radd__(PyObject other) {
		return delegate.__radd__(other);
	}

	/**
	 * In-place forms return what the delegate returns, not this wrapper. After a statement such as
	 * e += x the name is rebound to that result, which no longer has the source handling.
	 */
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

	/**
	 * The low-level Java call helpers forward raw Object arguments and any throwable to the
	 * delegate.
	 */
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
	 * Method calls by name are resolved on the delegate. A name used here skips __findattr_ex__
	 * above and therefore its source rule.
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

	public PyObject invoke(String name, PyObject arg1, PyObject[] args,
			String[] keywords) {
		return delegate.invoke(name, arg1, args, keywords);
	}

	/**
	 * The instance dictionary is the delegate's, so any reads or replacements of it affect the
	 * wrapped object.
	 */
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

	/**
	 * The descriptor capability flags and the get, set and delete hooks all report and act as the
	 * delegate does.
	 */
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

	/**
	 * Pickling support describes the delegate, so a reconstructed object is built from the
	 * delegate's description rather than from this wrapper.
	 */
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
	 * The conversion helpers return the delegate's values. The indexed variants throw
	 * ConversionException when the delegate cannot convert.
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

	/**
	 * Index conversion forwards, with or without the error object supplied by the caller.
	 */
	public int asIndex() {
		return delegate.asIndex();
	}

	public int asIndex(PyObject err) {
		return delegate.asIndex(err);
	}
	
}
