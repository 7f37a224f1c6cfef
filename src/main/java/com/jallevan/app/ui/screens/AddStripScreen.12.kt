package com.jallevan.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jallevan.app.R
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.KShape
import com.jallevan.app.ui.components.KCard
import com.jallevan.app.ui.components.KPrimaryButton
import com.jallevan.app.ui.components.KTextButton

// Draws the run queue: its progress bar, the count text, and one card per queue item with its
// status, plus the retry and finish buttons.
@Composable
private fun QueueRunStep(
    list: List<QueueItem>,
    onRetryItem: (Int) -> Unit,
    onFinish: () -> Unit,
) {
    // Only Done items count, so a Failed item keeps the bar below full until a retry succeeds.
    val done = list.count { it.status == QueueStatus.Done }
    // An empty queue would divide 0 by 0 and give NaN, so it shows 0 instead; 3 of 4 done gives
    // 0.75.
    val progress = if (list.isEmpty()) 0f else done.toFloat() / list.size.toFloat()
    Text(stringResource(R.string.queue_title), style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(6.dp))
    Text(stringResource(R.string.queue_counter, done, list.size), color = KColor.muted, style = MaterialTheme.typography.bodySmall)
    Spacer(Modifier.height(12.dp))
    LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth().height(6.dp).clip(KShape.pill), color = KColor.p500, trackColor = KColor.p100, strokeCap = StrokeCap.Round)
    Spacer(Modifier.height(18.dp))
    list.forEachIndexed { idx, item ->
        KCard(Modifier.fillMaxWidth().padding(vertical = 4.dp), pressed = item.status == QueueStatus.Done) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Pending shows an empty ring, while WaitingClaim, Joining and Configuring all
                // fall to the spinner.
                when (item.status) {
                    QueueStatus.Done -> Icon(KIcons.checkCircle, null, Modifier.size(22.dp), tint = KColor.p500)
                    QueueStatus.Failed -> Icon(KIcons.error, null, Modifier.size(22.dp), tint = KColor.danger)
                    QueueStatus.Pending -> Box(Modifier.size(22.dp).clip(CircleShape).background(KColor.surface).border(2.dp, KColor.border, CircleShape))
                    else -> CircularProgressIndicator(Modifier.size(20.dp), color = KColor.p600, strokeWidth = 2.dp)
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // A suffix shorter than five characters is shown whole.
                    Text(stringResource(R.string.strip_label, item.strip.suffix.takeLast(5)), style = MaterialTheme.typography.titleSmall)
                    // This when has no else branch, so a new QueueStatus value will not compile
                    // until it gets its own string.
                    val sub = when (item.status) {
                        QueueStatus.Done -> R.string.queue_done
                        QueueStatus.Failed -> R.string.queue_failed
                        QueueStatus.WaitingClaim -> R.string.queue_waiting
                        QueueStatus.Joining -> R.string.queue_joining
                        QueueStatus.Configuring -> R.string.queue_configuring
                        QueueStatus.Pending -> R.string.queue_pending
                    }
                    Text(stringResource(sub), color = if (item.status == QueueStatus.Failed) KColor.danger else KColor.muted, style = MaterialTheme.typography.bodySmall)
                }
                if (item.status == QueueStatus.Failed) {
                    // The callback gets the position in this list, so the caller must index the
                    // same list order.
                    KTextButton(stringResource(R.string.retry), onClick = { onRetryItem(idx) })
                }
            }
        }
    }
    Spacer(Modifier.height(18.dp))
    // The finish button appears only once no item is still being set up.
    val active = list.any { it.status == QueueStatus.Joining || it.status == QueueStatus.Configuring || it.status == QueueStatus.WaitingClaim }
    // Pending and Failed items do not block the button, and an empty queue shows it at once.
    if (!active) {
        KPrimaryButton(stringResource(R.string.finish), onFinish)
    }
}
