/*
 * Fixed set of four tabs, ordered as declared.
 */
package com.jallevan.app.ui

enum class Tab { Home, Devices, Schedules, Account }
