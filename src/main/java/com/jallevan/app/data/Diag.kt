/*
 * Diag keeps recent timestamped log lines in a bounded in-memory queue and uploads them in batches
 * of up to 100 through Api.postDiag. Each log call writes to Logcat, appends to the queue, then
 * launches a drain on an IO scope. Only one drain runs at a time. A line leaves the queue only
 * after its batch posts. init loads or creates the install id sent with each upload.
 */
package com.jallevan.app.data

import android.content.Context
import android.util.Log
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/** Lightweight client diagnostics. Logs recent events into a ring buffer
 *  and ships them to the backend. Always-on, cheap, fail-silent. */
object Diag {
    private const val TAG = "KSS"
    private val buf = ArrayDeque<String>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    private val fmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    var installId: String = ""
        private set

    fun init(context: Context) {
        val sp = context.applicationContext.getSharedPreferences("kss", Context.MODE_PRIVATE)
        var id = sp.getString("install_id", null)
        if (id.isNullOrBlank()) {
            // A new id is the first 12 characters of a random UUID and is stored so later launches
            // reuse it.
            id = UUID.randomUUID().toString().take(12)
            sp.edit().putString("install_id", id).apply()
        }
        installId = id
        log("diag init install=$id")
    }

    fun log(msg: String) {
        val line = "${synchronized(fmt) { fmt.format(Date()) }}  $msg"
        Log.d(TAG, line)
        synchronized(buf) {
            buf.addLast(line)
            // Beyond 800 lines the oldest are dropped, so the queue stays bounded.
            while (buf.size > 800) buf.pollFirst()
        }
        scope.launch { drain() }
    }

    fun tail(n: Int): List<String> = synchronized(buf) { buf.toList().takeLast(n) }

    private suspend fun drain() {
        // tryLock makes overlapping drains exit at once, since the running loop also picks up
        // lines added meanwhile.
        if (!mutex.tryLock()) return
        try {
            while (true) {
                val batch = synchronized(buf) {
                    // This return leaves drain through the finally block, which releases the
                    // mutex.
                    if (buf.isEmpty()) return
                    buf.take(100)
                }
                try {
                    Api.postDiag(installId, batch)
                } catch (_: Exception) {
                    // A failed post is retried once after four seconds; a second failure ends this
                    // drain and leaves the batch queued.
                    delay(4000)
                    Api.postDiag(installId, batch)
                }
                synchronized(buf) { repeat(batch.size) { buf.pollFirst() } }
            }
        } catch (_: Exception) {
            // fail-silent: the batch stays buffered for the next drain
        } finally {
            mutex.unlock()
        }
    }
}
