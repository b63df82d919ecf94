package com.ixrario.smart.dev.ui.vmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.ixrario.smart.dev.api.response.WeatherJson

/**
 *@Description: 首页某些业务逻辑管理类
 */
class HomeVModel : ViewModel() {
    //天气对象变更
    var weatherRefresh = MutableLiveData<WeatherJson>()
    //设备刷新
    var deviceRefresh = MutableLiveData<String>()
}
