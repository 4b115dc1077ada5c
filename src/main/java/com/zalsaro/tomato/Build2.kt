/*
 * Reads the running SDK level in one place.
 */
package com.zalsaro.tomato

import android.os.Build

object Build2 {
    fun sdk(): Int = Build.VERSION.SDK_INT
}
