/*
 * Packs a fixed 0200 with formIso and checks the length header, that field 128 is the SHA-256 of
 * the key bytes followed by everything before the last 64 bytes, and that PackIso.sending holds
 * the fields sent.
 */
package com.aldatec.iso;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class PackIsoTest {

    @Test
    void formIsoSendsAFramedMessageWhoseField128IsTheMacOverTheBytesBeforeIt() throws Exception {
        String key = "0123456789ABCDEFFEDCBA9876543210";
        JSONObject obj = new JSONObject().put("field0", "0200").put("field3", "000000").put("field4", "1500")
                .put("field11", "000123").put("field37", "000000000123").put("field41", "2058TEST")
                .put("field123", "510101511344101");

        byte[] packet = PackIso.formIso("localhost", obj, key);

        byte[] data = Arrays.copyOfRange(packet, 2, packet.length);
        // The header is big-endian; masking with 0xFF keeps a byte above 127 from turning
        // negative.
        assertEquals(data.length, ((packet[0] & 0xFF) << 8) | (packet[1] & 0xFF));
        ISO8583.sec = true;
        ISO8583 unpacked = new ISO8583();
        unpacked.strtoiso(data);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(HexFormat.of().parseHex(key));
        // Excluding the last 64 bytes leaves out the MAC itself.
        sha.update(data, 0, data.length - 64);
        // Lower-cased because the MAC in field 128 is upper-case hex.
        assertEquals(HexFormat.of().formatHex(sha.digest()), unpacked.msg.getString(128).toLowerCase());
        assertEquals("000000001500", unpacked.msg.getString(4));
        assertEquals("2058TEST", PackIso.sending[41]);
    }
}
