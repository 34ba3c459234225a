/*
 * Carries one tag's id, name and connection flag, and turns them into a map that JavaScript
 * receives.
 */
package com.ixreno.nerlos.ble

import com.facebook.react.bridge.ReadableMap
import com.ixreno.nerlos.toReadableMap

data class BLEDeviceState(val id: String, val name: String, val connected: Boolean) {
    fun toReactMap(): ReadableMap {
        return mapOf("id" to id, "name" to name, "connected" to connected).toReadableMap()
    }
}
