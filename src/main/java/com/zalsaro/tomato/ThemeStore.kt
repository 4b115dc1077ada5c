/*
 * Stores the chosen StyleId's name under one string key and reads it back as a Flow that emits
 * again after each set.
 */
package com.zalsaro.tomato

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** 风格持久化——当前风格存于 DataStore，未设置或无法识别时为 CLASSIC。 */
object ThemeStore {
    private val Context.ds by preferencesDataStore("theme")
    private val KEY = stringPreferencesKey("style")

    /**
     * Matching is by exact enum name, so renaming a constant turns any previously saved value into
     * CLASSIC.
     */
    fun flow(ctx: Context): Flow<StyleId> =
        ctx.ds.data.map { p ->
            p[KEY]?.let { name -> StyleId.values().firstOrNull { it.name == name } }
                ?: StyleId.CLASSIC
        }

    suspend fun set(ctx: Context, s: StyleId) {
        ctx.ds.edit { it[KEY] = s.name }
    }
}
