/*
 * Immutable value holding an id, name, Long size and extension string.
 */
package com.zalsaro.tomato

data class Imp(val id: String, val name: String, val size: Long, val ext: String)
