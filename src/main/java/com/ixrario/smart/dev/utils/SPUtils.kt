/*
 * Stores and reads app settings in one private SharedPreferences file through a single lazily
 * built instance. Typed setters write through one shared Editor and commit synchronously, while
 * getters read directly from the preferences with defaults of zero, false or an empty string.
 * Objects are saved as Gson JSON strings and parsed back by class or by reflective Type.
 */
package com.ixrario.smart.dev.utils

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.ixrario.smart.dev.MyApplication
import com.google.gson.Gson
import java.lang.reflect.Type

class SPUtils private constructor(context: Context) {

    private val preferences: SharedPreferences = getSharedPreferences(context, "smartGT")
    /**
     * One Editor is reused for every write, and each commit flushes that call's change before it
     * returns.
     */
    private val editor: SharedPreferences.Editor = preferences.edit()

    private fun getSharedPreferences(context: Context, fileName: String): SharedPreferences {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
    }

    fun setJsonInfo(key: String?, o: Any?) {
        // A null object removes the key instead of storing JSON for null.
        if (o != null)
            editor.putString(key, Gson().toJson(o)).commit()
        else
            editor.remove(key).commit()
    }

    fun <T> getJsonInfo(key: String?, classOfT: Class<T>?): T? {
        val json = preferences.getString(key, "")
        // A missing or empty value returns null without calling Gson; otherwise Gson parses the
        // string and throws if it does not fit classOfT.
        return if (!TextUtils.isEmpty(json)) Gson().fromJson(json, classOfT) else null
    }

    /**
     * Takes a Type, such as one from a Gson TypeToken, so that generic collections keep their
     * element type when parsed.
     */
    fun <T> getJsonInfo(key: String?, type: Type?): T? {
        val json = preferences.getString(key, "")
        return if (!TextUtils.isEmpty(json)) Gson().fromJson<T>(json, type) else null
    }

    fun setInt(key: String?, value: Int) {
        editor.putInt(key, value).commit()
    }

    fun getInt(key: String?): Int {
        return getInt(key, 0)
    }

    private fun getInt(key: String?, def: Int): Int {
        return preferences.getInt(key, def)
    }

    fun setLong(key: String?, value: Long) {
        editor.putLong(key, value).commit()
    }

    fun getLong(key: String?): Long {
        return getLong(key, 0)
    }

    private fun getLong(key: String?, def: Long): Long {
        return preferences.getLong(key, def)
    }


    fun setFloat(key: String?, value: Float) {
        editor.putFloat(key, value).commit()
    }

    fun getFloat(key: String?): Float {
        return getFloat(key, 0f)
    }

    private fun getFloat(key: String?, def: Float): Float {
        return preferences.getFloat(key, def)
    }

    fun setString(key: String?, value: String?) {
        editor.putString(key, value).commit()
    }

    /**
     * An absent key returns an empty string, so callers cannot tell it apart from a stored empty
     * string.
     */
    fun getString(key: String?): String? {
        return getString(key, "")
    }

    private fun getString(key: String?, def: String?): String? {
        return preferences.getString(key, def)
    }

    fun setBoolean(key: String?, value: Boolean) {
        editor.putBoolean(key, value).commit()
    }

    fun getBoolean(key: String?): Boolean {
        return getBoolean(key, false)
    }

    private fun getBoolean(key: String?, value: Boolean): Boolean {
        return preferences.getBoolean(key, value)
    }


    fun removeKey(key: String?) {
        editor.remove(key).commit()
    }
    /**
     * Tells a missing key apart from one holding the default value, which the typed getters cannot
     * do.
     */
    fun containsKey(key: String?):Boolean {
        return preferences.contains(key)
    }

    companion object {
        /**
         * Built once, on first use, from MyApplication.instance. Readable as SPUtils.instance or
         * SPUtils.getInstance(); the JvmName keeps the getter from clashing with getInstance().
         */
        @get:JvmName("instanceValue")
        val instance: SPUtils by lazy { SPUtils(MyApplication.instance) }

        fun getInstance(): SPUtils {
            return instance
        }
    }

}
