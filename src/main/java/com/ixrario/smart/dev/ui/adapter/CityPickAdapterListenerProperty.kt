/*
 * Gives read and write access to one CityPickAdapter's recyclerViewItemListener as a bound mutable
 * property reference with no arguments. get returns that adapter's current listener, and set casts
 * the value and assigns it.
 */
package com.ixrario.smart.dev.ui.adapter

import com.ixrario.smart.dev.api.response.CityInfo
import com.elvarel.frame.listener.RecyclerViewItemListener

import kotlin.jvm.internal.MutablePropertyReference0Impl

/* synthetic */ internal class CityPickAdapterListenerProperty(adapter: com.ixrario.smart.dev.ui.adapter.CityPickAdapter) : kotlin.jvm.internal.MutablePropertyReference0Impl(adapter, CityPickAdapter::class.java, "recyclerViewItemListener", "getRecyclerViewItemListener()Lcom/elvarel/frame/listener/RecyclerViewItemListener;", 0) {
    /**
     * Reading before a listener is assigned throws UninitializedPropertyAccessException, because
     * the property is lateinit.
     */
    override fun get(): Any? {
        return (receiver as CityPickAdapter).recyclerViewItemListener
    }

    /**
     * The cast checks only for RecyclerViewItemListener. The CityInfo type argument is erased, so
     * a mismatch there is not caught here.
     */
    @Suppress("UNCHECKED_CAST")
    override fun set(value: Any?) {
        (receiver as CityPickAdapter).recyclerViewItemListener = (value as RecyclerViewItemListener<CityInfo>)
    }
}
