/*
 * Shows a one-card summary of this month's energy spend on Home. The energy overview is loaded
 * once into local state, and the card appears only after a successful load. The spent amount comes
 * from the budget section and the projected month cost from the forecast section; both are shown
 * as major currency units.
 */
package com.jallevan.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jallevan.app.R
import com.jallevan.app.data.Api
import com.jallevan.app.data.energyOverview
import com.jallevan.app.data.EnergyOverview
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.components.KCard
import com.jallevan.app.ui.components.KIconBadge

/**
 * Home's energy bill card: this month's bill so far (budget spent) and the month-end forecast,
 * from the energy overview. Nothing is shown until the overview loads, or when it fails.
 */
@Composable
fun EnergyBillCard() {
    var overview by remember { mutableStateOf<EnergyOverview?>(null) }
    // Runs once while the card stays composed; a failure leaves overview null, and the load is not
    // retried.
    LaunchedEffect(Unit) { runCatching { overview = Api.energyOverview() } }
    // Renders nothing until the overview is available.
    val ov = overview ?: return
    KCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            KIconBadge(KIcons.Receipt)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.energy_title), style = MaterialTheme.typography.titleSmall)
                // Minor units are divided by 100 and shown with two decimals, e.g. 12345 with EGP
                // gives "123.45 EGP"; a missing spent_minor reads as 0.
                ov.budget?.let { Text("%.2f %s".format(it.optLong("spent_minor") / 100.0, ov.currency), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium) }
                // The forecast line shows the projected cost the same way, prefixed with ≈ and
                // followed by the per-month label.
                ov.forecast?.let { Text("≈ %.2f %s / %s".format(it.optLong("projected_cost_minor") / 100.0, ov.currency, stringResource(R.string.per_month)), color = KColor.Muted, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}
