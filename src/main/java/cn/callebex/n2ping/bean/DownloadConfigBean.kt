/*
 * Holds an enable flag plus one string per download channel, each defaulting to zero or empty.
 */
package cn.callebex.n2ping.bean

data class DownloadConfigBean(
    val enable:Int = 0,
    val normal:String = "",
    val huawei:String = "",
    val oppo:String = "",
    val vivo:String = "",
    val yyb:String = "",
    val google:String = "",
    val xiaomi:String = ""
)
