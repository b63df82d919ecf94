/*
 * Builds and caches the Retrofit clients and service proxies. Two Retrofit instances share one
 * host. One serves api paths and has longer read and write timeouts; the other serves debug paths.
 * Each service getter creates its proxy from the matching instance on first access and returns the
 * cached one afterwards. As a result, each Retrofit instance is built only when a service first
 * needs it.
 */
package com.ixrario.smart.dev.api

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitUtils {
    private const val baseUrl = "https://devices.example:9101"
    /**
     * Retrofit requires a base URL to end in a slash, and both apiUrl and debugUrl do. apiUrl is
     * public, so other code can reuse it.
     */
    const val apiUrl = "${baseUrl}/api/"
    private const val debugUrl = "${baseUrl}/debug/"
    /**
     * Backing fields for the lazy getters below; isInitialized tells whether each one has been
     * built yet.
     */
    private lateinit var _unitRetrofit: Retrofit
    private lateinit var _debugRetrofit: Retrofit
    private lateinit var _httpService: HttpService
    private lateinit var _deviceApi: DeviceApi
    private lateinit var _homeApi: HomeApi
    private lateinit var _dataApi: DataApi
    private lateinit var _sceneApi: SceneApi
    private lateinit var _debugApi: DebugApi

    private val unitRetrofit: Retrofit
        get() {
            if (!this::_unitRetrofit.isInitialized) {
                // API calls allow 30 s to connect, 90 s to read and 60 s to write.
                val client = OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(90, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build()
                _unitRetrofit = Retrofit.Builder()
                    .baseUrl(apiUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
            }
            return _unitRetrofit
        }

    private val debugRetrofit: Retrofit
        get() {
            if (!this::_debugRetrofit.isInitialized) {
                // Debug calls use a flat 30 s for connect, read and write.
                val client = OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build()
                _debugRetrofit = Retrofit.Builder()
                    .baseUrl(debugUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
            }
            return _debugRetrofit
        }

    val httpService: HttpService
        get() {
            if (!this::_httpService.isInitialized) {
                // The proxy is built from unitRetrofit, so its paths resolve under apiUrl.
                _httpService = unitRetrofit.create(HttpService::class.java)
            }
            return _httpService
        }

    val deviceApi: DeviceApi
        get() {
            if (!this::_deviceApi.isInitialized) {
                _deviceApi = unitRetrofit.create(DeviceApi::class.java)
            }
            return _deviceApi
        }

    val homeApi: HomeApi
        get() {
            if (!this::_homeApi.isInitialized) {
                _homeApi = unitRetrofit.create(HomeApi::class.java)
            }
            return _homeApi
        }

    val dataApi: DataApi
        get() {
            if (!this::_dataApi.isInitialized) {
                _dataApi = unitRetrofit.create(DataApi::class.java)
            }
            return _dataApi
        }


    val sceneApi: SceneApi
        get(){
            if (!this::_sceneApi.isInitialized) {
                _sceneApi = unitRetrofit.create(SceneApi::class.java)
            }
            return _sceneApi
        }


    val debugApi: DebugApi
        get(){
            if (!this::_debugApi.isInitialized) {
                // Only debugApi uses debugRetrofit, so its paths resolve under debugUrl with the
                // shorter timeouts.
                _debugApi = debugRetrofit.create(DebugApi::class.java)
            }
            return _debugApi
        }
}
