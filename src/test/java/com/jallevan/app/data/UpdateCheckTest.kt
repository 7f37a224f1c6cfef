/*
 * Runs UpdateCheck.check against a local HTTP server and reads pending and forced after each
 * check, so tests trace how a later answer meets an earlier dismissal.
 */
package com.jallevan.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// app-config answered on 127.0.0.1 through the api.base setting; any other path gets {}.
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Read by the handler on every request, so assigning it before a check changes what the next
     * app-config call returns.
     */
    private var app = "{}"
    /**
     * Port 0 lets the system pick a free port, which is read back from address once the server is
     * bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = (if (ex.requestURI.path.endsWith("/app-config")) """{"data":{"app":$app}}""" else "{}").toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
        System.setProperty("api.base", "http://127.0.0.1:${address.port}/api/v1")
    }

    @After fun stop() {
        System.clearProperty("api.base")
        server.stop(0)
    }

    // A fresh run: the once-per-run flag and the 6 h stamp are cleared.
    private fun check(latest: Int, min: Int) {
        app = """{"latest_android_code":$latest,"minimum_android_code":$min,"latest_android_version":"2.$latest"}"""
        // setBoolean with a null receiver works only on a static field, here the flag that limits
        // checking to once a process.
        UpdateCheck::class.java.getDeclaredField("checkedThisRun").apply { isAccessible = true }.setBoolean(null, false)
        ctx.getSharedPreferences("kss", Context.MODE_PRIVATE).edit().remove("update_checked_at").commit()
        UpdateCheck.init(ctx)
        runBlocking { UpdateCheck.check(ctx) }
    }

    /**
     * Build 5 is offered with the name 2.5 and is not forced; after dismiss, the same answer on a
     * fresh run yields no pending update.
     */
    @Test fun newerBuildIsOfferedAndLaterIsRemembered() {
        check(latest = 5, min = 0)
        assertEquals("2.5", UpdateCheck.pending?.latestName)
        assertTrue(!UpdateCheck.forced)
        UpdateCheck.dismiss()
        check(latest = 5, min = 0)
        assertNull(UpdateCheck.pending)
    }

    /**
     * A minimum of 5 forces the update even though build 5 was dismissed on the previous run.
     */
    @Test fun belowTheMinimumItIsForcedDespiteLater() {
        check(latest = 5, min = 0)
        UpdateCheck.dismiss()
        check(latest = 5, min = 5)
        assertEquals(5, UpdateCheck.pending?.latestCode)
        assertTrue(UpdateCheck.forced)
    }
}
