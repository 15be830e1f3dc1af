/*
 * Named tag that groups a mutable list of domain strings.
 */
package cn.callebex.n2ping.bean

data class Tag(var domain_list: ArrayList<String> = arrayListOf(),var tag_name:String = "")
