/*
 * Holds the one pomodoro timer state as a StateFlow that user actions, periodic tick calls, and
 * settings and stats collectors all change. While RUNNING, time left comes from the wall-clock
 * anchor endAtEpochMs. While PAUSED, remainingMs itself is the value. Every transition takes lock,
 * and most write a small snapshot to the "engine" SharedPreferences so restore can rebuild after
 * the process dies. attach must run first, because without appCtx nothing is persisted and no
 * pomodoro is counted. Every phase end goes through advanceLocked, which picks the next phase from
 * cycleDone and longEvery and then either starts it or leaves it paused.
 */
package com.zalsaro.tomato

import android.content.Context
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// 内存里唯一的状态；持久存储只作为进程被杀后的冷恢复兜底。
object PomodoroEngine {

    /**
     * One shared coroutine scope runs both long-lived collectors launched in attach.
     */
    private val scope = CoroutineHolder.scope

    private val _state = MutableStateFlow(TimerUi())
    val state: StateFlow<TimerUi> = _state

    // 阶段完成事件：阶段结束且需要提醒时发出结束的那个阶段。
    val completeEvents = MutableSharedFlow<Phase>(extraBufferCapacity = 4)

    /**
     * Guards every state transition below, the stats collector's count merge included, so a
     * transition's read and write can't put back stale counts.
     */
    private val lock = Any()
    /**
     * Makes attach a once-only call, so the collectors are never launched twice.
     */
    private var attached = false
    private var appCtx: Context? = null
    /**
     * Read by fullMs on every transition, so a settings change affects the next full-length phase
     * that is computed.
     */
    @Volatile private var durations = Durations()
    @Volatile private var autoStart = false

    /**
     * Only the settings collector writes these flags. Other code only reads them.
     */
    @Volatile var soundOn = true
        private set
    @Volatile var vibrateOn = true
        private set
    @Volatile var speakOn = true
        private set

    /**
     * Lets restore run once even if it is reached again.
     */
    @Volatile private var restored = false

    /**
     * The first call wins and later calls return at once. appCtx is set outside the lock, after
     * the flag.
     */
    fun attach(context: Context) {
        synchronized(lock) {
            if (attached) return
            attached = true
        }
        val app = context.applicationContext
        appCtx = app

        // Each settings emission refreshes the alert flags and autoStart, then passes durations
        // and longEvery through onSettings.
        scope.launch {
            SettingsStore.flow(app).collect { s ->
                soundOn = s.soundOn
                vibrateOn = s.vibrateOn
                speakOn = s.speakOn
                autoStart = s.autoStart
                onSettings(app, Durations(s.workMin, s.shortMin, s.longMin), s.longEvery)
            }
        }
        scope.launch {
            StatsStore.flow(app).collect { c ->
                // 加锁合并，避免读 value 之后跟别的协程更新互相覆盖；只改两个计数，其余字段保留
                synchronized(lock) { _state.value = _state.value.copy(todayCount = c.today, totalCount = c.total) }
            }
        }
        // Runs on the caller's thread after both collectors are launched, so settings may or may
        // not have arrived yet.
        restore(app)
    }

    // 设置变化时调用：空闲/暂停下立即按新值生效；
    // 正在倒计时的那一段不动，下一段起算才用新值。
    internal fun onSettings(app: Context, d: Durations, every: Int) {
        synchronized(lock) {
            durations = d
            val cur = _state.value
            // Clamps the long-break interval, so 10 becomes 8 and 1 becomes 2.
            _state.value = cur.copy(longEvery = every.coerceIn(2, 8))
            when (cur.status) {
                // In IDLE both values jump to the new full length. No persist here, since IDLE is
                // rebuilt on restart anyway.
                Status.IDLE -> _state.update {
                    it.copy(
                        remainingMs = fullMs(it.phase),
                        phaseMs = fullMs(it.phase)
                    )
                }
                Status.PAUSED -> {
                    val full = fullMs(cur.phase)
                    _state.update {
                        it.copy(
                            remainingMs = it.remainingMs.coerceAtMost(full),
                            phaseMs = full
                        )
                    }
                    persist()
                }
                else -> Unit
            }
        }
    }

