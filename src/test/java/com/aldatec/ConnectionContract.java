/*
 * Holds the tests that both switch connections must pass, with each subclass mapping the abstract
 * hooks onto its own connection. Before each test an IsoHost starts on a free port and the
 * connection is opened to it; after the test the host closes. The tests cover sign-on, echoes in
 * both directions, key exchange, a 0200 answered and cached under a derived key, a reply taken by
 * another reader, and the purge flag after a timeout or an I/O failure, which answers 06.
 */
package com.aldatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jpos.iso.ISOMsg;
import org.jpos.iso.channel.PostChannel;
import org.jpos.iso.packager.GenericPackager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.IsoHost;

/** What the Habari and Hydrogen connections both do against the host stand-in. */
abstract class ConnectionContract {

    IsoHost host;

    abstract void connect(String host, int port);

    abstract boolean ready();

    abstract boolean shouldPurge();

    abstract boolean echoReceived();

    abstract PostChannel channel();

    abstract GenericPackager packager();

    abstract ISOMsg sendEcho();

    abstract ISOMsg performKeyExchange();

    abstract ISOMsg sendISORequest(ISOMsg m);

    abstract String createKeyFromMessage(ISOMsg m);

    abstract ISOMsg getResponseIfPresent(ISOMsg m);

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back for the connect.
        host = new IsoHost(0, null, 100000);
        connect("localhost", host.getPort());
    }

    @AfterEach
    void stop() throws Exception {
        host.close();
    }

    @Test
    void signsOnEchoesAndExchangesKeys() {
        assertTrue(ready());
        // connect must have signed on already: the host's first message has to carry field 70
        // "001".
        assertEquals("001", host.getReceived().get(0).getString(70));

        assertEquals("00", sendEcho().getString(39));

        ISOMsg keys = performKeyExchange();
        assertEquals("0810", keys.getMTI());
        assertEquals("00", keys.getString(39));
    }

    /**
     * Sets the packager on the message so it can be packed; only the STAN changes between tests,
     * so each request gets its own cache key.
     */
    ISOMsg financial(String stan) {
        ISOMsg request = packager().createISOMsg();
        request.setPackager(packager());
        request.setMTI("0200");
        request.set(3, "000000");
        request.set(4, "1500");
        request.set(11, stan);
        request.set(37, "000000000321");
        request.set(41, "2058HB01");
        return request;
    }

    @Test
    void financialRequestIsAnsweredAndCachedUnderItsKey() {
        ISOMsg request = financial("123456");

        ISOMsg response = sendISORequest(request);

        assertEquals("0210", response.getMTI());
        assertEquals("00", response.getString(39));
        assertEquals(6, response.getString(38).length());
        // The key joins the reply MTI, terminal, STAN and RRN: STAN 123456 gives
        // 0210.2058HB01.123456.000000000321, and the cached reply must be the very object
        // returned.
        assertEquals("0210.2058HB01.123456.000000000321", createKeyFromMessage(request));
        assertSame(response, getResponseIfPresent(request));
    }

    @Test
    void answersTheHostsOwnEcho() throws Exception {
        // The host's own 0800 must get a 0810 with field 70 "301"; the loop polls every 20 ms for
        // up to 5 s before failing.
        host.sendEchoRequest();

        assertEquals("00", sendEcho().getString(39));

        long until = System.currentTimeMillis() + 5000;
        while (host.getReceived().stream().noneMatch(m -> m.getMTI().equals("0810") && "301".equals(m.getString(70)))) {
            assertTrue(System.currentTimeMillis() < until, "the host got no 0810");
            Thread.sleep(20);
        }
        assertTrue(echoReceived());
    }

    @Test
    void theHostsEchoWhileARequestIsPendingLeavesTheRequestItsReply() throws Exception {
        host.sendEchoRequest();

        assertEquals("0210", sendISORequest(financial("123458")).getMTI());
    }

    @Test
    void aReplyReadByAnotherThreadIsFoundInTheCache() throws Exception {
        // an echo sent straight on the channel: its 0810 comes first, before the 0200's reply
        ISOMsg echo = packager().createISOMsg();
        // The 0810 to this echo reaches the channel ahead of the 0210, and after 300 ms the second
        // thread reads a message too; the request must still get its 0210.
        echo.setMTI("0800");
        echo.set(11, "654321");
        echo.set(70, "301");
        channel().send(echo);
        Thread reader = new Thread(() -> {
            try {
                Thread.sleep(300);
                channel().receive();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        reader.start();

        assertEquals("0210", sendISORequest(financial("123459")).getMTI());
        reader.join();
    }

    @Test
    void echoToAHostThatStoppedAnsweringMarksForPurge() throws Exception {
        assertFalse(shouldPurge());
        host.stopAnswering();
        // The 200 ms channel timeout lets the echo to the silent host fail quickly, and the failed
        // echo must set the purge flag.
        channel().setTimeout(200);

        sendEcho();

        assertTrue(shouldPurge());
    }

    @Test
    void ioFailureAnswers06AndMarksForPurge() throws Exception {
        // With the host closed the send fails, and the connection must answer with a built 0210
        // carrying code 06 rather than throw.
        host.close();
        ISOMsg request = packager().createISOMsg();
        request.setMTI("0200");
        request.set(11, "123457");

        ISOMsg response = sendISORequest(request);

        assertEquals("0210", response.getMTI());
        assertEquals("06", response.getString(39));
        assertTrue(shouldPurge());
    }
}
