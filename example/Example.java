/*
 * Builds the request JSON for each job from one time-derived reference and calls Purchase, CashOut
 * and Cowry through their string entry points. It then signs on to the switch host with both the
 * Habari and the Hydrogen connection, sending an echo and a 0200 on each. Last it runs the fee
 * rule and TLV parsers, printing every reply on its own line.
 */
import com.aldatec.habari.HabariConnection;
import com.aldatec.hydrogen.HydrogrenConnection;
import com.aldatec.karraboagency.CashOut;
import com.aldatec.karraboagency.Cowry;
import com.aldatec.purchase.Purchase;
import com.aldatec.utils.TlvHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jpos.iso.ISOMsg;
import org.json.JSONObject;

import stubs.StartStubs;

/**
 * Calls each job once from its public entry and prints what comes back. Needs the stand-ins
 * running (StartStubs with example/issuer.json), the database loaded with example/example.sql,
 * and COWRY_API_URL pointing at the issuer stand-in.
 */
public class Example {

    static final String TID = "2058EX01";

    public static void main(String[] args) throws Exception {
        // Twelve digits from the current time serve as the RRN, and their last six (hour, minute,
        // second) serve as the STAN in field 11; at 14:05:09 the STAN is 140509.
        String rrn = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
        JSONObject card = new JSONObject().put("field0", "0200").put("field3", "000000").put("field4", "150000")
                .put("field11", rrn.substring(6)).put("field37", rrn).put("field41", TID)
                .put("field123", "510101511344101");
        // Reparsing card's text gives an independent copy, so the puts here and below leave card
        // unchanged for its later use as emvdata.
        JSONObject purchase = new JSONObject(card.toString()).put("amount", "150000").put("tid", TID)
                .put("clrsesskey", StartStubs.SESSION_KEY).put("host", "localhost")
                .put("port", String.valueOf(StartStubs.CARD_HOST_PORT)).put("ssl", false);

        print("Purchase", Purchase.processPurchase("PURCHASE", purchase.toString()));
        // put changes purchase itself, so field 3 stays 310000 for the requery on the next line,
        // which also gains the rrn key.
        print("Balance inquiry", Purchase.processBalance("BALANCE", purchase.put("field3", "310000").toString()));
        print("Requery", Purchase.requeryProcess("PURCHASE", purchase.put("rrn", rrn).toString()));

        JSONObject host = new JSONObject().put("clrsesskey", StartStubs.SESSION_KEY).put("tid", TID)
                .put("hostip", "localhost").put("hostport", String.valueOf(StartStubs.CARD_HOST_PORT))
                .put("hostssl", "false").put("emvdata", card).put("totalamount", "20000");
        // Copying host keeps emvdata, clrsesskey and the host address, and this adds the ISO
        // message type and the wallet with its fees.
        JSONObject cashout = new JSONObject(host.toString()).put("mestype", "ISO").put("wallet", new JSONObject()
                .put("tid", TID).put("amount", "20000").put("karrabofee", "0.5").put("superagentfee", "0.2")
                .put("aggregatorfee", "0.1").put("mainamount", "20000").put("fee", "0").put("rrn", rrn));
        print("Cash-out", CashOut.processCashout(cashout.toString()));

        JSONObject wallet = new JSONObject().put("tid", TID).put("amount", "5000").put("superagent", "Example")
                .put("email", "").put("password", "").put("apikey", "").put("phone", "08031234567")
                .put("pin", "1234").put("rrn", rrn);
        // The cash mode carries no host settings, while the card mode below copies them from host.
        JSONObject cowryCash = new JSONObject().put("mestype", "WALLET").put("totalamount", "5000")
                .put("wallet", new JSONObject(wallet.toString()).put("mode", "CASH"));
        print("Cowry wallet (CASH)", Cowry.processCowry(cowryCash.toString()));
        JSONObject cowryCard = new JSONObject(host.toString()).put("mestype", "ISO").put("totalamount", "5000")
                .put("wallet", new JSONObject(wallet.toString()).put("mode", "CARD"));
        print("Cowry card (ISO)", Cowry.processCowry(cowryCard.toString()));

        HabariConnection habari = new HabariConnection("localhost", StartStubs.SWITCH_HOST_PORT);
        // Habari signs on inside initialize, so getReady is read straight after; Hydrogen needs
        // the explicit sendSignon below.
        habari.initialize();
        print("Habari sign-on, ready", String.valueOf(habari.getReady()));
        print("Habari echo", habari.sendEcho(0).getString(39));
        print("Habari 0200", habari.sendISORequest(financial(habari.getPackager().createISOMsg(), "1")).toString());

        HydrogrenConnection hydrogen = new HydrogrenConnection("localhost", StartStubs.SWITCH_HOST_PORT);
        hydrogen.initialize();
        print("Hydrogen sign-on", hydrogen.sendSignon().getString(39));
        print("Hydrogen echo", hydrogen.sendEcho(0).getString(39));
        print("Hydrogen 0200", hydrogen.sendISORequest(financial(hydrogen.getPackager().createISOMsg(), "2")).toString());

        // This rule and amount print 20, the fee of the 1001-5000 tier.
        print("Fee tier for 3000 in 0-1000=10###1001-5000=20###", Purchase.ProcessRule("0-1000=10###1001-5000=20###", "3000"));
        print("TLV", TlvHelpers.INSTANCE.parseTlv("9F020600000000150082021980950500000080009A032612125F2A020566").toString());
        System.exit(0);
    }

    /**
     * stan must be a single digit for field 11 to reach six characters and field 37 twelve: "1"
     * gives 000001 and 000000000001.
     */
    static ISOMsg financial(ISOMsg m, String stan) {
        m.setMTI("0200");
        m.set(3, "000000");
        m.set(4, "2500");
        m.set(11, "00000" + stan);
        m.set(37, "00000000000" + stan);
        m.set(41, TID);
        return m;
    }

    static void print(String job, String reply) {
        System.out.println("== " + job + ": " + reply);
    }
}
