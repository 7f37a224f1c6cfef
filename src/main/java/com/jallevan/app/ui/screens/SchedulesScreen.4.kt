package com.jallevan.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jallevan.app.R
import com.jallevan.app.data.Schedule
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.KShape
import com.jallevan.app.ui.TimeFmt
import com.jallevan.app.ui.components.KIconBadge
import com.jallevan.app.ui.components.KSwitch

/** Body of a schedule card: badge, name, target and timing, next run, and toggle/delete controls. */
@Composable
private fun ScheduleCardContent(s: Schedule, onToggle: () -> Unit, onDelete: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        KIconBadge(
            KIcons.schedules, tint = if (s.enabled) KColor.p600 else KColor.faint,
            bg = if (s.enabled) KColor.p100 else KColor.surfaceSoft,
        )
        Spacer(Modifier.width(12.dp))
        // Weight takes all leftover width, keeping the switch and delete controls pinned to the
        // end.
        Column(Modifier.weight(1f)) {
            // Blank or whitespace-only names fall back to a generic title.
            Text(s.name.ifBlank { stringResource(R.string.schedule_title_fallback) },
                style = MaterialTheme.typography.titleSmall)
            // The literal target "all" gets a localized label; any other target is shown raw.
            Text(
                "${s.deviceName} \u00b7 ${if (s.target == "all") stringResource(R.string.schedule_all_outlets) else s.target}",
                style = MaterialTheme.typography.bodySmall, color = KColor.muted,
            )
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(KIcons.clock, null, tint = KColor.p600, modifier = Modifier.size(13.dp))
                Spacer(Modifier.width(4.dp))
                // Only an action of exactly "on" reads as turn on; any other value, including
                // unexpected ones, is labelled turn off.
                Text(
                    "${s.timeLocal} \u00b7 ${recurrenceLabel(s.recurrence)} \u00b7 " +
                        stringResource(if (s.action == "on") R.string.schedule_turn_on else R.string.schedule_turn_off),
                    style = MaterialTheme.typography.labelSmall, color = KColor.p700,
                )
            }
            // The next-run line is left out entirely when nextRunAt is null, rather than showing a
            // placeholder.
            s.nextRunAt?.let {
                Text(stringResource(R.string.schedule_next, TimeFmt.local(it)),
                    style = MaterialTheme.typography.labelSmall, color = KColor.faint)
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            KSwitch(s.enabled, onToggle)
            // Modifier order matters: the top padding sits outside the 30dp tap target, and the
            // inner 5dp padding after clickable leaves a 20dp glyph (30 - 2×5) inside a larger
            // clipped touch area.
            Icon(KIcons.delete, stringResource(R.string.delete), tint = KColor.faint,
                modifier = Modifier.padding(top = 6.dp).size(30.dp)
                    .clip(KShape.sm).clickable { onDelete() }.padding(5.dp))
        }
    }
}
