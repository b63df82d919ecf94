/*
 * Edits the task one scene device should run. showInitData reads the SceneDevice from the intent
 * and looks up its local device record. The record's st code picks the window-style panel
 * (showWindowConfig) or the normal panel, then a request tagged "params" fills the task list
 * through onApiResponseSuccess and showParamList. Chosen controls live in sceneDevice.controlsMap
 * under integer keys. The fields light, rgb and temp carry values from the restore step in
 * showWindowConfig to the checkXxx methods, which write them back into the map. Every clickable
 * view and the save button share one SceneConfigClickListener.
 */
package com.ixrario.smart.dev.ui

import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager

import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.ParamReq
import com.ixrario.smart.dev.api.response.ParamEnumItem
import com.ixrario.smart.dev.api.response.ProCategoryParam
import com.ixrario.smart.dev.common.RgbUtils
import com.ixrario.smart.dev.model.ControlFv
import com.ixrario.smart.dev.model.SceneDevice
import com.ixrario.smart.dev.ui.adapter.ParamConfigListAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.widget.VerticalParam2
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.ui.widget.TextViewPlus
import com.elvarel.frame.utils.CommonUtils
import kotlinx.android.synthetic.main.activity_panel_scene_config.*

class PanelSceneConfigActivity:BaseActivity() {

    // Set in showInitData; every method below reads it, so none may run before that call or the
    // lateinit access throws.
    lateinit var sceneDevice: SceneDevice
    // Assigned only when showConfigView finds the record; showParamList reads device.st and relies
    // on that lookup having succeeded first.
    private lateinit var device:DeviceEntity
    // Current brightness or white value, restored from controlsMap in showWindowConfig and read by
    // checkRgbwControl, checkSwenControl and checkLightControl.
    var light=0
    // Packed colour as an Android colour int; checkRgbwControl unpacks its red, green and blue
    // bytes.
    var rgb=0
    var temp=0
    // Built in setLayout around paramList itself, so later changes to that same list show up after
    // notifyDataSetChanged.
    lateinit var paramConfigListAdapter: ParamConfigListAdapter
    // Only the parameters that already have a saved control in sceneDevice.controlsMap; this is
    // the list the adapter displays.
    var paramList = ArrayList<ProCategoryParam>()
    var type="normal"
    // Every parameter the server returned for the product, plus the extra enum parameter added for
    // two st codes.
    var deviceParams=ArrayList < ProCategoryParam>()
    // Enum choices gathered from any enum parameter whose name contains "速度", whether or not that
    // parameter is already configured.
    var lampSpeed=ArrayList<ParamEnumItem>()
    // Fixed code and label pairs, one list per kind of device.
    var windowOperaMenus=arrayListOf(
        ParamEnumItem(1,"开"),
        ParamEnumItem(2,"关"),
        ParamEnumItem(16,"停"),
        ParamEnumItem(5,"开停"),
        ParamEnumItem(6,"关停"),
        ParamEnumItem(10,"开关停"),
        ParamEnumItem(99,"比例")
    )
    var pointOperaMenus=arrayListOf(
        ParamEnumItem(1,"开"),
        ParamEnumItem(2,"关"),
        ParamEnumItem(3,"停"),
        ParamEnumItem(5,"开停"),
        ParamEnumItem(6,"关停")
    )
    var lamp1Menus=arrayListOf(
        ParamEnumItem(1,"开"),
        ParamEnumItem(2,"关"),
        ParamEnumItem(4,"开关乒乓"),
        ParamEnumItem(31,"感应"),
    )
    var lamp3Menus=arrayListOf(
        ParamEnumItem(1,"开"),
        ParamEnumItem(2,"关"),
        ParamEnumItem(4,"开关乒乓"),
        ParamEnumItem(17,"暖关循环"),
        ParamEnumItem(18,"冷关循环"),
        ParamEnumItem(19,"暖关冷循环"),
        ParamEnumItem(31,"感应"),
        ParamEnumItem(99,"高级设置"),

        )

