/*
 * Holds resp, meaning and nullable auth, and is the type of a purchase response's reversal field.
 */
package com.aldatec.hydrogen.models

data class HydrogenReversalResponse (
    val resp: String,
    val auth: String?,
    val meaning: String,
)
