/* Stand-in for jPOS (not used here: its licence rules it out): only what this project calls. */
package org.jpos.iso;

import com.solab.iso8583.IsoType;

/** ASCII text with a three-digit length prefix. */
public class IFA_LLLCHAR extends ISOFieldPackager {
    public IFA_LLLCHAR(int length, String description) {
        super(length, description, IsoType.LLLVAR);
    }
}
