/*
 * Mutable request body: name, deviceSn, city, Double longitude and latitude, and address.
 */
package com.ixrario.smart.dev.api.request

class AddHome(
    var name: String,
    var deviceSn: String,
    var city: String,
    var longitude: Double,
    var latitude: Double,
    var address: String
)
