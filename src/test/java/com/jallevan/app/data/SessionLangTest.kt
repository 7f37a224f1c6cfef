/*
 * Checks what Session and Lang keep in shared preferences by calling init again after a change, so
 * each value seen is the one read back from storage.
 */
package com.jallevan.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Each init re-reads the preferences, as a restarted app does.
@RunWith(RobolectricTestRunner::class)
class SessionLangTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * With rememberMe off, the sign-in lasts only in memory; with it on, init restores the
     * signed-in state and the user name.
     */
    @Test fun signInSurvivesARestartOnlyWithRememberMe() {
        Session.init(ctx)
        Session.updateRememberMe(false)
        Session.signIn("t1", "Mona", "u1", "0100")
        Session.init(ctx)
        assertFalse(Session.signedIn)
        Session.updateRememberMe(true)
        Session.signIn("t2", "Mona", "u1", "0100")
        Session.init(ctx)
        assertTrue(Session.signedIn)
        assertEquals("Mona", Session.userName)
    }

    /**
     * Sign-out clears the session, but the phone used to sign in stays for the next sign-in form.
     */
    @Test fun signOutKeepsTheRememberedPhone() {
        Session.init(ctx)
        Session.signIn("t1", "Mona", "u1", "0100")
        Session.signOut()
        Session.init(ctx)
        assertFalse(Session.signedIn)
        assertEquals("0100", Session.rememberedPhone)
    }

    @Test fun initRestoresAPendingHandoff() {
        // commit writes synchronously, so the handoff value is stored before init reads the prov
        // preferences.
        ctx.getSharedPreferences("prov", Context.MODE_PRIVATE).edit().putString("handoff", "T0KEN").commit()
        Session.init(ctx)
        assertEquals("T0KEN", Session.pendingHandoff)
    }

    @Test fun languageSetIsRestoredByInit() {
        Lang.init(ctx)
        Lang.set("ko")
        Lang.init(ctx)
        assertEquals("ko", Lang.code)
    }
}
