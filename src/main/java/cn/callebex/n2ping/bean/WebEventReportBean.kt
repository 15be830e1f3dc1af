package cn.callebex.n2ping.bean

import com.google.gson.annotations.SerializedName

/**
 * Field names are camelCase here; each field carries its snake_case key in its SerializedName annotation.
 */
data class WebEventReportBean (
    @SerializedName("event_name")
    val eventName: String,

    @SerializedName("uid")
    val uid: String,

    @SerializedName("project")
    val project: String,

    @SerializedName("platform")
    val platform: String,

    @SerializedName("client_version")
    val clientVersion: String,

    @SerializedName("event_properties")
    val eventProperties: EventProperties
)
