package com.jallevan.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.jallevan.app.R
import com.jallevan.app.ui.KColor

/**
 * Revoke button label in the danger color.
 */
internal val shareRevokeButtonText: @Composable RowScope.() -> Unit =
    {
        Text(
            text = stringResource(R.string.share_revoke),
            color = KColor.Danger,
        )
    }
