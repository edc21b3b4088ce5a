/*
 * Base for system tags refreshed by polling. Binding schedules a fixed-delay task on the context's
 * execution manager; the task asks the subclass for a new value and stores it through _setValue.
 * Unbinding cancels that task.
 */
package com.garvozo.factorypmi.application.sqltags.system.client;

import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class PollingClientSystemTag extends AbstractClientSystemTag {
	/**
	 * Milliseconds before the first poll, and between the end of one poll and the start of the
	 * next.
	 */
	private int delay;
	private ScheduledFuture<?> task;

	protected PollingClientSystemTag(String name, DataType dataType, Object value, int delay) {
		super(name, dataType, value);
		this.delay = delay;
	}

	@Override
	public void startBinding(VisionClientContext appContext, TagPath pathContext, TagChangeListener rootListener) {
		super.startBinding(appContext, pathContext, rootListener);

		assert appContext != null;

		// Rebinding cancels the earlier schedule first, so a second bind does not leave the first
		// one running.
		if (task != null) {
			stopBinding();
		}

		UpdateTask updater = new UpdateTask(this);
		task = appContext.getExecutionManager().scheduleWithFixedDelay(updater, delay, delay, TimeUnit.MILLISECONDS);
	}

	@Override
	public synchronized void stopBinding() {
		if (task != null) {
			// Passing false lets a poll already in progress finish.
			task.cancel(false);
			task = null;
		}
	}

	protected abstract Object updateValue(Object oldValue);

	private static class UpdateTask implements Runnable {
		PollingClientSystemTag tag;

		private UpdateTask(PollingClientSystemTag tag) {
			this.tag = tag;
		}

		/**
		 * Gives the subclass the current value, then publishes whatever it returns, even if
		 * unchanged.
		 */
		public void run() {
			Object newValue = tag.updateValue(tag.getCurrentValue());
			tag._setValue(newValue);
		}
	}
}
