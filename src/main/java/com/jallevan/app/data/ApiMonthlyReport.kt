/*
 * Runs the report request on the IO dispatcher.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Monthly energy report → data object. */
suspend fun Api.monthlyReport(year: Int, month: Int): JSONObject = withContext(Dispatchers.IO) {
    // year and month go into the query string exactly as given, because nothing here checks their
    // range.
    data(request("/energy/report?year=$year&month=$month"))
}
