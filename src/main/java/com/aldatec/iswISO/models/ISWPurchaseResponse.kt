/*
 * resp and meaning are required; reversal is a var, so it can be set after construction.
 */
package com.aldatec.iswISO.models

data class ISWPurchaseResponse(
    val resp: String,
    val auth: String?,
    val icc: String?,
    val meaning: String,
    var reversal: ISWReversalResponse? = null,
    val balance: String? = null
)
