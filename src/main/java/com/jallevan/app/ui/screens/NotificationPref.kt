/*
 * Enumerates the notification categories as fixed constants, each pairing a lowercase snake_case
 * key with an Arabic display label.
 */
package com.jallevan.app.ui.screens

// ─────────────────────────────────────────────────────────────────────────────
//  NOTIFICATION PREFERENCES
// ─────────────────────────────────────────────────────────────────────────────

internal enum class NotificationPref(val key: String, val label: String) {
    /**
     * Every key is distinct, but several differ from their constant's name (Energy is
     * "energy_alerts", Wifi is "wifi_quality"), so a lookup by key must compare key, not name.
     */
    DeviceOffline("device_offline", "المشترك غير متصل / رجوع الاتصال"),
    Schedules("schedule_results", "نتائج الجداول"),
    Timers("timer_results", "نتائج المؤقتات"),
    Scenes("scene_results", "نتائج المشاهد"),
    PowerOutage("power_outage", "انقطاع محتمل للكهرباء"),
    PowerRestored("power_restored", "رجوع الكهرباء / الاتصال"),
    ApplianceStop("appliance_stop", "توقف جهاز عن استهلاك الكهرباء"),
    LeftOn("left_on", "جهاز فضل شغال لفترة"),
    HighConsumption("high_consumption", "استهلاك غير معتاد / مرتفع"),
    Energy("energy_alerts", "تنبيهات الطاقة والميزانية"),
    Wifi("wifi_quality", "جودة إشارة Wi-Fi"),
    Reports("reports", "التقارير الشهرية"),
    Subscription("subscription_alerts", "الاشتراك والفواتير"),
    Payments("payment_alerts", "المدفوعات"),
    /**
     * Declaration order fixes each constant's ordinal and the order of entries, so inserting a
     * constant shifts the ordinals of those after it.
     */
    Sharing("sharing", "دعوات مشاركة المشتركات"),
}
