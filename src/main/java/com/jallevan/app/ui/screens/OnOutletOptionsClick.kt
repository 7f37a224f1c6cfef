/*
 * Builds a click handler that stores the given outlet as the options target.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.OutletState

fun onOutletOptionsClick(outlet: OutletState, outletOptions: MutableState<OutletState?>): () -> Unit =
  { outletOptions.value = outlet }
