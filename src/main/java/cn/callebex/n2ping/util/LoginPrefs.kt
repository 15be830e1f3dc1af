/*
 * Keeps two login values in the default SPUtils store: a first-guest-login flag and the last login
 * token.
 */
package cn.callebex.n2ping.util

import com.blankj.utilcode.util.SPUtils

/**
 * 登录相关本地状态
 */
object LoginPrefs {

    /**
     * Reads true until clearFirstGuestLogin stores false; nothing here sets it back to true.
     */
    fun isFirstGuestLogin(): Boolean {
        return SPUtils.getInstance().getBoolean("is_first_guest_login", true)
    }

    /**
     * Gives an empty string when no token was stored.
     */
    fun getLastLoginToken(): String {
        return SPUtils.getInstance().getString("LastLoginToken", "")
    }

    fun setLastLoginToken(token: String) {
        SPUtils.getInstance().put("LastLoginToken", token)
    }

    fun clearFirstGuestLogin() {
        SPUtils.getInstance().put("is_first_guest_login", false)
    }
}
