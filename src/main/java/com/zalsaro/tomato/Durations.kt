/*
 * Bundles three Int durations, defaulting to 25, 5 and 15 minutes.
 */
package com.zalsaro.tomato

data class Durations(
    val workMin: Int  = 25,
    val shortMin: Int = 5,
    val longMin: Int  = 15
)
