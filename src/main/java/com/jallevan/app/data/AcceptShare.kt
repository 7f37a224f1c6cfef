/*
 * Accepts the share with the given id and returns the parsed DeviceShare.
 */
package com.jallevan.app.data

suspend fun acceptShare(shareId: Int): DeviceShare = Api.parseShare(Api.data(Api.request("/shares/$shareId/accept", "POST")))
