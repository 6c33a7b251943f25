/*
 * Handles a Cowry payment and settles it with an external issuer API over HTTP. A card payment
 * goes through the host first; in CASH mode it comes straight from the wallet. processCowry checks
 * the request, then calls splitCowry at once for CASH, or only after a "00" host approval for a
 * card. splitCowry reads the terminal's Cowry percentages, logs in to the issuer to get a bearer
 * token, and posts the transaction with that token. Only on success does it store the Cowry and
 * agency records and five settlement rows. makePayment performs both HTTP POSTs, and
 * getRandomNumber supplies the transaction reference.
 */
package com.aldatec.karraboagency;

import com.aldatec.Logger;
import com.aldatec.database.AgencyDb;
import com.aldatec.iso.PackIso;
import com.aldatec.router.Card;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jpos.iso.ISOException;
import org.json.JSONObject;

public class Cowry {

    /**
     * Unlike cash-out, the wallet amount is checked before mestype, so a CASH wallet never reaches
     * the host and needs no emvdata, tid or host settings.
     */
    public static String processCowry(String text) throws ISOException {
        JSONObject in = new JSONObject(text);
        String mestype = in.getString("mestype");
        String totalamount = in.getString("totalamount");

        if (totalamount == null || totalamount.length() < 1) {
            Logger.info("INVALID AMOUNT");
            return "INVALID AMOUNT. NOT ALLOWED";
        }

        if (Double.parseDouble(totalamount) < 1) {
            Logger.info("NEGATIVE AMOUNT");
            return "NEGATIVE AMOUNT. NOT ALLOWED";
        }

        JSONObject wallet = in.getJSONObject("wallet");

        // Commas are stripped from the wallet amount before an exact comparison with totalamount.
        if (Double.parseDouble(wallet.getString("amount").replace(",", "")) != Double.parseDouble(totalamount)) {
            Logger.info("AMOUNT MISMATCH");
            return "AMOUNT MISMATCH X";
        }

        // CASH mode goes straight to the split, skipping both the TID check and the host exchange.
        if (wallet.getString("mode").equals("CASH")) {
            Logger.info("WALLET TRANSACTION");
            return splitCowry(wallet);
        }

        if (mestype.equals("ISO")) {
            JSONObject obj = in.getJSONObject("emvdata");
            String clrsesskey = in.getString("clrsesskey");
            String tid = in.getString("tid");
            String ctid = obj.getString("field41");
            // For card payments, the request tid, field41 and the wallet tid must all match.
            if (!tid.equals(ctid) || !tid.equals(wallet.getString("tid"))) {
                Logger.info("TID MISMATCH");
                return "TID MISMATCH X";
            }
            byte[] mSendPacket = PackIso.formIso(in.getString("hostip"), obj, clrsesskey);
            String rrn = wallet.getString("rrn");
            String came = Card.doIso(obj, "COWRY CARD", rrn, mSendPacket, in.getString("hostip"), in.getString("hostport"), in.getString("hostssl"), totalamount);
            if (came == null) {
                return "TRANSACTION NOT SUCCESSFUL";
            }

            JSONObject ne = new JSONObject(came);
            boolean res = ne.getBoolean("bool");
            String response = ne.getString("response");

            // Bool true with "00" leads to the split. Bool true with another code returns that
            // code, and bool false returns the generic failure.
            if (res) {
                if (response.equals("00")) {
                    return splitCowry(wallet);
                } else {
                    return response;
                }
            }
            return "TRANSACTION NOT SUCCESSFUL";
        } else {
            return "TRANSACTION NOT SUCCESSFUL";
        }
    }

    /** The issuer API's base address: COWRY_API_URL, read as Logger reads ENABLE_LOGGING. */
    static String issuerUrl() {
        // Falls back to a built-in base address when the variable is unset; /login and
        // /transaction are appended to whichever is used.
        return Optional.ofNullable(System.getenv("COWRY_API_URL")).orElse("https://issuer-api.example/v1/agency");
    }

    /**
     * Builds a reference from the current time as yyMMddHHmmss, which is twelve digits once the
     * century is dropped. The digits of a random double between 1 and 1001 follow, with its
     * decimal point removed. The length varies with how many digits the random value prints.
     */
    static String getRandomNumber() {
        double random = Math.random() * 1000 + 1;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

        String transRef = dateFormat.format(new Date()).substring(2) + String.valueOf(random);
        transRef = transRef.replace(".", "");
        return transRef;
    }
    
