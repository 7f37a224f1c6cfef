package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api
import com.jallevan.app.data.ApiException
import com.jallevan.app.data.Device
import com.jallevan.app.data.DeviceShare

/**
 * Issue the share, then reload.
 *  - visibleOutlets = null when ALL is on → guest sees every outlet; otherwise
 *    the list of picked outlets.
 *  - hours come from the selected duration option.
 */
internal suspend fun submitShare(
    uuid: String,
    sending: MutableState<Boolean>,
    formError: MutableState<String?>,
    sentOk: MutableState<Boolean>,
    phone: MutableState<String>,
    allOutlets: MutableState<Boolean>,
    picked: MutableState<Set<Int>>,
    duration: MutableState<DurationOption>,
    device: MutableState<Device?>,
    shares: MutableState<List<DeviceShare>>,
    loadError: MutableState<Boolean>
) {
    // Clear the last error and success flag first so an old message never shows beside a new
    // attempt.
    sending.value = true; formError.value = null; sentOk.value = false
    try {
        // With ALL on, the picked set is ignored entirely and null is sent instead.
        val visibleOutlets: List<Int>? = if (allOutlets.value) null else picked.value.toList()
        Api.createShare(
            uuid,
            phone.value,
            visibleOutlets,
            duration.value.hours,
        )
        // Phone is cleared only after createShare returns, so on failure the typed number stays
        // for a retry.
        phone.value = ""
        sentOk.value = true
        reload(uuid, device, shares, loadError)
    } catch (e: ApiException) {
        formError.value = e.message
    } catch (e: Exception) {
        formError.value = e.message
    } finally {
        // Runs after success and after any caught failure, so sending never stays true.
        sending.value = false
    }
}
