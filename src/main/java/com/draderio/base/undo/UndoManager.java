package com.draderio.base.undo;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Two stacks of done edits: undo takes back the newest done edit, redo does again the newest one
 * taken back. A new edit empties the redo stack.
 */
public class UndoManager {

    /** An edit that is already done when pushed. */
    public interface Action {
        void undo();

        void redo();
    }

    private final Deque<Action> undoStack = new ArrayDeque<>();
    private final Deque<Action> redoStack = new ArrayDeque<>();

    public void push(Action action) {
        undoStack.push(action);
        redoStack.clear();
    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    public void undo() {
        if (canUndo()) {
            Action action = undoStack.pop();
            action.undo();
            redoStack.push(action);
        }
    }

    public void redo() {
        if (canRedo()) {
            Action action = redoStack.pop();
            action.redo();
            undoStack.push(action);
        }
    }

    public void clear() {
        undoStack.clear();
        redoStack.clear();
    }
}
