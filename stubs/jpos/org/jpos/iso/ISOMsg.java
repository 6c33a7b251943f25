/* Stand-in for jPOS (not used here: its licence rules it out): only what this project calls. */
package org.jpos.iso;

import java.util.TreeMap;

/** An ISO 8583 message: field values as text by number, field 0 being the MTI. */
public class ISOMsg implements Cloneable {
    private TreeMap<Integer, String> fields = new TreeMap<>();
    private ISOBasePackager packager;

    public void setMTI(String mti) {
        set(0, mti);
    }

    /**
     * With no MTI this gives null, whereas jPOS throws ISOException.
     */
    public String getMTI() {
        return getString(0);
    }

    /** A null value removes the field. */
    public void set(int fldno, String value) {
        if (value == null) {
            fields.remove(fldno);
        } else {
            fields.put(fldno, value);
        }
    }

    /**
     * Dotted paths fail here, whereas jPOS sets the subfield.
     */
    public void set(String fpath, String value) {
        set(Integer.parseInt(fpath), value);
    }

    /** The field's value, null when it is absent. */
    public String getString(int fldno) {
        return fields.get(fldno);
    }

    public boolean hasField(int fldno) {
        return fields.containsKey(fldno);
    }

    public void setPackager(ISOBasePackager packager) {
        this.packager = packager;
    }

    public ISOBasePackager getPackager() {
        return packager;
    }

    public byte[] pack() throws ISOException {
        return packager.pack(this);
    }

    public int unpack(byte[] b) throws ISOException {
        return packager.unpack(this, b);
    }

    @Override
    public Object clone() {
        try {
            ISOMsg m = (ISOMsg) super.clone();
            m.fields = new TreeMap<>(fields);
            return m;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
