/*
 * Holds three price strings with no defaults, so callers must supply every field.
 */
package cn.callebex.n2ping.bean

data class GooglePayPriceBean (
    var money:String,
    var money_first:String,
    var money_fllow:String
)
