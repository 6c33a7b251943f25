/*
 * Has the purchase response's fields except icc and reversal; balance defaults to null.
 */
package com.aldatec.iswISO.models

data class ISWReversalResponse(
    val resp: String,
    val auth: String?,
    val meaning: String,
    val balance: String? = null
)
