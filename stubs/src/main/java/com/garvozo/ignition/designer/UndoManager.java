// Stand-in for the host platform: the designer's undo/redo stacks, kept per context (a container, a
// resource type...). Actions are recorded after they were done; undo and redo (the host's Edit menu)
// work on the selected context.
package com.garvozo.ignition.designer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class UndoManager {
    /** The context of actions added while no context is selected. */
    private static final Object DEFAULT_CONTEXT = new Object();

    private static final UndoManager INSTANCE = new UndoManager();

    private final Map<Object, Deque<UndoAction>> undoStacks = new HashMap<>();
    private final Map<Object, Deque<UndoAction>> redoStacks = new HashMap<>();
    private Object selectedContext = DEFAULT_CONTEXT;

    public static UndoManager getInstance() {
        return INSTANCE;
    }

    /** An action that was done and can be undone and done again. */
    public interface UndoAction {
        String getDescription();

        boolean undo();

        /** Does the action again (redo). */
        boolean execute();

        /** Whether the action gives the same result wherever it falls in a group of actions. */
        boolean isGroupSequenceIndependent();
    }

    /** Records a done action in the selected context; it clears that context's redo stack. */
    public synchronized void add(UndoAction action) {
        add(action, selectedContext);
    }

    /** Records a done action in the given context. */
    public synchronized void add(UndoAction action, Object context) {
        if (action == null) {
            return;
        }
        Object key = context == null ? DEFAULT_CONTEXT : context;
        undoStacks.computeIfAbsent(key, k -> new ArrayDeque<>()).push(action);
        Deque<UndoAction> redo = redoStacks.get(key);
        if (redo != null) {
            redo.clear();
        }
    }

    public synchronized void setSelectedContext(Object context) {
        selectedContext = context == null ? DEFAULT_CONTEXT : context;
    }

    public synchronized Object getSelectedContext() {
        return selectedContext == DEFAULT_CONTEXT ? null : selectedContext;
    }

    /** Forgets the context's actions (its container was closed). */
    public synchronized void destroyContext(Object context) {
        undoStacks.remove(context);
        redoStacks.remove(context);
        if (selectedContext == context) {
            selectedContext = DEFAULT_CONTEXT;
        }
    }

    public synchronized boolean canUndo() {
        Deque<UndoAction> stack = undoStacks.get(selectedContext);
        return stack != null && !stack.isEmpty();
    }

    public synchronized boolean canRedo() {
        Deque<UndoAction> stack = redoStacks.get(selectedContext);
        return stack != null && !stack.isEmpty();
    }

    /** The description of the action undo would take back, or null. */
    public synchronized String getUndoDescription() {
        Deque<UndoAction> stack = undoStacks.get(selectedContext);
        return stack == null || stack.isEmpty() ? null : stack.peek().getDescription();
    }

    /** Undoes the last action of the selected context; false when there is none or it failed. */
    public synchronized boolean undo() {
        Deque<UndoAction> stack = undoStacks.get(selectedContext);
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        UndoAction action = stack.pop();
        boolean ok = action.undo();
        if (ok) {
            redoStacks.computeIfAbsent(selectedContext, k -> new ArrayDeque<>()).push(action);
        }
        return ok;
    }

    /** Does the last undone action of the selected context again. */
    public synchronized boolean redo() {
        Deque<UndoAction> stack = redoStacks.get(selectedContext);
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        UndoAction action = stack.pop();
        boolean ok = action.execute();
        if (ok) {
            undoStacks.computeIfAbsent(selectedContext, k -> new ArrayDeque<>()).push(action);
        }
        return ok;
    }
}
