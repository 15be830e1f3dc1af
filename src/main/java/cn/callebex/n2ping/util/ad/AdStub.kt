/*
 * Ad hooks whose prepare and release methods do nothing.
 */
package cn.callebex.n2ping.util.ad

import android.content.Context

/**
 * 广告能力的空实现。
 */
object AdStub {

    fun prepare(context: Context) {
        // 空实现
    }

    fun release() {
        // 空实现
    }
}
