/*
 * Request body of five mutable strings, each set through the constructor.
 */
package com.ixrario.smart.dev.api.request

class ApkView(var packageName: String, var apkTag: String, var osType: String, var brand: String, var model: String)
