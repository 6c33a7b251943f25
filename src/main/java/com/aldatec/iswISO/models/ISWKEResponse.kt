/*
 * Only status is required; encryptedZPK, clearZPK, kcv and message default to null.
 */
package com.aldatec.iswISO.models

data class ISWKEResponse(
    val encryptedZPK: String? = null,
    val clearZPK: String? = null,
    val kcv: String? = null,
    val status: Boolean,
    val message: String? = null
)
