/*
 * Immutable pair of strings, field22 and cvm, with value equality.
 */
package com.aldatec.utils.models

data class CvmField22(
    val field22: String,
    val cvm: String
)
