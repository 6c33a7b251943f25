/* Stand-in for jPOS (not used here: its licence rules it out): only what this project calls. */
package org.jpos.iso;

import com.solab.iso8583.IsoType;
import com.solab.iso8583.IsoValue;

/** Fixed-length text, padded with spaces on the right; the padding is dropped on unpack. */
public class IF_CHAR extends ISOFieldPackager {
    public IF_CHAR(int length, String description) {
        super(length, description, IsoType.ALPHA);
    }

    @Override
    public String text(IsoValue<?> value) {
        return value.toString().replaceAll(" +$", "");
    }
}
