/*
 * Holds the tag list, which Gson maps from the JSON key tag_list.
 */
package cn.callebex.n2ping.bean

import com.google.gson.annotations.SerializedName

data class TagListBean(@SerializedName("tag_list") var tagList: List<Tag> = emptyList())
