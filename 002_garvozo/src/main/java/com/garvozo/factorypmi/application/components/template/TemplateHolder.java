/*
 * Hosts one template instance inside a panel and exposes that template's public parameters as the
 * panel's own properties. Setting the path, a template update or initTemplate runs loadTemplate,
 * which uninstalls any current instance, refuses a template already open in an enclosing template,
 * adds the new instance as the only child and copies its public descriptors into templateProps.
 * Parameter values wait in parameterValues until the holder is running; startupTemplate then
 * pushes them into the template, forwards the template's change events back out and drops bindings
 * to properties that no longer exist. onStartup and onShutdown flip the running flag and start or
 * shut down the instance.
 */
package com.garvozo.factorypmi.application.components.template;

import com.garvozo.factorypmi.application.FPMISystem;
import com.garvozo.factorypmi.application.binding.Adapter;
import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.DeferredPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.application.binding.UDTProperty;
import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.components.overlay.DotPatternFillLayer;
import com.garvozo.factorypmi.application.components.overlay.ImageCornerLayer;
import com.garvozo.factorypmi.application.components.overlay.LayeredOverlay;
import com.garvozo.factorypmi.application.components.overlay.MatteBorderLayer;
import com.garvozo.factorypmi.application.components.overlay.Overlay;
import com.garvozo.factorypmi.application.components.util.FPMILayout;
import com.garvozo.factorypmi.application.model.TemplateEvent;
import com.garvozo.factorypmi.application.model.TemplateListener;
import com.garvozo.factorypmi.application.model.TemplateManager;
import com.garvozo.factorypmi.application.model.TemplateNotFoundException;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.util.ClientRepaintManager;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.FillingLayout;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.tags.browsing.UdtDefinitionInfo;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.vision.api.client.components.model.AbstractVisionPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;

public class TemplateHolder extends AbstractVisionPanel implements TemplateListener, DeferredPropertyDescriptor {
	/**
	 * Names counted as existing binding targets in startupTemplate, besides dynamic and template
	 * properties; bindings to any other name are removed there.
	 */
	private static final List<String> _BUILTIN_PROPS = Arrays.asList("name", "visible", "border", "toolTipText", "templatePath", "background", "styles");
	private String templatePath;
	/**
	 * Public parameter values keyed by name; they outlive a template instance so they can be
	 * reapplied after a reload, and the change delegate writes new values back here.
	 */
	private Map<String, Object> parameterValues = new HashMap<String, Object>();
	/**
	 * Null when no path is set, the path cannot be resolved, nesting is detected or loading
	 * failed; once a context exists paintComponent then draws the error overlay.
	 */
	private VisionTemplate template;
	private LoggerEx log = VisionModule.getLogger("Components.TemplateHolder");
	/**
	 * Public descriptors of the loaded template, with UDT ones replaced by delegating copies;
	 * listed first by getProperties and cleared on uninstall.
	 */
	private List<DynamicPropertyDescriptor> templateProps = new ArrayList<DynamicPropertyDescriptor>();
	public static Overlay errorOverlay;
	/**
	 * Set by onStartup and cleared by onShutdown; isRunning also requires a context.
	 */
	private boolean running;
	/**
	 * Reused across paints so calculateInnerArea fills this rectangle instead of allocating a new
	 * one each time.
	 */
	private Rectangle rect;

	static {
		// Overlay painted over the holder when no template is loaded, stacking a dot fill, a
		// corner image and a gray matte border.
		errorOverlay = LayeredOverlay.create(
				new DotPatternFillLayer(Color.WHITE, 0.80f),
				new ImageCornerLayer(new Color(255, 255, 255, 200), Color.GRAY,
				                     new ImageIcon(TemplateHolder.class.getResource("rubberstamp_error.png")), false),
				new MatteBorderLayer(Color.GRAY, 1f, 2f));
	}

