/*
 * Client location and network details, where Gson and fastjson both map the JSON key is_china onto
 * isChina.
 */
package cn.callebex.n2ping.bean

import com.alibaba.fastjson.annotation.JSONField

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so the class gets a no-argument constructor.
 */
data class UserIpInfoBean(var country:String="",var province: String="",var city: String="",var provider: String="",var line: String="",
                          @SerializedName("is_china")
                          @JSONField(name = "is_china")
                          var isChina: Int=2,
                          var address: String="")
