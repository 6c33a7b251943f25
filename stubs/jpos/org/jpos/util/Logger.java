/* Stand-in for jPOS (not used here: its licence rules it out): only what this project calls. */
package org.jpos.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands each event to its listeners. */
public class Logger {
    private final List<LogListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(LogListener listener) {
        listeners.add(listener);
    }

    public void log(LogEvent evt) {
        for (LogListener listener : listeners) {
            // Unlike jPOS, a null return does not stop the chain.
            evt = listener.log(evt);
        }
    }
}
