/*
 * An immutable bundle of timer, alert and goal options where every field has a default, so changed
 * settings come from copy().
 */
package com.zalsaro.tomato

data class Settings(
    val workMin: Int        = 25,
    val shortMin: Int       = 5,
    val longMin: Int        = 15,
    val longEvery: Int      = 4,
    val autoStart: Boolean  = false,
    val soundOn: Boolean    = true,
    val vibrateOn: Boolean  = true,
    val speakOn: Boolean    = true,
    val dailyGoal: Int      = 8
)
