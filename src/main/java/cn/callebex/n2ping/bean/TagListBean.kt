package cn.callebex.n2ping.bean

import m6.c_2

/**
 * tagList defaults to an empty list, so a response without tag_list still yields a usable bean.
 */
data class TagListBean(@c_2("tag_list") var tagList: List<Tag> = emptyList())
