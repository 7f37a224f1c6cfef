package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Starts a checkout for [planId] with the given billing [cycle] and payment [method].
 *  [payerMobile] is sent only when not blank. Blank URL/reference/expiry fields become null. */
suspend fun Api.checkout(planId: Int, cycle: String, method: String, payerMobile: String? = null): Checkout = withContext(Dispatchers.IO) {
    val body = JSONObject().put("plan_id", planId).put("billing_cycle", cycle).put("method", method)
    // Null, empty or whitespace-only mobile numbers are left out of the request.
    if (!payerMobile.isNullOrBlank()) body.put("payer_mobile", payerMobile)
    val data = Api.data(Api.request("/subscription/checkout", "POST", body))
    // Missing objects become empty, so absent fields read as blank strings instead of throwing.
    val payment = data.optJSONObject("payment") ?: JSONObject()
    val cp = data.optJSONObject("client_payload") ?: JSONObject()
    val paymentData = cp.optJSONObject("payment_data") ?: JSONObject()
    // The method falls back to the requested one when the response omits it.
    Checkout(
        paymentUuid = payment.optString("uuid"),
        method = payment.optString("method", method),
        checkoutUrl = data.optString("checkout_url").ifBlank { null },
        fawryReference = paymentData.optString("referenceNumber").ifBlank { null },
        fawryExpiry = paymentData.optString("paymentExpiry").ifBlank { null },
    )
}
