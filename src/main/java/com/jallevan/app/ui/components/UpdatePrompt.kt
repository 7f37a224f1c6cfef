/*
 * Shows the app-update prompt as a Compose AlertDialog whose whole body, buttons included, is
 * built inside the text slot. The caller passes an AppUpdate, the forced flag and an onLater
 * callback, and onLater is the only way the dialog reports back. A single forced flag controls
 * outside dismissal, what the update button does afterwards, the warning line and whether a
 * "later" button exists.
 */
package com.jallevan.app.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jallevan.app.R
import com.jallevan.app.data.AppUpdate
import com.jallevan.app.data.Lang
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.KShape
import com.jallevan.app.ui.KSpace

/**
 * Standard update dialog. The notes pick the user's language, falling back to the other one when blank.
 * When [forced], the dialog can't be dismissed — only updating (or closing the app)
 * gets the user out — and the "later" button is hidden.
 */
@Composable
fun UpdatePrompt(update: AppUpdate, forced: Boolean, onLater: () -> Unit) {
    val ctx = LocalContext.current
    // A null language code is treated as Arabic, so the Arabic notes are preferred.
    val lang = Lang.code ?: "ar"
    // Only "en" and "ko" prefer the English notes. For example, "ko" with blank notesEn shows
    // notesAr, and "fr" with blank notesAr shows notesEn.
    val notes = when (lang) {
        "en", "ko" -> update.notesEn.ifBlank { update.notesAr }
        else -> update.notesAr.ifBlank { update.notesEn }
    }
    // runCatching swallows any failure of startActivity, such as no app able to open the URL. A
    // non-forced dialog then calls onLater whether or not the launch worked. A forced one stays on
    // screen.
    fun open() {
        runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.downloadUrl))) }
        if (!forced) onLater()
    }

    // The confirm and dismiss slots are left empty, and the real buttons are laid out inside the
    // text content.
    AlertDialog(
        onDismissRequest = { if (!forced) onLater() },
        confirmButton = {},
        dismissButton = {},
        shape = KShape.card, containerColor = KColor.Surface,
        text = {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // A 64dp circular badge that centres the update icon.
                Column(
                    Modifier.size(64.dp).background(KColor.Hero, CircleShape),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The null content description leaves the icon out of accessibility
                    // announcements.
                    Icon(KIcons.Update, null, Modifier.size(30.dp), tint = KColor.Surface)
                }
                Spacer(Modifier.height(KSpace.lg))
                Text(stringResource(R.string.update_title), fontWeight = FontWeight.Bold, color = KColor.Ink,
                    style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
                // The version pill is skipped when latestName is blank.
                if (update.latestName.isNotBlank()) {
                    Spacer(Modifier.height(KSpace.sm))
                    Text(stringResource(R.string.update_version_fmt, update.latestName),
                        style = MaterialTheme.typography.labelMedium, color = KColor.P600,
                        modifier = Modifier.background(KColor.P50, KShape.pill)
                            .padding(horizontal = KSpace.md, vertical = KSpace.xs))
                }
                // Only a forced update gets the red "required" line.
                if (forced) {
                    Spacer(Modifier.height(KSpace.md))
                    Text(stringResource(R.string.update_required), style = MaterialTheme.typography.bodySmall,
                        color = KColor.Danger, textAlign = TextAlign.Center)
                }
                // Because of the fallback above, notes is blank only when both language fields are
                // blank, and only then is the "what's new" box dropped.
                if (notes.isNotBlank()) {
                    Spacer(Modifier.height(KSpace.md))
                    Column(
                        Modifier.fillMaxWidth().background(KColor.SurfaceSoft, KShape.md).padding(KSpace.md),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(stringResource(R.string.update_whats_new), style = MaterialTheme.typography.labelMedium,
                            color = KColor.Muted)
                        Spacer(Modifier.height(KSpace.xs))
                        Text(notes, style = MaterialTheme.typography.bodySmall, color = KColor.Ink)
                    }
                }
                Spacer(Modifier.height(KSpace.xl))
                // Tapping here opens the download URL and, if the update is not forced, also
                // closes the prompt through onLater.
                Button(onClick = { open() }, shape = KShape.md,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = KColor.P600)) {
                    Text(stringResource(R.string.update_now), fontWeight = FontWeight.SemiBold)
                }
                if (!forced) {
                    // Calls onLater directly without opening anything.
                    TextButton(onClick = onLater, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.update_later), color = KColor.Muted,
                            fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        },
    )
}
