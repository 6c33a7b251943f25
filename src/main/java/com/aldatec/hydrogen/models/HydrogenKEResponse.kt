/*
 * Carries a required status flag; encryptedZPK, clearZPK, kcv and message are optional and default
 * to null.
 */
package com.aldatec.hydrogen.models

data class HydrogenKEResponse(
    val encryptedZPK: String? = null,
    val clearZPK: String? = null,
    val kcv: String? = null,
    val status: Boolean,
    val message: String? = null
)
