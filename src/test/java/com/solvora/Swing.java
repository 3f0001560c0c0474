package com.solvora;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

/**
 * Finds and drives the components of a running window, on the event thread.
 */
public final class Swing {

    public static <T> T onEdt(final Callable<T> task) throws Exception {
        final AtomicReference<T> result = new AtomicReference<T>();
        final AtomicReference<Exception> failure = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception x) {
                failure.set(x);
            }
        });
        if (failure.get() != null)
            throw failure.get();
        return result.get();
    }

    /** Waits up to 60 seconds for the condition, checked on the event thread. */
    public static void waitFor(final String what, final Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 60_000;
        while (!onEdt(condition)) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    /** The first component of the type under root that the test accepts, or null. */
    public static <T extends Component> T find(final Component root, final Class<T> type, final Predicate<T> test) {
        if (type.isInstance(root) && test.test(type.cast(root)))
            return type.cast(root);
        if (root instanceof Container) {
            for (final Component c : ((Container) root).getComponents()) {
                final T found = find(c, type, test);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The showing window of that title, or null. */
    public static Window window(final String title) {
        for (final Window w : Window.getWindows()) {
            if (w.isShowing() && w instanceof java.awt.Frame && title.equals(((java.awt.Frame) w).getTitle()))
                return w;
        }
        return null;
    }

    private Swing() {
    }
}