    /**
     * POSTs the JSON body and returns the response body as one string with line breaks dropped.
     * For a status other than 200 it reads the error stream, so a refusal still returns text for
     * the caller to parse. Any IOException returns null, which splitCowry reports as the processor
     * being down.
     */
    static String makePayment(String urlTo, String json, String token) {
        HttpURLConnection urlConnection = null;
        try {     
            Logger.info("URL: " + urlTo);
            URL url = new URL(urlTo);
            byte[] bytes = json.getBytes("UTF-8");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type","application/json");
            // A token longer than two characters adds a Bearer header; the login call passes an
            // empty token and so is sent without one.
            if(token.length() > 2) {
                urlConnection.setRequestProperty("Authorization", "Bearer " + token);
            }
            
            urlConnection.setUseCaches (false);
            
            DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
            outputStream.write(bytes);
            outputStream.flush();
            outputStream.close();
                        
            int responseCode = urlConnection.getResponseCode();
            Logger.info("RESPONSE CODE: " + responseCode);
            
            InputStream responseStream =  null;
            if (responseCode == HttpURLConnection.HTTP_OK) {
                responseStream =  new BufferedInputStream(urlConnection.getInputStream());
            } else {
                responseStream =  new BufferedInputStream(urlConnection.getErrorStream()); 
            }
            
            BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream, "UTF-8"));
            String line = "";
            StringBuilder stringBuilder = new StringBuilder();            
            while ((line = responseStreamReader.readLine()) != null) {
                stringBuilder.append(line);
            }            
            responseStreamReader.close();
            String response = stringBuilder.toString();
            // the login's reply carries the session token, so only replies to a logged-in call are logged
            if(token.length() > 2) {
                Logger.info("RESPONSE: " + response);
            }
            return response;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The connection is released on every path, including after an exception.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
    
