/*
 * Singleton holding playback state (playing flag, current track id and display name), each exposed
 * read-only as a StateFlow and changed only through the setters.
 */
package com.zalsaro.tomato

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object MusicState {
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    private val _trackId = MutableStateFlow(MusicStore.DEFAULT_TRACK)
    val trackId: StateFlow<String> = _trackId.asStateFlow()

    private val _trackName = MutableStateFlow("大鱼·钢琴版")
    val trackName: StateFlow<String> = _trackName.asStateFlow()

    fun setPlaying(playing: Boolean) {
        _isPlaying.value = playing
    }

    /**
     * The id and name are written one after the other, so a collector may briefly see the new id
     * alongside the old name.
     */
    fun setTrack(id: String, name: String) {
        _trackId.value = id
        _trackName.value = name
    }
}
