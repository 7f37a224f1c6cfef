package com.jallevan.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.jallevan.app.R
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons

/**
 * Delete icon.
 */
internal val notificationDeleteIcon: @Composable () -> Unit =
    {
        Icon(
            imageVector = KIcons.Delete,
            contentDescription = stringResource(R.string.delete),
            modifier = Modifier.size(20.dp),
            tint = KColor.Faint,
        )
    }

/**
 * Bottom spacing at the end of the list.
 */
internal val notificationsBottomSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }
