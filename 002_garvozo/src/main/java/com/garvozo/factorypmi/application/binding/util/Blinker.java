package com.garvozo.factorypmi.application.binding.util;

/**
 * This interface is used by classes to register a request for an event timer. Any objects that
 * want to use the BlinkTimer as an event timer need to implement a class that implements this
 * interface.
 *
 * @see BlinkTimer
 */
public interface Blinker {
	/**
	 * Called on the event dispatch thread once per period until the task returned by scheduleBlink
	 * is cancelled.
	 */
	public void doBlink();
}
