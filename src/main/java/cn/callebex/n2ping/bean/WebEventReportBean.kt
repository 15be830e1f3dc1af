package cn.callebex.n2ping.bean

import m6.c_2

/**
 * Field names are camelCase here; each field carries its snake_case key in its c_2 annotation.
 */
data class WebEventReportBean (
    @c_2("event_name")
    val eventName: String,

    @c_2("uid")
    val uid: String,

    @c_2("project")
    val project: String,

    @c_2("platform")
    val platform: String,

    @c_2("client_version")
    val clientVersion: String,

    @c_2("event_properties")
    val eventProperties: EventProperties
)
