/* Stand-in for jPOS (not used here: its licence rules it out): only what this project calls. */
package org.jpos.iso;

import com.solab.iso8583.IsoType;

/** ASCII fixed-length numeric, zero-padded on the left. */
public class IFA_NUMERIC extends ISOFieldPackager {
    public IFA_NUMERIC(int length, String description) {
        super(length, description, IsoType.NUMERIC);
    }
}
