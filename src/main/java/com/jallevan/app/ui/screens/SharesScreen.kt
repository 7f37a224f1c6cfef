package com.jallevan.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jallevan.app.R
import com.jallevan.app.data.Api
import com.jallevan.app.data.DeviceShare
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.KSpace
import com.jallevan.app.ui.components.KCard
import com.jallevan.app.ui.components.KEmptyState
import com.jallevan.app.ui.components.KErrorState
import com.jallevan.app.ui.components.KIconBadge
import com.jallevan.app.ui.components.KOutlineButton
import com.jallevan.app.ui.components.KPrimaryButton
import com.jallevan.app.ui.components.KPullToRefresh
import com.jallevan.app.ui.components.KSectionTitle
import com.jallevan.app.ui.components.KSkeletonCard
import com.jallevan.app.ui.components.KTopBar
import kotlinx.coroutines.launch

/** Fetch the invitations shared with me. A failure keeps the list and raises the error flag. */
internal suspend fun reload(shares: MutableState<List<DeviceShare>>, error: MutableState<Boolean>) {
    try {
        shares.value = Api.myShares()
        error.value = false
    } catch (e: Exception) {
        error.value = true
    }
}

/** Devices shared with me: pending invitations (accept / decline) and the shares already held. */
@Composable
fun SharesScreen(onBack: () -> Unit) {
    val shares = remember { mutableStateOf<List<DeviceShare>>(emptyList()) }
    val error = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf<Int?>(null) }
    // True from the start: the first load runs as a refresh, so the skeleton shows until it ends.
    val refreshing = remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) { refreshShares(refreshing, shares, error) }

    Column(Modifier.fillMaxSize()) {
        KTopBar(stringResource(R.string.shares_title), onBack = onBack)
        KPullToRefresh(refreshing = refreshing.value, onRefresh = { scope.launch { refreshShares(refreshing, shares, error) } }) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = KSpace.page)) {
                val (pendingList, held) = shares.value.partition { it.status == "pending" }
                when {
                    shares.value.isEmpty() && refreshing.value -> KSkeletonCard()
                    shares.value.isEmpty() && error.value -> KErrorState(stringResource(R.string.network_error)) {
                        scope.launch { reloadShares(shares, error) }
                    }
                    shares.value.isEmpty() -> KEmptyState(stringResource(R.string.share_empty), stringResource(R.string.share_empty_hint), icon = KIcons.Account)
                    else -> {
                        if (pendingList.isNotEmpty()) {
                            KSectionTitle(stringResource(R.string.share_pending_invites))
                            pendingList.forEach { s ->
                                ShareRow(s) {
                                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                        KPrimaryButton(stringResource(R.string.share_accept), {
                                            scope.launch { acceptOrDeclineShare(s, busy, true, shares, error) }
                                        }, Modifier.weight(1f), loading = busy.value == s.id)
                                        KOutlineButton(stringResource(R.string.share_decline), {
                                            scope.launch { declineShareAndReload(s, busy, shares, error) }
                                        }, Modifier.weight(1f), enabled = busy.value != s.id)
                                    }
                                }
                            }
                            Spacer(Modifier.height(12.dp))
                        }
                        if (held.isNotEmpty()) {
                            KSectionTitle(stringResource(R.string.share_active))
                            held.forEach { s ->
                                ShareRow(s) {
                                    // Leaving an accepted share declines it.
                                    if (s.status == "accepted") {
                                        KOutlineButton(stringResource(R.string.share_leave), {
                                            scope.launch { declineShareAndReload(s, busy, shares, error) }
                                        }, loading = busy.value == s.id)
                                    }
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(40.dp))
            }
        }
    }
}

@Composable
private fun ShareRow(s: DeviceShare, actions: @Composable () -> Unit) {
    KCard(Modifier.fillMaxWidth().padding(bottom = 8.dp), padding = 12.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                KIconBadge(KIcons.Devices, size = 38.dp, iconSize = 20.dp)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(s.deviceName.orEmpty(), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                    s.inviterName?.let { Text(stringResource(R.string.share_from_fmt, it), style = MaterialTheme.typography.labelSmall, color = KColor.Muted) }
                    Text(shareScopeText(s), style = MaterialTheme.typography.labelSmall, color = KColor.Muted)
                    Text(shareStatusText(s), style = MaterialTheme.typography.labelSmall, color = if (s.status == "accepted") KColor.P700 else KColor.Warn)
                }
            }
            actions()
        }
    }
}
