/*
 * Links one property of a source Swing component to a PropertyChangeListener for a property
 * adapter. connect registers the listener for the property and for its "$Quality" companion, and
 * disconnect removes both. The connected flag stops connect from registering twice. initialize
 * writes the source property and listener as statements so the descriptor can be re-created by a
 * java.beans Encoder.
 */
package com.garvozo.factorypmi.application.binding;

import com.garvozo.factorypmi.application.components.overlay.OverlayUtility;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.awt.Component;
import java.beans.Encoder;
import java.beans.PropertyChangeListener;
import java.beans.Statement;

import javax.swing.JComponent;

public class PropertyInteractionDescriptor implements InteractionDescriptor {
	/**
	 * Both symbolic fields are stored and returned unchanged; nothing else in this class reads
	 * them.
	 */
	private boolean serializeSymbolically = false;
	private String symbolicSourcePath = null;
	/**
	 * Changed only by connect and disconnect, since setConnected ignores its argument.
	 */
	boolean connected = false;

	private Component source;
	private PropertyChangeListener listener;
	private Adapter adapter;
	private String sourceProperty;
	private String sourceQualityProperty;

	public PropertyInteractionDescriptor() {
		this(null, null, null, null);
	}

	public PropertyInteractionDescriptor(Component source, PropertyChangeListener listener, PropertyAdapter adapter,
			String sourceProp) {
		this.source = source;
		this.listener = listener;
		this.adapter = adapter;
		// Goes through setSourceProperty so that the quality property name is derived at
		// construction.
		setSourceProperty(sourceProp);
	}

	/**
	 * connect, disconnect and getQuality all cast the source to JComponent, so the source must be
	 * a JComponent before any of them are called.
	 */
	public JComponent getListenable() {
		return (JComponent) getSource();
	}

	/**
	 * @return the actual listener that will receive the update
	 */
	public PropertyChangeListener getListener() {
		return listener;
	}

	public Component getSource() {
		return source;
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
	}

	public QualityCode getQuality() {
		return OverlayUtility.getQuality((JComponent) source, sourceProperty);
	}

	/**
	 * @param listener the listener that will receive the update
	 */
	public void setListener(PropertyChangeListener listener) {
		this.listener = listener;
	}

	public void setSource(Component component) {
		source = component;
	}

	public void disconnect() {
		// Unlike connect, this runs without checking the flag and always clears it, so it can be
		// called when not connected.
		getListenable().removePropertyChangeListener(sourceProperty, listener);
		getListenable().removePropertyChangeListener(sourceQualityProperty, listener);
		connected = false;
	}

	public void connect() {
		if (!connected) {
			getListenable().addPropertyChangeListener(sourceProperty, listener);
			getListenable().addPropertyChangeListener(sourceQualityProperty, listener);
			connected = true;
		}
	}

	public String getSourceProperty() {
		return sourceProperty;
	}

	public void setSourceProperty(String sourceProperty) {
		this.sourceProperty = sourceProperty;
		// Example: "text" gives "text$Quality". A null name gives "null$Quality" through Java
		// string concatenation.
		this.sourceQualityProperty = sourceProperty + "$Quality";
	}

	public String getSourceQualityProperty() {
		return sourceQualityProperty;
	}

	@Deprecated
	public void setConnected(boolean b) {
		// no-op
	}

	public boolean isSerializeSymbolically() {
		return serializeSymbolically;
	}

	public void setSerializeSymbolically(boolean serializeSymbolically) {
		this.serializeSymbolically = serializeSymbolically;
	}

	@Override
	public String toString() {
		// Both the source and the adapter's target must be non-null here.
		return getSource().getName() + " -> " + getAdapter().getTarget().getName();
	}

	@Override
	public void initialize(Class type, Object oldInstance, Object newInstance, Encoder out) {
		// Writes setSourceProperty, which rebuilds the quality name on decode, followed by
		// setListener; the source and adapter are not written here.
		PropertyInteractionDescriptor old = (PropertyInteractionDescriptor) oldInstance;
		out.writeStatement(new Statement(oldInstance, "setSourceProperty", new Object[] { old.getSourceProperty() }));
		out.writeStatement(new Statement(oldInstance, "setListener", new Object[] { old.getListener() }));
	}

	@Override
	public String _getSymbolicSourcePath() {
		return symbolicSourcePath;
	}

	@Override
	public void _setSymbolicSourcePath(String symbolicSourcePath) {
		this.symbolicSourcePath = symbolicSourcePath;
	}
}
