package com.jallevan.app.ui.screens

/**
 * hours is nullable, so an option may carry no hour count; labelRes holds a resource id.
 */
private data class DurationOption(
    val hours: Int?,
    val labelRes: Int,
)
