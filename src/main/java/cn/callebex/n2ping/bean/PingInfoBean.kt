package cn.callebex.n2ping.bean

/**
 * ping 结果信息
 */
data class PingInfoBean (var ip:String ="",var country:String="",var isp:String="",var ping_ip:String="",var ping_delay:Int=0)
