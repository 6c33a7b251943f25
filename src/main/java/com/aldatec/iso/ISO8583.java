package com.aldatec.iso;

import com.aldatec.utils.NibssPackager;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;

/**
 * One ISO 8583 message in the NIBSS ASCII layout of NibssPackager, built bit by bit from bytes.
 */
public class ISO8583 {

    /**
     * The secondary-bitmap switch, read at each pack: when false, fields 65 to 128 are left out of
     * the packed message.
     */
    public static boolean sec;

    /**
     * Package-private so that Utilities and the tests can read fields straight from it.
     */
    final ISOMsg msg = new ISOMsg();

    public ISO8583() {
        msg.setPackager(new NibssPackager());
    }

    public void setMit(String mti) {
        msg.setMTI(mti);
    }

    /** Removes every data element; the MTI stays. */
    public void clearBit() {
        // Starts at 1, so field 0, the MTI, is kept.
        for (int i = 1; i <= 128; i++) {
            msg.set(i, null);
        }
    }

    public void setBit(int bit, byte[] data, int len) {
        // Only the first len bytes are used, decoded in the platform's default charset. A len past
        // data.length throws.
        msg.set(bit, new String(data, 0, len));
    }

    /** The packed message without a length header; field 128, when set, is its last 64 bytes. */
    public byte[] getMacIso() {
        ISOMsg m = msg;
        if (!sec) {
            // Works on a copy, so fields 65 to 128 stay in msg and a later pack with sec true
            // still carries them.
            m = (ISOMsg) msg.clone();
            for (int i = 65; i <= 128; i++) {
                m.set(i, null);
            }
        }
        try {
            return m.pack();
        } catch (ISOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** The packed message after a 2-byte big-endian length header. */
    public byte[] isotostr() {
        byte[] data = getMacIso();
        byte[] framed = new byte[data.length + 2];
        // Big-endian: 300 bytes give 0x01 then 0x2C. Lengths above 65535 lose their high bits.
        framed[0] = (byte) (data.length >> 8);
        framed[1] = (byte) data.length;
        System.arraycopy(data, 0, framed, 2, data.length);
        return framed;
    }

    /** Reads a packed message, without its length header, into this one. */
    public void strtoiso(byte[] data) {
        try {
            msg.unpack(data);
        } catch (ISOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
