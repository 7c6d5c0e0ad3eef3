package com.belmerex.mbccommon.helpers

import android.content.Context
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.wifi.WifiManager

object NetworkHelper {

    /**
     * The camera's access-point address, and the port of its HTTP server. Runs and tests point them
     * at this machine with the system properties camera.address and camera.port.
     */
    val gatewayAddress: String
        get() = System.getProperty("camera.address", "192.168.30.1")

    val cameraPort: Int
        get() = Integer.getInteger("camera.port", 80)

    fun intToIp(i: Int): String {
        // a little reversed intToIP function
        return (i and 0xFF).toString() + "." + (i.shr(8) and 0xFF) + "." + (i.shr(16) and 0xFF) + "." + (i.shr(24) and 0xFF)
    }

    fun isOnCameraNetwork(context: Context): Boolean {

        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val activeNetworkInfo = cm.activeNetworkInfo
        if (activeNetworkInfo != null && activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI) {

            val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiDhcpInfo: DhcpInfo? = wm.dhcpInfo
            if (wifiDhcpInfo != null) {
                val ip = NetworkHelper.intToIp(wifiDhcpInfo.gateway)

                if (gatewayAddress.compareTo(ip) == 0) {
                    return true
                }
            }
        }

        return false
    }
}
