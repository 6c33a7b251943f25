/*
 * Bundles a host, port, zmk string and an SSL flag that defaults to false.
 */
package com.aldatec.hydrogen.models

data class HydrogenKEPayload(
    val host: String,
    val port: Int,
    val ssl: Boolean = false,
    val zmk: String
)
