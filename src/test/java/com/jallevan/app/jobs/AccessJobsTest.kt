package com.jallevan.app.jobs

import com.jallevan.app.R
import com.jallevan.app.data.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AccessJobsTest : JobTest() {
    @Test fun startShowsSignInThenSignInOpensTheShell() {
        backend.addUser(phone, password)
        launch()
        type(str(R.string.field_identifier), phone)
        type(str(R.string.field_password), password)
        tap(str(R.string.login_button))
        waitFor(str(R.string.nav_devices))
        assertTrue(Session.signedIn)
        assertEquals(phone, Session.rememberedPhone)
    }
}
