/* Stand-in for jPOS (not used here: its licence rules it out): only what this project calls. */
package org.jpos.iso;

import com.solab.iso8583.IsoType;
import com.solab.iso8583.IsoValue;

/** A sign character ('C' or 'D') followed by the amount zero-padded to the rest of the length. */
public class IFA_AMOUNT extends ISOFieldPackager {
    public IFA_AMOUNT(int length, String description) {
        super(length, description, IsoType.ALPHA);
    }

    @Override
    public IsoValue<?> value(String text) {
        String digits = text.substring(1);
        // An over-long amount passes here, whereas jPOS's zeropad throws ISOException.
        return super.value(text.charAt(0) + "0".repeat(Math.max(0, length - 1 - digits.length())) + digits);
    }
}
