// Stand-in for the app's backend server (the server that commands the strips), not the real one:
// its routes. Paths arrive without the /api/v1 base and the /mobile prefix, aliases already
// folded (see BackendStub.normalize), so each route serves every path the app's calls use.
package com.jallevan.stubs.backend

import java.time.Duration
import java.time.LocalDate
import java.time.temporal.ChronoUnit.DAYS
import java.time.temporal.ChronoUnit.HOURS
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

internal class Call(val method: String, val path: String, val query: Map<String, String>, val body: JSONObject, val bearer: String?, val root: String) {
    private val segs = path.split('/').filter { it.isNotEmpty() }
    /** The segments the last matched route's `*` stood for. */
    val p = mutableListOf<String>()
    fun on(vararg routes: String) = routes.any { r ->
        val (m, pat) = r.split(' ', limit = 2)
        val ps = pat.split('/').filter { it.isNotEmpty() }
        p.clear()
        m == method && ps.size == segs.size && ps.indices.all { i -> if (ps[i] == "*") p.add(segs[i]) else ps[i] == segs[i] }
    }
    fun int(i: Int) = p[i].toIntOrNull() ?: throw Fail(404, "NOT_FOUND", "Not found")
}

internal fun ok(data: Any = JSONObject()): JSONObject = JSONObject().put("data", data)
/** Answered as 204 with no body. */
internal val NO_CONTENT = JSONObject()
internal fun bad(message: String, code: String = "VALIDATION_ERROR") = Fail(422, code, message)
private val ON_OFF = listOf("on", "off")
private val RECURRENCES = listOf("once", "daily", "weekdays", "weekends", "custom")

