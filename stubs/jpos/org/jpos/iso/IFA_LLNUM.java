/* Stand-in for jPOS (not used here: its licence rules it out): only what this project calls. */
package org.jpos.iso;

import com.solab.iso8583.IsoType;

/** ASCII numeric with a two-digit length prefix. */
public class IFA_LLNUM extends ISOFieldPackager {
    public IFA_LLNUM(int length, String description) {
        super(length, description, IsoType.LLVAR);
    }
}
