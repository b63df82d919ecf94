/*
 * Lazily builds one Retrofit instance for the weather host and creates a single WeatherService
 * from it, both on the first getWeatherService call.
 */
package com.ixrario.smart.dev.api

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object WeatherApi {

    private lateinit var weatherService: WeatherService

    private lateinit var unitRetrofit: Retrofit

    fun getWeatherService(): WeatherService {
        // The isInitialized checks stop later calls from rebuilding anything; unitRetrofit is
        // built only when missing, then reused to create the service.
        if (!this::weatherService.isInitialized) {
            if (!this::unitRetrofit.isInitialized) {
                // Read, connect and write each time out after 10 seconds.
                val client = OkHttpClient.Builder()
                    .readTimeout(10, TimeUnit.SECONDS)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build()
                unitRetrofit = Retrofit.Builder()
                    .baseUrl("https://tianqiapi.com/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build()
            }
            weatherService = unitRetrofit.create(WeatherService::class.java)
        }
        return weatherService
    }
}
