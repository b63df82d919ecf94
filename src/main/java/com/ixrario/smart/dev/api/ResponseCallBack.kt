/*
 * Reports a request's outcome: success with parsed data, or an error code.
 */
package com.ixrario.smart.dev.api

import com.google.gson.JsonElement

//http请求返回的回调接口
interface ResponseCallBack {
    fun onResponseSuccess(tag : String?, data: JsonElement?, code: Int, msg : String?)
    fun onResponseError(tag : String?, code : Int, msg : String?)
}
