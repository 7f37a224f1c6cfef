package com.jallevan.app.ui.screens

import android.content.SharedPreferences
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jallevan.app.R
import com.jallevan.app.mttl.FoundStrip
import com.jallevan.app.mttl.MTTLProvisioningManager
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.components.KCard
import com.jallevan.app.ui.components.KPrimaryButton
import kotlinx.coroutines.launch

@Composable
internal fun AddStripScreen(
    manager: MTTLProvisioningManager,
    preferences: SharedPreferences,
) {
    // Coroutines launched from this scope are cancelled when AddStripScreen leaves the
    // composition, including a queue join still in progress.
    val scope = rememberCoroutineScope()

    // Stable Compose state for the selection sheet and queue
    val showSel = remember { mutableStateOf(false) }
    // remember keeps these values across recompositions but not across configuration changes or
    // leaving the composition.
    val queue = remember { mutableStateOf(emptyList<QueueItem>()) }

    // One strip is joined directly; several are queued and joined in the background.
    fun confirmSelection(
        selected: List<FoundStrip>,
    ) {
        // Only exactly one strip is joined directly; an empty selection also takes the else branch
        // and sets the queue to an empty list.
        if (selected.size == 1) {
            joinStrip(selected.first())
        } else {
            // The queue is replaced, not appended to, and it is set before joinQueue is launched,
            // so the new list is already in place when the coroutine starts.
            queue.value = selected.map { QueueItem(it) }
            scope.launch {
                joinQueue()
            }
        }
    }
}

@Composable
private fun dismissButtonContent(showSel: MutableState<Boolean>) {
    // Cancel only hides the sheet; it does not confirm the selection or change the queue.
    TextButton(onClick = { showSel.value = false }) {
        Text(stringResource(R.string.cancel))
    }
}

@Composable
private fun ReadyStep(
    handoffActive: Boolean,
    onCode: (String) -> Unit,
    onReady: () -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    // The code lives here rather than inside the card, so typed text survives collapsing and
    // reopening the entry card.
    var code by remember { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Round badge with the Wi-Fi icon
        Box(
            modifier = Modifier
                .size(110.dp)
                .clip(CircleShape)
                .background(KColor.P100),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is decorative, so accessibility services skip it; the title below carries
            // the meaning.
            Icon(
                KIcons.wifi,
                contentDescription = null,
                modifier = Modifier.size(52.dp),
                tint = KColor.P600,
            )
        }
        Spacer(Modifier.height(24.dp))
        Text(
            stringResource(R.string.ready_title),
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            stringResource(R.string.ready_body),
            style = MaterialTheme.typography.bodyMedium,
            color = KColor.muted,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(18.dp))
        KCard {
            com.jallevan.app.ui.components.RowBullets()
        }
        Spacer(Modifier.height(28.dp))
        KPrimaryButton(
            stringResource(R.string.ready_button),
            icon = KIcons.search,
            onClick = onReady,
        )
        // Once the handoff is active a linked confirmation is shown;
        // otherwise a toggle opens the manual code entry card.
        if (handoffActive) {
            Spacer(Modifier.height(14.dp))
            Text(
                stringResource(R.string.handoff_linked),
                style = MaterialTheme.typography.bodySmall,
                color = KColor.P700,
                textAlign = TextAlign.Center,
            )
        } else {
            Spacer(Modifier.height(14.dp))
            TextButton(onClick = { expanded = !expanded }) {
                Text(
                    stringResource(R.string.enter_code),
                    color = KColor.P600,
                    fontWeight = FontWeight.Bold,
                )
            }
            if (expanded) {
                KCard {
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(10.dp))
                    KPrimaryButton(
                        stringResource(R.string.enter_code),
                        onClick = { onCode(code) },
                    )
                }
            }
        }
    }
}
