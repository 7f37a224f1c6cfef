package com.jallevan.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.jallevan.app.data.EnergyOverview
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.numStyle
import com.jallevan.app.ui.components.KCard
import com.jallevan.app.ui.components.KIconBadge

@Composable
private fun MetricCard(icon: ImageVector, value: String, label: String, modifier: Modifier = Modifier) {
    KCard(modifier) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            KIconBadge(icon, size = 34.dp, iconSize = 18.dp)
            Spacer(Modifier.height(10.dp))
            Text(value, style = numStyle)
            Text(label, style = MaterialTheme.typography.labelSmall, color = KColor.muted)
        }
    }
}

// Filled area chart with a line and dots; the highest value fills 90% of the height.
@Composable
private fun PowerChart(values: List<Double>, modifier: Modifier = Modifier) {
    val line = KColor.p500; val fill = KColor.p100
    Canvas(modifier) {
        // An empty list draws nothing.
        if (values.isEmpty()) return@Canvas
        // The floor of 1.0 keeps the division defined when every value is zero or negative, and
        // stops values below 1 from being stretched: for [0.5, 0.2], 0.5 reaches 45% of the
        // height.
        val max = (values.maxOrNull() ?: 1.0).coerceAtLeast(1.0)
        // With n values the points sit (n-1) steps apart, so the first is at x=0 and the last at
        // the right edge; a single value gets divisor 1 and draws only a dot at x=0.
        val step = size.width / (values.size - 1).coerceAtLeast(1)
        val points = values.mapIndexed { i, v ->
            Offset(i * step, size.height - (v / max).toFloat() * size.height * 0.9f)
        }
        // The fill starts and ends at the bottom corners so the area under the line closes.
        val areaPath = Path().apply {
            moveTo(0f, size.height)
            points.forEach { lineTo(it.x, it.y) }
            lineTo(size.width, size.height); close()
        }
        drawPath(areaPath, fill)
        for (i in 0 until points.size - 1) {
            drawLine(line, points[i], points[i + 1], strokeWidth = 5f)
        }
        points.forEach { drawCircle(line, 4f, it) }
    }
}

// Formats an amount given in hundredths with two decimals.
private fun fmtMinor(minor: Long): String = "%.2f".format(minor / 100.0)

@Composable
private fun EnergyOverviewCard(ov: EnergyOverview, onSetBudget: () -> Unit) {
    KCard {
        EnergyOverviewCardContent(ov, onSetBudget)
    }
}
