/*
 * Handles a card cash withdrawal. processCashout checks the JSON request, sends the card data to
 * the host through PackIso and Card, and calls splitCashout only when the host replies with bool
 * true and code "00". splitCashout looks up the terminal's record and derives the MSC, stamp duty,
 * VAT and each party's share from the wallet object. It refuses the transaction if any share is
 * flagged as negative, and otherwise stores the agency record and five settlement rows. Refusals
 * come back as status strings; an ISOException from packing is declared and passed on.
 */
package com.aldatec.karraboagency;

import com.aldatec.Logger;
import com.aldatec.database.AgencyDb;
import com.aldatec.iso.PackIso;
import com.aldatec.router.Card;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import org.jpos.iso.ISOException;
import org.json.JSONObject;

public class CashOut {
    /**
     * Expects a JSON string with mestype and totalamount. For ISO it also needs emvdata,
     * clrsesskey, wallet, tid, hostip, hostport and hostssl. Any mestype other than ISO is refused
     * without contacting a host.
     */
    public static String processCashout(String text) throws ISOException {
        JSONObject in = new JSONObject(text);
        String mestype = in.getString("mestype"); 
        String totalamount = in.getString("totalamount"); 
        
        // Rejects an empty amount string before it reaches parseDouble below.
        if(totalamount == null || totalamount.length() < 1) {
            Logger.info("INVALID AMOUNT");
            return "INVALID AMOUNT. NOT ALLOWED";
        }
        
        // Any amount under 1 is refused, so 0.50 fails here as well as negatives.
        if(Double.parseDouble(totalamount) < 1) {
            Logger.info("NEGATIVE AMOUNT");
            return "NEGATIVE AMOUNT. NOT ALLOWED";
        }
        
        if(mestype.equals("ISO")) {
            JSONObject obj = in.getJSONObject("emvdata");
            String clrsesskey = in.getString("clrsesskey"); 
            JSONObject wallet = in.getJSONObject("wallet");
            String tid = in.getString("tid"); 
            String ctid = obj.getString("field41");
            // The request tid, the card data's field41 and the wallet's tid must all agree; a
            // mismatch on any one stops the transaction before anything is sent to the host.
            if(!tid.equals(ctid) || !tid.equals(wallet.getString("tid"))) {
                Logger.info("TID MISMATCH");
                return "TID MISMATCH X";
            }
            // Commas are stripped from the wallet amount before comparing, so a wallet "1,500.00"
            // against a totalamount of "1500" passes; the comparison is exact on the parsed
            // doubles.
            if(Double.parseDouble(wallet.getString("amount").replace(",", "")) != Double.parseDouble(totalamount)) {
                Logger.info("AMOUNT MISMATCH");
                return "AMOUNT MISMATCH X";
            }
            // The ISO message is packed from the EMV data with the clear session key. It is then
            // handed, with the wallet's rrn, to Card.doIso for the exchange with the host at
            // hostip and hostport.
            byte[] mSendPacket = PackIso.formIso(in.getString("hostip"), obj, clrsesskey); 
            String rrn = wallet.getString("rrn");
            String came = Card.doIso(obj, "CASH WITHDRAWAL", rrn, mSendPacket, in.getString("hostip"), in.getString("hostport"), in.getString("hostssl"), totalamount);            
            // A null reply from Card.doIso is treated as a failed exchange.
            if(came == null) {
                return "TRANSACTION NOT SUCCESSFUL";
            }
            JSONObject ne = new JSONObject(came); 
            boolean res = ne.getBoolean("bool");
            String response = ne.getString("response");

            // Bool true with "00" moves on to the fee split. Bool true with any other code returns
            // that code itself to the caller, and bool false gives the generic failure.
            if(res) {
                if(response.equals("00")) {
                    return splitCashout(wallet);
                } else {
                    return response;
                }
            }
            return "TRANSACTION NOT SUCCESSFUL";
        } else {
            return "TRANSACTION NOT SUCCESSFUL";
        }
        
    }
    
    /**
     * The "##.00" pattern leaves no leading zero for values under 1, so one is added: 0.5 gives
     * ".50" and becomes "0.50", while 1234.5 gives "1234.50". Rounding follows DecimalFormat's
     * default half-even mode.
     */
    static String formatAmount(Double amt) {        
        DecimalFormat f = new DecimalFormat("##.00");
        String m = f.format(amt);
        if(m.charAt(0) == '.') {
            return "0" + m;
        }
        return m;
    }
    
