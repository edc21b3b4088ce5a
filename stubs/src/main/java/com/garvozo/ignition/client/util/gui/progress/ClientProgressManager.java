// Stand-in for the host platform: runs the client's background tasks, one thread each, keeping
// the tasks that run.
package com.garvozo.ignition.client.util.gui.progress;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.gui.progress.DummyTaskProgressListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class ClientProgressManager {
    private static final ClientProgressManager INSTANCE = new ClientProgressManager();

    private final List<AsyncClientTask> running = new CopyOnWriteArrayList<>();
    private volatile ClientContext context;
    private volatile boolean started;

    public static ClientProgressManager getInstance() {
        return INSTANCE;
    }

    public void startup() {
        started = true;
    }

    public void setClientContext(ClientContext context) {
        this.context = context;
    }

    /** Runs the task on its own thread; a failure is logged. */
    public void runTask(AsyncClientTask task) {
        running.add(task);
        Thread t = new Thread(() -> {
            try {
                task.run(new DummyTaskProgressListener());
            } catch (Exception e) {
                Logger.getLogger(ClientProgressManager.class).error("Task '" + task.getTaskTitle() + "' failed.", e);
            } finally {
                running.remove(task);
            }
        }, "ClientTask-" + task.getTaskTitle());
        t.setDaemon(true);
        t.start();
    }
}
