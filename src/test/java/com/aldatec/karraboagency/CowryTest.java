/*
 * Drives Cowry.processCowry end to end against a local IssuerApi on port 18090 and an IsoHost card
 * host. It then checks the returned text, the wallet and host balances, and the rows that TestDb
 * reads back. The terminals are written to the database once for the class. A fresh issuer, with
 * the same accounts and a 100000 wallet, is started before each test and stopped after it, so each
 * test starts from a full wallet and finds the port free. Payments are built by payment and
 * cardPayment, and successful ones are checked by assertSaved.
 */
package com.aldatec.karraboagency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldatec.database.TestDb;

import com.sun.net.httpserver.HttpServer;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.IsoHost;
import stubs.IssuerApi;

/** Runs with COWRY_API_URL at port 18090 of this machine, as the build sets it. */
class CowryTest {

    /**
     * KEY is both the card host's session key and the clrsesskey that cardPayment sends, so the
     * MAC of each card request matches what the host checks.
     */
    static final String KEY = "0123456789ABCDEFFEDCBA9876543210";
    static final String CASH = "2058CW01", CARD = "2058CW02", REFUSED = "2058CW03", UNKNOWN = "2058CW99";
    static final String PHONE = "08030000001";
    static IsoHost cardHost;
    IssuerApi issuer;

    @BeforeAll
    static void terminals() throws Exception {
        // The card host takes any free port and holds 100000000 minor units; the card test expects
        // field 4 of 500000 to come off it.
        cardHost = new IsoHost(0, KEY, 100000000);
        for (String tid : new String[] {CASH, CARD, REFUSED}) {
            TestDb.insertTerminal(tid, "stampduty", "50", "switchfee", "20", "percentagerule", "true",
                    "msc", "0.5", "cowryka", "1", "cowrysa", "0.5", "cowryag", "0.25", "cowryat", "0.25",
                    "simname", "sim" + tid, "simserial", "serial" + tid, "simnumber", "",
                    "saaccountname", "Ade's Super Agents");
        }
        // Removing any terminal row for UNKNOWN is what makes its payment come back as an invalid
        // agent.
        TestDb.clear(UNKNOWN);
    }

    @BeforeEach
    void issuer() throws Exception {
        issuer = new IssuerApi(18090);
        // Only CASH gets an issuer account under its own sim name and serial, matching the simname
        // and simserial inserted above. REFUSED has none, so its login fails with status 1, which
        // its failed row later shows.
        issuer.registerAccount("sim" + CASH, "serial" + CASH, "");
        // Card payments pay through this account, as the username that assertSaved expects for
        // CARD shows.
        issuer.registerAccount("CASHIER_USERNAME", "CASHIER_PASSWORD", "API_KEY_PLACEHOLDER");
        issuer.registerWallet(PHONE, "1234", new BigDecimal("100000"));
    }

    @AfterEach
    void stopIssuer() {
        issuer.close();
    }

    @AfterAll
    static void clear() throws Exception {
        cardHost.close();
        for (String tid : new String[] {CASH, CARD, REFUSED}) {
            TestDb.clear(tid);
        }
    }

    static JSONObject payment(String tid, String mode, String pin) {
        JSONObject wallet = new JSONObject().put("tid", tid).put("amount", "5000").put("mode", mode)
                .put("superagent", "super").put("email", "").put("password", "").put("apikey", "")
                .put("phone", PHONE).put("pin", pin).put("rrn", "000000000888");
        return new JSONObject().put("mestype", "WALLET").put("totalamount", "5000").put("wallet", wallet);
    }

    /**
     * Settlement rows are compared by position, so the five amounts must come back in this order,
     * all with the one status given.
     */
    static void assertSaved(String tid, String username, String status) {
        assertEquals(username, TestDb.rows("cowry", tid).get(0).get("username"));
        assertEquals(new BigDecimal("100.00"), TestDb.rows("agency", tid).get(0).get("fee"));
        List<Map<String, Object>> rows = TestDb.rows("settlements", tid);
        String[] amounts = {"25.00", "12.50", "12.50", "50.00", "3.75"};
        assertEquals(5, rows.size());
        for (int i = 0; i < 5; i++) {
            assertEquals(new BigDecimal(amounts[i]), rows.get(i).get("amount"));
            assertEquals(status, rows.get(i).get("status"));
        }
        assertEquals("Ade's Super Agents", rows.get(0).get("accountname"));
    }

