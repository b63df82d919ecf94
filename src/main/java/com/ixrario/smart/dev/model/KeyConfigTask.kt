/*
 * Holds a key's type value, type name and config type, plus optional key name, device JSON, device
 * command and two tasks with their commands.
 */
package com.ixrario.smart.dev.model

class KeyConfigTask(
  var typeValue: Int,
  var typeName: String,
  var configType: Int,
  var keyName: String?,
  var deviceJson: String?,
  var deviceCmd: String?,
  var task1: String?,
  var task2: String?,
  var task1Cmd: String?,
  var task2Cmd: String?
)
