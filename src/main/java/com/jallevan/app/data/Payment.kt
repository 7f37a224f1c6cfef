/*
 * Holds one payment as an immutable value. Amount and createdAt are strings, and method can be
 * omitted when constructing one.
 */
package com.jallevan.app.data

data class Payment(
    val uuid: String,
    val amount: String,
    val status: String,
    val createdAt: String,
    val method: String = ""
)
