package com.garvozo.factorypmi.application.sqltags.system.client;

import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;

/**
 * The system flags of the client (designer, preview, client, launch mode, full screen, SSL,
 * mobile bits; see ClientSystemUtilities.getSystemFlags). Zero until the tag is bound, then read
 * from the context's system utilities and polled every five seconds.
 */
public class SystemFlagsTag extends PollingClientSystemTag {
	/**
	 * Volatile so that updateValue sees the context set in startBinding, whatever thread runs it.
	 */
	private volatile VisionClientContext context;

	public SystemFlagsTag() {
		super("SystemFlags", DataType.Int4, 0, 5000);
	}

	@Override
	public void startBinding(VisionClientContext appContext, TagPath pathContext, TagChangeListener rootListener) {
		// Must be set before updateValue, which returns 0 while context is null.
		this.context = appContext;
		// Binding then starts from the real flags, not the constructor's 0.
		_setValue(updateValue(getCurrentValue()));
		super.startBinding(appContext, pathContext, rootListener);
	}

	@Override
	protected Object updateValue(Object oldValue) {
		VisionClientContext c = context;
		// A missing context or system utility gives 0, the same as unbound.
		return c == null || c.getSystemUtil() == null ? 0 : c.getSystemUtil().getSystemFlags();
	}
}
