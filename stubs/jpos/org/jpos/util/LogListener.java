/* Stand-in for jPOS (not used here: its licence rules it out): only what this project calls. */
package org.jpos.util;

public interface LogListener {
    LogEvent log(LogEvent ev);
}
