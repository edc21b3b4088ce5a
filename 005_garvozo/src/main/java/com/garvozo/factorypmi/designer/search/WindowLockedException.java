package com.garvozo.factorypmi.designer.search;

/**
 * Thrown if FindReplace tries to access a locked window.
 *
 */
public class WindowLockedException extends Exception {

	public WindowLockedException() {
		super();
	}

	public WindowLockedException(String message) {
		super(message);
	}

	public WindowLockedException(Throwable cause) {
		super(cause);
	}

	public WindowLockedException(String message, Throwable cause) {
		super(message, cause);
	}

	
}
