/*
 * Holds a key type. Its toString shows only typeName.
 */
package com.ixrario.smart.dev.model

class KeyType(
  var typeValue: Int,
  var typeName: String,
  var configType: Int
) {

  override fun toString(): String {
    return typeName
  }
}
