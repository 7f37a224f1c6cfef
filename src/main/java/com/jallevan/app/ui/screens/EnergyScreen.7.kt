package com.jallevan.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.components.KCard
import com.jallevan.app.ui.components.KIconBadge
import org.json.JSONObject

@Composable
private fun ForecastCard(f: JSONObject, currency: String) {
    KCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            KIconBadge(icon = KIcons.History, size = 34.dp, iconSize = 18.dp)
            Spacer(Modifier.width(10.dp))
            Column {
                Text("توقع تقديري بناءً على استهلاكك الحالي", color = KColor.Muted, style = MaterialTheme.typography.labelSmall)
                // A missing projected_kwh formats as "NaN", and a missing projected_cost_minor is
                // passed on as 0.
                Text(
                    "متوقع نهاية الشهر: ${"%.1f".format(f.optDouble("projected_kwh"))} kWh ≈ ${fmtMinor(f.optLong("projected_cost_minor"))} $currency",
                    fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall,
                )
            }
        }
    }
}

@Composable
private fun ComparisonsCard(c: JSONObject) {
    // Keep only the periods the server actually reported
    val labels = listOf("day" to "اليوم مقابل أمس", "week" to "هذا الأسبوع مقابل السابق", "month" to "هذا الشهر مقابل السابق")
        .filter { (k, _) -> !c.isNull(k) }
    // isNull is true for both a missing key and JSON null; with no periods left the card is not
    // drawn at all.
    if (labels.isEmpty()) return
    KCard {
        labels.forEachIndexed { i, (k, label) ->
            val obj = c.optJSONObject(k)
            if (i > 0) Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                KIconBadge(icon = KIcons.CompareArrows, size = 34.dp)
                Spacer(Modifier.width(10.dp))
                // A reported key whose value is not a JSON object shows only its label, with no
                // chip.
                if (obj == null) {
                    Text(label, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                } else {
                    // optDouble yields NaN when change_pct is missing or not numeric, so the
                    // down-arrow branch then shows "↓ NaN%".
                    val pct = obj.optDouble("change_pct")
                    // Only a finite positive change gets the up arrow; zero, negative and NaN fall
                    // to "↓". A negative value keeps its own sign, e.g. -4.0 shows "↓ -4.0%",
                    // while 12.34 shows "↑ +12.3%".
                    val up = pct.isFinite() && pct > 0
                    val chipColor = KColor.Muted // حيادي دفاعاً
                    Box(
                        modifier = Modifier.clip(RoundedCornerShape(5.dp)).background(chipColor.copy(alpha = 0.22f))
                            .padding(horizontal = 10.dp, vertical = 3.dp),
                    ) { Text(if (up) "↑ +${"%.1f".format(pct)}%" else "↓ ${"%.1f".format(pct)}%", color = KColor.Text, style = MaterialTheme.typography.labelMedium) }
                    Spacer(Modifier.width(10.dp))
                    Text(label, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}
