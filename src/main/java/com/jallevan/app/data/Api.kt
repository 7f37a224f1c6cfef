/*
 * Wraps the app's JSON-over-HTTP backend in one singleton whose suspend methods move to
 * Dispatchers.IO, build a path and an optional JSON body, and hand both to request. request opens
 * an HttpURLConnection against base, sets the language and bearer headers, and turns any non-2xx
 * reply into an ApiException. Most callers then pass the reply through data to unwrap its "data"
 * object and map fields into the app's model types with the parse helpers. appConfig opens its own
 * connection, and outageIncidents reads the reply envelope directly. Login and registration hand
 * the issued token to Session.signIn, and request reads Session.token as its default on later
 * calls. The calls that return Result report failure that way instead of throwing.
 */
package com.jallevan.app.data

import com.jallevan.app.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// API client. Bearer-token auth comes from Session; failed calls throw ApiException.
// A private member stands beside a fuller Api extension of the same name in this package: callers reach that one.
object Api {
    /**
     * Fallback root, used when the api.base system property is unset; each path is appended to the
     * root as-is, so every path here starts with a slash.
     */
    const val BASE = "https://backend.example/api/v1"
    // Every URL starts here: the system property api.base when set, else BASE.
    val base: String get() = System.getProperty("api.base") ?: BASE

