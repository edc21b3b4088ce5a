// Stand-in for the host platform: the console tab of the diagnostics window. initDiagConsole
// starts capturing the client's log4j output (up to the last MAX_LINES lines); each tab shows
// the captured text and follows new lines.
package com.garvozo.ignition.client.util.gui.diagnostics;

import java.awt.BorderLayout;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

public class ConsoleTab extends JPanel {
    public static final int MAX_LINES = 2000;

    private static final Deque<String> lines = new ArrayDeque<>();
    private static final List<Consumer<String>> followers = new CopyOnWriteArrayList<>();
    private static CaptureAppender appender;

    private final JTextArea text = new JTextArea();
    private final Consumer<String> follower = line -> SwingUtilities.invokeLater(() -> text.append(line));

    public ConsoleTab() {
        super(new BorderLayout());
        text.setEditable(false);
        for (String l : getLines()) {
            text.append(l);
        }
        add(new JScrollPane(text), BorderLayout.CENTER);
        followers.add(follower);
    }

    /** Stops following the log (the tab is going away). */
    public void dispose() {
        followers.remove(follower);
    }

    /** Starts capturing log output (once). */
    public static synchronized void initDiagConsole() {
        if (appender == null) {
            appender = new CaptureAppender();
            appender.setLayout(new PatternLayout("%d{HH:mm:ss.SSS} %-5p [%c] %m%n"));
            Logger.getRootLogger().addAppender(appender);
        }
    }

    /** The captured lines, oldest first. */
    public static List<String> getLines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    static void capture(String line) {
        synchronized (lines) {
            lines.addLast(line);
            while (lines.size() > MAX_LINES) {
                lines.removeFirst();
            }
        }
        for (Consumer<String> f : followers) {
            f.accept(line);
        }
    }

    private static final class CaptureAppender extends AppenderSkeleton {
        @Override
        protected void append(LoggingEvent event) {
            StringBuilder sb = new StringBuilder(getLayout().format(event));
            String[] trace = event.getThrowableStrRep();
            if (trace != null) {
                for (String t : trace) {
                    sb.append(t).append('\n');
                }
            }
            capture(sb.toString());
        }

        @Override
        public void close() {
        }

        @Override
        public boolean requiresLayout() {
            return true;
        }
    }
}
