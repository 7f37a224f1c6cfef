/*
 * Maps each meaning the app shows to one Material Rounded ImageVector, kept as read-only
 * properties of a single object, so screens refer to a meaning rather than to a Material glyph
 * name. Two lookup functions choose a glyph from data. sceneIcon matches an exact scene key such
 * as "night" or "store". outletIcon searches an outlet's name for Arabic or English keywords. Both
 * return a non-null vector and fall back to a generic glyph, Scene or Outlet, for null or
 * unrecognised input. Several properties share or resemble glyphs, so callers should rely on the
 * property name, not the Material name behind it.
 */
package com.jallevan.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.CompareArrows
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.AcUnit
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Air
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.BatteryChargingFull
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.ElectricMeter
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.EventRepeat
import androidx.compose.material.icons.rounded.HeadsetMic
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Lightbulb
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.MeetingRoom
import androidx.compose.material.icons.rounded.MonitorHeart
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.NotificationsNone
import androidx.compose.material.icons.rounded.Outlet
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Power
import androidx.compose.material.icons.rounded.PowerOff
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Router
import androidx.compose.material.icons.rounded.Savings
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material.icons.rounded.SupportAgent
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material.icons.rounded.Thermostat
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.material.icons.rounded.Wallet
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material.icons.rounded.WifiOff
import androidx.compose.material.icons.rounded.WorkOutline
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One icon set for the whole app (Material Rounded).
 * Use these, not raw Material icons, so a screen can't drift to a different
 * glyph for the same meaning.
 */
object KIcons {
    // ── Navigation ──
    val Home: ImageVector = Icons.Rounded.Home
    /**
     * Devices uses the plain Power plug glyph. PowerOn and PowerLoss further down use
     * PowerSettingsNew and PowerOff, so three different vectors cover related power meanings.
     */
    val Devices: ImageVector = Icons.Rounded.Power
    val Schedules: ImageVector = Icons.Rounded.EventRepeat
    val Account: ImageVector = Icons.Rounded.Person
    val Notifications: ImageVector = Icons.Rounded.Notifications
    /**
     * This outlined bell is a separate vector from the filled Notifications bell above, so screens
     * pick one of the two properties rather than restyling a single one.
     */
    val NotificationsEmpty: ImageVector = Icons.Rounded.NotificationsNone
    val Settings: ImageVector = Icons.Rounded.Settings
    /**
     * Support draws the HeadsetMic glyph while Help draws SupportAgent, so the Material names do
     * not line up with the property names here.
     */
    val Support: ImageVector = Icons.Rounded.HeadsetMic
    val Help: ImageVector = Icons.Rounded.SupportAgent

    // ── Common actions ──
    val Back: ImageVector = Icons.AutoMirrored.Rounded.ArrowBack
    /**
     * AutoMirrored vectors flip horizontally under a right-to-left layout direction, so Back and
     * Chevron point the correct way on Arabic screens. Logout, Away and CompareArrows use the same
     * mirrored family.
     */
    val Chevron: ImageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight
    val Close: ImageVector = Icons.Rounded.Close
    val Add: ImageVector = Icons.Rounded.Add
    val Edit: ImageVector = Icons.Rounded.Edit
    val Delete: ImageVector = Icons.Rounded.DeleteOutline
    val Search: ImageVector = Icons.Rounded.Search
    val Refresh: ImageVector = Icons.Rounded.Refresh
    val Check: ImageVector = Icons.Rounded.Check
    val CheckCircle: ImageVector = Icons.Rounded.CheckCircle
    val Info: ImageVector = Icons.Rounded.Info
    val Error: ImageVector = Icons.Rounded.ErrorOutline
    val Lock: ImageVector = Icons.Rounded.Lock
    val Language: ImageVector = Icons.Rounded.Language
    /**
     * Logout and Away both hold Icons.AutoMirrored.Rounded.Logout as separate properties.
     * Repointing one leaves the other unchanged.
     */
    val Logout: ImageVector = Icons.AutoMirrored.Rounded.Logout
    val Room: ImageVector = Icons.Rounded.MeetingRoom
    val Star: ImageVector = Icons.Rounded.Star
    val Update: ImageVector = Icons.Rounded.SystemUpdate

