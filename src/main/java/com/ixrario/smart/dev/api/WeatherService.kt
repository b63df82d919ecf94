/*
 * One GET on api/, with each map entry sent as a query parameter.
 */
package com.ixrario.smart.dev.api

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.QueryMap

interface WeatherService {

    @GET("api/")
    fun getWeatherInfo(@QueryMap map: Map<String, String>): Call<Any>
}
