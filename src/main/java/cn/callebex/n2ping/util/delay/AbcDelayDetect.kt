/*
 * Periodically measures delay through each configured entrance/exit pair and reports every
 * finished measurement. start schedules a Timer task that first runs after 5 s and then every 5
 * min. Each run walks the list, puts a fresh AbcDelayInfo per entrance into infoMap, and chains
 * two probes on the shared thread pool. detectEntrance yields delay_a, and only its callback
 * starts detectPartDelay, which yields delay_b. That second callback adds the user IP info and
 * addresses and sends the record to AppLogUtil. stop cancels the timer.
 */
package cn.callebex.n2ping.util.delay

import android.util.Base64
import android.util.Log
import cn.callebex.n2ping.bean.AbcDelayInfo
import cn.callebex.n2ping.core.callebex.CallebexCore
import cn.callebex.n2ping.core.callebex.OptimalEntranceExit
import cn.callebex.n2ping.util.huoshan.AppLogUtil
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors

/**
 * 延迟检测
 *
 */
class AbcDelayDetect(appOptimalEntranceExitList: List<OptimalEntranceExit>) {
    val tag = "AbcDelayDetect"

    /**
     * The list is read again on every timer run.
     */
    val exitList = appOptimalEntranceExitList
    /**
     * Shared by the probes of every run; the cached pool reuses idle threads and creates new ones
     * as needed.
     */
    val executor = Executors.newCachedThreadPool()
    private var timer: Timer? = null
    /**
     * Keyed by entrance IP, so two pairs with the same entrance share one key, and the later pair
     * in the list replaces the earlier pair's record.
     */
    val infoMap = HashMap<String, AbcDelayInfo>()

    fun start() {
        try {
            Log.d(tag, "----appOptimalEntranceExitList:$exitList")
            // Each start creates a new Timer and overwrites this reference, and stop cancels only
            // the timer assigned last.
            timer = Timer()
            val task = object : TimerTask() {
                override fun run() {
                    exitList.listIterator().forEach { entranceExit ->
                        val entrance = entranceExit.entranceIP ?: ""
                        val exit_base64 = entranceExit.exitNat
                        var ip_arrive = entranceExit.ip_arrive ?: ""
                        val ent_group = entranceExit.ent_group ?: ""
                        val exit_group = entranceExit.exit_group ?: ""

                        // The decoded text, read as UTF-8, is used only for ip_out, while
                        // detectPartDelay receives the raw Base64 value.
                        val exit = String(Base64.decode(exit_base64, Base64.DEFAULT))

                        if (ip_arrive.startsWith("http://")) {
                            ip_arrive = ip_arrive.replace("http://", "")
                        }
                        if (ip_arrive.startsWith("https://")) {
                            ip_arrive = ip_arrive.replace("https://", "")
                        }

                        val delayInfo = AbcDelayInfo(
                            ent_group,
                            exit_group,
                            entrance,
                            exit
                        )

                        // A fresh record replaces the previous run's entry before any probe of
                        // this run starts.
                        infoMap[entrance] = delayInfo

                        DelayTester.DelayProber.detectEntrance(
                            executor,
                            entrance,
                            entranceExit.entrancePort,
                            object : DelayTester.DelayProber.DelayCallback {
                                override fun onResult(delay: Int) {
                                    // The record is looked up again by key, so if a later run
                                    // replaced it, the delay is written onto the newer record.
                                    infoMap[entrance]?.let {
                                        it.delay_a = delay
                                        infoMap[entrance] = it
                                        DelayTester.DelayProber.detectPartDelay(
                                            executor,
                                            entrance,
                                            entranceExit.entrancePort,
                                            entranceExit.exitCode,
                                            entranceExit.exitNat,
                                            0,
                                            object : DelayTester.DelayProber.DelayCallback {
                                                override fun onResult(delay: Int) {
                                                    infoMap[entrance]?.let {
                                                        it.delay_b = delay
                                                        // The user IP fields are read from CallebexCore when
                                                        // the second probe answers, not when the run
                                                        // started.
                                                        it.user_ip_info_country =
                                                            CallebexCore.mUserIpInfo.country
                                                        it.user_ip_info_province =
                                                            CallebexCore.mUserIpInfo.province
                                                        it.user_ip_info_city =
                                                            CallebexCore.mUserIpInfo.city
                                                        it.user_ip_info_line =
                                                            CallebexCore.mUserIpInfo.line
                                                        it.user_ip_info_provider =
                                                            CallebexCore.mUserIpInfo.provider
                                                        it.ip_in = entrance
                                                        it.ip_out = exit
                                                        it.ip_arrive = ip_arrive
                                                        infoMap[entrance] = it
                                                        //这里直接给日志部分日志上报
                                                        Log.d(tag, "----delay:$it")
                                                        // One report is sent per pair per run, and only
                                                        // after both probes have answered.
                                                        AppLogUtil
                                                            .reportDelayInfo(it)
                                                    }
                                                }
                                            })
                                    }
                                }
                            })
                    }
                }
            }
            // Delay 5,000 ms and period 300,000 ms, with fixed-delay scheduling, so a late run
            // pushes the following runs back.
            timer?.schedule(task, 1000 * 5, 1000 * 60 * 5)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stop() {
        try {
            // This stops future runs, but probes already submitted to the executor still call
            // back.
            timer?.cancel()
        } catch (e: Exception) {
            TODO("Not yet implemented")
        }
    }
}
