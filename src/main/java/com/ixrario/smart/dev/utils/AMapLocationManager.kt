/*
 * Wraps one AMapLocationClient that is set up for one-shot positioning and shares it through a
 * single instance. The constructor builds the client and its option first, so startLocation only
 * has to attach the caller's listener and start the fix.
 */
package com.ixrario.smart.dev.utils

import android.content.Context
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener

class AMapLocationManager(context: Context?) {

    var mLocationClient: AMapLocationClient? = null
    var mLocationOption: AMapLocationClientOption? = null


    init {
        mLocationClient = AMapLocationClient(context)
        mLocationOption = AMapLocationClientOption()
        // 单次定位
        mLocationOption!!.isOnceLocation = true
        mLocationClient!!.setLocationOption(mLocationOption)
    }

    fun startLocation(mLocationListener: AMapLocationListener?) {
        // The listener is set before starting so that the single result reaches this caller; each
        // call replaces the previous listener.
        mLocationClient!!.setLocationListener(mLocationListener)
        mLocationClient!!.startLocation()
    }

    companion object {
        private var aMapLocationManager: AMapLocationManager? = null

        /**
         * Only the context from the first call is used; later calls return the existing manager
         * and ignore their argument.
         */
        fun getInstance(context: Context?): AMapLocationManager? {
            if (aMapLocationManager == null)
                aMapLocationManager = AMapLocationManager(context)
            return aMapLocationManager
        }
    }
}
