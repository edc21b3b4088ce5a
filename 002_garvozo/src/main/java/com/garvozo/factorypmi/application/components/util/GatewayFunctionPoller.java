/*
 * Runs a subclass-supplied Gateway call on the client's execution manager, either repeatedly with
 * a fixed delay or once, and hands each result with a quality code to the subclass on the Swing
 * event thread. startup stores the context and schedules the first run, setRefreshRate
 * reschedules, and shutdown cancels the repeating task. The runner checks the connection state
 * before calling runFunction, so onValueReceived is also called with a null value and an error
 * quality when no call was made.
 */
package com.garvozo.factorypmi.application.components.util;

import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LoggerEx;

import java.awt.EventQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Base class for running some kind of code against the Gateway on a schedule. Takes care of some boilerplate.
 *
 */
public abstract class GatewayFunctionPoller<T> {
	protected LoggerEx log;
	protected long refreshRate;
	protected VisionClientContext context;
	/**
	 * One runner instance is reused for every scheduled run.
	 */
	private Runnable functionRunner = new FunctionRunner();
	private ScheduledFuture<?> future;
	
	public GatewayFunctionPoller(LoggerEx log, long refreshRate) {
		this.log = log;
		this.refreshRate = refreshRate;
	}
	
	public long getRefreshRate() {
		return refreshRate;
	}

	public void setRefreshRate(long refreshRate) {
		// Reschedules only on a real change; before startup the context is null, so scheduleQuery
		// schedules nothing.
		if(this.refreshRate != refreshRate) {
			this.refreshRate = refreshRate;
			scheduleQuery();
		}
	}
	
	public synchronized void startup(VisionClientContext context) {
		this.context = context;
		scheduleQuery();
	}
	
	public synchronized void shutdown() {
		if(future != null) {
			future.cancel(false);
			future = null;
		}
	}

	/**
	 * Cancels the earlier repeating task first, letting a run already in progress finish, so a
	 * rate change does not leave two schedules running.
	 */
	protected synchronized void scheduleQuery() {
		if(future != null) {
			future.cancel(false);
			future = null;
		}
		
		if(context != null) {
			if(refreshRate > 0) {
				future = this.context.getExecutionManager().scheduleWithFixedDelay(functionRunner, 250, refreshRate, TimeUnit.MILLISECONDS);
			} else {
				context.getExecutionManager().executeOnce(functionRunner, 250, TimeUnit.MILLISECONDS);
			}
		}
	}
	
	protected abstract T runFunction(GatewayConnection con) throws GatewayException;
	
	protected abstract void onValueReceived(T value, QualityCode quality);
	
	protected abstract String verb();
	
	class FunctionRunner implements Runnable {
		@Override
		public void run() {
			GatewayConnection con = GatewayConnectionManager.getInstance();
			T value = null;
			QualityCode quality;
			
			// The connection-down and disconnected-traffic cases skip runFunction and leave value
			// null.
			if(!con.isConnectionUp()) {
				log.debugf("Unable to %s, connection to Gateway is not up.", verb());
				quality = QualityCode.Error_IO;
			}
			// Mode 1: gateway traffic is disconnected
			else if(con.getConnectionMode() == 1) {
				log.debugf("Unable to %s, Gateway traffic is disconnected.", verb());
				quality = QualityCode.Bad_GatewayCommOff;
			} else {
				log.tracef("Starting to %s from gateway...", verb());
				
				try {
					value = runFunction(con);
					quality = QualityCode.Good;
				} catch (GatewayException e) {
					log.errorf("Error when running %s function.", verb(), e);
					quality = QualityCode.Error_IO;
				}
			}
			
			// The runner executes on the executor's thread, so the result is posted to the event
			// dispatch thread, where onValueReceived may touch Swing components.
			EventQueue.invokeLater(new EdtReceiveCallback(quality, value));
		}
	}
	
	private class EdtReceiveCallback implements Runnable {
		QualityCode quality;
		T value;
		
		public EdtReceiveCallback(QualityCode quality, T value) {
			this.quality = quality;
			this.value = value;
		}
		
		@Override
		public void run() {
			onValueReceived(value, quality);
		}
	}
}
