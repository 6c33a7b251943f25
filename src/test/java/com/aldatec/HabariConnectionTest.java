/*
 * Runs the ConnectionContract tests against HabariConnection, each hook forwarding to the
 * connection member of the same meaning.
 */
package com.aldatec;

import com.aldatec.habari.HabariConnection;

import org.jpos.iso.ISOMsg;
import org.jpos.iso.channel.PostChannel;
import org.jpos.iso.packager.GenericPackager;

class HabariConnectionTest extends ConnectionContract {

    HabariConnection connection;

    void connect(String host, int port) {
        // initialize alone must leave the connection signed on, since the contract checks ready()
        // and the host's first message straight after connect.
        connection = new HabariConnection(host, port);
        connection.initialize();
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
