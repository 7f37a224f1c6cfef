/*
 * Sends a POST to the device's all-off endpoint and returns the raw response.
 */
package com.jallevan.app.data

suspend fun allOff(deviceUuid: String) = Api.request("/devices/$deviceUuid/all-off", "POST")
