package com.jallevan.app.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jallevan.app.R
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.components.KField
import com.jallevan.app.ui.components.KPrimaryButton
import java.util.Locale

// Code entry of the ready step: a six-character handoff code field and a link button.
@Composable
private fun ClaimAcceptedBody(onRemoteSubmit: (String) -> Unit, codeInputState: MutableState<String>) {
   // Uppercasing with Locale.ROOT keeps the case mapping the same on every device locale. take(6)
   // caps typed or pasted input at six characters.
   KField(value = codeInputState.value, onChange = {
      codeInputState.value = it.uppercase(Locale.ROOT).take(6)
   }, label = stringResource(R.string.handoff_code_label))
   KPrimaryButton(text = stringResource(R.string.handoff_link_btn),
      onClick = {
      if (codeInputState.value.length == 6) {
         onRemoteSubmit(codeInputState.value)
      }
   }, enabled = codeInputState.value.length == 6)
}

@Composable
private fun RadarStep(title: String, hint: String) {
   val t = rememberInfiniteTransition(label = "radar")
   // pulse runs 0.3 → 1 over 1200 ms, then reverses, so a full cycle takes 2400 ms.
   val pulse by t.animateFloat(
      initialValue = 0.3f, targetValue = 1f,
      animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Reverse),
      label = "pulse",
   )
   Column(
      Modifier.fillMaxWidth().padding(top = 40.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally,
   ) {
      Box(Modifier.size(120.dp), contentAlignment = Alignment.Center) {
         // In the 120 dp box, the ring grows from 18 dp to 60 dp radius while its alpha falls from
         // 0.35 to about 0.105.
         Canvas(Modifier.fillMaxSize()) {
            // A pulsing ring that fades as it grows, over a solid center dot.
            drawCircle(
               color = Color(0xFF7DEBCD),
               radius = size.minDimension / 2 * pulse,
               alpha = 0.35f * (1f - pulse + 0.3f),
            )
            // The dot is drawn after the ring, so it covers it. At 24 dp it hides the ring while
            // pulse is below 0.4.
            drawCircle(
               color = KColor.P600,
               radius = size.minDimension / 5,
            )
         }
         Icon(KIcons.Devices, null, Modifier.size(26.dp), tint = Color.White)
      }
      Spacer(Modifier.height(24.dp))
      Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
      Spacer(Modifier.height(8.dp))
      Text(
         hint, color = KColor.Muted, style = MaterialTheme.typography.bodySmall,
         textAlign = TextAlign.Center,
      )
   }
}
