package com.jallevan.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.components.KCard
import org.json.JSONObject

@Composable
private fun ComparisonsCard(json: JSONObject) {
    // Rows render in this order, and each key must name an object inside json.
    val items = listOf(
        "electricity" to "الكهرباء",
        "gas" to "الغاز",
        "water" to "الماء",
    )
    KCard {
        Column(Modifier.fillMaxWidth()) {
            Text("مقارنات الاستهلاك", style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(10.dp))
            items.forEach { (k, name) ->
                val dp = json.getJSONObject(k).optInt("delta_percent")
                Row(Modifier.fillMaxWidth().padding(vertical = 5.dp),
                    horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text(name, style = MaterialTheme.typography.bodySmall, color = KColor.muted)
                    // Rises above 5% are flagged as danger, drops below -5% as savings
                    Text("${if (dp >= 0) "+" else ""}$dp%", style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                        color = if (dp > 5) KColor.danger else if (dp < -5) KColor.p600 else KColor.ink)
                }
            }
        }
    }
}

@Composable
private fun SavingsCard(savings: JSONObject) = KCard {
    Column(Modifier.fillMaxWidth()) {
        label("فرص التوفير")
        val totalFmt = savings.optString("total_monthly_savings")
        // optString gives "" for a missing key, so the total and its caption are skipped together.
        if (totalFmt.isNotEmpty()) {
            Spacer(Modifier.height(2.dp))
            Text(totalFmt, style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.SemiBold, color = KColor.p600)
            Spacer(Modifier.height(2.dp))
            Text("يمكن توفيره شهرياً", style = MaterialTheme.typography.bodySmall, color = KColor.muted)
        }
        Spacer(Modifier.height(10.dp))
        val tips = savings.optJSONArray("tips")
        // A missing or non-array "tips" renders no tips; each element must be an object or
        // getJSONObject throws.
        if (tips != null) {
            for (i in 0 until tips.length()) {
                val t = tips.getJSONObject(i)
                Column(Modifier.fillMaxWidth().padding(vertical = 7.dp)) {
                    Text("💡 ${t.optString("title")}", style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold, color = KColor.ink)
                    Text(t.optString("body"), style = MaterialTheme.typography.bodySmall, color = KColor.muted)
                }
            }
        }
    }
}
