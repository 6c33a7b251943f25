/*
 * Drives CashOut.processCashout end to end against an IsoHost set up with the session key and the
 * test database. Three terminals share a stamp duty of 50 and a switch fee of 20: one uses the
 * percentage rule with an MSC of 0.5, and two use the flat rule with an MSC of 1. The tests check
 * the five settlement rows and the agency row of a successful split, plus refusals and errors that
 * save neither.
 */
package com.aldatec.karraboagency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldatec.database.TestDb;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.IsoHost;

class CashOutTest {

    static final String KEY = "0123456789ABCDEFFEDCBA9876543210";
    static final String PERCENT = "2058CO01", FLAT = "2058CO02", REFUSED = "2058CO03";
    static IsoHost host;

    @BeforeAll
    static void start() throws Exception {
        host = new IsoHost(0, KEY, 100000000);
        TestDb.insertTerminal(PERCENT, "stampduty", "50", "switchfee", "20", "percentagerule", "true", "msc", "0.5",
                "accountname", "Agent O'Brien");
        for (String tid : new String[] {FLAT, REFUSED}) {
            TestDb.insertTerminal(tid, "stampduty", "50", "switchfee", "20", "percentagerule", "false", "msc", "1");
        }
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
        for (String tid : new String[] {PERCENT, FLAT, REFUSED}) {
            TestDb.clear(tid);
        }
    }

    /**
     * The callers pass field4 as the amount times 100 (20000 as 2000000), except where a test
     * wants the host to decline.
     */
    static String cashout(String tid, String amount, String field4, String karrabo, String superagent, String aggregator) {
        JSONObject emv = new JSONObject().put("field0", "0200").put("field3", "010000").put("field4", field4)
                .put("field11", "000321").put("field37", "000000000777").put("field41", tid)
                .put("field123", "510101511344101");
        JSONObject wallet = new JSONObject().put("tid", tid).put("amount", amount).put("karrabofee", karrabo)
                .put("superagentfee", superagent).put("aggregatorfee", aggregator).put("mainamount", amount)
                .put("fee", "0").put("rrn", "000000000777");
        return new JSONObject().put("mestype", "ISO").put("totalamount", amount).put("clrsesskey", KEY)
                .put("tid", tid).put("hostip", "localhost").put("hostport", String.valueOf(host.getPort()))
                .put("hostssl", "false").put("emvdata", emv).put("wallet", wallet).toString();
    }

    /**
     * Rows must come in the order superagent, agent, aggregator, karrabo, vat, each beneficiary
     * named role plus tid. BigDecimal equality checks the scale, so "40.00" and "40.0" differ.
     */
    static void assertSplit(String tid, String... amounts) {
        List<Map<String, Object>> rows = TestDb.rows("settlements", tid);
        assertEquals(5, rows.size());
        String[] beneficiaries = {"superagent", "agent", "aggregator", "karrabo", "vat"};
        for (int i = 0; i < 5; i++) {
            assertEquals(beneficiaries[i] + tid, rows.get(i).get("beneficiary"));
            assertEquals(new BigDecimal(amounts[i]), rows.get(i).get("amount"));
            assertEquals("NOT SETTLED", rows.get(i).get("status"));
        }
    }

    @Test
    void percentageRuleSplitsTheFees() throws Exception {
        // The agent gets 20000 less superagent 40, aggregator 20, karrabo 100, VAT 7.50, MSC 100,
        // stamp duty 50, switch fee 20 and its VAT 1.50, which is 19661.
        assertEquals("TRANSACTION SUCCESSFUL", CashOut.processCashout(cashout(PERCENT, "20000", "2000000", "0.5", "0.2", "0.1")));

        // fees 0.5%, 0.2% and 0.1% of 20000; MSC 0.5% = 100; stamp duty 50; switch fee 20 and VAT 7.5%
        assertSplit(PERCENT, "40.00", "19661.00", "20.00", "100.00", "7.50");
        assertEquals("Agent O'Brien", TestDb.rows("settlements", PERCENT).get(1).get("accountname"));
        Map<String, Object> agency = TestDb.rows("agency", PERCENT).get(0);
        assertEquals(new BigDecimal("100.00"), agency.get("msc"));
        assertEquals(new BigDecimal("1.50"), agency.get("vatswitch"));
        assertEquals(new BigDecimal("50.00"), agency.get("stampduty"));
    }

    @Test
    void flatRuleCapsTheMsc() throws Exception {
        // The agent gets 150000 less 50, 25, 100, 7.50, the capped MSC of 1000, 50, 20 and 1.50,
        // which is 148746; here the VAT of 7.50 is 7.5% of the karrabo fee of 100.
        assertEquals("TRANSACTION SUCCESSFUL", CashOut.processCashout(cashout(FLAT, "150000", "15000000", "100", "50", "25")));

        // MSC 1% of 150000 capped at 1000
        assertSplit(FLAT, "50.00", "148746.00", "25.00", "100.00", "7.50");
        assertEquals(new BigDecimal("1000.00"), TestDb.rows("agency", FLAT).get(0).get("msc"));
    }

    @Test
    void negativeFeeAndDeclineSaveNothing() throws Exception {
        // A karrabo fee of 5000 on an amount of 1000 is refused.
        assertEquals("NEGATIVE FEE 4x", CashOut.processCashout(cashout(REFUSED, "1000", "100000", "5000", "0", "0")));
        // The host's decline code is returned as it stands.
        assertEquals("51", CashOut.processCashout(cashout(REFUSED, "1000", "900000000", "10", "0", "0")));
        JSONObject other = new JSONObject(cashout(REFUSED, "1000", "100000", "10", "0", "0"));
        // A wallet terminal differing from the request's gives the TID mismatch.
        other.getJSONObject("wallet").put("tid", FLAT);
        assertEquals("TID MISMATCH X", CashOut.processCashout(other.toString()));
        // A wallet amount of 900 against a total amount of 1000 gives the amount mismatch.
        other.getJSONObject("wallet").put("tid", REFUSED).put("amount", "900");
        assertEquals("AMOUNT MISMATCH X", CashOut.processCashout(other.toString()));
        // Closing the socket right after binding leaves a port with, most likely, no listener, so
        // the connection fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            other.put("hostport", String.valueOf(closed.getLocalPort()));
        }
        other.getJSONObject("wallet").put("amount", "1000");
        assertEquals("TRANSACTION NOT SUCCESSFUL", CashOut.processCashout(other.toString()));

        // None of the refusals or failures above may leave agency or settlement rows.
        assertTrue(TestDb.rows("agency", REFUSED).isEmpty());
        assertTrue(TestDb.rows("settlements", REFUSED).isEmpty());
    }
}
