package com.jallevan.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jallevan.app.R
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.components.KOutlineButton
import com.jallevan.app.ui.components.KPrimaryButton
import com.jallevan.app.ui.components.KTextButton

/** 타임아웃 시 결정 경로: 재확인 / 재연결 / 도움말. */
@Composable
private fun WaitingTimeoutStep(
    onCheckAgain: () -> Unit,
    onReconnect: () -> Unit,
    onHelp: () -> Unit,
) {
    // Content is top-aligned with a fixed 24dp inset, so the layout does not shift with the
    // parent's height.
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Clip comes before background so the warnSoft fill is drawn as an 80dp circle, not a
        // square.
        Box(
            modifier = Modifier.size(80.dp).clip(CircleShape).background(KColor.warnSoft),
            contentAlignment = Alignment.Center,
        ) {
            // Decorative only, so contentDescription is null; the title text below carries the
            // meaning for screen readers.
            Icon(
                imageVector = KIcons.WifiOff,
                contentDescription = null,
                modifier = Modifier.size(38.dp),
                tint = KColor.warn,
            )
        }
        Spacer(Modifier.height(20.dp))
        Text(
            stringResource(R.string.waiting_timeout_title),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.waiting_timeout_body),
            color = KColor.muted,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(28.dp))
        // Re-checking is the primary action, so it comes first; reconnecting and help are the
        // lesser fallbacks below it.
        KPrimaryButton(stringResource(R.string.check_again), onClick = onCheckAgain, icon = KIcons.Refresh)
        Spacer(Modifier.height(10.dp))
        KOutlineButton(stringResource(R.string.reconnect_wifi), onClick = onReconnect)
        // The text button sits only 4dp below the outline button, closer than the 10dp between the
        // two main actions.
        Spacer(Modifier.height(4.dp))
        KTextButton(stringResource(R.string.need_help), onClick = onHelp)
    }
}
