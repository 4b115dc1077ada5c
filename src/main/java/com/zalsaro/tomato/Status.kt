/*
 * Lists four timer states; the enum itself enforces no transitions between them.
 */
package com.zalsaro.tomato

enum class Status { IDLE, RUNNING, PAUSED, FINISHED }
