package com.jallevan.app.ui.screens

/**
 * Shared by AuthScreen and its Auth* handlers.
 */
internal enum class AuthMode { Login, Register, Forgot, Otp, Reset }