internal fun Model.route(c: Call): JSONObject {
    val b = c.body
    val u: User by lazy { tokens[c.bearer ?: ""] ?: throw Fail(401, "UNAUTHENTICATED", "Please sign in again.") }
    fun action(v: String?) = v?.takeIf { it in ON_OFF } ?: throw bad("The action must be on or off.")
    fun optInt(o: JSONObject, k: String) = if (o.isNull(k)) null else o.getInt(k)
    fun newPassword(): String {
        val pw = b.optString("password")
        if (pw.isBlank()) throw bad("Enter a new password.")
        if (b.has("password_confirmation") && b.optString("password_confirmation") != pw) throw bad("The passwords do not match.", "PASSWORD_MISMATCH")
        return pw
    }
    fun codeUser(): User {
        val x = user(b.optString("phone"))
        if (x == null || resetCodes[x.phone] != b.optString("code")) throw bad("The code is wrong or has expired.", "INVALID_CODE")
        return x
    }
    fun session(p: Prov) = ok(sesJson(p).put("session", sesJson(p)))
    fun ses() = sessions.firstOrNull { it.uuid == c.p[0] && it.user === u } ?: throw Fail(404, "SESSION_NOT_FOUND", "Setup session not found")
    fun sched() = schedules.firstOrNull { it.uuid == c.p[0] && it.dev in visible(u) } ?: throw Fail(404, "SCHEDULE_NOT_FOUND", "Schedule not found")
    fun scene() = scenes.firstOrNull { it.uuid == c.p[0] && it.user === u } ?: throw Fail(404, "SCENE_NOT_FOUND", "Scene not found")
    fun note() = notes.firstOrNull { it.id == c.int(0) && it.user === u } ?: throw Fail(404, "NOTIFICATION_NOT_FOUND", "Notification not found")
    fun ticket() = tickets.firstOrNull { it.uuid == c.p[0] && it.user === u } ?: throw Fail(404, "TICKET_NOT_FOUND", "Ticket not found")
    fun invite() = shares.firstOrNull { it.id == c.int(0) && it.phone == u.phone && it.status == "pending" } ?: throw Fail(404, "SHARE_NOT_FOUND", "Invitation not found")
    fun meJson() = userJson(u).put("locale", u.locale)
        .put("tariff", JSONObject().put("per_kwh_minor", nul(u.tariffMinor)).put("currency", "EGP"))
    fun prefsJson() = JSONObject().apply { u.prefs.forEach { (k, v) -> put(k, v) } }
    fun shareOut(s: Share) = ok(JSONObject().put("share", shareJson(s)))
    fun shareList(l: List<Share>) = ok(JSONObject().put("shares", jarr(l.map { shareJson(it) })))

    return when {
        // ── accounts (no token on the sign-in calls) ──
        c.on("POST /auth/login") -> {
            val id = b.str("identifier") ?: b.str("phone") ?: ""
            val x = users.firstOrNull { it.phone == id || it.email == id }
            if (x == null || x.password != b.optString("password")) throw Fail(401, "INVALID_CREDENTIALS", "The phone number or password is incorrect.")
            ok(JSONObject().put("token", signIn(x)).put("user", userJson(x)))
        }
        c.on("POST /auth/register") -> {
            val name = b.str("name") ?: throw bad("Enter your name.")
            val phone = b.str("phone") ?: throw bad("Enter your phone number.")
            val pw = newPassword()
            if (user(phone) != null) throw Fail(409, "PHONE_TAKEN", "This phone number is already registered.")
            val x = addUser(name, phone, b.str("email"), pw)
            ok(JSONObject().put("token", signIn(x)).put("user", userJson(x)).put("subscription", subJson(x)))
        }
        c.on("POST /auth/forgot", "POST /auth/forgot-password") -> {
            val id = b.str("identifier") ?: b.str("phone") ?: throw bad("Enter your phone number.")
            users.firstOrNull { it.phone == id || it.email == id }?.let { x ->
                val code = "%06d".format(Random.nextInt(1_000_000))
                resetCodes[x.phone] = code; lastResetCode = code
                println("[backend stand-in] SMS to ${x.phone}: your password reset code is $code")
            }
            ok(JSONObject().put("sent", true))
        }
        c.on("POST /auth/verify", "POST /auth/verify-otp") -> { codeUser(); ok(JSONObject().put("verified", true)) }
        c.on("POST /auth/reset", "POST /auth/reset-password") -> {
            val x = codeUser(); x.password = newPassword()
            resetCodes.remove(x.phone); tokens.values.removeAll { it === x }
            ok(JSONObject().put("reset", true))
        }
        c.on("POST /auth/logout") -> { u; tokens.remove(c.bearer); NO_CONTENT }
        c.on("GET /app-config") -> ok(JSONObject().put("app", JSONObject().put("latest_android_code", latestCode)
            .put("latest_android_version", latestName).put("minimum_android_code", minCode).put("android_download_url", "${c.root}/app.apk")
            .put("android_release_notes_ar", "الجديد في $latestName").put("android_release_notes_en", "What's new in $latestName")))
        c.on("POST /diag") -> {
            val id = b.optString("install_id"); val a = b.optJSONArray("lines") ?: JSONArray()
            (0 until a.length()).forEach { diag += id to a.optString(it) }
            ok(JSONObject().put("received", a.length()))
        }
        c.on("POST /me/push-tokens") -> { pushTokens[b.str("token") ?: throw bad("The token is missing.")] = u.phone; ok() }
        c.on("DELETE /me/push-tokens") -> { u; pushTokens.remove(b.optString("token")); NO_CONTENT }
        c.on("GET /me") -> ok(meJson())
        c.on("PATCH /me") -> {
            if (b.has("name")) u.name = b.str("name") ?: throw bad("Enter your name.")
            if (b.has("email")) u.email = b.str("email")
            b.str("locale")?.let { u.locale = it }
            if (b.has("tariff_per_kwh_minor")) u.tariffMinor = optInt(b, "tariff_per_kwh_minor")
            ok(meJson())
        }
        c.on("PATCH /me/password", "POST /me/change-password") -> {
            if (b.optString("current_password") != u.password) throw bad("The current password is incorrect.", "INVALID_CURRENT_PASSWORD")
            u.password = newPassword(); ok()
        }
        c.on("GET /me/notification-preferences") -> ok(prefsJson())
        c.on("PATCH /me/notification-preferences") -> {
            val a = b.optJSONArray("preferences")
            if (a != null) (0 until a.length()).map { a.getJSONObject(it) }.forEach { u.prefs[it.optString("key")] = it.optBoolean("enabled", true) }
            else b.keys().forEach { k -> u.prefs[k] = b.optBoolean(k, true) }
            ok(prefsJson())
        }

        // ── devices and outlets ──
        c.on("GET /devices") -> ok(JSONObject().put("devices", jarr(visible(u).map { devJson(it, u) })))
        c.on("GET /devices/*/state") -> ok(devJson(dev(u, c.p[0]), u))
        c.on("POST /devices/*/outlets/*/command", "POST /devices/*/outlets/*/state") -> {
            val d = dev(u, c.p[0]); val n = c.int(1); outlet(d, n); allowed(d, u, listOf(n))
            switch(d, listOf(n), action(b.str("action") ?: b.str("state")) == "on", u.name)
            ok(outJson(outlet(d, n)))
        }
        c.on("POST /devices/*/commands/all_on", "POST /devices/*/all-on", "POST /devices/*/commands/all_off", "POST /devices/*/all-off") -> {
            val d = dev(u, c.p[0]); switch(d, usable(d, u), c.path.endsWith("on"), u.name); ok(devJson(d, u))
        }
        c.on("PATCH /devices/*", "PATCH /devices/*/wifi") -> {
            val d = dev(u, c.p[0], manage = true)
            if (b.has("name")) d.name = b.str("name") ?: throw bad("Enter a name.")
            if (b.has("wifi_ssid")) d.ssid = b.str("wifi_ssid") ?: throw bad("Enter the Wi-Fi name.")
            if (b.has("room")) d.room = b.str("room")
            event(d, "updated", "Device updated", d.name); ok(devJson(d, u))
        }
        c.on("PATCH /devices/*/outlets/*/settings", "PATCH /devices/*/outlets/*") -> {
            val o = outlet(dev(u, c.p[0], manage = true), c.int(1))
            o.name = b.str("name") ?: throw bad("Enter a name."); ok(outJson(o))
        }
        c.on("PATCH /devices/*/outlets/*/monitoring") -> {
            val o = outlet(dev(u, c.p[0], manage = true), c.int(1))
            if (b.has("monitor_load")) o.monitorLoad = b.optBoolean("monitor_load")
            if (b.has("is_critical")) o.critical = b.optBoolean("is_critical")
            if (b.has("left_on_minutes")) o.leftOn = optInt(b, "left_on_minutes")
            if (b.has("auto_off_minutes")) o.autoOff = optInt(b, "auto_off_minutes")
            ok(outJson(o))
        }
        c.on("DELETE /devices/*") -> {
            val d = dev(u, c.p[0], manage = true)
            devices.remove(d); shares.removeAll { it.dev === d }; schedules.removeAll { it.dev === d }; timers.removeAll { it.dev === d }
            NO_CONTENT
        }
        c.on("GET /devices/*/events") -> {
            val d = dev(u, c.p[0])
            val list = events.filter { it.dev === d }.reversed().take(c.query["per_page"]?.toIntOrNull() ?: 50).map { e ->
                JSONObject().put("id", e.id).put("type", e.type).put("created_at", iso(e.at))
                    .put("payload", JSONObject().put("title", e.title).put("message", e.message))
            }
            ok(JSONObject().put("events", jarr(list)))
        }
        c.on("GET /devices/*/telemetry") -> ok(telemetry(dev(u, c.p[0]), u, c.query["range"] ?: "today"))

        // ── sharing ──
        c.on("GET /devices/*/shares") -> dev(u, c.p[0], manage = true).let { d -> shareList(shares.filter { it.dev === d }) }
        c.on("POST /devices/*/shares") -> {
            val d = dev(u, c.p[0], manage = true)
            val phone = b.str("phone") ?: throw Fail(400, "INVALID_PHONE", "Enter a phone number.")
            if (phone == u.phone) throw Fail(400, "INVALID_PHONE", "You cannot share a device with yourself.")
            val to = user(phone) ?: throw Fail(404, "USER_NOT_FOUND", "No account uses this phone number.")
            if (shares.any { it.dev === d && it.phone == phone && it.status in listOf("pending", "accepted") })
                throw Fail(409, "SHARE_EXISTS", "This device is already shared with that phone number.")
            val outs = b.ints("outlet_numbers")?.takeIf { it.isNotEmpty() }?.sorted()?.onEach { outlet(d, it) }
            val s = Share(next(), d, u, phone, outs, optInt(b, "duration_hours"), b.optString("permission", "control"))
            shares += s
            notify(to, "sharing", "${u.name} shared ${d.name} with you", "Open Shared with me to accept or decline.", null)
            shareOut(s)
        }
        c.on("DELETE /devices/*/shares/*") -> {
            val d = dev(u, c.p[0], manage = true)
            val s = shares.firstOrNull { it.dev === d && it.id == c.int(1) } ?: throw Fail(404, "SHARE_NOT_FOUND", "Share not found")
            s.status = "revoked"; ok(shareJson(s))
        }
        c.on("GET /shares") -> shareList(shares.filter { it.phone == u.phone && it.status in listOf("pending", "accepted") })
        c.on("POST /shares/*/accept") -> {
            val s = invite(); s.status = "accepted"; s.expiresAt = s.hours?.let { now().plus(it.toLong(), HOURS) }
            notify(s.inviter, "sharing", "${u.name} accepted ${s.dev.name}", "The share is active.", null)
            shareOut(s)
        }
        c.on("POST /shares/*/decline") -> { invite().status = "declined"; ok() }

        // ── schedules and timers ──
        c.on("GET /schedules") -> ok(JSONObject().put("schedules", jarr(schedules.filter { it.dev in visible(u) }.map { schedJson(it) })))
        c.on("GET /devices/*/schedules") -> dev(u, c.p[0]).let { d -> ok(JSONObject().put("schedules", jarr(schedules.filter { it.dev === d }.map { schedJson(it) }))) }
        c.on("POST /devices/*/schedules", "POST /schedules") -> {
            val d = dev(u, c.p.getOrNull(0) ?: b.optString("device_uuid"))
            val outs = (b.ints("outlet_numbers") ?: b.ints("outlet_ids"))?.takeIf { it.isNotEmpty() }?.sorted()?.onEach { outlet(d, it) }
            allowed(d, u, outs ?: emptyList())
            val act = action(b.str("action")); val time = b.optString("time_local")
            if (nextRun(time, "daily", null) == JSONObject.NULL) throw bad("The time must be HH:MM.")
            val rec = b.optString("recurrence", "once").takeIf { it in RECURRENCES } ?: throw bad("Unknown repeat rule.")
            val days = b.ints("weekdays") ?: b.ints("days")
            if (rec == "custom" && days.isNullOrEmpty()) throw bad("Pick at least one day.")
            val s = Sched(uid(), d, b.str("name") ?: "${d.name} $act $time", act, outs, time, rec, days)
            schedules += s; ok(JSONObject().put("schedule", schedJson(s)))
        }
        c.on("POST /schedules/*/toggle") -> sched().let { s -> s.enabled = !s.enabled; ok(JSONObject().put("schedule", schedJson(s))) }
        c.on("DELETE /schedules/*") -> { schedules.remove(sched()); NO_CONTENT }
        c.on("GET /devices/*/timers") -> {
            val d = dev(u, c.p[0]); val all = timers.filter { it.dev === d }
            ok(JSONObject().put("active", jarr(all.filter { it.status == "pending" }.map { timerJson(it) }))
                .put("history", jarr(all.filter { it.status != "pending" }.reversed().take(20).map { timerJson(it) })))
        }
        c.on("POST /devices/*/timers", "POST /timers") -> {
            val d = dev(u, c.p.getOrNull(0) ?: b.optString("device_uuid"))
            val n = optInt(b, "outlet_number")?.also { outlet(d, it) }
            allowed(d, u, listOfNotNull(n))
            val act = action(b.str("action")); val min = b.optInt("duration_minutes", b.optInt("minutes"))
            if (min <= 0) throw bad("The minutes must be above zero.")
            val t = Timer(uid(), d, n, act, min); timers += t
            ok(JSONObject().put("timer", timerJson(t)))
        }
        c.on("DELETE /timers/*") -> {
            val t = timers.firstOrNull { it.uuid == c.p[0] && it.dev in visible(u) } ?: throw Fail(404, "TIMER_NOT_FOUND", "Timer not found")
            if (t.status != "pending") throw Fail(409, "TIMER_NOT_ACTIVE", "The timer has already finished.")
            t.status = "cancelled"; t.doneAt = now(); ok(JSONObject().put("timer", timerJson(t)))
        }

        // ── scenes ──
        c.on("GET /scenes") -> ok(JSONObject().put("scenes", jarr(scenes.filter { it.user === u }.map { sceneJson(it) })))
        c.on("POST /scenes", "PATCH /scenes/*") -> {
            val name = b.str("name") ?: throw bad("Enter a name.")
            val a = b.optJSONArray("actions") ?: JSONArray()
            val acts = (0 until a.length()).map { a.getJSONObject(it) }.map { o ->
                val d = dev(u, o.optString("device_uuid")); val n = optInt(o, "outlet_number")?.also { outlet(d, it) }
                Triple(d.uuid, n, action(o.str("action")))
            }
            val icon = b.str("icon") ?: "scene"
            val s = if (c.p.isEmpty()) SceneE(uid(), u, name, icon, acts).also { scenes += it }
                else scene().apply { this.name = name; this.icon = icon; actions = acts }
            ok(JSONObject().put("scene", sceneJson(s)))
        }
        c.on("DELETE /scenes/*") -> { scenes.remove(scene()); NO_CONTENT }
        c.on("POST /scenes/*/duplicate") -> {
            val s = scene(); val copy = SceneE(uid(), u, "${s.name} (2)", s.icon, s.actions).also { it.schedule = s.schedule }
            scenes += copy; ok(JSONObject().put("scene", sceneJson(copy)))
        }
        c.on("POST /scenes/*/favorite") -> scene().let { s -> s.fav = !s.fav; ok(JSONObject().put("scene", sceneJson(s))) }
        c.on("POST /scenes/*/run") -> {
            val s = scene()
            val detail = s.actions.map { (du, n, a) ->
                val r = runCatching { val d = dev(u, du); val ns = n?.let { listOf(it) } ?: usable(d, u); allowed(d, u, ns); switch(d, ns, a == "on", s.name) }
                JSONObject().put("device_uuid", du).put("outlet_number", nul(n)).put("action", a)
                    .put("status", if (r.isSuccess) "succeeded" else "failed").put("error", nul((r.exceptionOrNull() as? Fail)?.code))
            }
            val good = detail.count { it.getString("status") == "succeeded" }
            val e = JSONObject().put("id", next()).put("scene_uuid", s.uuid).put("status", when (good) { detail.size -> "completed"; 0 -> "failed"; else -> "partial" })
                .put("total_actions", detail.size).put("succeeded_actions", good).put("failed_actions", detail.size - good).put("detail", jarr(detail))
            executions[e.getInt("id")] = e
            ok(JSONObject().put("execution", e))
        }
        c.on("GET /scene-executions/*") -> {
            val e = executions[c.int(0)] ?: throw Fail(404, "EXECUTION_NOT_FOUND", "Execution not found")
            ok(JSONObject().put("execution", e))
        }
        c.on("POST /scenes/*/schedule", "PUT /scenes/*/schedule") -> {
            val s = scene(); val time = b.optString("time_local")
            if (nextRun(time, "daily", null) == JSONObject.NULL) throw bad("The time must be HH:MM.")
            s.schedule = time to (b.optString("recurrence", "daily").takeIf { it in RECURRENCES } ?: throw bad("Unknown repeat rule."))
            ok(JSONObject().put("scene", sceneJson(s)))
        }
        c.on("DELETE /scenes/*/schedule") -> { scene().schedule = null; NO_CONTENT }

        // ── notifications ──
        c.on("GET /notifications") -> {
            val l = notes.filter { it.user === u }.reversed(); val unread = l.count { it.readAt == null }
            ok(JSONObject().put("notifications", jarr(l.map { noteJson(it) })).put("unread_count", unread).put("meta", JSONObject().put("unread", unread)))
        }
        c.on("POST /notifications/read-all") -> { notes.filter { it.user === u && it.readAt == null }.forEach { it.readAt = now() }; ok() }
        c.on("POST /notifications/*/read") -> note().let { n -> if (n.readAt == null) n.readAt = now(); ok(noteJson(n)) }
        c.on("DELETE /notifications/*") -> { notes.remove(note()); NO_CONTENT }
        c.on("DELETE /notifications") -> { notes.removeAll { it.user === u }; NO_CONTENT }

        // ── support ──
        c.on("GET /support/tickets") -> ok(jarr(tickets.filter { it.user === u }.reversed().map { ticketJson(it) }))
        c.on("POST /support/tickets") -> {
            val subject = b.str("subject") ?: throw bad("Enter a subject."); val text = b.str("body") ?: throw bad("Describe the problem.")
            val t = Ticket(uid(), u, b.str("category") ?: "other", subject, b.str("device_uuid")?.let { dev(u, it) })
            t.replies += Triple("user", text, now()); tickets += t
            ok(ticketJson(t).put("ticket", ticketJson(t)))
        }
        c.on("GET /support/tickets/*") -> ticket().let { t ->
            ok(ticketJson(t).put("replies", jarr(t.replies.map { (a, x, at) -> JSONObject().put("author_type", a).put("body", x).put("created_at", iso(at)) })))
        }
        c.on("POST /support/tickets/*/reply", "POST /support/tickets/*/replies") -> {
            val t = ticket(); val text = b.str("body") ?: throw bad("Write a reply.")
            t.replies += Triple("user", text, now())
            ok(JSONObject().put("author_type", "user").put("body", text).put("created_at", iso(now())))
        }

        // ── outages, locations ──
        c.on("GET /outages") -> {
            val from = now().minus(c.query["days"]?.toLongOrNull() ?: 30, DAYS)
            val l = incidents.filter { it.dev in visible(u) && (it.end == null || it.start.isAfter(from)) }.sortedByDescending { it.start }
            ok(JSONObject().put("incidents", jarr(l.map { incJson(it) })).put("stats", outageStats(l))
                .put("outages", jarr(l.filter { it.end == null }.map { incJson(it) })))
        }
        c.on("GET /locations") -> ok(jarr(u.locations.map { (id, name, kind) ->
            val ds = devices.filter { it.owner === u && it.room == name }
            JSONObject().put("id", id).put("name", name).put("kind", kind).put("device_count", ds.size).put("devices_online", ds.count { it.online })
        }))
        c.on("POST /locations") -> {
            val l = Triple(next(), b.str("name") ?: throw bad("Enter a name."), b.str("kind") ?: b.str("type") ?: "home")
            u.locations += l; ok(JSONObject().put("id", l.first).put("name", l.second).put("kind", l.third))
        }

        // ── energy ──
        c.on("GET /energy/overview") -> ok(overview(u))
        c.on("POST /energy/budget", "PUT /energy/budget") -> {
            val egp = b.optDouble("monthly_limit_egp", b.optDouble("monthly_limit"))
            if (egp.isNaN() || egp <= 0) throw bad("Enter a budget above zero.")
            u.budgetMinor = Math.round(egp * 100); ok(overview(u))
        }
        c.on("DELETE /energy/budget") -> { u.budgetMinor = null; NO_CONTENT }
        c.on("GET /energy/report") -> {
            val y = c.query["year"]?.toIntOrNull() ?: LocalDate.now(ZONE).year
            val m = c.query["month"]?.toIntOrNull()?.takeIf { it in 1..12 } ?: throw bad("The month must be 1 to 12.")
            val start = LocalDate.of(y, m, 1); val from = startOfDay(start); val to = startOfDay(start.plusMonths(1))
            val devs = devices.filter { it.owner === u }.map { d -> kwh(d, from, to).let { k ->
                JSONObject().put("device_uuid", d.uuid).put("name", d.name).put("kwh", k).put("cost_minor", cost(u, k)) } }
            val total = devs.sumOf { it.getDouble("kwh") }
            ok(JSONObject().put("year", y).put("month", m).put("total_kwh", total).put("cost_minor", cost(u, total)).put("currency", "EGP").put("devices", jarr(devs)))
        }

        // ── billing: plans, subscription, checkout; a payment stays pending ──
        c.on("GET /plans") -> ok(jarr(PLANS.map { planJson(it) }))
        c.on("GET /subscription") -> ok(JSONObject().put("subscription", subJson(u)).put("entitlements", JSONObject()
            .put("devices_max", u.plan.maxDevices).put("devices_used", devices.count { it.owner === u }).put("scheduling", true)))
        c.on("POST /subscription/cancel") -> { u.subStatus = "cancelled"; ok(JSONObject().put("subscription", subJson(u))) }
        c.on("POST /subscription/checkout") -> {
            val plan = PLANS.firstOrNull { it.id == b.optInt("plan_id") && !it.free } ?: throw bad("Choose a paid plan.", "INVALID_PLAN")
            val cycle = (b.str("billing_cycle") ?: b.str("cycle") ?: "monthly").takeIf { it == "monthly" || it == "yearly" } ?: throw bad("Choose monthly or yearly.")
            val method = b.optString("method").takeIf { it in listOf("visa", "card", "fawry", "wallet", "mobile_wallet") } ?: throw bad("Choose a payment method.", "INVALID_METHOD")
            val fawry = method == "fawry"
            val p = Pay(uid(), u, plan, cycle, method, if (cycle == "yearly") plan.yearly else plan.monthly,
                if (fawry) "9%08d".format(next()) else null, if (fawry) now().plus(1, DAYS) else null)
            payments += p
            val url = if (fawry) null else "${c.root}/pay/${p.uuid}"
            ok(JSONObject().put("payment", payJson(p)).put("checkout_url", url)
                .put("client_payload", JSONObject().put("payment_data", JSONObject().put("referenceNumber", p.ref).put("paymentExpiry", p.expiry?.let { iso(it) }))))
        }
        c.on("GET /payments") -> payments.filter { it.user === u }.reversed().map { payJson(it) }.let { l ->
            ok(JSONObject().put("items", jarr(l))) }
        c.on("POST /payments/*/refresh-status", "POST /payments/*/refresh") -> {
            val p = payments.firstOrNull { it.uuid == c.p[0] && it.user === u } ?: throw Fail(404, "PAYMENT_NOT_FOUND", "Payment not found")
            ok(JSONObject().put("status", p.status).put("payment", payJson(p)))
        }

        // ── provisioning ──
        c.on("GET /provisioning/config") -> { u; ok(JSONObject().put("gateway_ipv4", "127.0.0.1").put("device_setup_host", "127.0.0.1")
            .put("device_setup_port", 30300).put("device_ssid_prefix", "TONLY_TAP_")) }
        c.on("POST /provisioning/sessions") -> {
            val max = u.plan.maxDevices
            if (devices.count { it.owner === u } >= max)
                throw Fail(403, "PLAN_DEVICE_LIMIT_REACHED", "Your ${u.plan.name} plan allows $max strips. Upgrade to add more.")
            val p = Prov(uid(), u); sessions += p
            ok(JSONObject().put("session", sesJson(p)).put("can_proceed", true))
        }
        c.on("GET /provisioning/sessions/*") -> session(ses())
        c.on("PATCH /provisioning/sessions/*") -> {
            val p = ses(); val st = b.str("state") ?: throw bad("The state is missing.")
            if (!p.done) p.state = st
            session(p)
        }
        c.on("POST /provisioning/sessions/*/strip") -> {
            val p = ses(); p.suffix = b.str("suffix")?.uppercase(); session(p)
        }
        c.on("POST /provisioning/sessions/*/complete") -> {
            val p = ses(); val d = dev(u, b.optString("device_uuid"), manage = true)
            b.str("wifi_ssid")?.let { d.ssid = it }
            p.deviceUuid = d.uuid; p.state = "completed"; session(p)
        }
        c.on("POST /provisioning/sessions/*/fail") -> {
            val p = ses()
            if (p.state != "completed") { p.state = "failed"; p.failure = b.str("failure_code") ?: "UNKNOWN" }
            session(p)
        }
        c.on("POST /provisioning/handoffs/claim") -> {
            val ref = b.str("token") ?: b.str("code") ?: throw bad("The handoff code is missing.")
            val d = dev(u, b.optString("device_uuid"), manage = true)
            claims[ref] = d.uuid; ok(JSONObject().put("claimed", true).put("device_uuid", d.uuid).put("ref", ref))
        }
        else -> throw Fail(404, "NOT_FOUND", "No route for ${c.method} ${c.path}")
    }
}

