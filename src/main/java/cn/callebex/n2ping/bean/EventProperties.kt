/*
 * Holds two event properties, an Int and a String, mapped to same-named JSON keys.
 */
package cn.callebex.n2ping.bean

import com.google.gson.annotations.SerializedName

data class EventProperties(
    @SerializedName("property1")
    val property1:Int,
    @SerializedName("property2")
    val property2:String
)
