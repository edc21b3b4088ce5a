/*
 * Binds a component's UDTProperty to a UDT instance tag. Startup subscribes to the UDT's type
 * definition, and each good-quality change rebuilds the UDTProperty. The rebuild also replaces the
 * sub adapters, one per atomic member, each bound to the instance path plus the member path and
 * writing into the UDTProperty through setValue. Shutdown clears typeDefPath under the lock,
 * unsubscribes and stops the sub adapters. A null typeDefPath tells a late initializeDefinition to
 * do nothing.
 */
package com.garvozo.factorypmi.application.binding;

import com.garvozo.factorypmi.application.binding.interchange.BindingConfiguration;
import com.garvozo.factorypmi.application.binding.interchange.DirectTagBindingConfig;
import com.garvozo.factorypmi.application.binding.interchange.SearchablePropertyAdapter;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.browsing.UdtDefinitionInfo;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <p>Binds a UDT property to a tag containing a UDT instance. The UDT itself is bound as a single property, and
 * each atomic member of its definition is bound to a sub property of the UDT.</p>
 *
 * <p>
 * Sub properties are addressed through the &quot;::&quot; syntax of nested properties.</p>
 *
 * <p>
 * The UDTProperty also carries the Meta/TagPath (full path of the UDT instance) and Meta/TagName (leaf element of
 * that path) sub properties.</p>
 */
public class UDTTagAdapter extends AbstractTagAdapter implements SearchablePropertyAdapter
{
	/**
	 * Guarded by lock and replaced wholesale on every definition rebuild.
	 */
	protected List<SimpleBoundTagAdapter> subAdapters = new ArrayList<SimpleBoundTagAdapter>();

	LoggerEx log = LogUtil.getLogger("vision.binding.udt-binding");

	/**
	 * Non-null only from the startup subscription until shutdown, so it also serves as the running
	 * flag.
	 */
	private TagPath typeDefPath;

	/**
	 * Must be reentrant: initializeDefinition holds it while calling shutdownSubAdapters and
	 * startupSubAdapters, which lock again.
	 */
	private final Lock lock = new ReentrantLock();

	/**
	 * Listens for UDT definition changes.
	 */
	private TagChangeListener udtDefListener = new TagChangeListener()
	{

		public void tagChanged(TagChangeEvent e)
		{
			// Events with non-good quality are ignored, so the previous sub adapters stay in
			// place.
			if (e.getValue().getQuality().isGood())
				initializeDefinition();
		}
	};

	@Override
	public BindingConfiguration getBindingConfiguration()
	{
		return new DirectTagBindingConfig(getTagPathString(), isBidirectional(), getFallbackDelay(), isOverlayOptOut(),
		                                  null);

	}

	@Override
	public void connect(VisionClientContext appContext)
	{
		log.setIdentObject(new BindingLogIdent(this));

		log.trace("connect");

		super.connect(appContext);
	}

	@Override
	public void startup()
	{
		log.trace("startup");

		super.startup();

		// Subscribes only once. The path is built from the UDT's qualified type with makeTypePath.
		if (typeDefPath == null)
		{
			UDTProperty udt = getUDT();

			if (udt != null)
			{
				typeDefPath = TagConstants.makeTypePath((udt.getQualifiedType()));
				log.tracef("Subscribing to type definition: %s", typeDefPath);
				appContext.getTagManager().subscribeAsync(typeDefPath, udtDefListener);
			}
			else
			{
				log.error("Unable to find target UDT property.");
			}
		}

	}

	@Override
	public void shutdown()
	{
		super.shutdown();

		// Read and clear under the lock so a concurrent rebuild either finishes first or sees null
		// and returns. The unsubscribe happens outside the lock.
		TagPath cur = null;
		try
		{
			lock.lock();
			cur = typeDefPath;
			typeDefPath = null;
		}
		finally
		{
			lock.unlock();
		}

		if (cur != null)
			appContext.getTagManager().unsubscribeAsync(cur, udtDefListener);

		shutdownSubAdapters();
	}

