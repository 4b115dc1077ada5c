/*
 * Shared no-op callback for any slot that needs a () -> Unit.
 */
package com.zalsaro.tomato

// 空动作
internal object EmptyAction : () -> Unit {
    override fun invoke() { }
}
