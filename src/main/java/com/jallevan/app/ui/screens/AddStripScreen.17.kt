package com.jallevan.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jallevan.app.R
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.components.KField
import com.jallevan.app.ui.components.KOutlineButton
import com.jallevan.app.ui.components.KPrimaryButton
import com.jallevan.app.ui.components.KTextButton
import kotlinx.coroutines.launch

// Success screen after adding a strip: asks for a device name and optional outlet names,
// then offers skip and save.
@Composable
private fun NamingStep(deviceUuid: String, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    // Exactly four slots. Index 0..3 maps to outlet numbers 1..4 in both the labels and the save
    // request.
    val outlets = remember { mutableStateListOf("", "", "", "") }
    var showOutlets by remember { mutableStateOf(false) }
    val presets = listOf("تلفزيون", "راوتر", "كمبيوتر", "شاحن", "مروحة", "إضاءة")

    Column(
        Modifier.fillMaxWidth().padding(top = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier.size(80.dp).clip(CircleShape).background(KColor.P500),
            contentAlignment = Alignment.Center
        ) { Icon(KIcons.check, null, Modifier.size(40.dp), tint = Color.White) }

        Spacer(Modifier.height(20.dp))
        Text(stringResource(R.string.success_title), style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(6.dp))
        Text(stringResource(R.string.success_body), color = KColor.Muted,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(24.dp))

        KField(
            value = name, onValueChange = { name = it },
            label = stringResource(R.string.device_name_field),
            placeholder = stringResource(R.string.default_device_name)
        )

        Spacer(Modifier.height(8.dp))
        KTextButton(stringResource(R.string.name_outlets)) { showOutlets = !showOutlets }

        // Hiding the outlet fields keeps their state, and the hidden values are still sent on
        // save.
        if (showOutlets) {
            outlets.forEachIndexed { i, o ->
                KField(value = o,
                    onValueChange = { v -> outlets[i] = v },
                    label = stringResource(R.string.outlet_n, i + 1))
                // quick preset names for this outlet
                Row(verticalAlignment = Alignment.Top) {
                    presets.forEach { p ->
                        KTextButton(p) {
                            // A preset replaces whatever was typed for this outlet.
                            outlets[i] = p
                        }
                    }
                }
                Spacer(Modifier.height(4.dp))
            }
        }

        Spacer(Modifier.height(16.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top) {
            // Skip closes the screen without calling the API or touching the store.
            KOutlineButton(stringResource(R.string.skip), onClick = onDone, modifier = Modifier.weight(1f))
            KPrimaryButton(stringResource(R.string.save),
                modifier = Modifier.weight(1f)) {
                // This scope belongs to the composition, so leaving the screen cancels a save
                // still in flight.
                scope.launch {
                    runCatching {
                        // A blank device name goes out as null. All four outlets are always sent,
                        // numbered from 1, with blank ones as null.
                        val r = Rabtst.api.nameSave(
                            deviceUuid = deviceUuid,
                            name = name.ifBlank { null },
                            outlets = outlets.mapIndexed { i, o ->
                                com.jallevan.app.net.dto.OutletNameDto(i + 1, o.ifBlank { null })
                            }
                        )
                        // The local copy changes only when the server reports ok. Values the
                        // server sends back win, and the typed values are the fallback.
                        // needsNaming is cleared either way, so the device is no longer flagged
                        // for naming.
                        if (r.ok) Rabtst.store.updateDevice(deviceUuid) { d ->
                            d.copy(
                                name = r.device?.name ?: d.name,
                                outletNames = r.device?.outletNames
                                    ?: outlets.mapIndexed { i, o -> i + 1 to (o.ifBlank { null }) }.toMap(),
                                needsNaming = false
                            )
                        }
                    }
                    // This runs after the save attempt whether the call threw, returned not ok, or
                    // succeeded, so the screen always closes and a failed save leaves no error on
                    // screen.
                    onDone()
                }
            }
        }
    }
}
