package com.ixrario.smart.dev.ui.vmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 *@Description: 设备列表状态管理类
 */
class DeviceVModel : ViewModel() {
    //设备刷新
    var deviceRefresh = MutableLiveData<String>()
}
