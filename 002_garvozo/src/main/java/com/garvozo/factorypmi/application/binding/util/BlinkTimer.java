package com.garvozo.factorypmi.application.binding.util;

import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

/**
 * Singleton class that provides support for timed events. It is primarily meant for blinking.
 * Any class can set a timed event for a callback by providing an object that implements
 * the {@link Blinker} interface.
 */
public class BlinkTimer {
	/**
	 * Lazily created by getInstance and cleared by reset, so a call after reset builds a fresh
	 * instance with a new timer.
	 */
	private static BlinkTimer _instance = null;

	/**
	 * Daemon timer thread, so a scheduled blink never keeps the JVM alive on its own.
	 */
	private Timer timer = new Timer(true);

	public static synchronized BlinkTimer getInstance() {
		if (_instance == null) {
			_instance = new BlinkTimer();
		}

		return _instance;
	}

	/**
	 * Stops the blink timer and sets the static instance to null.
	 */
	public static synchronized void reset() {
		if (_instance != null) {
			// A cancelled Timer cannot schedule again, so the instance is dropped and the next
			// getInstance creates a new one.
			_instance.timer.cancel();
			_instance = null;
		}
	}

	private BlinkTimer() {
	}

	public TimerTask scheduleBlink(Blinker blinker, int delay) {
		// Delays below 100 ms are raised to 100 ms; for example, a request for 20 ms blinks every
		// 100 ms.
		if (delay < 100) delay = 100;

		BlinkTask task = new BlinkTask(blinker);
		// Fixed-delay repeat with the same value for the first run and the period; the caller
		// stops it by cancelling the returned task.
		timer.schedule(task, delay, delay);
		return task;
	}

	private class BlinkTask extends TimerTask {
		Blinker blinker;
		Runnable runner;

		public BlinkTask(Blinker blinker) {
			this.blinker = blinker;
			runner = new BlinkRunner();
		}

		public void run() {
			// The timer thread only hands off the work; doBlink runs on the Swing event dispatch
			// thread, where touching components is allowed.
			SwingUtilities.invokeLater(runner);
		}

		/**
		 * An instance of this class is run on the event dispatch thread.
		 */
		private class BlinkRunner implements Runnable {
			public void run() {
				blinker.doBlink();
			}
		}
	}
}
