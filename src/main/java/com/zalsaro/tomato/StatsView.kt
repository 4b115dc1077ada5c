/*
 * Holds statistics counters, all defaulting to zero, plus a list of DayStat entries.
 */
package com.zalsaro.tomato

data class StatsView(
    val today: Int = 0, val total: Int = 0,
    val week: Int = 0, val month: Int = 0,
    val streak: Int = 0, val best: Int = 0, val activeDays: Int = 0,
    val last7: List<DayStat> = emptyList(),
)
