/*
 * Scans a QR code with the back camera and returns the decoded text to the calling activity.
 * setLayout sets up the reader view, turns on the torch and starts the camera. The first
 * onQRCodeRead callback plays a beep and stops the camera. It then sets RESULT_OK with the text
 * under the "result" extra and finishes. isSuccess stops later callbacks from repeating this.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.graphics.PointF
import android.media.SoundPool
import android.os.Bundle

import com.dlazaro66.qrcodereaderview.QRCodeReaderView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.MediaUtils

import kotlinx.android.synthetic.main.activity_decoder.*

/** 二维码解析页面 */
class DecoderActivity : BaseActivity(), QRCodeReaderView.OnQRCodeReadListener {

    /** 声音 缓存 */
    private var soundPool: SoundPool? = null

    private var beep = 0

    // Set on the first decode, so frames reported again before finish takes effect return early
    // and cannot send a second result.
    private var isSuccess = false

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_decoder)
        setNavTitle("扫描二维码", true)

        qrDecoderView.setOnQRCodeReadListener(this)
        qrDecoderView.setQRDecodingEnabled(true)
        qrDecoderView.setAutofocusInterval(2000L)
        qrDecoderView.setTorchEnabled(true)
        qrDecoderView.setBackCamera() //默认后置摄像头
        qrDecoderView.startCamera()
    }

    override fun onQRCodeRead(text: String, points: Array<out PointF>) {
        if (isSuccess)
            return
        MediaUtils.getInstance(this).playMedia(R.raw.beep) //播放提示音
        isSuccess = true
        if (beep != 0) { //播放提示音
            soundPool!!.play(beep, 1f, 1f, 0, 0, 1f)
        }
        qrDecoderView.stopCamera()
        setResult(Activity.RESULT_OK, Intent().putExtra("result", text))
        finish()
    }


    // Stops any beep still playing through MediaUtils before the activity is torn down.
    override fun onDestroy() {
        MediaUtils.getInstance(this).stopPlay()
        super.onDestroy()
    }
}
