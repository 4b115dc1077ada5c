package com.zalsaro.tomato

/** 今日与累计的完成计数 */
data class Counts(val today: Int, val total: Int)
