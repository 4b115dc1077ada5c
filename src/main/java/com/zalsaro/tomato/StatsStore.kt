/*
 * Keeps pomodoro counts in a Preferences DataStore and derives statistics from them. addPomodoro
 * and resetToday edit three older keys (stored date, that date's count, running total) plus a day
 * table saved as comma-separated "yyyyMMdd=count" pairs. view reads the same store, parses the
 * table and computes the figures for StatsView. All dates come from the default Calendar, so day
 * boundaries follow the device's local time zone.
 */
package com.zalsaro.tomato

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** Simple dual counter in Preferences DataStore. */
object StatsStore {
    private val K_YMD = stringPreferencesKey("today_ymd")
    private val K_TODAY = intPreferencesKey("today_count")
    private val K_TOTAL = intPreferencesKey("total_count")
    private val K_DAYS = stringPreferencesKey("days")
    /**
     * When the day table grows beyond this many keys, prune keeps only the newest ones.
     */
    private const val KEEP_DAYS = 90

    fun flow(context: Context): Flow<Counts> =
        view(context).map { Counts(it.today, it.total) }

    fun view(context: Context): Flow<StatsView> =
        context.statsDs.data.map { prefs ->
            val today = todayYmd()
            val days = parse(prefs[K_DAYS])
            // 首次升级：用今日旧计数播种到新表
            if (days.isEmpty()) {
                // This seeding affects only the emitted view; nothing is written back until
                // addPomodoro saves the table.
                val legacyToday = if ((prefs[K_YMD] ?: "") == today) (prefs[K_TODAY] ?: 0) else 0
                if (legacyToday > (days[today] ?: 0)) days[today] = legacyToday
            }
            val todayCount = days[today] ?: 0
            val total = prefs[K_TOTAL] ?: 0
            val week = sumFrom(days, mondayYmd())
            // Month counts keys whose first six characters, year and month, match today's key.
            val month = days.entries.sumOf { if (it.key.startsWith(today.substring(0, 6))) it.value else 0 }
            StatsView(
                today = todayCount, total = total, week = week, month = month,
                streak = streakOf(days), best = days.values.maxOrNull() ?: 0,
                activeDays = days.count { it.value > 0 },
                last7 = last7(days)
            )
        }

    suspend fun addPomodoro(context: Context) {
        context.statsDs.edit { prefs ->
            val today = todayYmd()
            val todayNow = if ((prefs[K_YMD] ?: "") == today) (prefs[K_TODAY] ?: 0) else 0
            prefs[K_YMD] = today
            prefs[K_TODAY] = todayNow + 1
            prefs[K_TOTAL] = (prefs[K_TOTAL] ?: 0) + 1
            val days = parse(prefs[K_DAYS])
            // maxOf lets the table catch up with the older counter; for example, table 2 and
            // todayNow 3 gives 4.
            days[today] = maxOf(days[today] ?: 0, todayNow) + 1
            prune(days)
            prefs[K_DAYS] = dump(days)
        }
    }

    /** 仅清零当天：today 与当天 days 表归零，totals 与历史不动 */
    suspend fun resetToday(context: Context) {
        context.statsDs.edit { prefs ->
            val today = todayYmd()
            prefs[K_YMD] = today
            prefs[K_TODAY] = 0
            val days = parse(prefs[K_DAYS])
            // Removing the key has the same effect as zeroing it, since dump drops zero counts
            // anyway; the total stays as it is.
            days.remove(today)
            prefs[K_DAYS] = dump(days)
        }
    }

    fun addPomodoroAsync(context: Context) {
        // The launched coroutine holds only the application context, not the caller's.
        val app = context.applicationContext
        CoroutineHolder.scope.launch(Dispatchers.IO) { addPomodoro(app) }
    }

    // --- pure helpers ---
    internal fun parse(raw: String?): MutableMap<String, Int> {
        val m = LinkedHashMap<String, Int>()
        if (raw.isNullOrBlank()) return m
        for (pair in raw.split(',')) {
            val i = pair.indexOf('=')
            // This skips pairs with no '=' or an empty key.
            if (i <= 0) continue
            val k = pair.substring(0, i)
            val v = pair.substring(i + 1).toIntOrNull() ?: 0
            // A count that does not parse becomes 0 and is dropped along with every other
            // non-positive count.
            if (k.length == 8 && v > 0) m[k] = v
        }
        return m
    }

    internal fun dump(m: Map<String, Int>): String =
        m.entries.filter { it.value > 0 }.sortedBy { it.key }
            .joinToString(",") { "${it.key}=${it.value}" }

    internal fun prune(m: MutableMap<String, Int>) {
        if (m.size <= KEEP_DAYS) return
        // Keys sorted descending put the newest dates first.
        val keep = m.entries.sortedByDescending { it.key }.take(KEEP_DAYS)
        m.clear(); keep.forEach { m[it.key] = it.value }
    }

    internal fun mondayYmd(): String {
        val c = Calendar.getInstance()
        c.firstDayOfWeek = Calendar.MONDAY
        // This steps back to Monday; Monday (2) gives (2+5)%7=0 days, and Sunday (1) gives 6.
        c.add(Calendar.DAY_OF_YEAR, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7)) // DAY_OF_WEEK 1=Sun..7=Sat
        return ymdOf(c)
    }

    internal fun sumFrom(m: Map<String, Int>, fromYmd: String): Int =
        m.entries.sumOf { if (it.key >= fromYmd) it.value else 0 }

    /** 连续计数：今天有则含今天；否则自昨天起连续往前数，环比向后到断点为止 */
    internal fun streakOf(m: Map<String, Int>): Int {
        val c = Calendar.getInstance()
        // With no count today, counting starts at yesterday, so the streak holds until the day
        // ends.
        if ((m[todayYmd()] ?: 0) <= 0) c.add(Calendar.DAY_OF_YEAR, -1)
        var n = 0
        while (n < 400 && (m[ymdOf(c)] ?: 0) > 0) { n++; c.add(Calendar.DAY_OF_YEAR, -1) }
        return n
    }

    internal fun last7(m: Map<String, Int>): List<DayStat> {
        val out = ArrayList<DayStat>(7)
        val c = Calendar.getInstance()
        // The list runs from six days ago up to today, and days with no entry get 0.
        c.add(Calendar.DAY_OF_YEAR, -6)
        for (i in 0 until 7) {
            val y = ymdOf(c)
            out.add(DayStat(y, m[y] ?: 0))
            c.add(Calendar.DAY_OF_YEAR, 1)
        }
        return out
    }

    internal fun todayYmd(): String = ymdOf(Calendar.getInstance())
    private fun ymdOf(c: Calendar): String =
        String.format(Locale.US, "%04d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
}
