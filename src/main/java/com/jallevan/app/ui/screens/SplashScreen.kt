/*
 * Draws a full-screen splash on the hero colour: a white rounded tile holding an energy icon, with
 * the app name and tagline below it. A state flag starts false and turns true shortly after the
 * screen first appears. Two float animations follow that flag: the tile scales from 0.72 to 1, and
 * the tile and both texts fade in together.
 */
package com.jallevan.app.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jallevan.app.R
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import kotlinx.coroutines.delay

@Composable
fun SplashScreen() {
    // Welcome window: logo + name + slogan, with a short pop/fade animation.
    var show by remember { mutableStateOf(false) }
    // Keyed on Unit, so this runs once when the screen enters composition and not on
    // recomposition; after 80 ms it starts both animations.
    LaunchedEffect(Unit) { delay(80); show = true }

    // With easing, the tile grows quickly from 72% of its 96 dp size, about 69 dp, and then
    // settles at full size.
    val scale by animateFloatAsState(
        targetValue = if (show) 1f else 0.72f,
        animationSpec = tween(650, easing = FastOutSlowInEasing),
        label = "logo",
    )
    // Uses the same 650 ms length as the scale, so the fade and the growth finish together.
    val alpha by animateFloatAsState(
        targetValue = if (show) 1f else 0f,
        animationSpec = tween(650),
        label = "fade",
    )

    Box(
        Modifier.fillMaxSize().background(KColor.Hero),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Scale and alpha only change drawing, so the full 96 dp stays reserved in layout and
            // the texts below do not move during the animation.
            Box(
                Modifier.size(96.dp)
                    .scale(scale).alpha(alpha)
                    .clip(RoundedCornerShape(30.dp))
                    .background(Color.White),
                contentAlignment = Alignment.Center,
            ) {
                // A null description leaves the icon as decoration for accessibility services.
                Icon(KIcons.Energy, null, Modifier.size(48.dp), tint = KColor.P600)
            }
            Spacer(Modifier.height(22.dp))
            Text(
                stringResource(R.string.app_name),
                Modifier.alpha(alpha),
                color = Color.White,
                style = MaterialTheme.typography.headlineMedium,
            )
            Spacer(Modifier.height(4.dp))
            // The 0.82 colour alpha is multiplied by the animated alpha, so the tagline never gets
            // fuller than 82% opacity.
            Text(
                stringResource(R.string.app_tagline),
                Modifier.alpha(alpha),
                color = Color.White.copy(alpha = 0.82f),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
