/*
 * Holds resp, meaning and nullable auth and icc; reversal is a var, so it stays null until
 * assigned after construction.
 */
package com.aldatec.hydrogen.models

data class HydrogenPurchaseResponse(
    val resp: String,
    val auth: String?,
    val icc: String?,
    val meaning: String,
    var reversal: HydrogenReversalResponse? = null
)
