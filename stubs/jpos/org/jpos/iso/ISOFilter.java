/* Stand-in for jPOS (not used here: its licence rules it out): only what this project calls. */
package org.jpos.iso;

import java.io.IOException;
import org.jpos.util.LogEvent;

/** Sees each incoming message and returns the one that the channel hands on. */
public interface ISOFilter {
    ISOMsg filter(ISOChannel channel, ISOMsg m, LogEvent evt) throws IOException, ISOException;
}
