// Stand-in for the app's backend server (the server that commands the strips), not the real one:
// the in-memory state behind BackendStub and the JSON the app's parsers read.
package com.jallevan.stubs.backend

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class Fail(val status: Int, val code: String, message: String) : Exception(message)

internal fun now(): Instant = Instant.now()
internal fun iso(t: Instant?): Any = t?.truncatedTo(ChronoUnit.SECONDS)?.toString() ?: JSONObject.NULL
internal fun uid() = UUID.randomUUID().toString()
internal fun nul(v: Any?): Any = v ?: JSONObject.NULL
internal fun JSONObject.str(k: String): String? = if (isNull(k)) null else optString(k).takeIf { it.isNotBlank() }
internal fun JSONObject.ints(k: String): List<Int>? = optJSONArray(k)?.let { a -> (0 until a.length()).map { a.getInt(it) } }
internal fun jarr(items: List<Any?>) = JSONArray().apply { items.forEach { put(it) } }
internal val ZONE: ZoneId = ZoneId.systemDefault()

internal class PlanDef(val id: Int, val slug: String, val name: String, val monthly: Long, val yearly: Long, val maxDevices: Int) {
    val free get() = monthly == 0L
}
internal val PLANS = listOf(
    PlanDef(1, "free", "Free", 0, 0, 2),
    PlanDef(2, "home", "Home", 4900, 49000, 5),
    PlanDef(3, "pro", "Pro", 9900, 99000, 20),
)

internal class User(val id: Int, var name: String, val phone: String, var email: String?, var password: String) {
    val uuid = uid()
    var locale = "ar"
    var tariffMinor: Int? = null
    val prefs = LinkedHashMap<String, Boolean>()
    var planId = 1
    var subStatus = "trialing"
    var subEnds: Instant? = now().plus(14, ChronoUnit.DAYS)
    var budgetMinor: Long? = null
    val locations = mutableListOf<Triple<Int, String, String>>()
    val plan get() = PLANS.first { it.id == planId }
}
internal class Outlet(val n: Int, var name: String) {
    var on = false; var onSince: Instant? = null
    var monitorLoad = false; var leftOn: Int? = null; var autoOff: Int? = null; var critical = false
}
internal class Dev(val owner: User, var name: String, val mac: String, count: Int) {
    val uuid = uid(); var online = true; var ssid: String? = null; var room: String? = null
    val outlets = (1..count).map { Outlet(it, "Outlet $it") }
    /** (time, watts) steps: the strip draws `watts` from that time until the next sample. */
    val samples = mutableListOf(now() to 0.0)
}
internal class Share(val id: Int, val dev: Dev, val inviter: User, val phone: String, val outlets: List<Int>?, val hours: Int?, val permission: String) {
    var status = "pending"; var expiresAt: Instant? = null
}
internal class Sched(val uuid: String, val dev: Dev, val name: String, val action: String, val outlets: List<Int>?, val time: String, val rec: String, val days: List<Int>?) {
    var enabled = true
}
internal class SceneE(val uuid: String, val user: User, var name: String, var icon: String, var actions: List<Triple<String, Int?, String>>) {
    var fav = false; var schedule: Pair<String, String>? = null
}
internal class Note(val id: Int, val user: User, val type: String, val title: String, val body: String, val link: String?) {
    val at = now(); var readAt: Instant? = null
}
internal class Ticket(val uuid: String, val user: User, val category: String, val subject: String, val dev: Dev?) {
    val at = now(); val status = "open"; val replies = mutableListOf<Triple<String, String, Instant>>()
}
/** A billing stand-in never takes money: a payment stays pending. */
internal class Pay(val uuid: String, val user: User, val plan: PlanDef, val cycle: String, val method: String, val amountMinor: Long, val ref: String?, val expiry: Instant?) {
    val at = now(); val status = "pending"
}
internal class Prov(val uuid: String, val user: User) {
    var state = "created"; var failure: String? = null; var deviceUuid: String? = null; var suffix: String? = null
    val done get() = state in listOf("device_online", "completed", "failed")
}
internal class Timer(val uuid: String, val dev: Dev, val outlet: Int?, val action: String, val minutes: Int) {
    val due: Instant = now().plusSeconds(minutes * 60L); var status = "pending"; var doneAt: Instant? = null; var failure: String? = null
}
internal class Incident(val uuid: String, val dev: Dev, val start: Instant, var end: Instant?, val kind: String)
internal class Event(val id: Int, val dev: Dev, val type: String, val title: String, val message: String) { val at = now() }