    /**
     * Minutes times 60,000. A 25-minute work phase gives 1,500,000 ms.
     */
    private fun fullMs(phase: Phase): Long {
        val min = when (phase) {
            Phase.WORK -> durations.workMin
            Phase.SHORT_BREAK -> durations.shortMin
            Phase.LONG_BREAK -> durations.longMin
        }
        return min * 60_000L
    }

    // ---------------- 对外动作 ----------------

    fun onMain(context: Context) {
        // Status is read without the lock. Each target rechecks status under the lock, so a stale
        // read only turns into a no-op.
        when (_state.value.status) {
            Status.RUNNING -> pause()
            Status.PAUSED -> resume()
            else -> start()
        }
    }

    fun start() = synchronized(lock) {
        val s = _state.value
        if (s.status != Status.IDLE && s.status != Status.FINISHED) return@synchronized
        // Keeps the current phase and cycle count and starts a fresh full-length countdown.
        beginLocked(s.phase, s.cycleDone)
    }

    fun pause() = synchronized(lock) {
        val s = _state.value
        if (s.status != Status.RUNNING) return@synchronized
        val now = System.currentTimeMillis()
        // 把剩余时间落库，进程被杀后也能按暂停态冷恢复。
        val remaining = (s.endAtEpochMs - now).coerceAtLeast(0L)
        _state.value = s.copy(status = Status.PAUSED, endAtEpochMs = 0L, remainingMs = remaining)
        Diag.log("暂停：${s.phase.label} 剩余 ${remaining / 1000}s")
        persist()
    }

    fun resume() = synchronized(lock) {
        val s = _state.value
        if (s.status != Status.PAUSED) return@synchronized
        // 暂停态 remainingMs 归零说明已经跑完，按自然完成处理：计数并发出完成事件。
        if (s.remainingMs <= 0L) {
            advanceLocked(completed = true, naturalEnd = true)
        } else {
            // The new anchor is now plus what was left. 300,000 ms left gives an end 300,000 ms
            // from now.
            _state.value = s.copy(
                status = Status.RUNNING,
                endAtEpochMs = System.currentTimeMillis() + s.remainingMs
            )
            Diag.log("继续：${s.phase.label}")
            persist()
        }
    }

    fun reset() = synchronized(lock) {
        val s = _state.value
        if (s.status == Status.IDLE) return@synchronized
        // Phase and cycleDone are kept, so a reset never changes the position in the long-break
        // cycle.
        _state.value = s.copy(
            status = Status.IDLE,
            endAtEpochMs = 0L,
            remainingMs = fullMs(s.phase),
            // 重开后进度条直接满格，不残留旧 phaseMs
            phaseMs = fullMs(s.phase)
        )
        Diag.log("重置：${s.phase.label}")
        persist()
    }

    // 主动跳过：跳到下一阶段、不计数
    fun skip() = synchronized(lock) {
        val s = _state.value
        if (s.status == Status.IDLE) return@synchronized
        Diag.log("跳过：${s.phase.label}（不计数）")
        // completed=false leaves cycleDone as it is. Skipping work therefore goes to a short break
        // unless cycleDone already reaches longEvery.
        advanceLocked(completed = false, naturalEnd = false)
    }

