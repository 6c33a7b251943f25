/* Stand-in for jPOS (not used here: its licence rules it out): only what this project calls. */
package org.jpos.iso;

import com.solab.iso8583.IsoType;

/** ASCII text with a two-digit length prefix. */
public class IFA_LLCHAR extends ISOFieldPackager {
    public IFA_LLCHAR(int length, String description) {
        super(length, description, IsoType.LLVAR);
    }
}
