package com.zalsaro.tomato

/** 一天的完成计数 */
data class DayStat(val ymd: String, val count: Int)
