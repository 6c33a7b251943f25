/*
 * Turns a flat JSON object with keys "field0" to "field124" into a packed ISO 8583 message with a
 * MAC in field 128. Both methods keep the same order: set the message type from field0, copy each
 * present field as bytes, stamp fields 7, 12 and 13 from the clock, then put a placeholder in
 * field 128. They pack once so EncDec can compute the MAC over the packed bytes minus their last
 * 64, then set the MAC and pack again. The final bytes are parsed back and passed with the static
 * sending array to Utilities.logISOMsgMute.
 */
package com.aldatec.iso;

import com.aldatec.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class PackIso {

    private static final String TAG = PackIso.class.getSimpleName();
    /**
     * Both arrays are static and replaced on every call to either method, so they hold only the
     * latest message's data. receiving is only reset here, and nothing in this class fills it.
     */
    public static String[] sending, receiving;

    /**
     * clrsesskey is handed unchanged to EncDec.getMacNibss as the MAC key. The returned array is
     * the whole isotostr output, 2-byte header included, and a failing MAC step throws rather than
     * returning.
     */
    public static byte[] formIso(String ip, JSONObject obj, String clrsesskey) {

        ISO8583 packISO8583 = new ISO8583();
        // getString throws JSONException when field0 is missing. field11 and field123 are the
        // other two keys this method requires.
        packISO8583.setMit(obj.getString("field0"));
        packISO8583.clearBit();
        // One Date feeds fields 7, 12 and 13, so they describe the same instant: field 12 is the
        // last six digits of field 7 and field 13 its first four. SimpleDateFormat uses the
        // default time zone.
        Date date = new Date();

        if (obj.has("field2")) {
            // String.getBytes uses the platform default charset, and the length passed is the byte
            // count. That equals the character count for ASCII text such as digits, but not for
            // multi-byte characters.
            byte field2[] = obj.getString("field2").getBytes();
            packISO8583.setBit(2, field2, field2.length);
        }

        if (obj.has("field3")) {
            byte field3[] = obj.getString("field3").getBytes();
            packISO8583.setBit(3, field3, field3.length);
        }

        if (obj.has("field4")) {
            byte field4[] = obj.getString("field4").getBytes();
            packISO8583.setBit(4, field4, field4.length);
        }


        //Field 7 - Transaction date and time (MMDDHHMMSS)
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMddHHmmss");
        String datetime = simpleDateFormat.format(date);
        byte field7[] = datetime.getBytes();
        packISO8583.setBit(7, field7, field7.length);


        //Field 11 - System Trace Audit Number
        simpleDateFormat = new SimpleDateFormat("HHmmss");
        // Only field 12 uses this HHmmss string; the trace number in field 11 is taken from the
        // input as given.
        String time = simpleDateFormat.format(date);
        byte[] field11 = obj.getString("field11").getBytes();
        packISO8583.setBit(11, field11, field11.length);


        //Field 12 - Transaction time (HHMMSS)
        byte field12[] = time.getBytes();
        packISO8583.setBit(12, field12, field12.length);


        //Field 13 - Transaction date (MMDD)
        simpleDateFormat = new SimpleDateFormat("MMdd");
        byte field13[] = simpleDateFormat.format(date).getBytes();
        packISO8583.setBit(13, field13, field13.length);


        //Field 14 - Card expiry date
        if (obj.has("field14")) {
            byte field14[] = obj.getString("field14").getBytes();
            packISO8583.setBit(14, field14, field14.length);
        }


        //Field 18 - Merchant type, "5331" when not given
        if (obj.has("field18")) {
            byte field18[] = obj.getString("field18").getBytes();
            packISO8583.setBit(18, field18, field18.length);
        } else {
            byte field18[] = "5331".getBytes();
            packISO8583.setBit(18, field18, field18.length);
        }


        //Field 22 - POS entry mode
        if (obj.has("field22")) {
            byte field22[] = obj.getString("field22").getBytes();
            packISO8583.setBit(22, field22, field22.length);
        }

        //Field 23 - Card sequence number
        if (obj.has("field23")) {
            byte field23[] = obj.getString("field23").getBytes();
            packISO8583.setBit(23, field23, field23.length);
        }


        //Field 25 - POS condition code
        if (obj.has("field25")) {
            byte field25[] = obj.getString("field25").getBytes();
            packISO8583.setBit(25, field25, field25.length);
        }


        //Field 26 - PIN capture code
        if (obj.has("field26")) {
            byte field26[] = obj.getString("field26").getBytes();
            packISO8583.setBit(26, field26, field26.length);
        }

        //Field 28 - Transaction fee
        if (obj.has("field28")) {
            byte field28[] = obj.getString("field28").getBytes();
            packISO8583.setBit(28, field28, field28.length);
        }


        //Field 32 - Acquiring institution
        if (obj.has("field32")) {
            byte field32[] = obj.getString("field32").getBytes();
            packISO8583.setBit(32, field32, field32.length);
        }

        //Field 35 - Track 2 data
        if (obj.has("field35")) {
            byte field35[] = obj.getString("field35").getBytes();
            packISO8583.setBit(35, field35, field35.length);

        }

        //Field 37 - Retrieval reference number
        if (obj.has("field37")) {
            byte field37[] = obj.getString("field37").getBytes();
            packISO8583.setBit(37, field37, field37.length);
        }


        //Field 38 - Approval Code, not sent for 0200 messages
        if (obj.has("field38") && !obj.getString("field0").equals("0200")) {
            byte field38[] = obj.getString("field38").getBytes();
            packISO8583.setBit(38, field38, field38.length);
        }

        // Fields 40, 43 and 49 follow the same rule as the commented ones: they are copied only
        // when the key exists, with no default.
        if (obj.has("field40")) {
            byte field40[] = obj.getString("field40").getBytes();
            packISO8583.setBit(40, field40, field40.length);
        }


        //Field 41 - Terminal ID
        if (obj.has("field41")) {
            byte field41[] = obj.getString("field41").getBytes();
            packISO8583.setBit(41, field41, field41.length);
        }


        //Field 42 - Merchant ID
        if (obj.has("field42")) {
            byte field42[] = obj.getString("field42").getBytes();
            packISO8583.setBit(42, field42, field42.length);
        }

        if (obj.has("field43")) {
            byte field43[] = obj.getString("field43").getBytes();
            packISO8583.setBit(43, field43, field43.length);
        }

        if (obj.has("field49")) {
            byte field49[] = obj.getString("field49").getBytes();
            packISO8583.setBit(49, field49, field49.length);
        }


        //Field 52 - PIN block, only when longer than 4 characters
        if (obj.has("field52") && obj.getString("field52").length() > 4) {
            byte field52[] = obj.getString("field52").getBytes();
            packISO8583.setBit(52, field52, field52.length);
        }

        //Field 55 - ICC (EMV) data
        if (obj.has("field55")) {
            byte field55[] = obj.getString("field55").getBytes();
            packISO8583.setBit(55, field55, field55.length);
        }

        //Field 56 - read but not set in this message
        if (obj.has("field56")) {
            byte field56[] = obj.getString("field56").getBytes();
        }


        //Field 59
        if (obj.has("field59")) {
            byte field59[] = obj.getString("field59").getBytes();
            packISO8583.setBit(59, field59, field59.length);

        }

        //Field 60
        if (obj.has("field60")) {
            byte field60[] = obj.getString("field60").getBytes();
            packISO8583.setBit(60, field60, field60.length);
        }


        //Field 62 - Custom Field
        if (obj.has("field62")) {
            byte field62[] = obj.getString("field62").getBytes();
            packISO8583.setBit(62, field62, field62.length);

        }

        //Field 90 - Original data elements
        if (obj.has("field90")) {
            byte field90[] = obj.getString("field90").getBytes();
            packISO8583.setBit(90, field90, field90.length);

        }
        //Field 95 - Replacement amounts
        if (obj.has("field95")) {
            byte field95[] = obj.getString("field95").getBytes();
            packISO8583.setBit(95, field95, field95.length);

        }

        //Field 123 - POS data
        byte field123[] = obj.getString("field123").getBytes();
        packISO8583.setBit(123, field123, field123.length);


        if (obj.has("field124")) {
            byte field124[] = obj.getString("field124").getBytes();
            packISO8583.setBit(124, field124, field124.length);
        }

        //Placeholder for the MAC so the bitmap includes field 128
        String field128 = Character.toString((char) 0);
        packISO8583.setBit(128, field128.getBytes(), field128.getBytes().length);

        // sec is a static field shared by every ISO8583 instance, so it is set again before each
        // pack or parse call that follows.
        ISO8583.sec = true;
        byte[] preUnmac = packISO8583.getMacIso();

        //MAC is computed over the message without the trailing 64 bytes
        byte[] unMac = new byte[preUnmac.length - 64];
        System.arraycopy(preUnmac, 0, unMac, 0, preUnmac.length - 64);

        EncDec enc = new EncDec();
        String gotten = null;
        try {
            // Any exception from getMacNibss is rethrown as an unchecked IllegalStateException
            // with the original as its cause, so no message is returned without a MAC.
            gotten = enc.getMacNibss(clrsesskey, unMac);
            Logger.info("MAC: "+gotten);
        } catch (Exception e) {
            throw new IllegalStateException("MAC: " + e, e);
        }

        field128 = gotten;
        // Setting bit 128 again replaces the placeholder, and the length now comes from the byte
        // length of the MAC string.
        packISO8583.setBit(128, field128.getBytes(), field128.getBytes().length);

        ISO8583.sec = true;
        // This second pack is what gets returned. Every field must be set before getMacIso,
        // because a field changed after the MAC would be sent without being covered by it.
        byte[] packData = packISO8583.isotostr();

        //Skip the 2-byte length header
        byte[] getSending = new byte[packData.length - 2];
        System.arraycopy(packData, 2, getSending, 0, packData.length - 2);


        ISO8583.sec = true;
        // A fresh ISO8583 parses the bytes just built, so Utilities.logISOMsgMute gets the message
        // as decoded from its wire form, not the builder's own field values.
        ISO8583 unpackISO8583 = new ISO8583();
        unpackISO8583.strtoiso(getSending);
        // Fresh 128-slot arrays keep entries from an earlier message from carrying over into this
        // one.
        sending = new String[128];
        receiving = new String[128];

        Utilities.logISOMsgMute(unpackISO8583, sending);

        // The header stays in front of the returned bytes; only the copy parsed above dropped it.
        return packData;
    }

    /**
     * Builds the same message as formIso, with three differences. Fields 7, 12 and 13 each read
     * the clock separately, and field 56 is sent unless iso_flavour is "3line". Field 124 is
     * written to Logger.debug, while the MAC is not logged. field0, field11 and field123 are again
     * required.
     */
    public static byte[] formBalanceIso(String ip, JSONObject obj, String clrsesskey) {

        ISO8583 packISO8583 = new ISO8583();
        packISO8583.setMit(obj.getString("field0"));
        packISO8583.clearBit();

        if (obj.has("field2")) {
            byte field2[] = obj.getString("field2").getBytes();
            packISO8583.setBit(2, field2, field2.length);
        }


        if (obj.has("field3")) {
            byte field3[] = obj.getString("field3").getBytes();
            packISO8583.setBit(3, field3, field3.length);
        }

        if (obj.has("field4")) {
            byte field4[] = obj.getString("field4").getBytes();
            packISO8583.setBit(4, field4, field4.length);
        }


        //Field 7 - Transaction date and time (MMDDHHMMSS)
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMddHHmmss");
        // Each of fields 7, 12 and 13 makes its own new Date(), so unlike in formIso the three
        // values come from separate clock readings.
        String datetime = simpleDateFormat.format(new Date());
        byte field7[] = datetime.getBytes();
        packISO8583.setBit(7, field7, field7.length);


        //Field 11 - System Trace Audit Number
        simpleDateFormat = new SimpleDateFormat("HHmmss");
        String time = simpleDateFormat.format(new Date());
        // field11 comes from the input as given, and the HHmmss string above goes to field 12.
        byte[] field11 = obj.getString("field11").getBytes();
        packISO8583.setBit(11, field11, field11.length);


        //Field 12 - Transaction time (HHMMSS)
        byte field12[] = time.getBytes();
        packISO8583.setBit(12, field12, field12.length);


        //Field 13 - Transaction date (MMDD)
        simpleDateFormat = new SimpleDateFormat("MMdd");
        String date = simpleDateFormat.format(new Date());
        byte field13[] = date.getBytes();
        packISO8583.setBit(13, field13, field13.length);


        //14 - Expiration Date
        if (obj.has("field14")) {
            byte field14[] = obj.getString("field14").getBytes();
            packISO8583.setBit(14, field14, field14.length);
        }


        //Field 18 - Merchant type, "5331" when not given
        if (obj.has("field18")) {
            byte field18[] = obj.getString("field18").getBytes();
            packISO8583.setBit(18, field18, field18.length);
        } else {
            byte field18[] = "5331".getBytes();
            packISO8583.setBit(18, field18, field18.length);
        }


        //Field 22 - POS entry mode
        if (obj.has("field22")) {
            byte field22[] = obj.getString("field22").getBytes();
            packISO8583.setBit(22, field22, field22.length);
        }


        //Field 23 - Card sequence number
        if (obj.has("field23")) {
            byte field23[] = obj.getString("field23").getBytes();
            packISO8583.setBit(23, field23, field23.length);
        }


        //Field 25 - POS condition code
        if (obj.has("field25")) {
            byte field25[] = obj.getString("field25").getBytes();
            packISO8583.setBit(25, field25, field25.length);
        }


        //Field 26 - PIN capture code
        if (obj.has("field26")) {
            byte field26[] = obj.getString("field26").getBytes();
            packISO8583.setBit(26, field26, field26.length);
        }

        //Field 28 - Transaction fee
        if (obj.has("field28")) {
            byte field28[] = obj.getString("field28").getBytes();
            packISO8583.setBit(28, field28, field28.length);
        }


        //Field 32 - Acquiring institution
        if (obj.has("field32")) {
            byte field32[] = obj.getString("field32").getBytes();
            packISO8583.setBit(32, field32, field32.length);
        }

        //Field 35 - Track 2 data
        if (obj.has("field35")) {
            byte field35[] = obj.getString("field35").getBytes();
            packISO8583.setBit(35, field35, field35.length);

        }

        //Field 37 - Retrieval reference number
        if (obj.has("field37")) {
            byte field37[] = obj.getString("field37").getBytes();
            packISO8583.setBit(37, field37, field37.length);
        }


        //Field 38 - Approval Code, not sent for 0200 messages
        if (obj.has("field38") && !obj.getString("field0").equals("0200")) {
            byte field38[] = obj.getString("field38").getBytes();
            packISO8583.setBit(38, field38, field38.length);
        }

        if (obj.has("field40")) {
            byte field40[] = obj.getString("field40").getBytes();
            packISO8583.setBit(40, field40, field40.length);
        }


        //41 - Terminal ID
        if (obj.has("field41")) {
            byte field41[] = obj.getString("field41").getBytes();
            packISO8583.setBit(41, field41, field41.length);
        }


        //42 - Merchant ID
        if (obj.has("field42")) {
            byte field42[] = obj.getString("field42").getBytes();
            packISO8583.setBit(42, field42, field42.length);
        }

        if (obj.has("field43")) {
            byte field43[] = obj.getString("field43").getBytes();
            packISO8583.setBit(43, field43, field43.length);
        }


        if (obj.has("field49")) {
            byte field49[] = obj.getString("field49").getBytes();
            packISO8583.setBit(49, field49, field49.length);
        }


        //52 - PIN block, only when longer than 4 characters
        if (obj.has("field52") && obj.getString("field52").length() > 4) {
            byte field52[] = obj.getString("field52").getBytes();
            packISO8583.setBit(52, field52, field52.length);
        }


        //55 - ICC (EMV) data
        if (obj.has("field55")) {
            byte field55[] = obj.getString("field55").getBytes();
            packISO8583.setBit(55, field55, field55.length);
        }


        //56 - terminal key, skipped for the "3line" flavour

        if (obj.has("field56") && !"3line".equals(obj.optString("iso_flavour"))) {
            byte field56[] = obj.getString("field56").getBytes();
            packISO8583.setBit(56, field56, field56.length);
        }


        //Field 59
        if (obj.has("field59")) {
            byte field59[] = obj.getString("field59").getBytes();
            packISO8583.setBit(59, field59, field59.length);

        }

        //Field 60
        if (obj.has("field60")) {
            byte field60[] = obj.getString("field60").getBytes();
            packISO8583.setBit(60, field60, field60.length);
        }


        //Field 62
        if (obj.has("field62")) {
            byte field62[] = obj.getString("field62").getBytes();
            packISO8583.setBit(62, field62, field62.length);

        }

        //Field 90 - Original data elements
        if (obj.has("field90")) {
            byte field90[] = obj.getString("field90").getBytes();
            packISO8583.setBit(90, field90, field90.length);

        }

        //Field 95 - Replacement amounts
        if (obj.has("field95")) {
            byte field95[] = obj.getString("field95").getBytes();
            packISO8583.setBit(95, field95, field95.length);

        }

        //Field 123 - POS Data
        byte field123[] = obj.getString("field123").getBytes();
        packISO8583.setBit(123, field123, field123.length);

        //Field 124
        if (obj.has("field124")) {
            // Logger.debug ignores the ENABLE_LOGGING switch, so the raw field 124 text reaches
            // log4j whenever its debug level is on.
            Logger.debug(obj.getString("field124"));
            byte field124[] = obj.getString("field124").getBytes();
            packISO8583.setBit(124, field124, field124.length);
        }



        //Placeholder for the MAC so the bitmap includes field 128
        String field128 = Character.toString((char) 0);
        packISO8583.setBit(128, field128.getBytes(), field128.getBytes().length);

        ISO8583.sec = true;
        byte[] preUnmac = packISO8583.getMacIso();

        //MAC is computed over the message without the trailing 64 bytes
        byte[] unMac = new byte[preUnmac.length - 64];
        System.arraycopy(preUnmac, 0, unMac, 0, preUnmac.length - 64);

        EncDec enc = new EncDec();
        String gotten = null;
        try {
            // Failures become IllegalStateException, as in formIso, and the MAC goes into gotten
            // without being logged.
            gotten = enc.getMacNibss(clrsesskey, unMac);
        } catch (Exception e) {
            throw new IllegalStateException("MAC: " + e, e);
        }

        field128 = gotten;
        // The MAC replaces the one-byte placeholder before the final pack, so the returned bytes
        // carry it.
        packISO8583.setBit(128, field128.getBytes(), field128.getBytes().length);

        ISO8583.sec = true;
        byte[] packData = packISO8583.isotostr();

        //Skip the 2-byte length header
        byte[] getSending = new byte[packData.length - 2];
        System.arraycopy(packData, 2, getSending, 0, packData.length - 2);


        ISO8583.sec = true;
        ISO8583 unpackISO8583 = new ISO8583();
        unpackISO8583.strtoiso(getSending);
        sending = new String[128];
        receiving = new String[128];

        Utilities.logISOMsgMute(unpackISO8583, sending);

        return packData;
    }


}
