/*
 * Adapts a plain callback into the DisposableEffectResult that Compose calls on dispose.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult

internal class OnDisposeEffect(private val onDispose: () -> Unit) : DisposableEffectResult { override fun dispose() { onDispose() } }
