/*
 * Holds one purchase reply, where resp and meaning are required but auth and icc may be null.
 */
package com.aldatec.threeline.models

data class PurchaseResponse(val resp: String, val auth: String?, val icc: String?, val meaning: String)
