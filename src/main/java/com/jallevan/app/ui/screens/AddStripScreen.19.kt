package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jallevan.app.mttl.FoundStrip
import com.jallevan.app.mttl.WifiCandidate

// Helpers that write a value into a Compose state holder, and a read of the
// float state used by the radar step.

private fun setStep(step: MutableState<Step>, value: Step) {
    step.value = value
}

/**
 * Compose observes only this assignment, so edits made inside an existing list instance would not
 * notify readers.
 */
private fun setFoundStrips(list: MutableState<List<FoundStrip>>, value: List<FoundStrip>) {
    list.value = value
}

private fun setSelectedStrip(item: MutableState<FoundStrip?>, value: FoundStrip?) {
    item.value = value
}

private fun setWifiCandidates(
    list: MutableState<List<WifiCandidate>>,
    value: List<WifiCandidate>,
) {
    list.value = value
}

private fun setSsid(item: MutableState<String?>, value: String?) {
    item.value = value
}

private fun setDraftName(item: MutableState<String>, value: String) {
    item.value = value
}

private fun setFailure(item: MutableState<Pair<String, String>?>, value: Pair<String, String>?) {
    item.value = value
}

private fun setDraftPassword(item: MutableState<String>, value: String) {
    item.value = value
}

private fun setStatusText(item: MutableState<String>, value: String) {
    item.value = value
}

private fun setStatusDetail(item: MutableState<String>, value: String) {
    item.value = value
}

private fun setQueueItems(list: MutableState<List<QueueItem>>, value: List<QueueItem>) {
    list.value = value
}

private fun setNoteText(item: MutableState<String?>, value: String?) {
    item.value = value
}

private fun setErrorText(item: MutableState<String>, value: String) {
    item.value = value
}

private fun setReadyName(item: MutableState<String>, value: String) {
    item.value = value
}

/**
 * The held set is read-only, so a change in selection must pass a whole new set here; picking the
 * same string twice still leaves one entry.
 */
private fun setPickedStrips(item: MutableState<Set<String>>, value: Set<String>) {
    item.value = value
}

private fun setWifiPick(item: MutableState<String>, value: String) {
    item.value = value
}

private fun setPasswordInput(item: MutableState<String>, value: String) {
    item.value = value
}

private fun setNamingInput(item: MutableState<String>, value: String) {
    item.value = value
}

/**
 * Reading value during composition records a read, so the composable that calls this recomposes
 * whenever the radar progress changes.
 */
private fun readRadarProgress(source: State<Float>): Float {
    return source.value
}
