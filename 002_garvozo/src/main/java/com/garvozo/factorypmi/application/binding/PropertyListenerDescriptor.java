/*
 * Keeps the latest qualified value of one source property by acting as its own property listener.
 * Value events store the new value with the quality read from the overlay. Quality events replace
 * only the quality, and only when it changes. After each update the optional InteractionListener
 * is told via childInteractionUpdated. initialize extends the parent's persistence with the stored
 * value and the interaction listener.
 */
package com.garvozo.factorypmi.application.binding;

import com.garvozo.factorypmi.application.components.overlay.OverlayUtility;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.awt.Component;
import java.beans.Encoder;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.Statement;

import javax.swing.JComponent;

public class PropertyListenerDescriptor extends PropertyInteractionDescriptor implements PropertyChangeListener,
		Adapter.ValueHolder {
	private QualifiedValue value;
	private InteractionListener listener;

	public PropertyListenerDescriptor() {
		this(null, null, null, null);
	}

	public PropertyListenerDescriptor(Component source, PropertyAdapter adapter, String sourceProp,
			QualifiedValue initValue) {
		setSource(source);
		// Registering itself as the listener means connect() subscribes this object, so
		// propertyChange below receives the events.
		setListener(this);
		setAdapter(adapter);
		setSourceProperty(sourceProp);
		setQValue(initValue);
	}

	public String getPath() {
		// Returns null when there is no source or no BindingRoot ancestor. Otherwise it returns
		// the root's path for the component plus "." and the property, e.g. "Root/Label" becomes
		// "Root/Label.text".
		Component source = getSource();
		if (source == null) {
			return null;
		}

		BindingRoot window = (BindingRoot) IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, source);
		if (window == null) {
			return null;
		}

		return window.getPathForComponent(source) + "." + getSourceProperty();
	}

	public void propertyChange(PropertyChangeEvent evt) {
		// Events from any other source are ignored.
		if (evt.getSource() == getSource()) {
			if (getSourceProperty().equals(evt.getPropertyName())) {
				// On a value event the quality is read from the component at that moment rather
				// than taken from the event.
				QualityCode quality = OverlayUtility.getQuality((JComponent) getSource(), getSourceProperty());
				value = new BasicQualifiedValue(evt.getNewValue(), quality);
				if (getInteractionListener() != null) {
					getInteractionListener().childInteractionUpdated();
				}
			} else if (getSourceQualityProperty().equals(evt.getPropertyName())) {
				QualityCode quality = (QualityCode) evt.getNewValue();
				// On a quality event, an equal quality causes no update and no notification. With
				// no stored value yet, the new value is null with the event's quality.
				if (value == null || quality.isNot(value.getQuality())) {
					value = new BasicQualifiedValue(value == null ? null : value.getValue(), quality);
					if (getInteractionListener() != null) {
						getInteractionListener().childInteractionUpdated();
					}
				}
			}
		}
	}

	public QualifiedValue getQValue() {
		return value;
	}

	public void setQValue(QualifiedValue qv) {
		this.value = qv;
	}

	@Deprecated
	public void setValue(Object value) {
		// Wraps the value with the single-argument BasicQualifiedValue constructor.
		this.value = new BasicQualifiedValue(value);
	}

	@Override
	public String toString() {
		return "[PLD Listener on " + getSource().getName() + "." + getSourceProperty() + " (" + value.toString() + ")]";
	}

	/**
	 * @return the listener
	 */
	public InteractionListener getInteractionListener() {
		return listener;
	}

	/**
	 * @param listener the listener to set
	 */
	public void setInteractionListener(InteractionListener listener) {
		this.listener = listener;
	}

	@Override
	public void initialize(Class type, Object oldInstance, Object newInstance, Encoder out) {
		// The parent writes the source property and listener first, then the stored value and
		// interaction listener are added.
		super.initialize(type, oldInstance, newInstance, out);

		PropertyListenerDescriptor old = (PropertyListenerDescriptor) oldInstance;
		out.writeStatement(new Statement(oldInstance, "setQValue", new Object[] { old.getQValue() }));
		out.writeStatement(new Statement(oldInstance, "setInteractionListener",
				new Object[] { old.getInteractionListener() }));
	}
}
