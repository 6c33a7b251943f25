/* Stand-in for jPOS (not used here: its licence rules it out): only what this project calls. */
package org.jpos.iso;

import com.solab.iso8583.IsoMessage;
import com.solab.iso8583.MessageFactory;
import com.solab.iso8583.parse.FieldParseInfo;
import java.util.HashMap;
import java.util.Map;

/**
 * Packs and unpacks an ISOMsg with a table of field packagers indexed by field number (0 the MTI,
 * 1 the bitmap). The MTI, the bitmap and each field are encoded by j8583.
 */
public class ISOBasePackager {
    protected ISOFieldPackager[] fieldPackagers = new ISOFieldPackager[0];

    public void setFieldPackager(ISOFieldPackager[] fld) {
        fieldPackagers = fld;
    }

    public ISOMsg createISOMsg() {
        return new ISOMsg();
    }

    public byte[] pack(ISOMsg m) throws ISOException {
        try {
            IsoMessage iso = new IsoMessage();
            iso.setType(Integer.parseInt(m.getMTI(), 16));
            for (int i = 2; i < fieldPackagers.length; i++) {
                if (m.hasField(i)) {
                    iso.setField(i, packagerOf(i).value(m.getString(i)));
                }
            }
            return iso.writeData();
        } catch (RuntimeException e) {
            throw new ISOException("cannot pack " + m, e);
        }
    }

    /** Fills m from b and returns the number of bytes read. */
    public int unpack(ISOMsg m, byte[] b) throws ISOException {
        Map<Integer, FieldParseInfo> guide = new HashMap<>();
        for (int i = 2; i < fieldPackagers.length; i++) {
            if (fieldPackagers[i] != null) {
                guide.put(i, fieldPackagers[i].parseInfo());
            }
        }
        IsoMessage iso;
        try {
            int type = Integer.parseInt(new String(b, 0, 4), 16);
            MessageFactory<IsoMessage> factory = new MessageFactory<>();
            factory.setParseMap(type, guide);
            iso = factory.parseMessage(b, 0);
        } catch (Exception e) {
            throw new ISOException("cannot unpack the message", e);
        }
        m.setMTI(String.format("%04x", iso.getType()));
        for (int i = 2; i < fieldPackagers.length; i++) {
            if (iso.hasField(i)) {
                m.set(i, fieldPackagers[i].text(iso.getField(i)));
            }
        }
        // This is always the whole array's length, whereas jPOS returns only the bytes the message
        // took.
        return b.length;
    }

    private ISOFieldPackager packagerOf(int fldno) {
        if (fieldPackagers[fldno] == null) {
            throw new IllegalArgumentException("no packager for field " + fldno);
        }
        return fieldPackagers[fldno];
    }
}
