/*
 * One style's palette, built positionally by palette(): fourteen colours, the card radius, the
 * screen padding and the button radius, whether borders are hairlines, the section title size and
 * the letter spacing of the big digits.
 */
package com.zalsaro.tomato

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

data class Pal(
    val bg: Color,         // 页面底色
    val txt: Color,        // 正文
    val sub: Color,        // 次要文字
    val hint: Color,       // 更弱的提示文字
    val track: Color,      // 进度条底轨
    val warn: Color,       // 专注阶段 / 警示（删除、清空）
    val rest: Color,       // 短休息
    val longRest: Color,   // 长休息
    val card: Color,       // 卡片底色
    val icon: Color,       // 次要按钮文字
    val onAccent: Color,   // 主按钮上的文字
    val accent: Color,     // 主按钮
    val dlg: Color,        // 弹窗底色
    val border: Color,     // 描边 / 分隔线
    val cardR: Dp,
    val pad: Dp,
    val btnR: Dp,
    val hairline: Boolean,
    val titleSize: Float,
    val digitSpacing: TextUnit,
)
