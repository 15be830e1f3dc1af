/*
 * Gathers IP details, download configuration and an observable CheckAlipayBean into one mutable
 * holder.
 */
package cn.callebex.n2ping.bean

import androidx.lifecycle.MutableLiveData

/**
 * Each instance gets its own MutableLiveData, which holds no value until one is posted or set.
 */
data class AppInfoData(
    var userIpInfo: UserIpInfoBean = UserIpInfoBean(),
    var ip: String = "",
    var isChina: Int = 2,
    var downloadConfigBean : DownloadConfigBean = DownloadConfigBean(),
    var checkAlipay: MutableLiveData<CheckAlipayBean> = MutableLiveData()
)
