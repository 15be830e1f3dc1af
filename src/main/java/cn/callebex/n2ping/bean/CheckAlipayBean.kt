/*
 * Holds a show flag, message, button type and agreement id, each with a default.
 */
package cn.callebex.n2ping.bean

data class CheckAlipayBean(
    val show:Boolean = false,
    val message:String = "",
    val button_type:Int = 1,
    val agreement_id:Int = 0
)
