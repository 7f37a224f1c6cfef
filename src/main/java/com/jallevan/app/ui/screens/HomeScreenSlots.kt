/*
 * Holds composable lambdas for the home screen's lazy list: a section title, a loading placeholder
 * and a bottom spacer. Each is typed as a LazyItemScope extension, so it can be passed directly as
 * the content of a lazy list item.
 */
package com.jallevan.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.jallevan.app.R
import com.jallevan.app.ui.components.KSectionTitle
import com.jallevan.app.ui.components.KSkeletonCard

/**
 * Section title for the device list.
 */
internal val homeDevicesTitle: @Composable LazyItemScope.() -> Unit = { KSectionTitle(stringResource(R.string.my_devices)) }

/**
 * Loading placeholder of two skeleton cards.
 */
internal val homeDevicesSkeleton: @Composable LazyItemScope.() -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Column's spacedBy(12.dp) puts 12 dp between these two cards, so the placeholder is two
        // card heights plus 12 dp tall.
        KSkeletonCard()
        KSkeletonCard()
    }
}

/**
 * Bottom spacing at the end of the list.
 */
internal val homeBottomSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(96.dp)) }
