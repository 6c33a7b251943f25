package com.aldatec.router;

import com.aldatec.Logger;
import com.aldatec.database.AgencyDb;
import com.aldatec.iso.ISO8583;
import com.aldatec.iso.PackIso;
import com.aldatec.iso.Utilities;
import com.aldatec.purchase.Purchase;
import com.aldatec.utils.ResponseMeaning;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/**
 * Sends a packed card message to the ISO host and reads its reply.
 */
public class Card {

    /**
     * Milliseconds per read. A timeout is an IOException, so exchange returns null.
     */
    static final int READ_TIMEOUT = 60000;

    /**
     * Sends the packet as PackIso made it, length header included, and records the exchange for
     * requery. Returns the reply as JSON text with "bool", "response", "resp", "icc", "auth" and
     * "meaning", or null when nothing came back.
     */
    public static String doIso(JSONObject wallet, String txnName, String rrn, byte[] packet, String host,
            String port, String ssl, String amount) {
        JSONObject reply = exchange(txnName, rrn, packet, host, port, ssl, amount);
        return reply == null ? null : reply.toString();
    }

    /** As doIso, with the balance from field 54 under "balance". */
    public static String doBalanceIso(JSONObject wallet, String txnName, String rrn, byte[] packet, String host,
            String port, String ssl, String amount) {
        JSONObject reply = exchange(txnName, rrn, packet, host, port, ssl, amount);
        // exchange has just replaced PackIso.receiving with this reply's fields.
        return reply == null ? null : reply.put("balance", orEmpty(PackIso.receiving[54])).toString();
    }

    static JSONObject exchange(String txnName, String rrn, byte[] packet, String host, String port, String ssl,
            String amount) {
        String[] receiving = new String[128];
        // Only the exact text "true" picks TLS. A port that is not a number throws
        // NumberFormatException, an IllegalArgumentException, which is caught below as no
        // response.
        try (Socket socket = "true".equals(ssl)
                ? SSLSocketFactory.getDefault().createSocket(host, Integer.parseInt(port))
                : new Socket(host, Integer.parseInt(port))) {
            socket.setSoTimeout(READ_TIMEOUT);
            OutputStream out = socket.getOutputStream();
            out.write(packet);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The reply carries the same 2-byte unsigned length header that isotostr writes. A
            // reply cut short makes readFully throw EOFException.
            byte[] data = new byte[in.readUnsignedShort()];
            in.readFully(data);
            // The switch is static, so this leaves it on for every later pack of any ISO8583 in
            // the process.
            ISO8583.sec = true;
            ISO8583 unpackISO8583 = new ISO8583();
            unpackISO8583.strtoiso(data);
            Utilities.logISOMsgMute(unpackISO8583, receiving);
        } catch (IOException | IllegalArgumentException e) {
            Logger.info("NO RESPONSE FROM " + host + ":" + port + " - " + e);
            return null;
        }
        // Replaced only after a whole reply is unpacked. On failure it still holds the previous
        // exchange's fields.
        PackIso.receiving = receiving;
        String response = receiving[39];
        // Saved under the terminal id the reply carries in field 41. response is null when the
        // reply has no field 39.
        AgencyDb.saveTransaction(txnName, receiving[41], amount, rrn, response);
        JSONObject reply = Purchase.formResponse(response, orEmpty(receiving[55]), orEmpty(receiving[38]),
                ResponseMeaning.INSTANCE.getMeaning(response));
        // "bool" is always true here, since failure returns null instead.
        reply.put("bool", true);
        reply.put("response", response);
        return reply;
    }

    static String orEmpty(String field) {
        return field == null ? "" : field;
    }
}
