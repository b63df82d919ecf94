/*
 * Exposes a list of AreaNode values to a picker wheel by count, position and lookup; indexOf
 * returns -1 for a node not in the list.
 */
package com.ixrario.smart.dev.ui.widget

import com.bigkoo.pickerview.adapter.WheelAdapter
import com.ixrario.smart.dev.api.response.AreaNode

class AreaWheelAdapter(var areaData: List<AreaNode>) : WheelAdapter<AreaNode> {
    override fun getItemsCount(): Int {
        return areaData.size
    }

    override fun getItem(index: Int): AreaNode {
        return areaData[index]
    }

    override fun indexOf(o: AreaNode): Int {
        return areaData.indexOf(o)
    }
}
