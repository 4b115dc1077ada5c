/*
 * Seeds the engine's SharedPreferences with a paused phase at cycle 2 and no time left, with
 * longEvery 3 and auto-start on. It then resumes and checks that the finished work moved the
 * engine to a running long break, with the cycle count back at 0.
 */
package com.zalsaro.tomato

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The cycle rule: the longEvery-th finished work leads to the long break, which auto-start runs at once. */
@RunWith(RobolectricTestRunner::class)
class EngineCycleTest {
    @Test fun lastWorkOfCycleStartsLongBreak() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        runBlocking { SettingsStore.setAutoStart(ctx, true); SettingsStore.setEvery(ctx, 3) }
        ctx.getSharedPreferences("engine", Context.MODE_PRIVATE).edit().putInt("cycle", 2)
            .putInt("status", Status.PAUSED.ordinal).putLong("remaining", 0L).commit()
        PomodoroEngine.attach(ctx)
        val deadline = System.currentTimeMillis() + 5000
        // attach picks up settings asynchronously. Polling for longEvery == 3, capped at 5 s,
        // keeps resume from running under the defaults.
        while (PomodoroEngine.state.value.longEvery != 3 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        PomodoroEngine.resume()
        val s = PomodoroEngine.state.value
        assertEquals(Phase.LONG_BREAK, s.phase)
        assertEquals(Status.RUNNING, s.status)
        assertEquals(0, s.cycleDone)
        assertEquals(15 * 60_000L, s.phaseMs)
    }
}
