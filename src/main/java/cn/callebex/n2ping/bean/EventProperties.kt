package cn.callebex.n2ping.bean

import json.JsonName

/**
 * Neither value has a default, so both must always be supplied.
 */
data class EventProperties(
    @JsonName("property1")
    val property1:Int,
    @JsonName("property2")
    val property2:String
)
