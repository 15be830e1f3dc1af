/*
 * Holds a private code and portal URL, with init and cleanup hooks whose bodies are empty.
 */
package app.config

import cn.callebex.n2ping.util.N2pingApplication

object AppConfig {
    private val code = 12345678
    private val portalUrl = "https://portal.example"

    fun init(application: N2pingApplication) {
    }

    fun cleanup() {
    }
}
