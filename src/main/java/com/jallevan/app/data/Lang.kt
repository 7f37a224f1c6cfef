package com.jallevan.app.data

import android.content.Context
import android.content.SharedPreferences

/** Language preference, persisted under "lang" in the "kss" preferences. */
object Lang {
    /**
     * Stays null until init, so calling set before init changes only memory.
     */
    private var prefs: SharedPreferences? = null

    /** null = unset. Otherwise an explicitly chosen language code. */
    var code: String? = null
        private set

    fun init(context: Context) {
        val sp = context.applicationContext.getSharedPreferences("kss", Context.MODE_PRIVATE)
        prefs = sp
        code = sp.getString("lang", "")?.ifBlank { null }
    }

    fun set(value: String?) {
        code = value
        // A null value is saved as blank, which init reads back as unset.
        prefs?.edit()?.putString("lang", value.orEmpty())?.apply()
    }
}
