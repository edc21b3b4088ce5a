// Stand-in for the host platform: the OPC browse functions of system.opc; the scope's subclass
// does the browsing (the client asks the gateway).
package com.garvozo.ignition.common.script.builtin.ialabs;

import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyObject;

public abstract class AbstractIALabsOPCFunctions {

    /** browse(opcServer, device, folderPath, opcItemPath, ...) with keyword arguments. */
    public OPCBrowseTag[] browse(PyObject[] args, String[] keywords) {
        try {
            return doBrowse(args, keywords);
        } catch (PyException e) {
            throw e;
        } catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    public OPCBrowseTag[] browseSimple(String opcServer, String device, String folderPath, String opcItemPath) {
        try {
            return doBrowseSimple(opcServer, device, folderPath, opcItemPath);
        } catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    protected abstract OPCBrowseTag[] doBrowse(PyObject[] args, String[] keywords) throws Exception;

    protected abstract OPCBrowseTag[] doBrowseSimple(String opcServer, String device, String folderPath,
                                                     String opcItemPath) throws Exception;
}
