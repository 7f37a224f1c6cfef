/*
 * Draws a vertical list of steps and a header container for Compose screens. KTimeline walks the
 * steps once in list order. For each step it builds a row with two parts: a left column holding a
 * 24dp state marker and, after every step except the last, a 2dp connector line; and a text column
 * holding the label and an optional detail. The step's state picks the marker, the label colour
 * and, for an active step, a pulsing detail. KHeroHeader is separate and only wraps the caller's
 * content in a rounded, padded box.
 */
package com.jallevan.app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons

/**
 * A small timeline: steps are ticked off in order, and the current step's detail pulses.
 */
@Composable
fun KTimeline(
    steps: List<KTimelineStep>,
    modifier: Modifier = Modifier,
) {
    // An empty list gives an empty Column with no markers or lines.
    Column(modifier) {
        // The index i is used only to decide whether a connector line is drawn below this step.
        steps.forEachIndexed { i, s ->
            Row {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Every branch draws a 24dp marker, so labels keep the same horizontal offset
                    // whatever the state.
                    when (s.state) {
                        StepState.Done -> Box(
                            Modifier.size(24.dp).clip(CircleShape).background(KColor.P500),
                            contentAlignment = Alignment.Center,
                        ) { Icon(KIcons.Check, null, Modifier.size(14.dp), tint = Color.White) }
                        // An active step shows an indeterminate spinner instead of a filled
                        // circle.
                        StepState.Active -> CircularProgressIndicator(
                            modifier = Modifier.size(24.dp), strokeWidth = 2.5.dp, color = KColor.P600,
                        )
                        StepState.Failed -> Box(
                            Modifier.size(24.dp).clip(CircleShape).background(KColor.DangerSoft),
                            contentAlignment = Alignment.Center,
                        ) { Icon(KIcons.Close, null, Modifier.size(14.dp), tint = KColor.Danger) }
                        // A pending step is an empty outlined circle with no icon.
                        StepState.Pending -> Box(
                            Modifier.size(24.dp).clip(CircleShape).background(KColor.Surface)
                                .border(2.dp, KColor.Border, CircleShape),
                        )
                    }
                    // lastIndex is size minus one, so with 3 steps lines follow steps 0 and 1
                    // only. The line below a Done step uses P300, and any other state uses Border.
                    if (i < steps.lastIndex) {
                        Box(
                            Modifier
                                .width(2.dp).height(30.dp)
                                .background(if (s.state == StepState.Done) KColor.P300 else KColor.Border),
                        )
                    }
                }
                // The 12dp gap separates the marker column from the texts.
                Spacer(Modifier.width(12.dp))
                // The 2dp top padding shifts the text slightly below the marker's top edge.
                Column(modifier = Modifier.padding(top = 2.dp)) {
                    Text(
                        s.label,
                        style = MaterialTheme.typography.bodyLarge,
                        color = when (s.state) {
                            // Failed labels use Danger, Pending labels use Muted, and every other
                            // state uses Ink.
                            StepState.Failed -> KColor.Danger
                            StepState.Pending -> KColor.Muted
                            else -> KColor.Ink
                        },
                    )
                    // A step without detail shows only its label.
                    if (s.detail != null) {
                        if (s.state == StepState.Active) {
                            // The transition exists only while the step is Active, so it begins
                            // when the step becomes active and leaves composition when the step
                            // changes state.
                            val infinite = rememberInfiniteTransition(label = "p")
                            // Alpha moves linearly from 0.55 to 1 over 900ms, then reverses, so
                            // one full pulse takes 1800ms.
                            val a by infinite.animateFloat(
                                0.55f, 1f,
                                infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Reverse),
                                label = "pd",
                            )
                            Text(
                                s.detail,
                                style = MaterialTheme.typography.bodySmall,
                                color = KColor.Muted,
                                modifier = Modifier.alpha(a),
                            )
                        } else {
                            // Details of steps that are not active stay at full opacity.
                            Text(s.detail, style = MaterialTheme.typography.bodySmall, color = KColor.Muted)
                        }
                    }
                }
            }
        }
    }
}

/** Top card slot: bottom corners rounded 28dp, on the Hero background. */
@Composable
fun KHeroHeader(
    modifier: Modifier = Modifier,
    content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit,
) {
    // The caller's modifier is applied before the width, clip and background. The clip comes
    // before the background, so the Hero colour fills only the shape with rounded bottom corners.
    Box(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(bottomStart = 28.dp, bottomEnd = 28.dp))
            .background(KColor.Hero),
    ) {
        // Content runs in the caller's ColumnScope with 20dp side padding, 20dp top padding and
        // 24dp bottom padding.
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 20.dp, bottom = 24.dp),
            content = content,
        )
    }
}
