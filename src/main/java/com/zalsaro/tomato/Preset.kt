/*
 * Holds one named snapshot of timer settings (work, short and long break minutes, long-break
 * interval, and four toggles), with a one-line text summary.
 */
package com.zalsaro.tomato

data class Preset(
    val name: String,
    val workMin: Int = 25,
    val shortMin: Int = 5,
    val longMin: Int = 15,
    val longEvery: Int = 4,
    val autoStart: Boolean = false,
    val soundOn: Boolean = true,
    val vibrateOn: Boolean = true,
    val speakOn: Boolean = true,
) {
    /** 快照摘要，如 "25/5/15·4 ·自动" 或 "50/10/20·2"。 */
    fun summary(): String =
        "$workMin/$shortMin/$longMin·$longEvery" + if (autoStart) " ·自动" else ""
}
