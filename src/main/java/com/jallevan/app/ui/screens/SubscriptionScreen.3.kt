package com.jallevan.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jallevan.app.data.Payment
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.components.KCard
import com.jallevan.app.ui.components.KIconBadge

// One card per payment: receipt badge, amount and date, and the payment status.
@Composable
private fun PaymentRow(payment: Payment) {
    KCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Only the exact string "paid" gets the accent badge; any other status, including
            // other casing, falls back to the faint look.
            KIconBadge(
                KIcons.receipt,
                tint = if (payment.status == "paid") KColor.p600 else KColor.faint,
                container = if (payment.status == "paid") KColor.p100 else KColor.surfaceSoft,
                size = 38.dp,
                iconSize = 19.dp,
            )
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives this column all leftover width, keeping the status pinned to the
            // right edge.
            Column(Modifier.weight(1f)) {
                // Amount and date are shown as stored, unformatted.
                Text(payment.amount, style = MaterialTheme.typography.titleSmall)
                Text(payment.createdAt, color = KColor.muted, style = MaterialTheme.typography.labelSmall)
            }
            Text(
                payment.status,
                color = if (payment.status == "paid") KColor.p600 else KColor.muted,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
