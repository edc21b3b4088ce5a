// Stand-in for the host platform: the datasource functions of system.db (add, remove, enable,
// connection settings, store-and-forward updates); the scope's subclass does the work (the client
// asks the gateway). Failures reach scripts as Python errors.
package com.garvozo.ignition.common.script.builtin.ialabs;

import org.python.core.Py;

import org.python.core.PyObject;

public abstract class AbstractIALabsDatasourceFunctions {

    public void addDatasource(PyObject[] args, String[] keywords) {
        try {
            addDatasourceImpl(args, keywords);
        } catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    public void removeDatasource(String name) {
        try {
            removeDatasourceImpl(name);
        } catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    public void setDatasourceEnabled(String dbname, boolean enabled) {
        try {
            setDatasourceEnabledImpl(dbname, enabled);
        } catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    public void setDatasourceMaxConnections(String dbname, int maxConnections) {
        try {
            setDatasourceMaxConnectionsImpl(dbname, maxConnections);
        } catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    public void setDatasourceConnectURL(String dbname, String connectURL) {
        try {
            setDatasourceConnectURLImpl(dbname, connectURL);
        } catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    /** An update query sent to every datasource named (through store and forward); true when it was queued. */
    public boolean runSFUpdateQuery(String sql, String[] datasources) {
        try {
            return runSFUpdateQueryImpl(sql, datasources);
        } catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    public boolean runSFPrepUpdate(PyObject[] args, String[] keywords) {
        try {
            return runSFPrepUpdateImpl(args, keywords);
        } catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    protected abstract void addDatasourceImpl(PyObject[] args, String[] keywords) throws Exception;

    protected abstract void removeDatasourceImpl(String name) throws Exception;

    protected abstract void setDatasourceEnabledImpl(String dbname, boolean enabled) throws Exception;

    protected abstract void setDatasourceMaxConnectionsImpl(String dbname, int maxConnections) throws Exception;

    protected abstract void setDatasourceConnectURLImpl(String dbname, String connectURL) throws Exception;

    protected abstract boolean runSFUpdateQueryImpl(String sql, String[] datasources) throws Exception;

    protected abstract boolean runSFPrepUpdateImpl(PyObject[] args, String[] keywords) throws Exception;
}
