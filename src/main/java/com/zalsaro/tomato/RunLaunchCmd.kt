/*
 * Runs one launch command word on PomodoroEngine: start, pause, resume, reset or skip. Any other
 * word is written to the run log and changes nothing. TomatoApp feeds it LaunchCmd.pending.
 */
package com.zalsaro.tomato

internal fun runLaunchCmd(cmd: String) {
    when (cmd) {
        "start" -> PomodoroEngine.start()
        "pause" -> PomodoroEngine.pause()
        "resume" -> PomodoroEngine.resume()
        "reset" -> PomodoroEngine.reset()
        "skip" -> PomodoroEngine.skip()
        else -> { Diag.log("未知启动命令：$cmd（忽略）"); return }
    }
    Diag.log("启动命令：$cmd")
}
