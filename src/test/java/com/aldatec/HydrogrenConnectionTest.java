package com.aldatec;

import com.aldatec.hydrogen.HydrogrenConnection;

import org.jpos.iso.ISOMsg;
import org.jpos.iso.channel.PostChannel;
import org.jpos.iso.packager.GenericPackager;

/**
 * Runs the shared contract against HydrogrenConnection, which needs sendSignon called after
 * initialize.
 */
class HydrogrenConnectionTest extends ConnectionContract {

    HydrogrenConnection connection;

    void connect(String host, int port) {
        connection = new HydrogrenConnection(host, port);
        connection.initialize();
        // Hydrogen does not sign on at connect: its caller does.
        connection.sendSignon();
        // The sign-on's reply stays cached under a key that holds the time to the second (field
        // 11), where an echo sent in the same second would find it: wait for the next second.
        try {
            // At 12.400 s this sleeps 1050 - 400 = 650 ms, waking at 13.050 s, 50 ms into the next
            // second.
            Thread.sleep(1050 - System.currentTimeMillis() % 1000);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    boolean ready() {
        return connection.getReady();
    }

    boolean shouldPurge() {
        return connection.getShouldPurge();
    }

    boolean echoReceived() {
        return connection.getEchoReceived();
    }

    PostChannel channel() {
        return connection.channel;
    }

    GenericPackager packager() {
        return connection.getPackager();
    }

    ISOMsg sendEcho() {
        return connection.sendEcho(0);
    }

    ISOMsg performKeyExchange() {
        return connection.performKeyExchange();
    }

    ISOMsg sendISORequest(ISOMsg m) {
        return connection.sendISORequest(m);
    }

    String createKeyFromMessage(ISOMsg m) {
        return connection.createKeyFromMessage(m);
    }

    ISOMsg getResponseIfPresent(ISOMsg m) {
        return connection.getResponseIfPresent(m);
    }
}
