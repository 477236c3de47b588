/*
 * Checks whether a service class is among those ActivityManager reports as running, matching by
 * fully qualified class name.
 */
package com.example.isw_smart_till.utils

import android.app.ActivityManager
import android.content.Context

class ServiceUtil {

    companion object {
        @Suppress("DEPRECATION")
        fun isMyServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Int.MAX_VALUE asks for every running service the call will report.
            for (service in manager.getRunningServices(Int.MAX_VALUE)) {
                if (serviceClass.name == service.service.className) {
                    return true
                }
            }
            return false
        }
    }


}
