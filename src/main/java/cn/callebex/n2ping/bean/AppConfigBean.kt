/*
 * Gson fills dnsReportSwitch from the dns_report_switch key; the constructor default is 0.
 */
package cn.callebex.n2ping.bean

import com.google.gson.annotations.SerializedName

data class AppConfigBean(
    @SerializedName("dns_report_switch") val dnsReportSwitch: Int = 0
)