    /**
     * Sends one request and returns the whole parsed reply object, leaving unwrapping to data. The
     * token default reads Session.token at each call, so callers pass token = "" to send no
     * Authorization header, as the sign-in and password-recovery calls do.
     */
    internal fun request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        token: String = Session.token
    ): JSONObject {
        // Each call opens its own connection object, and the finally block releases it whether the
        // call returns or throws.
        val conn = URL("$base$path").openConnection() as HttpURLConnection
        try {
            conn.apply {
                // HttpURLConnection refuses PATCH as a request method and throws
                // ProtocolException, so a PATCH goes out as POST and the next line carries the
                // intended verb in the X-HTTP-Method-Override header.
                requestMethod = if (method == "PATCH") "POST" else method
                if (method == "PATCH") setRequestProperty("X-HTTP-Method-Override", "PATCH")
                // Timeouts are in milliseconds, 15 s to connect and 20 s per read; hitting either
                // surfaces as an IOException from the connection, not as ApiException.
                connectTimeout = 15000; readTimeout = 20000
                setRequestProperty("Accept", "application/json")
                // Active app language, falling back to the device locale.
                setRequestProperty("Accept-Language", Lang.code ?: Locale.getDefault().language)
                // A blank token, empty or only spaces, sends no Authorization header at all, which
                // is how the unauthenticated calls work.
                if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
                // All headers must be set before the body is written, because opening the output
                // stream connects and later setRequestProperty calls would fail. A null body sends
                // neither a Content-Type nor a payload.
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    // toByteArray encodes the serialised body as UTF-8, and use closes the stream
                    // after writing, so the request is complete before the status is read.
                    outputStream.use { it.write(body.toString().toByteArray()) }
                }
            }
            // Reading responseCode sends the request and waits for the status line; connection and
            // timeout failures throw here as IOException.
            val code = conn.responseCode
            // Non-2xx bodies arrive on errorStream, which can be null when the server sent
            // nothing; that gives an empty text on the next line.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.let { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            // A blank body becomes an empty object, so bodiless replies still return. Any other
            // text must be a JSON object, otherwise JSONObject throws JSONException before the
            // status is checked.
            val json = if (text.isBlank()) JSONObject() else JSONObject(text)
            if (code !in 200..299) {
                // Non-2xx responses throw with the API's error code and message.
                val err = json.optJSONObject("error")
                // The fallbacks apply only when the error object is absent: if it exists but lacks
                // code or message, optString yields an empty string, not null. Example: a 404 with
                // body {} throws ApiException("HTTP_404", "request failed (404)").
                throw ApiException(
                    err?.optString("code") ?: "HTTP_$code",
                    err?.optString("message") ?: "request failed ($code)"
                )
            }
            return json
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Returns the reply's "data" member when it is an object, else a fresh empty object. A missing
     * or array-valued data therefore never throws here, but later getString or getJSONObject calls
     * on the result will.
     */
    internal fun data(json: JSONObject): JSONObject = json.optJSONObject("data") ?: JSONObject()

    // ── Auth ──
    suspend fun login(identifier: String, password: String) = withContext(Dispatchers.IO) {
        // Passes token = "" so no stored session token goes out with the credentials. getString
        // and getJSONObject below throw JSONException if the reply lacks token or user, and then
        // Session is never touched.
        val d = data(request("/mobile/auth/login", "POST", JSONObject().apply {
            put("identifier", identifier)
            put("password", password)
            // Build.MODEL is sent as the device_name; the elvis fallback covers a null model.
            put("device_name", android.os.Build.MODEL ?: "Android")
        }, token = ""))
        val token = d.getString("token")
        val u = d.getJSONObject("user")
        // The push token is synced by the caller (Push.sync) once this returns.
        Session.signIn(token, u.optString("name"), u.optString("uuid"), u.optString("phone"))
    }

    private suspend fun register(name: String, phone: String, password: String, email: String? = null) =
        withContext(Dispatchers.IO) {
            // The password fills both password and password_confirmation, so the two always match;
            // a null or blank email is left out of the body.
            val d = data(request("/mobile/auth/register", "POST", JSONObject().apply {
                put("name", name); put("phone", phone); put("password", password)
                put("password_confirmation", password)
                if (!email.isNullOrBlank()) put("email", email)
                put("device_name", android.os.Build.MODEL ?: "Android")
            }, token = ""))
            val token = d.getString("token")
            val u = d.getJSONObject("user")
            // Same sign-in step as login: the token and the user's name, uuid and phone go to
            // Session, and optString gives empty strings for absent user fields.
            Session.signIn(token, u.optString("name"), u.optString("uuid"), u.optString("phone"))
        }

    // Server-side token revocation.
    private suspend fun logout() = withContext(Dispatchers.IO) {
        // Goes out with the current session token by default and the body {}; returning Unit keeps
        // the reply out of the result.
        request("/mobile/auth/logout", "POST", JSONObject())
        Unit
    }

    // ── App configuration & mandatory update gating ──
    // GET /mobile/app-config, sending the app version as X-App-Version.
    suspend fun appConfig(): AppUpdate? = withContext(Dispatchers.IO) {
        // Builds its own connection instead of calling request. It adds X-App-Version from
        // BuildConfig.VERSION_NAME and carries no session token.
        val conn = (URL("$base/mobile/app-config").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15000; readTimeout = 20000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", Lang.code ?: Locale.getDefault().language)
            setRequestProperty("X-App-Version", BuildConfig.VERSION_NAME)
        }
        try {
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.let { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            val json = if (text.isBlank()) JSONObject() else JSONObject(text)
            if (code !in 200..299) {
                // A failed config call throws.
                val err = json.optJSONObject("error")
                // As in request, the code and message fallbacks fire only when no error object
                // came back; an error object without them yields empty strings.
                throw ApiException(
                    err?.optString("code") ?: "HTTP_$code",
                    err?.optString("message") ?: "app configuration failed ($code)"
                )
            }
            // Only the unwrapped data object reaches AppUpdate.parse, and its nullable result
            // becomes the method's result.
            AppUpdate.parse(data(json))
        } finally {
            conn.disconnect()
        }
    }

    // ── Devices ──
    suspend fun devices(): List<Device> = withContext(Dispatchers.IO) {
        // An absent devices array yields an empty list rather than an error.
        val d = data(request("/mobile/devices"))
        val arr = d.optJSONArray("devices") ?: JSONArray()
        parseDevices(arr)
    }

    /**
     * Maps each device and its outlets in array order. A non-object element throws JSONException
     * from getJSONObject, and so does a device without a uuid through getString, which fails the
     * whole list.
     */
    internal fun parseDevices(arr: JSONArray): List<Device> = (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        val outArr = o.optJSONArray("outlets") ?: JSONArray()
        val outlets = (0 until outArr.length()).map { j ->
            val x = outArr.getJSONObject(j)
            // outlet_number falls back to the 1-based array position, so a third unnumbered outlet
            // becomes 3, and a blank name becomes a fixed Arabic label followed by that number. An
            // outlet counts as on when state is "on" or its on flag is true. A non-numeric power_w
            // gives NaN from optDouble, and takeIf turns that into null, as the isNull check does
            // for an explicit JSON null.
            OutletState(
                number = x.optInt("outlet_number", j + 1),
                name = x.optString("name").ifBlank { "مخرج ${x.optInt("outlet_number", j + 1)}" },
                on = x.optString("state") == "on" || x.optBoolean("on", false),
                powerW = if (x.isNull("power_w")) null else x.optDouble("power_w").takeIf { !it.isNaN() },
                // Monitoring settings + derived fields.
                monitorLoad = x.optBoolean("monitor_load"),
                leftOnMinutes = if (x.isNull("left_on_minutes")) null else x.optInt("left_on_minutes"),
                autoOffMinutes = if (x.isNull("auto_off_minutes")) null else x.optInt("auto_off_minutes"),
                isCritical = x.optBoolean("is_critical"),
                baselinePowerW = if (x.isNull("baseline_power_w")) null else x.optDouble("baseline_power_w"),
                onSince = if (x.isNull("on_since")) null else x.optString("on_since")
            )
        }
        // isNull is true for both a missing key and JSON null, so room, firmware, mac, wifi_ssid
        // and shared_expires_at become Kotlin null in either case, and a blank name gets a fixed
        // Arabic label. online uses the same status-or-flag rule as the outlets, and canManage
        // defaults to true when absent. sharedOutlets stays null unless the array is present;
        // non-numeric entries in it read as 0.
        Device(
            uuid = o.getString("uuid"),
            name = o.optString("name").ifBlank { "مشترك جديد" },
            model = o.optString("model"),
            room = if (o.isNull("room")) null else o.optString("room"),
            online = o.optString("status") == "online" || o.optBoolean("online", false),
            firmware = if (o.isNull("firmware_version")) null else o.optString("firmware_version"),
            outlets = outlets,
            mac = if (o.isNull("mac_address")) null else o.optString("mac_address"),
            wifiSsid = if (o.isNull("wifi_ssid")) null else o.optString("wifi_ssid"),
            isShared = o.optBoolean("is_shared"),
            canManage = o.optBoolean("can_manage", true),
            sharedOutlets = o.optJSONArray("shared_outlets")?.let { a ->
                (0 until a.length()).map { a.optInt(it) }
            },
            sharedExpiresAt = if (o.isNull("shared_expires_at")) null else o.optString("shared_expires_at")
        )
    }

    /**
     * Reads the device state endpoint and fills Device by position; any remaining Device
     * parameters keep their constructor defaults. Unlike parseDevices, outlet names are taken as
     * given, and online depends only on status being "online".
     */
    private suspend fun deviceState(uuid: String): Device = withContext(Dispatchers.IO) {
        val d = data(request("/mobile/devices/$uuid/state"))
        val o = d.getJSONObject("device")
        val out = d.optJSONArray("outlets") ?: JSONArray()
        Device(uuid, o.optString("name","جهاز"), o.optString("model",""), if (o.isNull("room")) null else o.optString("room"),
            o.optString("status")=="online", if (o.isNull("firmware_version")) null else o.optString("firmware_version"),
            (0 until out.length()).map { i -> val x=out.getJSONObject(i)
                OutletState(x.optInt("outlet_number", i+1), x.optString("name"), x.optString("state")=="on", if(x.isNull("power_w")) null else x.optDouble("power_w")) })
    }

    /**
     * Sends one on or off action for a single outlet; the outlet number goes into the path as
     * given, and the raw reply object is returned.
     */
    suspend fun setOutlet(deviceUuid: String, outlet: Int, on: Boolean) = withContext(Dispatchers.IO) {
        request("/mobile/devices/$deviceUuid/outlets/$outlet/command", "POST",
            JSONObject().put("action", if (on) "on" else "off"))
    }

    /**
     * Whole-strip commands send an empty {} body and return the raw reply.
     */
    suspend fun allOn(deviceUuid: String) = withContext(Dispatchers.IO) { request("/mobile/devices/$deviceUuid/commands/all_on","POST",JSONObject()) }
    suspend fun allOff(deviceUuid: String) = withContext(Dispatchers.IO) { request("/mobile/devices/$deviceUuid/commands/all_off","POST",JSONObject()) }
    /**
     * Both renames use PATCH, so request sends them as POST with the override header, and only the
     * name field goes in the body.
     */
    suspend fun renameDevice(uuid: String, name: String) = withContext(Dispatchers.IO) { request("/mobile/devices/$uuid","PATCH",JSONObject().put("name",name)) }
    suspend fun renameOutlet(deviceUuid: String, outlet: Int, name: String) = withContext(Dispatchers.IO) { request("/mobile/devices/$deviceUuid/outlets/$outlet/settings","PATCH",JSONObject().put("name",name)) }
    /**
     * DELETE carries no body, so request sets no Content-Type.
     */
    suspend fun deleteDevice(uuid: String) = withContext(Dispatchers.IO) { request("/mobile/devices/$uuid","DELETE") }
    // Re-provisioning a device for a different Wi-Fi network.
    suspend fun updateDeviceWifi(uuid: String, ssid: String) = withContext(Dispatchers.IO) {
        // Only the SSID goes in the PATCH body.
        request("/mobile/devices/$uuid/wifi", "PATCH", JSONObject().put("wifi_ssid", ssid))
    }

    // ── Device sharing ──
    suspend fun deviceShares(deviceUuid: String): List<DeviceShare> = withContext(Dispatchers.IO) {
        // Parses the device's shares with parseShares; an absent shares array yields an empty
        // list.
        val d = data(request("/mobile/devices/$deviceUuid/shares"))
        parseShares(d.optJSONArray("shares") ?: JSONArray())
    }

    suspend fun createShare(
        deviceUuid: String, phone: String, outletNumbers: List<Int>?, durationHours: Int?
    ): DeviceShare = withContext(Dispatchers.IO) {
        // The permission is always control_selected_outlets for shares created here, whichever
        // outlets are chosen.
        val body = JSONObject().apply {
            put("phone", phone)
            put("permission", "control_selected_outlets")
            // null outlet numbers (the whole strip) and a null duration_hours are left out.
            if (outletNumbers != null) put("outlet_numbers", JSONArray(outletNumbers))
            if (durationHours != null) put("duration_hours", durationHours)
        }
        // The unwrapped data must hold a share object, otherwise getJSONObject throws
        // JSONException.
        parseShare(data(request("/mobile/devices/$deviceUuid/shares", "POST", body)).getJSONObject("share"))
    }

    suspend fun revokeShare(deviceUuid: String, shareId: Int) = withContext(Dispatchers.IO) {
        request("/mobile/devices/$deviceUuid/shares/$shareId", "DELETE")
    }

    /**
     * Reads /mobile/shares, which has no device in the path, and parses it with the same mapping
     * as deviceShares.
     */
    suspend fun myShares(): List<DeviceShare> = withContext(Dispatchers.IO) {
        parseShares(data(request("/mobile/shares")).optJSONArray("shares") ?: JSONArray())
    }

    suspend fun acceptShare(shareId: Int): DeviceShare = withContext(Dispatchers.IO) {
        parseShare(data(request("/mobile/shares/$shareId/accept", "POST", JSONObject())).getJSONObject("share"))
    }

    suspend fun declineShare(shareId: Int) = withContext(Dispatchers.IO) {
        request("/mobile/shares/$shareId/decline", "POST", JSONObject())
    }

    /**
     * Parses the shares in array order; a non-object element throws JSONException.
     */
    internal fun parseShares(arr: JSONArray): List<DeviceShare> =
        (0 until arr.length()).map { parseShare(arr.getJSONObject(it)) }

    /**
     * The device fields are null only when the nested device object is absent; keys missing inside
     * a present device give empty strings. deviceOutlets pairs each outlet number with its name,
     * numbers unnumbered outlets by position from 1, and is empty when there is no device.
     */
    internal fun parseShare(s: JSONObject): DeviceShare {
        val device = s.optJSONObject("device")
        val outs = device?.optJSONArray("outlets") ?: JSONArray()
        return DeviceShare(
            id = s.optInt("id"),
            status = s.optString("status"),
            permission = s.optString("permission"),
            outletNumbers = s.optJSONArray("outlet_numbers")?.let { a ->
                (0 until a.length()).map { a.optInt(it) }
            },
            durationHours = if (s.isNull("duration_hours")) null else s.optInt("duration_hours"),
            expiresAt = if (s.isNull("expires_at")) null else s.optString("expires_at"),
            deviceUuid = device?.optString("uuid"),
            deviceName = device?.optString("name"),
            deviceStatus = device?.optString("status"),
            deviceOutlets = (0 until outs.length()).map { i ->
                val o = outs.getJSONObject(i)
                o.optInt("outlet_number", i + 1) to o.optString("name")
            },
            userName = s.optJSONObject("user")?.optString("name"),
            userPhone = s.optJSONObject("user")?.optString("phone"),
            inviterName = s.optJSONObject("inviter")?.optString("name")
        )
    }

    // ── Provisioning ──
    // GET /mobile/provisioning/config
    private suspend fun provisioningConfig(): ProvisioningConfig = withContext(Dispatchers.IO) {
        // Missing keys give empty strings and port 0 rather than errors.
        val d = data(request("/mobile/provisioning/config"))
        ProvisioningConfig(
            d.optString("gateway_ipv4"), d.optString("device_setup_host"),
            d.optInt("device_setup_port"), d.optString("device_ssid_prefix")
        )
    }

    // POST /mobile/provisioning/sessions; the flag tells whether a new
    // session was created.
    private suspend fun startProvisioningSession(): Pair<ProvisioningSession, Boolean> = withContext(Dispatchers.IO) {
        val d = data(request("/mobile/provisioning/sessions", "POST", JSONObject()))
        // created defaults to true when the reply omits it; a missing session object throws
        // JSONException.
        ProvisioningSession.parse(d.getJSONObject("session")) to d.optBoolean("created", true)
    }

    // GET /mobile/provisioning/sessions/{uuid}
    private suspend fun getProvisioningSession(uuid: String): ProvisioningSession = withContext(Dispatchers.IO) {
        ProvisioningSession.parse(data(request("/mobile/provisioning/sessions/$uuid")).getJSONObject("session"))
    }

    // POST a session state transition.
    private suspend fun transitionSession(uuid: String, state: String) = withContext(Dispatchers.IO) {
        // A rejected transition throws ApiException from request; on success nothing from the
        // reply is kept.
        request("/mobile/provisioning/sessions/$uuid/transition", "POST",
            JSONObject().put("state", state))
        Unit
    }

    // POST report-strip with the confirmed Strip SSID and MAC suffix.
    // Failures come back as a failed Result instead of throwing.
    private suspend fun reportStrip(uuid: String, ssid: String, suffix: String): Result<JSONObject> =
        withContext(Dispatchers.IO) {
            // runCatching turns ApiException, IOException and JSON parse errors alike into a
            // failed Result, so callers inspect the Result rather than catch.
            runCatching {
                data(request("/mobile/provisioning/sessions/$uuid/report-strip", "POST",
                    JSONObject().put("ssid", ssid).put("mac_suffix", suffix)))
            }
        }

    // Resolve a device by its reported MAC suffix (exact uppercase match).
    suspend fun findDeviceByMacSuffix(suffix: String): Device? {
        // Fetches the full device list on every call; devices() moves itself to Dispatchers.IO, so
        // this method needs no withContext.
        val all = devices()
        // Example: input "a1b2" is compared as "A1B2". The first device whose macSuffix equals it
        // wins, and null means none matched.
        val want = suffix.uppercase()
        return all.firstOrNull { it.macSuffix == want }
    }

    // POST /mobile/provisioning/sessions/{uuid}/complete
    suspend fun completeSession(uuid: String, deviceUuid: String, wifiSsid: String? = null) =
        withContext(Dispatchers.IO) {
            // wifi_ssid is added only when given, so a null sends no wifi_ssid key.
            val body = JSONObject().put("device_uuid", deviceUuid)
            if (wifiSsid != null) body.put("wifi_ssid", wifiSsid)
            // Returns the unwrapped data; a failure throws, unlike failSession.
            data(request("/mobile/provisioning/sessions/$uuid/complete", "POST", body))
        }

    // POST /mobile/provisioning/sessions/{uuid}/fail — best-effort; failures
    // come back as a failed Result.
    suspend fun failSession(uuid: String, code: String): Result<JSONObject> = withContext(Dispatchers.IO) {
        runCatching {
            // The code travels as failure_code, and the raw reply, not its data, is what the
            // Result wraps.
            request("/mobile/provisioning/sessions/$uuid/fail", "POST", JSONObject().put("failure_code", code))
        }
    }

    // POST /mobile/provisioning/handoffs/{ref}/claim
    private suspend fun claimHandoff(ref: String, deviceUuid: String): JSONObject = withContext(Dispatchers.IO) {
        data(request("/mobile/provisioning/handoffs/$ref/claim", "POST",
            JSONObject().put("device_uuid", deviceUuid)))
    }

    // ── Push registration ──
    suspend fun registerPushToken(token: String) = withContext(Dispatchers.IO) {
        // The device model goes in as device_name; org.json's put removes the key when the value
        // is null.
        request("/mobile/push-token","POST",JSONObject().put("token",token).put("device_name",android.os.Build.MODEL))
    }
    private suspend fun unregisterPushToken(token: String) = withContext(Dispatchers.IO) {
        request("/mobile/logout","POST",JSONObject().put("token",token))
    }

    // ── Account ──
    suspend fun forgotPassword(phone: String) = withContext(Dispatchers.IO) {
        // Anonymous like login, so no Authorization header is sent, and the phone goes under the
        // identifier key.
        request("/mobile/auth/forgot", "POST", JSONObject().put("identifier", phone), token = "")
    }

    // Phone OTP recovery: verify the code, then reset the password.
    suspend fun verifyOtp(phone: String, code: String) = withContext(Dispatchers.IO) {
        // Both recovery calls send the same phone and code pair, and a rejected code surfaces as
        // ApiException. verifyOtp returns the unwrapped data, while resetPassword returns the raw
        // reply.
        data(request("/mobile/auth/verify", "POST",
            JSONObject().put("phone", phone).put("code", code), token = ""))
    }
    suspend fun resetPassword(phone: String, code: String, password: String) =
        withContext(Dispatchers.IO) {
            // The new password fills both password fields.
            request("/mobile/auth/reset", "POST",
                JSONObject().put("phone", phone).put("code", code)
                    .put("password", password).put("password_confirmation", password),
                token = "")
        }

    private suspend fun me(): Profile = withContext(Dispatchers.IO) {
        // Only name, phone, email and locale are read from the user object, and locale defaults to
        // "ar". The last two Profile arguments are always null and EGP.
        val u = data(request("/mobile/me")).getJSONObject("user")
        Profile(u.optString("name"), u.optString("phone"),
            u.optString("email"), u.optString("locale", "ar"), null, "EGP")
    }

    /**
     * Sends the given fields unchanged as a PATCH body; setLanguage and setTariff build one-key
     * bodies for it.
     */
    suspend fun updateMe(fields: JSONObject) = withContext(Dispatchers.IO) {
        request("/mobile/me", "PATCH", fields)
    }
    // null (the device language) is saved as "ar".
    suspend fun setLanguage(code: String?) = updateMe(JSONObject().put("locale", code ?: "ar"))
    /**
     * The tariff goes as an integer in minor units; for example, a rate of 1.35 is passed as 135.
     */
    suspend fun setTariff(minor: Int) = updateMe(JSONObject().put("tariff_per_kwh_minor", minor))

    // Throws ApiException with the backend's message on failure.
    suspend fun changePassword(current: String, next: String) = withContext(Dispatchers.IO) {
        // next fills both new-password fields, and current goes as current_password.
        request("/mobile/me/password", "PATCH", JSONObject()
            .put("current_password", current)
            .put("password", next)
            .put("password_confirmation", next))
    }

    suspend fun notificationPreferences(): Map<String, Boolean> = withContext(Dispatchers.IO) {
        // Every key of data becomes a map entry, and values not readable as booleans default to
        // true: {"outage":false,"x":"yes"} gives outage=false and x=true. An empty object gives an
        // empty map without calling names(), which returns null when there are no keys.
        val d = data(request("/mobile/me/notification-preferences"))
        (0 until d.length()).associate { d.names()!!.getString(it) to d.optBoolean(d.names()!!.getString(it), true) }
    }

    suspend fun updateNotificationPreferences(prefs: Map<String, Boolean>) = withContext(Dispatchers.IO) {
        // Each key becomes a boolean field of the PATCH body.
        request("/mobile/me/notification-preferences", "PATCH", JSONObject(prefs))
    }

    // Server-side notifications feed + unread count.
    private suspend fun notifications(): Pair<List<AppNotification>, Int> = withContext(Dispatchers.IO) {
        val d = data(request("/mobile/notifications"))
        val arr = d.optJSONArray("notifications") ?: JSONArray()
        // read is true whenever read_at holds any non-null value. category fills type and message
        // fills body. Example: three items, one with read_at set, and no unread_count give a count
        // of 2.
        val items = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            AppNotification(
                id = o.optInt("id"),
                type = o.optString("category"),
                title = o.optString("title"),
                body = o.optString("message"),
                read = !o.isNull("read_at"),
                createdAt = o.optString("created_at"),
            )
        }
        // Uses the server's unread_count when present; otherwise counts the parsed items that
        // are not read.
        items to d.optInt("unread_count", items.count { !it.read })
    }

    /**
     * This and the three notification mutations below wrap request in runCatching, so failures
     * come back as a failed Result instead of throwing.
     */
    suspend fun markNotificationRead(id: Int): Result<JSONObject> = withContext(Dispatchers.IO) {
        runCatching { request("/mobile/notifications/$id/read", "POST", JSONObject()) }
    }

    suspend fun markAllNotificationsRead(): Result<JSONObject> = withContext(Dispatchers.IO) {
        runCatching { request("/mobile/notifications/read-all", "POST", JSONObject()) }
    }

    suspend fun deleteNotification(id: Int): Result<JSONObject> = withContext(Dispatchers.IO) {
        runCatching { request("/mobile/notifications/$id", "DELETE") }
    }

    suspend fun clearNotifications(): Result<JSONObject> = withContext(Dispatchers.IO) {
        runCatching { request("/mobile/notifications", "DELETE") }
    }

    // ── History / energy ──
    suspend fun deviceEvents(uuid: String): List<DeviceEvent> = withContext(Dispatchers.IO) {
        // Fixed at 50 events per request. Each event keeps its payload as raw JSON.
        val arr = data(request("/mobile/devices/$uuid/events?per_page=50")).optJSONArray("events") ?: JSONArray()
        (0 until arr.length()).map { i -> val o = arr.getJSONObject(i)
            // payload is null unless it is a JSON object; type and created_at default to empty
            // strings.
            DeviceEvent(o.optString("type"), o.optString("created_at"), o.optJSONObject("payload")) }
    }

    // Range-aware telemetry: power points, voltage, energy and cost.
    private suspend fun telemetry(uuid: String, range: String = "today"): Telemetry = withContext(Dispatchers.IO) {
        // range goes into the query string unescaped and defaults to today.
        val o = data(request("/mobile/devices/$uuid/telemetry?range=$range"))
        // Example: series [{"power_w":5},{},{"power_w":7.5}] gives the points 5.0 and 7.5.
        // cost_egp 12.345 becomes Math.round(1234.5) = 1235 minor units, and a missing energy_kwh
        // reads as 0.0. rssi, currentPowerW and currentA are always null and the currency is
        // always EGP.
        val series = o.optJSONArray("series") ?: JSONArray()
        // Series points without a numeric power_w are dropped, so points can be shorter than
        // the series array. Missing readings become null.
        Telemetry(
            voltageV = o.optDouble("avg_voltage_v").takeIf { !it.isNaN() },
            rssi = null,
            totalKwh = o.optDouble("energy_kwh", 0.0),
            estimatedCostMinor = o.optDouble("cost_egp").takeIf { !it.isNaN() }?.let { Math.round(it * 100) },
            currency = "EGP",
            currentPowerW = null,
            currentA = null,
            points = (0 until series.length()).map { series.getJSONObject(it).optDouble("power_w") }.filter { !it.isNaN() }
                .map { TelemetryPoint("", it, null, null, null) }
        )
    }

    // ── Schedules ──
    suspend fun schedules(): List<Schedule> = withContext(Dispatchers.IO) {
        // Reads the schedules across all devices; deviceSchedules reads the same shape for one
        // device.
        val arr = data(request("/mobile/schedules")).optJSONArray("schedules") ?: JSONArray()
        (0 until arr.length()).map { parseSchedule(arr.getJSONObject(it)) }
    }
    suspend fun deviceSchedules(uuid: String): List<Schedule> = withContext(Dispatchers.IO) {
        val arr = data(request("/mobile/devices/$uuid/schedules")).optJSONArray("schedules") ?: JSONArray()
        (0 until arr.length()).map { parseSchedule(arr.getJSONObject(it)) }
    }
    /**
     * A missing uuid throws from getString. enabled defaults to true, and next_run_at is null when
     * absent or JSON null. The arguments are positional, so their order must follow the Schedule
     * constructor.
     */
    internal fun parseSchedule(s: JSONObject) = Schedule(
        s.getString("uuid"), s.optString("name"), s.optString("device_uuid"), s.optString("device_name"),
        s.optString("action"), s.optString("target"), s.optString("time_local"),
        s.optString("recurrence"), s.optBoolean("enabled", true),
        if (s.isNull("next_run_at")) null else s.optString("next_run_at"))

    suspend fun createSchedule(deviceUuid: String, name: String, action: String, outlets: List<Int>?, timeLocal: String, recurrence: String, days: List<Int>? = null) = withContext(Dispatchers.IO) {
        // Example: outlets listOf(1, 3) sends target_type outlets with outlet_numbers [1,3], while
        // null or an empty list sends target_type device. A null days omits weekdays, but an empty
        // list sends [].
        val body = JSONObject().apply {
            put("name", name)
            put("action", action)
            // A null or empty outlet list targets the whole device and sends no outlet_numbers.
            put("target_type", if (outlets.isNullOrEmpty()) "device" else "outlets")
            if (!outlets.isNullOrEmpty()) put("outlet_numbers", JSONArray(outlets))
            put("time_local", timeLocal)
            put("recurrence", recurrence)
            // Picked days travel as weekdays.
            if (days != null) put("weekdays", JSONArray(days))
        }
        data(request("/mobile/devices/$deviceUuid/schedules", "POST", body))
    }
    /**
     * Sends no enabled value, only the toggle request, and returns the unwrapped data of the
     * reply.
     */
    suspend fun toggleSchedule(uuid: String) = withContext(Dispatchers.IO) { data(request("/mobile/schedules/$uuid/toggle", "POST", JSONObject())) }
    suspend fun deleteSchedule(uuid: String) = withContext(Dispatchers.IO) { request("/mobile/schedules/$uuid", "DELETE") }

    // ── Billing ──
    private suspend fun subscription(): Subscription = withContext(Dispatchers.IO) {
        // getJSONObject throws JSONException when the reply has no subscription object. The active
        // flag is derived from status being "active", and the last two Subscription arguments are
        // always true and false.
        val s = data(request("/mobile/subscription")).getJSONObject("subscription")
        // renews_at stays null when absent or JSON null; a missing devices_limit reads as -1.
        Subscription(s.optString("status"), s.optString("plan"), if (s.isNull("renews_at")) null else s.optString("renews_at"), s.optInt("days_left"), s.optString("status") == "active", if (s.isNull("devices_limit")) -1 else s.optInt("devices_limit"), s.optInt("devices_used"), true, false)
    }
    private suspend fun plans(): List<Plan> = withContext(Dispatchers.IO) {
        // Prices are converted to minor units by rounding, so a monthly price of 49.99 gives
        // Math.round(4999.0) = 4999, and a missing price gives 0. The second Plan argument is
        // always empty and the currency is always EGP.
        val arr = data(request("/mobile/plans")).optJSONArray("plans") ?: JSONArray()
        (0 until arr.length()).map { i -> val o = arr.getJSONObject(i); Plan(o.optInt("id"), "", o.optString("name"), o.optString("name_ar"), Math.round(o.optDouble("price_egp_monthly", 0.0) * 100), Math.round(o.optDouble("price_egp_yearly", 0.0) * 100), "EGP", o.optInt("device_limit"), false) }
    }
    private suspend fun checkout(planId: Int, cycle: String, method: String, payerMobile: String? = null) = withContext(Dispatchers.IO) {
        // payer_mobile is added only for the mobile_wallet method with a non-blank number.
        val body = JSONObject().put("plan_id",planId).put("cycle",cycle).put("method",method)
        if (method == "mobile_wallet" && !payerMobile.isNullOrBlank()) body.put("payer_mobile", payerMobile)
        val c = data(request("/mobile/checkout", "POST", body)).getJSONObject("checkout")
        // A blank or missing iframe_url becomes null through ifBlank, and a missing uuid throws
        // from getString.
        Checkout(c.getString("uuid"), c.optString("method"), c.optString("iframe_url").ifBlank { null }, null, null)
    }
    private suspend fun payments(): List<Payment> = withContext(Dispatchers.IO) {
        // The amount is rendered with Double's toString plus " EGP", so 150 gives "150.0 EGP", and
        // updated_at fills the date field.
        val arr = data(request("/mobile/payments")).optJSONArray("payments") ?: JSONArray()
        (0 until arr.length()).map { i -> val o = arr.getJSONObject(i); Payment(o.optString("uuid"), "${o.optDouble("amount_egp")} EGP", o.optString("status"), o.optString("updated_at"), o.optString("method")) }
    }

    private suspend fun tickets(): List<Ticket> = withContext(Dispatchers.IO) {
        val arr = data(request("/mobile/tickets")).optJSONArray("tickets") ?: JSONArray()
        (0 until arr.length()).map { i -> val o = arr.getJSONObject(i); Ticket(o.optString("uuid"), o.optString("subject"), o.optString("status"), o.optString("created_at")) }
    }
    /**
     * device_uuid is attached only when a device is given.
     */
    suspend fun createTicket(category: String, subject: String, body: String, deviceUuid: String? = null) = withContext(Dispatchers.IO) {
        data(request("/mobile/tickets", "POST", JSONObject().put("category",category).put("subject",subject).put("body",body).apply { if (deviceUuid != null) put("device_uuid",deviceUuid) }))
    }
    private suspend fun ticket(uuid: String): TicketDetail = withContext(Dispatchers.IO) {
        // The ticket fields are read straight from data, not from a nested object. A missing uuid
        // throws, and messages become replies in array order, built from from, body and sent_at.
        val o = data(request("/mobile/tickets/$uuid"))
        val messages = o.optJSONArray("messages") ?: JSONArray()
        TicketDetail(o.getString("uuid"), o.optString("subject"), o.optString("status"), o.optString("category"), o.optString("created_at"), (0 until messages.length()).map { i -> val m=messages.getJSONObject(i); TicketReply(m.optString("from"), m.optString("body"), m.optString("sent_at")) })
    }
    suspend fun replyTicket(uuid: String, body: String) = withContext(Dispatchers.IO) {
        data(request("/mobile/tickets/$uuid/reply", "POST", JSONObject().put("body",body)))
    }

    suspend fun cancelSubscription() = withContext(Dispatchers.IO) {
        data(request("/mobile/subscription/cancel", "POST", JSONObject()))
    }

    // Payment status polling.
    suspend fun refreshPayment(uuid: String): String = withContext(Dispatchers.IO) {
        // Returns the status string from the reply, or initiated when the reply omits it.
        data(request("/mobile/payments/$uuid/refresh", "POST", JSONObject()))
            .optString("status", "initiated")
    }

    // ── Power timers ──
    // Timers of one device, split into active and finished ones.
    private suspend fun timers(deviceUuid: String): Pair<List<OutletTimer>, List<OutletTimer>> = withContext(Dispatchers.IO) {
        // Loads every timer and filters by device_uuid on the client, so timers of other devices
        // are fetched and then discarded.
        val arr = data(request("/mobile/timers")).optJSONArray("timers") ?: JSONArray()
        val all = (0 until arr.length()).map { arr.getJSONObject(it) }.filter { it.optString("device_uuid") == deviceUuid }
        // An executed or cancelled timer is finished.
        val isTerminal = { o: JSONObject -> !o.isNull("executed_at") || !o.isNull("cancelled_at") }
        // remainingSeconds is always 0, and outletName and failureReason are always null; an
        // absent or JSON-null outlet_number becomes null.
        val timer = { o: JSONObject ->
            OutletTimer(
                uuid = o.optString("uuid"),
                action = o.optString("action"),
                status = o.optString("status"),
                executesAt = o.optString("execute_at"),
                remainingSeconds = 0,
                outletNumber = if (o.isNull("outlet_number")) null else o.optInt("outlet_number"),
                outletName = null,
                failureReason = null
            )
        }
        // The two filters are complements, so each timer lands in exactly one list, and both lists
        // keep the server's order.
        val history = all.filter { isTerminal(it) }.map(timer)
        val active = all.filter { !isTerminal(it) }.map(timer)
        active to history
    }

    suspend fun createTimer(deviceUuid: String, outlet: Int?, action: String, minutes: Int) = withContext(Dispatchers.IO) {
        // outlet_number is sent only when an outlet is given, and the minutes go as
        // duration_minutes.
        val body = JSONObject().put("device_uuid", deviceUuid).put("action", action).put("duration_minutes", minutes)
        if (outlet != null) body.put("outlet_number", outlet)
        data(request("/mobile/timers", "POST", body))
    }
    suspend fun cancelTimer(uuid: String) = withContext(Dispatchers.IO) {
        data(request("/mobile/timers/$uuid", "DELETE"))
    }

    // ── Scenes ──
    suspend fun scenes(): List<Scene> = withContext(Dispatchers.IO) {
        val arr = data(request("/mobile/scenes")).optJSONArray("scenes") ?: JSONArray()
        (0 until arr.length()).map { parseScene(arr.getJSONObject(it)) }
    }

    /**
     * icon defaults to scene and enabled to true, and the outlet fields are null when absent or
     * JSON null. schedule is null unless a schedule object is present, and the schedule's own
     * enabled flag defaults to false.
     */
    internal fun parseScene(s: JSONObject): Scene {
        val actionsArr = s.optJSONArray("actions") ?: JSONArray()
        val actions = (0 until actionsArr.length()).map { i ->
            val a = actionsArr.getJSONObject(i)
            SceneAction(
                deviceUuid = a.optString("device_uuid"),
                deviceName = a.optString("device_name"),
                outletNumber = if (a.isNull("outlet_number")) null else a.optInt("outlet_number"),
                outletName = if (a.isNull("outlet_name")) null else a.optString("outlet_name"),
                action = a.optString("action")
            )
        }
        val sch = s.optJSONObject("schedule")
        return Scene(
            uuid = s.optString("uuid"),
            name = s.optString("name"),
            icon = s.optString("icon", "scene"),
            isFavorite = s.optBoolean("is_favorite"),
            enabled = s.optBoolean("enabled", true),
            deviceCount = s.optInt("device_count"),
            actionCount = s.optInt("action_count"),
            actions = actions,
            schedule = sch?.let {
                SceneScheduleInfo(
                    timeLocal = it.optString("time_local"),
                    recurrence = it.optString("recurrence"),
                    enabled = it.optBoolean("enabled"),
                    nextRunAt = if (it.isNull("next_run_at")) null else it.optString("next_run_at")
                )
            }
        )
    }
    /**
     * A null uuid creates the scene with POST; otherwise the same body updates it through PATCH,
     * which goes out as POST with the override header. actions is passed in already built as a
     * JSONArray.
     */
    suspend fun saveScene(uuid: String?, name: String, icon: String, actions: JSONArray) = withContext(Dispatchers.IO) {
        val body = JSONObject().put("name", name).put("icon", icon).put("actions", actions)
        data(
            if (uuid == null) request("/mobile/scenes", "POST", body)
            else request("/mobile/scenes/$uuid", "PATCH", body)
        )
    }
    suspend fun deleteScene(uuid: String) = withContext(Dispatchers.IO) {
        request("/mobile/scenes/$uuid", "DELETE")
    }
    suspend fun duplicateScene(uuid: String) = withContext(Dispatchers.IO) {
        data(request("/mobile/scenes/$uuid/duplicate", "POST", JSONObject()))
    }
    suspend fun favoriteScene(uuid: String) = withContext(Dispatchers.IO) {
        data(request("/mobile/scenes/$uuid/favorite", "POST", JSONObject()))
    }
    suspend fun runScene(uuid: String): SceneExecution = withContext(Dispatchers.IO) {
        // The unwrapped data must hold an execution object, which parseExecution maps;
        // sceneExecution reads the same shape again by id.
        parseExecution(data(request("/mobile/scenes/$uuid/run", "POST", JSONObject())).getJSONObject("execution"))
    }
    suspend fun sceneExecution(id: Int): SceneExecution = withContext(Dispatchers.IO) {
        parseExecution(data(request("/mobile/scene-executions/$id")).getJSONObject("execution"))
    }
    /**
     * Missing counts read as 0, and detail stays the raw array, or null when absent.
     */
    internal fun parseExecution(e: JSONObject) = SceneExecution(
        id = e.optInt("id"), status = e.optString("status"),
        totalActions = e.optInt("total_actions"), succeededActions = e.optInt("succeeded_actions"),
        failedActions = e.optInt("failed_actions"), detail = e.optJSONArray("detail")
    )
    suspend fun setSceneSchedule(sceneUuid: String, timeLocal: String, recurrence: String) = withContext(Dispatchers.IO) {
        data(request("/mobile/scenes/$sceneUuid/schedule", "POST",
            JSONObject().put("time_local", timeLocal).put("recurrence", recurrence)))
    }
    suspend fun deleteSceneSchedule(sceneUuid: String) = withContext(Dispatchers.IO) {
        request("/mobile/scenes/$sceneUuid/schedule", "DELETE")
    }

    // ── Energy intelligence & outage reports ──
    // The tariff snapshot and every device's energy analytics arrive in one
    // response; the nested device object reuses the dashboard's device mapping.
    private suspend fun energyOverview(): EnergyOverview = withContext(Dispatchers.IO) {
        // budget, forecast, comparisons and savings stay raw nested objects, each null when
        // absent, and tariffMinor is always 0 whatever the tariff holds.
        val d = data(request("/mobile/energy/overview"))
        val tobj = d.getJSONObject("tariff")
        // A missing "tariff" object throws JSONException; its currency defaults to EGP.
        EnergyOverview(
            budget = d.optJSONObject("budget"), forecast = d.optJSONObject("forecast"),
            comparisons = d.optJSONObject("comparisons"), savings = d.optJSONObject("savings"),
            tariffMinor = 0,
            currency = tobj.optString("currency", "EGP")
        )
    }

    // Create-or-update the monthly budget.
    suspend fun setBudget(monthlyLimitEgp: Double) = withContext(Dispatchers.IO) {
        // The limit is sent as a decimal under monthly_limit_egp.
        data(request("/mobile/energy-budget", "POST",
            JSONObject().put("monthly_limit_egp", monthlyLimitEgp)))
    }
    suspend fun deleteBudget() = withContext(Dispatchers.IO) {
        data(request("/mobile/energy-budget", "DELETE"))
    }

    // Monthly report for the given month.
    suspend fun monthlyReport(year: Int, month: Int) = withContext(Dispatchers.IO) {
        // year and month go into the query as plain integers, and the raw data object is returned
        // for the caller to read.
        data(request("/mobile/energy-report/monthly?year=$year&month=$month"))
    }

    // Incident history for the report screen, plus the response's `meta` object.
    private suspend fun outageIncidents(days: Int = 30): Pair<List<OutageIncident>, JSONObject?> =
        withContext(Dispatchers.IO) {
            // The incidents array is the reply's top-level data member, so the envelope is read
            // directly instead of through data().
            val root = request("/mobile/outage-incidents?days=$days")
            val arr = root.optJSONArray("data") ?: JSONArray()
            val list = (0 until arr.length()).map { i -> parseIncident(arr.getJSONObject(i)) }
            list to root.optJSONObject("meta")
        }

    // Live unresolved outages.
    suspend fun activeOutages(): List<OutageIncident> = withContext(Dispatchers.IO) {
        // Uses the same parseIncident mapping as outageIncidents; an absent outages array yields
        // an empty list.
        val arr = data(request("/mobile/outages")).optJSONArray("outages") ?: JSONArray()
        (0 until arr.length()).map { i -> parseIncident(arr.getJSONObject(i)) }
    }

    // Per-outlet power-monitoring settings. Only non-null fields are sent,
    // so partial updates leave the others untouched.
    suspend fun updateOutletMonitoring(
        deviceUuid: String, outlet: Int,
        monitorLoad: Boolean?, leftOnMinutes: Int?, autoOffMinutes: Int?, isCritical: Boolean?
    ) = withContext(Dispatchers.IO) {
        // Example: monitorLoad = true with the rest null sends {"monitor_load":true}; when all
        // four are null, an empty {} PATCH body still goes out.
        val body = JSONObject().apply {
            if (monitorLoad != null) put("monitor_load", monitorLoad)
            if (isCritical != null) put("is_critical", isCritical)
            if (leftOnMinutes != null) put("left_on_minutes", leftOnMinutes)
            if (autoOffMinutes != null) put("auto_off_minutes", autoOffMinutes)
        }
        request("/mobile/devices/$deviceUuid/outlets/$outlet/monitoring", "PATCH", body)
    }

    // ── Locations ──
    private suspend fun locations(): List<LocationEntry> = withContext(Dispatchers.IO) {
        // devices_count defaults to -1 when absent, while devices_online defaults to 0.
        val arr = data(request("/mobile/locations")).optJSONArray("locations") ?: JSONArray()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            LocationEntry(o.optInt("id"), o.optString("name"), o.optString("type"), o.optInt("devices_count", -1), o.optInt("devices_online"))
        }
    }
    suspend fun createLocation(name: String, kind: String) = withContext(Dispatchers.IO) {
        data(request("/mobile/locations", "POST", JSONObject().put("name", name).put("type", kind)))
    }

    // ── Diagnostics ──
    suspend fun postDiag(installId: String, lines: List<String>) = withContext(Dispatchers.IO) {
        // The lines are sent in order as a JSON string array, with the app version and the device
        // model, or an empty string when the model is null.
        data(request("/mobile/diagnostics", "POST", JSONObject().apply {
            put("install_id", installId)
            put("app_version", BuildConfig.VERSION_NAME)
            put("device_model", android.os.Build.MODEL ?: "")
            put("lines", JSONArray().apply { lines.forEach { put(it) } })
        }))
    }
}

/**
 * Durations arrive in minutes and are stored as seconds, so a duration_minutes of 5 gives 300.
 * ended_at and the device and location fields are null when absent or JSON null.
 */
private fun parseIncident(o: JSONObject) = OutageIncident(
    uuid = o.optString("uuid"),
    deviceUuid = if (o.isNull("device_uuid")) null else o.optString("device_uuid"),
    deviceName = if (o.isNull("device_name")) null else o.optString("device_name"),
    locationName = if (o.isNull("location_name")) null else o.optString("location_name"),
    classification = o.optString("classification"),
    confidence = o.optString("confidence"),
    startedAt = o.optString("started_at"),
    endedAt = if (o.isNull("ended_at")) null else o.optString("ended_at"),
    durationSeconds = if (o.isNull("duration_minutes")) null else o.optInt("duration_minutes") * 60,
    status = o.optString("status"),
)
