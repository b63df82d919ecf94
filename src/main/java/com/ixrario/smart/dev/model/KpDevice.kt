/*
 * Holds a device's ids, name and roomPath. Its toString returns only roomPath.
 */
package com.ixrario.smart.dev.model

class KpDevice(
  var deviceId: Long,
  var productId: Long,
  var deviceName: String,
  var roomPath: String
) {

  override fun toString(): String {
		return roomPath
	}
}