internal class Model {
    val users = mutableListOf<User>(); val tokens = HashMap<String, User>()
    val devices = mutableListOf<Dev>(); val shares = mutableListOf<Share>(); val schedules = mutableListOf<Sched>()
    val scenes = mutableListOf<SceneE>(); val notes = mutableListOf<Note>(); val tickets = mutableListOf<Ticket>()
    val payments = mutableListOf<Pay>(); val sessions = mutableListOf<Prov>(); val timers = mutableListOf<Timer>()
    val incidents = mutableListOf<Incident>(); val events = mutableListOf<Event>(); val executions = HashMap<Int, JSONObject>()
    val resetCodes = HashMap<String, String>(); var lastResetCode: String? = null
    val pushTokens = LinkedHashMap<String, String>(); val diag = mutableListOf<Pair<String, String>>()
    val claims = LinkedHashMap<String, String>()
    var latestCode = 0; var latestName = ""; var minCode = 0
    private var seq = 0
    fun next() = ++seq

    fun user(phone: String) = users.firstOrNull { it.phone == phone }
    fun addUser(name: String, phone: String, email: String?, password: String) = User(next(), name, phone, email, password).also { users += it }
    fun macOf(suffix: String) = suffix.uppercase().padStart(12, '0')

    /** Runs what time has made due: timers fire, shares expire. */
    fun tick() {
        timers.filter { it.status == "pending" && !it.due.isAfter(now()) }.forEach { t ->
            t.doneAt = now()
            if (!t.dev.online) { t.status = "failed"; t.failure = "DEVICE_OFFLINE" }
            else { switch(t.dev, t.outlet?.let { listOf(it) } ?: t.dev.outlets.map { it.n }, t.action == "on", "timer"); t.status = "executed" }
        }
        shares.filter { it.status == "accepted" && it.expiresAt?.isBefore(now()) == true }.forEach { it.status = "expired" }
    }

    fun shareOf(d: Dev, u: User) = shares.lastOrNull { it.dev === d && it.phone == u.phone && it.status == "accepted" }
    fun visible(u: User) = devices.filter { it.owner === u || shareOf(it, u) != null }
    fun dev(u: User, uuid: String, manage: Boolean = false): Dev {
        val d = visible(u).firstOrNull { it.uuid == uuid } ?: throw Fail(404, "DEVICE_NOT_FOUND", "Device not found")
        if (manage && d.owner !== u) throw Fail(403, "FORBIDDEN", "Only the owner can do this")
        return d
    }
    fun outlet(d: Dev, n: Int) = d.outlets.firstOrNull { it.n == n } ?: throw Fail(404, "OUTLET_NOT_FOUND", "Outlet $n not found")
    fun allowed(d: Dev, u: User, ns: List<Int>) {
        val sh = if (d.owner === u) null else shareOf(d, u)
        if (sh?.outlets != null && !sh.outlets.containsAll(ns)) throw Fail(403, "OUTLET_NOT_SHARED", "This outlet is not shared with you")
    }

    /** Sets outlets on/off, records the new load as a sample and an event. */
    fun switch(d: Dev, ns: List<Int>, on: Boolean, source: String) {
        if (!d.online) throw Fail(409, "DEVICE_OFFLINE", "The strip is offline")
        ns.map { outlet(d, it) }.forEach { o -> if (o.on != on) { o.on = on; o.onSince = if (on) now() else null } }
        d.samples += now() to d.outlets.count { it.on } * LOAD_W
        event(d, "outlet_${if (on) "on" else "off"}", "Outlets ${ns.joinToString()} ${if (on) "on" else "off"}", "by $source")
    }
    fun event(d: Dev, type: String, title: String, message: String) { events += Event(next(), d, type, title, message) }
    fun setOnline(d: Dev, online: Boolean) {
        if (d.online == online) return
        d.online = online
        if (!online) incidents += Incident(uid(), d, now(), null, "OFFLINE_UNKNOWN")
        else incidents.lastOrNull { it.dev === d && it.end == null }?.end = now()
        event(d, if (online) "online" else "offline", if (online) "Online" else "Offline", d.name)
    }
    fun notify(u: User, type: String, title: String, body: String, link: String?) {
        if (u.prefs[type] != false) notes += Note(next(), u, type, title, body, link)
    }

