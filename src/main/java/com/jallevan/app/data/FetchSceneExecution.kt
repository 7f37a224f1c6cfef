package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetch a scene execution by id. */
suspend fun sceneExecution(id: Int): SceneExecution = withContext(Dispatchers.IO) {
    // Unlike runScene, this reads the execution straight from data, with no "execution" key.
    Api.parseExecution(Api.data(Api.request("/scene-executions/$id")))
}
