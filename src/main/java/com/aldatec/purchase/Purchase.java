/*
 * Handles card purchase and balance requests and splits a sale among agency parties.
 * processPurchase and processBalance parse a JSON request and reject it with code "06" on a bad
 * amount, a terminal mismatch or a short session key. Otherwise they pack an ISO message through
 * PackIso, send it with Card and wrap the reply through ResponseObject. requeryProcess looks up
 * today's stored status for a transaction. splitConditionalSale reads the first terminal row's
 * tiered fee rules through the ProcessRule variants and derives fees, VAT, MSC, stamp duty and the
 * agent's remainder. It then saves the agency record and five payout rows through AgencyDb.
 */
package com.aldatec.purchase;

import com.aldatec.Logger;
import com.aldatec.ResponseObject;
import com.aldatec.database.AgencyDb;
import com.aldatec.iso.PackIso;
import com.aldatec.router.Card;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jpos.iso.ISOException;
import org.json.JSONObject;

public class Purchase {
    /**
     * Builds the reply body for each local rejection; every value goes under its own key, so
     * callers pass empty strings for the fields they lack.
     */
    public static JSONObject formResponse(String resp, String icc, String auth, String meaning) {
        JSONObject obj = new JSONObject();
        obj.put("resp", resp);
        obj.put("icc", icc);
        obj.put("auth", auth);
        obj.put("meaning", meaning);
        return obj;
    }

    /**
     * Validation runs in a fixed order, amount then terminal ID then session key, and the first
     * failure returns at once with code "06", so no ISO message is built or sent for a rejected
     * request.
     */
    public static String processPurchase(String txnName, String text) throws ISOException {
        JSONObject wallet = new JSONObject(text);
        String totalamount = wallet.getString("amount");
        // Only an empty amount string is caught here; non-numeric text makes Double.parseDouble on
        // the next branch throw NumberFormatException to the caller.
        if (!(totalamount != null && totalamount.length() >= 1)) {
            Logger.info("INVALID AMOUNT");
            return ResponseObject.create(false, formResponse("06", "", "", "INVALID AMOUNT"));
        } else if (Double.parseDouble(totalamount) < 0.00) {
            Logger.info("NEGATIVE AMOUNT");
            return ResponseObject.create(false, formResponse("06", "", "", "NEGATIVE AMOUNT"));
        }
        String clrsesskey = wallet.getString("clrsesskey");
        String tid = wallet.getString("tid");
        String ctid = wallet.getString("field41");
        // The request's tid must equal field41 exactly, case included.
        if (!(tid.equals(ctid))) {
            Logger.info("TID MISMATCH");
            return ResponseObject.create(false, formResponse("06", "", "", "TID MISMATCH"));
        } else if (clrsesskey.equals("null") || clrsesskey.length() < 16) {
            Logger.info("Session Key Not Available");
            return ResponseObject.create(false, formResponse("06", "", "", "Session Key Not Available"));
        } else {
            // The session key is handed to the packer, which is why it is validated before this
            // point.
            byte[] mSendPacket = PackIso.formIso(wallet.getString("host"), wallet, clrsesskey);
            String rrn = wallet.getString("field37");
            // The ssl flag is read as a JSON boolean and passed on as the string "true" or
            // "false"; the raw amount string goes along too.
            String came = Card.doIso(wallet, txnName, rrn, mSendPacket, wallet.getString("host"),
                    wallet.getString("port"), String.valueOf(wallet.getBoolean("ssl")), totalamount);
            // A null reply from Card becomes a "No Response" failure; any other reply must be JSON
            // text, since it is parsed before wrapping.
            if (came != null) {
                return ResponseObject.create(true, new JSONObject(came));
            } else {
                return ResponseObject.create(false, formResponse("06", "", "", "No Response"));

            }

        }
    }

