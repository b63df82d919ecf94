/*
 * Bottom-anchored dialog with three linked wheels for province, city and area, built from a tree
 * of AreaNode values, that reports the three selected nodes on confirm. Changing the province
 * rebuilds the city and area wheels from that province's first city. Changing the city rebuilds
 * only the area wheel. Both reset the lower wheels to their first item, and cancel closes without
 * calling the listener.
 */
package com.ixrario.smart.dev.ui.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button

import com.bigkoo.pickerview.lib.WheelView
import com.bigkoo.pickerview.listener.OnItemSelectedListener
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.AreaNode
import com.elvarel.frame.utils.CommonUtils

class AreaPickDialog(
    context: Context,
    areaData: ArrayList<AreaNode>,
    areaPickListener: AreaPickListener,
) : Dialog(context, R.style.menu_dialog_style) {

    /**
     * Only the confirm button reaches the listener, with the node at each wheel's current index;
     * cancel matches no branch of the when.
     */
    private val onClickListener = View.OnClickListener { view ->
        when (view.id) {
            findViewById<Button>(R.id.confirmSure).id -> {
                areaPickListener.onAreaPick(
                    findViewById<WheelView>(R.id.provinces)
                        .adapter.getItem(findViewById<WheelView>(R.id.provinces).currentItem) as AreaNode,
                    findViewById<WheelView>(R.id.cities)
                        .adapter.getItem(findViewById<WheelView>(R.id.cities).currentItem) as AreaNode,
                    findViewById<WheelView>(R.id.areas)
                        .adapter.getItem(findViewById<WheelView>(R.id.areas).currentItem) as AreaNode
                )
            }
        }
        // Runs for both buttons, so either one closes the dialog.
        dismiss()
    }

    //省切换
    private val onItemSelectedListener = OnItemSelectedListener { index ->
        val item1 = findViewById<WheelView>(R.id.provinces)
            .adapter.getItem(index) as AreaNode
        // Needs the chosen province to have at least one city, because that first city's children
        // fill the area wheel.
        findViewById<WheelView>(R.id.cities).adapter = AreaWheelAdapter(item1.children)
        findViewById<WheelView>(R.id.areas).adapter =
            AreaWheelAdapter(item1.children[0].children)
        // Both lower wheels go back to index 0, so a confirm right after a province change returns
        // its first city and that city's first area.
        findViewById<WheelView>(R.id.cities).currentItem = 0
        findViewById<WheelView>(R.id.areas).currentItem = 0
    }

    //市切换
    private val onCitySelectedListener = OnItemSelectedListener { index ->
        val item1 = findViewById<WheelView>(R.id.cities)
            .adapter.getItem(index) as AreaNode
        findViewById<WheelView>(R.id.areas).adapter = AreaWheelAdapter(item1.children)
        findViewById<WheelView>(R.id.areas).currentItem = 0
    }

    init {
        setContentView(R.layout.dialog_area_pick)
        val dialogWindow = window!!
        dialogWindow.setGravity(Gravity.BOTTOM)
        val lp = dialogWindow.attributes
        lp.width = (CommonUtils.getDisplayMetrics(context).widthPixels * 0.9).toInt()
        dialogWindow.attributes = lp
        findViewById<WheelView>(R.id.provinces).isCyclic = false
        findViewById<WheelView>(R.id.cities).isCyclic = false
        findViewById<WheelView>(R.id.areas).isCyclic = false
        findViewById<WheelView>(R.id.provinces).adapter = AreaWheelAdapter(areaData)
        findViewById<WheelView>(R.id.provinces).setOnItemSelectedListener(onItemSelectedListener)
        findViewById<WheelView>(R.id.provinces).currentItem = 0
        // The first lists come from the first province and its first city, so areaData and those
        // first children lists must not be empty.
        findViewById<WheelView>(R.id.cities).adapter = AreaWheelAdapter(areaData[0].children)
        findViewById<WheelView>(R.id.cities).setOnItemSelectedListener(onCitySelectedListener)
        findViewById<WheelView>(R.id.areas).adapter =
            AreaWheelAdapter(areaData[0].children[0].children)

        findViewById<Button>(R.id.confirmSure).setOnClickListener(onClickListener)
        findViewById<Button>(R.id.confirmCancel).setOnClickListener(onClickListener)
    }
}
