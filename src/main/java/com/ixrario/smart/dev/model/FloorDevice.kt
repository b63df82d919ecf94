/*
 * Holds a node id, name and optional roomId together with a list of DeviceEntity records.
 */
package com.ixrario.smart.dev.model

import com.ixrario.smart.db.entity.DeviceEntity

import java.util.ArrayList

class FloorDevice(
  var id: Long,
  var roomId: Long?,
  var node: Long,
  var name: String,
  var devices: ArrayList<DeviceEntity>
)
