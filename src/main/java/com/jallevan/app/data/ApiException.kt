package com.jallevan.app.data

/** A non-2xx API answer: the error envelope's code and message. */
class ApiException(val code: String, message: String) : Exception(message)
