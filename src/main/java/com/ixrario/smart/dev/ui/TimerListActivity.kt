/*
 * Shows a list of timers passed in by the caller under the "extra" key, lets the user add, edit or
 * delete entries, and returns the whole list under "result" when the nav-right button is pressed.
 * Adding and editing both open TimerSetActivity for a result, and onActivityResult uses the
 * request code to decide whether to append a new item or replace the one at editPosition. The list
 * is shared by reference with TimerListAdapter, so every change to it is followed by
 * notifyDataSetChanged. The loading view switches between state 2 when the list is empty and state
 * 3 when it is not.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.model.TimerItem
import com.ixrario.smart.dev.ui.adapter.TimerListAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.listener.RecyclerViewItemListener
import com.elvarel.frame.ui.widget.ConfirmDialog
import com.elvarel.frame.ui.widget.LoadingView
import com.elvarel.frame.ui.widget.SlideRecyclerView
import com.elvarel.frame.utils.CommonUtils

/**
 * 定时列表
 */
class TimerListActivity : BaseActivity() {

    /**
     * This is the same list instance the adapter holds, so adding, removing or replacing an item
     * here must be followed by notifyDataSetChanged to refresh the rows.
     */
    private lateinit var timerData: ArrayList<TimerItem>

    private lateinit var timerListAdapter: TimerListAdapter

    /**
     * Request codes that let onActivityResult tell a newly added timer apart from an edited one.
     */
    private val addTimer = 0x01

    private val editTimer = 0x02

    /**
     * Index of the row opened for editing; onItemClick sets it and the edit result reads it. It
     * stays -1 until an item is clicked.
     */
    private var editPosition: Int = -1

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_slide_recycler)
        setNavTitle("定时", true)
        setNavIcon(R.mipmap.ic_add_nav, listener)
        setNavRight("确定", listener)

        // The launcher must supply a parcelable ArrayList under "extra"; if it is missing, !!
        // throws and the screen fails to open.
        val param = intent.getParcelableArrayListExtra<TimerItem>("extra")!!

        timerData = param
        timerListAdapter = TimerListAdapter(this, timerData)
        findViewById<SlideRecyclerView>(R.id.slideRecycler).adapter = timerListAdapter
        findViewById<SlideRecyclerView>(R.id.slideRecycler).layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        // State 2 is chosen for an empty list and 3 otherwise; deletes and adds set these same
        // values again later.
        findViewById<LoadingView>(R.id.loadingView).setLoadingState(if (timerData.isNullOrEmpty()) 2 else 3)
    }

    override fun addViewListener() {
        timerListAdapter.recyclerViewItemListener = (object : RecyclerViewItemListener<TimerItem> {
            override fun onItemClick(position: Int, value: TimerItem) {
                editPosition = position
                startActivityForResult(
                    Intent(
                        this@TimerListActivity,
                        TimerSetActivity::class.java
                    ).putExtra("extra", value), editTimer
                )
            }

            override fun onItemMenuClick(tag: String, position: Int, value: TimerItem) {
                when (tag) {
                    "delete" -> {
                        removeTimer(position)
                    }
                    else -> {
                    }
                }
            }
        })
    }

    /**
     * The nav icon and the nav-right button share this handler. It hides the soft keyboard first,
     * then dispatches on the clicked view's id.
     */
    private var listener = View.OnClickListener {
        CommonUtils.hideSoftInput(this, currentFocus)
        when (it.id) {
            findViewById<ImageButton>(R.id.navIcon).id -> {
                // The intent carries no extra, so the returned timer comes back with the add
                // request code and is appended.
                startActivityForResult(
                    Intent(this@TimerListActivity, TimerSetActivity::class.java),
                    addTimer
                )
            }
            findViewById<TextView>(R.id.navRight).id -> {
                val intent = Intent()
                // The current list, including additions, edits and deletions made on this screen,
                // goes back to the caller.
                intent.putExtra("result", timerData)
                this.setResult(RESULT_OK, intent)
                finish()
            }
        }
    }

    /**
     * The item is removed only after the dialog is confirmed. The position is captured when the
     * menu is clicked.
     */
    private fun removeTimer(position: Int) {
        // 询问是否删除当前定时
        ConfirmDialog(this, "是否删除该定时？", object : DialogConfirmListener {
            override fun onDialogConfirm(result: Boolean, value: Any?) {
                if (result) {
                    timerData.removeAt(position)
                    // The state changes only when the last item is removed; otherwise it stays at
                    // 3.
                    if (timerData.isEmpty()) {
                        findViewById<LoadingView>(R.id.loadingView).setLoadingState(2)
                    }
                    timerListAdapter.notifyDataSetChanged()
                }
            }

        }).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled result falls straight through to super and leaves the list unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == addTimer) {
                if (data != null) {
                    val result = data.getParcelableExtra<TimerItem>("result")
                    if (result != null) {
                        timerData.add(result)
                        findViewById<LoadingView>(R.id.loadingView).setLoadingState(3)
                        timerListAdapter.notifyDataSetChanged()
                    }
                }
            } else if (requestCode == editTimer) {
                if (data != null) {
                    val result = data.getParcelableExtra<TimerItem>("result")
                    if (result != null) {
                        // Removing and then inserting at the same index replaces the item in
                        // place. For example, editing row 2 of 4 still leaves 4 items, with the
                        // new timer at index 2.
                        timerData.removeAt(editPosition)
                        timerData.add(editPosition, result)
                        timerListAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
