package com.jallevan.app.ui.screens

import com.jallevan.app.mttl.FoundStrip

/**
 * Represents one auto-provision job.
 */
data class QueueItem(
    val strip: FoundStrip,
    val status: QueueStatus = QueueStatus.Pending,
    val deviceUuid: String? = null,
)
