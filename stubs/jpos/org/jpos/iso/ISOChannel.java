/* Stand-in for jPOS (not used here: its licence rules it out): only what this project calls. */
package org.jpos.iso;

import java.io.IOException;

/** The channel that a filter is given. */
public interface ISOChannel {
    void send(ISOMsg m) throws IOException, ISOException;

    ISOMsg receive() throws IOException, ISOException;
}