	public TemplateHolder() {
		// The layout's setBounds override turns each child placement into a Rectangle2D, reused
		// across calls, and applies it through FPMILayout.setBounds instead of plain
		// Component.setBounds.
		super(new FillingLayout() {
			Rectangle2D bounds = new Rectangle2D.Double();

			protected void setBounds(Component comp, int x, int y, int w, int h) {
				bounds.setRect(x, y, w, h);
				FPMILayout.setBounds((JComponent) comp, bounds);
			}
		});
		setOpaque(false);
		// Alpha 0, so paintComponent skips its fill step unless a visible background is set later.
		setBackground(new Color(255, 255, 255, 0));
		putClientProperty(ClientRepaintManager.COALESCE_CHILD_REPAINTS, Boolean.TRUE);
	}

	@Override
	public void setName(String newName) {
		super.setName(newName);
		// The logger's identity object captures name and path when created, so it is rebuilt
		// whenever either changes.
		setupLogger();
		if (template != null) {
			template.assignInstanceName(newName);
		}
	}

	protected void setupLogger() {
		log.setIdentObject(new Object() {
			String name = getName();
			String template = getTemplatePath();
		});
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Color background = getBackground();
		// Fill only when the color is at least partly opaque; the default transparent background
		// paints nothing here.
		if (background != null && background.getAlpha() > 0) {
			g.setColor(background);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		// A context without a template means loading failed or no path is set, so the error
		// overlay covers the inner area, the bounds minus the border insets.
		if (context != null && template == null) {
			rect = SwingUtilities.calculateInnerArea(this, rect);
			errorOverlay.paintOverlay(this, (Graphics2D) g, rect);
		}
	}

	public VisionTemplate getLoadedTemplate() {
		return template;
	}

	private boolean isRunning() {
		// running alone is not enough; without a context from initTemplate the template is never
		// started.
		return context != null && running;
	}

	public String getTemplatePath() {
		return templatePath;
	}

	public void setTemplatePath(String templatePath) {
		// StringUtils.equals treats two nulls as equal, so setting the same path again, including
		// null, neither reloads nor fires an event.
		if (!StringUtils.equals(this.templatePath, templatePath)) {
			String oldPath = this.templatePath;
			this.templatePath = templatePath;
			setupLogger();
			// Reloads at once; with a null context loadTemplate only uninstalls the current
			// instance.
			loadTemplate(context);
			firePropertyChange("templatePath", oldPath, this.templatePath);
		}
	}

	public Map<String, Object> getParameterValues() {
		// Pruning only happens with a template loaded; without one every stored value is returned
		// unchanged.
		if (template != null) {
			// Entries are removed through the iterator, since removing from the map directly while
			// iterating would throw ConcurrentModificationException.
			Iterator<String> iter = parameterValues.keySet().iterator();
			while (iter.hasNext()) {
				String paramName = iter.next();
				// Make sure all parameter values being saved are for public properties.
				if (!template.isPropertyDefinedAndPublic(paramName)) {
					iter.remove();
				} else
				// Make sure a UDTProperty value is not being saved.
				if (parameterValues.get(paramName) instanceof UDTProperty) {
					iter.remove();
				}
			}
		}
		// Returns the live map after pruning it in place, not a copy.
		return parameterValues;
	}

	public void setParameterValues(Map<String, Object> parameterValues) {
		// Copies the entries into this holder's own map rather than keeping the caller's map.
		this.parameterValues.clear();
		this.parameterValues.putAll(parameterValues);
	}

	public DynamicPropertyDescriptor getDropTargetProperty() {
		if (template != null) {
			return template.getDropTargetProperty();
		}
		return null;
	}

	/**
	 * This will take whatever the current template path is and try to load it.
	 */
	protected void loadTemplate(VisionClientContext context) {
		// Any previous instance is shut down and removed first, so a load that fails leaves
		// template null.
		uninstallTemplate(context);
		// No context or a blank path leaves the holder empty.
		if (context != null && StringUtils.isNotBlank(templatePath)) {
			log.debugf("Installing template \"%s\"", templatePath);
			TemplateManager templateManager = context.getTemplateManager();
			// A null id means the path names no known template; the else branch below only logs
			// it.
			ResourcePath resourcePath = templateManager.getId(templatePath);
			if (resourcePath != null) {
				// Loop our parents to check for recursion.
				log.trace("Checking for recursion");
				// Walks every ancestor; if an enclosing VisionTemplate has the same resource path
				// the template would contain itself, so loading stops with an error dialog and
				// template stays null.
				Component parent = this.getParent();
				while (parent != null) {
					if (parent instanceof VisionTemplate) {
						VisionTemplate parentTemplate = (VisionTemplate) parent;
						if (parentTemplate.getResourcePath() != null && parentTemplate.getResourcePath().equals(resourcePath)) {
							log.warn("Cannot load template, recursion(nesting) detected.");
							ErrorUtil.showError("Cannot nest templates.");
							return;
						}
					}
					parent = parent.getParent();
				}

				try {
					long loadStart = System.nanoTime();
					template = templateManager.getTemplateInstance(templatePath);
					log.debugf("Template instance obtained. +%d", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - loadStart));
					// The template's stored bounds become its preferred bounds before it is added
					// as this holder's child.
					Rectangle2D bounds = FPMILayout.getBounds(template);
					FPMILayout.setPreferredBounds(template, bounds);
					add(template);
					revalidate();
					repaint();
					// initialize runs after add, so the instance already has this holder as its
					// parent when it initializes.
					template.initialize(context);
					log.debugf("Template instance initialized. +%d", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - loadStart));

					// Designer specific stuff
					boolean designer = FPMISystem.getMode().isDesigner();
					// Reserved names are collected only in the Designer; in a client the client
					// property below is set to null.
					Set<String> reservedNames = designer ? new HashSet<String>() : null;

					// Copy our template properties so people can bind directly to them
					for (DynamicPropertyDescriptor dpd : template.getProperties()) {
						if (dpd instanceof PublicCustomProperty) {
							String name = dpd.getName();
							// A UDT parameter is exposed through a new descriptor whose value is a
							// DelegateUDT forwarding to the template's own UDTProperty; other
							// descriptors are the template's own objects.
							if (dpd.getPropertyType() == UDTProperty.class) {
								UDTProperty delegateUdt = new DelegateUDT((UDTProperty) dpd.getValue());

								DynamicPropertyDescriptor copy = new DynamicPropertyDescriptor(name, dpd.getShortDescription(), UDTProperty.class, delegateUdt);
								copy.setDropTarget(dpd.isDropTarget());
								dpd = copy;
							}
							templateProps.add(dpd);
							if (designer) {
								reservedNames.add(name);
								// For non-UDT parameters this changes the template's own
								// descriptor, which PublicCustomProperty had created as
								// not-bindable.
								dpd.setValue("not-bindable", Boolean.FALSE);
								dpd.setValue("prop.category", "Template Properties");
							}
						}
					}
					putClientProperty("reserved-property-names", reservedNames);

					// If onStartup already ran, the new instance starts now; otherwise onStartup
					// starts it later.
					if (isRunning()) {
						startupTemplate();
					}
					log.debugf("loadTemplate() finished. %dms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - loadStart));
				} catch (TemplateNotFoundException e) {
					// Failures are only logged; when no instance was assigned, template stays null
					// from the uninstall above and paintComponent draws the error overlay.
					log.warn(String.format("Unable to find template for path: \"%s\"", templatePath), e);
				} catch (SerializationException e) {
					e.printStackTrace();
					log.warn(String.format("Unable to deserialize template \"%s\"", templatePath), e);
				}
			} else {
				log.warn(String.format("Unable to find template for path: \"%s\"", templatePath));
			}
		}
	}
	