    /**
     * The rrn is a fresh reference from getRandomNumber, not the wallet's rrn. It serves both as
     * the issuer transID and as the stored reference for every row.
     */
    static String splitCowry(JSONObject split) {
        String tid = split.getString("tid");
        String amount = split.getString("amount").replace(",", "");
        String mode = split.getString("mode");
        String superagent = split.getString("superagent");
        String email = split.getString("email");
        String password = split.getString("password");
        String apikey = split.getString("apikey");
        String phone = split.getString("phone");
        String pin = split.getString("pin");
        String rrn = getRandomNumber();
        String vat = "7.5";
        
        DecimalFormat f = new DecimalFormat("##.00");        
        
        List<Map<String, Object>> lterminal = AgencyDb.getTidDetails(tid);
        if (lterminal.size() < 1) {
            Logger.info("NO RECORD FOUND");
            return "INVALID AGENT. NOT ALLOWED";
        } 
        
        // As in cash-out, msc is a percentage of the amount capped at 1000, and stamp duty is
        // charged from 10000 up. Here both are only stored and are not deducted from any share.
        Double msc = Double.parseDouble(lterminal.get(0).get("msc").toString())/100 * Double.parseDouble(amount);
        if(msc > 1000) {
            msc = 1000.0;
        }
        
        Double stamp = 0.00;
        if(Double.parseDouble(amount) >= 10000) {
            stamp = Double.parseDouble(lterminal.get(0).get("stampduty").toString());
        }
        
        // Every share, the agent's included, is its own percentage of the amount from the
        // terminal's cowry columns, so the agent gets no remainder. With amount 1000 and cowryka
        // 1, kar is 10 and its VAT is 0.75.
        Double kar = Double.parseDouble(lterminal.get(0).get("cowryka").toString()) / 100 * Double.parseDouble(amount);
        Double sup = Double.parseDouble(lterminal.get(0).get("cowrysa").toString()) / 100 * Double.parseDouble(amount);
        Double aggre = Double.parseDouble(lterminal.get(0).get("cowryag").toString()) / 100 * Double.parseDouble(amount);
        Double vatKar = Double.parseDouble(vat) / 100 * kar;
        Double agentA = Double.parseDouble(lterminal.get(0).get("cowryat").toString()) / 100 * Double.parseDouble(amount);
        
        
        // The "##.00" pattern has no leading zero, so a share under 1 is formatted like ".50".
        String karrabofee = f.format(kar);
        String superagentfee = f.format(sup);
        String aggregatorfee = f.format(aggre);
        String agentamount = f.format(agentA);
        
        // fee sums the four unrounded shares and is formatted once when stored. It can therefore
        // differ from the sum of the formatted shares: two shares of 0.125 format as ".12" each,
        // yet their sum formats as ".25".
        Double fee = kar + sup + aggre + agentA;
        
        // Card payments use the shared cashier account; wallet payments use the terminal's own credentials
        if(mode.equals("CARD")) {
            email = "CASHIER_USERNAME";
            password = "CASHIER_PASSWORD";
            apikey = "API_KEY_PLACEHOLDER";
        } else {
            // Wallet mode logs in with the terminal's simname, simserial and simnumber columns as
            // username, password and API key.
            email = lterminal.get(0).get("simname").toString();
            password = lterminal.get(0).get("simserial").toString();
            apikey = lterminal.get(0).get("simnumber").toString();
        }
        
        JSONObject obj = new JSONObject(); 
        obj.put("username", email);
        obj.put("password", password);
        obj.put("apiKey", apikey);
        
        JSONObject dat = new JSONObject(); 
        dat.put("data", obj);
        
        Logger.info("PROCESSOR LOGIN");
        
        // Login is sent with an empty token, so it has no Authorization header and its reply is
        // not logged. A null reply means the HTTP call threw, so a failed transaction is recorded
        // and processing stops.
        String res = makePayment(issuerUrl() + "/login", dat.toString(), "");
        if(res == null) {
            Logger.info("PROCESSOR IS DOWN");
            AgencyDb.saveFailed("", tid, amount, amount, "NA", "NA", "NA", "NA", "NA", "NA", "COWRY CARD");
            return "PROCESSOR IS DOWN";
        }
        JSONObject rs = new JSONObject(res);
        JSONObject inn = rs.getJSONObject("error"); 
        
        // The issuer signals failure with error.status equal to 1. Any other status counts as
        // success, and content.token is read from the same reply.
        if(inn.getInt("status") == 1) {
            Logger.info("PROCESSOR IS DOWN");
            AgencyDb.saveFailed(res.replaceAll("'", "'"), tid, amount, amount, "NA", "NA", "NA", "NA", "NA", "NA", "COWRY CARD");
            return "PROCESSOR IS DOWN";
        }
        
        JSONObject txn = new JSONObject(); 
        txn.put("transID", rrn);
        txn.put("amount", amount);
        txn.put("phone", phone);
        // transType 3, with the pin, amount and phone from the wallet, goes into the
        // data.transaction body; transID is the freshly generated reference.
        txn.put("transType", 3);
        
        obj = new JSONObject(); 
        obj.put("pin", pin);
        obj.put("transaction", txn);
        
        dat = new JSONObject(); 
        dat.put("data", obj);
        
        Logger.info(txn.toString());
        
        JSONObject con = rs.getJSONObject("content");
        // The session token from the login reply authorizes this call, so the login must succeed
        // first.
        res = makePayment(issuerUrl() + "/transaction", dat.toString(), con.getString("token"));
        if(res == null) {
            Logger.info("PROCESSOR IS DOWN");
            AgencyDb.saveFailed("", tid, amount, amount, "NA", "NA", "NA", "NA", "NA", "NA", "COWRY CARD");
            return "PROCESSOR IS DOWN";
        }
        rs = new JSONObject(res);
        inn = rs.getJSONObject("error"); 
        
        // A status of 1 here means the payment itself was refused, and the refusal body is kept in
        // the failed record.
        if(inn.getInt("status") == 1) {
            Logger.info("PAYMENT FAILED");
            AgencyDb.saveFailed(res.replaceAll("'", "'"), tid, amount, amount, "NA", "NA", "NA", "NA", "NA", "NA", "COWRY CARD");
            return "PAYMENT FAILED";
        }
        
        // Records are written only after the issuer accepts the payment.
        AgencyDb.saveCowry(tid, email, amount, superagent, f.format(fee), mode);
        String md = "NOT SETTLED";
        // CASH payments mark their settlement rows SETTLED, card payments NOT SETTLED.
        if(mode.equals("CASH")) {
            md = "SETTLED";
        }
        // The generated rrn is passed twice, and switch-fee VAT is stored as 0.00 because no
        // switch fee is charged in this flow.
        AgencyDb.saveAgencyCowry(phone, f.format(fee), rrn, "COWRY CARD", lterminal, split, rrn, agentamount, superagentfee, karrabofee, f.format(msc), aggregatorfee, f.format(vatKar), "0.00", f.format(stamp));
        Logger.info("DONE WITH STORING AGENCY");
        
        Object[] cwS = {tid, "", superagentfee, "", rrn, "", "", "", "COWRY CARD", lterminal.get(0).get("saaccountname").toString(), lterminal.get(0).get("saaccountcode").toString(), lterminal.get(0).get("saaccountnumber").toString(), lterminal.get(0).get("saaccountbank").toString(), md, "superagent" + tid};
        Object[] cwK = {tid, "", karrabofee, "", rrn, "", "", "", "COWRY CARD", lterminal.get(0).get("kaaccountname").toString(), lterminal.get(0).get("kaaccountcode").toString(), lterminal.get(0).get("kaaccountnumber").toString(), lterminal.get(0).get("kaaccountbank").toString(), md, "karrabo" + tid};
        Object[] cwA = {tid, "", aggregatorfee, "", rrn, "", "", "", "COWRY CARD", lterminal.get(0).get("aggreaccountname").toString(), lterminal.get(0).get("aggreaccountcode").toString(), lterminal.get(0).get("aggreaccountnumber").toString(), lterminal.get(0).get("aggreaccountbank").toString(), md, "aggregator" + tid};
        Object[] cwAA = {tid, "", agentamount, "", rrn, "", "", "", "COWRY CARD", lterminal.get(0).get("accountname").toString(), lterminal.get(0).get("accountcode").toString(), lterminal.get(0).get("accountnumber").toString(), lterminal.get(0).get("accountbank").toString(), md, "agent" + tid};
        // This row holds only the 7.5 percent VAT on the karrabo share.
        Object[] cwT = {tid, "", f.format(vatKar), "", rrn, "", "", "", "COWRY CARD", "AGENCY VAT ACCOUNT", "035", "0000000001", "WEMA BANK", md, "vat" + tid};
        
        // Rows go in the order super agent, agent, aggregator, karrabo, VAT, as in cash-out.
        AgencyDb.agencyInstantBulk(cwS, cwAA, cwA, cwK, cwT);
        return "TRANSACTION SUCCESSFUL";
    }
}