    /**
     * Takes the wallet object after the host has approved the withdrawal. Its fee fields are read
     * as percentages or as flat amounts, depending on the terminal's percentagerule flag. The
     * caller returns whatever string this gives, so a refusal here is reported after host
     * approval.
     */
    static String splitCashout(JSONObject split) {
        String tid = split.getString("tid"); 
        String amount = split.getString("amount").replace(",", ""); 
        String karrabofee = split.getString("karrabofee"); 
        String superagentfee = split.getString("superagentfee"); 
        String aggregatorfee = split.getString("aggregatorfee"); 
        String mainamount = split.getString("mainamount").replace(",", ""); 
        String fee = split.getString("fee"); 
        String rrn = split.getString("rrn"); 
        // VAT rate in percent, applied both to karrabofee and to the terminal's switchfee.
        String vat = "7.5"; 
        String agentamount = "0.00";
        
        if(amount == null || amount.length() < 1) {
            Logger.info("INVALID AMOUNT");
            return "INVALID AMOUNT. NOT ALLOWED";
        }
        
        if(Double.parseDouble(amount) < 1) {
            Logger.info("NEGATIVE AMOUNT");
            return "NEGATIVE AMOUNT. NOT ALLOWED";
        }   
        
        // Only the first row of the terminal lookup is used for rates, flags and account details;
        // an empty result refuses the transaction before any fee is computed.
        List<Map<String, Object>> lterminal = AgencyDb.getTidDetails(tid);
        if (lterminal.size() < 1) {
            Logger.info("NO RECORD FOUND");
            return "INVALID AGENT. NOT ALLOWED";
        } 
        
        // The msc column is a percentage of the amount, capped at 1000. For example, 0.5 on 10000
        // gives 50, while 0.5 on 300000 gives 1500 and is cut to 1000.
        Double Msc = Double.parseDouble(lterminal.get(0).get("msc").toString())/100 * Double.parseDouble(amount);
        if(Msc > 1000) {
            Msc = 1000.0;
        }
        
        Double Stamp = 0.00;
        // Stamp duty is the terminal's flat stampduty value, charged only when the amount is 10000
        // or more; below that it stays 0.
        if(Double.parseDouble(amount) >= 10000) {
            Stamp = Double.parseDouble(lterminal.get(0).get("stampduty").toString());
        }
        
        Double vatkar = 0.00;
        String vatKar = "";
        
        Double etzn = 0.00;
        Double vatetzn = 0.00;
        
        String vatEtzn = "";        
        Double agenta = 0.00;
        
        // msc and stamp are rounded to two decimals here. Those rounded strings, not the raw
        // doubles, are what the agent amount subtracts and what gets stored.
        String msc = formatAmount(Msc);
        String stamp = formatAmount(Stamp);
        
        // percentagerule is compared as the string "true", so any other stored value takes the
        // flat-fee branch.
        if(lterminal.get(0).get("percentagerule").toString().equals("true")) {
            Logger.info("INSIDE PERCENTAGE RULE");
            // Here karrabofee, superagentfee and aggregatorfee are percentages of the amount: with
            // amount 10000 and karrabofee 0.2, kar is 20 and its VAT is 1.50.
            Double kar = Double.parseDouble(karrabofee)/100 * Double.parseDouble(amount);
            Double sup = Double.parseDouble(superagentfee)/100 * Double.parseDouble(amount);
            Double aggre = Double.parseDouble(aggregatorfee)/100 * Double.parseDouble(amount);
            aggregatorfee = formatAmount(aggre);
            Logger.info(kar.toString()); Logger.info(sup.toString()); Logger.info(aggre.toString());
            vatkar = Double.parseDouble(vat)/100 * kar;
            karrabofee = formatAmount(kar);
            Logger.info(karrabofee);
            superagentfee = formatAmount(sup);
            Logger.info(superagentfee);
            // switchfee is a flat amount, and its 7.5 percent VAT is a separate deduction, so a
            // switchfee of 10 costs the agent 10 plus 0.75.
            etzn = Double.parseDouble(lterminal.get(0).get("switchfee").toString());
            vatetzn = Double.parseDouble(vat)/100 * Double.parseDouble(lterminal.get(0).get("switchfee").toString());
            
            vatKar = formatAmount(vatkar); 
            vatEtzn = formatAmount(vatetzn);            
            
            // The agent keeps what is left after every deduction. Each deduction is taken from its
            // two-decimal string, so the stored parts and the remainder agree to the cent.
            agenta = Double.parseDouble(amount) - 
                     Double.parseDouble(karrabofee) - 
                     Double.parseDouble(aggregatorfee) - 
                     Double.parseDouble(superagentfee) - 
                     Double.parseDouble(vatKar) - 
                     Double.parseDouble(vatEtzn) - 
                     Double.parseDouble(msc) -
                     Double.parseDouble(lterminal.get(0).get("switchfee").toString()) -
                     Double.parseDouble(stamp);
            
            agentamount = formatAmount(agenta);
            Logger.info(agentamount);
            
        } else {
            // In this branch the three fee fields are flat amounts taken from the wallet as they
            // are, without reformatting, and VAT is 7.5 percent of the flat karrabofee.
            Logger.info("OUTSIDE PERCENTAGE RULE");
            vatkar = Double.parseDouble(vat)/100 * Double.parseDouble(karrabofee);
            vatetzn = Double.parseDouble(vat)/100 * Double.parseDouble(lterminal.get(0).get("switchfee").toString());
            
            vatKar = formatAmount(vatkar); 
            vatEtzn = formatAmount(vatetzn);            
            
            agenta = Double.parseDouble(amount) - 
                     Double.parseDouble(aggregatorfee) - 
                     Double.parseDouble(karrabofee) - 
                     Double.parseDouble(superagentfee) - 
                     Double.parseDouble(vatKar) - 
                     Double.parseDouble(vatEtzn) - 
                     Double.parseDouble(msc) - 
                     Double.parseDouble(lterminal.get(0).get("switchfee").toString()) -
                     Double.parseDouble(stamp);
            
            agentamount = formatAmount(agenta);
        }
        
        // Each share is refused when AgencyDb.checkNullNegative flags it, before anything is
        // stored. The suffix 1x to 4x in the reply tells which share failed: karrabo, super agent,
        // aggregator or agent.
        if (AgencyDb.checkNullNegative(karrabofee)) {
            Logger.info("INVALID AMOUNT");
            return "NEGATIVE FEE 1x";
        }
        if (AgencyDb.checkNullNegative(superagentfee)) {
            Logger.info("INVALID AMOUNT");
            return "NEGATIVE FEE 2x";
        }
        if (AgencyDb.checkNullNegative(aggregatorfee)) {
            Logger.info("INVALID AMOUNT");
            return "NEGATIVE FEE 3x";
        }
        if (AgencyDb.checkNullNegative(agentamount)) {
            Logger.info("INVALID AMOUNT");
            return "NEGATIVE FEE 4x";
        }
        
                            
        Logger.info("RRN: " + rrn);
        
        // The agency record is saved before the settlement rows are built, and both use the rrn
        // taken from the wallet.
        AgencyDb.saveAgency("CASH WITHDRAWAL", lterminal, split, rrn, agentamount, superagentfee, karrabofee, msc, aggregatorfee, vatKar, vatEtzn, stamp);
        Logger.info("DONE WITH STORING AGENCY");
        
        // One settlement row per beneficiary: super agent, karrabo, aggregator, agent and VAT
        Object[] cwS = {tid, "", superagentfee, "", rrn, "", "", "", "CASH WITHDRAWAL", lterminal.get(0).get("saaccountname").toString(), lterminal.get(0).get("saaccountcode").toString(), lterminal.get(0).get("saaccountnumber").toString(), lterminal.get(0).get("saaccountbank").toString(), "NOT SETTLED", "superagent" + tid};
        Object[] cwK = {tid, "", karrabofee, "", rrn, "", "", "", "CASH WITHDRAWAL", lterminal.get(0).get("kaaccountname").toString(), lterminal.get(0).get("kaaccountcode").toString(), lterminal.get(0).get("kaaccountnumber").toString(), lterminal.get(0).get("kaaccountbank").toString(), "NOT SETTLED", "karrabo" + tid};
        Object[] cwA = {tid, "", aggregatorfee, "", rrn, "", "", "", "CASH WITHDRAWAL", lterminal.get(0).get("aggreaccountname").toString(), lterminal.get(0).get("aggreaccountcode").toString(), lterminal.get(0).get("aggreaccountnumber").toString(), lterminal.get(0).get("aggreaccountbank").toString(), "NOT SETTLED", "aggregator" + tid};
        Object[] cwAA = {tid, "", agentamount, "", rrn, "", "", "", "CASH WITHDRAWAL", lterminal.get(0).get("accountname").toString(), lterminal.get(0).get("accountcode").toString(), lterminal.get(0).get("accountnumber").toString(), lterminal.get(0).get("accountbank").toString(), "NOT SETTLED", "agent" + tid};
        // This row carries only the VAT on karrabofee; vatEtzn is stored with the agency record
        // but has no settlement row of its own.
        Object[] cwT = {tid, "", vatKar, "", rrn, "", "", "", "CASH WITHDRAWAL", "AGENCY VAT ACCOUNT", "035", "0000000001", "WEMA BANK", "NOT SETTLED", "vat" + tid};
        
        // Rows are passed in the order super agent, agent, aggregator, karrabo, VAT, which differs
        // from the order they are built in.
        AgencyDb.agencyInstantBulk(cwS, cwAA, cwA, cwK, cwT);
        Logger.info("CASH WITHDRAWAL END");
        return "TRANSACTION SUCCESSFUL";
    }
}
