package com.zalsaro.tomato

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// 音乐导入数据使用独立的 DataStore。
private val Context.impDs by preferencesDataStore(name = "music_imports")
