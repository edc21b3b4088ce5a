// Stand-in for the host platform: helpers for Python values.
package com.garvozo.ignition.common;

import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.python.core.PyBaseString;
import org.python.core.PyObject;
import org.python.core.PySequence;

public class PyUtilities {
    /** True for Python str and unicode values. */
    public static boolean isString(PyObject o) {
        return o instanceof PyBaseString;
    }

    /** The items of the sequence, in order. */
    public static Stream<PyObject> stream(PySequence seq) {
        return IntStream.range(0, seq.__len__()).mapToObj(seq::__getitem__);
    }
}
