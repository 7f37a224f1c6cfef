package com.jallevan.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.jallevan.app.R
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.components.KField
import com.jallevan.app.ui.components.KIconBadge
import com.jallevan.app.ui.components.KPrimaryButton
import com.jallevan.app.ui.components.KTextButton

/**
 * Either path reports the result through onSubmit, which gets an empty string when there is no
 * password. The field state is not keyed on secured, so it survives a change of that flag.
 */
@Composable
private fun PasswordStep(secured: Boolean = true, onSubmit: (String) -> Unit) {
    var pw by remember { mutableStateOf("") }
    var reveal by remember { mutableStateOf(false) }
    // An empty field is not flagged, so the warning appears only once typing starts. A 7-character
    // password warns and 8 passes. On an open network this is always false.
    val tooShort = secured && pw.isNotEmpty() && pw.length < 8

    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        KIconBadge(if (secured) KIcons.Lock else KIcons.Wifi, size = 56.dp, radius = 26.dp)
        Spacer(Modifier.height(16.dp))
        Text(
            stringResource(R.string.wifi_password),
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(16.dp))
        if (!secured) {
            Text(
                stringResource(R.string.wifi_open_hint),
                color = KColor.Muted,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(20.dp))
            // An open network has no field, so an empty string goes straight through.
            KPrimaryButton(stringResource(R.string.continue_button), onClick = { onSubmit("") })
        } else {
            KField(
                value = pw,
                onValueChange = { pw = it },
                label = stringResource(R.string.wifi_password),
                visualTransformation = if (reveal) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = {
                    TextButton(onClick = { reveal = !reveal }) {
                        Text(
                            stringResource(if (reveal) R.string.hide_password else R.string.show_password),
                            color = KColor.P600,
                        )
                    }
                },
            )
            if (tooShort) {
                Spacer(Modifier.height(6.dp))
                Text(
                    stringResource(R.string.wifi_password_too_short),
                    color = KColor.Warn,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(20.dp))
            KPrimaryButton(
                stringResource(R.string.continue_button),
                onClick = { onSubmit(pw) },
                enabled = pw.isNotEmpty() && !tooShort,
            )
            Spacer(Modifier.height(4.dp))
            // Submits an empty string even on a secured network, skipping the 8-character minimum.
            KTextButton(stringResource(R.string.wifi_no_password), onClick = { onSubmit("") })
        }
    }
}
