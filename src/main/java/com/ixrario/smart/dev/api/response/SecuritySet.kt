/*
 * Plain holder for a security setting; it is not Parcelable and all its fields are non-null.
 */
package com.ixrario.smart.dev.api.response

class SecuritySet(var securityId: Long,
                  var setType: String,
                  var state: Int,
                  var taskJson: String,
                  var taskCmd: String) {
}
