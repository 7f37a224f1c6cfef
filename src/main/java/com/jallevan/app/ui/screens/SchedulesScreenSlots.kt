package com.jallevan.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.jallevan.app.R
import com.jallevan.app.ui.KColor

/**
 * Bottom spacing at the end of the list.
 */
internal val schedulesBottomSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(96.dp)) }

/**
 * Delete label.
 */
internal val scheduleDeleteText: @Composable () -> Unit =
    { Text(stringResource(R.string.delete)) }

/**
 * Delete button label in the danger color.
 */
internal val scheduleDeleteButtonText: @Composable RowScope.() -> Unit =
    {
        Text(
            stringResource(R.string.delete),
            color = KColor.Danger,
        )
    }

/**
 * Close button label.
 */
internal val scheduleCloseButtonText: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.close)) }
