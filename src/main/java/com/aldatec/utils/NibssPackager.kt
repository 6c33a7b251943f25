/*
 * Sets up a jPOS ISO 8583 packager that turns messages into text and back, using one format object
 * per field number. The init block fills a 129-slot array, where the index is the field number: 0
 * is the message type and 1 is the bitmap. It then registers the array with ISOBasePackager
 * through setFieldPackager. After that, pack and unpack in the base class walk the bitmap and use
 * these entries field by field. initFields repeats the registration with the same array.
 */
package com.aldatec.utils

import org.jpos.iso.IFA_AMOUNT
import org.jpos.iso.IFA_BINARY
import org.jpos.iso.IFA_BITMAP
import org.jpos.iso.IFA_LLCHAR
import org.jpos.iso.IFA_LLLCHAR
import org.jpos.iso.IFA_LLNUM
import org.jpos.iso.IFA_NUMERIC
import org.jpos.iso.IF_CHAR
import org.jpos.iso.ISOBasePackager
import org.jpos.iso.ISOFieldPackager

class NibssPackager : ISOBasePackager() {

    /**
     * Holds the field formats that the base packager is given. It is a member so that initFields
     * can register the same array again.
     */
    protected lateinit var fld: Array<ISOFieldPackager?>

    init {
        // 129 slots cover index 0 (the message type) through field 128, so each field number can
        // be used as its index with no offset.
        fld = arrayOfNulls(129)
        // The message type is packed as exactly 4 ASCII digits, for example "0200".
        fld[0] = IFA_NUMERIC(4, "MESSAGE TYPE INDICATOR")
        // The primary bitmap is written as 16 hex characters, which give 64 bits. The base
        // packager reads it to decide which of the later entries appear in a message.
        fld[1] = IFA_BITMAP(16, "BIT MAP")
        // LLNUM adds a 2-digit length before the digits and allows up to 19 digits. A 16-digit PAN
        // is sent as "16" followed by the digits.
        fld[2] = IFA_LLNUM(19, "PAN - PRIMARY ACCOUNT NUMBER")
        fld[3] = IFA_NUMERIC(6, "PROCESSING CODE")
        // Fixed-length numeric fields are padded on the left with zeros to the stated width. An
        // amount of 1500 in 12 digits becomes "000000001500".
        fld[4] = IFA_NUMERIC(12, "AMOUNT, TRANSACTION")
        fld[5] = IFA_NUMERIC(12, "AMOUNT, SETTLEMENT")
        fld[6] = IFA_NUMERIC(12, "AMOUNT, CARDHOLDER BILLING")
        // The IFA_AMOUNT fields carry a C or D sign character before the digits, inside the stated
        // length.
        fld[7] = IFA_NUMERIC(10, "TRANSMISSION DATE AND TIME")
        fld[8] = IFA_NUMERIC(8, "AMOUNT, CARDHOLDER BILLING FEE")
        fld[9] = IFA_NUMERIC(8, "CONVERSION RATE, SETTLEMENT")
        fld[10] = IFA_NUMERIC(8, "CONVERSION RATE, CARDHOLDER BILLING")
        fld[11] = IFA_NUMERIC(6, "SYSTEM TRACE AUDIT NUMBER")
        fld[12] = IFA_NUMERIC(6, "TIME, LOCAL TRANSACTION")
        fld[13] = IFA_NUMERIC(4, "DATE, LOCAL TRANSACTION")
        // Track 2 is length-prefixed numeric data with at most 38 characters. It follows the same
        // 2-digit length rule as the PAN.
        fld[14] = IFA_NUMERIC(4, "DATE, EXPIRATION")
        // LLLCHAR uses a 3-digit length prefix. Track 3 is limited to 104 characters, so a
        // 90-character value is sent as "090" followed by the text.
        fld[15] = IFA_NUMERIC(4, "DATE, SETTLEMENT")
        // IF_CHAR fields have a fixed width. Shorter text is padded with trailing spaces so that
        // the next field starts at the expected offset.
        fld[16] = IFA_NUMERIC(4, "DATE, CONVERSION")
        fld[17] = IFA_NUMERIC(4, "DATE, CAPTURE")
        // This is the two-character response code. Its values are the keys that ResponseMeaning
        // looks up.
        fld[18] = IFA_NUMERIC(4, "MERCHANTS TYPE")
        fld[19] = IFA_NUMERIC(3, "ACQUIRING INSTITUTION COUNTRY CODE")
        fld[20] = IFA_NUMERIC(3, "PAN EXTENDED COUNTRY CODE")
        fld[21] = IFA_NUMERIC(3, "FORWARDING INSTITUTION COUNTRY CODE")
        fld[22] = IFA_NUMERIC(3, "POINT OF SERVICE ENTRY MODE")
        fld[23] = IFA_NUMERIC(3, "CARD SEQUENCE NUMBER")
        fld[24] = IFA_NUMERIC(3, "NETWORK INTERNATIONAL IDENTIFIEER")
        // Fields allowed 999 characters use the largest length a 3-digit prefix can hold.
        fld[25] = IFA_NUMERIC(2, "POINT OF SERVICE CONDITION CODE")
        fld[26] = IFA_NUMERIC(2, "POINT OF SERVICE PIN CAPTURE CODE")
        fld[27] = IFA_NUMERIC(1, "AUTHORIZATION IDENTIFICATION RESP LEN")
        fld[28] = IFA_AMOUNT(9, "AMOUNT, TRANSACTION FEE")
        fld[29] = IFA_AMOUNT(9, "AMOUNT, SETTLEMENT FEE")
        fld[30] = IFA_AMOUNT(9, "AMOUNT, TRANSACTION PROCESSING FEE")
        fld[31] = IFA_AMOUNT(9, "AMOUNT, SETTLEMENT PROCESSING FEE")
        fld[32] = IFA_LLNUM(11, "ACQUIRING INSTITUTION IDENT CODE")
        fld[33] = IFA_LLNUM(11, "FORWARDING INSTITUTION IDENT CODE")
        fld[34] = IFA_LLCHAR(28, "PAN EXTENDED")
        fld[35] = IFA_LLNUM(38, "TRACK 2 DATA")
        fld[36] = IFA_LLLCHAR(104, "TRACK 3 DATA")
        fld[37] = IF_CHAR(12, "RETRIEVAL REFERENCE NUMBER")
        fld[38] = IF_CHAR(6, "AUTHORIZATION IDENTIFICATION RESPONSE")
        fld[39] = IF_CHAR(2, "RESPONSE CODE")
        fld[40] = IF_CHAR(3, "SERVICE RESTRICTION CODE")
        fld[41] = IF_CHAR(8, "CARD ACCEPTOR TERMINAL IDENTIFICACION")
        fld[42] = IF_CHAR(15, "CARD ACCEPTOR IDENTIFICATION CODE")
        // Field 64 is fixed at 64 characters, the same width as field 128.
        fld[43] = IF_CHAR(40, "CARD ACCEPTOR NAME/LOCATION")
        fld[44] = IFA_LLCHAR(25, "ADITIONAL RESPONSE DATA")
        fld[45] = IFA_LLCHAR(76, "TRACK 1 DATA")
        fld[46] = IFA_LLLCHAR(999, "ADITIONAL DATA - ISO")
        fld[47] = IFA_LLLCHAR(999, "ADITIONAL DATA - NATIONAL")
        fld[48] = IFA_LLLCHAR(999, "ADITIONAL DATA - PRIVATE")
        fld[49] = IF_CHAR(3, "CURRENCY CODE, TRANSACTION")
        fld[50] = IF_CHAR(3, "CURRENCY CODE, SETTLEMENT")
        fld[51] = IF_CHAR(3, "CURRENCY CODE, CARDHOLDER BILLING")
        fld[52] = IF_CHAR(16, "PIN DATA")
        fld[53] = IF_CHAR(96, "SECURITY RELATED CONTROL INFORMATION")
        fld[54] = IFA_LLLCHAR(120, "ADDITIONAL AMOUNTS")
        fld[55] = IFA_LLLCHAR(999, "RESERVED ISO")
        fld[56] = IFA_LLLCHAR(999, "RESERVED ISO")
        fld[57] = IFA_LLLCHAR(999, "RESERVED NATIONAL")
        fld[58] = IFA_LLLCHAR(999, "RESERVED NATIONAL")
        fld[59] = IFA_LLLCHAR(999, "RESERVED NATIONAL")
        fld[60] = IFA_LLLCHAR(999, "RESERVED PRIVATE")
        fld[61] = IFA_LLLCHAR(999, "RESERVED PRIVATE")
        fld[62] = IFA_LLLCHAR(999, "RESERVED PRIVATE")
        fld[63] = IFA_LLLCHAR(999, "RESERVED PRIVATE")
        fld[64] = IF_CHAR(64, "MESSAGE AUTHENTICATION CODE FIELD")
        fld[65] = IFA_BINARY(1, "BITMAP, EXTENDED")
        fld[66] = IFA_NUMERIC(1, "SETTLEMENT CODE")
        fld[67] = IFA_NUMERIC(2, "EXTENDED PAYMENT CODE")
        fld[68] = IFA_NUMERIC(3, "RECEIVING INSTITUTION COUNTRY CODE")
        // Original data elements is a single fixed 42-digit numeric block, with no length prefix.
        fld[69] = IFA_NUMERIC(3, "SETTLEMENT INSTITUTION COUNTRY CODE")
        fld[70] = IFA_NUMERIC(3, "NETWORK MANAGEMENT INFORMATION CODE")
        fld[71] = IFA_NUMERIC(4, "MESSAGE NUMBER")
        fld[72] = IFA_NUMERIC(4, "MESSAGE NUMBER LAST")
        fld[73] = IFA_NUMERIC(6, "DATE ACTION")
        fld[74] = IFA_NUMERIC(10, "CREDITS NUMBER")
        fld[75] = IFA_NUMERIC(10, "CREDITS REVERSAL NUMBER")
        fld[76] = IFA_NUMERIC(10, "DEBITS NUMBER")
        fld[77] = IFA_NUMERIC(10, "DEBITS REVERSAL NUMBER")
        // The institution identification codes for fields 32, 33, 99 and 100 are all
        // length-prefixed numerics of up to 11 digits.
        fld[78] = IFA_NUMERIC(10, "TRANSFER NUMBER")
        fld[79] = IFA_NUMERIC(10, "TRANSFER REVERSAL NUMBER")
        fld[80] = IFA_NUMERIC(10, "INQUIRIES NUMBER")
        fld[81] = IFA_NUMERIC(10, "AUTHORIZATION NUMBER")
        fld[82] = IFA_NUMERIC(12, "CREDITS, PROCESSING FEE AMOUNT")
        fld[83] = IFA_NUMERIC(12, "CREDITS, TRANSACTION FEE AMOUNT")
        fld[84] = IFA_NUMERIC(12, "DEBITS, PROCESSING FEE AMOUNT")
        fld[85] = IFA_NUMERIC(12, "DEBITS, TRANSACTION FEE AMOUNT")
        fld[86] = IFA_NUMERIC(16, "CREDITS, AMOUNT")
        fld[87] = IFA_NUMERIC(16, "CREDITS, REVERSAL AMOUNT")
        fld[88] = IFA_NUMERIC(16, "DEBITS, AMOUNT")
        fld[89] = IFA_NUMERIC(16, "DEBITS, REVERSAL AMOUNT")
        fld[90] = IFA_NUMERIC(42, "ORIGINAL DATA ELEMENTS")
        fld[91] = IF_CHAR(1, "FILE UPDATE CODE")
        fld[92] = IF_CHAR(2, "FILE SECURITY CODE")
        fld[93] = IF_CHAR(6, "RESPONSE INDICATOR")
        fld[94] = IF_CHAR(7, "SERVICE INDICATOR")
        fld[95] = IF_CHAR(42, "REPLACEMENT AMOUNTS")
        fld[96] = IFA_BINARY(16, "MESSAGE SECURITY CODE")
        fld[97] = IFA_AMOUNT(17, "AMOUNT, NET SETTLEMENT")
        fld[98] = IF_CHAR(25, "PAYEE")
        fld[99] = IFA_LLNUM(11, "SETTLEMENT INSTITUTION IDENT CODE")
        fld[100] = IFA_LLNUM(11, "RECEIVING INSTITUTION IDENT CODE")
        fld[101] = IFA_LLCHAR(17, "FILE NAME")
        fld[102] = IFA_LLCHAR(28, "ACCOUNT IDENTIFICATION 1")
        fld[103] = IFA_LLCHAR(28, "ACCOUNT IDENTIFICATION 2")
        fld[104] = IFA_LLLCHAR(100, "TRANSACTION DESCRIPTION")
        fld[105] = IFA_LLLCHAR(999, "RESERVED ISO USE")
        fld[106] = IFA_LLLCHAR(999, "RESERVED ISO USE")
        fld[107] = IFA_LLLCHAR(999, "RESERVED ISO USE")
        fld[108] = IFA_LLLCHAR(999, "RESERVED ISO USE")
        fld[109] = IFA_LLLCHAR(999, "RESERVED ISO USE")
        fld[110] = IFA_LLLCHAR(999, "RESERVED ISO USE")
        fld[111] = IFA_LLLCHAR(999, "RESERVED ISO USE")
        fld[112] = IFA_LLLCHAR(999, "RESERVED NATIONAL USE")
        fld[113] = IFA_LLLCHAR(999, "RESERVED NATIONAL USE")
        fld[114] = IFA_LLLCHAR(999, "RESERVED NATIONAL USE")
        fld[115] = IFA_LLLCHAR(999, "RESERVED NATIONAL USE")
        fld[116] = IFA_LLLCHAR(999, "RESERVED NATIONAL USE")
        fld[117] = IFA_LLLCHAR(999, "RESERVED NATIONAL USE")
        fld[118] = IFA_LLLCHAR(999, "RESERVED NATIONAL USE")
        fld[119] = IFA_LLLCHAR(999, "RESERVED NATIONAL USE")
        fld[120] = IFA_LLLCHAR(999, "RESERVED PRIVATE USE")
        fld[121] = IFA_LLLCHAR(999, "RESERVED PRIVATE USE")
        fld[122] = IFA_LLLCHAR(999, "RESERVED PRIVATE USE")
        fld[123] = IFA_LLLCHAR(999, "RESERVED PRIVATE USE")
        fld[124] = IFA_LLLCHAR(999, "RESERVED PRIVATE USE")
        fld[125] = IFA_LLLCHAR(999, "RESERVED PRIVATE USE")
        fld[126] = IFA_LLLCHAR(999, "RESERVED PRIVATE USE")
        fld[127] = IFA_LLLCHAR(999, "RESERVED PRIVATE USE")
        fld[128] = IF_CHAR(64, "MAC 2")
        // Registering the table here means that a new NibssPackager can pack and unpack straight
        // away, with no further calls.
        setFieldPackager(fld)
    }

    /**
     * Registers the current contents of fld again, repeating the last step of init. Any entries
     * changed after construction go through the same setFieldPackager call.
     */
    fun initFields() {
        setFieldPackager(fld)
    }
}
