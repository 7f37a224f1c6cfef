package com.jallevan.app.data

import org.json.JSONObject

/** One recorded device event. [data] is kept as raw JSON. */
data class DeviceEvent(
    val type: String,
    val createdAt: String,
    val data: JSONObject?,
)
