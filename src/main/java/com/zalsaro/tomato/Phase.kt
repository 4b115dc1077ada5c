/*
 * Lists the three pomodoro phases in a fixed order, since PomodoroEngine persists the ordinal;
 * each carries the Chinese label that the run log and the screen show.
 */
package com.zalsaro.tomato

enum class Phase(val label: String) {
    WORK("专注"),
    SHORT_BREAK("短休息"),
    LONG_BREAK("长休息"),
}
