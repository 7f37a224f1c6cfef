package com.jallevan.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jallevan.app.R
import com.jallevan.app.ui.components.KTimeline
import com.jallevan.app.ui.components.KTimelineStep
import com.jallevan.app.ui.components.StepState

// Draws the progress title and a timeline of the five setup steps, marked
// done, active or pending according to the current progress.
@Composable
private fun WorkingStep(progress: Int) {
    // The order of this list sets each step's index, and that index is compared with progress, so
    // reordering it changes which steps show as done.
    val stepLabels = listOf(
        R.string.step_found,
        R.string.step_connected,
        R.string.step_config,
        R.string.step_internet,
        R.string.step_verify,
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.progress_title),
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(24.dp))
        KTimeline(steps = stepLabels.mapIndexed { i, res ->
            KTimelineStep(
                label = stringResource(res),
                state = when {
                    // progress is the index of the active step. With progress 2, the first two
                    // steps are Done, the third is Active and the last two are Pending. A value of
                    // 5 or more marks every step Done, and a negative value leaves all of them
                    // Pending.
                    i < progress -> StepState.Done
                    i == progress -> StepState.Active
                    else -> StepState.Pending
                },
            )
        })
    }
}