    // 延长休息，按当前状态分两种：
    //   1) 休息进行中（RUNNING）：顺延结束点，phaseMs 同步加长。
    //   2) 其他状态：在剩余时间（暂停且有剩余时）或满额基础上加时，直接开跑。
    // 工作阶段不能延长。
    fun extendBreak(minutes: Int = 5) = synchronized(lock) {
        val s = _state.value
        if (s.phase == Phase.WORK) return@synchronized
        // Minutes are clamped to 1..60, so 90 becomes 3,600,000 ms and 0 becomes 60,000 ms.
        val addMs = minutes.coerceIn(1, 60) * 60_000L
        val now = System.currentTimeMillis()
        when (s.status) {
            Status.RUNNING -> {
                val newEnd = s.endAtEpochMs + addMs
                _state.value = s.copy(
                    endAtEpochMs = newEnd,
                    remainingMs = (newEnd - now).coerceAtLeast(0L),
                    phaseMs = s.phaseMs + addMs
                )
                Diag.log("休息顺延 $minutes 分钟：${s.phase.label}")
            }
            else -> {
                // PAUSED / IDLE / FINISHED 都走这条：基于当前 remainingMs（或满额）补。
                val base = if (s.status == Status.PAUSED && s.remainingMs > 0L) s.remainingMs
                else fullMs(s.phase)
                val newRemaining = base + addMs
                _state.value = s.copy(
                    status = Status.RUNNING,
                    endAtEpochMs = now + newRemaining,
                    remainingMs = newRemaining,
                    phaseMs = newRemaining
                )
                Diag.log("休息加 $minutes 分钟后开跑：${s.phase.label}")
            }
        }
        persist()
    }

    // ---------------- 计时 ----------------
    //
    // 按 wall-clock 结束锚点计算剩余时间；到点则推进到下一阶段。
    fun tick(context: Context) = synchronized(lock) {
        val s = _state.value
        if (s.status != Status.RUNNING) return@synchronized
        // The caller must call this periodically. In RUNNING, remainingMs is only as fresh as the
        // last tick.
        val remaining = s.endAtEpochMs - System.currentTimeMillis()
        if (remaining > 0L) {
            _state.value = s.copy(remainingMs = remaining)
        } else {
            // 自然完成：计数并发出完成事件
            advanceLocked(completed = true, naturalEnd = true)
        }
    }

    // ---------------- 内部 ----------------

    // naturalEnd 为 true 时发出完成事件；用户主动 skip 和冷恢复补记都不发。
    // completed 决定是否计入番茄数。
    private fun advanceLocked(completed: Boolean, naturalEnd: Boolean) {
        // Example: longEvery 4 and cycleDone 3 when work completes gives cycle 4, so the next
        // phase is LONG_BREAK and cycle resets to 0. A break always leads to WORK with the cycle
        // unchanged.
        val s = _state.value
        var cycle = s.cycleDone
        val next: Phase
        if (s.phase == Phase.WORK) {
            if (completed) {
                appCtx?.let { StatsStore.addPomodoroAsync(it) }
                cycle++
            }
            if (cycle >= s.longEvery) {
                next = Phase.LONG_BREAK
                cycle = 0
            } else {
                next = Phase.SHORT_BREAK
            }
        } else {
            next = Phase.WORK
        }
        // tryEmit never suspends. The flow has no replay, so an event with no active collector is
        // not kept.
        if (naturalEnd) completeEvents.tryEmit(s.phase)
        Diag.log("阶段结束：${s.phase.label} → ${next.label}（counted=$completed autoStart=$autoStart）")
        if (autoStart) {
            beginLocked(next, cycle)
        } else {
            // Without autoStart, the next phase waits in PAUSED at full length, so the main button
            // resumes straight into it.
            _state.value = TimerUi(
                phase = next,
                status = Status.PAUSED,
                endAtEpochMs = 0L,
                remainingMs = fullMs(next),
                phaseMs = fullMs(next),
                cycleDone = cycle,
                todayCount = s.todayCount,
                totalCount = s.totalCount,
                longEvery = s.longEvery
            )
            persist()
        }
    }

