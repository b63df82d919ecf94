/*
 * Shows one row per FloorRoom, with the floor name and a nested non-scrolling list of that floor's
 * rooms. Each getView call builds a new LeftRoom2Adapter for the nested list. Room picks from any
 * nested list are relayed to this adapter's single pickRoomListener, so the caller subscribes once
 * for all floors. Unlike LeftFloorAdapter, it tells each room adapter whether its floor sits at
 * position 0.
 */
package com.ixrario.smart.dev.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RadioButton
import android.widget.TextView
import com.ixrario.smart.db.entity.RoomEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.model.FloorRoom
import com.elvarel.frame.ui.widget.UnScrollListView

class LeftFloor2Adapter(var context: Context, var data:List<FloorRoom>) :BaseAdapter(){
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view=convertView;
        if(view==null) view=LayoutInflater.from(context).inflate(R.layout.item_left_floor,null)
        val floor=data[position];
        view!!.findViewById<TextView>(R.id.floorName).text=floor.name;
        // A null or empty room list hides the list and shows the roomNull placeholder. Both views
        // are set in either branch because the row view may be recycled from another floor.
        if(floor.rooms==null||floor.rooms.isEmpty()){
            view.findViewById<UnScrollListView>(R.id.roomList).visibility=View.GONE
            view.findViewById<View>(R.id.roomNull).visibility=View.VISIBLE
        }else{
            view.findViewById<UnScrollListView>(R.id.roomList).visibility=View.VISIBLE
            view.findViewById<View>(R.id.roomNull).visibility=View.GONE
        }
        // An empty but non-null room list still gets an adapter, which is attached to the hidden
        // list.
        if(floor.rooms!=null){
            // only the first floor starts with its room list selected
            val leftRoomAdapter = LeftRoom2Adapter(context,if(position==0) true else false,floor.rooms)
            val rooms = view.findViewById<UnScrollListView>(R.id.roomList)
            rooms.adapter=leftRoomAdapter
            leftRoomAdapter.pickRoomListener=object :PickRoomListener{
                override fun selectedItem(room: RoomEntity, radio: RadioButton) {
                    // Picks made before pickRoomListener is assigned are dropped instead of
                    // throwing.
                    if(::pickRoomListener.isInitialized) pickRoomListener.selectedItem(room,radio)
                }

            }
        }
        return view
    }

    override fun getItem(position: Int): FloorRoom {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return data.size
    }
    lateinit var pickRoomListener:PickRoomListener
}
