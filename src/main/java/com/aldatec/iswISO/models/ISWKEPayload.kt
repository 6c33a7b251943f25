/*
 * Carries host, port, zmk and an SSL flag that defaults to off.
 */
package com.aldatec.iswISO.models

data class ISWKEPayload(
    val host: String,
    val port: Int,
    val ssl: Boolean = false,
    val zmk: String
)
