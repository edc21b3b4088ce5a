package com.garvozo.factorypmi.application.gateway;

/**
 * An object that listens for the results of a query response
 */
public interface IQueryResponseListener {

    /**
     * Get the target full string path.
     * This is the full than can be formatted as "path.path.path.property"
     * @return the target full path
     */
    public String getTargetFullPath();

    /**
     * Handle a value returned from the query
     * @param value the value returned from the query
     */
    public void handleQueryReturnedValue(Object value);

    /**
     * Handle an exception occurring while the query runs
     * @param ex the exception that was thrown
     */
    public void handleQueryReturnedError(Exception ex);

    /**
     * Handle a nonexceptional condition that the query returned no rows
     */
    public void handleQueryReturnedNoRows();

    /**
     * Notify the listener while the query is running.  This is used to implement the
     * "pending" or "is loading" feature of bindings
     * @param isRunning whether the query is currently running (when called).
     */
    public void notifyQueryRunning(boolean isRunning);
}
