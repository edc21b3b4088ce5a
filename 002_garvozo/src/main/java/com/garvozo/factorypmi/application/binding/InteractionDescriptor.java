package com.garvozo.factorypmi.application.binding;

import java.awt.Component;
import java.beans.Encoder;

/**
 * Describes an interaction between a source Component and an Adapter, which can be
 * connected and disconnected.
 */
public interface InteractionDescriptor {
    void disconnect();

    void connect();

    boolean isSerializeSymbolically();

    void setSerializeSymbolically(boolean serializeSymbolically);

    /**
     * Sets the source as a symbolic path, used when isSerializeSymbolically is true.
     */
    void _setSymbolicSourcePath(String symbolicPath);

    String _getSymbolicSourcePath();

    Component getSource();
    void setSource(Component source);

    Adapter getAdapter();
    void setAdapter(Adapter adapter);

    /**
     * Arguments follow java.beans persistence-delegate initialization.
     */
    void initialize(Class c, Object beanParam, Object listenerParam, Encoder chainParam);
}
