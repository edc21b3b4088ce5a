/*
 * Holds one UDT instance's member values as a map from member TagPath to QualifiedValue, plus
 * three Meta entries, and reports changes to a parent component as dynamic property change events.
 * initialize records the parent and property name and loads the type definition; updateDefinition
 * and updatePropertiesInternal rebuild the map from the definition's members, and
 * setDrivingTagPath fills Meta/TagPath and Meta/TagName from the instance path. Every write goes
 * through setValueInternal, which names each member event property::member.path.
 * setupDirectBinding installs a UDTTagAdapter driven by the instance path, and updateFromToString
 * parses the text toString produces.
 */
package com.garvozo.factorypmi.application.binding;

import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.application.binding.util.DynamicPropertyUtil;
import com.garvozo.factorypmi.application.binding.util.PropertyNode;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.browsing.UdtDefinitionInfo;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.xmlserialization.Transient;
import com.garvozo.vision.api.client.components.model.QualityMonitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * <p>Represents a UDT instance within a Vision component.  This object can be used to bind UDT members.</p>
 *
 * <h2>Sub Properties</h2>
 * Each member is exposed as a sub property named {@code property::path}, where the "/" separators of the
 * member path are replaced by ".".
 *
 * <h2>Meta Properties</h2>
 * <dl><dt>Meta/TagPath</dt><dd>Provides the path of the UDT instance</dd><dt>Meta/TagName</dt><dd>Provides the instance name, the last portion of the path.</dd></dl>
 * Meta properties are located under the key <code>Meta</code>.
 */
public class UDTProperty implements Serializable
{

	/**
	 * Runnable wrapper around setupDirectBinding that shows any exception through ErrorUtil
	 * instead of letting it escape run.
	 */
	public static class SetupDirectBinding implements Runnable
	{
		UDTProperty udtProperty;

		JComponent component;

		String name;

		public SetupDirectBinding(UDTProperty udtProperty, JComponent component, String name)
		{
			this.udtProperty = udtProperty;
			this.component = component;
			this.name = name;
		}

		public void run()
		{
			try
			{
				udtProperty.setupDirectBinding(component, name);
			}
			catch (Exception ex)
			{
				ErrorUtil.showError(ex);
			}

		}
	}

	/**
	 * Fails unless the named property is declared as UDTProperty and this instance has a driving
	 * path. The old adapter is removed before the new one is set, so the property ends up with
	 * exactly one adapter.
	 */
	public void setupDirectBinding(JComponent comp, String name) throws Exception
	{
		PropertyNode node = BindUtilities.getPropertyNode(comp, name, false);

		if (node.getType() != UDTProperty.class)
		{
			throw new Exception("Cannot assign a UDT instance to a " + node.getType().getSimpleName());
		}

		//get the tag path that drives the uDT instance
		TagPath tagPath = getDrivingTagPath();

		if (tagPath == null)
		{
			throw new Exception(
			    String.format("Cannot assign orphaned UDT instance to a component property: %s.%s", comp.getName(),
			                  name));
		}

		// The BindingRoot ancestor's interaction controller owns the adapters for each component
		// property.
		BindingRoot bind = (BindingRoot) IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, comp);

		//remove any other adapter

		bind.getInteractionController().removePropertyAdapter(comp, name);

		// Two-way, dynamic-target adapter whose value class is UDTProperty, driven by this
		// instance's tag path.
		UDTTagAdapter binder = new UDTTagAdapter();
		binder._setTagPath(tagPath);
		binder.setBidirectional(true);
		binder.setOverlayOptOut(false);
		binder.setTargetPropertyDynamic(true);
		binder.setTargetPropertyName(name);
		binder.setValueClass(UDTProperty.class);
		binder.setTarget(comp);

