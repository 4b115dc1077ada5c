/*
 * Holds the latest non-empty launch command in a process-wide StateFlow that starts as null.
 */
package com.zalsaro.tomato

import kotlinx.coroutines.flow.MutableStateFlow

/** 跨组件传递启动命令：用单例 StateFlow 中转。 */
object LaunchCmd {
    private val _pending = MutableStateFlow<String?>(null)
    /**
     * Exposes the mutable flow itself, so callers can also reset it.
     */
    val pending: MutableStateFlow<String?> get() = _pending
    /** 从启动 Intent 里取 cmd extra 推入；空 / null 忽略。 */
    fun push(cmd: String?) { if (!cmd.isNullOrEmpty()) _pending.value = cmd }
}
