/*
 * Groups scene ID, home ID, address, channel and type into one request.
 */
package com.ixrario.smart.dev.api.request

class SceneExecute(var sceneId: Long, var homeId: Long, var addr: Int, var channel: Int, var type: String)