		bind.getInteractionController().setPropertyAdapter(comp, name, binder);

	}

	/**
	 * Meta keys are relative paths with an empty source. META itself only ever holds a null value,
	 * so the Meta folder appears as a sub property.
	 */
	private static TagPath META = new BasicTagPath("", Arrays.asList("Meta"));

	private static TagPath META_NAME = new BasicTagPath("", Arrays.asList("Meta", "TagName"));

	public static TagPath META_PATH = new BasicTagPath("", Arrays.asList("Meta", "TagPath"));

	/**
	 * Matches the SHORT_PREFIX_STYLE text of toString. For "UDTProperty[type=A,path=B]", group 1
	 * is "A" and group 2 is "B".
	 */
	private static Pattern TO_STRING_PATTERN = Pattern.compile("^" + UDTProperty.class.getSimpleName()
	                                                           + "\\[type=(.*?),path=(.*?)\\]$");

	private TagPath qualifiedType;

	private transient UdtDefinitionInfo definition;

	private transient Map<TagPath, QualifiedValue> properties;

	private TagPath instancePath;

	// refs from initialize
	private transient JComponent parent;

	private transient String propertyName;

	/**
	 * While true, setValueInternal only updates the map and fires nothing. updateDefinition sets
	 * it and its finally block always clears it.
	 */
	private transient boolean suppressPropertyChangeEvents = false;

	public UDTProperty() {
		createMap();
	}

	public UDTProperty(TagPath qualifiedType) {
		createMap();
		setQualifiedType(qualifiedType);
	}

	/**
	 * Input that does not match the pattern leaves the type and the path unchanged.
	 */
	public void updateFromToString(String toStringValue)
	{
		Matcher matcher = TO_STRING_PATTERN.matcher(toStringValue);

		if (matcher.matches() && matcher.groupCount() == 2)
		{
			setQualifiedType(TagPathParser.parseSafe(matcher.group(1)));
			setDrivingTagPath(TagPathParser.parseSafe(matcher.group(2)));
		}
	}

	protected void createMap()
	{
		properties = new HashMap<TagPath, QualifiedValue>();
	}

	/**
	 * Every later event is named from parent and propertyName. Loading the definition here passes
	 * fireEvents=false, so no per-member events fire, but the whole-object event at the end of the
	 * rebuild still fires because it bypasses the suppression flag.
	 */
	public void initialize(JComponent parent, String propertyName, ClientContext context)
	{
		this.parent = parent;
		this.propertyName = propertyName;

		UdtDefinitionInfo tag = context.getTagManager().getTypeDefinition(qualifiedType);
		updateDefinition(tag, false);
	}

	/**
	 * A read-only view over the live key set, so it reflects later additions and removals.
	 */
	public Collection<TagPath> getSubProperties()
	{
		return Collections.unmodifiableSet(properties.keySet());
	}

	public TagPath getQualifiedType()
	{
		return qualifiedType;
	}

	/**
	 * Converts a path from the older model by reparsing its full string form.
	 */
	@Deprecated
	public void setQualifiedType(com.garvozo.ignition.common.sqltags.model.TagPath qualifiedType)
	{
		this.qualifiedType = TagPathParser.parseSafe(qualifiedType.toStringFull());
	}

	public void setQualifiedType(final TagPath qualifiedType)
	{
		this.qualifiedType = qualifiedType;
	}

	/**
	 * Looks up the definition first, then the two Meta leaves, which are Strings. Anything else is
	 * Object, including META itself and every member when no definition is loaded.
	 */
	public Class<?> getType(TagPath subProperty)
	{
		if (definition != null)
		{
			NodeDescription member = definition.getMember(subProperty);
			if (member != null)
			{
				return member.getDataType().getJavaType();
			}
		}

		if (META_NAME.equals(subProperty) || META_PATH.equals(subProperty))
		{
			return String.class;
		}

		// unknown members fall back to Object
		return Object.class;
	}

	/**
	 * A null definition keeps every existing key but marks each one NOT_FOUND. A real one rebuilds
	 * the map with every member's quality forced to Uncertain.
	 */
	public void updateDefinition(UdtDefinitionInfo tag, boolean fireEvents)
	{
		try
		{
			suppressPropertyChangeEvents = !fireEvents;

			definition = tag;

			if (tag == null)
			{
				List<TagPath> paths = new ArrayList<TagPath>(properties.keySet());
				for (TagPath path : paths)
				{
					setValueInternal(path, QualifiedValue.NOT_FOUND, false, false);
				}
				DynamicPropertyUtil.firePropertyChange(parent, propertyName, null, this);
			}
			else
			{
				updatePropertiesInternal(tag, QualityCode.Uncertain);
			}
		}
		finally
		{
			suppressPropertyChangeEvents = false;
		}
	}

	/**
	 * A null tag is ignored. Members keep their own qualities because override is null. The path
	 * is applied after the rebuild because the rebuild resets both Meta leaves to UNKNOWN.
	 */
	public void setTag(UdtDefinitionInfo tag, TagPath tagPath)
	{
		if (tag != null)
		{
			updatePropertiesInternal(tag, null);
			setDrivingTagPath(tagPath);
		}
	}

	@Transient
	public void setDrivingTagPath(TagPath tagPath)
	{
		// The Meta leaves mirror the path: getItemName feeds Meta/TagName, and a null path makes
		// both UNKNOWN.
		this.instancePath = tagPath;

		if (tagPath != null)
		{
			setValueInternal(META_PATH, new BasicQualifiedValue(tagPath.toString()), false, false);
			setValueInternal(META_NAME, new BasicQualifiedValue(tagPath.getItemName()), false, false);
		}
		else
		{

			setValueInternal(META_PATH, QualifiedValue.UNKNOWN, false, false);
			setValueInternal(META_NAME, QualifiedValue.UNKNOWN, false, false);
		}

		DynamicPropertyUtil.firePropertyChange(parent, propertyName, null, this);
	}

	@Transient
	public TagPath getDrivingTagPath()
	{
		return instancePath;
	}

	public UdtDefinitionInfo getDefinition()
	{
		return definition;
	}

	/**
	 * Rebuild: snapshot the old keys, reset the Meta entries, then write each member's current
	 * value. When override is non-null, the value is kept but its quality is replaced. For
	 * example, old keys {Speed, Temp} and members {Speed, Run} leave Temp stale and add Run.
	 */
	private void updatePropertiesInternal(UdtDefinitionInfo tag, QualityCode override)
	{
		List<TagPath> oldPaths = new ArrayList<TagPath>(properties.keySet());
		List<TagPath> newPaths = new ArrayList<TagPath>();

		setValueInternal(META, new BasicQualifiedValue(null), false, false);
		setValueInternal(META_PATH, QualifiedValue.UNKNOWN, false, false);
		setValueInternal(META_NAME, QualifiedValue.UNKNOWN, false, false);

		newPaths.add(META);
		newPaths.add(META_PATH);
		newPaths.add(META_NAME);

		for (Map.Entry<TagPath, NodeDescription> e : tag.getMemberMap().entrySet())
		{
			TagPath path = e.getKey();
			QualifiedValue value = e.getValue().getCurrentValue();

			if (override != null)
			{
				value = new BasicQualifiedValue((value == null ? null : value.getValue()), override);
			}

			setValueInternal(path, value, false, false);
			newPaths.add(path);
		}

		// The keys left over are members that no longer exist in the definition.
		oldPaths.removeAll(newPaths);

		for (TagPath path : oldPaths)
		{
			// NOT_FOUND is written before removal so listeners see a final change when events are
			// not suppressed.
			setValueInternal(path, QualifiedValue.NOT_FOUND, false, false);
			properties.remove(path);
		}

		DynamicPropertyUtil.firePropertyChange(parent, propertyName, null, this);
	}

	/**
	 * Public writes are accepted only for existing keys, and they also fire the whole-object
	 * event.
	 */
	public void setValue(TagPath path, QualifiedValue value)
	{
		setValueInternal(path, value, true, true);
	}

	protected void setValueInternal(TagPath path, QualifiedValue value, boolean checkExisting, boolean fireGlobal)
	{
		QualifiedValue old = properties.get(path);
		if (checkExisting && old == null)
		{
			throw new IllegalArgumentException(String.format("Cannot set UDT property \"%s\", it doesn't exist.", path));
		}

		properties.put(path, value);

		// Sub property name, for example propertyName "Udt" and path "Motor/Speed" give
		// "Udt::Motor.Speed".
		String subPropName = propertyName + "::" + path.toString().replace('/', '.');

		if (!suppressPropertyChangeEvents)
		{
			// Quality goes to a QualityMonitor parent whenever the value is non-null, even if the
			// raw value did not change.
			if (parent instanceof QualityMonitor && value != null)
				((QualityMonitor) parent).updateQuality(subPropName, value.getQuality());

			Object oldValue = (old == null ? null : old.getValue());
			Object newValue = (value == null ? null : value.getValue());

			// Compares only raw values. A change between null and null fires no member event.
			if (oldValue != null || newValue != null)
			{
				// null the old value so that a change from "" to "" is still fired
				if ("".equals(oldValue) && "".equals(newValue))
					oldValue = null;
				DynamicPropertyUtil.firePropertyChange(parent, subPropName, oldValue, newValue);
			}

			//we need to fire a change for the UDT object itself

			if (fireGlobal)
				DynamicPropertyUtil.firePropertyChange(parent, propertyName, null, this);
		}
	}

	/**
	 * Never returns null: a missing key or a stored null both come back as NOT_FOUND.
	 */
	public QualifiedValue getValue(TagPath path)
	{
		QualifiedValue value = properties.get(path);

		if (value == null)
			value = QualifiedValue.NOT_FOUND;

		return value;
	}



	/**
	 * TO_STRING_PATTERN parses this exact format, so changing the fields or style here breaks
	 * updateFromToString.
	 */
	public String toString()
	{
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
				.append("type", qualifiedType ).append("path", instancePath).toString();
	}
}
