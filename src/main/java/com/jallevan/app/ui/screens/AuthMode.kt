package com.jallevan.app.ui.screens

/**
 * Private, so visible only within this file.
 */
private enum class AuthMode { Login, Register, Forgot, Otp, Reset }
