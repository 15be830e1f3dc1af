/*
 * Holds one delay measurement record as a mutable data class; strings default to empty and delays
 * to zero, so it can be built with no arguments.
 */
package cn.callebex.n2ping.bean

/**
 * delay_all is a separate field; nothing here derives it from delay_a, delay_b and delay_c.
 */
data class AbcDelayInfo(
    var ent_group: String = "",
    var exit_group: String = "",
    var ip_in: String = "",
    var ip_out: String = "",
    var ip_arrive: String = "",
    var user_ip_info_country: String = "",
    var user_ip_info_province: String = "",
    var user_ip_info_city: String = "",
    var user_ip_info_provider: String = "",
    var user_ip_info_line: String = "",
    var delay_a: Int = 0,
    var delay_b: Int = 0,
    var delay_c: Int = 0,
    var delay_all: Int = 0,
)
