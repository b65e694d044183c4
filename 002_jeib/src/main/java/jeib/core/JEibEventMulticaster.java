package jeib.core;

import java.util.EventListener;

/**
 * An immutable binary tree of listeners. Add and remove return new nodes, so a chain read during
 * dispatch is not changed under it.
 */
public class JEibEventMulticaster implements JEibEventListener {
    protected final EventListener first;
    protected final EventListener second;

    protected JEibEventMulticaster(EventListener a, EventListener b) {
        first = a;
        second = b;
    }

/*
 * Remove a listener from this multicaster and return the resulting
 * multicaster.
 */
    protected EventListener remove(EventListener oldl) {
        // Matching is by identity, and one call removes only one occurrence of a listener that was
        // added twice.
        if (oldl == first) {
            return second;
        }
        if (oldl == second) {
            return first;
        }
        EventListener newFirst = removeInternal(first, oldl);
        EventListener newSecond = removeInternal(second, oldl);
        if (newFirst == first && newSecond == second) {
            // An unchanged chain returns the same instance, so no new nodes are allocated.
            return this;              // it's not here
        }
        return addInternal(newFirst, newSecond);
    }

// Creates a new event listener multicaster.
    protected static EventListener addInternal(EventListener a, EventListener b) {
        // A single listener is stored without a wrapping node, and two nulls give null.
        if (a == null) { return b; }
        if (b == null) { return a; }
        return new JEibEventMulticaster(a, b);
    }

// Remove oldl from l. Return the new list. Note that
// both a and b are 'immutable', that is you can't remove
// anything from them - you just get a new list.
    protected static EventListener removeInternal(EventListener l, EventListener oldl) {
        if (l == oldl || l == null) {
            return null;
        } else if (l instanceof JEibEventMulticaster) {
            return ((JEibEventMulticaster)l).remove(oldl);
        } else {
            return l;                 // it's not here
        }
    }

// Add listener b to the list a. Returns null only if both are null.
    public static JEibEventListener add(JEibEventListener a, JEibEventListener b) {
        return (JEibEventListener)addInternal(a, b);
    }

// Remove listener b from the list a. Returns null if the list becomes empty.
    public static JEibEventListener remove(JEibEventListener a, JEibEventListener b) {
        return (JEibEventListener)removeInternal(a, b);
    }

    public void processEvent(JEibEvent evt) {
        // Listeners added earlier are notified first.
        if (first != null) ((JEibEventListener)first).processEvent(evt);
        if (second != null) ((JEibEventListener)second).processEvent(evt);
    }
}
