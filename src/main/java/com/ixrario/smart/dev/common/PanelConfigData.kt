/*
 * Holds a panel's per-key settings in memory: one map from key index to KeyConfigTask and one map
 * of custom key names. initConfigData fills the maps from stored PanelKeyConfig entries, and the
 * update and set methods edit them. getPanelKeyConfigList and getPanelKeyConfig turn the maps back
 * into PanelKeyConfig objects tagged with home and panel ids. Indices from 16 upward form a second
 * set that takes its names from index minus 16, so key 19 is labelled like key 3. Display text
 * comes from the device JSON or from whether task1 or task2 holds anything besides "[]".
 */
package com.ixrario.smart.dev.common

import android.text.TextUtils
import com.ixrario.smart.dev.api.request.PanelKeyConfig
import com.ixrario.smart.dev.model.KeyConfigTask
import com.ixrario.smart.dev.model.KeyType
import com.ixrario.smart.dev.model.PanelDeviceJson
import com.google.gson.Gson

class PanelConfigData {

    /**
     * Entries are added or replaced here but never removed.
     */
    private var keyClickMap = HashMap<Int, KeyConfigTask>()   //按键操作<key, task>
    /**
     * initConfigData stores names only for indices below 16, and getKeyName maps higher indices
     * down before looking them up.
     */
    var keyNameMap = HashMap<Int, String>()     //按键名称<key, keyName>
    var gson = Gson()

    /**
     * 判断该按键是否已配置
     * @param keyIndex
     * @return
     */
    fun isKeyConfigDone(keyIndex: Int): Boolean {
        if (keyClickMap.containsKey(keyIndex)) {
            val task: KeyConfigTask? = keyClickMap[keyIndex]
            if (task != null) {
                if (!TextUtils.isEmpty(task.deviceJson)) return true
                // A task list serialized as "[]" counts as empty, so a key whose only content is
                // "[]" is not reported as configured.
                if (!TextUtils.isEmpty(task.task1) && "[]" != task.task1) return true
                if (!TextUtils.isEmpty(task.task2) && "[]" != task.task2) return true
            }
        }
        return false
    }

    /**
     * 是否有该按键的操作
     */
    fun isKeyConfig(keyIndex: Int): Boolean {
        return keyClickMap.containsKey(keyIndex)
    }

    /**
     * 获取按键操作
     */
    fun getKeyConfig(keyIndex: Int): KeyConfigTask? {
        return keyClickMap.get(keyIndex)
    }

    /**
     * 设置按键操作
     */
    fun setKeyConfig(keyIndex: Int, task: KeyConfigTask) {
        keyClickMap[keyIndex] = task
    }

    /**
     * 按键8是否已配置任务1
     */
    fun isMonitorConfig(): Boolean {
        if (keyClickMap.containsKey(8)) {
            val task: KeyConfigTask = keyClickMap[8]!!
            // Unlike isKeyConfigDone, any non-empty task1 counts here, including "[]".
            if (!TextUtils.isEmpty(task.task1)) return true
        }
        return false
    }

    fun getConfigTaskDisplay(keyIndex: Int): String? {
        val task = keyClickMap[keyIndex]
        return if (task != null) {
            getConfigTaskDisplay(task)
        } else null
    }

    //界面显示：3001/3002类型已配置任务时显示已设置，其他类型显示设备名称，未配置时为空
    fun getConfigTaskDisplay(config: KeyConfigTask): String {
        // Types 3001 and 3002 are judged by their task lists. Every other type shows the name
        // parsed from deviceJson, and an empty deviceJson displays an empty string.
        if (config.configType !in 3001..3002) {
            return if (!TextUtils.isEmpty(config.deviceJson)) {
                val deviceJson = gson.fromJson(config.deviceJson, PanelDeviceJson::class.java)
                deviceJson.name
            } else ""
        } else {
            if (!TextUtils.isEmpty(config.task1) && "[]" != config.task1) {
                return "已设置"
            }
            if (!TextUtils.isEmpty(config.task2) && "[]" != config.task2) {
                return "已设置"
            }
            return ""
        }
    }

    /**
     * 获取按键名称
     * @param keyIndex  大于等于16时按减去16后的按键取名称
     */
    fun getKeyName(keyIndex: Int): String {
        var keyName = ""
        var key: Int = keyIndex
        // Example: keyIndex 19 becomes 3 and, with no stored name, yields "按键4". Index 9 yields
        // "按键9" because it is not shifted by one.
        if (keyIndex >= 16) {
            key = keyIndex - 16
        }
        if (TextUtils.isEmpty(keyNameMap[key]))
            keyName = "按键" + if (key == 9) key else key + 1
        else
            keyName = keyNameMap[key]!!
        return keyName
    }

