/*
 * Adapts a Retrofit callback to ResponseCallBack, passing the caller's tag with each report.
 * Successful HTTP responses are routed by the model's code; the other outcomes go to
 * onResponseError.
 */
package com.ixrario.smart.dev.api

import com.ixrario.smarthome.fcqm.api.HttpResponseModel
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RetrofitCallBack(private val tag: String, private val responseCallBack: ResponseCallBack?) :
    Callback<Any> {
    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        if (response.isSuccessful) {
            val type1: Type = object : TypeToken<HttpResponseModel<JsonElement?>?>() {}.type
            var gson = GsonBuilder()
                .create()
            val json = gson.toJson(response.body())
            // The body is serialized back to JSON and re-parsed against type1, so result arrives
            // as a JsonElement.
            val model = gson.fromJson<Any>(json, type1) as HttpResponseModel<*>
            // Only code 0 counts as success; any other code is reported as an error.
            if(model.code == 0){
                responseCallBack?.onResponseSuccess(tag, model.result as JsonElement?,
                    model.code, model.message)
            }else{
                responseCallBack?.onResponseError(tag, model.code, model.message)
            }
        } else {
            // The HTTP status is passed here, e.g. 404.
            responseCallBack?.onResponseError(tag, response.code(), response.message())
        }
    }

    override fun onFailure(call: Call<Any>, t: Throwable) {
        // -1 marks a call that produced no response.
        responseCallBack?.onResponseError(tag, -1, t.message)
    }
}
