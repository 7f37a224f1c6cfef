/*
 * Statuses a QueueItem can hold while its strip is provisioned.
 */
package com.jallevan.app.ui.screens

enum class QueueStatus { Pending, Joining, Configuring, WaitingClaim, Done, Failed }