private fun Model.signIn(x: User) = "tok_${uid().replace("-", "")}".also { tokens[it] = x }

/** Outlets a user may switch on a device: all for the owner, the shared ones for a share. */
internal fun Model.usable(d: Dev, u: User) = d.outlets.map { it.n }.filter { n -> (if (d.owner === u) null else shareOf(d, u))?.outlets?.contains(n) ?: true }

private const val VOLTS = 230.0

private fun Model.telemetry(d: Dev, u: User, range: String): JSONObject {
    val from = when (range) { "7d" -> now().minus(7, DAYS); "30d" -> now().minus(30, DAYS); else -> startOfDay() }
    val steps = listOfNotNull(d.samples.lastOrNull { !it.first.isAfter(from) }?.let { from to it.second }) + d.samples.filter { it.first.isAfter(from) }
    val pts = steps.mapIndexed { i, (t, w) ->
        JSONObject().put("recorded_at", iso(t)).put("power_watts", w).put("voltage", VOLTS).put("current_a", w / VOLTS)
            .put("energy_kwh", kwh(d, t, steps.getOrNull(i + 1)?.first ?: now()))
    }
    val total = kwh(d, from)
    return JSONObject().put("points", jarr(pts))
        .put("summary", JSONObject().put("total_kwh", total).put("estimated_cost_minor", cost(u, total)).put("currency", "EGP"))
}

