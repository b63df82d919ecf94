/*
 * Groups a home ID, room ID and string type into one request.
 */
package com.ixrario.smart.dev.api.request

class SceneReq(var homeId: Long, var roomId: Long, var type: String)
