package com.ixrario.smart.dev.utils

import android.content.Context
import android.media.MediaPlayer

/**
 * Plays short prompt sounds from res/raw, one at a time.
 */
class MediaUtils private constructor(context: Context) {

    private val context: Context = context.applicationContext
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Stops any sound still playing, then plays rawRes once; the player is released when it
     * completes. A resource that cannot be played is skipped.
     */
    fun playMedia(rawRes: Int) {
        stopPlay()
        val player = MediaPlayer.create(context, rawRes) ?: return
        mediaPlayer = player
        player.setOnCompletionListener {
            if (mediaPlayer === it) mediaPlayer = null
            it.release()
        }
        player.start()
    }

    fun stopPlay() {
        val player = mediaPlayer ?: return
        mediaPlayer = null
        try {
            if (player.isPlaying) player.stop()
        } catch (e: IllegalStateException) {
            LogUtils.error(e)
        }
        player.release()
    }

    companion object {
        @Volatile
        private var instance: MediaUtils? = null

        fun getInstance(context: Context): MediaUtils {
            return instance ?: synchronized(MediaUtils::class.java) {
                instance ?: MediaUtils(context).also { instance = it }
            }
        }
    }
}
