/*
 * Builds a callback that only stores the schedule in the confirm-delete state, deleting nothing.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Schedule

internal fun confirmDeleteAction(
    schedule: Schedule,
    confirmDeleteState: MutableState<Schedule?>
): () -> Unit = { confirmDeleteState.value = schedule }
