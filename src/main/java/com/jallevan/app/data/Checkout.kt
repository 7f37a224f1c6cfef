package com.jallevan.app.data

/** A checkout the backend created to start a payment. */
data class Checkout(
    val paymentUuid: String,
    val method: String,
    /** Browser URL to open for the payment, if any. */
    val checkoutUrl: String?,
    /** Fawry payment reference, if any. */
    val fawryReference: String?,
    val fawryExpiry: String?,
)
