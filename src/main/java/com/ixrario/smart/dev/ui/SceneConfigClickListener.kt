/*
 * Routes clicks on PanelSceneConfigActivity's scene-configuration screen to the matching action:
 * returning the configured device, or opening a delay, colour, value or menu dialog. All state
 * lives on the activity. sceneDevice.controlsMap holds the chosen controls keyed by small integer
 * slots, and fields such as light, temp, rgb and lampSpeed seed the dialogs. Most dialogs get
 * listeners built by the activity with this listener passed in. The colour-temperature and speed
 * pickers write their results here directly. The navRight button ends the flow by handing
 * sceneDevice back to the caller.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.ParamEnumItem
import com.ixrario.smart.dev.api.response.ProCategoryParam
import com.ixrario.smart.dev.model.ControlFv
import com.ixrario.smart.dev.ui.widget.ColorPickDialog
import com.ixrario.smart.dev.ui.widget.DelaySetDialog
import com.ixrario.smart.dev.ui.widget.ValueSetDialog
import com.ixrario.smart.dev.ui.widget.ValueSetListener
import com.elvarel.frame.ui.widget.MenuListDialog
import com.elvarel.frame.ui.widget.TextViewPlus

/**
 * Keeps the activity so every branch can read its fields and look up its views by id.
 */
