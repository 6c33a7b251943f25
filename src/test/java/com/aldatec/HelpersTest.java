/*
 * Checks helpers that need neither network nor database: the three fee-rule parsers, TLV parsing,
 * a round trip through both packagers, response-code meanings with the ResponseObject envelope,
 * and the HMAC digest.
 */
package com.aldatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.aldatec.purchase.Purchase;
import com.aldatec.threeline.PosPackager;
import com.aldatec.threeline.utils.Hmac;
import com.aldatec.utils.NibssPackager;
import com.aldatec.utils.ResponseMeaning;
import com.aldatec.utils.TlvHelpers;
import com.aldatec.utils.models.ParsedTlv;

import org.jpos.iso.ISOBasePackager;
import org.jpos.iso.ISOMsg;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class HelpersTest {

    @Test
    void feeRulesTakeTheFirstTierThatCoversTheAmount() {
        // Tiers are "low-high=fee" joined by ###; 1000 gives 10, so a tier's upper bound is
        // inclusive.
        String rule = "0-1000=10###1001-5000=20###5001-50000=50###";

        assertEquals("10", Purchase.ProcessRule(rule, "1000"));
        assertEquals("20", Purchase.ProcessRule(rule, "3000"));
        // Past the last tier, ProcessRule and ProcessRuleSA give "0.0" while ProcessRuleSS gives
        // null.
        assertEquals("0.0", Purchase.ProcessRule(rule, "60000"));
        assertEquals("50", Purchase.ProcessRuleSA(rule, "20000"));
        assertEquals("0.0", Purchase.ProcessRuleSA(rule, "60000"));
        assertEquals("20", Purchase.ProcessRuleSS(rule, "1001"));
        assertNull(Purchase.ProcessRuleSS(rule, "60000"));
    }

    @Test
    void parseTlvReadsTwoByteTagsAndLongLengths() {
        // The IAD is 64 hex characters, 32 bytes, so its length is written in long form as 81 20.
        String iad = "0110A04003220000".repeat(4);
        ParsedTlv tlv = TlvHelpers.INSTANCE.parseTlv("9F0206000000001500" + "82021980" + "9F108120" + iad
                + "9A03261212" + "5F2A020566" + "95050000008000");

        assertEquals("000000001500", tlv.getAmountAuthorized());
        assertEquals("1980", tlv.getAip());
        assertEquals(iad, tlv.getIad());
        assertEquals("261212", tlv.getTransDate());
        assertEquals("0566", tlv.getCurrency());
        assertEquals("0000008000", tlv.getTvr());
        // A tag absent from the data reads back as an empty string.
        assertEquals("", tlv.getAmountOther());
    }

    @Test
    void packagersRoundTripFieldsAbove64() throws Exception {
        // Fields 70 and 128 need the secondary bitmap, and field 4 sent as 1500 comes back
        // zero-padded to twelve digits.
        for (ISOBasePackager packager : new ISOBasePackager[] {new NibssPackager(), new PosPackager()}) {
            ISOMsg sent = packager.createISOMsg();
            sent.setPackager(packager);
            sent.setMTI("0200");
            sent.set(2, "5399831234567890");
            sent.set(4, "1500");
            sent.set(41, "2058TEST");
            sent.set(55, "9F0206000000001500");
            sent.set(70, "301");
            sent.set(128, "A".repeat(64));

            ISOMsg got = packager.createISOMsg();
            got.setPackager(packager);
            got.unpack(sent.pack());

            assertEquals("0200", got.getMTI());
            assertEquals("5399831234567890", got.getString(2));
            assertEquals("000000001500", got.getString(4));
            assertEquals("2058TEST", got.getString(41));
            assertEquals("9F0206000000001500", got.getString(55));
            assertEquals("301", got.getString(70));
            assertEquals("A".repeat(64), got.getString(128));
        }
    }

    @Test
    void responseMeaningAndEnvelope() {
        assertEquals("Not sufficient funds", ResponseMeaning.INSTANCE.getMeaning("51"));
        assertEquals("Error", ResponseMeaning.INSTANCE.getMeaning("99"));

        // With true the text is parsed into "data"; with false it is kept under "message" and
        // status is false.
        JSONObject withData = new JSONObject(ResponseObject.create(true, "{\"resp\":\"00\"}"));
        assertEquals("00", withData.getJSONObject("data").getString("resp"));
        JSONObject withMessage = new JSONObject(ResponseObject.create(false, "TID MISMATCH"));
        assertEquals("TID MISMATCH", withMessage.getString("message"));
        assertEquals(false, withMessage.getBoolean("status"));
    }

    @Test
    void hmacDigestMatchesTheRfc4231Vector() {
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                Hmac.INSTANCE.digest("what do ya want for nothing?", "Jefe", "HmacSHA256"));
    }
}
