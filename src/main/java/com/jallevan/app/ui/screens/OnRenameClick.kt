/*
 * Builds a click handler that stores the given outlet as the rename target.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.OutletState

fun onRenameClick(outlet: OutletState, renameTarget: MutableState<OutletState?>): () -> Unit =
  { renameTarget.value = outlet }