    /**
     * Same checks in the same order as processPurchase, so a balance request also needs an amount
     * that is present and not negative; only the packer and the sender differ.
     */
    public static String processBalance(String txnName, String text) throws ISOException {
        JSONObject wallet = new JSONObject(text);
        String totalamount = wallet.getString("amount");
        if (!(totalamount != null && totalamount.length() >= 1)) {
            Logger.info("INVALID AMOUNT");
            return ResponseObject.create(false, formResponse("06", "", "", "INVALID AMOUNT"));
        } else if (Double.parseDouble(totalamount) < 0.00) {
            Logger.info("NEGATIVE AMOUNT");
            return ResponseObject.create(false, formResponse("06", "", "", "NEGATIVE AMOUNT"));
        }
        String clrsesskey = wallet.getString("clrsesskey");
        String tid = wallet.getString("tid");
        String ctid = wallet.getString("field41");
        if (!(tid.equals(ctid))) {
            Logger.info("TID MISMATCH");
            return ResponseObject.create(false, formResponse("06", "", "", "TID MISMATCH"));
        } else if (clrsesskey.equals("null") || clrsesskey.length() < 16) {
            Logger.info("Session Key Not Available");
            return ResponseObject.create(false, formResponse("06", "", "", "Session Key Not Available"));
        } else {
            byte[] mSendPacket = PackIso.formBalanceIso(wallet.getString("host"), wallet, clrsesskey);
            String rrn = wallet.getString("field37");
            String came = Card.doBalanceIso(wallet, txnName, rrn, mSendPacket, wallet.getString("host"),
                    wallet.getString("port"), String.valueOf(wallet.getBoolean("ssl")), totalamount);
            if (came != null) {
                return ResponseObject.create(true, new JSONObject(came));
            } else {
                return ResponseObject.create(false, formResponse("06", "", "", "No Response"));

            }

        }
    }

    /**
     * Returns a bare status string rather than a ResponseObject: "05" when no row matches, else
     * the first matching row's status.
     */
    public static String requeryProcess(String txnName, String text) throws ISOException {

        JSONObject wallet = new JSONObject(text);
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd");

        // Today's date, formatted as yyyy-MM-dd, fills both date arguments, together with the
        // terminal, amount and rrn taken from the request.
        List<Map<String, Object>> ltxn = AgencyDb.getRequery(txnName, wallet.getString("tid"), wallet.getString("amount"),
                wallet.getString("rrn"), dateFormat.format(new Date()), dateFormat.format(new Date()));
        if (ltxn.size() < 1) {
            return "05";
        }
        Logger.info("Response: " + ltxn.get(0));
        // When several rows match, only the first is used; its status value is converted with
        // toString.
        return ltxn.get(0).get("status").toString();
    }

    /**
     * Pattern "##.00" always gives two decimals but no digit before the point for values under
     * one: 0.5 formats as ".50", which the check below turns into "0.50", while 7.5 gives "7.50".
     * Rounding follows DecimalFormat's default half-even mode.
     */
    static String formatAmount(Double amt) {
        DecimalFormat f = new DecimalFormat("##.00");
        String m = f.format(amt);
        // check the leading characters
        if (m.charAt(0) == '.') // SO CHECK FIRST IF IT START WITH '.' and append '0'
            return "0" + m;

        return m;
    }

    /**
     * Parses one tier "min-max=fee" and returns its fee text when amt is at or below max, else
     * null; only the upper bound is compared, so tier order decides the match. E.g. rule
     * "0-5000=50" with amt "3000": '-' is at 1 and '=' at 6, sR is "5000", and "50" is returned.
     */
    public static String parser(String rule, String amt) {
        int f, s;
        String fS, sR, fee;
        // a rule tier has the form "min-max=fee"
        f = rule.indexOf("-", 0);
        fS = rule.substring(0, f);
        // '=' is searched from the '-' onward; a rule missing either sign makes substring throw
        // StringIndexOutOfBoundsException.
        s = rule.indexOf("=", f);
        sR = rule.substring(f + 1, s);
        fee = rule.substring(s + 1);
        if (Double.parseDouble(amt) <= Double.parseDouble(sR)) {
            System.out.println("ACME FEE IS: " + fee);
            return fee;

        }
        return null;
    }