    /**
     * 按键数据
     */
    fun getPanelKeyConfigList(homeId: Long, panelId: Long): ArrayList<PanelKeyConfig> {
        val list = ArrayList<PanelKeyConfig>()
        // Each map entry becomes one PanelKeyConfig, in HashMap iteration order rather than key
        // order, and an empty map gives an empty list.
        for (key in keyClickMap.keys) {
            val value = keyClickMap[key]!!
            val config = PanelKeyConfig(
                homeId,
                panelId,
                key,
                getKeyName(key),
                value.typeValue,
                value.typeName,
                value.configType,
                value.deviceJson,
                value.deviceCmd,
                value.task1,
                value.task2,
                value.task1Cmd,
                value.task2Cmd
            )
            list.add(config)
        }
        return list
    }

    /**
     * 获取某一个按键的设置
     * @param keyIndex  同时取 keyIndex 与 keyIndex+16 的设置
     */
    fun getPanelKeyConfig(
        homeId: Long,
        panelId: Long,
        keyIndex: Int
    ): ArrayList<PanelKeyConfig> {
        val list = ArrayList<PanelKeyConfig>()
        var key = keyIndex

        if (keyClickMap.containsKey(key)) {
            val value = keyClickMap[key]!!
            val config = PanelKeyConfig(
                homeId,
                panelId,
                key,
                getKeyName(key),
                value.typeValue,
                value.typeName,
                value.configType,
                value.deviceJson,
                value.deviceCmd,
                value.task1,
                value.task2,
                value.task1Cmd,
                value.task2Cmd
            )
            list.add(config)
        }
        // The companion entry at keyIndex + 16 is named after keyIndex itself, so both entries
        // carry the same key name. The list holds zero, one or two items.
        key = keyIndex + 16
        if (keyClickMap.containsKey(key)) {
            val value = keyClickMap[key]!!
            val config = PanelKeyConfig(
                homeId,
                panelId,
                key,
                getKeyName(keyIndex),
                value.typeValue,
                value.typeName,
                value.configType,
                value.deviceJson,
                value.deviceCmd,
                value.task1,
                value.task2,
                value.task1Cmd,
                value.task2Cmd
            )
            list.add(config)
        }
        return list
    }

    /**
     * 更新按键的操作类型，按键不存在时新建
     * @param keyIndex
     */
    fun updateKeyIndexType(keyIndex: Int, type: KeyType) {
        if (keyClickMap.containsKey(keyIndex)) {
            val keyConfig = keyClickMap[keyIndex]
            if (keyConfig != null) {
                // Integer division groups types by thousands, e.g. 2005 gives 2 and 3001 gives 3.
                val oldConfigType = keyConfig.configType / 1000
                val newConfigType = type.configType / 1000
                // Device information is cleared only when both the old and new types are below
                // 3000. If either is 3000 or above, deviceJson and deviceCmd are kept.
                if (oldConfigType < 3 && newConfigType < 3) {
                    //新旧类型都小于3000时，清空之前设置的设备信息
                    keyConfig.deviceJson = ""
                    keyConfig.deviceCmd = ""
                }
                keyConfig.typeValue = type.typeValue
                keyConfig.typeName = type.typeName
                keyConfig.configType = type.configType
            }
        } else {
            // A new key gets the default name "按键" + (keyIndex + 1), for example "按键5" for index
            // 4, and empty device and task fields.
            val config = KeyConfigTask(
                type.typeValue,
                type.typeName,
                type.configType,
                "按键" + (keyIndex + 1),
                "",
                "",
                "",
                "",
                "",
                ""
            )
            keyClickMap[keyIndex] = config
        }
    }

    /**
     * 更新按键名称
     */
    fun updateKeyName(keyIndex: Int, name: String) {
        keyNameMap[keyIndex] = name
    }

    fun initConfigData(date: ArrayList<PanelKeyConfig>) {
        for (config in date) {
            // Each entry overwrites any existing entry with the same keyIndex, and keys absent
            // from the input stay as they were.
            keyClickMap[config.keyIndex] = KeyConfigTask(
                config.type,
                config.typeName,
                config.configType,
                config.keyName,
                config.deviceJson,
                config.deviceCmd,
                config.task1Json,
                config.task2Json,
                config.task1Cmd,
                config.task2Cmd
            )
            // Names are kept only for the first set of keys, since getKeyName folds indices of 16
            // and above onto these.
            if (config.keyIndex < 16 && !TextUtils.isEmpty(config.keyName)) {
                keyNameMap[config.keyIndex] = config.keyName!!
            }
        }
    }

}