	/**
	 * Shuts down every adapter before disconnecting any, then empties the list so the next rebuild
	 * starts fresh.
	 */
	protected void shutdownSubAdapters()
	{
		lock.lock();
		try
		{
			for (SimpleBoundTagAdapter binder : subAdapters)
			{
				binder.shutdown();
			}

			for (SimpleBoundTagAdapter binder : subAdapters)
			{
				binder.disconnect();
			}

			subAdapters.clear();

		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Connects every adapter first, then starts them all.
	 */
	protected void startupSubAdapters()
	{
		lock.lock();
		try
		{
			for (SimpleBoundTagAdapter binder : subAdapters)
			{
				binder.connect(appContext);
			}

			for (SimpleBoundTagAdapter binder : subAdapters)
			{
				binder.startup();
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	protected void initializeDefinition()
	{
		lock.lock();
		try
		{
			if (typeDefPath == null) // already shut down
			{
				log.tracef("Ignoring tag definition change- adapter has already been shut down");
				return;
			}

			shutdownSubAdapters();

			UdtDefinitionInfo definition = null;

			UDTProperty udt = getUDT();

			if (udt != null)
			{
				// This local shadows the field and holds the qualified type, so the subscribed
				// typeDefPath field is left untouched.
				TagPath typeDefPath = udt.getQualifiedType();
				log.tracef("Initializing definition for %s", typeDefPath);
				UdtDefinitionInfo tag = appContext.getTagManager().getTypeDefinition(typeDefPath);
				if (tag == null)
				{
					log.warnf("Unable to find type: %s", typeDefPath);
				}
				else
				{
					log.tracef("Found definition: %s", tag);
					definition = tag;
				}

				if (definition != null)
				{
					// Events are fired on this rebuild. The instance path is set afterwards
					// because updateDefinition resets the Meta leaves.
					TagPath udtInstancePath = getCurrentTagPath();
					udt.updateDefinition(definition, true);
					udt.setDrivingTagPath(udtInstancePath);

					Set<TagPath> dupeCheck = new HashSet<TagPath>();
					for (Map.Entry<TagPath, NodeDescription> e : definition.getMemberMap().entrySet())
					{
						NodeDescription m = e.getValue();
						// Only AtomicTag members get an adapter. Other members still sit in the
						// UDTProperty map from updateDefinition.
						if (m.getObjectType() != TagObjectType.AtomicTag)
							continue;

						TagPath relativePath = e.getKey();
						TagPath subPath = BasicTagPath.append(udtInstancePath, relativePath);

						// A member that resolves to an already-bound path is logged and skipped,
						// so each tag path has one adapter.
						if (dupeCheck.contains(subPath))
						{
							log.warnf("UDT definition contains path twice: %s", subPath);
							continue;
						}
						else
							dupeCheck.add(subPath);

						// The sub adapter inherits the parent's direction, overlay and fallback
						// settings. Its target name matches UDTProperty's sub property naming, and
						// it is seeded with the member's current value.
						SimpleBoundTagAdapter binder = new UDTSubPropertyAdapter(relativePath);
						binder._setTagPath(subPath);
						binder.setBidirectional(isBidirectional());
						binder.setOverlayOptOut(isOverlayOptOut());
						binder.setFallbackDelay(getFallbackDelay());

						binder.setTargetPropertyDynamic(true);
						binder.setTargetPropertyName(getTargetPropertyName() + "::"
						                             + relativePath.toString().replace('/', '.'));

						// Members without a data type leave the value class unset.
						if (m.getDataType() != null)
							binder.setValueClass(m.getDataType().getJavaType());

						binder.setTarget(getTarget());
						binder.setQValue(m.getCurrentValue());
						subAdapters.add(binder);
					}

					startupSubAdapters();
				}

			}
			else
			{
				log.warn("Unable to find target UDT property.");
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Gets the tag path of the UDT instance this adapter is bound to.
	 *
	 * @return the current tag path, may be null.
	 */
	protected TagPath getCurrentTagPath()
	{
		return tagPath;

	}

	/**
	 * Sub adapter whose target write goes into the parent UDT's member map rather than to a
	 * component property.
	 */
	private class UDTSubPropertyAdapter extends SimpleBoundTagAdapter
	{

		TagPath udtMember;

		public UDTSubPropertyAdapter(TagPath udtMember)
		{
			this.udtMember = udtMember;
		}

		/**
		 * The value of this property is stored into the parent UDT's sub property defined by our udtMember path.
		 */
		@Override
		protected void updateTarget()
		{
			// updatingProperty is held true during the write and cleared in finally, even when
			// setValue throws for a member missing from the map.
			try
			{
				updatingProperty = true;

				UDTProperty property = getUDT();
				if (property != null)
				{
					property.setValue(udtMember, new BasicQualifiedValue(value));
				}
				else
				{
					log.warn("Unable to find target UDT property.");
				}

			}
			finally
			{
				updatingProperty = false;
			}
		}
	}

	/**
	 * Requires target to be a DynamicPropertyProvider. A value of another type is logged and
	 * yields null, while a null value yields null silently.
	 */
	private UDTProperty getUDT()
	{
		DynamicPropertyProvider dpp = (DynamicPropertyProvider) target;

		Object prop = dpp.getPropertyValue(targetPropertyName);
		if (prop instanceof UDTProperty)
		{
			return (UDTProperty) prop;
		}
		else if (prop != null)
			log.warnf("Expected to find a UDTProperty, but found a %s instead.", prop.getClass().getSimpleName());

		return null;
	}

}
