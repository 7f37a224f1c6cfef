package com.jallevan.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jallevan.app.R
import com.jallevan.app.data.Device
import com.jallevan.app.data.Schedule
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KShape

@Composable
private fun FieldLabel(text: String) {
  Text(
    text,
    color = KColor.Muted,
    style = MaterialTheme.typography.labelMedium,
    modifier = Modifier.padding(bottom = 8.dp),
  )
}

// Day index 0 is Sunday; anything past 5 is Saturday.
private fun dayName(day: Int): Int = when (day) {
  // Negative indices also reach the else branch, so -1 maps to Saturday as well as 6 and above.
  0 -> R.string.day_sun
  1 -> R.string.day_mon
  2 -> R.string.day_tue
  3 -> R.string.day_wed
  4 -> R.string.day_thu
  5 -> R.string.day_fri
  else -> R.string.day_sat
}

@Composable
private fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
  // Clip comes before background so the fill takes the pill shape. Clickable comes before padding,
  // so taps in the padding also count and the ripple stays inside the pill.
  Box(
    modifier = Modifier
      .clip(KShape.Pill)
      .background(if (selected) KColor.P600 else KColor.SurfaceSoft)
      .clickable(onClick = onClick)
      .padding(horizontal = 14.dp, vertical = 8.dp),
  ) {
    Text(
      label,
      color = if (selected) Color.White else KColor.Muted,
      style = MaterialTheme.typography.labelMedium,
    )
  }
}

// -- State setters ------------------------
internal fun setSchedules(s: MutableState<List<Schedule>>, value: List<Schedule>) { s.value = value }
internal fun setSelectedSchedule(s: MutableState<Schedule>, value: Schedule) { s.value = value }
internal fun setDevices(s: MutableState<List<Device>>, value: List<Device>) { s.value = value }
/**
 * The parameter is non-null, so this setter can set a device but never clear the selection back to
 * null.
 */
internal fun setSelectedDevice(s: MutableState<Device?>, value: Device) { s.value = value }
internal fun setNameText(s: MutableState<String>, value: String) { s.value = value }
internal fun setNoteText(s: MutableState<String>, value: String) { s.value = value }
internal fun setSelectedOutlets(s: MutableState<Set<Int>>, value: Set<Int>) { s.value = value }
internal fun setDateText(s: MutableState<String>, value: String) { s.value = value }
internal fun setTimeText(s: MutableState<String>, value: String) { s.value = value }
internal fun setSelectedDays(s: MutableState<Set<Int>>, value: Set<Int>) { s.value = value }
internal fun setStatusText(s: MutableState<String>, value: String) { s.value = value }
