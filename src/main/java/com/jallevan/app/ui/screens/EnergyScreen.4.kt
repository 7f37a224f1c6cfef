package com.jallevan.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jallevan.app.data.EnergyOverview
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.components.KField
import com.jallevan.app.ui.components.KTextButton
import com.jallevan.app.ui.numStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun EnergyInputColumn(text: MutableState<String>, overview: MutableState<EnergyOverview?>) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("تكلفة تقديرية — ليست فاتورة رسمية.", color = KColor.muted, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(10.dp))
        val currentText = text.value
        // Keep only digits and the decimal point.
        val updateText: (String) -> Unit = (remember { { input ->
            val filtered = input.filter { it.isDigit() || it == '.' }
            // A minus sign, commas and spaces are dropped, but repeated points are kept;
            // saveEstimate's parse rejects those.
            text.value = filtered
        } })
        // While overview is null, the label shows EGP as the currency.
        KField(value = currentText, onValueChange = updateText,
            label = "الحد الشهري (${overview.value?.currency ?: "EGP"})")
    }
}

@Composable
private fun SaveButton(
    scope: CoroutineScope,
    text: MutableState<String>,
    overview: MutableState<EnergyOverview?>,
    show: MutableState<Boolean>,
) {
    // Keyed only on scope. The lambda holds the state objects rather than their values, so a click
    // always reads the current text.
    val onClick: () -> Unit = (remember(scope) { { saveEstimate(text, scope, overview, show) } })
    KTextButton("حفظ", onClick = onClick)
}

/** Saves the entered monthly limit; input that is not a number is ignored. */
private fun saveEstimate(
    text: MutableState<String>,
    scope: CoroutineScope,
    overview: MutableState<EnergyOverview?>,
    show: MutableState<Boolean>,
) {
    // Empty text, a lone "." or several points (e.g. "1.2.3") parse to null, so nothing is saved
    // and show is left unchanged.
    val v = text.value.toDoubleOrNull() ?: return
    // The number is parsed before launching, so edits made while the save runs do not change the
    // saved value.
    scope.launch { saveMonthlyLimit(v, overview, show) }
}

@Composable
private fun CancelButton(show: MutableState<Boolean>) {
    val onClick: () -> Unit = (remember { { show.value = false } })
    KTextButton("إلغاء", onClick = onClick)
}

/** A compact "big number + unit" stat block in white. */
@Composable
private fun HeroStat(value: String, unit: String, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(value, color = Color.White, style = numStyle)
        Text(unit, color = Color.White.copy(alpha = 0.78f), style = MaterialTheme.typography.bodySmall)
    }
}
