/*
 * Calls Purchase's purchase, requery, balance and conditional-sale methods against an IsoHost that
 * starts with 500000 minor units and checks each request's MAC with KEY. purchase builds a request
 * whose amount and field 4 are equal, so the host debits what is asked. reply unwraps the
 * status/data envelope and asserts its status. The TID rows are cleared before and after the
 * class; SALE is written by its own test and cleared at the end.
 */
package com.aldatec.purchase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldatec.database.AgencyDb;
import com.aldatec.database.TestDb;

import java.net.ServerSocket;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.IsoHost;

class PurchaseTest {

    static final String KEY = "0123456789ABCDEFFEDCBA9876543210";
    static final String TID = "2058PT01", SALE = "2058PT02";
    static IsoHost host;

    @BeforeAll
    static void start() throws Exception {
        TestDb.clear(TID);
        // Approved amounts come off this 500000, and a balance inquiry reads the remainder back
        // from field 54.
        host = new IsoHost(0, KEY, 500000);
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
        TestDb.clear(TID);
        TestDb.clear(SALE);
    }

    static JSONObject purchase(String amount, String rrn) {
        return new JSONObject().put("amount", amount).put("clrsesskey", KEY).put("tid", TID).put("field41", TID)
                .put("host", "localhost").put("port", String.valueOf(host.getPort())).put("ssl", false)
                .put("field0", "0200").put("field3", "000000").put("field4", amount).put("field11", "000123")
                .put("field37", rrn).put("field123", "510101511344101");
    }

    /**
     * Status is true whenever the host answered, even with a decline such as 51. It is false for
     * refusals made before sending and when no host answers.
     */
    static JSONObject reply(String envelope, boolean status) {
        JSONObject reply = new JSONObject(envelope);
        assertEquals(status, reply.getBoolean("status"));
        return reply.getJSONObject("data");
    }

    @Test
    void approvedPurchaseIsRecordedForRequery() throws Exception {
        JSONObject data = reply(Purchase.processPurchase("PURCHASE", purchase("1500", "000000000001").toString()), true);

        assertEquals("00", data.getString("resp"));
        // The host puts a random 6-digit authorisation code in field 38.
        assertEquals(6, data.getString("auth").length());
        assertEquals("Approved/Successful", data.getString("meaning"));
        JSONObject requery = new JSONObject().put("tid", TID).put("amount", "1500").put("rrn", "000000000001");
        // The requery finds the approved purchase by tid, amount and rrn; an rrn that was never
        // sent gives 05.
        assertEquals("00", Purchase.requeryProcess("PURCHASE", requery.toString()));
        assertEquals("05", Purchase.requeryProcess("PURCHASE", requery.put("rrn", "000000000999").toString()));
    }

    @Test
    void refusesBadAmountsTerminalAndSessionKey() throws Exception {
        String[][] cases = {
                {"amount", "", "INVALID AMOUNT"},
                {"amount", "-5", "NEGATIVE AMOUNT"},
                {"field41", "2058XX99", "TID MISMATCH"},
                {"clrsesskey", "null", "Session Key Not Available"}};
        for (String[] c : cases) {
            // Each case changes one field of an otherwise valid purchase of 100; "null" is passed
            // as text, not as a JSON null.
            JSONObject data = reply(Purchase.processPurchase("PURCHASE", purchase("100", "000000000002").put(c[0], c[1]).toString()), false);
            assertEquals("06", data.getString("resp"));
            assertEquals(c[2], data.getString("meaning"));
        }
        // No request with this rrn reached the host, so each case is refused before anything is
        // sent.
        assertTrue(host.getReceived().stream().noneMatch(m -> "000000000002".equals(m.getString(37))));
    }

    @Test
    void hostDeclinesAboveItsBalanceAndNoHostGivesNoResponse() throws Exception {
        // 900000 is above the 500000 the host starts with, and approvals only lower its balance,
        // so it answers 51 whichever test ran first.
        JSONObject data = reply(Purchase.processPurchase("PURCHASE", purchase("900000", "000000000003").toString()), true);
        assertEquals("51", data.getString("resp"));

        int closedPort;
        // The socket is closed on leaving the block, leaving a port on which nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String text = purchase("100", "000000000004").put("port", String.valueOf(closedPort)).toString();
        data = reply(Purchase.processPurchase("PURCHASE", text), false);
        assertEquals("No Response", data.getString("meaning"));
    }

    @Test
    void balanceInquiryReturnsTheHostBalance() throws Exception {
        // Processing code 310000 starts with 31, which the host treats as an inquiry: it answers
        // 00 with its balance zero-padded to 12 digits at the end of field 54.
        JSONObject inquiry = purchase("0", "000000000005").put("field3", "310000");

        JSONObject data = reply(Purchase.processBalance("BALANCE", inquiry.toString()), true);

        assertEquals("00", data.getString("resp"));
        assertTrue(data.getString("balance").endsWith(String.format("%012d", host.getBalance())));
    }

    @Test
    void conditionalSaleSplitsByTheFeeTiersAndRefusesWhatNoTierCovers() {
        // An amount of 20000 falls inside the 0-100000 and 0-50000 ranges of all three fee rules.
        // An amount of 60000 lies outside the 0-50000 range of aggrewithdrawalfee.
        TestDb.insertTerminal(SALE, "stampduty", "50", "switchfee", "20", "percentagerule", "false", "msc", "0.5",
                "karrabofeerule", "0-100000=100###", "superagentfeerule", "0-100000=50###",
                "aggrewithdrawalfee", "0-50000=25###", "accountname", "Agent O'Brien");
        JSONObject split = new JSONObject().put("tid", SALE).put("amount", "20000");

        assertEquals("TRANSACTION SUCCESSFUL", Purchase.splitConditionalSale(AgencyDb.getTidDetails(SALE), split, "000000000011"));
        // The apostrophe in the account name has to reach the settlement row unchanged.
        assertEquals("Agent O'Brien", TestDb.rows("settlements", SALE).get(1).get("accountname"));
        assertEquals("NEGATIVE FEE 3x", Purchase.splitConditionalSale(AgencyDb.getTidDetails(SALE), split.put("amount", "60000"), "000000000012"));
        assertEquals("INVALID AGENT. NOT ALLOWED", Purchase.splitConditionalSale(List.of(), split, "000000000013"));
        // Only the first, successful sale wrote rows; the two refusals added none.
        assertEquals(5, TestDb.rows("settlements", SALE).size());
    }
}
