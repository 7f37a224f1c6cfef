/*
 * Waits up to a timeout for a validated internet connection. It first checks every network's
 * capabilities at once, and only when none qualifies does it register a default-network callback
 * inside a cancellable suspension, with a cleanup handler attached for cancellation.
 */
package com.jallevan.app.mttl

import android.net.NetworkCapabilities
import com.jallevan.app.data.Diag
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * A timeout yields false instead of throwing; for example, timeoutMs 5000 with no usable network
 * returns false after about 5 s.
 */
internal suspend fun MTTLProvisioningManager.waitForInternet(timeoutMs: Long): Boolean {
    if (hasInternet(this)) { Diag.log("internet already available"); return true }
    val restored = try {
        withTimeout(timeoutMs) { awaitNetwork(this@waitForInternet) }
    } catch (_: TimeoutCancellationException) { Diag.log("internet restore timed out after ${timeoutMs}ms"); false }
    Diag.log("internet restored=$restored")
    return restored
}

// True if any network offers internet access that the system has validated.
internal fun hasInternet(manager: MTTLProvisioningManager): Boolean = manager.cm.allNetworks.any { network ->
    manager.cm.getNetworkCapabilities(network)?.let {
        // Both flags are required: INTERNET means the network claims access, and VALIDATED means
        // the system confirmed it.
        it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    } ?: false
}

// Suspends until the default network callback resumes the continuation.
private suspend fun awaitNetwork(manager: MTTLProvisioningManager): Boolean = suspendCancellableCoroutine { cont ->
    val cb = WaitForInternetCallback(cont, manager)
    manager.cm.registerDefaultNetworkCallback(cb)
    // When withTimeout expires, it cancels this suspension, which triggers this handler.
    cont.invokeOnCancellation(WaitForInternetCleanup(manager, cb))
}
