/*
 * Runs one ping to testIp on the calling thread and reports the time to the callback. An
 * unreachable or failed ping is reported as 9000. As a () -> Unit, it can be passed wherever a
 * function value is expected.
 */
package cn.callebex.n2ping.util.delay

import com.stealthcopter.networktools.Ping
import com.stealthcopter.networktools.ping.PingResult

/**
 * Ping 探测任务，失败或不可达时延迟按 9000 计
 */
internal class AbcDelayDetectPingTask(
    private val testIp: String,
    private val callback: DelayTester.DelayProber.DelayCallback
) : () -> Unit {

    override fun invoke() {
        val result = try {
            Ping.onAddress(testIp).doPing().apply {
                if (!isReachable) {
                    timeTaken = 9000f
                }
            }
        } catch (e: Exception) {
            PingResult(null).apply {
                timeTaken = 9000f
            }
        }
        // toInt truncates, so 12.8 ms is reported as 12.
        callback.onResult(result.timeTaken.toInt())
    }
}
