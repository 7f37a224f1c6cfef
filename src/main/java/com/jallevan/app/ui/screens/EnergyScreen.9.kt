package com.jallevan.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jallevan.app.data.Device
import com.jallevan.app.data.EnergyOverview
import com.jallevan.app.data.Telemetry
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.components.KIconBadge
import org.json.JSONObject

// Savings card body: estimated energy saved and what it cost.
@Composable
private fun SavingsCardContent(json: JSONObject) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        KIconBadge(KIcons.savings, size = 34.dp, iconSize = 18.dp)
        Spacer(Modifier.width(10.dp))
        Column {
            Text("وفرت تقريباً — تقديري", color = KColor.muted, style = MaterialTheme.typography.labelSmall)
            // Missing keys do not fail: kwh becomes NaN and prints "NaN", cost_minor becomes 0,
            // and currency falls back to "EGP". The energy figure is rounded to one decimal, so
            // 3.46 shows as "3.5". format() uses the device's default locale, so the decimal mark
            // and digits follow it.
            Text("%.1f kWh ≈ %s %s".format(json.optDouble("kwh"), fmtMinor(json.optLong("cost_minor")), json.optString("currency", "EGP")), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        }
    }
}

// State setters used by EnergyScreen.
private fun assignDevices(state: androidx.compose.runtime.MutableState<List<Device>>, list: List<Device>) { state.value = list }
private fun assignText(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }
private fun assignRange(state: androidx.compose.runtime.MutableState<Range>, range: Range) { state.value = range }
/**
 * This setter and the two below accept only non-null values, so they can fill their nullable state
 * but never clear it back to null.
 */
private fun assignTelemetry(state: androidx.compose.runtime.MutableState<Telemetry?>, telemetry: Telemetry) { state.value = telemetry }
private fun assignOverview(state: androidx.compose.runtime.MutableState<EnergyOverview?>, overview: EnergyOverview) { state.value = overview }
private fun assignNote(state: androidx.compose.runtime.MutableState<String?>, s: String) { state.value = s }
