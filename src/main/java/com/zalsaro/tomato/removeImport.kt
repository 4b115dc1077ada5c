/*
 * Deletes the import's stored entry first; only when it was the selected track does it also move
 * the selection to the default, through the service or straight to storage.
 */
package com.zalsaro.tomato

import android.content.Context

// 删除一个导入；若它是当前选用的曲目，则切回默认曲目
internal suspend fun removeImport(ctx: Context, imp: Imp, wasCurrent: Boolean) {
    ImportStore.remove(ctx, imp.id)
    if (wasCurrent) {
        // MusicState is updated whichever branch runs below, so the shown name becomes the first
        // built-in track's name.
        MusicState.setTrack(MusicStore.DEFAULT_TRACK, MusicService.TRACKS[0].name)
        if (MusicState.isPlaying.value) {
            // 正在播放：交给服务切换到默认曲目
            MusicService.setTrack(ctx, MusicStore.DEFAULT_TRACK)
        } else {
            // 未在播放：只保存选择
            MusicStore.setTrack(ctx, MusicStore.DEFAULT_TRACK)
        }
    }
}
