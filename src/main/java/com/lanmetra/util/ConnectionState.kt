package com.lanmetra.util

/**
 * What NetworkMonitor shows in the connection bar: online, limited (a metered network) or offline.
 */
enum class ConnectionState {
    Online,
    /**
     * Connected, but over a metered network; distinct from Offline.
     */
    Limited,
    Offline,
}
