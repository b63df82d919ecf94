/*
 * Lets the user edit a KnxConfig received through the launching intent and returns the edited
 * object as the activity result. setLayout unpacks the config and fills the address fields and
 * labels. One shared click listener serves the confirm button, the data-type row and the scale
 * row. The dialogs write list positions into knxConfig at once, while the address text is copied
 * in only when the user confirms and the fields pass validation.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.common.ConfigData
import com.ixrario.smart.dev.model.KnxConfig
import com.ixrario.smart.dev.ui.adapter.EnumConfigAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.elvarel.frame.ui.widget.MenuListDialog
import com.elvarel.frame.ui.widget.TextViewPlus
import com.elvarel.frame.utils.CommonUtils

class KnxDeviceConfigActivity : BaseActivity() {

    /**
     * Received under the "extra" intent extra. Its two address arrays are read and written at
     * indices 0 to 2, so each must hold at least three entries.
     */
    private lateinit var knxConfig : KnxConfig;

    /**
     * Assigned only when the config type is not 2, so it stays uninitialized on the value-config
     * path.
     */
    private lateinit var configAdapter : EnumConfigAdapter;

    public override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_knx_device_config);

        // The !! makes setup fail if the caller passed no config under "extra".
        knxConfig = intent.getParcelableExtra("extra")!!;

        setNavTitle(knxConfig.name, true);

        setNavRight("确定", listener);

        findViewById<EditText>(R.id.controlAdr1).setText(knxConfig.controlAddress[0].toString());
        findViewById<EditText>(R.id.controlAdr2).setText(knxConfig.controlAddress[1].toString());
        findViewById<EditText>(R.id.controlAdr3).setText(knxConfig.controlAddress[2].toString());

        findViewById<EditText>(R.id.stateAdr1).setText(knxConfig.backAddress[0].toString());
        findViewById<EditText>(R.id.stateAdr2).setText(knxConfig.backAddress[1].toString());
        findViewById<EditText>(R.id.stateAdr3).setText(knxConfig.backAddress[2].toString());

        // knxType is an index into ConfigData.knxData, the same index that showDataTypeDialog
        // stores.
        findViewById<TextViewPlus>(R.id.dataType).setText(ConfigData.knxData[knxConfig.knxType])

        // Type 2 shows the scale row instead of the enum list. Every other type uses the enum
        // list, which is hidden when knxEnums is empty.
        if (knxConfig.type != 2) {

            configAdapter = EnumConfigAdapter(this, knxConfig.knxEnums);

            findViewById<ListView>(R.id.enumList).adapter = configAdapter;

            findViewById<LinearLayout>(R.id.enumConfig).visibility = if (knxConfig.knxEnums.isEmpty()) View.GONE else View.VISIBLE;
        } else {

            findViewById<LinearLayout>(R.id.valueConfig).visibility = View.VISIBLE;

            findViewById<TextViewPlus>(R.id.scaleValue).setText(ConfigData.scaleData[knxConfig.scale])
        }
    }

    var listener: View.OnClickListener = View.OnClickListener { v ->
        when (v.id) {
            // A branch is chosen by comparing the clicked view's id with the ids of views in this
            // layout.
            findViewById<TextView>(R.id.navRight).id -> { //确定
                CommonUtils.hideSoftInput(this, currentFocus);
                // All three parts of each address must be non-empty before anything is written, so
                // a rejected confirm leaves knxConfig unchanged.
                if (TextUtils.isEmpty(findViewById<EditText>(R.id.controlAdr1).text)
                        || TextUtils.isEmpty(findViewById<EditText>(R.id.controlAdr2).text)
                        || TextUtils.isEmpty(findViewById<EditText>(R.id.controlAdr3).text)) {
                    toast("请填写控制地址");
                    return@OnClickListener;
                }
                if (TextUtils.isEmpty(findViewById<EditText>(R.id.stateAdr1).text)
                        || TextUtils.isEmpty(findViewById<EditText>(R.id.stateAdr2).text)
                        || TextUtils.isEmpty(findViewById<EditText>(R.id.stateAdr3).text)) {
                    toast("请填写状态地址");
                    return@OnClickListener;
                }
                // toInt() throws NumberFormatException for text that is not an integer, such as a
                // number beyond Int range.
                knxConfig.controlAddress[0] = findViewById<EditText>(R.id.controlAdr1).text.toString().toInt();
                knxConfig.controlAddress[1] = findViewById<EditText>(R.id.controlAdr2).text.toString().toInt();
                knxConfig.controlAddress[2] = findViewById<EditText>(R.id.controlAdr3).text.toString().toInt();
                knxConfig.backAddress[0] = findViewById<EditText>(R.id.stateAdr1).text.toString().toInt();
                knxConfig.backAddress[1] = findViewById<EditText>(R.id.stateAdr2).text.toString().toInt();
                knxConfig.backAddress[2] = findViewById<EditText>(R.id.stateAdr3).text.toString().toInt();
                // The same knxConfig instance is returned, also carrying any data type or scale
                // picked earlier in the dialogs.
                val intent = Intent().putExtra("result", knxConfig);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }

            findViewById<RelativeLayout>(R.id.selectType).id -> {
                showDataTypeDialog();
            }

            findViewById<RelativeLayout>(R.id.selectScale).id -> {
                showScaleDialog();
            }
        }
    }

    override fun addViewListener() {
        findViewById<RelativeLayout>(R.id.selectType).setOnClickListener(listener)
        findViewById<RelativeLayout>(R.id.selectScale).setOnClickListener(listener)
    }

    //显示数据类型
    private fun showDataTypeDialog() {
        MenuListDialog<String>(this).setMenuItems(
                ConfigData.knxData, { value, position ->
            findViewById<TextViewPlus>(R.id.dataType).text = value
            // The position is stored, not the label; for example, choosing the third entry sets
            // knxType to 2.
            knxConfig.knxType = position;
        }).show();
    }

    //显示比例
    private fun showScaleDialog() {
        MenuListDialog<String>(this).setMenuItems(
                ConfigData.scaleData, { value, position ->
            findViewById<TextViewPlus>(R.id.scaleValue).text = value
            // The scale is stored as a position in ConfigData.scaleData, which matches the lookup
            // in setLayout.
            knxConfig.scale = position;
        }).show();
    }

}
