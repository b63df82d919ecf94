/*
 * Shows the devices of one room in a grid and keeps that grid in step with the server. The room
 * arrives as a Parcelable argument set by newInstance and is read once the view exists; its roomId
 * drives every list request. deviceData is one list shared with the grid adapter. Each successful
 * "list" response clears and refills it in place, then tells the adapter to redraw. A reload
 * happens when the view is created, on every resume, and whenever the activity-scoped DeviceVModel
 * emits on deviceRefresh.
 */
package com.ixrario.smart.dev.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.response.HomeDeviceInfo
import com.ixrario.smart.dev.api.response.RoomBean
import com.ixrario.smart.dev.ui.DeviceAddActivity
import com.ixrario.smart.dev.ui.adapter.DeviceGridAdapter
import com.ixrario.smart.dev.ui.base.BaseFragment
import com.ixrario.smart.dev.ui.vmodel.DeviceVModel
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.listener.ListItemListener
import com.elvarel.frame.ui.widget.LoadingView

class RoomDeviceFragment : BaseFragment() {

    /**
     * Handed to DeviceGridAdapter by reference, so it is refilled in place rather than replaced,
     * and the adapter sees each refill.
     */
    private val deviceData = ArrayList<HomeDeviceInfo>()

    private lateinit var room : RoomBean

    private lateinit var deviceGridAdapter: DeviceGridAdapter

    private lateinit var deviceVModel: DeviceVModel

    companion object {
        @JvmStatic
        fun newInstance(room:RoomBean):RoomDeviceFragment{
            val fragment = RoomDeviceFragment()
            val args = Bundle()
            args.putParcelable("room",
                room
            )
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_room_device, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Assigned before showStoreDevices below, which reads room.roomId; touching the lateinit
        // field any earlier would throw.
        room = (arguments?.getParcelable("room"))!!
        deviceGridAdapter = DeviceGridAdapter(requireContext(), deviceData)
        requireView().findViewById<GridView>(R.id.deviceList).adapter = deviceGridAdapter
        // Together with the call in onResume, the first display issues this request twice; each
        // response simply rebuilds the whole list.
        showStoreDevices()
        deviceGridAdapter.listItemListener = object : ListItemListener<HomeDeviceInfo>{
            override fun onItemMenuClick(tag: String, position: Int, value: HomeDeviceInfo) {
                when(tag){
                    "menu" ->{

                    }
                }
            }
        }
        // Scoped to the activity, so anything that gets DeviceVModel from the same activity shares
        // this instance and can trigger a reload here; observing with viewLifecycleOwner drops the
        // observer when the view is destroyed.
        deviceVModel = ViewModelProvider(requireActivity()).get(DeviceVModel::class.java)
        deviceVModel.deviceRefresh.observe(viewLifecycleOwner, object : Observer<String> {
            override fun onChanged(value: String) {
                showStoreDevices()
            }
        })
        requireView().findViewById<Button>(R.id.addDevice).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                // Passes the whole RoomBean as "extra" so the add screen receives the target room.
                startActivity(Intent(requireContext(), DeviceAddActivity::class.java)
                    .putExtra("extra",room))
            }
        })
    }

    override fun onResume() {
        super.onResume()
        showStoreDevices()
    }

    private fun showStoreDevices(){
        // With no stored token nothing is requested, and the grid keeps whatever it currently
        // shows.
        val token = SPUtils.getInstance().getString("user_token")
        token?.let {
            val api = RetrofitUtils.homeApi.roomDeviceList(token,room.roomId)
            // The "list" tag routes the reply to the matching branch of onApiResponseSuccess.
            enqueueCall(api,"list")
        }
    }


    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when(tag){
            "list" ->{
                deviceData.clear()
                val typeToken = object : TypeToken<ArrayList<HomeDeviceInfo>>(){}.type
                // When data is null or JSON null, Gson returns null here, so deviceData stays
                // empty after the clear and the empty case below is chosen.
                val list = gson.fromJson<ArrayList<HomeDeviceInfo>>(data,typeToken)
                list?.let {
                    deviceData.addAll(it)
                }
                deviceGridAdapter.notifyDataSetChanged()
                // Picks one loading state for an empty list and a different one when at least one
                // device was parsed.
                requireView().findViewById<LoadingView>(R.id.loadingView)
                    .setLoadingState(
                        (if (deviceData.isEmpty()) {
                            2
                        } else {
                            3
                        })
                    )
            }
        }
    }



}
