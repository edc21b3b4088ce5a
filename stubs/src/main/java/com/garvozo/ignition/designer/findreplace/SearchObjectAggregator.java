// Stand-in for the host platform: the search objects of several cursors in turn, with the cursors
// they give walked depth first. The progress (if any) counts the added cursors finished; once all
// are done, onFinished is called.
package com.garvozo.ignition.designer.findreplace;

import com.garvozo.ignition.common.gui.progress.TaskProgressListener;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class SearchObjectAggregator extends SearchObjectCursor implements Iterator<SearchObject> {
    private final TaskProgressListener progress;
    private final List<SearchObjectCursor> cursors = new ArrayList<>();
    private final Deque<SearchObjectCursor> stack = new ArrayDeque<>();
    private int current = -1;
    private SearchObject nextObject;
    private boolean finished;

    public SearchObjectAggregator() {
        this(null);
    }

    public SearchObjectAggregator(TaskProgressListener progress) {
        this.progress = progress;
    }

    public void add(SearchObjectCursor cursor) {
        cursors.add(cursor);
    }

    /** Called once every cursor is done. */
    protected void onFinished() {
    }

    private SearchObject advance() {
        while (true) {
            if (progress != null && progress.isCanceled()) {
                return null;
            }
            if (stack.isEmpty()) {
                if (++current >= cursors.size()) {
                    return null;
                }
                stack.push(cursors.get(current));
            }
            Object o = stack.peek().next();
            if (o == null) {
                stack.pop();
            } else if (o instanceof SearchObjectCursor) {
                stack.push((SearchObjectCursor) o);
            } else if (o instanceof SearchObject) {
                return (SearchObject) o;
            }
        }
    }

    public boolean hasNext() {
        if (nextObject == null && !finished) {
            nextObject = advance();
            if (nextObject == null) {
                finished = true;
                onFinished();
            }
        }
        return nextObject != null;
    }

    public SearchObject next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        SearchObject o = nextObject;
        nextObject = null;
        return o;
    }
}
