/*
 * Drives Api calls against a local backend that each test instance starts, pointing the api.base
 * system property at it. The backend records every request, so tests check the method and bearer
 * token sent as well as the parsed results. tearDown signs out, stops the server and clears the
 * property, so neither a token nor an address carries into the next test.
 */
package com.jallevan.app.data

import com.jallevan.stubs.BackendStub
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Api against the backend stand-in: the rules the jobs rest on.
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val stub = BackendStub().start()
    private val phone = "01000000001"

    /**
     * Runs a suspend Api call on an IO thread while the test thread blocks until it returns or
     * throws.
     */
    private fun <T> call(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    @Before fun setUp() {
        System.setProperty("api.base", stub.baseUrl)
        stub.addUser(phone, "secret1", "Mona")
    }

    @After fun tearDown() {
        Session.signOut(); stub.stop(); System.clearProperty("api.base")
    }

    @Test fun errorEnvelopeBecomesApiException() {
        val e = assertThrows(ApiException::class.java) { call { Api.login(phone, "wrong") } }
        assertEquals("INVALID_CREDENTIALS", e.code)
        assertEquals("The phone number or password is incorrect.", e.message)
        assertTrue(!Session.signedIn)
    }

    /**
     * Four sign-in-flow calls are made with a stale token already in Session, and each of the four
     * recorded bearers must be null; login then replaces the stale token, and the next call
     * carries the new one.
     */
    @Test fun signInCallsCarryNoToken() {
        Session.signIn("stale", "Old", "u0")
        call { Api.forgotPassword(phone) }
        val code = stub.lastResetCode!!
        call { Api.verifyOtp(phone, code); Api.resetPassword(phone, code, "secret2"); Api.login(phone, "secret2") }
        assertEquals(listOf<String?>(null, null, null, null), stub.requests.map { it.bearer })
        assertNotEquals("stale", Session.token)
        call { Api.devices() }
        assertEquals(Session.token, stub.requests.last().bearer)
    }

    @Test fun patchGoesOutAsOverrideAndEmptyBodyIsEmptyObject() {
        call { Api.login(phone, "secret1") }
        val uuid = stub.addDevice(phone, "A1B2C3D", 2)
        call { Api.renameDevice(uuid, "Desk") }
        assertEquals("PATCH", stub.requests.last().method)
        assertEquals("Desk", stub.device(uuid)!!.getString("name"))
        stub.notify(phone, "Hi", "Body", "https://example.org/n")
        assertEquals("https://example.org/n", call { Api.notifications() }.first.single().link)
        // An empty reply body reaches the caller as an object with no keys, so length() is 0.
        assertEquals(0, call { Api.clearNotifications() }.getOrThrow().length())
        assertTrue(call { Api.notifications() }.first.isEmpty())
    }

    /**
     * A fresh device has no room, the tariff is unset before any save, and the checkout asked here
     * returns a reference instead of a URL.
     */
    @Test fun parseFallbacksCallersRelyOn() {
        call { Api.login(phone, "secret1") }
        val d = call { Api.deviceState(stub.addDevice(phone, "A1B2C3D", 2)) }
        assertNull(d.room)
        assertEquals("A1B2C3D", d.macSuffix)
        assertNull(call { Api.me() }.tariffPerKwhMinor)
        val fawry = call { Api.checkout(2, "monthly", "fawry") }
        assertNull(fawry.checkoutUrl)
        assertNotNull(fawry.fawryReference)
        assertEquals("pending", call { Api.refreshPayment(fawry.paymentUuid) })
    }
}
