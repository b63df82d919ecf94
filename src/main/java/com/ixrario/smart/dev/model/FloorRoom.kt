/*
 * Holds a node id, name and optional roomId together with a list of RoomEntity records.
 */
package com.ixrario.smart.dev.model

import com.ixrario.smart.db.entity.RoomEntity

import java.util.ArrayList

class FloorRoom(
  var id: Long,
  var roomId: Long?,
  var node: Long,
  var name: String,
  var rooms: ArrayList<RoomEntity>
)