    /**
     * Returns the fee of the first "###"-terminated rule tier whose upper bound
     * covers the amount
     * 
     * @param str
     * @param amount
     * @return
     */
    public static String ProcessRule(String str, String amount) {
        String findStr = "###";
        int lastIndex = 0;
        int count = 0;
        int previous = 0;
        // previous marks the start of the current tier and lastIndex the next search point; both
        // move three characters past each "###". E.g. "0-5000=50###5001-20000=100###" with amount
        // "8000": the first tier fails, previous becomes 12, and the second tier "5001-20000=100"
        // returns "100".
        while (lastIndex != -1) {
            lastIndex = str.indexOf(findStr, lastIndex);
            // Text after the last "###" is never parsed, so every tier, the final one included,
            // needs the terminator.
            if (lastIndex == -1)
                break;
            String ff = parser(str.substring(previous, lastIndex), amount);
            if (ff != null)
                return ff;

            if (lastIndex != -1) {
                count++;
                previous = lastIndex + 3;
                lastIndex += findStr.length();
            }
        }
        // No covering tier, or no "###" at all, yields the fee "0.0" rather than null.
        return "0.0";
    }

    /**
     * Same tier parsing as parser; only the printed label differs.
     */
    public static String parserSA(String rule, String amt) {
        int f, s;
        String fS, sR, fee;
        // a rule tier has the form "min-max=fee"
        f = rule.indexOf("-", 0);
        fS = rule.substring(0, f);
        s = rule.indexOf("=", f);
        sR = rule.substring(f + 1, s);
        fee = rule.substring(s + 1);
        if (Double.parseDouble(amt) <= Double.parseDouble(sR)) {
            System.out.println("SUPER AGENT FEE IS: " + fee);
            return fee;

        }
        return null;
    }

    /**
     * Returns the fee of the first "###"-terminated rule tier whose upper bound
     * covers the amount
     * 
     * @param str
     * @param amount
     * @return
     */
    public static String ProcessRuleSA(String str, String amount) {
        String findStr = "###";
        int lastIndex = 0;
        int count = 0;
        int previous = 0;
        while (lastIndex != -1) {
            lastIndex = str.indexOf(findStr, lastIndex);
            if (lastIndex == -1)
                break;
            String ff = parserSA(str.substring(previous, lastIndex), amount);
            if (ff != null)
                return ff;

            if (lastIndex != -1) {
                count++;
                previous = lastIndex + 3;
                lastIndex += findStr.length();
            }
        }
        // As in ProcessRule, an uncovered amount falls back to "0.0".
        return "0.0";
    }

    /**
     * Same tier parsing as parser; only the printed label differs.
     */
    public static String parserSS(String rule, String amt) {
        int f, s;
        String fS, sR, fee;
        // a rule tier has the form "min-max=fee"
        f = rule.indexOf("-", 0);
        fS = rule.substring(0, f);
        s = rule.indexOf("=", f);
        sR = rule.substring(f + 1, s);
        fee = rule.substring(s + 1);
        if (Double.parseDouble(amt) <= Double.parseDouble(sR)) {
            System.out.println("SUPER SUPER FEE IS: " + fee);
            return fee;

        }
        return null;
    }

    /**
     * Returns the fee of the first "###"-terminated rule tier whose upper bound
     * covers the amount, or null if none does
     * 
     * @param str
     * @param amount
     * @return
     */
    public static String ProcessRuleSS(String str, String amount) {
        String findStr = "###";
        int lastIndex = 0;
        int count = 0;
        int previous = 0;
        while (lastIndex != -1) {
            lastIndex = str.indexOf(findStr, lastIndex);
            if (lastIndex == -1)
                break;
            String ff = parserSS(str.substring(previous, lastIndex), amount);
            if (ff != null)
                return ff;

            if (lastIndex != -1) {
                count++;
                previous = lastIndex + 3;
                lastIndex += findStr.length();
            }
        }
        // splitConditionalSale turns this null into the "NEGATIVE FEE 3x" reply.
        return null;
    }

