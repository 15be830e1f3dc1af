/*
 * Holds a product id and a subscription flag, defaulting to empty and false.
 */
package cn.callebex.n2ping.bean

data class GooglePayProductBean (
    var id:String = "",
    var subscription:Boolean = false
)
