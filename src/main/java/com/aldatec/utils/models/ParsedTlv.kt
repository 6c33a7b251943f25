/*
 * Holds the tag values parseTlv extracts as hex strings, with missing tags stored as empty
 * strings.
 */
package com.aldatec.utils.models

/**
 * Field order must match parseTlv's positional call.
 */
data class ParsedTlv(

    val aip: String,
    val tvr: String,
    val transType: String,
    val iad: String,
    val cryptogram: String,
    val cryptogramID: String,
    val terminalCapability: String,
    val cvm: String,
    val terminalType: String,
    val appTransCounter: String,
    val unpredictableNumber: String,
    val transSeqCounter: String,
    val currency: String,
    val amountAuthorized: String,
    val amountOther: String,
    val transDate: String?
)
