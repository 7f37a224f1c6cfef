/*
 * Result of one scene run: status, action counts, and optional per-action JSON detail.
 */
package com.jallevan.app.data

import org.json.JSONArray

data class SceneExecution(
    val id: Int,
    val status: String,
    val totalActions: Int,
    val succeededActions: Int,
    val failedActions: Int,
    val detail: JSONArray?
)