class SceneConfigClickListener(val activity: PanelSceneConfigActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // Each branch compares the tapped view's id with the id of a view found in the activity
        // layout; the first match wins, and a view matching none does nothing.
        if (v.id == activity.findViewById<TextView>(R.id.navRight).id) {
            // Only the "window" type is checked before confirming; any other type returns
            // sceneDevice without a check.
            when (activity.type) {
                "window" -> {
                    // Runs the activity's check for the current operation kind; other kinds go
                    // straight to the emptiness test.
                    when (activity.typeOpera) {
                        "rgbw" -> activity.checkRgbwControl()
                        "light" -> activity.checkLightControl()
                        "swen" -> activity.checkSwenControl()
                    }
                    // With no control set, the screen stays open and shows a prompt instead of
                    // returning an empty device.
                    if (activity.sceneDevice.controlsMap.isEmpty()) {
                        activity.toast("请设置参数")
                        return
                    }
                }
            }
            // The caller receives sceneDevice under the "result" key with RESULT_OK, and only then
            // is the screen closed.
            val resultData = Intent()
            resultData.putExtra("result", activity.sceneDevice)
            activity.setResult(Activity.RESULT_OK, resultData)
            activity.finish()

        } else if (v.id == activity.findViewById<RelativeLayout>(R.id.taskDelay).id) {
            DelaySetDialog(activity, activity.delaySetListener(this)).show()

        } else if (v.id == activity.findViewById<LinearLayout>(R.id.colorPick).id) {
            ColorPickDialog(activity, activity.rgb, activity.colorPickListener(this)).show()

        } else if (v.id == activity.findViewById<LinearLayout>(R.id.lightSet).id) {
            // White light uses the range 0 to 200 in steps of 1 and opens at the activity's
            // current light value.
            ValueSetDialog(activity, ValueSetDialog.ValueParam("白灯",
                    0, 200, activity.light, 1), activity.lightValueListener(this)).show()

        } else if (v.id == activity.findViewById<LinearLayout>(R.id.swenLightSet).id) {
            // Brightness uses the range 1 to 100, seeded from the same light field as the
            // white-light dialog.
            ValueSetDialog(activity, ValueSetDialog.ValueParam("亮度",
                    1, 100, activity.light, 1), activity.swenLightValueListener(this)).show()
        } else if (v.id == activity.findViewById<LinearLayout>(R.id.mLightSet).id) {
            ValueSetDialog(activity, ValueSetDialog.ValueParam("亮度",
                    1, 100, activity.light, 1), activity.mLightValueListener(this)).show()
        } else if (v.id == activity.findViewById<LinearLayout>(R.id.swenTempSet).id) {
            // Colour temperature uses the range 0 to 200. This listener only stores activity.temp
            // and updates the label; it does not touch controlsMap.
            ValueSetDialog(activity, ValueSetDialog.ValueParam("色温", 0,
                    200, activity.temp, 1), object : ValueSetListener {
                override fun onValueSet(fv: Int) {
                    activity.temp = fv
                    activity.findViewById<TextViewPlus>(R.id.swenTempValue).text = fv.toString()
                }
            }).show()
        } else if (v.id == activity.findViewById<LinearLayout>(R.id.swenSpeedSet).id) {
            // The chosen speed replaces whatever is in slot 4. The item's value serves as both
            // display strings of the ControlFv.
            MenuListDialog<ParamEnumItem>(activity)
                    .setMenuItems(activity.lampSpeed, object : MenuListDialog.OnMenuItemClickedListener<ParamEnumItem> {
                        override fun menuItemClicked(item: ParamEnumItem, pos: Int) {
                            activity.sceneDevice.controlsMap[4] = ControlFv("速度", item.fv, item.value, item.value)
                            activity.findViewById<TextViewPlus>(R.id.swenSpeedValue).text = item.value
                        }
                    }).show()

        } else if (v.id == activity.findViewById<LinearLayout>(R.id.speedSet).id) {
            // Same speed menu as above, but the result goes into slot 6 and the speedValue label.
            MenuListDialog<ParamEnumItem>(activity)
                    .setMenuItems(activity.lampSpeed, object : MenuListDialog.OnMenuItemClickedListener<ParamEnumItem> {
                        override fun menuItemClicked(item: ParamEnumItem, pos: Int) {
                            activity.sceneDevice.controlsMap[6] = ControlFv("速度", item.fv, item.value, item.value)
                            activity.findViewById<TextViewPlus>(R.id.speedValue).text = item.value
                        }
                    }).show()

        } else if (v.id == activity.findViewById<LinearLayout>(R.id.mSpeedSet).id) {
            // Same speed menu again, writing slot 3 and the mSpeedValue label.
            MenuListDialog<ParamEnumItem>(activity)
                    .setMenuItems(activity.lampSpeed, object : MenuListDialog.OnMenuItemClickedListener<ParamEnumItem> {
                        override fun menuItemClicked(item: ParamEnumItem, pos: Int) {
                            activity.sceneDevice.controlsMap[3] = ControlFv("速度", item.fv, item.value, item.value)
                            activity.findViewById<TextViewPlus>(R.id.mSpeedValue).text = item.value
                        }
                    }).show()

        } else if (v.id == activity.findViewById<ImageButton>(R.id.addParam).id) {
            // An empty parameter list shows an error toast instead of opening an empty menu.
            if (activity.deviceParams.isNotEmpty()) {
                MenuListDialog<ProCategoryParam>(activity)
                        .setMenuItems(activity.deviceParams, activity.deviceParamListener(this)).show()
            } else
                activity.toast("设备参数错误")

        } else if (v.id == activity.findViewById<LinearLayout>(R.id.selectOpera).id) {
            // "light" and "rgbw" share lamp4Menus, and "window" and "windowMagic" share
            // windowOperaMenus. Any unlisted kind falls back to lamp1Menus.
            val menuItems = when (activity.typeOpera) {
                "light" -> activity.lamp4Menus
                "point" -> activity.pointOperaMenus
                "window" -> activity.windowOperaMenus
                "windowMagic" -> activity.windowOperaMenus
                "rgbw" -> activity.lamp4Menus
                "swen" -> activity.lamp3Menus
                else -> activity.lamp1Menus
            }
            MenuListDialog<ParamEnumItem>(activity)
                    .setMenuItems(menuItems, activity.selectOperaListener(this))
                    .show()

        } else if (v.id == activity.findViewById<LinearLayout>(R.id.setPercent).id) {
            // The dialog opens at slot 2's current fv, or at 0 when unset. For example, a stored
            // fv of 40 opens the dialog at 40.
            val fv = activity.sceneDevice.controlsMap[2]?.fv ?: 0
            ValueSetDialog(activity, ValueSetDialog.ValueParam("开合比例",
                    0, 100, fv, 1), activity.percentListener(this)).show()

        } else if (v.id == activity.findViewById<LinearLayout>(R.id.setAngle).id) {
            // Angle uses the range 0 to 180 in steps of 5. It is seeded from slot 2, the same slot
            // the percent dialog reads.
            ValueSetDialog(activity, ValueSetDialog.ValueParam("角度",
                    0, 180, activity.sceneDevice.controlsMap[2]?.fv ?: 0, 5), activity.angleListener(this)).show()

        } else if (v.id == activity.findViewById<LinearLayout>(R.id.setMAngle).id) {
            // Seeded from slot 6, the slot the speedSet menu also writes, with the range 0 to 100
            // in steps of 1.
            val fv = activity.sceneDevice.controlsMap[6]?.fv ?: 0
            ValueSetDialog(activity, ValueSetDialog.ValueParam("角度",
                    0, 100, fv, 1), activity.mAngleListener(this)).show()
        }
    }
}
