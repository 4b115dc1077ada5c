/*
 * Stateless click handler object that passes the click straight to PomodoroEngine.skip().
 */
package com.zalsaro.tomato

internal object PomodoroSkipClick : () -> Unit {
    override fun invoke() {
        PomodoroEngine.skip()
    }
}
