package com.aldatec.purchase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldatec.database.TestDb;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.IsoHost;

class PurchaseTest {

    static final String KEY = "0123456789ABCDEFFEDCBA9876543210";
    static final String TID = "2058PT01";
    static IsoHost host;

    @BeforeAll
    static void start() throws Exception {
        TestDb.clear(TID);
        host = new IsoHost(0, KEY, 500000);
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
        TestDb.clear(TID);
    }

    static JSONObject purchase(String amount, String rrn) {
        return new JSONObject().put("amount", amount).put("clrsesskey", KEY).put("tid", TID).put("field41", TID)
                .put("host", "localhost").put("port", String.valueOf(host.getPort())).put("ssl", false)
                .put("field0", "0200").put("field3", "000000").put("field4", amount).put("field11", "000123")
                .put("field37", rrn).put("field123", "510101511344101");
    }

    static JSONObject reply(String envelope, boolean status) {
        JSONObject reply = new JSONObject(envelope);
        assertEquals(status, reply.getBoolean("status"));
        return reply.getJSONObject("data");
    }

    @Test
    void approvedPurchaseIsRecordedForRequery() throws Exception {
        JSONObject data = reply(Purchase.processPurchase("PURCHASE", purchase("1500", "000000000001").toString()), true);

        assertEquals("00", data.getString("resp"));
        assertEquals(6, data.getString("auth").length());
        assertEquals("Approved/Successful", data.getString("meaning"));
        JSONObject requery = new JSONObject().put("tid", TID).put("amount", "1500").put("rrn", "000000000001");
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
            JSONObject data = reply(Purchase.processPurchase("PURCHASE", purchase("100", "000000000002").put(c[0], c[1]).toString()), false);
            assertEquals("06", data.getString("resp"));
            assertEquals(c[2], data.getString("meaning"));
        }
        assertTrue(host.getReceived().stream().noneMatch(m -> "000000000002".equals(m.getString(37))));
    }

    @Test
    void hostDeclinesAboveItsBalanceAndNoHostGivesNoResponse() throws Exception {
        JSONObject data = reply(Purchase.processPurchase("PURCHASE", purchase("900000", "000000000003").toString()), true);
        assertEquals("51", data.getString("resp"));

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String text = purchase("100", "000000000004").put("port", String.valueOf(closedPort)).toString();
        data = reply(Purchase.processPurchase("PURCHASE", text), false);
        assertEquals("No Response", data.getString("meaning"));
    }

    @Test
    void balanceInquiryReturnsTheHostBalance() throws Exception {
        JSONObject inquiry = purchase("0", "000000000005").put("field3", "310000");

        JSONObject data = reply(Purchase.processBalance("BALANCE", inquiry.toString()), true);

        assertEquals("00", data.getString("resp"));
        assertTrue(data.getString("balance").endsWith(String.format("%012d", host.getBalance())));
    }
}
