/*
 * Suspend block, meant for launching in a coroutine scope, that stores the chosen StyleId through
 * ThemeStore with the held context.
 */
package com.zalsaro.tomato

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class ThemeSetAction(
    private val ctx: Context,
    private val s: StyleId
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ThemeStore.set(ctx, s)
    }
}