    // ── Domain ──
    val Energy: ImageVector = Icons.Rounded.Bolt
    /**
     * Meter draws the ElectricMeter glyph, distinct from the Bolt glyph behind Energy.
     */
    val Meter: ImageVector = Icons.Rounded.ElectricMeter
    val Wifi: ImageVector = Icons.Rounded.Wifi
    val WifiOff: ImageVector = Icons.Rounded.WifiOff
    val Outlet: ImageVector = Icons.Rounded.Outlet
    val PowerOn: ImageVector = Icons.Rounded.PowerSettingsNew
    /**
     * Clock draws the Schedule glyph, which differs from the EventRepeat glyph used by the
     * Schedules navigation entry.
     */
    val Clock: ImageVector = Icons.Rounded.Schedule
    val Calendar: ImageVector = Icons.Rounded.CalendarMonth
    val Thermostat: ImageVector = Icons.Rounded.Thermostat

    /**
     * Outlined wallet. BalanceWallet is a different, filled glyph, so the two are not interchangeable.
     */
    val Wallet: ImageVector = Icons.Rounded.Wallet
    val Card: ImageVector = Icons.Rounded.CreditCard
    val Receipt: ImageVector = Icons.Rounded.ReceiptLong

    // ── Scene / device-type specific ──
    val Computer: ImageVector = Icons.Rounded.Computer
    val Tv: ImageVector = Icons.Rounded.Tv
    val Router: ImageVector = Icons.Rounded.Router
    val Light: ImageVector = Icons.Rounded.Lightbulb
    val Charger: ImageVector = Icons.Rounded.BatteryChargingFull
    val Fan: ImageVector = Icons.Rounded.Air
    val Ac: ImageVector = Icons.Rounded.AcUnit
    val Play: ImageVector = Icons.Rounded.PlayArrow
    val Copy: ImageVector = Icons.Rounded.ContentCopy
    val Scene: ImageVector = Icons.Rounded.AutoAwesome
    val Night: ImageVector = Icons.Rounded.Bedtime
    val Morning: ImageVector = Icons.Rounded.WbSunny
    val Work: ImageVector = Icons.Rounded.WorkOutline
    val Away: ImageVector = Icons.AutoMirrored.Rounded.Logout
    /**
     * sceneIcon returns this Storefront glyph for the "store" key. Keys it does not list, and
     * null, get the generic Scene (AutoAwesome) glyph instead.
     */
    val StoreClosed: ImageVector = Icons.Rounded.Storefront

    // ── Home ops strip ──
    val Monitor: ImageVector = Icons.Rounded.MonitorHeart
    /**
     * Savings, the filled BalanceWallet and the outlined Wallet are three different vectors, so
     * money-related tiles should name the exact one they mean.
     */
    val Savings: ImageVector = Icons.Rounded.Savings
    /** Filled wallet glyph. */
    val BalanceWallet: ImageVector = Icons.Rounded.AccountBalanceWallet
    /**
     * Timer is a different glyph from Clock, which draws Schedule, even though both relate to
     * time.
     */
    val Timer: ImageVector = Icons.Rounded.Timer
    val PowerLoss: ImageVector = Icons.Rounded.PowerOff
    val History: ImageVector = Icons.Rounded.History
    val CompareArrows: ImageVector = Icons.AutoMirrored.Rounded.CompareArrows

    /** Scene key → glyph. */
    fun sceneIcon(key: String?): ImageVector = when (key) {
        "night" -> Night
        "work" -> Work
        "away" -> Away
        "morning" -> Morning
        "store" -> StoreClosed
        else -> Scene
    }

    /** Per-outlet-type glyph derived from the outlet name (Arabic or English keywords). */
    fun outletIcon(name: String?): ImageVector {
        // A null name returns the generic Outlet glyph at once. lowercase() is locale-invariant
        // and only changes the English keywords, since the Arabic letters have no case. The when
        // takes the first branch whose keyword occurs anywhere in the name, so branch order
        // settles names with several keywords. For example, "Router TV" hits the "tv" check in the
        // first branch and returns Tv, and "light fan" reaches the Light branch before Fan.
        // Matching is by substring, not by whole word, so a keyword inside a longer word also
        // counts.
        val n = name?.lowercase() ?: return Outlet
        return when {
            "تلفاز" in n || "تلفزيون" in n || "tv" in n -> Tv
            "راوتر" in n || "router" in n -> Router
            "لمبة" in n || "إضاءة" in n || "اضاءة" in n || "light" in n -> Light
            "شاحن" in n || "charger" in n -> Charger
            "مروحة" in n || "fan" in n -> Fan
            "مكيف" in n || "تكييف" in n || "ac" in n -> Ac
            "كمبيوتر" in n || "لابتوب" in n || "computer" in n || "laptop" in n -> Computer
            else -> Outlet
        }
    }
}
