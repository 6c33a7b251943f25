/*
 * Holds one card purchase request as an immutable record of amounts, card and cryptogram values,
 * PIN data, and terminal and device details. Every field is a string, so the caller must format
 * and pad each value before building the record, because the class does no checking of its own.
 */
package com.aldatec.bluesalt.models

/**
 * Fields with defaults may be left out when constructing. Only ksn, pinBlock and pinType are
 * nullable, and ksn and pinBlock have no default, so callers must always pass them, even as null.
 * copy() changes single fields and keeps the rest.
 */
data class PurchasePayload(
    val AmountAuthorized: String,
    val AmountOther: String = "000000000000",
    val ApplicationInterchangeProfile: String,
    val Cryptogram: String,
    val CryptogramInformationData: String,
    val CvmResults: String,
    val DedicatedFileName: String,
    val TerminalCapabilities: String,
    val TerminalCountryCode: String,
    val TerminalName: String,
    val TerminalType: String,
    val TerminalVerificationResult: String,
    val TransactionCurrencyCode: String,
    val TransactionDate: String,
    val TransactionType: String,
    val UnpredictableNumber: String,
    val atc: String,
    val batteryInformation: String = "100",
    val currency: String = "NGN",
    val currencyCode: String = "0566",
    val device: String,
    val deviceOs: String = "Any",
    val expiryMonth: String,
    val expiryYear: String,
    val fromAccount: String,
    val cardSequenceNumber: String,
    val iad: String,
    val ksn: String?,
    val pinBlock: String?,
    val languageInfo: String = "EN",
    val minorAmount: String,
    val pan: String,
    val pinType: String? = "Dupkt",
    val posConditionCode: String,
    val posDataCode: String,
    val posGeoCode: String = "00234000000000566",
    val posEntryMode: String,
    val printerStatus: String = "1",
    val serialNumber: String,
    val stan: String,
    val terminalId: String,
    val track2: String
)
