/*
 * Holds the one process-wide coroutine scope that engines and stores launch their long-lived work
 * in; a SupervisorJob keeps one failing child from cancelling the others.
 */
package com.zalsaro.tomato

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object CoroutineHolder {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}
