/*
 * Keeps the binding adapters for components in two maps: property adapters are keyed by component
 * and property name, and all other adapters are listed per target component. Adding an adapter
 * sends a PropertyAdapter to the keyed map and any other adapter to its component's list. If a
 * client context is already set, the new adapter is connected and started at once, and each add or
 * remove fires an "actionConfiguration" change. connectAdapters stores the context, connects valid
 * adapters and drops invalid ones. startupAdapters then starts bindings before event handlers, and
 * shutdownAdapters stops them in the same order; both maps are plain HashMaps with no locking.
 */
package com.garvozo.factorypmi.application.binding;

import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.application.binding.util.NonSerializingDataset;
import com.garvozo.factorypmi.application.binding.util.PropertyNode;
import com.garvozo.factorypmi.application.model.GlobalComponentChangeSupport;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropRenamed;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;
import com.garvozo.vision.api.client.components.model.QualityMonitor;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DefaultInteractionController implements InteractionController {
	/**
	 * Holds at most one adapter per PropertyKey; setPropertyAdapter throws rather than replace an
	 * existing entry, so callers must remove first.
	 */
	private HashMap<PropertyKey, PropertyAdapter> propertyAdapters = new HashMap<PropertyKey, PropertyAdapter>();
	/**
	 * Non-property adapters grouped by target component; removeAdapter and connectAdapters delete
	 * a component's entry once its list becomes empty.
	 */
	private HashMap<Component, List<Adapter>> generalAdapters = new HashMap<Component, List<Adapter>>();
	/**
	 * Null until connectAdapters runs; while null, the add methods only store adapters and neither
	 * connect nor start them.
	 */
	private VisionClientContext context;
	private LoggerEx log = VisionModule.getLogger("InteractionController");

	public DefaultInteractionController() {
	}

	public HashMap<PropertyKey, PropertyAdapter> getPropertyAdapters() {
		return propertyAdapters;
	}

	public HashMap<Component, List<Adapter>> getGeneralAdapters() {
		return generalAdapters;
	}

	/**
	 * Takes the given map as the live field without copying, then checks each binding against the
	 * target class's PropertyAmendments annotation. A binding on a removed property is deleted,
	 * and a binding on a renamed property is retargeted to the new name. Only the first matching
	 * rename is applied to each binding.
	 */
	public void setPropertyAdapters(HashMap<PropertyKey, PropertyAdapter> map) {
		propertyAdapters = map;

		if (map != null) {
			Iterator<Map.Entry<PropertyKey, PropertyAdapter>> iter = map.entrySet().iterator();

			l1: while (iter.hasNext()) {
				Map.Entry<PropertyKey, PropertyAdapter> entry = iter.next();
				log.debugf("Set PA: %s (%s)", entry.getKey(), entry.getValue().getClass().getSimpleName());

				Component target = (entry).getValue().getTarget();
				String targetPropertyName = entry.getKey().getPropertyName();
				PropertyAmendments amendments = target.getClass().getAnnotation(PropertyAmendments.class);
				if (amendments != null) {
					for (PropRemoved removal : amendments.removals()) {
						if (removal.value().equals(targetPropertyName)) {
							System.err.printf(
									"Removing property binding for deleted property. %s.%s no longer exists.\n",
									target.getName(), targetPropertyName);
							// Removes through the iterator of the map just stored, so the field
							// itself loses the entry; continue l1 skips the rename check for it.
							iter.remove();
							continue l1;
						}
					}

					for (PropRenamed rename : amendments.renames()) {
						if (rename.oldName().equals(targetPropertyName)) {
							System.err
									.printf("Retargeting property binding for renamed property. %s.%s is now %1$s.%s\n",
											target.getName(), rename.oldName(), rename.newName());

							// The key and the adapter's target name are both changed so they stay
							// in step; the key object is changed in place while it is still stored
							// in the map.
							entry.getKey().setPropertyName(rename.newName());
							entry.getValue().setTargetPropertyName(rename.newName());

							break;
						}
					}
				}

			}
		}
	}

	public void setGeneralAdapters(HashMap<Component, List<Adapter>> map) {
		generalAdapters = map;
	}

	/**
	 * Builds a fresh PropertyKey from the pair and returns null when nothing is stored under an
	 * equal key.
	 */
	public PropertyAdapter getPropertyAdapter(Component c, String propName) {
		return propertyAdapters.get(new PropertyKey(c, propName));
	}

	/**
	 * Compares sources by reference (==), not equals. Property-adapter interactions come first,
	 * each group in HashMap iteration order.
	 */
	public InteractionDescriptor[] getInteractionDescriptorsWithSource(Component source) {
		Iterator<PropertyAdapter> iter = propertyAdapters.values().iterator();
		ArrayList<InteractionDescriptor> descriptorsWithSource = new ArrayList<InteractionDescriptor>();
		while (iter.hasNext()) {
			PropertyAdapter pa = iter.next();
			InteractionDescriptor[] interactions = pa.getInteractions();
			for (int i = 0; i < interactions.length; i++) {
				if (interactions[i].getSource() == source) {
					descriptorsWithSource.add(interactions[i]);
				}
			}
		}

		for (List<Adapter> adapters : generalAdapters.values()) {
			for (Adapter a : adapters) {
				InteractionDescriptor[] interactions = a.getInteractions();
				for (int i = 0; i < interactions.length; i++) {
					if (interactions[i].getSource() == source) {
						descriptorsWithSource.add(interactions[i]);
					}
				}
			}
		}

		return descriptorsWithSource.toArray(new InteractionDescriptor[descriptorsWithSource.size()]);
	}

	/**
	 * Property adapters are matched by their target's identity, but general adapters are found
	 * through the map key, so every interaction of those adapters is included whatever its source.
	 */
	public InteractionDescriptor[] getInteractionDescriptorsWithTarget(Component target) {
		Iterator iter = propertyAdapters.values().iterator();
		ArrayList<InteractionDescriptor> descriptorsWithTarget = new ArrayList<InteractionDescriptor>();
		while (iter.hasNext()) {
			PropertyAdapter pa = (PropertyAdapter) iter.next();
			if (pa.getTarget() == target) {
				descriptorsWithTarget.addAll(Arrays.asList(pa.getInteractions()));
			}
		}
		List l = (List) generalAdapters.get(target);
		if (l != null) {
			iter = l.iterator();
			while (iter.hasNext()) {
				Adapter a = (Adapter) iter.next();
				descriptorsWithTarget.addAll(Arrays.asList(a.getInteractions()));
			}
		}
		return descriptorsWithTarget.toArray(new InteractionDescriptor[descriptorsWithTarget.size()]);
	}

	/**
	 * Returns the matching property adapters followed by the component's whole general list; the
	 * result is empty, never null, when nothing matches.
	 */
	public Adapter[] getAllAdaptersForTarget(Component target) {
		Iterator iter = propertyAdapters.values().iterator();
		ArrayList<Adapter> pasWithTarget = new ArrayList<Adapter>();
		while (iter.hasNext()) {
			PropertyAdapter pa = (PropertyAdapter) iter.next();
			if (pa.getTarget() == target) {
				pasWithTarget.add(pa);
			}
		}
		List<Adapter> l = generalAdapters.get(target);
		if (l != null) {
			pasWithTarget.addAll(l);
		}
		return pasWithTarget.toArray(new Adapter[pasWithTarget.size()]);
	}

	/**
	 * Each adapter is shut down before it is disconnected, the same order removePropertyAdapter
	 * uses. Property adapters are removed through the iterator so the loop does not hit a
	 * ConcurrentModificationException, and the general list is detached in one step. Unlike
	 * removeAdapter, no change event is fired here.
	 */
	public List<Adapter> removeAllAdaptersForTarget(Component target) {
		List<Adapter> removed = new LinkedList<Adapter>();

		Iterator<PropertyAdapter> iter = propertyAdapters.values().iterator();
		while (iter.hasNext()) {
			PropertyAdapter pa = iter.next();
			if (pa.getTarget() == target) {
				removed.add(pa);
				pa.shutdown();
				pa.disconnect();
				iter.remove();
			}
		}

		List<Adapter> list = generalAdapters.remove(target);
		if (list != null) {
			for (Adapter a : list) {
				removed.add(a);
				a.shutdown();
				a.disconnect();
			}
		}

		return removed;
	}

	/**
	 * With a context present, connect runs before startup, matching the
	 * connectAdapters-then-startupAdapters sequence. The adapter is stored only after both
	 * succeed, and the change event carries null as the old value.
	 */
	public void setPropertyAdapter(Component c, String propName, PropertyAdapter pa) {
		PropertyKey key = new PropertyKey(c, propName);
		if (propertyAdapters.get(key) != null) {
			throw new IllegalArgumentException(
					"Cannot set a PropertyAdapter for component, property combo that already has a property adapter. ("
							+ c + ", " + propName + ")");
		}

		if (context != null) {
			pa.connect(context);
			pa.startup();
		}
		log.debugf("Put PA: %s.%s (%s)", c.getName(), propName, pa.getClass().getSimpleName());
		propertyAdapters.put(key, pa);

		GlobalComponentChangeSupport.getInstance().firePropertyChange(c, "actionConfiguration", null, pa);
	}

	/**
	 * A missing key is tolerated: it is logged, and the change event still fires with null as the
	 * new value. When an adapter is removed, the property's quality is reset to Good. A
	 * NonSerializingDataset wrapper is then unwrapped back to its delegate, so the property keeps
	 * a plain dataset once the binding is gone.
	 */
	public void removePropertyAdapter(Component c, String propName) {
		PropertyKey key = new PropertyKey(c, propName);
		PropertyAdapter pa = propertyAdapters.remove(key);

		log.debugf("Remove PA: %s.%s (Present? %s)", c.getName(), propName, pa != null);
		if (pa != null) {
			pa.shutdown();
			pa.disconnect();

			// reset quality.
			if (c instanceof QualityMonitor) {
				((QualityMonitor) c).updateQuality(propName, QualityCode.Good);
			}

			try {
				PropertyNode propNode = BindUtilities.getPropertyNode(c, propName, false);
				// The unwrap is tried only when the property's declared type is a Dataset.
				if (Dataset.class.isAssignableFrom(propNode.getType())) {
					Object value = propNode.getQValue().getValue();
					if (value instanceof NonSerializingDataset) {
						propNode.setValue(((NonSerializingDataset) value).getDelegateDataset());
					}
				}
			}
			// If we can't set the value back unfortunately the dataset is screwed.
			// But that should never happen as the property must exist for the binding to exist.
			catch (Throwable t) {
				// Any Throwable is logged and swallowed, so the removal still completes and the
				// change event still fires.
				log.warnf("Unable to clear non-serializable dataset on %s", c.getName(), t);
			}
		}
		GlobalComponentChangeSupport.getInstance().firePropertyChange(c, "actionConfiguration", null, pa);
	}

	/**
	 * A PropertyAdapter is registered under c with its own target property name as the key. Any
	 * other adapter is appended to c's list, which is created on first use; the list does not
	 * check for duplicates.
	 */
	public void addAdapter(Component c, Adapter a) {
		if (a instanceof PropertyAdapter) {
			setPropertyAdapter(c, ((PropertyAdapter) a).getTargetPropertyName(), (PropertyAdapter) a);
		} else {
			List<Adapter> list = generalAdapters.get(c);
			if (list == null) {
				list = new ArrayList<Adapter>();
				generalAdapters.put(c, list);
			}

			if (context != null) {
				a.connect(context);
				a.startup();
			}

			list.add(a);

			GlobalComponentChangeSupport.getInstance().firePropertyChange(c, "actionConfiguration", null, a);
		}
	}

	/**
	 * For a general adapter, it is taken out of c's list and the entry is dropped when the list
	 * empties; the change event fires even when c had no list.
	 */
	public void removeAdapter(Component c, Adapter a) {
		if (a instanceof PropertyAdapter) {
			removePropertyAdapter(c, ((PropertyAdapter) a).getTargetPropertyName());
		} else {
			List<Adapter> l = generalAdapters.get(c);
			if (l != null) {
				l.remove(a);

				a.shutdown();
				a.disconnect();

				if (l.size() == 0) {
					generalAdapters.remove(c);
				}
			}
			GlobalComponentChangeSupport.getInstance().firePropertyChange(c, "actionConfiguration", null, a);
		}
	}

	/**
	 * Binds the adapters to the client context and removes invalid ones. They still need to be started up.
	 */
	public void connectAdapters(VisionClientContext context) {
		// The context is stored first so that adapters added later are connected and started when
		// they are added.
		this.context = context;

		Iterator<PropertyAdapter> adapters = propertyAdapters.values().iterator();
		while (adapters.hasNext()) {
			PropertyAdapter adapter = adapters.next();
			// An invalid property adapter, or one whose connect throws, is removed through the
			// iterator. After a connect failure an error is shown and disconnect is tried, with
			// its own errors ignored, to release a half-connected adapter.
			if (adapter.isValid()) {
				try {
					adapter.connect(context);
				} catch (Exception e) {
					ErrorUtil.showError("Error connecting property adapter for: " + adapter.getTarget().getName()
							+ ". Removing link.", e);
					try {
						adapter.disconnect();
					} catch (Exception undoException) {
					}
					adapters.remove();
				}
			} else {
				String name = adapter.getTarget() == null ? "null" : adapter.getTarget().getName();
				System.err.println("Invalid Property Adapter found on " + name + "." + adapter.getTargetPropertyName()
						+ ". Removing.");
				adapters.remove();
			}
		}

		Iterator<List<Adapter>> actionAdapters = generalAdapters.values().iterator();
		while (actionAdapters.hasNext()) {
			List<Adapter> list = actionAdapters.next();
			Iterator<Adapter> aIter = list.iterator();
			while (aIter.hasNext()) {
				Adapter adapter = aIter.next();
				if (adapter.isValid()) {
					// Connect exceptions are not caught here, unlike the property-adapter loop
					// above, so one failure stops the remaining connections.
					adapter.connect(context);
				} else {
					String name = adapter.getTarget() == null ? "null" : adapter.getTarget().getName();
					System.err.println("Invalid Action Adapter found on " + name + ". Removing.");
					aIter.remove();
				}
			}
			// A list emptied by removals is dropped, keeping the rule that stored lists are
			// non-empty.
			if (list.size() == 0) {
				actionAdapters.remove();
			}
		}
	}

	public void startupEventHandlers() {
		Iterator adapters = generalAdapters.values().iterator();
		while (adapters.hasNext()) {
			List list = (List) adapters.next();
			for (int i = 0; i < list.size(); i++) {
				((Adapter) list.get(i)).startup();
			}
		}
	}

	public void startupBindings() {
		Iterator adapters = propertyAdapters.values().iterator();
		while (adapters.hasNext()) {
			((PropertyAdapter) adapters.next()).startup();
		}
	}

	/**
	 * Property bindings start before event handlers, and shutdownAdapters keeps the same
	 * bindings-first order.
	 */
	public void startupAdapters() {
		startupBindings();
		startupEventHandlers();
	}

	public void shutdownEventHandlers() {
		Iterator adapters = generalAdapters.values().iterator();
		while (adapters.hasNext()) {
			List list = (List) adapters.next();
			for (int i = 0; i < list.size(); i++) {
				((Adapter) list.get(i)).shutdown();
			}
		}
	}

	public void shutdownBindings() {
		Iterator adapters = propertyAdapters.values().iterator();
		while (adapters.hasNext()) {
			((Adapter) adapters.next()).shutdown();
		}
	}

	public void shutdownAdapters() {
		shutdownBindings();
		shutdownEventHandlers();
	}

	/**
	 * Reports only property-adapter interactions, one line each as source name ---> target name
	 * with the interaction class.
	 */
	public void printInteractions() {
		System.out.println("---------------------------------");
		System.out.println("------ Interaction Report: ------");
		System.out.println("---------------------------------");

		Iterator i = propertyAdapters.values().iterator();
		while (i.hasNext()) {
			PropertyAdapter pa = (PropertyAdapter) i.next();

			InteractionDescriptor[] interactions = pa.getInteractions();
			for (int j = 0; j < interactions.length; j++) {
				System.out.println(interactions[j].getSource().getName() + " ---> " + pa.getTarget().getName() + "  ("
						+ interactions[j].getClass().getName() + ")");
			}
		}
	}

	/**
	 * Null until connectAdapters has been called.
	 */
	public VisionClientContext getContext() {
		return context;
	}
}
