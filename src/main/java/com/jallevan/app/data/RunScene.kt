package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** POST /scenes/{uuid}/run → runs the scene now and returns the execution. */
suspend fun runScene(uuid: String): SceneExecution = withContext(Dispatchers.IO) {
    val data = Api.data(Api.request("/scenes/$uuid/run", method = "POST"))
    // Accepts the execution either nested under "execution" or as the bare data object.
    Api.parseExecution(data.optJSONObject("execution") ?: data)
}
