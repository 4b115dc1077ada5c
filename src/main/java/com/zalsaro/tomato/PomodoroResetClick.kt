/*
 * Stateless click handler object that passes the click straight to PomodoroEngine.reset().
 */
package com.zalsaro.tomato

internal object PomodoroResetClick : () -> Unit {
    override fun invoke() {
        PomodoroEngine.reset()
    }
}