    /**
     * Callers must hold lock. remainingMs stays 0 until the first tick fills it.
     */
    private fun beginLocked(phase: Phase, cycle: Int) {
        _state.value = TimerUi(
            phase = phase,
            status = Status.RUNNING,
            endAtEpochMs = System.currentTimeMillis() + fullMs(phase),
            remainingMs = 0L,
            phaseMs = fullMs(phase),
            cycleDone = cycle,
            todayCount = _state.value.todayCount,
            totalCount = _state.value.totalCount,
            longEvery = _state.value.longEvery
        )
        persist()
    }

    // 轻量落库，只给冷恢复兜底：进程被杀后冷启动时从这里读回。
    private fun persist() {
        val app = appCtx ?: return
        val s = _state.value
        // apply() writes in the background. Phase and status are stored as enum ordinals, so
        // reordering either enum changes what restore reads back. longEvery, phaseMs and counts
        // are not stored.
        app.getSharedPreferences("engine", Context.MODE_PRIVATE).edit()
            .putInt("phase", s.phase.ordinal)
            .putInt("status", s.status.ordinal)
            .putLong("end_at", s.endAtEpochMs)
            .putLong("remaining", s.remainingMs)
            .putInt("cycle", s.cycleDone)
            .apply()
    }

    private fun restore(app: Context) {
        synchronized(lock) {
            if (restored) return
            restored = true
            val sp = app.getSharedPreferences("engine", Context.MODE_PRIVATE)
            val phaseOrd = sp.getInt("phase", 0)
            // Out-of-range ordinals fall back to WORK and IDLE instead of throwing.
            val phase = if (phaseOrd in 0..Phase.entries.lastIndex) Phase.entries[phaseOrd] else Phase.WORK
            val statusOrd = sp.getInt("status", 0)
            val status = if (statusOrd in 0..Status.entries.lastIndex) Status.entries[statusOrd] else Status.IDLE
            val endAt = sp.getLong("end_at", 0L)
            // The default uses durations as they are at this moment, which may still be the
            // defaults if settings have not arrived.
            val remaining = sp.getLong("remaining", fullMs(phase))
            val cycle = sp.getInt("cycle", 0)
            when (status) {
                // The state is rebuilt from scratch, so the counts start at TimerUi defaults until
                // the stats collector merges them back in.
                Status.PAUSED -> _state.value = TimerUi(
                    phase = phase,
                    status = Status.PAUSED,
                    endAtEpochMs = 0L,
                    remainingMs = remaining,
                    phaseMs = fullMs(phase),
                    cycleDone = cycle,
                    longEvery = _state.value.longEvery
                )
                Status.RUNNING -> {
                    // A saved anchor 60,000 ms in the past gives still = -60,000, which takes the
                    // catch-up branch below.
                    val still = endAt - System.currentTimeMillis()
                    if (still > 0L) {
                        _state.value = TimerUi(
                            phase = phase,
                            status = Status.RUNNING,
                            endAtEpochMs = endAt,
                            remainingMs = 0L,
                            phaseMs = fullMs(phase),
                            cycleDone = cycle,
                            longEvery = _state.value.longEvery
                        )
                        // 锚点未到，按原锚点继续走
                        Diag.log("恢复现场：${phase.label} 计时中，按原锚点继续")
                    } else {
                        // The state is first set to the saved running phase, so advanceLocked
                        // reads the right phase and cycle.
                        _state.value = TimerUi(
                            phase = phase,
                            status = Status.RUNNING,
                            endAtEpochMs = endAt,
                            remainingMs = 0L,
                            phaseMs = fullMs(phase),
                            cycleDone = cycle,
                            longEvery = _state.value.longEvery
                        )
                        // 进程被杀期间已经跑完的阶段：补记一次完成（计数，不发完成事件）
                        Diag.log("恢复现场：${phase.label} 挂掉期间已走完，补记一次完成")
                        // The missed phase is counted but raises no alert. With autoStart, the
                        // next phase runs from now, not from the missed end.
                        advanceLocked(completed = true, naturalEnd = false)
                    }
                }
                else -> Unit // IDLE / FINISHED 不覆写
            }
        }
    }
}
