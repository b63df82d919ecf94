/*
 * Shows and edits the signed-in user's profile: avatar, nickname and masked mobile number, plus
 * logout and account cancellation. onResume asks for the profile with the stored token. Every
 * network call goes to enqueueCall with a tag, and onApiResponseSuccess dispatches the success
 * reply on that tag. A new avatar comes from the camera or the gallery, passes through a crop
 * activity that writes cropFile, and is then uploaded; the upload reply feeds an "update" call.
 * userMobile is set only once a profile reply arrives.
 */
package com.ixrario.smart.dev.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.ixrario.smart.dev.MyApplication
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.AccountBean
import com.ixrario.smart.dev.api.request.UpdateInfo
import com.ixrario.smart.dev.api.response.User
import com.ixrario.smart.dev.model.InputExtra
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.GlideUtils
import com.ixrario.smart.dev.utils.LogUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.ui.widget.ConfirmDialog
import com.elvarel.frame.ui.widget.InputEditDialog
import com.elvarel.frame.ui.widget.MenuDialog
import com.elvarel.frame.utils.CommonUtils
import com.elvarel.frame.utils.DateFormatUtils

import kotlinx.android.synthetic.main.activity_user_info.*

import java.io.File
import java.io.IOException

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class UserInfoActivity : BaseActivity() {
  /**
   * Set by takePhoto before the capture intent starts, so the camera app writes the photo here;
   * read again when the takeCamera result arrives.
   */
  private lateinit var cameraFileUri: Uri
  /**
   * Filled by showUserInfo from the profile reply; the mobile row and cancelUser check
   * isInitialized so they do nothing before the first reply.
   */
  private lateinit var userMobile: String


  override fun setLayout(savedInstanceState: Bundle?) {
    setContentView(R.layout.activity_user_info)
    setNavTitle("个人信息", true)
  }

  /**
   * Codes 1 and 2 identify permission requests and 11 to 14 identify activity results;
   * onRequestPermissionsResult and onActivityResult switch on them, so each must stay distinct
   * within its group.
   */
  internal val requestCamera = 1
  internal val requestStorage = 2
  private val takeCamera = 11
  private val takeCrop = 12
  internal val pickPhoto = 13
  internal val getNickname = 14
  /**
   * Assigned in cropPhoto before the crop intent starts; the takeCrop result loads and uploads
   * this same file.
   */
  private lateinit var cropFile: File

  /**
   * One click handler is shared by five rows and picks its branch by view id; it hides the soft
   * keyboard first.
   */
  private val listener = object : View.OnClickListener {
    override fun onClick(v: View) {
      CommonUtils.hideSoftInput(this@UserInfoActivity, currentFocus)
      when {
        v.id == updateHeader.id -> {
          val items = arrayOf("拍照", "相册")
          val l = object : MenuDialog.MenuItemClickedListener {
            // Position 0 is the camera and 1 is the gallery, matching the order of items passed to
            // MenuDialog.
            override fun onMenuItemClicked(value: String, position: Int) = when (position) {
              0 -> {
                // Without camera permission the request goes out under requestCamera, and
                // onRequestPermissionsResult calls takePhoto once it is granted.
                if (ContextCompat.checkSelfPermission(
                    this@UserInfoActivity,
                    Manifest.permission.CAMERA
                  ) != PackageManager.PERMISSION_GRANTED
                )
                  ActivityCompat.requestPermissions(
                    this@UserInfoActivity,
                    arrayOf(Manifest.permission.CAMERA),
                    requestCamera
                  )
                else {
                  takePhoto()
                }
              }
              1 -> {
                // Both write and read storage are requested together; the requestStorage handler
                // only toasts on denial, so the picker opens from a tap made while permission is
                // held.
                if (ContextCompat.checkSelfPermission(
                    this@UserInfoActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                  ) != PackageManager.PERMISSION_GRANTED
                ) {
                  ActivityCompat.requestPermissions(
                    this@UserInfoActivity,
                    arrayOf(
                      Manifest.permission.WRITE_EXTERNAL_STORAGE,
                      Manifest.permission.READ_EXTERNAL_STORAGE
                    ),
                    requestStorage
                  )
                } else {
                  // The picked image comes back as data.data under pickPhoto.
                  val pick = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                  startActivityForResult(pick, pickPhoto)
                }
              }
              else -> {
              }
            }
          }
          val menuDialog = MenuDialog(this@UserInfoActivity, items[0], items[1], l)
          menuDialog.show()
        }
        v.id == updateMobile.id -> {
          // Opens the unbind screen only after a profile reply has set a non-empty number, and
          // passes the full unmasked number.
          if (this@UserInfoActivity::userMobile.isInitialized && !TextUtils.isEmpty(userMobile))
            startActivity(
              Intent(this@UserInfoActivity, UnBindMobileActivity::class.java)
                .putExtra("extra", userMobile)
            )
        }
        // The current nickname is sent as the prefilled content; the edited string returns under
        // "result" and is handled in onActivityResult.
        v.id == updateNickname.id -> {
          val nickIntent = Intent(this@UserInfoActivity, InputEditActivity::class.java)
          val title = "修改昵称"
          val hint = "请输入昵称"
          val content = nickname.text.toString()
          val sendValue = InputExtra(title, hint, content)
          nickIntent.putExtra("extra", sendValue)
          startActivityForResult(nickIntent, getNickname)
        }
        v.id == exitConfirm.id -> {
          val msg = "是否退出当前账号？"
          // On confirm, removes the token and home_info, opens login and clears the activity
          // stack, the same steps as the "cancel" success branch.
          val listener = DialogConfirmListener { result, value ->
            if (result) {
              SPUtils.instance?.removeKey("user_token")
              SPUtils.instance?.removeKey("home_info")
              startActivity(
                Intent(this@UserInfoActivity, LoginActivity::class.java)
              )
              MyApplication.instance?.clearStackActivity()
            }
          }
          val dialog = ConfirmDialog(this@UserInfoActivity, msg, listener)
          dialog.show()
        }
        v.id == cancelUser.id -> {
          val title = "验证密码"
          val hint = "请输入登录密码"
          val listener = DialogConfirmListener { result, value ->
            if (result) {
              // The input dialog hands back the typed password as value.
              value as String
              cancelUser(value)
            }
          }
          val dialog = InputEditDialog(this@UserInfoActivity, title, hint, "", listener)
          dialog.show()
        }
      }
    }
  }

  /**
   * Returns early if no profile has loaded yet. If no token is stored, call is null and is passed
   * to enqueueCall unchanged.
   */
  internal fun cancelUser(pass: String) {
    if (!this::userMobile.isInitialized) return
    val call = SPUtils.instance?.getString("user_token")?.let {
      RetrofitUtils.debugApi?.cancelMobile(it, AccountBean(userMobile, pass, "", "Android"))
    }
    enqueueCall(call, "cancel")
  }

  override fun addViewListener() {
    updateHeader.setOnClickListener(listener)
    updateMobile.setOnClickListener(listener)
    updateNickname.setOnClickListener(listener)
    exitConfirm.setOnClickListener(listener)
    cancelUser.setOnClickListener(listener)
  }

  /**
   * Runs each time the activity returns to the foreground, for example back from the unbind
   * screen, so the shown data is fetched again.
   */
  override fun onResume() {
    super.onResume()
    val call = SPUtils.instance?.getString("user_token")?.let {
      RetrofitUtils.debugApi?.getUserInfo(it)
    }
    enqueueCall(call, "info")
  }

  /**
   * The file name comes from the current time: the literal IMG, the date, then the time with kk
   * giving hours 1 to 24. The FileProvider authority string must match the provider declared for
   * the app.
   */
  internal fun takePhoto() {
    val cameraFile = File(
      externalCacheDir,
      DateFormatUtils.getCurrentDate2Str("'IMG'-yyyyMMdd-kkmmss") + ".jpg"
    )
    cameraFileUri =
      FileProvider.getUriForFile(
        this@UserInfoActivity,
        "com.ixrario.smart.dev.fileprovider",
        cameraFile
      )


    val intentCapture = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    //指定用于保存照片的文件路径和文件名字
    intentCapture.putExtra(MediaStore.EXTRA_OUTPUT, cameraFileUri)
    startActivityForResult(intentCapture, takeCamera)
  }

  /**
   * On Android R and above the file goes to the public Pictures directory, otherwise to the
   * external cache; either way it is named by the current milliseconds. Any existing file is
   * deleted and an empty one created, and an IOException is only logged.
   */
  private fun cropPhoto(sourceUri: Uri) {
    cropFile = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val picFile = File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)!!.path,
        System.currentTimeMillis().toString() + ".jpg"
      )
      picFile
    } else File(externalCacheDir, System.currentTimeMillis().toString() + ".jpg")

    try {
      if (cropFile.exists()) {
        cropFile.delete()
      }
      cropFile.createNewFile()
    } catch (e: IOException) {
      LogUtils.error(e.message)
    }

    val intent = Intent("com.android.camera.action.CROP")
    intent.setDataAndType(sourceUri, "image/*");
    // The source may be a FileProvider content URI, so on N and above the crop app is granted read
    // access.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    // A 1:1 crop box scaled to 300 by 300 pixels.
    intent.putExtra("crop", "true");
    intent.putExtra("aspectX", 1); // 裁剪框比例
    intent.putExtra("aspectY", 1);
    intent.putExtra("outputX", 300); // 输出图片大小
    intent.putExtra("outputY", 300);
    intent.putExtra("scale", true);
    // 去黑边
    intent.putExtra("scaleUpIfNeeded", true)

    // return-data is false, so the result intent carries no bitmap and onActivityResult reads
    // cropFile instead.
    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile));
    intent.putExtra("noFaceDetection", false); // 人脸识别
    intent.putExtra("return-data", false); // 是否在data中
    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

    startActivityForResult(intent, takeCrop);
  }

  /**
   * Results other than RESULT_OK, such as a cancel, are ignored. Camera and gallery results both
   * lead to cropPhoto, and the crop result shows the image and uploads it.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (resultCode == Activity.RESULT_OK) {
      when {
        requestCode == takeCamera -> {
          cropPhoto(cameraFileUri)
        }
        requestCode == takeCrop -> {
          Glide.with(this@UserInfoActivity).load(cropFile)
            .apply(GlideUtils.loadHeaderOptions())
            .into(userHeader)
          uploadFile(cropFile)
        }
        requestCode == pickPhoto -> {
          data?.data?.let {
            cropPhoto(it)
          }
        }
        requestCode == getNickname -> {
          val result = data?.getStringExtra("result")
          if (result != null) {
            updateInfo(UpdateInfo("nickname", result))
          }
        }
      }
    }
    super.onActivityResult(requestCode, resultCode, data)
  }

  /**
   * Sent as a multipart part named "file" with an octet-stream body through httpService, without
   * the token; the reply is tagged "upload".
   */
  private fun uploadFile(file: File) {
    val requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), file)
    val filePart = MultipartBody.Part.createFormData("file", file.name, requestBody)
    val call = RetrofitUtils.httpService?.uploadFile(filePart)
    enqueueCall(call, "upload")
  }

  /**
   * UpdateInfo carries a field name, "nickname" or "header", and its new value.
   */
  private fun updateInfo(updateInfo: UpdateInfo) {
    val call = SPUtils.instance?.getString("user_token")?.let {
      RetrofitUtils.debugApi?.updateUserInfo(it, updateInfo)
    }
    enqueueCall(call, "update")
  }

  /**
   * An upload reply is chained: its data string is appended to a fixed base address and sent as a
   * header update. Both "info" and "update" replies parse a User and redraw the screen.
   */
  override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
    when (tag) {
      "upload" -> {
        updateInfo(UpdateInfo("header", "http://files.example:9101/api/" + data?.asString))
      }
      "info", "update" -> {
        if (tag == "update")
          toast("更新成功")
        val user = gson.fromJson(data, User::class.java)
        showUserInfo(user)
      }
      "cancel" -> {
        toast("注销成功")
        SPUtils.instance?.removeKey("user_token")
        SPUtils.instance?.removeKey("home_info")
        startActivity(
          Intent(this@UserInfoActivity, LoginActivity::class.java)
        )
        MyApplication.instance?.clearStackActivity()
      }
    }
  }

  /**
   * The nickname is replaced only when it is non-empty, so otherwise the current text stays.
   */
  private fun showUserInfo(user: User) {
    userMobile = user.mobile
    Glide.with(this).load(user.header).apply(GlideUtils.loadHeaderOptions())
      .into(userHeader)

    if (!TextUtils.isEmpty(user.nickname)) {
      nickname.text = user.nickname
    }
    // Groups of 3, 4 and 4 digits keep the first and last group, so 12345678901 becomes
    // 123****8901; a number that does not match stays as it is.
    val reg = Regex("(\\d{3})(\\d{4})(\\d{4})")
    mobile.text = user.mobile!!.replace(reg, "$1****$3")
  }

  /**
   * A camera grant resumes takePhoto; for storage, only a denial gets a response, a toast.
   */
  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    // True only if there is at least one entry and no entry is denied.
    val result = grantResults.isNotEmpty() && grantResults.none { it != PackageManager.PERMISSION_GRANTED }
    when (requestCode) {
      requestCamera -> {
        if (result) {
          takePhoto()
        } else {
          toast("获取相机权限失败")
        }
      }
      requestStorage -> {
        if (!result) {
          toast("获取存储权限失败")
        }
      }
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
  }
}
