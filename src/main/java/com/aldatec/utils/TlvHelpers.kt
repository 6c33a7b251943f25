/*
 * Decodes a hex string of TLV data with jPOS TLVList and copies a fixed set of tag values into a
 * ParsedTlv. parseTlv first turns the hex into bytes with hexStringToByteArray, then unpacks them.
 * It reads each tag through getVal, so a tag that is absent becomes an empty string rather than
 * null.
 */
package com.aldatec.utils

import com.aldatec.utils.models.ParsedTlv
import org.jpos.tlv.TLVList

object TlvHelpers {

    fun parseTlv(tlv: String): ParsedTlv {
        val list = TLVList()
        val tlvString = hexStringToByteArray(tlv)
        list.unpack(tlvString)
        val aip = getVal(list, "82")
        val tvr = getVal(list, "95")
        val transType = getVal(list, "9C")
        val iad = getVal(list, "9F10")
        val cryptogram = getVal(list, "9F26")
        val cryptogramId = getVal(list, "9F27")
        val terminalCapability = getVal(list, "9F33")
        val cvm = getVal(list, "9F34")
        // Fixed at "00" rather than read from the unpacked data.
        val terminalType = "00"
        val appTransCounter = getVal(list, "9F36")
        val unpredictableNumber = getVal(list, "9F37")
        val transSeqCounter = getVal(list, "9F41")
        val currency = getVal(list, "5F2A")
        val amountAuthorized = getVal(list, "9F02")
        val amountOther = getVal(list, "9F03")
        val transDate = getVal(list, "9A")

        // Arguments are positional, so their order must match the ParsedTlv constructor exactly.
        return ParsedTlv(
            aip,
            tvr,
            transType,
            iad,
            cryptogram,
            cryptogramId,
            terminalCapability,
            cvm,
            terminalType,
            appTransCounter,
            unpredictableNumber,
            transSeqCounter,
            currency,
            amountAuthorized,
            amountOther,
            transDate,
        )
    }


    fun hexStringToByteArray(hexString: String): ByteArray {
        // Each pair of characters becomes one byte, so "9F02" gives 0x9F and 0x02. An odd-length
        // input leaves a final single digit, so "ABC" gives 0xAB and 0x0C. A non-hex character
        // throws NumberFormatException.
        return hexString.chunked(2).map { it.uppercase().toInt(16).toByte() }.toByteArray()
    }

    fun byteArrayToHexString(byteArray: ByteArray): String {
        // A negative byte still prints as two digits, so -97 gives "9F".
        return byteArray.joinToString("") { "%02X".format(it) }
    }

    // Tags are given in hex; a missing tag yields an empty string.
    private fun getVal(message: TLVList, tag: String): String {
        return message.getString(tag.toInt(16)) ?: ""

    }

}
