/* Stand-in for jPOS (not used here: its licence rules it out): only what this project calls. */
package org.jpos.tlv;

import java.util.LinkedHashMap;
import java.util.Map;

/** BER-TLV data, as in EMV: multi-byte tags and long-form lengths. */
public class TLVList {
    private final Map<Integer, byte[]> values = new LinkedHashMap<>();

    public void unpack(byte[] buf) {
        int i = 0;
        while (i < buf.length) {
            int tag = buf[i++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                int b;
                do {
                    b = buf[i++] & 0xFF;
                    tag = (tag << 8) | b;
                } while ((b & 0x80) != 0);
            }
            int length = buf[i++] & 0xFF;
            if (length > 0x7F) {
                int octets = length & 0x7F;
                length = 0;
                for (int n = 0; n < octets; n++) {
                    length = (length << 8) | (buf[i++] & 0xFF);
                }
            }
            byte[] value = new byte[length];
            System.arraycopy(buf, i, value, 0, length);
            // Keeps only a repeated tag's first value; jPOS's list keeps every occurrence.
            values.putIfAbsent(tag, value);
            i += length;
        }
    }

    /** The tag's value in upper-case hex, null when the tag is absent. */
    public String getString(int tag) {
        byte[] value = values.get(tag);
        if (value == null) {
            return null;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
