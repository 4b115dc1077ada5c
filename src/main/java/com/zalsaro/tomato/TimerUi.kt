package com.zalsaro.tomato

/** UI 渲染用视图状态。 */
data class TimerUi(
    val phase: Phase = Phase.WORK,
    val status: Status = Status.IDLE,
    val endAtEpochMs: Long = 0,
    val remainingMs: Long = 25 * 60_000L,
    val phaseMs: Long = 25 * 60_000L,
    val cycleDone: Int = 0,
    val todayCount: Int = 0,
    val totalCount: Int = 0,
    val longEvery: Int = 4,
)
