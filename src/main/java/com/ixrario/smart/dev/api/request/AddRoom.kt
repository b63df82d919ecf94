/*
 * Request body for a room whose five mutable fields are all constructor-set.
 */
package com.ixrario.smart.dev.api.request

class AddRoom(var homeId: Long, var name: String, var imageIcon: String, var parentId: Long, var type: Int)
