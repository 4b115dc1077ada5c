/*
 * Maps a style and a light or dark flag to one of eight fixed Pal instances, two for each style,
 * each built from positional arguments: fourteen colors followed by three dp values, a boolean, a
 * float and an sp value. Inside each style, the light and dark variants differ only in their
 * colors, while the trailing six values are shared. Because the when has no else branch, adding a
 * StyleId value requires adding a branch here.
 */
package com.zalsaro.tomato

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 按风格与深/浅色模式返回对应的调色板。 */
fun palette(style: StyleId, dark: Boolean): Pal = when (style) {

    // CLASSIC is the only style whose boolean is false and whose sp value is 0. Several of its
    // colors are translucent copies, such as white at 0.10 alpha in dark mode and black at 0.05
    // alpha in light mode.
    StyleId.CLASSIC -> if (dark) Pal(
        Color(0xFF121417), Color(0xFFECEFF3), Color(0xFF9AA7B5),
        Color(0xFF7C8894), Color(0xFF2A3038), Color(0xFFE05243),
        Color(0xFF4CAF6D), Color(0xFFF3B966),
        Color.White.copy(0.10f), Color.White.copy(0.62f), Color.White,
        Color(0xFFD0BCFF), Color(0xFF2B2930), Color(0xFF938F99),
        12.dp, 28.dp, 20.dp, false, 18f, 0.sp
    ) else Pal(
        Color(0xFFF6F7F9), Color(0xFF1A2430), Color(0xFF6B7683),
        Color(0xFF8C97A3), Color(0xFFE3E7ED), Color(0xFFC0392B),
        Color(0xFF2E7D32), Color(0xFFB97A1E),
        Color.Black.copy(0.05f), Color(0xFF6B7683), Color.White,
        Color(0xFF6750A4), Color(0xFFECE6F0), Color(0xFF79747E),
        12.dp, 28.dp, 20.dp, false, 18f, 0.sp
    )

    // APPLE uses 18, 20 and 50 dp with 16f. Its two colors with alpha written directly into the
    // hex literal sit in the fourteenth position.
    StyleId.APPLE -> if (dark) Pal(
        Color(0xFF000000), Color(0xFFF5F5F7), Color(0xFF98989D),
        Color(0xFF8E8E93), Color(0xFF2C2C2E), Color(0xFFFF6961),
        Color(0xFF30D158), Color(0xFFFFB340),
        Color.White.copy(0.10f), Color(0xFF98989D), Color.White,
        Color(0xFFFF6961), Color(0xFF1C1C1E), Color(0x1FFFFFFF),
        18.dp, 20.dp, 50.dp, true, 16f, (-1).sp
    ) else Pal(
        Color(0xFFF5F5F7), Color(0xFF1D1D1F), Color(0xFF6E6E73),
        Color(0xFF86868B), Color(0xFFE8E8ED), Color(0xFFD70015),
        Color(0xFF248A3D), Color(0xFFB25000),
        Color.Black.copy(0.06f), Color(0xFF6E6E73), Color.White,
        Color(0xFFD70015), Color(0xFFFFFFFF), Color(0x14000000),
        18.dp, 20.dp, 50.dp, true, 16f, (-1).sp
    )

    // OURA writes every color as an opaque hex literal in both modes, with no copy() calls, and
    // pairs them with 16, 24 and 50 dp and 14f.
    StyleId.OURA -> if (dark) Pal(
        Color(0xFF19191C), Color(0xFFF2EDE4), Color(0xFFCFC8BB),
        Color(0xFF8C8780), Color(0xFF33322E), Color(0xFFE0675A),
        Color(0xFF7FA886), Color(0xFFDDAA61),
        Color(0xFF242422), Color(0xFF8C8780), Color(0xFF1A1A19),
        Color(0xFFE0675A), Color(0xFF242422), Color(0xFF33322E),
        16.dp, 24.dp, 50.dp, true, 14f, (-1).sp
    ) else Pal(
        Color(0xFFF7F1E8), Color(0xFF1C1B1A), Color(0xFF4A4741),
        Color(0xFF838280), Color(0xFFECE5D8), Color(0xFFC0392B),
        Color(0xFF3E6B4B), Color(0xFFAF751B),
        Color(0xFFFFFFFF), Color(0xFF838280), Color.White,
        Color(0xFFC0392B), Color(0xFFFFFFFF), Color(0xFFE1DCD3),
        16.dp, 24.dp, 50.dp, true, 14f, (-1).sp
    )

    // LINEAR has the smallest trailing values: 12, 16 and 8 dp with 12f. Its light variant uses
    // the only pure white background.
    StyleId.LINEAR -> if (dark) Pal(
        Color(0xFF010102), Color(0xFFF7F8F8), Color(0xFFD0D6E0),
        Color(0xFF8A8F98), Color(0xFF23252A), Color(0xFFE5534B),
        Color(0xFF3FAE6A), Color(0xFFC99A3E),
        Color(0xFF141516), Color(0xFF8A8F98), Color.White,
        Color(0xFFE5534B), Color(0xFF0F1011), Color(0xFF23252A),
        12.dp, 16.dp, 8.dp, true, 12f, (-1).sp
    ) else Pal(
        Color(0xFFFFFFFF), Color(0xFF0A0A0B), Color(0xFF5F6266),
        Color(0xFF8A8F98), Color(0xFFE6E7E8), Color(0xFFC7362E),
        Color(0xFF2F7A4A), Color(0xFF8A5A00),
        Color.Black.copy(0.06f), Color(0xFF8A8F98), Color.White,
        Color(0xFFC7362E), Color(0xFFF5F6F6), Color(0x1A000000),
        12.dp, 16.dp, 8.dp, true, 12f, (-1).sp
    )
}
