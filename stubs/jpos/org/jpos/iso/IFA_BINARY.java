/* Stand-in for jPOS (not used here: its licence rules it out): only what this project calls. */
package org.jpos.iso;

import com.solab.iso8583.IsoType;
import com.solab.iso8583.IsoValue;
import com.solab.iso8583.util.HexCodec;

/** Binary data of a fixed number of bytes, sent as hex text; ISOMsg holds it as hex. */
public class IFA_BINARY extends ISOFieldPackager {
    public IFA_BINARY(int length, String description) {
        super(length, description, IsoType.BINARY);
    }

    @Override
    public IsoValue<?> value(String text) {
        return new IsoValue<>(type, HexCodec.hexDecode(text), length);
    }

    @Override
    public String text(IsoValue<?> value) {
        return HexCodec.hexEncode((byte[]) value.getValue(), 0, length);
    }
}
