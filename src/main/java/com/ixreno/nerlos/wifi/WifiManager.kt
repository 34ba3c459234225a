package com.ixreno.nerlos.wifi

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixreno.nerlos.WIFI_STATUS
import com.ixreno.nerlos.audio.AudioHelper

/**
 * The Wi-Fi cover: while it is active and the phone is on Wi-Fi, a lost tag's alarm waits, and it
 * sounds once Wi-Fi is lost.
 */
object WifiManager {
    private var active = false
    private var onWifi: Boolean? = null

    fun isActive(): Boolean = active

    fun setActive(context: Context, enable: Boolean) {
        active = enable
    }

    fun isConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    /**
     * Watches the phone's default network; each change between Wi-Fi and no Wi-Fi is sent once as
     * WIFI_STATUS, however often this is called.
     */
    fun config(context: Context) {
        val appContext = context.applicationContext
        (appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).registerDefaultNetworkCallback(
            object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                    onNetworkChange(appContext, capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                }

                override fun onLost(network: Network) {
                    onNetworkChange(appContext, false)
                }
            },
            Handler(Looper.getMainLooper())
        )
    }

    private fun onNetworkChange(context: Context, wifi: Boolean) {
        if (wifi == onWifi) return
        onWifi = wifi
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(WIFI_STATUS).putExtra(WIFI_STATUS, wifi))
        if (!wifi && active) AudioHelper.play(context)
    }
}
