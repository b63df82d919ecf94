package com.ixrario.smart.dev.model

/**
 * The server's latest app version, read from the "version"/"check" reply. A versionCode above the
 * installed one offers the update; forceUpdate makes declining exit the app; url is the APK, and
 * may be absent.
 */
class VersionInfo(
    var versionCode: Int = 0,
    var versionName: String = "",
    var versionLog: String = "",
    var forceUpdate: Boolean = false,
    var url: String? = null
)
