/*
 * Lists selectable visual styles, each carrying a display label and a short description.
 */
package com.zalsaro.tomato

enum class StyleId(val label: String, val desc: String) {
    CLASSIC("经典（默认）", "现在的样子：冷灰底、排布紧凑"),
    APPLE("简洁留白", "大留白、发丝细边、药丸按钮"),
    OURA("暖纸柔光", "暖米底色 + 白卡，柔和耐看"),
    LINEAR("暗夜科技", "近纯黑画布、发丝分隔、方角按钮"),
}