    // ── energy, computed from the stored samples ──
    fun kwh(d: Dev, from: Instant, to: Instant = now()): Double {
        var e = 0.0
        d.samples.forEachIndexed { i, (t, w) ->
            val a = maxOf(t, from); val b = minOf(d.samples.getOrNull(i + 1)?.first ?: now(), to)
            if (b.isAfter(a)) e += w * Duration.between(a, b).toMillis() / 3.6e9
        }
        return e
    }
    fun kwh(u: User, from: Instant, to: Instant = now()) = devices.filter { it.owner === u }.sumOf { kwh(it, from, to) }
    fun tariff(u: User) = u.tariffMinor ?: DEFAULT_TARIFF_MINOR
    fun cost(u: User, kwh: Double) = Math.round(kwh * tariff(u))
    fun startOfDay(d: LocalDate = LocalDate.now(ZONE)): Instant = d.atStartOfDay(ZONE).toInstant()
    fun monthStart(months: Long = 0): Instant = startOfDay(LocalDate.now(ZONE).withDayOfMonth(1).minusMonths(months))

    // ── JSON as the app's parsers read it ──
    fun outJson(o: Outlet) = JSONObject().put("outlet_number", o.n).put("name", o.name).put("state", if (o.on) "on" else "off")
        .put("power_w", if (o.on) LOAD_W else 0.0).put("monitor_load", o.monitorLoad).put("left_on_minutes", nul(o.leftOn))
        .put("auto_off_minutes", nul(o.autoOff)).put("is_critical", o.critical).put("baseline_power_w", if (o.monitorLoad) LOAD_W else JSONObject.NULL)
        .put("on_since", iso(o.onSince))
    fun devJson(d: Dev, u: User): JSONObject {
        val sh = if (d.owner === u) null else shareOf(d, u)
        return JSONObject().put("uuid", d.uuid).put("name", d.name).put("model", "KSS-${d.outlets.size}").put("room", nul(d.room))
            .put("status", if (d.online) "online" else "offline").put("firmware_version", "1.0.0")
            .put("mac_address", d.mac).put("wifi_ssid", nul(d.ssid)).put("is_shared", sh != null).put("can_manage", sh == null)
            .put("shared_outlets", sh?.outlets?.let { jarr(it) } ?: JSONObject.NULL).put("shared_expires_at", iso(sh?.expiresAt))
            .put("outlets", jarr(d.outlets.map { outJson(it) }))
    }
    fun shareJson(s: Share): JSONObject {
        val invitee = user(s.phone)
        return JSONObject().put("id", s.id).put("status", s.status).put("permission", s.permission)
            .put("outlet_numbers", s.outlets?.let { jarr(it) } ?: JSONObject.NULL).put("duration_hours", nul(s.hours)).put("expires_at", iso(s.expiresAt))
            .put("device", JSONObject().put("uuid", s.dev.uuid).put("name", s.dev.name).put("status", if (s.dev.online) "online" else "offline")
                .put("outlets", jarr(s.dev.outlets.map { JSONObject().put("outlet_number", it.n).put("name", it.name) })))
            .put("user", JSONObject().put("name", invitee?.name ?: "").put("phone", s.phone))
            .put("inviter", JSONObject().put("name", s.inviter.name).put("phone", s.inviter.phone))
    }
    fun sesJson(p: Prov) = JSONObject().put("uuid", p.uuid).put("state", p.state).put("failure_code", nul(p.failure))
        .put("device_uuid", nul(p.deviceUuid)).put("expected_mac_suffix", nul(p.suffix))
    fun schedJson(s: Sched) = JSONObject().put("uuid", s.uuid).put("name", s.name).put("device_uuid", s.dev.uuid).put("device_name", s.dev.name)
        .put("action", s.action).put("target", s.outlets?.joinToString { n -> s.dev.outlets.firstOrNull { it.n == n }?.name ?: "$n" } ?: "all")
        .put("outlet_numbers", s.outlets?.let { jarr(it) } ?: JSONObject.NULL).put("time_local", s.time).put("recurrence", s.rec)
        .put("weekdays", s.days?.let { jarr(it) } ?: JSONObject.NULL).put("enabled", s.enabled)
        .put("next_run_at", if (s.enabled) nextRun(s.time, s.rec, s.days) else JSONObject.NULL)
    fun sceneJson(s: SceneE): JSONObject {
        val acts = s.actions.map { (du, n, a) ->
            val d = devices.firstOrNull { it.uuid == du }
            JSONObject().put("device_uuid", du).put("device_name", d?.name ?: "").put("outlet_number", nul(n))
                .put("outlet_name", nul(n?.let { k -> d?.outlets?.firstOrNull { it.n == k }?.name })).put("action", a)
        }
        return JSONObject().put("uuid", s.uuid).put("name", s.name).put("icon", s.icon).put("is_favorite", s.fav).put("enabled", true)
            .put("device_count", s.actions.map { it.first }.distinct().size).put("action_count", s.actions.size).put("actions", jarr(acts))
            .put("schedule", s.schedule?.let { (t, r) ->
                JSONObject().put("time_local", t).put("recurrence", r).put("enabled", true).put("next_run_at", nextRun(t, r, null))
            } ?: JSONObject.NULL)
    }
    fun noteJson(n: Note) = JSONObject().put("id", n.id).put("type", n.type).put("title", n.title).put("body", n.body)
        .put("read_at", iso(n.readAt)).put("created_at", iso(n.at)).put("data", JSONObject().put("link", nul(n.link)))
    fun ticketJson(t: Ticket) = JSONObject().put("uuid", t.uuid).put("subject", t.subject).put("category", t.category).put("status", t.status)
        .put("device_uuid", nul(t.dev?.uuid)).put("device_name", t.dev?.name ?: "").put("created_at", iso(t.at))
    fun payJson(p: Pay) = JSONObject().put("uuid", p.uuid).put("amount_minor", p.amountMinor).put("currency", "EGP").put("status", p.status)
        .put("method", p.method).put("plan_id", p.plan.id).put("billing_cycle", p.cycle).put("created_at", iso(p.at))
    fun timerJson(t: Timer) = JSONObject().put("uuid", t.uuid).put("action", t.action).put("status", t.status).put("outlet_number", nul(t.outlet))
        .put("outlet_name", nul(t.outlet?.let { n -> t.dev.outlets.firstOrNull { it.n == n }?.name })).put("executes_at", iso(t.due))
        .put("remaining_seconds", maxOf(0L, Duration.between(now(), t.due).seconds)).put("failure_reason", nul(t.failure))
    fun incJson(i: Incident): JSONObject {
        val secs = Duration.between(i.start, i.end ?: now()).seconds
        return JSONObject().put("uuid", i.uuid).put("device_uuid", i.dev.uuid).put("device_name", i.dev.name).put("location_name", nul(i.dev.room))
            .put("classification", i.kind).put("confidence", "high").put("status", if (i.end == null) "open" else "resolved")
            .put("started_at", iso(i.start)).put("ended_at", iso(i.end)).put("duration_seconds", if (i.end == null) JSONObject.NULL else secs)
            .put("duration_minutes", if (i.end == null) JSONObject.NULL else secs / 60)
    }
    fun outageStats(list: List<Incident>): JSONObject {
        val mins = list.map { Duration.between(it.start, it.end ?: now()).toMinutes() }
        return JSONObject().put("count", list.size).put("total_minutes", mins.sum()).put("longest_minutes", mins.maxOrNull() ?: 0)
            .put("open", list.count { it.end == null })
    }
    fun planJson(p: PlanDef) = JSONObject().put("id", p.id).put("slug", p.slug).put("name", p.name).put("description", "Up to ${p.maxDevices} strips")
        .put("pricing", JSONObject().put("monthly_minor", p.monthly).put("yearly_minor", p.yearly).put("currency", "EGP"))
        .put("entitlements", JSONObject().put("max_devices", p.maxDevices)).put("is_free", p.free).put("is_default", p.id == 1)
    fun subJson(u: User): JSONObject {
        val days = u.subEnds?.let { maxOf(0L, (Duration.between(now(), it).toHours() + 23) / 24) } ?: 0L
        return JSONObject().put("status", u.subStatus).put("plan", planJson(u.plan)).put("ends_at", iso(u.subEnds)).put("days_remaining", days)
            .put("is_usable", u.subStatus != "cancelled" && u.subEnds?.isAfter(now()) != false)
    }
    fun userJson(u: User) = JSONObject().put("id", u.id).put("uuid", u.uuid).put("name", u.name).put("phone", u.phone)
        .put("email", u.email ?: "").put("otp_verified", true)

    /** Next time a HH:MM rule fires; days are 0 = Sunday .. 6; the weekend is Friday and Saturday. */
    fun nextRun(time: String, rec: String, days: List<Int>?): Any {
        val hm = time.split(":").mapNotNull { it.trim().toIntOrNull() }
        if (hm.size < 2 || hm[0] !in 0..23 || hm[1] !in 0..59) return JSONObject.NULL
        var t = ZonedDateTime.now(ZONE).withHour(hm[0]).withMinute(hm[1]).withSecond(0).withNano(0)
        repeat(8) {
            val dow = t.dayOfWeek.value % 7
            val ok = when (rec) { "weekdays" -> dow !in 5..6; "weekends" -> dow in 5..6; "custom" -> days?.contains(dow) == true; else -> true }
            if (ok && t.isAfter(ZonedDateTime.now(ZONE))) return iso(t.toInstant())
            t = t.plusDays(1)
        }
        return JSONObject.NULL
    }

    companion object {
        const val LOAD_W = 60.0
        const val DEFAULT_TARIFF_MINOR = 135
    }
}
