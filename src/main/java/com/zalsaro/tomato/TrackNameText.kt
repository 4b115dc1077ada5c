/*
 * Renders a built-in track's name as a start-aligned label filling the row's width, coloured with
 * the palette's text colour.
 */
package com.zalsaro.tomato

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

@Composable
internal fun RowScope.TrackNameText(t: MusicService.Track, pal: Pal) {
    // No line limit is set here, so a long track name can wrap.
    Text(
        t.name,
        modifier = Modifier.fillMaxWidth(),
        color = pal.txt,
        textAlign = TextAlign.Start,
    )
}
