package com.ixrario.smart.dev.ui.vmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.model.SceneDevice

/**
 *@Description: 情景模式管理类
 */
class SceneVModel : ViewModel() {
    //新增情景模式
    var addScene = MutableLiveData<SceneDevice>()
    //移除情景模式
    var removeScene = MutableLiveData<SceneDevice>()
    //当前房间
    var nowRoom = MutableLiveData<RoomEntity>()
}
