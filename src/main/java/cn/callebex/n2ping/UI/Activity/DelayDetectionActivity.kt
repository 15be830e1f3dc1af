/*
 * Pings a host typed by the user once a second on a background thread and lists each round-trip
 * time, newest first. The start button toggles: it either begins a run or ends it and shows
 * min/avg/max over the collected times. pingResults is also the adapter's backing data, so rows
 * added through the adapter are exactly what the summary is computed from. Destroying the screen
 * ends the loop without a summary.
 */
package cn.callebex.n2ping.UI.Activity

import com.stealthcopter.networktools.ping.PingResult
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.callebex.n2ping.BaseClass.BaseActivity
import cn.callebex.n2ping.core.service.HijackVpnService
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.ServiceUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dortevo.lphone.R
import com.noober.background.view.BLEditText
import com.noober.background.view.BLTextView
import com.stealthcopter.networktools.Ping
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

open class DelayDetectionActivity : BaseActivity() {
    /**
     * Backing store of findCachedView, keyed by view id; only views that were found are stored, so
     * a missing id is looked up again on every call.
     */
    val views: MutableMap<Int, View> = LinkedHashMap()

    private var testIp = ""
    private val pingResults = mutableListOf<PingResult>()
    private val mAdapter by lazy { DelayDetectionAdapter() }

    /**
     * Written by the UI thread and read by the ping thread. Clearing it ends the loop only after
     * the current ping and sleep finish. Each start makes a new one, so the thread of a stopped
     * run never sees a later start.
     */
    private var testing = AtomicBoolean(false)

    // Looks a view up once and keeps it for later calls.
    fun findCachedView(id: Int): View? {
        var view = views[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                views[id] = view
            }
        }
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avt_delay_detect)
        setHeadTitle(R.string.title_delay_detection)

        (findCachedView(R.id.tvIsSpeed) as TextView).setText(if (ServiceUtils.isServiceRunning(HijackVpnService::class.java)) "是否加速：已加速" else "是否加速：未开启加速")

        (findCachedView(R.id.rvDelay) as RecyclerView).adapter = mAdapter

        (findCachedView(R.id.tvStartTest) as BLTextView).setOnClickListener {
            if (testing.get()) {
                stopTest(true)
            } else {
                startTest()
            }
        }

        (findCachedView(R.id.ivClear) as ImageView).setOnClickListener {
            (findCachedView(R.id.etIp) as BLEditText).setText("")
        }

        (findCachedView(R.id.etIp) as BLEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                (findCachedView(R.id.ivClear) as ImageView).visibility = if (s?.toString().isNullOrEmpty()) View.GONE else View.VISIBLE
            }

        })
    }

    private fun startTest() {
        testIp = (findCachedView(R.id.etIp) as BLEditText).text.toString()
        if (testIp.isEmpty()) {
            ToastUtils.showShort("请输入ip 或 域名")
            return
        }

        (findCachedView(R.id.tvTestResult) as TextView).visibility = View.GONE

        if (testIp.startsWith("http://") || testIp.startsWith("https://")) {
            testIp = testIp.replace("http://", "").replace("https://", "")
        }
        testing = AtomicBoolean(true)
        val running = testing

        (findCachedView(R.id.tvStartTest) as BLTextView).setText("停止")

        pingResults.clear()
        // The same list object is handed to the adapter, so adapter inserts land in pingResults
        // and the summary in stopTest sees them.
        mAdapter.setNewInstance(pingResults)

        thread {
            while (running.get()) {
                val pingResult = try {
                    Ping.onAddress(testIp).doPing()
                } catch (e: Exception) {
                    // A failed or unreachable ping is recorded as 3000 ms, so it still shows as a
                    // row and pulls the summary up rather than being skipped.
                    PingResult(null).apply { timeTaken = 3000f }
                }
                if (!pingResult.isReachable) {
                    pingResult.timeTaken = 3000f
                }
                runOnUiThread {
                    // Drops a result that arrives after its run was stopped, so no row appears
                    // under an already shown summary.
                    if (!running.get()) return@runOnUiThread
                    // Inserting at index 0 keeps the newest result at the top.
                    mAdapter.addData(0, pingResult)
                    (findCachedView(R.id.rvDelay) as RecyclerView).scrollToPosition(0)
                }
                Thread.sleep(1000L)
            }
        }
    }

    private fun stopTest(isStopByClick: Boolean) {
        testing.set(false)
        (findCachedView(R.id.tvStartTest) as BLTextView).setText("开始")
        if (isStopByClick) {
            try {
                val minValue = pingResults.minOf { it.timeTaken }
                // Unreachable pings count as 3000, so times 20, 30 and 3000 give
                // min/avg/max=20/1016/3000 ms, toInt truncating 1016.67.
                val avgValue = pingResults.sumOf { it.timeTaken.toDouble() }.div(pingResults.size)
                val maxValue = pingResults.maxOf { it.timeTaken }
                (findCachedView(R.id.tvTestResult) as TextView).visibility = View.VISIBLE
                (findCachedView(R.id.tvTestResult) as TextView).text = "min/avg/max=${minValue.toInt()}/${avgValue.toInt()}/${maxValue.toInt()} ms"
            } catch (e: Exception) {
                // no results yet: the summary stays hidden
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing false ends the loop without computing a summary for a screen that is going away.
        stopTest(false)
    }

    inner class DelayDetectionAdapter : BaseQuickAdapter<PingResult, BaseViewHolder>(R.layout.item_delay, pingResults) {
        override fun convert(holder: BaseViewHolder, item: PingResult) {
            // Rows count down from the top: with 5 results, position 0 (newest) reads #5 and
            // position 4 (oldest) reads #1. Every row shows the current testIp, not necessarily
            // the host that ping used.
            val rowNumber = mAdapter.data.size - holder.layoutPosition
            holder.itemView.findViewById<TextView>(R.id.tvSort)!!.text = "#${rowNumber} ICMP"
            holder.itemView.findViewById<TextView>(R.id.tvIpAddress)!!.text = testIp
            holder.itemView.findViewById<TextView>(R.id.tvDelay)!!.text = "${item.timeTaken.toInt()}ms"
        }
    }
}
