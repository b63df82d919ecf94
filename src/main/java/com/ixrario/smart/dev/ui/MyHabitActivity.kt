/*
 * Shows the habit menu and sends each tile tap to its screen. Five tiles open HabitSetActivity
 * with their own HabitConfig under the "extra" key, the siji tile opens SeasonsActivity, and the
 * jielv tile does nothing. One shared click listener picks the branch by view id, and
 * addViewListener attaches it to every tile.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.model.HabitConfig
import com.ixrario.smart.dev.ui.base.BaseActivity
import kotlinx.android.synthetic.main.activity_my_habit.*

class  MyHabitActivity: BaseActivity() {
    /**
     * 初始化布局
     */
    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_my_habit)
        setNavTitle("习惯",true)
    }

    // To add a tile, it needs both a branch here and a setOnClickListener call in addViewListener.
    // Without the call, the tile never reacts. Without the branch, its taps are ignored.
    private var listener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                // putExtra with an object requires HabitConfig to be Parcelable or Serializable.
                // Its constructor arguments are positional, so each tile's values must follow the
                // order HabitConfig declares.
                wendu.id -> {
                    //温度习惯
                    startActivity(Intent(this@MyHabitActivity, HabitSetActivity::class.java)
                            .putExtra(
                                    "extra", HabitConfig(
                                    "温度", 10, 35, 1, "℃", 26, 24,
                                    R.drawable.temp_cover
                            )
                            )
                    )

                }
                shidu.id -> {
                    //湿度习惯
                    startActivity(Intent(this@MyHabitActivity, HabitSetActivity::class.java)
                            .putExtra(
                                    "extra", HabitConfig (
                                    "湿度", 0, 100, 5, "%", 40, 30,
                                    R.drawable.wet_cover
                            )
                            )
                    )
                }
                pm25.id -> {
                    //PM2.5习惯
                    startActivity(Intent(this@MyHabitActivity, HabitSetActivity::class.java)
                            .putExtra(
                                    "extra", HabitConfig(
                                    "PM2.5", 0, 250, 5, "μg/m³", 45, 35,
                                    R.drawable.habit_pm25_cover
                            )
                            )
                    )
                }
                zhaodu.id -> {
                    //照度习惯
                    startActivity(Intent(this@MyHabitActivity, HabitSetActivity::class.java)
                            .putExtra(
                                    "extra", HabitConfig(
                                    "照度", 0, 1000, 50, "Lux", 300,200,
                                    R.drawable.habit_zhaodu_cover
                            )
                            )
                    )
                }
                gps.id -> {
                    //定位习惯
                    startActivity(Intent(this@MyHabitActivity, HabitSetActivity::class.java)
                            .putExtra(
                                    "extra", HabitConfig(
                                    "GPS", 0, 2000, 100, "m", 800,500,
                                    R.drawable.habit_gps_cover
                            )
                            )
                    )
                }
                jielv.id -> {
                    //节律习惯：不跳转
                }
                // Unlike the other tiles, this launch carries no extras.
                siji.id -> {
                    //四季场景
                    startActivity(Intent(this@MyHabitActivity, SeasonsActivity::class.java))
                }
            }
        }
    }

    /**
     * 添加监听
     */
    override fun addViewListener() {
        wendu.setOnClickListener(listener)
        shidu.setOnClickListener(listener)
        pm25.setOnClickListener(listener)
        zhaodu.setOnClickListener(listener)
        gps.setOnClickListener(listener)
        jielv.setOnClickListener(listener)
        siji.setOnClickListener(listener)
    }
}
