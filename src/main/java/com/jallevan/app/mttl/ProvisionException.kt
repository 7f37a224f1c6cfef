/*
 * Exception that carries a failure code string alongside its message.
 */
package com.jallevan.app.mttl

class ProvisionException(val failureCode: String, message: String) : Exception(message)
