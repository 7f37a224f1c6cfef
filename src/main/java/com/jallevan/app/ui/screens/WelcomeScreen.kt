/*
 * Shows a centered welcome card over a hero-colored background and fades its content in shortly
 * after the screen first appears. Localized strings are filled with the session's days remaining,
 * plan name and device limit, and a negative limit picks a separate string. Each button only calls
 * back into the caller through onAddStrip or onExplore, and the screen's only state is its own
 * fade flag.
 */
package com.jallevan.app.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jallevan.app.R
import com.jallevan.app.data.Session
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.components.KPrimaryButton
import com.jallevan.app.ui.components.KOutlineButton

@Composable
fun WelcomeScreen(info: Session.WelcomeInfo, onAddStrip: () -> Unit, onExplore: () -> Unit) {
    // Remembered so that recompositions keep the flag. Flipping it to true changes the animation
    // target.
    var show by remember { mutableStateOf(false) }
    // Keyed on Unit, so the effect runs once each time the screen enters composition. The 60 ms
    // delay keeps the content invisible briefly before the fade starts.
    LaunchedEffect(Unit) { kotlinx.coroutines.delay(60); show = true }
    // The value starts at 0 because show is false at first. It moves to 1 over 500 ms once show
    // becomes true.
    val fade by animateFloatAsState(if (show) 1f else 0f, tween(500), label = "fade")
    Box(Modifier.fillMaxSize().background(KColor.Hero)) {
        // Alpha is applied to the Column only, so the hero background stays opaque while the icon,
        // texts and buttons fade together.
        Column(Modifier.fillMaxSize().padding(28.dp).alpha(fade), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            // A 96 dp rounded white tile holding a 48 dp icon leaves 24 dp of margin on each side.
            // The null description makes accessibility services skip the icon.
            Box(Modifier.size(96.dp).clip(RoundedCornerShape(30.dp)).background(Color.White), Alignment.Center) {
                Icon(KIcons.Energy, null, Modifier.size(48.dp), KColor.P600)
            }
            Spacer(Modifier.height(28.dp))
            Text(
                androidx.compose.ui.res.stringResource(R.string.welcome_title),
                color = Color.White, textAlign = TextAlign.Center, style = MaterialTheme.typography.headlineMedium,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                androidx.compose.ui.res.stringResource(R.string.welcome_subtitle, info.daysRemaining),
                color = Color.White.copy(alpha = 0.9f), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                androidx.compose.ui.res.stringResource(R.string.welcome_plan_fmt, info.planName),
                color = Color.White.copy(alpha = 0.75f), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(4.dp))
            // A negative devicesMax selects the unlimited wording. For example, -1 shows the
            // unlimited text, while 3 or 0 is formatted into welcome_features.
            val features = if (info.devicesMax < 0) {
                androidx.compose.ui.res.stringResource(R.string.welcome_features_unlimited)
            } else {
                androidx.compose.ui.res.stringResource(R.string.welcome_features, info.devicesMax)
            }
            Text(
                features,
                color = Color.White.copy(alpha = 0.75f), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(36.dp))
            // The buttons do no navigation themselves. Tapping one only invokes the lambda passed
            // in.
            KPrimaryButton(androidx.compose.ui.res.stringResource(R.string.welcome_cta_add), onAddStrip, Modifier.fillMaxWidth())
            Spacer(Modifier.height(10.dp))
            KOutlineButton(androidx.compose.ui.res.stringResource(R.string.welcome_cta_explore), onExplore, Modifier.fillMaxWidth())
        }
    }
}
