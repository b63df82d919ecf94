/*
 * Shows the rooms of one floor of the saved home as a three-column grid that the user can drag to
 * reorder or tap to open. The floor id arrives as the "node" argument set by newInstance, and the
 * home comes from the JSON stored under "home_info". onViewCreated wires the adapter, drag helper
 * and listener once, and onResume reloads the rooms from the database each time. The adapter holds
 * homeRooms itself, so showRoomList refills that same list rather than replacing it. A drag saves
 * the new order on a background thread.
 */
package com.ixrario.smart.dev.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.ui.RoomSetActivity
import com.ixrario.smart.dev.ui.adapter.RoomRecyclerAdapter
import com.ixrario.smart.dev.ui.base.BaseFragment
import com.ixrario.smart.dev.ui.widget.ItemCallback
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.elvarel.frame.listener.RecyclerViewItemListener
import kotlinx.android.synthetic.main.fragment_floor_pager.*
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class FloorPagerFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_floor_pager, container, false)
    }

    private var node: Long = 0
    private lateinit var home: HomeBean

    private lateinit var roomDao: RoomEntityDao
    /**
     * Runs the sort-order writes so the database work happens off the main thread.
     */
    val cachedThreadPool: ExecutorService = Executors.newCachedThreadPool()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = arguments
        // A missing key yields 0, but with no arguments at all the !! throws, so the fragment must
        // be built through newInstance.
        node = (if (args != null) {
            args.getLong("node", 0)
        } else {
            null
        })!!
        // Throws if no home has been stored under "home_info", because of the !!.
        home = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!
        roomDao = DbManager.getDaoSession(requireContext()).roomEntityDao

        // The adapter shares homeRooms, so later in-place changes to that list show once the
        // adapter is notified.
        roomAdapter = RoomRecyclerAdapter(requireContext(), homeRooms)
        roomList.adapter = roomAdapter
        roomList.layoutManager = GridLayoutManager(context, 3)
        val callback = ItemCallback(roomAdapter)
        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(roomList)
        roomAdapter.recyclerViewItemListener = object : RecyclerViewItemListener<com.ixrario.smart.db.entity.RoomEntity> {
            override fun onItemMove(data: ArrayList<com.ixrario.smart.db.entity.RoomEntity>) {
                // Persist the new order in the background after a drag
                cachedThreadPool.submit(object : Runnable {
                    override fun run() {
                        // Each room's sortIndex becomes its position; with three rooms, dragging
                        // the last to the front gives it 0 and shifts the others to 1 and 2.
                        for (i in 0 until data.size) {
                            data[i].sortIndex = i
                        }
                        // Writes every reordered room in one transaction.
                        roomDao.updateInTx(data);
                    }
                })
            }

            override fun onItemClick(i: Int, value: com.ixrario.smart.db.entity.RoomEntity) {
                // Passes only the room id, under the key "extra".
                startActivity(Intent(requireContext(), RoomSetActivity::class.java)
                        .putExtra("extra", value.id))
            }

        }
    }

    private var homeRooms = ArrayList<RoomEntity>()
    override fun onResume() {
        super.onResume()
        // Runs on every resume, including a return from RoomSetActivity, so the grid reflects the
        // current database.
        showRoomList()
    }

    private lateinit var roomAdapter: RoomRecyclerAdapter

    private fun showRoomList() {
        homeRooms.clear()
        homeRooms.addAll(HomeDbUtils.getFloorRooms(roomDao, home.homeId, node))
        roomAdapter.notifyDataSetChanged()
        // Loading state 2 is shown for a floor with no rooms, and 3 otherwise.
        loadingView.setLoadingState(if (homeRooms.isNullOrEmpty()) 2 else 3)
    }

    companion object {


        @JvmStatic
        fun newInstance(node: Long): FloorPagerFragment {
            val fragment = FloorPagerFragment()
            val args = Bundle()
            args.putLong("node", node)
            fragment.arguments = args
            return fragment
        }
    }
}
