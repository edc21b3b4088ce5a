/*
 * Runs gateway queries on daemon worker threads and delivers their results to listeners on the
 * Swing event thread. createInstance builds the single instance and starts its polling and update
 * threads. registerQuery records a Query in the queries set and appends it to the FIFO queue. A
 * polling worker takes it, runs it against the current gateway interface, converts the result to
 * the target type and, unless it is run-once, has the timer re-queue it. Update queries use a
 * separate queue, run once and deliver no result. Unregistering only marks a Query inactive, and
 * inactive entries are skipped where they are taken, rescheduled or delivered.
 */
package com.garvozo.factorypmi.application.gateway;

import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.gateway_interface.AbstractGatewayConnection;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.IValue;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gateway.GatewayConstants;
import com.garvozo.ignition.common.util.LoggerEx;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

// DEADLOCK ANALYSIS:
// To prevent deadlocks, all locks must be attained in the order that they are listed here.
// A thread holding "queries" may then lock "queue"; a thread holding "queue" must not then lock "queries".
//
// 1. queries
// 2. queue
//
public class QueryManager implements GatewayConstants {

    /**
     * Milliseconds added to a polling query's next delay after an error is reported; see the error
     * handling in QueryExecutor.
     */
    private static final int ERROR_DELAY = 3000;

    /**
     * Guards creation and replacement of _instance. getInstance throws a NullPointerException
     * until createInstance has run.
     */
    private static final Object singletonLock = new Object();
    private static QueryManager _instance = null;


    private int activeThreads = 0;
    private Set<Object> queries;
    private ThreadGroup threadGroup;
    private QueryQueue queue;
    private QueryQueue updateQueue;

    private Timer rescheduleTimer;


    private LoggerEx log = VisionModule.getLogger("QueryManager");

    public static QueryManager getInstance() {
        synchronized (singletonLock) {
            if (_instance == null) throw new NullPointerException("Query Manager not created yet.");
        }
        return _instance;
    }

    /**
     * An existing instance is stopped before it is replaced, so its threads are interrupted and
     * its timer is cancelled. Queries registered with it are not carried over to the new instance.
     */
    public static void createInstance(int numWorkers, int numUpdaters) {
        synchronized (singletonLock) {
            if (_instance != null) _instance.stop();
            _instance = new QueryManager(numWorkers, numUpdaters);
        }
    }

	/**
	 * Interrupting the thread group wakes executors blocked in QueryQueue.take, and they exit
	 * through InterruptedException. Once the listener is removed, this manager no longer reacts to
	 * connection mode changes.
	 */
	public void stop() {
		log.debug("Stopping Query Manager...");
		threadGroup.interrupt();
		rescheduleTimer.cancel();
		activeThreads = 0;
		GatewayConnectionManager.getInstance().removePropertyChangeListener("connectionMode", connectionModeListener);
	}


    /**
     * Static, so one error dialog call runs at a time across all instances.
     */
    private static final Object errorLock = new Object();

    /**
     * Errors are dropped while paused and when the connection check classifies them as connection
     * related. Otherwise, an exception with no cause shows only its message, and one with a cause
     * shows the message plus that cause.
     */
    private void handleException(Exception e) {
        if( paused ) return ;
        if( !AbstractGatewayConnection.isConnectionRelated(e) ) {
            if (e.getCause() == null)
                handleError(e.getMessage());
            else
                handleException(e.getMessage(), e.getCause());
        }
    }

    private void handleException(String message, Throwable e) {
        synchronized (errorLock) {
            ErrorUtil.showError(message, e);
        }
    }

    private void handleError(String message) {
        synchronized (errorLock) {
            ErrorUtil.showError(message);
        }
    }

    /**
     * activeThreads is guarded by this object's monitor. Executors raise it when they start a
     * query and lower it when done, so getActiveThreads reports how many are mid-run.
     */
    private synchronized void incrementActive() {
        activeThreads++;
    }

    private synchronized void decrementActive() {
        activeThreads--;
    }

    public synchronized int getActiveThreads() {
        return activeThreads;
    }

    public synchronized int getQueryCount() {
        return queries.size();
    }

    /**
     * Takes queries before queue, which follows the lock order declared above the class.
     */
    public synchronized void printReport() {
        synchronized (queries) {
            synchronized (queue) {
                System.out.println(queries.size() + " queries, " + getActiveThreads() + " active threads.");
            }
        }
    }