private fun Model.overview(u: User): JSONObject {
    val month = kwh(u, monthStart()); val spent = cost(u, month)
    val prevMonth = kwh(u, monthStart(1), monthStart())
    val elapsed = Duration.between(monthStart(), now()).toMillis().toDouble()
    val projected = if (elapsed > 0) month * Duration.between(monthStart(), monthStart(-1)).toMillis() / elapsed else 0.0
    fun pct(cur: Double, prev: Double) = if (prev > 0) (cur - prev) * 100 / prev else null
    val today = startOfDay(); val yesterday = startOfDay(LocalDate.now(ZONE).minusDays(1)); val week = now().minus(7, DAYS)
    val comparisons = JSONObject()
    listOf("day" to pct(kwh(u, today), kwh(u, yesterday, today)), "week" to pct(kwh(u, week), kwh(u, week.minus(7, DAYS), week)),
        "month" to pct(month, prevMonth)).forEach { (k, v) -> v?.let { comparisons.put(k, JSONObject().put("change_pct", it)) } }
    listOf("electricity" to (pct(projected, prevMonth) ?: 0.0), "gas" to 0.0, "water" to 0.0)
        .forEach { (k, v) -> comparisons.put(k, JSONObject().put("delta_percent", v.toInt())) }
    val saved = maxOf(0.0, prevMonth - projected); val savedMinor = cost(u, saved)
    val tips = devices.filter { it.owner === u }.flatMap { d -> d.outlets.filter { it.onSince?.isBefore(now().minus(4, HOURS)) == true }.map { o ->
        JSONObject().put("title", "${d.name} · ${o.name}").put("body", "On for ${Duration.between(o.onSince, now()).toHours()} h; an auto-off timer saves energy.") } }
    return JSONObject()
        .put("budget", u.budgetMinor?.let { lim ->
            JSONObject().put("limit_minor", lim).put("spent_minor", spent).put("percent", if (lim > 0) spent * 100 / lim else 0L).put("remaining_minor", maxOf(0L, lim - spent))
        } ?: JSONObject.NULL)
        .put("forecast", JSONObject().put("projected_kwh", projected).put("projected_cost_minor", cost(u, projected)))
        .put("comparisons", comparisons)
        .put("savings", JSONObject().put("kwh", saved).put("cost_minor", savedMinor).put("currency", "EGP")
            .put("total_monthly_savings", "%.2f EGP".format(savedMinor / 100.0)).put("tips", jarr(tips)))
        .put("tariff_minor_per_kwh", tariff(u)).put("currency", "EGP")
}
