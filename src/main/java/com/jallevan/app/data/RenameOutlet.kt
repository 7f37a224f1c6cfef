/*
 * Renames one outlet of a device with a PATCH on the IO dispatcher; the outlet number goes into
 * the path as given, with no range check.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Rename an outlet (PATCH .../outlets/{outlet} { name }). */
internal suspend fun Api.renameOutlet(
    deviceUuid: String,
    outlet: Int,
    name: String,
): JSONObject = withContext(Dispatchers.IO) {
    request(
        "/devices/$deviceUuid/outlets/$outlet", "PATCH",
        JSONObject().put("name", name),
    )
}
