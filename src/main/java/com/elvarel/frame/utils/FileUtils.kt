package com.elvarel.frame.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap
import java.io.File

object FileUtils {
    private const val APK_MIME = "application/vnd.android.package-archive"

    /**
     * Opens file through uri (a content uri, e.g. from FileProvider) with ACTION_VIEW. An .apk
     * goes to the package installer; other files to whatever app handles their type.
     */
    fun openFile(context: Context, file: File, uri: Uri) {
        val extension = file.extension.lowercase()
        val mime = if (extension == "apk") APK_MIME
        else MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "*/*"
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, mime)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.e("FileUtils", "no app opens $file", e)
        }
    }
}