    /**
     * Returns a plain message string, not JSON: an error text on rejection or "TRANSACTION
     * SUCCESSFUL" after storing. Only the first row of lterminal supplies fee rules, rates and
     * payout accounts, and its fee fields must be numeric text or parsing throws.
     */
    static String splitConditionalSale(List<Map<String, Object>> lterminal, JSONObject split, String rrn) {
        String tid = split.getString("tid");
        // Thousands separators are stripped first, so "12,500.00" becomes "12500.00" before any
        // parsing.
        String amount = split.getString("amount").replace(",", "");
        String vat = "7.5";
        String agentamount = "0.00";
        // check for missing amount
        if (!(amount != null && amount.length() >= 1)) {
            Logger.info("INVALID AMOUNT");
            return "INVALID AMOUNT. NOT ALLOWED";
        }
        // Any amount below 1, zero and fractions included, is refused here.
        if (Double.parseDouble(amount) < 1) {
            Logger.info("NEGATIVE AMOUNT");
            return "NEGATIVE AMOUNT. NOT ALLOWED";
        }
        // get(0) throughout the rest of the method relies on this check.
        if (lterminal.size() < 1) {
            Logger.info("NO RECORD FOUND");
            return "INVALID AGENT. NOT ALLOWED";
        }
        // All three tiered rules are evaluated against the comma-free amount; whether their
        // results are flat fees or percentages depends on percentagerule below.
        String karrabofee = ProcessRule(lterminal.get(0).get("karrabofeerule").toString(), amount);
        String superagentfee = ProcessRuleSA(lterminal.get(0).get("superagentfeerule").toString(), amount);
        String aggregatorfee = ProcessRuleSS(lterminal.get(0).get("aggrewithdrawalfee").toString(), amount);
        if (aggregatorfee == null) {
            Logger.info("INVALID AMOUNT");
            return "NEGATIVE FEE 3x";
        }

        // for percentages
        Double Msc = (((Double.parseDouble(lterminal.get(0).get("msc").toString()) / 100.0) * Double.parseDouble(amount)));
        if (Msc > 1000)
            Msc = 1000.0;

        Double Stamp = 0.00;
        // Stamp duty applies only from 10000 up; smaller amounts carry 0.00.
        if (Double.parseDouble(amount) >= 10000) {
            Stamp = Double.parseDouble(lterminal.get(0).get("stampduty").toString());
        }
        Double vatkar = 0.0;
        String vatKar = "",
                vatEtzn = "";
        Double etzn = 0.0,
                vatetzn = 0.0;

        Double agenta = 0.0;
        // msc and stamp are rounded to two-decimal strings before the split, so the deducted
        // values match those stored.
        String msc = formatAmount(Msc), stamp = formatAmount(Stamp);
        // The string "true" in percentagerule makes all three fees percentages of the amount; any
        // other value treats them as flat amounts.
        if (lterminal.get(0).get("percentagerule").toString().equals("true")) {
            Logger.info("INSIDE PERCENTAGE RULE");
            // convert the fee percentages into amounts
            Double kar = (Double.parseDouble(karrabofee) / 100.0) * Double.parseDouble(amount);
            Double sup = (Double.parseDouble(superagentfee) / 100.0) * Double.parseDouble(amount);
            Double aggre = (Double.parseDouble(aggregatorfee) / 100.0) * Double.parseDouble(amount);
            aggregatorfee = formatAmount(aggre);
            Logger.info(kar.toString());
            Logger.info(sup.toString());
            Logger.info(aggre.toString());
            vatkar = ((Double.parseDouble(vat) / 100.0) * kar);

            // Format all values
            karrabofee = formatAmount(kar);
            Logger.info(karrabofee);
            superagentfee = formatAmount(sup);
            Logger.info(superagentfee);
            etzn = Double.parseDouble(lterminal.get(0).get("switchfee").toString());
            // The switch fee is always a flat amount, and 7.5% VAT on it is also deducted from the
            // agent's share.
            vatetzn = ((Double.parseDouble(vat) / 100.0) * Double
                    .parseDouble(lterminal.get(0).get("switchfee").toString()));
            vatKar = formatAmount(vatkar);
            vatEtzn = formatAmount(vatetzn);
            // split amount calculation goes here
            agenta = Double.parseDouble(amount) - Double.parseDouble(karrabofee) - Double.parseDouble(aggregatorfee)
                    - Double.parseDouble(superagentfee) - Double.parseDouble(vatKar) - Double.parseDouble(vatEtzn)
                    - Double.parseDouble(msc)
                    - Double.parseDouble(lterminal.get(0).get("switchfee").toString()) - Double.parseDouble(stamp);

            // The agent keeps the amount minus every fee, both VATs, MSC, switch fee and stamp
            // duty, each re-parsed from its rounded string so the rounded parts and the agent
            // share add back up to the amount.
            agentamount = formatAmount(agenta);
            Logger.info(agentamount);
        } else {
            Logger.info("OUTSIDE PERCENTAGE RULE");
            // Here the three fees keep their rule text unformatted. Worked example: amount 20000,
            // fees 50, 20 and 10, switch fee 20, MSC 100 and stamp 50 give VAT 3.75 and 1.50 and
            // an agent share of 19744.75.
            vatkar = ((Double.parseDouble(vat) / 100.0) * Double.parseDouble(karrabofee));
            vatetzn = ((Double.parseDouble(vat) / 100.0) * Double
                    .parseDouble(lterminal.get(0).get("switchfee").toString()));
            vatKar = formatAmount(vatkar);
            vatEtzn = formatAmount(vatetzn);

            agenta = Double.parseDouble(amount) - Double.parseDouble(aggregatorfee) - Double.parseDouble(karrabofee)
                    - Double.parseDouble(superagentfee) - Double.parseDouble(vatKar) - Double.parseDouble(vatEtzn)
                    - Double.parseDouble(msc)
                    - Double.parseDouble(lterminal.get(0).get("switchfee").toString()) - Double.parseDouble(stamp);
            agentamount = formatAmount(agenta);
        }
        // check for amount validity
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
        // The agency record is saved before the payout rows, and both happen only after every
        // check passes.
        AgencyDb.saveAgency("SPECIAL PURCHASE", lterminal, split, rrn, agentamount, superagentfee, karrabofee,
                msc, aggregatorfee, vatKar, vatEtzn, stamp);

        Logger.info("DONE WITH STORING AGENCY");
        // Each payout row has the same shape: tid, the party's amount at index 2, rrn at index 4,
        // the transaction label, the party's account name, code, number and bank, status "NOT
        // SETTLED" and a key made of a party prefix plus the tid.
        Object[] cwS = {tid, "", superagentfee, "", rrn,
                "", "", "", "SPECIAL PURCHASE",
                lterminal.get(0).get("saaccountname").toString(),
                lterminal.get(0).get("saaccountcode").toString(),
                lterminal.get(0).get("saaccountnumber").toString(),
                lterminal.get(0).get("saaccountbank").toString(), "NOT SETTLED",
                "superagent" + tid};

        Object[] cwK = {tid, "", karrabofee, "", rrn,
                "", "", "", "SPECIAL PURCHASE",
                lterminal.get(0).get("kaaccountname").toString(),
                lterminal.get(0).get("kaaccountcode").toString(),
                lterminal.get(0).get("kaaccountnumber").toString(),
                lterminal.get(0).get("kaaccountbank").toString(), "NOT SETTLED",
                "karrabo" + tid};
        Object[] cwA = {tid, "", aggregatorfee, "", rrn,
                "", "", "", "SPECIAL PURCHASE",
                lterminal.get(0).get("aggreaccountname").toString(),
                lterminal.get(0).get("aggreaccountcode").toString(),
                lterminal.get(0).get("aggreaccountnumber").toString(),
                lterminal.get(0).get("aggreaccountbank").toString(), "NOT SETTLED",
                "aggregator" + tid};
        // Agent

        Object[] cwAA = {tid, "", agentamount, "", rrn,
                "", "", "", "SPECIAL PURCHASE",
                lterminal.get(0).get("accountname").toString(),
                lterminal.get(0).get("accountcode").toString(),
                lterminal.get(0).get("accountnumber").toString(),
                lterminal.get(0).get("accountbank").toString(), "NOT SETTLED",
                "agent" + tid};

        // VAT
        Object[] cwT = {tid, "", vatKar, "", rrn,
                "", "", "", "SPECIAL PURCHASE",
                "ACME VAT ACCOUNT", "035",
                "0000000000",
                "WEMA BANK", "NOT SETTLED",
                "vat" + tid};
        // Rows are passed in the order superagent, agent, aggregator, karrabo, VAT; the VAT row
        // carries only vatKar, with fixed account details.
        AgencyDb.agencyInstantBulk(cwS, cwAA, cwA, cwK, cwT);

        Logger.info("SPECIAL PURCHASE END");
        return "TRANSACTION SUCCESSFUL";
    }

}
