/*
 * Receives the province, city and area nodes picked in the area dialog.
 */
package com.ixrario.smart.dev.ui.widget

import com.ixrario.smart.dev.api.response.AreaNode

interface AreaPickListener {
    fun onAreaPick(province: AreaNode, city: AreaNode, area: AreaNode)
}
