/*
 * Every property defaults to an empty string, so the class can be built with only some fields
 * given.
 */
package com.aldatec.threeline.models

data class KeyExchangeResponse(
    val encmasterkey: String = "",
    val clrmasterkey: String = "",
    val encsesskey: String = "",
    val clrsesskey: String = "",
    val encpinkey: String = "",
    val clrpinkey: String = "",
    val paramdownload: String = "",
    val ip: String = "",
    val tid: String = ""
)