    var lamp4Menus=arrayListOf(
        ParamEnumItem(1,"开"),
        ParamEnumItem(2,"关"),
        ParamEnumItem(4,"开关乒乓"),
        ParamEnumItem(31,"感应"),
        ParamEnumItem(99,"高级设置"),

    )
    // Panel variant string passed to showWindowConfig; stays "normal" when the device gets no
    // window-style panel.
    var typeOpera="normal"

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_panel_scene_config)
        setNavTitle("设备任务",true)
        setNavRight("保存",listener)
        paramConfigListAdapter=ParamConfigListAdapter(this,paramList)
        taskList.adapter=paramConfigListAdapter
        taskList.layoutManager=LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
        // The negative spacing, converted from dp to pixels, pulls neighbouring rows closer
        // together.
        taskList.addItemDecoration(VerticalParam2(CommonUtils.dp2px(this,-12f)))
    }

    // Initialised when the activity is constructed, so it already exists when setLayout hands it
    // to the nav bar.
    private val listener=SceneConfigClickListener(this)

    // Each of these factories returns a new listener object wrapping the given shared click
    // listener.
    fun delaySetListener(l: SceneConfigClickListener) = DelayTimeSetListener(l)
    fun colorPickListener(l: SceneConfigClickListener) = ColorSetListener(l)
    fun lightValueListener(l: SceneConfigClickListener) = LightValueListener(l)
    fun swenLightValueListener(l: SceneConfigClickListener) = SwenLightValueListener(l)
    fun mLightValueListener(l: SceneConfigClickListener) = MLightValueListener(l)
    fun deviceParamListener(l: SceneConfigClickListener) = ParamAddMenuListener(l)
    fun selectOperaListener(l: SceneConfigClickListener) = OperaMenuListener(l)
    fun percentListener(l: SceneConfigClickListener) = PercentValueListener(l)
    fun angleListener(l: SceneConfigClickListener) = AngleValueListener(l)
    fun mAngleListener(l: SceneConfigClickListener) = AngleMValueListener(l)

    // Skipped when key 11 already holds a control. Example: rgb 0xFF8040 with light 0 gives r=255,
    // g=128, b=64. Any light above 0 forces all three to 0 and leaves their display text empty. If
    // every channel and light are 0, only a toast is shown and the map is left unchanged.
    fun checkRgbwControl(){
        if(!sceneDevice.controlsMap.containsKey(11)){
            // colour channels are zeroed while the white light is set
            var r=if(light>0) 0 else rgb shr 16 and 0xff
            var g=if(light>0) 0 else rgb shr 8 and 0xff
            var b=if(light>0) 0 else rgb and 0xff

            // Writes keys 2 to 5 together, so the stored colour and white value always come from
            // one snapshot.
            if (r+g+b+light<=0){
                toast("请设置参数")
            }else{
                sceneDevice.controlsMap[2]=ControlFv("R",
                    RgbUtils.colorToValue(r),"",
                    if(light>0) "" else RgbUtils.colorToHex(r))
                sceneDevice.controlsMap[3]=ControlFv("G",
                    RgbUtils.colorToValue(g),""
                    ,if(light>0) "" else RgbUtils.colorToHex(g))
                sceneDevice.controlsMap[4]=ControlFv("B",
                    RgbUtils.colorToValue(b),""
                    ,if(light>0) "" else RgbUtils.colorToHex(b))
                sceneDevice.controlsMap[5]=ControlFv("W灯",
                    light,"","W灯"+light)
            }


        }
    }


    // Skipped when key 11 already holds a control. Brightness goes to key 2 only when above 0; the
    // colour temperature at key 3 is written either way.
    fun checkSwenControl(){
        if(!sceneDevice.controlsMap.containsKey(11)) {
            if(light> 0 ){
                sceneDevice.controlsMap[2] = ControlFv("亮度", light, "", "亮度" + light)
            }else{
                toast("请设置亮度值")
            }
            sceneDevice.controlsMap[3]=ControlFv("色温",temp,"","色温"+temp)
        }
    }


    // Same key 11 guard as the other checks; brightness is stored at key 2 only when positive,
    // otherwise the user is prompted.
    fun checkLightControl(){
        if(!sceneDevice.controlsMap.containsKey(11)) {
            if (light > 0){
                sceneDevice.controlsMap[2] = ControlFv("亮度", light, "", "亮度" + light)
            }else{
                toast("请设置亮度值")
            }
        }
    }

    override fun addViewListener() {
        taskDelay.setOnClickListener(listener)
        colorPick.setOnClickListener(listener)
        lightSet.setOnClickListener(listener)
        speedSet.setOnClickListener(listener)
        addParam.setOnClickListener(listener)
        swenSpeedSet.setOnClickListener(listener)
        swenLightSet.setOnClickListener(listener)
        swenTempSet.setOnClickListener(listener)
        selectOpera.setOnClickListener(listener)
        setPercent.setOnClickListener(listener)
        mLightSet.setOnClickListener(listener)
        mSpeedSet.setOnClickListener(listener)
        setAngle.setOnClickListener(listener)
        setMAngle.setOnClickListener(listener)

        // Row clicks in the task list go to a separate item listener, not the shared one.
        paramConfigListAdapter.recyclerViewItemListener = ParamItemListener(this)
    }

    override fun showInitData() {
        // The !! and the cast throw if the intent has no SceneDevice under "extra".
        sceneDevice=intent.getParcelableExtra<Parcelable>("extra")!! as SceneDevice
        deviceName.setText(sceneDevice.deviceName)
        delayTime.setText(sceneDevice.delayDisplay)
        // Runs last because it needs sceneDevice and may restore values from its controlsMap.
        showConfigView(sceneDevice.deviceId)
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when(tag){
            "params"->{
                // Both lists are cleared here and not in showParamList, which only appends to
                // deviceParams; calling that method again without clearing would duplicate
                // entries.
                paramList.clear()
                deviceParams.clear()
                val paramToken=object:TypeToken<List<ProCategoryParam>>(){}.type
                var param=gson.fromJson<List<ProCategoryParam>>(data,paramToken)
                // A null parse result skips the list update.
                param?.let { showParamList(it)}
            }
        }
    }

    // Nothing happens when the device id has no local record: no panel switch and no parameter
    // request.
    private fun showConfigView(deviceId:Long){
        val deviceEntityDao = DbManager.getDaoSession(this).deviceEntityDao
        HomeDbUtils.getDeviceByDeviceId(deviceEntityDao,deviceId)?.let {
            device=it
            // st is split into decimal digit groups. Example: st 10402 gives type1t 1 and type2t
            // 104-100=4, so "rgbw". st 70127 gives 7 and 1, which matches no branch, so "normal".
            val type1t=device.st/10000
            val type2t=(device.st/100)-(type1t*100)

            if(type1t==1&&type2t==4) {
                type="window"
                showWindowConfig("rgbw")
            }else if(type1t==1&&type2t==2) {
                type="window"
                showWindowConfig("light")
            }
            else if(type1t==1&&type2t==3) {
                type="window"
                showWindowConfig("swen")
            }else if(type1t==2){//窗户类型
                if(type2t==4){//魔幻窗户
                    type="windowMagic"
                    showWindowConfig("windowMagic")
                }else{//普通窗户
                    type="window"
                    showWindowConfig("window")
                }
            }else if(type1t==1&&type2t==1) {
                type="window"
                showWindowConfig("l1")
            }else if(type1t==9&&type2t==1){
                type="window"
                showWindowConfig("point")
            }else if(type1t==9&&type2t==2){
                type="window"
                showWindowConfig("point2")
            }else{
                type="normal"
            }
            // Without a stored user token no request is sent, and the task list stays empty.
            SPUtils.getInstance()?.getString("user_token")?.let {
                enqueueCall(RetrofitUtils.deviceApi.getDeviceParamList(it, ParamReq(device.productId,"task")),"params")
            }
        }
    }

    private fun showParamList(params:List<ProCategoryParam>){
        lampSpeed.clear()
        deviceParams.addAll(params)
        // For these two st codes an extra 15-entry enum parameter is appended. Its item names come
        // from otherConfig parsed as an Int-to-String map. Example: {"3":"A"} names item 3 "A",
        // and the rest fall back to "曲目1", "曲目2" and so on.
        if(device.st==70127||device.st==70129){
            val config=if(!TextUtils.isEmpty(device.otherConfig)){
                val gpsToken=object:TypeToken<HashMap<Int,String>>(){}.type
                gson.fromJson<HashMap<Int,String>>(device.otherConfig,gpsToken)
            }else{
                null
            }
            val items=ArrayList<ParamEnumItem>()
            for (index in 1..15){
                if(config!=null&&config.containsKey(index)){
                    items.add(ParamEnumItem(index,config[index]!!))
                }else{
                    items.add(ParamEnumItem(index,"曲目$index"))
                }
            }
            deviceParams.add(ProCategoryParam(0,"曲目",6,"enum",0,0,true,0,0,"",items))

        }

        // A parameter is shown only if controlsMap has its fn. Enum entries get the saved enumSet
        // copied in; other types get the saved fv, defaulting to 0, and are marked set.
        for (item in deviceParams) {
            if(sceneDevice.controlsMap.containsKey(item.fn)){
                when(item.type){
                    "enum"->{
                        item.enumSet=sceneDevice.controlsMap[item.fn]?.enumSet
                    }
                    else->{
                        item.valueSet=sceneDevice.controlsMap[item.fn]?.fv ?: 0
                        item.set = true
                    }
                }
                paramList.add(item)
            }
            if(item.type=="enum"&&item.name.contains("速度")){
                item.enums?.let { lampSpeed.addAll(it) }
            }
        }
        paramConfigListAdapter.notifyDataSetChanged()

    }

    // Always hides the normal panel, shows the window panel and records the variant. If key 11
    // exists, its display text is shown as the chosen operation. "l1" and "point" have no branch
    // below, so they get only this shared part.
    private fun showWindowConfig(typeOpera:String){
        findViewById<LinearLayout>(R.id.windowView).visibility=View.VISIBLE
        findViewById<LinearLayout>(R.id.normalView).visibility=View.GONE
        this.typeOpera=typeOpera
        sceneDevice.controlsMap[11]?.let {
            findViewById<TextViewPlus>(R.id.operaName).setText(it.display)
        }
        when(typeOpera){
            "window"->{
                sceneDevice.controlsMap[2]?.let {
                    findViewById<LinearLayout>(R.id.setPercent).visibility=View.VISIBLE
                    findViewById<TextViewPlus>(R.id.percentValue).setText(it.enumSet)
                }
            }
            "point2"->{
                findViewById<LinearLayout>(R.id.setAngle).visibility=View.VISIBLE
                sceneDevice.controlsMap[2]?.let {
                    findViewById<TextViewPlus>(R.id.angleValue).setText(it.enumSet)
                }
            }
            "rgbw"->{
                // Restores light first, because the colour step below depends on it.
                sceneDevice.controlsMap[5]?.let {
                    light=it.fv
                    findViewById<TextViewPlus>(R.id.lightValue).setText(it.fv.toString())
                    findViewById<LinearLayout>(R.id.otherParam).visibility=View.VISIBLE

                }
                // The colour swatch is restored only when keys 2, 3 and 4 are all present. It
                // shows white when light is positive, otherwise the colour built from their fv
                // values.
                sceneDevice.controlsMap[2]?.let {r->
                    sceneDevice.controlsMap[3]?.let { g->
                        sceneDevice.controlsMap[4]?.let { b->
                            if(light>0){
                                rgb= Color.WHITE
                            }else{
                                rgb= Color.rgb(r.fv,g.fv,b.fv)
                            }
                            findViewById<View>(R.id.colorSet).setBackgroundColor(rgb)

                        }
                    }
                }
                sceneDevice.controlsMap[6]?.let {
                    findViewById<TextViewPlus>(R.id.speedValue).setText(it.enumSet)
                }
            }
            "swen"->{
                // Restoring light and temp here lets checkSwenControl write back unchanged values
                // if the user edits nothing.
                sceneDevice.controlsMap[2]?.let {
                    findViewById<LinearLayout>(R.id.swenOtherParam).visibility=View.VISIBLE
                    light=it.fv
                    findViewById<TextViewPlus>(R.id.swenLightValue).setText(it.fv.toString())
                }
                sceneDevice.controlsMap[3]?.let {
                    temp=it.fv
                    findViewById<TextViewPlus>(R.id.swenTempValue).setText(it.fv.toString())
                }
                sceneDevice.controlsMap[4]?.let {
                    findViewById<TextViewPlus>(R.id.swenSpeedValue).setText(it.enumSet)
                }
            }
            "light"->{
                sceneDevice.controlsMap[2]?.let {
                    findViewById<LinearLayout>(R.id.lightOtherParam).visibility=View.VISIBLE
                    light=it.fv
                    findViewById<TextViewPlus>(R.id.mLightValue).setText(it.fv.toString())
                }
                sceneDevice.controlsMap[3]?.let {
                    findViewById<TextViewPlus>(R.id.mSpeedValue).setText(it.enumSet)
                }
            }
            "windowMagic"->{
                sceneDevice.controlsMap[2]?.let {
                    findViewById<LinearLayout>(R.id.setPercent).visibility=View.VISIBLE
                    findViewById<TextViewPlus>(R.id.percentValue).setText(it.enumSet)
                }
                sceneDevice.controlsMap[6]?.let {
                    findViewById<LinearLayout>(R.id.setMAngle).visibility=View.VISIBLE
                    findViewById<TextViewPlus>(R.id.angleMValue).setText(it.enumSet)
                }
            }
        }
    }


}