    @Test
    void cashWalletPaysWithTheTerminalsOwnAccount() throws Exception {
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        org.apache.log4j.Logger.getRootLogger().addAppender(appender);
        assertEquals("TRANSACTION SUCCESSFUL", Cowry.processCowry(payment(CASH, "CASH", "1234").toString()));
        org.apache.log4j.Logger.getRootLogger().removeAppender(appender);

        // The 100000 wallet less the 5000 payment.
        assertEquals(new BigDecimal("95000"), issuer.balance(PHONE));
        assertSaved(CASH, "sim" + CASH, "SETTLED");
        assertFalse(log.toString().matches("(?s).*(serial" + CASH + "|\"pin\"|token).*"));

        // a second payment in the same second gets a reference of its own
        assertEquals("TRANSACTION SUCCESSFUL", Cowry.processCowry(payment(CASH, "CASH", "1234").toString()));
        // The two payments of this test are the agency rows at index 0 and 1, and each needs its
        // own rrn.
        assertNotEquals(TestDb.rows("agency", CASH).get(0).get("rrn"), TestDb.rows("agency", CASH).get(1).get("rrn"));
    }

    static JSONObject cardPayment(String tid) {
        JSONObject emv = new JSONObject().put("field0", "0200").put("field3", "000000").put("field4", "500000")
                .put("field11", "000456").put("field37", "000000000888").put("field41", CARD)
                .put("field123", "510101511344101");
        // The wallet tid is the one given, while the top-level tid and field41 stay CARD. So
        // cardPayment(CASH) makes the two disagree, which gives the TID MISMATCH in the refusal
        // test.
        return payment(tid, "CARD", "1234").put("mestype", "ISO").put("emvdata", emv)
                .put("clrsesskey", KEY).put("tid", CARD).put("hostip", "localhost")
                .put("hostport", String.valueOf(cardHost.getPort())).put("hostssl", "false");
    }

    @Test
    void cardPaymentGoesThroughTheCardHostThenTheCashierAccount() throws Exception {
        JSONObject in = cardPayment(CARD);

        assertEquals("TRANSACTION SUCCESSFUL", Cowry.processCowry(in.toString()));

        // 100000000 less field 4 of 500000 gives 99500000.
        assertEquals(99500000, cardHost.getBalance());
        assertSaved(CARD, "CASHIER_USERNAME", "NOT SETTLED");
    }

    @Test
    void refusalsAreSavedAsFailed() throws Exception {
        // REFUSED has no issuer account, so the failed login is reported as the processor being
        // down.
        assertEquals("PROCESSOR IS DOWN", Cowry.processCowry(payment(REFUSED, "CASH", "1234").toString()));
        assertEquals("PAYMENT FAILED", Cowry.processCowry(payment(CASH, "CASH", "9999").toString()));
        assertEquals("INVALID AGENT. NOT ALLOWED", Cowry.processCowry(payment(UNKNOWN, "CASH", "1234").toString()));
        JSONObject more = payment(CASH, "CASH", "1234");
        more.getJSONObject("wallet").put("amount", "6000");
        // Wallet amount 6000 against a totalamount of 5000.
        assertEquals("AMOUNT MISMATCH X", Cowry.processCowry(more.toString()));
        assertEquals("TID MISMATCH X", Cowry.processCowry(cardPayment(CASH).toString()));
        JSONObject noHost = cardPayment(CARD);
        // Binding a socket and closing it at once gives a port on which nothing listens, so the
        // card host cannot be reached.
        try (ServerSocket closed = new ServerSocket(0)) {
            noHost.put("hostport", String.valueOf(closed.getLocalPort()));
        }
        assertEquals("TRANSACTION NOT SUCCESSFUL", Cowry.processCowry(noHost.toString()));
        // With the issuer stopped, nothing answers on 18090; the @AfterEach still closes it again
        // after the test.
        issuer.close();
        assertEquals("PROCESSOR IS DOWN", Cowry.processCowry(payment(CASH, "CASH", "1234").toString()));

        // the issuer logs in, then drops the transaction request unanswered
        HttpServer dropping = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18090), 0);
        dropping.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("/login")) {
                byte[] body = "{\"error\":{\"status\":0},\"content\":{\"token\":\"t\"}}".getBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        dropping.start();
        assertEquals("PROCESSOR IS DOWN", Cowry.processCowry(payment(CASH, "CASH", "1234").toString()));
        dropping.stop(0);

        // The test expects exactly three failed rows for CASH. The wallet left at its full 100000
        // shows that none of the refusals debited it.
        assertEquals(3, TestDb.rows("failed", CASH).size());
        assertTrue(TestDb.rows("failed", REFUSED).get(0).get("response").toString().contains("\"status\":1"));
        assertEquals(new BigDecimal("100000"), issuer.balance(PHONE));
    }
}
