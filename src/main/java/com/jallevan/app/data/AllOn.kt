/*
 * Sends a POST to the device's all-on endpoint and returns the raw response.
 */
package com.jallevan.app.data

suspend fun allOn(deviceUuid: String) = Api.request("/devices/$deviceUuid/all-on", "POST")
