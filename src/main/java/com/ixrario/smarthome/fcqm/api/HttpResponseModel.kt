package com.ixrario.smarthome.fcqm.api

/**
 * The cloud server's reply envelope {"code":int,"message":string,"result":any}.
 * code 0 means success; RetrofitCallBack reads result as a raw JsonElement.
 * Every parameter has a default so Kotlin emits the no-arg constructor Gson uses;
 * a field missing from the body keeps its default.
 */
class HttpResponseModel<T>(
    var code: Int = 0,
    var message: String? = null,
    var result: T? = null
)
