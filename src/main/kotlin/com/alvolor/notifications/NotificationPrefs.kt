/*
 * Keeps reminder settings and per-contract send dates in private SharedPreferences. Getters
 * default to both reminder kinds enabled and 30 reminder days, and setters write asynchronously
 * with apply. The shouldSend checks limit each kind of notice per contract to one every seven
 * days. A true result records today as the send date even if the caller then posts nothing.
 */
package com.alvolor.notifications

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate
import java.time.temporal.ChronoUnit

object NotificationPrefs {
    private const val PREFS = "notification_prefs"
    private const val KEY_RENEWAL_ENABLED = "renewal_enabled"
    private const val KEY_LATE_ENABLED = "late_enabled"
    private const val KEY_REMINDER_DAYS = "reminder_days"
    /**
     * Followed by kind and contract id, such as late_ plus the id, so each kind of notice for each
     * contract keeps its own date.
     */
    private const val KEY_LAST_PREFIX = "last_notified_"
    private const val RE_NOTIFY_INTERVAL_DAYS = 7L
    private const val DEFAULT_REMINDER_DAYS = 30

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun renewalEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_RENEWAL_ENABLED, true)

    fun lateEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_LATE_ENABLED, true)

    fun reminderDays(context: Context): Int =
        prefs(context).getInt(KEY_REMINDER_DAYS, DEFAULT_REMINDER_DAYS)

    fun setRenewalEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_RENEWAL_ENABLED, enabled).apply()
    }

    fun setLateEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_LATE_ENABLED, enabled).apply()
    }

    fun setReminderDays(context: Context, days: Int) {
        // The stored value is clamped to 1..60, so 90 is saved as 60 and 0 as 1.
        prefs(context).edit().putInt(KEY_REMINDER_DAYS, days.coerceIn(1, 60)).apply()
    }

    /**
     * Separate key prefixes keep renewal, late and upcoming notices for the same contract on
     * independent timers.
     */
    fun shouldSendRenewal(context: Context, contractId: String): Boolean =
        shouldSend(context, "renewal_$contractId")

    fun shouldSendLate(context: Context, contractId: String): Boolean =
        shouldSend(context, "late_$contractId")

    fun shouldSendUpcoming(context: Context, contractId: String): Boolean =
        shouldSend(context, "upcoming_$contractId")

    // Allows a notification for the key at most once per re-notify interval, recording the send date
    private fun shouldSend(context: Context, key: String): Boolean {
        val p = prefs(context)
        val storageKey = KEY_LAST_PREFIX + key
        val last = p.getString(storageKey, null)
        // The first check for a key sends at once and starts its interval from today.
        if (last == null) {
            p.edit().putString(storageKey, LocalDate.now().toString()).apply()
            return true
        }
        // If the stored value cannot be parsed, the notice goes through and no new date is saved.
        val lastDate = runCatching { LocalDate.parse(last) }.getOrNull() ?: return true
        // Counts whole days. For example, a notice sent on the 1st gives 6 on the 7th and is
        // blocked, then 7 on the 8th and is allowed. A stored date after today gives a negative
        // count, which blocks.
        if (ChronoUnit.DAYS.between(lastDate, LocalDate.now()) >= RE_NOTIFY_INTERVAL_DAYS) {
            p.edit().putString(storageKey, LocalDate.now().toString()).apply()
            return true
        }
        return false
    }
}
