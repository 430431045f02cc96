package com.ralvotia.helpers

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtil {
    /**
     * True when the device has an active network that is connected.
     */
    fun hasConnectivity(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
