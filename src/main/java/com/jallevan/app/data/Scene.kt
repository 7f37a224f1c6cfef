/*
 * Immutable scene snapshot carrying its actions, summary counts and a schedule that may be null.
 */
package com.jallevan.app.data

data class Scene(
    val uuid: String,
    val name: String,
    val icon: String,
    val isFavorite: Boolean,
    val enabled: Boolean,
    val deviceCount: Int,
    val actionCount: Int,
    val actions: List<SceneAction>,
    val schedule: SceneScheduleInfo?,
)
