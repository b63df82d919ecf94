/*
 * Builds Glide RequestOptions that show a local drawable when an image load fails. Each call
 * returns a new options object with only that error image set.
 */
package com.ixrario.smart.dev.utils

import com.bumptech.glide.request.RequestOptions
import com.ixrario.smart.dev.R

object GlideUtils {

    /**
     * The on and off states use separate lamp images, so a failed load still shows the device's
     * state.
     */
    fun loadDeviceOnOptions(): RequestOptions {
        val requestOptions = RequestOptions()
            .error(R.mipmap.ic_lamp_on)
        return requestOptions
    }

    fun loadDeviceOffOptions(): RequestOptions {
        val requestOptions = RequestOptions()
            .error(R.mipmap.ic_lamp_off)
        return requestOptions
    }

    fun loadHeaderOptions(): RequestOptions {
        val requestOptions = RequestOptions()
            .error(R.mipmap.def_header)
        return requestOptions
    }

    fun loadRoomOptions(): RequestOptions {
        val requestOptions = RequestOptions()
            .error(R.mipmap.ic_room_normal)
        return requestOptions
    }

    fun loadSceneOptions(): RequestOptions {
        val requestOptions = RequestOptions()
            .error(R.mipmap.ic_scene_sun)
        return requestOptions
    }

}