	/**
	 * Re-fires template changes as this holder's own: names containing "::" pass through as they
	 * are, public parameters are also stored in parameterValues so they persist, and every other
	 * name is dropped.
	 */
	private final PropertyChangeListener propertyChangeDelegate = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			log.tracef("Template parameter changed. %s=%s", evt.getPropertyName(), evt.getNewValue());
			if (evt.getPropertyName().contains("::")) {
				firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
			} else if (template != null && template.isPropertyDefinedAndPublic(evt.getPropertyName())) {
				firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
				parameterValues.put(evt.getPropertyName(), evt.getNewValue());
			}
		}
	};

	/**
	 * Stands in for a template's UDTProperty without owning it: map creation and initialize do
	 * nothing, and each overridden accessor forwards to the delegate.
	 */
	private class DelegateUDT extends UDTProperty {
		UDTProperty delegate;

		public DelegateUDT(UDTProperty delegate) {
			this.delegate = delegate;
		}

		protected void createMap() {
			// Don't need to create a map here.
		}

		public void initialize(JComponent parent, String propertyName, ClientContext context) {
			// Do nothing.  We're not a real UDTProperty.
		}

		public void setupDirectBinding(JComponent comp, String name) throws Exception {
			delegate.setupDirectBinding(comp, name);
		}

		public UdtDefinitionInfo getDefinition() {
			return delegate.getDefinition();
		}

		public TagPath getDrivingTagPath() {
			return delegate.getDrivingTagPath();
		}

		public Collection<TagPath> getSubProperties() {
			return delegate.getSubProperties();
		}

		public TagPath getQualifiedType() {
			return delegate.getQualifiedType();
		}

		public void setQualifiedType(TagPath qualifiedType) {
			delegate.setQualifiedType(qualifiedType);
		}

		public void updateDefinition(UdtDefinitionInfo tag, boolean fireEvents) {
			delegate.updateDefinition(tag, fireEvents);
		}

		public void setDrivingTagPath(TagPath tagPath) {
			delegate.setDrivingTagPath(tagPath);
		}

		public void setTag(UdtDefinitionInfo tag, TagPath tagPath) {
			delegate.setTag(tag, tagPath);
		}

		public void setValue(TagPath path, QualifiedValue value) {
			delegate.setValue(path, value);
		}

		public QualifiedValue getValue(TagPath path) {
			return delegate.getValue(path);
		}
	}

	protected void startupTemplate() {
		log.debug("startupTemplate(): Starting up template");
		// Pushes a saved value only for parameters that are both public in the template and
		// present in parameterValues; a failed set shows an error and moves on to the next one.
		for (DynamicPropertyDescriptor dpd : template.getProperties()) {
			if (dpd instanceof PublicCustomProperty) {
				String name = dpd.getName();
				if (parameterValues.containsKey(name)) {
					Object value = parameterValues.get(name);
					log.tracef("Setting parameter on template. %s=%s", name, value);
					try {
						template.setPropertyValue(name, value);
					} catch(Exception ex) {
						ErrorUtil.showError(String.format("Unable to set template parameter \"%s.%s=%s\"", getName(), name, value), ex);
					}
				}
			}
		}
		// The listener is attached only after the saved values are pushed, so those initial sets
		// are not echoed back through propertyChangeDelegate.
		template.addPropertyChangeListener(propertyChangeDelegate);
		template.startup();
		template.assignInstanceName(getName());

		// Remove property bindings that target properties which no longer exist
		BindingRoot bindRoot = (BindingRoot)IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, this);
		if (bindRoot != null) {
			// A binding is kept only if it targets a built-in, dynamic or template property name;
			// for example, a binding to a parameter since deleted from the template is removed.
			Set<String> propertiesThatExist = new HashSet<String>();
			propertiesThatExist.addAll(_BUILTIN_PROPS);
			if (dynamicProps != null) {
				propertiesThatExist.addAll(dynamicProps.keySet());
			}
			for (DynamicPropertyDescriptor prop : templateProps) {
				propertiesThatExist.add(prop.getName());
			}
			Adapter[] adapters = bindRoot.getInteractionController().getAllAdaptersForTarget(this);
			for (Adapter adapter : adapters) {
				if (adapter instanceof PropertyAdapter) {
					PropertyAdapter pa = (PropertyAdapter) adapter;
					if (propertiesThatExist.contains(pa.getTargetPropertyName())) {
						// Property exists
					} else {
						bindRoot.getInteractionController().removePropertyAdapter(this, pa.getTargetPropertyName());
					}
				}
			}
		}

		// Registers for events on this template's resource; shutdownTemplate unregisters it.
		context.getTemplateManager().addTemplateListener(template.getResourcePath(), this);
	}

	public void templateRemoved(TemplateEvent event) {
		// Only events for the loaded template's resource path cause an uninstall.
		if (template != null && event.getTemplateId().equals(template.getResourcePath())) {
			log.trace("templateRemoved()");
			uninstallTemplate(context);
		}
	}

	public void templateUpdated(TemplateEvent event) {
		log.trace("templateUpdated()");
		// Save the current parameter values before reloading the template
		if (template != null) {
			// Snapshots each public parameter's current value so the reload reapplies it to the
			// new instance; names the new version no longer defines are pruned later by
			// getParameterValues.
			for (DynamicPropertyDescriptor dpd : template.getProperties()) {
				if (dpd instanceof PublicCustomProperty) {
					String name = dpd.getName();
					parameterValues.put(name, dpd.getValue());
				}
			}
		}
		loadTemplate(context);
	}

	private void shutdownTemplate(VisionClientContext context) {
		log.trace("shutdownTemplate(): Shutting down template instance.");

		// Detached before shutdown so no further changes from this instance reach the holder or
		// parameterValues.
		template.removePropertyChangeListener(propertyChangeDelegate);
		// The check allows this to run on an instance that was loaded but never started; shutdown
		// errors are logged, not thrown.
		if (template.isStarted()) {
			try {
				template.shutdown();
			} catch (Exception ex) {
				log.warn("Error shutting down template.", ex);
			}
		}

		if (context != null) {
			TemplateManager templateManager = context.getTemplateManager();
			templateManager.removeTemplateListener(template.getResourcePath(), this);
		}
	}

	private void uninstallTemplate(VisionClientContext context) {
		if (template != null) {
			log.trace("uninstallTemplate(): Uninstalling existing template");
			shutdownTemplate(context);
			// template and templateProps are cleared together, so getProperties stops listing the
			// old parameters.
			remove(template);
			template = null;
			templateProps.clear();
			revalidate();
			repaint();
		}
	}

	public void initTemplate(VisionClientContext context) {
		log.trace("initTemplate()");
		this.context = context;
		// Reloads only when nothing is loaded or the template manager reports the current instance
		// invalid; a valid instance is kept.
		if (template == null || !context.getTemplateManager().isTemplateValid(template)) {
			loadTemplate(context);
		}
	}

	@Override
	protected void onStartup() {
		log.trace("onStartup()");
		running = true;
		// The isStarted check keeps a template already started by loadTemplate from being started
		// twice.
		if (template != null && !template.isStarted()) {
			startupTemplate();
		}
	}

	@Override
	protected void onShutdown() {
		log.trace("onShutdown()");
		running = false;
		if (template != null) {
			shutdownTemplate(context);
		}
	}

	@Override
	public DynamicPropertyDescriptor[] getProperties() {
		// Template parameters come first, then the panel's dynamic properties; dynamicProps may be
		// null.
		List<DynamicPropertyDescriptor> props = new ArrayList<DynamicPropertyDescriptor>();
		props.addAll(templateProps);
		if (dynamicProps != null) {
			props.addAll(dynamicProps.values());
		}
		return props.toArray(new DynamicPropertyDescriptor[props.size()]);
	}

	@Override
	public Object getPropertyValue(String name) {
		// The panel's own properties take precedence over a template parameter of the same name;
		// an unknown name returns null.
		if(super.isPropertyDefined(name)) {
			return super.getPropertyValue(name);
		} else if(template != null && template.isPropertyDefinedAndPublic(name)) {
			return template.getPropertyValue(name);
		}
		return null;
	}

	@Override
	public void setPropertyValue(String name, Object value) throws ClassCastException {
		if(super.isPropertyDefined(name)) {
			super.setPropertyValue(name, value);
		} else if (template != null && template.isStarted() && template.isPropertyDefinedAndPublic(name)) {
			// A started template gets the value directly, and its change event then reaches
			// parameterValues through propertyChangeDelegate.
			template.setPropertyValue(name, value);
		} else {
			// Before the template is started, or for names it does not define publicly, the value
			// is only stored and announced; startupTemplate applies stored values later.
			Object oldValue = parameterValues.get(name);
			parameterValues.put(name, value);
			// Notify listeners that this parameter value changed.
			firePropertyChange(name, oldValue, value);
		}
	}

	@Override
	public boolean isPropertyDefined(String name) {
		// Template parameters count as defined only while a template is loaded.
		return super.isPropertyDefined(name) || (template != null && template.isPropertyDefinedAndPublic(name));
	}
}
