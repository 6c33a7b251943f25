/* Stand-in for jPOS (not used here: its licence rules it out): only what this project calls. */
package org.jpos.util;

/** One thing a channel did: its realm, what it did (tag) and the message concerned. */
public class LogEvent {
    private final String realm;
    private final String tag;
    private final String message;

    public LogEvent(String realm, String tag, String message) {
        this.realm = realm;
        this.tag = tag;
        this.message = message;
    }

    @Override
    public String toString() {
        return realm + " " + tag + ": " + message;
    }
}