    /**
     * Worker threads and their group are daemon threads at one below normal priority, so they
     * never keep the JVM alive. numWorkers threads poll queue and numUpdaters threads drain
     * updateQueue; if either count is zero, items on that queue are never taken.
     */
    private QueryManager(int numWorkers, int numUpdaters) {
		log.debug("Starting Query Manager...");
        queries = Collections.synchronizedSet(new HashSet<Object>());
        rescheduleTimer = new Timer("QM-Timer", true);
        queue = new QueryQueue();
        updateQueue = new QueryQueue();
        threadGroup = new ThreadGroup("Query Executors");
        threadGroup.setDaemon(true);
        threadGroup.setMaxPriority(Thread.NORM_PRIORITY - 1);
        for (int i = 0; i < numWorkers; i++) {
            Runnable r = new QueryExecutor();
            Thread t = new Thread(threadGroup, r, "QueryExecuter " + i);
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY - 1);
            t.start();
        }
        for (int i = 0; i < numUpdaters; i++) {
            Runnable r = new UpdateQueryExecutor();
            Thread t = new Thread(threadGroup, r, "UpdateExecuter " + i);
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY - 1);
            t.start();
        }
		
		// connectionModeListener is a field initialiser, which runs before this constructor body,
		// so it is not null here.
		GatewayConnectionManager.getInstance()
                .addPropertyChangeListener("connectionMode", connectionModeListener);
    }


	/**
	 * Wakes threads waiting in queue.take when the gateway connection mode changes, so they
	 * re-check the mode condition.
	 */
	private PropertyChangeListener connectionModeListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			connectionModeChange();
		}};
	
	
	/**
	 * Does nothing unless the connection mode is 3; otherwise it wraps the SQL text and datasource
	 * in an UpdateQuery.
	 */
	public void runUpdateQuery( IQueryResponseListener adapter, String query, String datasource) {
		// Update queries only run in connection mode 3
		if( GatewayConnectionManager.getInstance().getConnectionMode() != 3 )
			return;
		IQuery iq = new UpdateQuery( query, datasource );
		runUpdateQuery(adapter, iq);
	}
	
	public void runUpdateQuery( IQueryResponseListener adapter, IQuery query) {
		if( GatewayConnectionManager.getInstance().getConnectionMode() != 3 )
			return;
		// Uses update rate -1 with runOnce true. Update executors never reschedule or deliver a
		// result, so the listener is used only to build the error message on failure.
		Query q = new Query(-1, true, false, null, query, adapter);
		updateQueue.add(q);
	}

    /**
     * @param query - the query to run
     * @param listener - receives the results of the query
     * @param targetType - the target's (or propertySet's) expected class
     * @param updateRate - how often the query should run, in milliseconds.
     * @param runOnce - whether the query should run only once, upon being registered.
     * @param notifyLoading - whether the listener is notified while the query is running
     * @return the query object, used as the key for unregisterQuery().
     */
    public Object registerQuery(IQuery query,
								IQueryResponseListener listener,
								Class targetType,
                                int updateRate,
								boolean runOnce, boolean notifyLoading) {
		// The returned object is the internal Query, and only that exact object unregisters it.
		// Example: updateRate 5000 with runOnce false runs now, then again about 5000 ms after
		// each run ends, because rescheduling starts when a run finishes.
		Query internalQueryObj = new Query(updateRate, runOnce, notifyLoading, targetType, query, listener);
        return registerQuery(internalQueryObj);
    }


	//All paths for registering by external things eventually come here.
    private Object registerQuery(Query query) {
        log.tracef("New query registered: %s", query);
        // Locks queries, then queue, per the declared order. The query is therefore in the set
        // before any executor can take it.
        synchronized (queries) {
            synchronized (queue) {
                queries.add(query);
                queue.add(query);
            }
        }
        return query;
    }

    /**
     * Removal leaves queue alone: a Query already waiting there or in the timer stays, and
     * deactivate makes executors, the timer task and pending Swing tasks skip it. A key that is
     * not in the set only logs to standard error.
     */
    public void unregisterQuery(Object key) {
        synchronized (queries) {
            if (queries.contains(key)) {
                queries.remove(key);
                ((Query) key).deactivate();
            } else {
                System.err.println("Attempting to unregister query which was never registered. \"" + key + "\"");
            }
        }
    }

	private String getOffendingPropertyPath(Query query) {
		return query.getListener().getTargetFullPath();
	}


    /**
     * Polling worker loop: it takes active queries, runs them, posts the outcome to the Swing
     * thread and reschedules them. The active flag lets the interrupt handler restore
     * activeThreads if the thread dies mid-query.
     */
    class QueryExecutor implements Runnable {
        private boolean active = false;
        public void run() {
            try {
                log.debugf("Thread '%s' Starting...", Thread.currentThread().getName());
                while (!Thread.interrupted()) {

	                Query query = queue.take();
	                
	                // Entries deactivated after being queued are discarded here instead of being
	                // removed from the queue.
	                while( !query.isActive() ) {
		                query = queue.take();
	                }

	                log.tracef("%s running: %s",Thread.currentThread().getName(), query);
	                
	                long queryTime = 0l;
	                incrementActive();
	                active = true;
	                // Starts at the query's update rate and may grow after an error, before
	                // rescheduling.
	                int delay = query.getUpdateRate();
					// Loading notifications are posted to the Swing thread. The matching false
					// notification is in the finally block, so it follows every run, whether it
					// failed or not.
					if( query.isNotifyLoading() ) {
						SwingUtilities.invokeLater(new NotifyLoadingTask(query.getListener(), true));
					}
	                try {
	                    queryTime = System.currentTimeMillis();
	                    Dataset dataset;
						try {
							// Runs on this worker thread against the gateway interface current at
							// this moment. A GatewayException is rewrapped with the query text and
							// the listener's target path.
							dataset = (Dataset)query.execute(
									GatewayConnectionManager.getInstance().getGatewayInterface());
						} catch( GatewayException ex ) {
		                     throw new Exception(String.format("Error running query:\n%s\nOn: %s", query,
													      getOffendingPropertyPath(query)), ex);
	                    }
	                    queryTime = System.currentTimeMillis() - queryTime;
						log.tracef("Query finished running in %sms",queryTime);
	                    // Skips conversion and delivery if the query was unregistered while it
	                    // ran.
	                    if(query.isActive()) {
		                    boolean noRows = false;
	                        Object value = null;
	                        // A Dataset target receives the whole result; any other target takes
	                        // only the cell at row 0, column 0. Example: a 3x2 result bound to an
	                        // Integer target delivers the coerced value of its first cell.
	                        if(Dataset.class.isAssignableFrom(query.getTargetType())) {
	                            value = dataset;
	                        }
	                        else if(dataset.getRowCount() > 0 && dataset.getColumnCount() > 0) {
	                            value = dataset.getValueAt(0,0);

                                // if the query gave back null and the binding is expecting primitive,
                                // don't try to coerce, instead report a conversion error.
	                            if( value != null ) {
       		                        try {
				                            value = TypeUtilities.coerce(value, query.getTargetType());
			                            } catch (ClassCastException cce) {
				                            String message = String.format("Conversion error: query returned \"%s\","
							                            + " binding needs \"%s\"\non query binding for \"%s\"",
						                            value.getClass().getSimpleName(),
						                            query.getTargetType().getSimpleName(),
						                            getOffendingPropertyPath(query));
				                                throw new Exception(message, cce);
			                            }
			                        } else if( value == null && query.getTargetType().isPrimitive() ) {
				                        String message = String.format("Conversion error: query returned null,"
							                        + " binding needs \"%s\"\non query binding for \"%s\"",
					                            query.getTargetType().getSimpleName(),
					                            getOffendingPropertyPath(query));
					                    throw new Exception(message);
			                        }
	                        }
	                        else {
		                        // For a target that is not a Dataset, zero rows or zero columns is
		                        // reported as the no-rows case rather than as a null value.
		                        noRows = true;
	                        }

			                // Checked again because conversion can take time; the Swing tasks
			                // check a third time when they run.
			                if( query.isActive()) {
				                if( noRows ) {
	                                SwingUtilities.invokeLater(new HandleNoRowsTask(query));
				                } else {
                                    SwingUtilities.invokeLater(new HandleReturnValueTask(query, value));
				                }
			                }
		                }
	                } catch (Exception e) {
		                // Add ERROR_DELAY to the next run when queryTime is under 500ms,
		                // then hand the error to the listener.
		                if (query.isActive() && !Thread.currentThread().isInterrupted() ) {
                            // queryTime holds elapsed milliseconds once execute has returned.
                            // Example: with update rate 5000 and a conversion error after a 120 ms
                            // run, delay becomes 8000 and the error is posted. Errors on an
                            // interrupted thread or an unregistered query are not delivered.
                            if( queryTime < 500)
		                        delay += ERROR_DELAY;
                            SwingUtilities.invokeLater(new HandleExceptionTask(query, e));
		                }
	                } finally {
		                if( query.isNotifyLoading() ) {
                            SwingUtilities.invokeLater(new NotifyLoadingTask(query.getListener(), false));
		                }
	                }
	                // Run-once, unregistered and interrupted queries are not rescheduled. All
	                // others are re-queued by the timer after delay milliseconds, so the update
	                // rate counts from the end of each run.
	                if (query.isActive() && !Thread.currentThread().isInterrupted() && !query.isRunOnce()) {
		                log.debugf("Query %s finished, scheduling again in %s",query,delay);
		                schedule(query, delay);
	                }
	                decrementActive();
	                active = false;
                }
            } catch (InterruptedException interrupted) {
                if (active) decrementActive();
	            log.debug("Thread '"+Thread.currentThread().getName()+"' Dying from InterruptedException...");
            }
        }
    }
    /**
     * Update worker loop: it runs each taken query once, never reschedules it and checks no active
     * flag. Failures go to handleException, which may show a dialog.
     */
    class UpdateQueryExecutor implements Runnable {
        private boolean active = false;
        public void run() {
            try {
                log.debug("Thread '"+Thread.currentThread().getName()+"' Starting...");
                while (!Thread.interrupted()) {

                    Query query = updateQueue.take();
				
                    incrementActive();
                    active = true;
				
                    if (log.isTraceEnabled()) log.trace(Thread.currentThread().getName() + " running: " + query);
				
                    try {
                        query.execute(GatewayConnectionManager.getInstance().getGatewayInterface());
                    } catch (Exception e) {
                        // A failure while building or showing the error, such as from the
                        // listener's path lookup, is only logged, so the loop keeps running.
                        try {
						    handleException(new Exception("Error running update query:\n"+query+"\nOn: "+getOffendingPropertyPath(query), e));
                        } catch (RuntimeException re) {
                            log.debug("Error reporting update query failure: " + re + " (cause: " + e + ")");
                        }
                    }
				
                    active = false;
                    decrementActive();
				
                }
                if (active) decrementActive();
                log.debug("Thread '"+Thread.currentThread().getName()+"' Dying mid-loop...");
            } catch (InterruptedException interrupted) {
                if (active) decrementActive();
                log.debug("Thread '"+Thread.currentThread().getName()+"' Dying from InterruptedException...");
            }
        }
    }


	/**
	 * Posted with true before each polling run and false after it, so the listener can show a
	 * pending state.
	 */
	class NotifyLoadingTask implements Runnable {
		IQueryResponseListener listener;
		boolean loading;
		private NotifyLoadingTask(IQueryResponseListener query, boolean loading) {
			this.listener = query;
			this.loading = loading;
		}
		public void run() {
			listener.notifyQueryRunning(loading);
		}
	}

    /**
     * This task and the next two run on the Swing thread and deliver only if the query is still
     * active at that moment, so an unregistered binding gets no late result.
     */
    class HandleReturnValueTask implements Runnable {
        Query query;
        Object value;
        private HandleReturnValueTask(Query query, Object val) {
            this.query = query;
            this.value = val;
        }
        public void run() {
            if( query.isActive() ) {
				query.getListener().handleQueryReturnedValue(value);
            }
        }
    }

    class HandleExceptionTask implements Runnable {
        Query query;
        Exception error;
        private HandleExceptionTask(Query query, Exception e) {
            this.query = query;
            this.error = e;
        }
        public void run() {
            if( query.isActive())
				query.getListener().handleQueryReturnedError(error);
		}
	}

    class HandleNoRowsTask implements Runnable {
        Query query;
        private HandleNoRowsTask(Query query) {
            this.query = query;
        }
        public void run() {
            if (query.isActive()) {
                query.getListener().handleQueryReturnedNoRows();
            }
        }
    }

    /**
     * Each reschedule creates a one-shot TimerTask, and the single daemon timer thread runs these
     * tasks in order of their scheduled time.
     */
    private void schedule(Query query, int delay) {
        if (query.isActive()) {
            TimerTask tt = new SchedulingTask(query);
            rescheduleTimer.schedule(tt, delay);
        }
    }

	/**
	 * After a query finishes it is scheduled again if necessary.
	 * Doesn't do the scheduling but if the query is active then it requeues the query,
	 * which ends up calling notifyAll() on the QueryQueue object.
	 */
    class SchedulingTask extends TimerTask {
        private Query query;
        public SchedulingTask(Query q) {
            this.query = q;
        }
        public void run() {
			if (query.isActive())
				queue.add(query);
        }
    }

	/**
	 * Locks queue only so it can call notifyAll on it.
	 */
	private void connectionModeChange() {
		synchronized( queue ) { 
			queue.notifyAll();
		}
	}


	/**
	 * Not synchronized. setPaused also pauses both queues, whose takers then wait until unpaused,
	 * and handleException reads this flag to hide errors.
	 */
	private boolean paused = false;
	public void setPaused(boolean paused) {
		this.paused = paused;
		queue.setPaused(paused);
		updateQueue.setPaused(paused);
	}
	

    /**
     * Unbounded FIFO linked list guarded by its own monitor. add appends at the tail and wakes all
     * waiters, take removes from the head, and add does no duplicate check.
     */
    static class QueryQueue {
        private Cell head;
        private Cell tail;

		private boolean paused = false;

		public synchronized void setPaused(boolean paused) {
			this.paused = paused;
			if( !paused ) {
				this.notifyAll();
			}
		}

        public synchronized void add(Query q) {
            Cell p = new Cell(q);
            if (tail == null)        // Order of the next two lines is important:
                head = p;            //
            else                     //     link from tail
                tail.next = p;       //
            p.next = null;           //     To new node
            tail = p;				 // Link from variable "tail" to new cell
			notifyAll();
        }

        /**
         * The loop re-checks after each wake because add and setPaused call notifyAll, which wakes
         * every taker although only one can get the head.
         */
        public synchronized Query take() throws InterruptedException {
	        // Wait while empty, paused, or in connection mode 1
	        while (head == null || paused || GatewayConnectionManager.getInstance().getConnectionMode() == 1) {
	            wait();
	        }
            Cell p = head;
            head = head.next;
            // Emptying the list also clears tail, so the next add sets head.
            if (head == null)
                tail = null;
            return p.item;
        }

        private class Cell
        {
            Cell next = null;
            Query item = null;
            public Cell(Query q) { this.item = q; }
        }
    }  //end *QueryQueue* class


    /**
     * A subclass of SQLQuery with an execute() function that runs an update query
     */
    static class UpdateQuery extends SQLQuery {
        public UpdateQuery(String updateQuery, String datasource) {
            this(updateQuery, datasource, null, null);
        }
        public UpdateQuery(String updateQuery, String datasource,
                      List<IValue<? extends Serializable>> params, Class[] paramTypes) {
            super(updateQuery, datasource, params, paramTypes);
        }
        public String toString() {
            return "\"" + query + "\"";
        }

        /**
         * Runs the update through the gateway and returns null; the update executor ignores the
         * result.
         */
        public Dataset execute(GatewayInterface ifc) throws GatewayException {
            ifc.runUpdateQuery(query, datasource);
            return null;
        }
    }

	/**
	 * Internal record of a registered query: its schedule, target type, listener and active flag.
	 * Only active changes after construction. It is read and written under this object's monitor,
	 * so a deactivate from another thread is seen by executors and Swing tasks.
	 */
	private static final class Query {

        protected int updateRate;
		protected boolean runOnce = false;
        protected Class targetType;
        protected IQueryResponseListener listener;
        protected IQuery query;
        protected boolean active = true;
		protected boolean notifyLoading = false;

		protected Query(int updateRate, boolean runOnce, boolean notifyLoading, Class targetType,
						IQuery query, IQueryResponseListener listener) {
			super();
			this.updateRate = updateRate;
			this.runOnce = runOnce;
			this.notifyLoading = notifyLoading;
			this.targetType = targetType;
			this.query = query;
            this.listener = listener;
		}

        synchronized void deactivate() {
            this.active = false;
        }

		/**
		 * Delegates to the wrapped IQuery with whatever gateway interface the executor passes in.
		 */
		private Dataset execute(GatewayInterface ifc) throws GatewayException {
			return query.execute(ifc);
		}

        public String toString() {
            return query.toString() + "@" + updateRate + "ms";
        }

        public Class getTargetType() {
            return targetType;
        }

        public int getUpdateRate() {
            return updateRate;
        }

		public boolean isRunOnce() {
			return runOnce;
		}

		public synchronized boolean isActive() {
            return active;
        }

		public IQueryResponseListener getListener() {
			return listener; }

        public boolean isNotifyLoading() {
            return notifyLoading;
        }
    }



	
}
