/*
 * Names three choices, All, Online and Offline, with no data attached.
 */
package com.jallevan.app.ui.screens

enum class Filter { All, Online, Offline }
