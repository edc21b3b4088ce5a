package com.garvozo.factorypmi.application.binding;

/**
 * Implemented by objects that keep count of how many of their properties are currently
 * loading.
 */
public interface LoadingMonitor {
    int getPropertiesLoading();

    /**
     * Callers adjust the count by one for each query that starts or stops loading.
     */
    void setPropertiesLoading(int i);
}
