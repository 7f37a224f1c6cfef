package com.jallevan.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jallevan.app.data.EnergyOverview
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.KShape
import com.jallevan.app.ui.components.KCard
import com.jallevan.app.ui.components.KIconBadge
import kotlin.math.min

// Card with the header row (icon, title, adjust action) and the monthly budget progress.
@Composable
private fun EnergyOverviewCard(overview: EnergyOverview, onClick: () -> Unit) {
    KCard(onClick = onClick, elevation = 2.dp, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                KIconBadge(KIcons.Wallet2, size = 34.dp, iconSize = 18.dp)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("ميزانية الكهرباء", style = MaterialTheme.typography.titleSmall)
                    Text("تكلفة تقديرية", color = KColor.Muted, style = MaterialTheme.typography.labelSmall)
                }
                // Clip comes before clickable so the ripple stays rounded. Padding comes after it
                // so the padding also counts as touch area. This action shares the card's onClick.
                Text("ضبط", color = KColor.P600, style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.clip(KShape.Sm).clickable(onClick = onClick).padding(6.dp))
            }
            Spacer(Modifier.height(12.dp))
            val b = overview.budget
            if (b != null) {
                val spent = b.optLong("spent_minor"); val limit = b.optLong("limit_minor")
                // The percent is shown as given rather than computed from spent and limit, so a
                // zero limit needs no guard here.
                val percent = b.optInt("percent")
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Bottom) {
                    Text("${fmtMinor(spent)} / ${fmtMinor(limit)} ${overview.currency}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text("${percent}%", color = KColor.P600, style = MaterialTheme.typography.labelLarge)
                }
                Spacer(Modifier.height(8.dp))
                Box(Modifier.fillMaxWidth().height(8.dp).clip(KShape.Pill).background(KColor.SurfaceSoft)) {
                    // The fill fraction is capped at 1, so overspending still fills only the
                    // track. For example, 45% fills 0.45 of the width, and 135% fills the whole
                    // track.
                    Box(Modifier.fillMaxWidth(min(1f, percent / 100f)).height(8.dp).clip(KShape.Pill)
                        .background(if (percent >= 90) KColor.Danger else if (percent >= 70) KColor.Warn else KColor.P500))
                }
                Spacer(Modifier.height(6.dp))
                // Remaining is read from its own field, not worked out as limit minus spent.
                Text("متبقي: ${fmtMinor(b.optLong("remaining_minor"))} ${overview.currency}", color = KColor.Muted, style = MaterialTheme.typography.labelSmall)
            } else {
                Text("حدّد ميزانية شهرية لتتبع استهلاكك.", color = KColor.Muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
