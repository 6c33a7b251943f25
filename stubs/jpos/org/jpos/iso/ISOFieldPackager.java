/* Stand-in for jPOS (not used here: its licence rules it out): only what this project calls. */
package org.jpos.iso;

import com.solab.iso8583.IsoType;
import com.solab.iso8583.IsoValue;
import com.solab.iso8583.parse.FieldParseInfo;

/** How one field is packed: its j8583 type and length, the value kept as text in ISOMsg. */
public abstract class ISOFieldPackager {
    protected final int length;
    protected final IsoType type;

    protected ISOFieldPackager(int length, String description, IsoType type) {
        this.length = length;
        this.type = type;
    }

    public IsoValue<?> value(String text) {
        return type.needsLength() ? new IsoValue<>(type, text, length) : new IsoValue<>(type, text);
    }

    public String text(IsoValue<?> value) {
        return value.toString();
    }

    public FieldParseInfo parseInfo() {
        return FieldParseInfo.getInstance(type, length, "UTF-8", false);
    }
}
